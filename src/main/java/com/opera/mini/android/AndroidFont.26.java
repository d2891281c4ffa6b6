package com.opera.mini.android;
import android.content.Context;
import android.media.MediaScannerConnection;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Vector;
import unnamed.ClipboardListener;
import unnamed.FontHost;
import unnamed.StreamEntry;

public class AndroidFont implements FontAdapter, Runnable, FilenameFilter, FontHost, MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback {
    public static AndroidFont instance;
    public static AndroidFont platform;
    public static AndroidFont fileSystem;
    public static AndroidFont imageDecoder;

    public byte[] icon;
    public int pos;
    public int readPos;
    public int remaining;
    public int startingPixel;
    public boolean enabled;

    public int headerSize;
    public int samples_height;
    public String root;

    public String imageMimeType;
    public int scaleMode;
    public int huffBitBufferLen;
    public int width;

    public int nx;
    public int ny;
    public int nw;
    public int nh;
    public boolean requestedImage;
    public int returnKeyType;
    public int sourceWidth;
    public int paddingTop;
    public int sourceHeight;
    public boolean requestedImageSecondary;
    public int[][] quantTables;
    public int ry;
    public static int[] jaypeg_zigzag;
    public static int[] jaypeg_idft_const;
    public int curComponent;
    public short[] huffCompLastDC;
    public int huffBitBuffer;
    public int[] compHTableNum;
    public int linkx;
    public int linky;
    public int linkw;
    public int linkh;
    public int[] compQTableNum;
    public int thumbnail;
    public Context context;
    public Vector files;
    public byte[] extraData;
    public ImageAdapter[] scaled;
    public ImageAdapter[] unscaled;
    public byte[] temp;
    public int memoryUsage;
    public MiniView view;
    public AndroidFont host;
    public int vmRef;
    public int lastSelectItemCount;
    public int BLOCK_SIZE;
    public int nextLinkCandidate;
    public int classTypeField;
    public static int repaintX;
    public static int repaintY;
    public static int repaintWidth;
    public static int repaintHeight;

    public int readDQT() {
        if (this.remaining < 4) {
            return -2;
        }
        int length = (this.icon[this.readPos + 2] & 255) << 8 | this.icon[this.readPos + 3] & 255;
        if (this.remaining < length + 2) {
            return -2;
        } else {
            this.readPos += 4;
            this.remaining -= 4;

            length -= 2;
            while (length > 0) {
                // high nibble set means 16-bit table entries
                boolean wideEntries = (this.icon[this.readPos] & 240) != 0;
                int tableIndex = this.icon[this.readPos] & 15;
                if (tableIndex >= this.quantTables.length || length - 1 < (wideEntries ? 128 : 64)) {
                    return -1;
                }

                ++this.readPos;
                --this.remaining;
                --length;
                this.quantTables[tableIndex] = new int[64];
                int k;
                int zigzag;
                if (wideEntries) {
                    for(k = 0; k < 64; ++k) {
                        zigzag = jaypeg_zigzag[k];
                        this.quantTables[tableIndex][k] = ((this.icon[this.readPos + (zigzag << 1)] & 255) << 8 | this.icon[(zigzag << 1) + this.readPos + 1] & 255) * jaypeg_idft_const[k];
                    }

                    this.readPos += 128;
                    this.remaining -= 128;
                    length -= 128;
                } else {
                    for(k = 0; k < 64; ++k) {
                        zigzag = jaypeg_zigzag[k];
                        this.quantTables[tableIndex][k] = (this.icon[zigzag + this.readPos] & 255) * jaypeg_idft_const[k];
                    }

                    this.readPos += 64;
                    this.remaining -= 64;
                    length -= 64;
                }
            }

            return 0;
        }
    }

    public void readFully(byte[] buffer, int length) {
        System.arraycopy(this.icon, this.pos, buffer, 0, length);
        this.pos += length;
    }

    public void readHeader() {
        synchronized(this) {
            this.pos = 0;
            this.readByte();
            this.readPos = this.readShort();
            this.remaining = this.readNumber();
            this.readByte();
            this.readByte();
            this.readByte();
            this.readShort();
            this.samples_height = this.pos;
            this.pos = this.readShort() + this.pos;
            int extraLength = this.readShort();
            if (extraLength > 0) {
                this.extraData = new byte[extraLength];
                System.arraycopy(this.icon, this.pos, this.extraData, 0, extraLength);
                this.pos += extraLength;
            }

            this.startingPixel = this.pos;
            this.root = this.readString();
            this.imageMimeType = this.readURL();
            int flags = this.readByte();
            this.enabled = (flags & 1) != 0;
            this.scaleMode = (flags & 6) >>> 1;
            this.huffBitBufferLen = this.readByte();
            this.width = this.readNumber();
            this.headerSize = this.pos;
        }
    }

