package com.opera.mini.android;
import android.media.MediaScannerConnection;
import android.text.TextPaint;
import android.view.View;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.Vector;

import unnamed.StreamCloser;
import unnamed.ClipboardListener;
import unnamed.Code;
import unnamed.FontHost;

public class AndroidFont implements
        FontAdapter, Runnable, FilenameFilter,
        FontHost, MediaScannerConnection.MediaScannerConnectionClient,
        ClipboardListener, VMCallback {
    public static AndroidFont currentSocketMaster;
    public static boolean enableFiltering;
    public static FontAdapter font;
    public static AndroidFont instance;
    public static byte[] invalidSpeedDials;
    public static MediaScannerConnection mconn;
    public static AndroidFont platform;
    public static boolean tryEnablingFilter;
    public static BreamVM vm;
    public static boolean connectionTest;
    public static Object lock;
    public boolean closed;
    public StreamCloser connection;
    public int dataRead;
    public int dataUnitsPerMCU;
    public int dataUnitsPerMCURow;
    public DataInputStream dis;
    public DataInputStream disToClose;
    public DataOutputStream dos;
    public DataOutputStream dosToClose;
    public boolean enabled;
    public InputStream fin;
    public OutputStream fout;
    public int height;
    public int huffBitBuffer;
    public Code is;
    public int linkh;
    public int nextLinkCandidate;
    public int nh;
    public int nw;
    public int nx;
    public int ny;
    public int pos;
    public int restartCount;
    public int restartInterval;
    public int rx;
    public int ry;
    public int thumbnail;
    public int classTypeField;
    public Vector files;
    public int[] compHTableNum;
    public int[] compQTableNum;
    public byte[] icon;
    public boolean requestedImage;
    public ImageAdapter[] unscaled;
    public ImageAdapter[] scaled;
    public boolean requestedImageSecondary;
    public char[] tmpCh;
    private TextPaint paint;
    public AndroidFont start;
    public AndroidFont end;
    public AndroidFont decodingDocument;
    public int actualWidth;
    public int samples_height;
    public AndroidFont serverWriteKey;
    public int state;
    public int constraints;
    public int returnKeyType;
    public File file;
    public String[] filenameElements;
    public AndroidFont selection;
    public AndroidFont clientWriteKey;
    public AndroidFont fconn;
    public View layout;
    public Socket socket;
    public HttpURLConnection httpConnection;

    // parses the tags received so far and records which content block each drawn area belongs to
    public synchronized int buildGrid(int pos) {
        this.pos = pos;
        while (this.pos < icon.length && dataRead == icon.length || this.pos < dataRead - 16) {
            int tagStart = this.pos;
            int tag = readByte();
            switch (tag) {
                case 76: {
                    readNumber();
                    height = readNumber();
                    huffBitBuffer = readNumber();
                    break;
                }
                case 77: {
                    int subTag = readByte();
                    int length = readNumber();
                    if (length < 0 || length > dataRead - this.pos) {
                        return pos;
                    }
                    switch (subTag) {
                        case 67: {
                            dataUnitsPerMCURow = (length - 8) / 6;
                            compQTableNum = new int[(readShort() << 2) + dataUnitsPerMCURow * 7];
                            dataUnitsPerMCU = readByte();
                            restartCount = readShort();
                            restartInterval = readNumber();
                            requestedImage = true;
                            // range entries follow the block entries, six ints per block
                            int rangeOffset = dataUnitsPerMCURow * 6;
                            int blockTop = 0;
                            for (int entry = 0; entry / 6 < dataUnitsPerMCURow; entry += 6) {
                                int blockHeight = readNumber();
                                compQTableNum[entry + 0] = blockTop;
                                compQTableNum[entry + 1] = blockHeight;
                                compQTableNum[entry + 2] = rangeOffset;
                                compQTableNum[entry + 4] = readByte();
                                rangeOffset += readShort() * 4 + 1;
                                blockTop += blockHeight;
                            }
                            updateBlockOffsets();
                            break;
                        }
                        case 83:
                            filenameElements = new String[7];
                            for (int i = 0; i < 7; i++) {
                                filenameElements[i] = readString();
                            }
                            break;
                        case 84:
                            compHTableNum = new int[length / 12 << 2];
                            for (int i = 0; i < compHTableNum.length; i += 4) {
                                compHTableNum[i] = readNumber();
                                compHTableNum[i + 1] = readNumber();
                                compHTableNum[i + 2] = readNumber() - compHTableNum[i];
                                compHTableNum[i + 3] = readNumber() - compHTableNum[i + 1];
                            }
                            break;
                        case 116:
                            thumbnail = this.pos - 2;
                            this.pos += length;
                            break;
                        default:
                            this.pos += length;
                            break;
                    }
                    break;
                }
                case 83: {
                    int skip = readNumber();
                    if (skip < 0) {
                        return pos;
                    }
                    this.pos += skip;
                    break;
                }
                default:
                    readRelativeArea();
                    skipTag(tag);
                    if (this.pos <= dataRead) {
                        nx += rx;
                        ny += ry;
                        int tagEnd = this.pos;
                        int block = findContentBlock(ny, 0);
                        do {
                            int range;
                            for (range = compQTableNum[block * 6 + 2]; compQTableNum[range + 4] != 0; range += 4) {}
                            if (compQTableNum[range + 0] == 0) {
                                addNewRange(range, tagStart, tagEnd);
                            } else if (compQTableNum[range + 1] + dataUnitsPerMCU >= tagStart) {
                                range++;
                                compQTableNum[range] = tagEnd;
                            } else {
                                range += 4;
                                addNewRange(range, tagStart, tagEnd);
                            }
                            block++;
                        } while (block < dataUnitsPerMCURow
                                && ny + nh > compQTableNum[block * 6 + 0]);
                        rx = nx;
                        ry = ny;
                        invalidate(nx, ny, nw, nh);
                        break;
                    }
                    return pos;
            }
            pos = this.pos;
        }
        return pos;
    }

    public boolean canChangeSavePageDirectory() {
        return false;
    }

    public boolean canDelegateChangeSavePageDirectory() {
        return serverWriteKey.canChangeSavePageDirectory();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    public synchronized void caretGetPositionRect(int[] rect) {
        AndroidFont position = fconn.getPosition();
        rect[0] = position.getRectX();
        rect[1] = position.getRectY();
        rect[2] = position.getRectWidth();
        rect[3] = position.getRectHeight();
    }

    public synchronized void caretMove(int direction, boolean extendSelection) {
        fconn.move(direction);
        if (selection.isEnabled()) {
            if (!extendSelection) {
                selection.setStart(fconn.getPosition());
            }
            selection.setEnd(fconn.getPosition());
        }
    }

    public synchronized void caretShow(boolean show) {
        fconn.setShow(show);
    }

    public void changeState(int newState) {
        if (state != newState) {
            if (newState == 3 && returnKeyType == 0) {
                returnKeyType = is.getOffset();
            }
            state = newState;
            instance.lockVM();
            if (constraints != 0) {
                int listener = getListener();
                if (listener != 0) {
                    vm.ipush(newState);
                    instance.dispatchWaitUnlockEntry(listener, 51);
                } else {
                    instance.unlockVM();
                }
            } else {
                instance.unlockVM();
            }
        }
    }

    @Override
    public int charWidth(char c) {
        tmpCh[0] = c;
        return (int) paint.measureText(tmpCh, 0, 1);
    }

    @Override
    public int charsWidth(char[] chars, int offset, int length) {
        return (int) paint.measureText(chars, offset, length);
    }

    public synchronized void checkTimeout() throws IOException {
        if (closed) {
            throw new IOException();
        }
        keepAliveRead();
    }

    public synchronized void checkTimeout(Code code) throws IOException {
        if (hasTimedOut()) {
            close(false, 2);
            if (code.aborted) {
                throw new IOException();
            }
        }
    }

    public void cleanUp() {
        is.close();
    }

    public boolean cleanupSocketMaster(int newJobStatus) {
        synchronized (lock) {
            if (currentSocketMaster == this) {
                currentSocketMaster = null;
            }
            boolean connectionTest =
                    AndroidFont.connectionTest || requestedImageSecondary;

            for (int i = 0; i < files.size(); i++) {
                Code job = (Code) files.elementAt(i);
                if (!job.aborted && !job.hasNoState() && (connectionTest || !job.isFlagged())) {
                    if (!connectionTest) {
                        job.setFlag46();
                    }
                    job.clearFont();
                    addWriteStream(job);
                } else {
                    job.abort(newJobStatus);
                }
            }
            files.removeAllElements();
            if (!closed) {
                closed = true;
                dos = null;
                dis = null;
                connectPendingRequest();
                mutexNotify(lock);
                return true;
            }
            return false;
        }
    }

    public void clear() {
        start.unset();
        end.unset();
    }

    public void clearData() {
        icon = null;
        nextLinkCandidate = -1;
        height = 0;
    }

    public void clearImageCache(boolean all) {
        synchronized (this) {
            if (all) {
                clearImages();
            } else {
                clearInvisibleImages(true);
            }
        }
    }

    public int clearImageCache(AndroidFont target, int limit) {
        int usage;
        if (target.clearParentImageCache()) {
            usage = target.getImageCacheUsage();
            if (usage <= limit) {
                return usage;
            }
        }
        target.clearImageCache(false);
        usage = target.getImageCacheUsage();
        if (usage > limit) {
            target.clearImageCache(true);
            usage = target.getImageCacheUsage();
        }
        return usage;
    }

    public void clearImages() {
        int i = 0;
        int entry = 0;
        while (i < selection.actualWidth) {
            if (selection.unscaled[i] != null || selection.scaled[i] != null) {
                selection.compQTableNum[entry + 2] |= 0x80000000;
                selection.remove(i, true, true);
            }
            i++;
            entry += 6;
        }
    }

    public synchronized void clearInvalidSpeedDials() {
        invalidSpeedDials = null;
    }

    public void clearInvisibleImages(boolean keepUnscaled) {
        int i = 0;
        int entry = 0;
        while (i < selection.actualWidth) {
            if (closed) {
                if (selection.unscaled[i] != null && !isImageVisible(entry)) {
                    selection.remove(i, true, true);
                } else {
                    selection.remove(i, true, false);
                }
            } else if (selection.scaled[i] != null && !isImageVisible(entry)) {
                selection.remove(i, true, true);
            } else if (!keepUnscaled && selection.unscaled[i] != null) {
                selection.remove(i, false, true);
            }
            i++;
            entry += 6;
        }
    }

    public boolean clearParentImageCache() {
        boolean cleared;
        if (clientWriteKey != null) {
            synchronized (this) {
                dropParentImageCache();
                cleared = true;
            }
        } else {
            cleared = false;
        }
        return cleared;
    }

    public void clearRowX() {
        linkh = Integer.MIN_VALUE;
    }

    @Override
    public void close() throws IOException {
        if (classTypeField != 8) {
            closeStreamOrSocket();
        } else {
            closeHttpConnection();
        }
    }

    public void close(boolean runNow) {
      close(runNow, 0);
    }

    public void close(boolean runNow, int setJobStatus) {
      if (cleanupSocketMaster(setJobStatus)) {
        if (runNow) run(); else runAsNewThread(this);
      }
    }

    public void closeFile() {
        try {
            if (fout != null) {
                fout.flush();
                fout.close();
                fout = null;
            }
            if (fin != null) {
                fin.close();
                fin = null;
            }
            // let the media scanner pick up the written file
            if (file.exists() && !file.isDirectory() && !file.getName().endsWith(".obml15") && mconn.isConnected()) {
                mconn.scanFile(file.getAbsolutePath(), null);
            }
        } catch (Throwable ignored) {}
    }

    public final void closeSocket() throws IOException {
        socket.close();
    }

    public void closeStreamOrSocket() throws IOException {
        if (classTypeField != 5) {
            closeFile();
        } else {
            closeSocket();
        }
    }

    public final void closeHttpConnection() throws IOException {
        httpConnection.disconnect();
    }

    @Override
    public void closeDebuggerConnection() throws IOException {
    }

    public void closeDebuggerSocket() {
    }

    public void closeNativeTextBox(Object textBox) {
        layout.post(new AndroidFont(this, textBox, 0));
    }

    public boolean connect(Code job, String serverURL, byte[] content) throws IOException {
        boolean reconnected = connection != null;
        if (serverURL.startsWith("socket://")) {
            if (dos == null) {
                AndroidFont socketConnection = platform.createSocketConnection(serverURL);
                connection = socketConnection;
                dos = socketConnection.openDataOutputStream();
                dosToClose = dos;
                dis = socketConnection.openDataInputStream();
                disToClose = dis;
            }
            send(content, content.length);
            if (job != null) {
                job.markSent();
            }
            sendPayload(job);
        } else {
            String pageURL;
            String query;
            if (job != null) {
                Object[] properties = job.properties;
                pageURL = (String) properties[53];
                query = (String) properties[42];
            } else {
                pageURL = "server:test";
                query = "";
            }
            String filterURL;
            String requestURL;
            if (enableFiltering) {
                if (pageURL == null) {
                    filterURL = "";
                } else {
                    int httpsIndex = pageURL.indexOf("https://");
                    int pathIndex = pageURL.indexOf('/', httpsIndex + 8);
                    StringBuffer buffer = new StringBuffer(pageURL);
                    if (query != null && query.length() > 0 && httpsIndex == -1) {
                        buffer.append('?').append(query);
                    }
                    // only the host of https pages is passed on
                    if (httpsIndex != -1 && pathIndex != -1) {
                        buffer.delete(pathIndex, buffer.length());
                    }
                    // drop non-printable characters and dotted parameter values of the query
                    boolean sawDot = false;
                    boolean sawEquals = false;
                    for (int i = buffer.length() - 1; i > -1; i--) {
                        char c = buffer.charAt(i);
                        if (c >= '!' && c <= '~') {
                            if (c == '=') {
                                sawEquals = true;
                            } else if (c == '&') {
                                sawDot = false;
                                sawEquals = false;
                            } else if (c == '.') {
                                sawDot = true;
                            }
                            if (i > pageURL.length() && sawEquals && sawDot) {
                                buffer.deleteCharAt(i);
                            }
                        } else {
                            buffer.deleteCharAt(i);
                        }
                    }
                    buffer.setLength(127);
                    filterURL = buffer.toString().trim();
                }
                requestURL = new StringBuffer().append(serverURL).append(filterURL).toString();
            } else {
                filterURL = null;
                requestURL = serverURL;
            }
            AndroidFont request = platform.createHTTPConnection(requestURL, "POST");
            connection = request;
            request.setRequestProperty("Content-Type", "application/xml");
            if (enableFiltering) {
                request.setRequestProperty("X-OperaMini-URL", filterURL);
            }
            dos = request.openDataOutputStream();
            dosToClose = dos;
            send(content, content.length);
            sendPayload(job);
            dos.close();
            if (job != null) {
                job.markSent();
            }
            dos = null;
            dis = request.openDataInputStream();
            disToClose = dis;
            int responseCode = request.getResponseCode();
            if (responseCode == 502) {
                if (!connectionTest) {
                    enableConnectionTest(2);
                } else {
                    tryEnablingFilter = true;
                }
                requestedImageSecondary = true;
                close(true);
            }
            if (responseCode == 403) {
                StringBuffer body = new StringBuffer();
                while (true) {
                    int read = dis.read();
                    if (read < 0) {
                        break;
                    }
                    body.append((char) read);
                }
                if (body.length() <= 0) {}
                close(false, 4);
            }
        }
        return reconnected;
    }

    public String constructRootURL(String path) {
        if (path.startsWith("file://")) {
            return path;
        }
        String absolutePath = !path.startsWith("/") ? "/" + path : path;
        return "file://" + absolutePath;
    }

    public void copy() {
        if (enabled) {
            String text = getText();
            platform.getClipboardAdapter().placeText(text);
        }
    }

    public void copyImageArea(int[] src, int srcX, int srcY, int srcScanlength, int[] dst, int dstX, int dstY,
            int dstScanlength, int areaWidth, int areaHeight) {
        if (areaWidth != 0) {
            for (int row = 0; row < areaHeight; row++) {
                System.arraycopy(src, (srcY + row) * srcScanlength + srcX, dst, (dstY + row) * dstScanlength + dstX,
                        areaWidth);
            }
        }
    }

    public void copyTextFormValue() {
        if (overTextForm()) {
            String formValue = decodingDocument.getFormValue(samples_height);
            String text = textFormInputTypeIsPassword() ? maskPassword(formValue) : formValue;
            platform.getClipboardAdapter().placeText(text);
        }
    }

    public AndroidFont createHTTPConnection(String url, String method) throws IOException {
        return new AndroidFont(url, method, 0);
    }

    public void createIndexEntry(int index, int rangeStart, int rangeEnd) {
        if (actualWidth == unscaled.length) {
            int[] entries = new int[(actualWidth << 1) * 6];
            System.arraycopy(compQTableNum, 0, entries, 0, compQTableNum.length);
            compQTableNum = entries;
            unscaled = resize(unscaled, actualWidth << 1);
            scaled = resize(scaled, actualWidth << 1);
        }
        int offset = index * 6;
        System.arraycopy(compQTableNum, offset, compQTableNum, offset + 6, actualWidth * 6 - offset);
        System.arraycopy(unscaled, index, unscaled, index + 1, actualWidth - index);
        System.arraycopy(scaled, index, scaled, index + 1, actualWidth - index);
        actualWidth++;
        compQTableNum[offset + 0] = rangeStart;
        compQTableNum[offset + 1] = rangeEnd;
        compQTableNum[offset + 4] = 0;
        scaled[index] = null;
        unscaled[index] = null;
    }

    public ImageAdapter createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        return new AndroidImage(rgb, width, height, processAlpha);
    }

    public void createSavePageDir() {
        mkdir(getSavePageDirURL());
    }

    public ImageAdapter createScaledRGBImage(int[] rgb, int sourceWidth, int sourceHeight, int targetWidth,
            int targetHeight, int flags) {
        return new AndroidImage(rgb, sourceWidth, sourceHeight, targetWidth, targetHeight, flags, false);
    }

    public AndroidFont createSocketConnection(String url) throws IOException {
        return new AndroidFont(url, 0);
    }

    public AndroidFont createSocketMaster() {
        return new AndroidFont(0, 0, 0, 0, 0, 0, 0);
    }

    public void cutTextFormValue() {
        if (overTextForm()) {
            String formValue = decodingDocument.getFormValue(samples_height);
            String text = textFormInputTypeIsPassword() ? maskPassword(formValue) : formValue;
            platform.getClipboardAdapter().placeText(text);
            decodingDocument.updateFormValue(samples_height, "");
        }
    }

    @Override
    public boolean debug(String s) {
        return false;
    }
}
