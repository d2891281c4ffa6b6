/*
 * Bundles several roles behind one type: scaling ARGB pixel arrays with fixed borders,
 * point-sampling decoded 8-pixel block rows into a smaller output image, placing a caret and
 * selection over linked text nodes, streaming queued upload files as encrypted packets,
 * registering the app as the default browser, and deriving text sizes and cache budgets. Static
 * fields hold process-wide state shared by every instance: the BreamVM, the text sizes and the
 * loaded and locked flags. Instances point at one another through fields such as selection,
 * cursor, start, end, serverWriteKey and clientWriteKey, and most methods just delegate to those.
 * Threads waiting on an instance's monitor are woken by scheduleEvent, sendEntropyNeededEvent and
 * setDocument.
 */
package com.opera.mini.android;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import java.io.DataOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import unnamed.AndroidSetup;
import unnamed.BitOutputStream;
import unnamed.ClipboardListener;
import unnamed.DataChannel;
import unnamed.FontHost;
import unnamed.MainActivity;

/**
 * Implements many callback interfaces so that one instance can be handed to each subsystem that
 * needs one of them.
 */
public class AndroidFont implements FontAdapter, Runnable, FilenameFilter, FontHost,
        MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback {

    public static boolean breamIsFullScreen;
    public static AndroidFont fileSystem;
    public static boolean loaded;
    /**
     * While true, scheduleEvent and sendEntropyNeededEvent skip waking waiting threads, but any
     * flag they set stays set.
     */
    public static boolean locked;
    /**
     * Set only by sendEntropyNeededEvent, and only once loaded is true.
     */
    public static boolean sendEntropyNeededEvent;
    public static BreamVM vm;
    /**
     * Defaults that setFontSizes overwrites.
     */
    public static int TEXTSIZE_SMALL = 16;
    public static int TEXTSIZE_MEDIUM = 20;
    public static int TEXTSIZE_LARGE = 26;
    /**
     * With the denominator this scales requested sizes by 5/7 in integer math, so 28 becomes 20
     * and 20 becomes 14.
     */
    public static int FONT_SCALE_FACTOR_NUMERATOR = 5;
    public static int FONT_SCALE_FACTOR_DENOMINATOR = 7;
    /**
     * Divisor that turns byte counts into pixel units in setMaxImageCacheUsage.
     */
    public static int pixelByteSize = 4;
    public static boolean imagesTakeHeapSpace = true;
    public DataOutputStream dos;
    public boolean enabled;
    public int[] imageData;
    public DataChannel codeStream;
    /**
     * Time in milliseconds of the last send call.
     */
    public long lastWriteActivity;
    public int linkh;
    public int samples_width;
    public AndroidFont serverWriteHmac;
    public int width;
    public int[] compQTableNum;
    /**
     * Holds a linear pixel index in scaleMCUPixels but a cache budget in setMaxUsage.
     */
    public int startingPixel;
    public byte[] icon;
    public boolean requestedImage;
    public byte[] seedDigest;
    /**
     * Power-of-two downscale: 0 keeps every pixel, 1 keeps every second pixel of every second row.
     * setDocument wakes a waiter only when it is 0.
     */
    public int scaleShift;
    public boolean requestedImageSecondary;
    public AndroidFont document;
    public AndroidFont start;
    public AndroidFont end;
    public int actualWidth;
    public int samples_height;
    public AndroidFont serverWriteKey;
    public int progress;
    public int mcuRows;
    public int lastGapNextNodePos;
    public int rowLimit;
    public int rowStride;
    /**
     * Hashtable filled with string key/value pairs by setAutoCompleteValues; setFileForUpload
     * fills the same field on serverWriteKey with display name to {path, Integer length}.
     */
    public Hashtable uploadFiles;
    public AndroidFont selection;
    public AndroidFont clientWriteKey;
    public int[] intHeaders;
    public AndroidFont cursor;
    public MiniView miniView;
    public MainActivity browser;
    public HttpURLConnection connection;
    public int lastSelectItemCount;

    /**
     * Scales an image while keeping the given left, top, right and bottom borders unscaled.
     * A negative target width keeps the aspect ratio of the source.
     */
    public int[] scaleImageRaw(int[] src, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int left, int top,
            int right, int bottom, int mode, boolean hasAlpha) {
        // Keeps the aspect ratio: a 100x50 source scaled to height 20 gets width 100*20/50 = 40.
        // The max keeps at least one column when the division rounds down to 0.
        if (dstWidth < 0) {
            dstWidth = Math.max(1, srcWidth * dstHeight / srcHeight);
        }
        // scaleSubImageRaw only tells mode 1 (bilinear) apart from everything else, so mode 2 is
        // folded into it.
        if (mode == 2) {
            mode = 1;
        }
        // left+right must not exceed either width and top+bottom must not exceed either height, or
        // the region sizes below go negative.
        int[] dst = new int[dstWidth * dstHeight];
        // The top and bottom edge strips keep their height and only stretch horizontally, the left
        // and right strips only stretch vertically, and the centre scales both ways.
        scaleSubImageRaw(src, left, 0, srcWidth - left - right, top, srcWidth, dst, left, 0, dstWidth - left - right, top, dstWidth, mode, hasAlpha);
        scaleSubImageRaw(src, left, top, srcWidth - left - right, srcHeight - top - bottom, srcWidth, dst, left, top, dstWidth - left - right, dstHeight - top - bottom, dstWidth, mode, hasAlpha);
        scaleSubImageRaw(src, left, srcHeight - bottom, srcWidth - left - right, bottom, srcWidth, dst, left, dstHeight - bottom, dstWidth - left - right, bottom, dstWidth, mode, hasAlpha);
        scaleSubImageRaw(src, 0, top, left, srcHeight - top - bottom, srcWidth, dst, 0, top, left, dstHeight - top - bottom, dstWidth, mode, hasAlpha);
        scaleSubImageRaw(src, srcWidth - right, top, right, srcHeight - top - bottom, srcWidth, dst, dstWidth - right, top, right, dstHeight - top - bottom, dstWidth, mode, hasAlpha);
        // The four corners are copied unscaled. They do not overlap the scaled regions, so the
        // order of these calls does not matter.
        copyImageArea(src, 0, 0, srcWidth, dst, 0, 0, dstWidth, left, top);
        copyImageArea(src, 0, srcHeight - bottom, srcWidth, dst, 0, dstHeight - bottom, dstWidth, left, bottom);
        copyImageArea(src, srcWidth - right, 0, srcWidth, dst, dstWidth - right, 0, dstWidth, right, top);
        copyImageArea(src, srcWidth - right, srcHeight - bottom, srcWidth, dst, dstWidth - right, dstHeight - bottom, dstWidth, right, bottom);
        return dst;
    }

    public void scaleMCUPixels() {
        // startingPixel is a linear index into the full-size image, split here into column and
        // row, then shifted into output coordinates.
        int logicalX = startingPixel % width;
        int logicalY = startingPixel / width;
        int outputX = logicalX >> scaleShift;
        int outputY = logicalY >> scaleShift;
        int dstIndex = outputX + rowStride * outputY;
        int srcIndex = 0;
        // Each block row covers 8 source lines. With mcuRows 2 and scaleShift 1 that gives 16 >> 1
        // = 8 output rows, cut short at rowLimit so the last block row cannot write past the
        // image.
        for (int row = 0; row < mcuRows << 3 >> scaleShift && row + outputY < rowLimit; row++) {
            for (int col = 0; col < actualWidth >> scaleShift; col++) {
                // Point sampling: output column col takes source column col << scaleShift, with no
                // averaging of the pixels it skips.
                imageData[dstIndex + col] = intHeaders[(col << scaleShift) + srcIndex];
            }
            dstIndex += rowStride;
            // The source row stride is lastGapNextNodePos*8 ints. Shifting by scaleShift skips the
            // source rows that are dropped.
            srcIndex += lastGapNextNodePos << 3 << scaleShift;
        }
    }

    public void scaleSubImageRaw(int[] src, int srcX, int srcY, int srcWidth, int srcHeight, int srcStride, int[] dst,
            int dstX, int dstY, int dstWidth, int dstHeight, int dstStride, int mode, boolean hasAlpha) {
        // Any zero-sized source or destination makes the call a no-op, which lets scaleImageRaw
        // pass empty borders.
        if (srcWidth != 0 && srcHeight != 0 && dstWidth != 0 && dstHeight != 0) {
            if (srcWidth == dstWidth && srcHeight == dstHeight) {
                copyImageArea(src, srcX, srcY, srcStride, dst, dstX, dstY, dstStride, srcWidth, srcHeight);
            } else {
                int srcOffset = srcY * srcStride + srcX;
                int dstOffset = dstY * dstStride + dstX;
                // Needs dstHeight >= 2 so the divisions by dstHeight - 1 below are never by zero.
                if (srcHeight == 2 && dstHeight >= 2 && srcWidth == dstWidth) {
                    // Two source rows stretched vertically: linear gradient per column
                    int srcEnd = srcOffset + srcWidth;
                    while (srcOffset < srcEnd) {
                        int topPixel = src[srcOffset];
                        int bottomPixel = src[srcOffset + srcStride];
                        // Each channel is moved to bits 16-23 so the low 16 bits hold the fraction
                        // of the step. Red going from 0 to 255 over 4 rows steps by (255<<16)/3 =
                        // 85<<16, giving 0, 85, 170, 255.
                        int alpha = topPixel >> 8 & 0xff0000;
                        int red = 0xff0000 & topPixel;
                        int green = topPixel << 8 & 0xff0000;
                        int blue = topPixel << 16 & 0xff0000;
                        int alphaStep = ((bottomPixel >> 8 & 0xff0000) - alpha) / (dstHeight - 1);
                        int redStep = ((0xff0000 & bottomPixel) - red) / (dstHeight - 1);
                        int greenStep = ((bottomPixel << 8 & 0xff0000) - green) / (dstHeight - 1);
                        int blueStep = ((bottomPixel << 16 & 0xff0000) - blue) / (dstHeight - 1);
                        int dstIndex = dstOffset;
                        int row = 0;
                        while (row < dstHeight) {
                            // Each channel is masked back to 8 bits and repacked as ARGB, dropping
                            // the fraction bits.
                            dst[dstIndex] = (0xff0000 & alpha) << 8 | 0xff0000 & red | (0xff0000 & green) >> 8 | blue >> 16;
                            alpha += alphaStep;
                            red += redStep;
                            green += greenStep;
                            blue += blueStep;
                            row++;
                            dstIndex += dstStride;
                        }
                        srcOffset++;
                        dstOffset++;
                    }
                } else {
                    // 8.8 fixed point steps; bilinear filtering only when not shrinking more than 2x
                    int stepX = (srcWidth << 8) / dstWidth;
                    int stepY = (srcHeight << 8) / dstHeight;
                    // A step above 512 means shrinking by more than 2x. Bilinear blending of only
                    // four neighbours would then skip source pixels, so nearest sampling is used
                    // instead.
                    int filter = stepX <= 512 && stepY <= 512 ? mode : 0;
                    for (int y = 0; y < dstHeight; y++) {
                        // The clamp keeps rounding from indexing past the last source row. fracY
                        // is the 0-255 distance below srcRow.
                        int srcRow = Math.min(y * stepY >> 8, srcHeight - 1);
                        int fracY = y * stepY - (srcRow << 8);
                        for (int x = 0; x < dstWidth; x++) {
                            int srcCol = Math.min(x * stepX >> 8, srcWidth - 1);
                            int dstIndex = dstStride * y + dstOffset + x;
                            if (filter == 1) {
                                int fracX = x * stepX - (srcCol << 8);
                                // The neighbours are clamped at the right and bottom edges, so the
                                // last column and row blend with themselves.
                                int nextCol = Math.min(srcCol + 1, srcWidth - 1);
                                int nextRow = Math.min(srcRow + 1, srcHeight - 1);
                                int p00 = src[srcStride * srcRow + srcOffset + srcCol];
                                int p10 = src[srcStride * srcRow + srcOffset + nextCol];
                                int p01 = src[srcCol + (srcStride * nextRow + srcOffset)];
                                int p11 = src[nextCol + (nextRow * srcStride + srcOffset)];
                                // The four weights sum to 256*256 = 65536, so dividing gives a
                                // weighted average per channel. At fracX = fracY = 128 each weight
                                // is 16384, a plain mean of the four pixels. Alpha is read with
                                // >>> so it is not sign-extended.
                                int upperChannels = (hasAlpha
                                        ? ((p00 >>> 24) * (256 - fracX) * (256 - fracY) + (p10 >>> 24) * fracX * (256 - fracY)
                                        + (p01 >>> 24) * (256 - fracX) * fracY + (p11 >>> 24) * fracX * fracY) / 65536 << 24 : 0)
                                        + (((p00 >> 16 & 0xff) * (256 - fracX) * (256 - fracY)
                                        + (p10 >> 16 & 0xff) * fracX * (256 - fracY)
                                        + (p01 >> 16 & 0xff) * (256 - fracX) * fracY + (p11 >> 16 & 0xff) * fracX * fracY)
                                        / 65536 << 16) + (((p00 >> 8 & 0xff) * (256 - fracX) * (256 - fracY)
                                        + (p10 >> 8 & 0xff) * fracX * (256 - fracY) + (p01 >> 8 & 0xff) * (256 - fracX) * fracY
                                        + (p11 >> 8 & 0xff) * fracX * fracY) / 65536 << 8);
                                dst[dstIndex] = ((p01 & 0xff) * (256 - fracX) * fracY
                                        + ((p00 & 0xff) * (256 - fracX) * (256 - fracY) + (p10 & 0xff) * fracX * (256 - fracY))
                                        + fracX * (p11 & 0xff) * fracY) / 65536 + upperChannels;
                            } else {
                                dst[dstIndex] = src[srcCol + (srcStride * srcRow + srcOffset)];
                            }
                            // Without alpha, every written pixel is forced opaque, which also
                            // covers the zero alpha left by the bilinear branch.
                            if (!hasAlpha) {
                                dst[dstIndex] |= 0xff000000;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronized because notifyAll needs this object's monitor.
     */
    public synchronized void scheduleEvent() {
        if (!locked) {
            notifyAll();
        }
    }

    public boolean isEventScheduled() {
        return false;
    }

    /**
     * Closes codeStream and raises requestedImage.
     */
    public void scheduleReconnect() throws IOException {
        codeStream.close();
        requestedImage = true;
    }

    public synchronized void selectionClear() {
        selection.clear();
    }

    public synchronized void selectionCopy() {
        selection.copy();
    }

    /**
     * Enabling collapses the selection to the caret: the cursor moves to (x, y) first, then start
     * and end both take its position.
     */
    public synchronized void selectionEnable(boolean enable, int x, int y) {
        selection.setEnabled(enable);
        if (enable) {
            cursor.setPosition(x, y);
            selection.setStart(cursor.getPosition());
            selection.setEnd(cursor.getPosition());
        }
    }

    public synchronized String selectionGetText() {
        return selection.getText();
    }

    public synchronized boolean selectionHasText() {
        return selection.hasText();
    }

    /**
     * The caret follows whichever end was moved last. Synchronized so selection and cursor change
     * together.
     */
    public synchronized void selectionSetEnd(int x, int y) {
        selection.setEnd(x, y);
        cursor.setPosition(selection.getEnd());
    }

    public synchronized void selectionSetStart(int x, int y) {
        selection.setStart(x, y);
        cursor.setPosition(selection.getStart());
    }

    /**
     * Sends only the first length bytes. Flushing happens only when isSocketConnection reports
     * true; otherwise bytes may stay buffered in dos.
     */
    public void send(byte[] data, int length) throws IOException {
        dos.write(data, 0, length);
        if (isSocketConnection()) {
            dos.flush();
        }
        lastWriteActivity = System.currentTimeMillis();
    }

    /**
     * Flags that new entropy is needed and wakes the waiting thread.
     */
    public synchronized void sendEntropyNeededEvent() {
        // Before loaded the request is dropped. While locked the flag is still set, so a thread
        // that wakes later still sees it.
        if (loaded) {
            sendEntropyNeededEvent = true;
            if (!locked) {
                notifyAll();
            }
        }
    }

    public void sendPayload(DataChannel channel) throws IOException {
        if (channel != null) {
            Hashtable files = channel.getUploadFiles(true);
            if (files != null) {
                // Upload runs at minimum thread priority; the finally block restores the caller's
                // priority even if sending fails.
                int pt = Thread.currentThread().getPriority();
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                // The buffer holds an 8-byte packet header plus a 4096-byte chunk, the largest
                // read below.
                BitOutputStream bo = new BitOutputStream(8 + 4096);
                DataOutputStream dos = new DataOutputStream(bo);
                // The opening packet body is 7 bytes: one byte, a short and an int, sent together
                // with its header as 8 + 7 bytes.
                writePacketHeader(bo, 22, channel.channelId, 7);
                dos.write(1);
                dos.writeShort(9);
                dos.writeInt(getPayloadSize(files) - 7);
                encryptPackets(bo.getBuffer(), 0, 8 + 7);
                send(bo.getBuffer(), 8 + 7);
                // Resetting the count lets the same buffer be reused for the next packet.
                bo.setCount(0);
                InputStream fi = null;
                try {
                    Enumeration ek = files.keys();
                    fi = null;
                    while (ek.hasMoreElements()) {
                        String name = (String) ek.nextElement();
                        Object[] info = (Object[]) files.get(name);
                        int nameSize = getUTF8Size(name);
                        // The 8 covers the two 2-byte length prefixes written by writeUTF and the
                        // 4-byte size int.
                        int packetSize = getUTF8Size((String) info[0]) + nameSize + 8;
                        writePacketHeader(bo, 22, channel.channelId, packetSize);
                        dos.writeUTF(name);
                        dos.writeUTF((String) info[0]);
                        int byteArraySize = ((Integer) info[1]).intValue();
                        dos.writeInt(byteArraySize);
                        encryptPackets(bo.getBuffer(), 0, packetSize + 8);
                        send(bo.getBuffer(), packetSize + 8);
                        bo.setCount(0);
                        fi = fileSystem.getFile((String) info[0], false, 1).openInputStream();
                        // File bytes are read straight into the stream's buffer at offset 8,
                        // leaving room for the header written in place before each chunk.
                        byte[] b = bo.getBuffer();
                        int sent = 0;
                        // Stops on abort before each read, at end of file, or once the size
                        // recorded by setFileForUpload has been sent.
                        while (!channel.aborted) {
                            int read = fi.read(b, 8, 4096);
                            if (read < 0 || sent >= byteArraySize) {
                                break;
                            }
                            sent += read;
                            writePacketHeader(b, 0, 22, channel.channelId, read);
                            encryptPackets(b, 0, read + 8);
                            read += 8;
                            send(b, read);
                        }
                        closeInputStream(fi);
                    }
                } finally {
                    // Closes whatever stream was open if a read, encrypt or send call threw.
                    closeInputStream(fi);
                    Thread.currentThread().setPriority(pt);
                }
            }
        }
    }

    public void set(int i, int j) {
        AndroidFont font = null;
        // The node that already holds the caret is tried first; otherwise serverWriteKey looks up
        // the text node at the point. When neither finds one, the position is left unchanged.
        if (clientWriteKey != null && clientWriteKey.pointIsWithin(i, j)) {
            font = clientWriteKey;
        }
        if (font == null) {
            font = serverWriteKey.readTextNodeAt(i, j);
            if (font == null) {
                return;
            }
        }
        clearRowX();
        clientWriteKey = font;
        lastSelectItemCount = 0;
        int bestDistance = Integer.MAX_VALUE;
        while (true) {
            int nodeX = font.getX();
            int y = font.getY();
            int fontId = font.getFont();
            int fontHeight = getFontHeight(fontId);
            char[] chars = font.getChars();
            int x = nodeX;
            int lineStart = 0;
            // Find the character whose position is nearest to the point
            for (int index = 0; index < chars.length; index++) {
                // Widths are measured from lineStart, so each line of a multi-line node starts
                // again at nodeX.
                int nextX = getCharsWidth(fontId, chars, lineStart, index + 1 - lineStart) + nodeX;
                int dx = x - i;
                // The distance is taken from each character's left edge at the vertical middle of
                // its line, squared to avoid a square root.
                int dy = (fontHeight >> 1) + y - j;
                int distance = dx * dx + dy * dy;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    clientWriteKey = font;
                    lastSelectItemCount = index;
                    // When the nearest character is the node's last one and the point lies past
                    // its horizontal middle, the caret goes after the node via nextCharAtEndOfNode
                    // and this node is no longer scanned.
                    if (lastSelectItemCount == chars.length - 1 && i > x + (nextX - x >> 1)) {
                        nextCharAtEndOfNode();
                        break;
                    }
                }
                if (chars[index] == '\n') {
                    lineStart = index + 1;
                    x = nodeX;
                    y += fontHeight;
                    continue;
                }
                x = nextX;
            }
            font = font.getNextTextNode();
            // Only following nodes that intersect the node holding the best match so far are
            // searched.
            if (font == null || !clientWriteKey.intersects(font)) {
                return;
            }
        }
    }

    /**
     * Copies another position: its node references, character index and linkh.
     */
    public void set(AndroidFont font) {
        serverWriteKey = font.serverWriteKey;
        clientWriteKey = font.clientWriteKey;
        lastSelectItemCount = font.lastSelectItemCount;
        linkh = font.linkh;
    }

    public void setAsDefaultBrowser(boolean enable) {
        if (enable) {
            PackageManager packageManager = browser.getPackageManager();
            // The same registration is done separately for each scheme.
            String[] schemes = {"http:", "https:"};
            int schemeIndex = 0;
            while (schemeIndex < schemes.length) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(schemes[schemeIndex]));
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.addCategory("android.intent.category.DEFAULT");
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                ComponentName[] names = new ComponentName[list.size()];
                int ownIndex = -1;
                int count = 0;
                for (ResolveInfo info : list) {
                    // Finds this app among the activities that handle the scheme; if it appears
                    // more than once, the last match wins.
                    if (browser.getPackageName().equals(info.activityInfo.packageName)) {
                        ownIndex = count;
                    }
                    names[count] = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                    count++;
                }
                if (ownIndex > -1) {
                    IntentFilter filter = new IntentFilter(intent.getAction());
                    for (String category : intent.getCategories()) {
                        filter.addCategory(category);
                    }
                    filter.addDataScheme(intent.getScheme());
                    filter.setPriority(1000);
                    // Every matching activity is passed as the set this preference replaces, with
                    // this app's activity as the chosen one.
                    packageManager.addPreferredActivity(filter, 2097152, names, names[ownIndex]);
                    schemeIndex++;
                    continue;
                }
                System.out.println("Couldn't register sample app as default browser since the activity couldn't be found");
                schemeIndex++;
            }
        } else {
            // Disabling clears every preferred activity of this package, not only the browser
            // ones.
            browser.getPackageManager().clearPackagePreferredActivities(browser.getPackageName());
        }
    }

    public void setAutoCompleteValues(int array) {
        int nativeArraySize = vm.getNativeArraySize(array);
        // loadNativeArray fills the static BreamVM.nativeArrayBuffer that the loop reads.
        vm.loadNativeArray(array, nativeArraySize);
        // The array holds key/value string pairs
        for (int index = 0; index < nativeArraySize; index += 2) {
            // Elements are handle pairs read as key then value strings; a repeated key overwrites
            // the earlier value.
            uploadFiles.put(vm.loadString(BreamVM.nativeArrayBuffer[index]), vm.loadString(BreamVM.nativeArrayBuffer[index + 1]));
        }
    }

    public void setBreamVM() {
        vm = new BreamVM(this);
    }

    public synchronized void setDocument(AndroidFont font) {
        document = font;
        enabled = true;
        // Only one waiting thread is woken, and only when scaleShift is 0.
        if (scaleShift == 0) {
            notify();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The start, end and caret methods forward to the positions held in start and end, whose set
     * methods place them.
     */
    public void setEnd(int i, int j) {
        end.set(i, j);
    }

    public void setEnd(AndroidFont t) {
        end.set(t);
    }

    public void setExitStatus(boolean exitStatus) {
        requestedImageSecondary = true;
    }

    public void setFileForUpload(String fileName, String displayName) {
        // Creates the table on first use on serverWriteKey, which sendPayload later reads through
        // its channel.
        if (serverWriteKey.uploadFiles == null) {
            serverWriteKey.uploadFiles = new Hashtable();
        }
        long fileLength = fileSystem.getSize(fileName);
        // The array layout {path, Integer size} is what sendPayload reads as info[0] and info[1].
        // A repeated display name replaces the earlier file.
        serverWriteKey.uploadFiles.put(displayName, new Object[] { fileName, new Integer((int) fileLength) });
    }

    public void setFontSizes(int large, int medium, int small, int extra) {
        // Large text is scaled by 5/7 only when getSkinResolutionIndex is 0 or less; medium and
        // small are always scaled.
        if (getSkinResolutionIndex() > 0) {
            TEXTSIZE_LARGE = large;
        } else {
            TEXTSIZE_LARGE = FONT_SCALE_FACTOR_NUMERATOR * large / FONT_SCALE_FACTOR_DENOMINATOR;
        }
        TEXTSIZE_MEDIUM = FONT_SCALE_FACTOR_NUMERATOR * medium / FONT_SCALE_FACTOR_DENOMINATOR;
        TEXTSIZE_SMALL = FONT_SCALE_FACTOR_NUMERATOR * small / FONT_SCALE_FACTOR_DENOMINATOR;
        AndroidSetup.fontSizesChanged();
    }

    public void setFullScreen(boolean enable) {
        AndroidFont.breamIsFullScreen = enable;
        boolean fullScreen = AndroidFont.breamIsFullScreen;
        // The Runnable is posted to the view's Handler so the change runs on that handler's thread
        // rather than the caller's.
        miniView.getHandler().post(new AndroidFont(this, fullScreen, 0));
    }

    public int setMaxImageCacheUsage(int i) {
        int ownUsage;
        // Reserves this object's own storage first: with i = 1000, a 400-byte icon and 50 table
        // ints at 4 bytes per pixel, usage is 100 + 50 and i becomes 850. It never drops below 1.
        if (imagesTakeHeapSpace && i > 0 && icon != null) {
            ownUsage = icon.length / pixelByteSize;
            if (compQTableNum != null) {
                ownUsage += compQTableNum.length * 4 / pixelByteSize;
            }
            i = Math.max(1, i - ownUsage);
        } else {
            ownUsage = 0;
        }
        int totalUsage;
        // With a caret node, that node's cache usage is passed as the reserved share and added
        // back into the returned total through samples_height.
        if (clientWriteKey != null) {
            selection.setMaxUsage(i, getCacheUsage(clientWriteKey));
            totalUsage = ownUsage + getCacheUsage(selection) + selection.samples_height;
        } else {
            selection.setMaxUsage(i, 0);
            totalUsage = ownUsage + getCacheUsage(selection);
        }
        return totalUsage;
    }

    public void setMaxUsage(int i, int samples_height) {
        // A budget of 0 or less clears both fields. Otherwise the reserved share is taken off, so
        // 850 with 300 reserved leaves 550, never below 1.
        if (i <= 0) {
            startingPixel = 0;
            this.samples_height = 0;
        } else {
            startingPixel = Math.max(1, i - samples_height);
            this.samples_height = samples_height;
        }
    }

    public void setPosition(int i, int j) {
        end.set(i, j);
    }

    public void setPosition(AndroidFont t) {
        end.set(t);
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setRequestProperty(String key, String value) throws IOException {
        try {
            // HttpURLConnection throws IllegalStateException once connected; it is turned into
            // IOException so callers handle one exception type.
            connection.setRequestProperty(key, value);
            return;
        } catch (IllegalStateException e) {
            throw new IOException();
        }
    }

    public void setRequestedScreenRotation(boolean landscapeRotate) {
    }

    public void setScale(int samples_width) {
        this.samples_width = samples_width;
    }

    public void setSecret(byte[] bytes, int length) {
        // Replaces serverWriteHmac, so setSeed must run after this.
        serverWriteHmac = new AndroidFont(bytes, length);
    }

    public void setSeed(byte[] bytes, int i) {
        // Clears bytes i..63 before copying, so a shorter seed leaves no stale bytes from an
        // earlier call in the 64-byte input.
        for (int index = i; index < 64; index++) {
            icon[index] = 0;
        }
        // At most 64 seed bytes are used; icon must hold at least 64 bytes and seedDigest at least
        // 32.
        System.arraycopy(bytes, 0, icon, 0, Math.min(64, i));
        serverWriteHmac.update(icon, 0, 64);
        // Writes a 32-byte digest of the padded seed into seedDigest.
        serverWriteHmac.hmac(seedDigest, 0, 32);
    }

    public void setShow(boolean enabled) {
        this.enabled = enabled;
    }

    public void setStart(int i, int j) {
        start.set(i, j);
    }

    public void setStart(AndroidFont t) {
        start.set(t);
    }
}