    public int readHuffBits(int count) {
        if (count == 0) {
            return 0;
        } else {
            if (this.huffBitBufferLen < count) {
                this.fillHuffBitBuffer();
                if (this.huffBitBufferLen < count) {
                    return -2;
                }
            }

            int bits = this.huffBitBuffer >>> 32 - count;
            this.huffBitBuffer <<= count;
            this.huffBitBufferLen -= count;
            return bits;
        }
    }

    public int readHuffSamples(int component, short[] samples) {
        int savedRemaining = this.remaining;
        int savedBitBuffer = this.huffBitBuffer;
        int savedBitBufferLen = this.huffBitBufferLen;
        int symbol = this.decodeHuffman(this.compHTableNum[component << 1]);
        if (symbol < 0) {
            this.readPos -= savedRemaining - this.remaining;
            this.remaining = savedRemaining;
            this.huffBitBuffer = savedBitBuffer;
            this.huffBitBufferLen = savedBitBufferLen;
            return symbol;
        } else {
            int bits = this.readHuffBits(symbol);
            if (bits < 0) {
                this.readPos -= savedRemaining - this.remaining;
                this.remaining = savedRemaining;
                this.huffBitBuffer = savedBitBuffer;
                this.huffBitBufferLen = savedBitBufferLen;
                return bits;
            } else {
                samples[0] = (short)(this.extendHuffBits(symbol, bits) + this.huffCompLastDC[component]);
                int acTable = this.compHTableNum[(component << 1) + 1];

                int k = 1;
                while (k < 64) {
                    int code = this.decodeHuffman(acTable);
                    if (code < 0) {
                        this.readPos -= savedRemaining - this.remaining;
                        this.remaining = savedRemaining;
                        this.huffBitBuffer = savedBitBuffer;
                        this.huffBitBufferLen = savedBitBufferLen;
                        return code;
                    }

                    int size = code & 15;
                    int run = code >> 4;
                    if (size != 0) {
                        code = this.readHuffBits(size);
                        if (code < 0) {
                            this.readPos -= savedRemaining - this.remaining;
                            this.remaining = savedRemaining;
                            this.huffBitBuffer = savedBitBuffer;
                            this.huffBitBufferLen = savedBitBufferLen;
                            return code;
                        }

                        k += run;
                        if (k >= 64) {
                            k = 63;
                        }

                        samples[k] = (short)this.extendHuffBits(size, code);
                        ++k;
                    } else {
                        // end of block unless this is a run of 16 zeros
                        if (run != 15) {
                            this.huffCompLastDC[component] = samples[0];
                            return 0;
                        }

                        k = k + run + 1;
                    }
                }

                this.huffCompLastDC[component] = samples[0];
                return 0;
            }
        }
    }

    public int readInt() {
        this.pos += 4;
        int offset = this.pos - 4;
        return (this.icon[offset] << 24) + ((this.icon[offset + 1] & 255) << 16) + ((this.icon[offset + 2] & 255) << 8) + (this.icon[offset + 3] & 255);
    }

    public int readInt(int offset) {
        return (this.icon[offset] << 24) + ((this.icon[offset + 1] & 255) << 16) + ((this.icon[offset + 2] & 255) << 8) + (this.icon[offset + 3] & 255);
    }

    public synchronized AndroidFont readNextTextNode(int offset, int x, int y) {
        AndroidFont node = null;
        int savedPos = this.pos;
        int savedNx = this.nx;
        int savedNy = this.ny;
        this.pos = offset + 1 + 10;
        this.skipTag(84);

        while(this.pos < this.icon.length) {
            int tag = this.readByte();
            switch (tag) {
                case 66:
                case 70:
                case 73:
                case 84:
                    this.readRelativeArea();
                    x += this.nx;
                    y += this.ny;
            }

            if (tag == 84) {
                node = new AndroidFont(this, this.pos - 1 - 10, x, y, 0, 0);
                break;
            }

            this.skipTag(tag);
        }

        this.nx = savedNx;
        this.ny = savedNy;
        this.pos = savedPos;
        return node;
    }

    public int readNumber() {
        this.pos += 3;
        return this.readNumber(this.pos - 3);
    }

    public int readNumber(int offset) {
        return readNumber(this.icon, offset);
    }

    public int readNumber(DataInput input) throws IOException {
        int high = input.readUnsignedByte();
        int low = input.readUnsignedShort();
        return high << 16 | low;
    }

    public void readPlatformDataRMS(DataInputStream stream) throws IOException { }

    public synchronized AndroidFont readPreviousTextNode(int end) {
        AndroidFont node = null;
        int foundX = 0;
        int foundY = 0;
        int x = 0;
        int y = 0;
        int found = -1;
        int savedPos = this.pos;
        int savedNx = this.nx;
        int savedNy = this.ny;

        this.pos = this.headerSize;
        while(this.pos < end) {
            int tag = this.readByte();
            switch (tag) {
                case 66:
                case 70:
                case 73:
                case 84:
                    this.readRelativeArea();
                    x += this.nx;
                    y += this.ny;
                    if (tag == 84) {
                        found = this.pos - 1 - 10;
                        foundY = y;
                        foundX = x;
                    }
            }

            this.skipTag(tag);
        }

        if (found > 0) {
            node = new AndroidFont(this, found, foundX, foundY, 0, 0);
        }

        this.nx = savedNx;
        this.ny = savedNy;
        this.pos = savedPos;
        return node;
    }

    public void readRelativeArea() {
        this.nx = (short)this.readShort();
        this.ny = this.readSignedNumber();
        this.nw = this.readShort();
        this.nh = this.readNumber();
    }

    public int readShort() {
        this.pos += 2;
        return this.readShort(this.pos - 2);
    }

    public int readShort(int offset) {
        return ((this.icon[offset] & 255) << 8) + (this.icon[offset + 1] & 255);
    }

    public int readSignedNumber() {
        int value = this.readNumber();
        // sign-extend the 24-bit value
        value = value << 8 >> 8;
        return value;
    }

    public int readSignedShort() {
        return (short)this.readShort();
    }

    public String readString() {
        String s = this.readString(this.pos);
        this.skipString();
        return s;
    }

    public String readString(int offset) {
        return getUTF8String(this.icon, offset);
    }

    public synchronized AndroidFont readTextNodeAt(int x, int y) {
        int savedPos = this.pos;
        int savedNx = this.nx;
        int savedNy = this.ny;
        int rectIndex = -1;
        if (this.compHTableNum != null) {
            int bestDistance = Integer.MAX_VALUE;

            // pick the rectangle containing the point, else the nearest one
            for(int k = 0; k < this.compHTableNum.length; k += 4) {
                int rectX = this.compHTableNum[k];
                int rectY = this.getFoldedY(this.compHTableNum[k + 1]);
                int rectW = this.compHTableNum[k + 2];
                int rectH = this.compHTableNum[k + 3];
                if (intersects(x, y, 1, 1, rectX, rectY, rectW, rectH)) {
                    rectIndex = k;
                    break;
                }

                int clampedX = clamp(x, rectX, rectX + rectW - 1);
                int clampedY = clamp(y, rectY, rectY + rectH - 1);
                int dx = x - clampedX;
                int dy = y - clampedY;
                int distance = dx * dx + dy * dy;
                if (distance < bestDistance) {
                    rectIndex = k;
                    bestDistance = distance;
                }
            }
        }

        int areaW = this.readPos;
        int areaH = this.remaining;
        int areaX = 0;
        int areaY = 0;
        if (rectIndex >= 0) {
            areaX = this.compHTableNum[rectIndex];
            areaY = this.getFoldedY(this.compHTableNum[rectIndex + 1]);
            areaW = this.compHTableNum[rectIndex + 2];
            areaH = this.compHTableNum[rectIndex + 3];
        }

        this.pos = this.headerSize;
        int found = -1;
        boolean inArea = false;
        int bestDx = Integer.MAX_VALUE;
        int bestDy = Integer.MAX_VALUE;
        int foundX = 0;
        int foundY = 0;
        int nodeX = 0;
        int nodeY = 0;

        while(this.pos < this.icon.length) {
            int tag = this.readByte();
            switch (tag) {
                case 66:
                case 70:
                case 73:
                case 84:
                    this.readRelativeArea();
                    nodeX += this.nx;
                    nodeY += this.ny;
            }

            if (tag == 84) {
                int foldedY = this.getFoldedY(nodeY);
                int nodeW = this.nw;
                int nodeH = this.nh;
                int dx;
                int dy;
                if (x < nodeX) {
                    dx = nodeX - x;
                } else if (x >= nodeX + nodeW) {
                    dx = x - nodeX - nodeW + 1;
                } else {
                    dx = 0;
                }

                if (y < foldedY) {
                    dy = foldedY - y;
                } else if (y >= foldedY + nodeH) {
                    dy = y - foldedY - nodeH + 1;
                } else {
                    dy = 0;
                }

                if (dx == 0 && dy == 0) {
                    found = this.pos - 10 - 1;
                    foundX = nodeX;
                    foundY = nodeY;
                    break;
                }

                boolean intersectsArea = intersects(areaX, areaY, areaW, areaH, nodeX, foldedY, nodeW, nodeH);
                boolean closer = dy < bestDy || dy == bestDy && dx < bestDx;
                if (!inArea && (intersectsArea || closer) || inArea && intersectsArea && closer) {
                    found = this.pos - 10 - 1;
                    foundY = nodeY;
                    foundX = nodeX;
                    inArea = intersectsArea;
                    bestDy = dy;
                    bestDx = dx;
                }
            }

            this.skipTag(tag);
        }

        this.nx = savedNx;
        this.ny = savedNy;
        this.pos = savedPos;
        AndroidFont node = null;
        if (found > 0) {
            node = new AndroidFont(this, found, foundX, foundY, 0, 0);
        }

        return node;
    }

    public Object[] readTitleURLAndFaviconForSavedPage(int index) {
        String fileName = stripPath(fileSystem.getOpenURLForSavedPage(index));
        DataInputStream stream = null;
        Object[] result = null;

        try {
            stream = new DataInputStream(this.context.openFileInput(fileName));
            // saved page file signature and format version
            if (stream.readInt() == 47404304) {
                performExactSkip(stream, 3);
                if (stream.read() == 15) {
                    performExactSkip(stream, 10);
                    String title = stream.readUTF();
                    short faviconLength = stream.readShort();
                    byte[] favicon = new byte[faviconLength];
                    stream.readFully(favicon, 0, faviconLength);
                    if (faviconLength == 0) {
                        favicon = null;
                    }

                    String url = stream.readUTF();
                    String suffix = stream.readUTF();
                    if (suffix != null && suffix.length() > 0 && suffix.charAt(0) == 0) {
                        url = url + suffix.substring(1, suffix.length());
                    }

                    result = new Object[3];
                    result[0] = title;
                    result[1] = url;
                    result[2] = favicon;
                }
            }
        } catch (Throwable e) {
            closeInputStream(stream);
            return null;
        }

        closeInputStream(stream);
        return result;
    }

    public String readURL() {
        String url = this.readString();
        // a leading NUL marks a URL relative to the document root
        if (url != null && url.length() > 0 && url.charAt(0) == 0) {
            url = this.root + url.substring(1, url.length());
        }

        return url;
    }

    public void registerDriveListener() { }

    public void remove(int index, boolean removeScaled, boolean removeUnscaled) {
        if (removeScaled && this.scaled[index] != null) {
            this.memoryUsage -= this.scaled[index].getWidth() * this.scaled[index].getHeight();
            this.scaled[index] = null;
        }

        if (removeUnscaled && this.unscaled[index] != null) {
            this.memoryUsage -= this.unscaled[index].getWidth() * this.unscaled[index].getHeight();
            this.unscaled[index] = null;
        }

    }

    public void removeDriveEventCallback(int callback) {
        int count = 0;

        for(int k = 0; k < this.compQTableNum.length; ++k) {
            this.compQTableNum[count] = this.compQTableNum[k];
            if (this.compQTableNum[count] != callback) {
                ++count;
            }
        }

        int[] kept = new int[count];

        for(int k = 0; k < count; ++k) {
            kept[k] = this.compQTableNum[k];
        }

        this.compQTableNum = kept;
    }

    public synchronized void removeStream(int id) {
        this.removeStream(this.getStreamByID(id));
    }

    public synchronized void removeStream(StreamEntry stream) {
        if (stream != null) {
            this.files.removeElement(stream);
        }
    }

    public void repaint() {
        this.view.repaintScreen();
    }

    public void repaint(int x, int y, int w, int h) {
        if (this.classTypeField != 11) {
            this.repaintCached(x, y, w, h);
        } else {
            this.repaintDirect(x, y, w, h);
        }
    }

    public synchronized void repaintCached(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            if (x + w > 0 && y + h > 0 && x < platform.getWidth() && y < platform.getHeight()) {
                // grow the pending repaint area to cover the new one
                if (repaintWidth > 0) {
                    int end = repaintX + repaintWidth;
                    repaintX = Math.min(repaintX, x);
                    repaintWidth = Math.max(x + w, end) - repaintX;
                    end = repaintY + repaintHeight;
                    repaintY = Math.min(repaintY, y);
                    repaintHeight = Math.max(y + h, end) - repaintY;
                } else {
                    repaintX = x;
                    repaintY = y;
                    repaintWidth = w;
                    repaintHeight = h;
                }

            }
        }
    }

    public final void repaintDirect(int x, int y, int w, int h) {
        int left = Math.max(x, 0);
        int top = Math.max(y, 0);
        int width = Math.min(x + w, MiniView.getViewWidth()) - left;
        int height = Math.min(y + h, MiniView.getViewHeight()) - top;
        this.view.repaintScreen(left, top, width, height);
    }

    public synchronized void repaintUndecodedImages() {
        imageDecoder.setDocument(this);
    }

    public void requestImage(int returnKeyType, int selectionWidth, int readPos, int sourceWidth, int paddingTop, int sourceHeight, int remaining, boolean requestedImageSecondary) {
        this.requestedImage = true;
        this.returnKeyType = returnKeyType;
        this.scaleMode = selectionWidth;
        this.readPos = readPos;
        this.sourceWidth = sourceWidth;
        this.paddingTop = paddingTop;
        this.remaining = remaining;
        this.sourceHeight = sourceHeight;
        this.requestedImageSecondary = requestedImageSecondary;
    }

    public void requestImageDecode() {
        if (!this.findImageRequests() && this.curComponent > 0) {
            this.host.lockVM();
            this.pushInvalidatedArea();
            instance.dispatchWaitUnlockEntry(this.getListener(), 52);
        }
    }

    public int rescale(int value) {
        return ((value + 1) * this.sourceHeight - 1) / this.readPos;
    }

    public int rescaleInverse(int value) {
        return this.readPos * value / this.sourceHeight;
    }

    public int rescaleToOverview(int value) {
        return ((value + 1) * this.host.getBrowserWidth() - 1) / this.readPos;
    }

    public void rescaleTranslate(int dx, int dy) {
        this.nw = this.rescale(this.nx + this.nw);
        this.nh = this.rescale(this.ny + this.nh);
        this.nx = this.rescale(this.nx);
        this.ny = this.rescale(this.ny);
        this.nw -= this.nx;
        this.nh -= this.ny;
        this.nx += dx;
        this.ny += dy;
    }

    public void reset() {
        this.ry = 0;
        this.thumbnail = 0;

        for(int k = 0; k < this.temp.length; ++k) {
            this.temp[k] = 0;
        }

        this.pos = 0;

        int k;
        for(k = 0; k < this.compQTableNum.length; ++k) {
            this.compQTableNum[k] = 0;
        }

        this.lastSelectItemCount = 1779033703;
        this.linkh = -1150833019;
        this.linkw = 1013904242;
        this.linky = -1521486534;
        this.linkx = 1359893119;
        this.nextLinkCandidate = -1694144372;
        this.vmRef = 528734635;
        this.BLOCK_SIZE = 1541459225;
    }

    public void resetHuffman() {
        for(int k = 0; k < 3; ++k) {
            this.huffCompLastDC[k] = 0;
        }

        this.huffBitBuffer = 0;
        this.huffBitBufferLen = 0;
    }

    public synchronized void resume() {
        --this.memoryUsage;
        if (this.memoryUsage == 0 && this.enabled) {
            this.notify();
        }

    }

    public void resumeAtStart() {
        this.linkh = 4;
        this.start();
    }

    public boolean rm(String path) {
        path = stripPrefix(path);
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    public boolean deleteFileViaBrowser(String path) {
        return this.host.rm(path);
    }
}
