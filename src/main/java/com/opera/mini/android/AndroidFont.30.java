/*
 * Wraps native images, strings and links as references in the static BreamVM, and splits an
 * image-cache budget across the documents in the static logicalDocuments list. It also converts
 * decoded JPEG MCU rows from YCbCr into packed RGB ints, and hands decode work between threads. A
 * producer sets document and notifies. waitForRequest, holding this object's monitor, moves that
 * document into decodingDocument. updateProgressInfo takes the same monitor to push byte counts
 * and sizes into VM fields. Link and text wrapping read length-prefixed records from the icon byte
 * array, partly through the shared pos cursor, so that cursor is guarded by synchronization.
 */
package com.opera.mini.android;

import android.media.MediaScannerConnection;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.DataOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Vector;
import unnamed.ClipboardListener;
import unnamed.Code;
import unnamed.FontHost;

public class AndroidFont implements FontAdapter,
        Runnable,
        FilenameFilter,
        FontHost,
        MediaScannerConnection.MediaScannerConnectionClient,
        ClipboardListener,
        VMCallback {
    /**
     * Documents that share the image budget; each element is cast to AndroidFont and asked for its
     * document.
     */
    public static Vector logicalDocuments;
    public static AndroidFont activeLogicalDocument;
    /**
     * The budget and per-document minimum are in units of 1024, since updateMaxImageUsage shifts
     * both left by 10 before use.
     */
    public static int documentMaxImageUsage;
    public static int documentMinImageUsage;
    /**
     * Reentry guard, set only while updateMaxImageUsage calls freeMemory, so that a call back into
     * updateMaxImageUsage returns at once.
     */
    public static boolean inUpdateMaxImageUsage;
    public static FontAdapter font;
    public static BreamVM vm;
    public Code codeStream, lastStream;
    public int[] compVertRes, compHorizRes;
    public int[] compQTableNum, compWidthInBlocks;
    public byte[][] mcuRow;
    public int blockSize;
    public int dataUnitsPerMCU, dataUnitsPerMCURow;
    public int colorMode;
    public int mcuRowNum;
    public int paddingTop;
    public int lastGapNextNodePos;
    public int width, height, actualWidth;
    public int viewWidth;
    public int pos;
    public static int latencyEstimate;
    public AndroidFont clientWriteKey;
    public AndroidFont serverWriteKey;
    public AndroidFont document;
    public AndroidFont end;
    public int[] intHeaders;

    /**
     * Caches the VM reference on the adapter, so repeated calls for one adapter return the same
     * reference; a null adapter gets a new wrapper on every call.
     */
    public int wrapNativeImage(ImageAdapter imageAdapter) {
        final int vmRef;
        if (imageAdapter != null) {
            if (imageAdapter.vmRef == 0) {
                imageAdapter.vmRef = AndroidFont.vm.wrapObject(53, 1, imageAdapter);
            }
            vmRef = imageAdapter.vmRef;
        } else {
            vmRef = AndroidFont.vm.wrapObject(53, 1, null);
        }
        return vmRef;
    }

    /**
     * The active document is served first and the rest of the budget is split among the others.
     * Example: budget 1000 gives 1024000; the active document reports 409600 against a minimum of
     * 102400, leaving 614400; with three documents each other one gets 307200.
     */
    public void updateMaxImageUsage() {
        if (inUpdateMaxImageUsage) return;
        int docCount = logicalDocuments.size();
        int maxUsage;
        if (activeLogicalDocument != null) {
            maxUsage = documentMaxImageUsage << 10;
            AndroidFont doc = activeLogicalDocument.getDocument();
            int docUsage = doc.setMaxImageCacheUsage(maxUsage);
            if (docUsage > maxUsage) {
                // The document reported more than its cap, so its cache is cleared down to the cap
                // and the usage after clearing is used.
                docUsage = clearImageCache(doc, maxUsage);
            }
            // At least the minimum reserve is subtracted, even when the active document uses less
            // than that.
            maxUsage -= Math.max(docUsage, documentMinImageUsage << 10);
            if (docCount > 1) maxUsage /= (docCount - 1);
        } else {
            maxUsage = documentMaxImageUsage << 10;
            if (docCount > 0) maxUsage /= docCount;
        }
        // The share never drops below 1, even when the active document alone took more than the
        // whole budget.
        maxUsage = Math.max(1, maxUsage);
        int totalAvail = 0;
        for (int phase = 0; phase < docCount; ++phase) {
            AndroidFont dc = (AndroidFont) logicalDocuments
                    .elementAt(phase);
            if (dc == activeLogicalDocument) continue;
            AndroidFont doc = dc.getDocument();
            // Unused share from earlier documents rolls forward. If the first share is 307200 and
            // that document uses 200000, totalAvail becomes 107200 and the next document is
            // offered 414400.
            int adjMax = maxUsage + totalAvail;
            adjMax = Math.max(1, adjMax);
            int docUsage = doc.setMaxImageCacheUsage(adjMax);
            if (docUsage > adjMax) {
                docUsage = clearImageCache(doc, adjMax);
            }
            totalAvail += (docUsage > maxUsage)
                    ? -(docUsage - maxUsage)
                    : (maxUsage - docUsage);
        }
        // A negative carry means the documents together exceed the budget, so memory is freed; the
        // flag stops that path from re-entering this method.
        if (totalAvail < 0) {
            inUpdateMaxImageUsage = true;
            freeMemory(true);
            inUpdateMaxImageUsage = false;
        }
    }

    public void updateLatencyEstimate(int timestamp) {
        // Stores the difference between returnKeyType and the given timestamp in a static, so it
        // is shared by all instances.
        latencyEstimate = returnKeyType - timestamp;
    }

    public int constraintsRef;

    /**
     * Each entry holds six ints. Slots 2 and 3 hold x and y, slot 4 holds width in the high 16
     * bits and height in the low 16, and slot 5 holds key<<16|value. Width and height must fit in
     * 16 bits to unpack correctly.
     */
    public void updateIndexEntry(int i, int x, int y, int w, int h, int key, int value) {
        final int index = i * 6;
        // A zero in slot 4 marks an empty entry, so the rectangle is stored as given.
        if ((compQTableNum[index + 4] == 0)) {
            compQTableNum[index + 2] = x;
            compQTableNum[index + 3] = y;
            compQTableNum[index + 4] = (w << 16) | h;
        } else {
            // The top two bits of slot 2 carry flags: they are masked off to read x and kept when
            // x is rewritten.
            int minX = compQTableNum[index + 2] & 0x3FFFFFFF;
            int minY = compQTableNum[index + 3];
            int newMinX = Math.min(x, minX);
            int newMinY = Math.min(y, minY);
            // Grows the stored rectangle to the union of both. Stored 10,5,20x10 merged with
            // 25,0,10x8 gives origin 10,0 and size max(35,30)-10=25 by max(8,15)-0=15.
            w = Math.max(x + w, minX + (compQTableNum[index + 4] >>> 16)) - newMinX;
            h = Math.max(y + h, minY + (compQTableNum[index + 4] & 0xFFFF)) - newMinY;
            compQTableNum[index + 4] = (w << 16) | h;
            compQTableNum[index + 2] =
                    ((compQTableNum[index + 2] & 0xC0000000) |
                            newMinX);
            compQTableNum[index + 3] = newMinY;
        }
        compQTableNum[index + 5] = (key << 16) | value;
    }


    public byte[] icon;


    public void updateStatus(int stat) {
        // The VM is locked before the pushes. lastSelectItemCount is pushed first and stat second,
        // and this order fixes the argument order seen by the dispatched entry.
        instance.lockVM();
        vm.ipush(lastSelectItemCount);
        vm.ipush(stat);
        instance.dispatchWaitUnlockEntry(0, 61);
    }

    public String verifySavePageDirectorySetting(String path) {
        // With no path, the current save-page URL is stored and the private directory text is
        // returned, or "" when there is none. A non-empty path is stored and the method returns
        // null.
        if (path == null || "".equals(path)) {
            lastSelectValue = null;
            lastSelectValue = getSavePageDirURL();

            String prompt = serverWriteKey.getPrivateDirectory();
            if (prompt == null) {
                prompt = "";
            }

            StringBuffer buffer = new StringBuffer(prompt);

            serverWriteKey.canChangeSavePageDirectory();

            prompt = buffer.toString();
            return prompt;
        } else {
            lastSelectValue = path;
        }

        return null;
    }


    public boolean useLandscapeSoftkeys() {
        return false;
    }

    /**
     * Returns no user data; userDataExists is always false and userDataRemove does nothing.
     */
    public Vector userDataImport(int key) {
        return null;
    }

    public boolean userDataExists(int key) {
        return false;
    }

    public void userDataRemove(int key) {

    }

    public void updateProgressInfo() {
        // Locks the same monitor as waitForRequest, so progress is never published while the
        // decode hand-off is under way.
        synchronized (AndroidFont.this) {
            if (codeStream != null) {
                Code cs = codeStream;
                // A new stream starts from zero bytes, so its first update adds all bytes it has
                // read so far.
                if (cs != lastStream) {
                    lastGapNextNodePos = 0;
                }

                // paddingTop adds up bytes across streams. Stream A at 100 then 250 adds 100 and
                // then 150; switching to stream B at 40 adds 40.
                paddingTop += codeStream.bytesRead
                        - lastGapNextNodePos;

                lastGapNextNodePos = codeStream.bytesRead;
                lastStream = cs;
            }

            if (decodingDocument != null) {
                // viewWidth goes to the object at constraintsRef; the other three values go to
                // this object's own VM reference.
                vm.putField(constraintsRef, 2, viewWidth);
                vm.putField(getVmRef(), 3, paddingTop);
                vm.putField(getVmRef(), 4, colorMode);
                vm.putField(getVmRef(), 5, blockSize);

                decodingDocument.putInvalidatedArea();
            }
        }
    }


    public void updateStatus() {
        // Maps linkh to a status code: 1 gives 2, 2 or 3 gives 4, and 4 gives 3 when linky equals
        // linkw, else 1. Any other value sends nothing.
        switch (linkh) {
            case 1:
                updateStatus(2);
                break;
            case 2:
            case 3:
                updateStatus(4);
                break;
            case 4:
                if (linky == linkw) {
                    updateStatus(3);
                } else {
                    updateStatus(1);
                }
        }
    }

    // variables for JPEG Decoding
    public static short[] jay_cr_to_r, jay_cb_to_b;
    /**
     * Indexed as sum+256, so channel sums down to -256 still fall at a non-negative index.
     */
    public static short[] jay_clamp_data;


    public int linky;
    public int linkh;
    public int linkw;
    public int lastSelectItemCount;
    public String lastSelectValue;
    public int returnKeyType;


    public boolean withinTextNode(int width) {
        return end.matchesTextNode(width);
    }

    public boolean matchesTextNode(int textNode) {
        // True only when this object is set and clientWriteKey's data position equals the given
        // value.
        return !notSet() && clientWriteKey.getDataPos() == textNode;
    }

    public int wrapLinkTarget(int markAttributes) {
        int type = readByte(markAttributes);
        // Skips a run of 10-byte records, whose count is the byte after the type, plus two header
        // bytes; a count of 2 skips 22 bytes.
        markAttributes += icon[markAttributes + 1] * 10 + 2;
        int url;
        if (type != 0x4e) {
            int len = readUnsignedShort(icon, markAttributes);
            // A zero first byte with a positive length means the stored text is a suffix. It is
            // joined to the length-prefixed prefix at offset startingPixel, with its own length
            // reduced by one for that zero byte.
            if (len <= 0 || icon[markAttributes + 2] != 0) {
                url = vm.wrapUTF8String(icon, markAttributes + 2, len);
            } else {
                url = vm.wrapUTF8String2(
                        icon, startingPixel + 2,
                        readUnsignedShort(icon, startingPixel),
                        icon, markAttributes + 3,
                        len - 1);
            }
        } else {
            // For this type the text is taken seven bytes past the usual length field.
            url = wrapString(markAttributes + 2 + 2 + 3);
        }
        return url;
    }

    /**
     * Synchronized because readByte() and readShort() work on the shared pos cursor.
     */
    public synchronized int wrapLinkText(int earlyCommand) {
        pos = earlyCommand + 1;
        // Skips a count of 10-byte records, then a block whose length is read as a short.
        pos = readByte() * 10 + pos;
        pos = readShort() + pos;

        // find the text attribute within the mark
        for (int attrCnt = readByte(); attrCnt > 0; attrCnt--) {
            int command = readByte();
            if (command == 0x74) {
                return wrapString(pos);
            }
            pos = readShort() + pos;
        }
        return 0;

    }

    public int wrapString(int pos) {
        // The two bytes at pos give the length of the UTF-8 bytes that follow.
        final int len = readUnsignedShort(icon, pos);
        return vm.wrapUTF8String(icon, pos + 2, len);
    }

    public int wrapURL(int pos) {
        int len = readUnsignedShort(icon, pos);
        // For example, length 5 with a zero byte at pos+2 joins the prefix at startingPixel with
        // the 4 bytes from pos+3.
        if (len <= 0 || icon[pos + 2] != 0) {
            return vm.wrapUTF8String(icon, pos + 2, len);
        } else {
            return vm.wrapUTF8String2(
                    icon, startingPixel + 2,
                    readUnsignedShort(icon, startingPixel),
                    icon, pos + 3,
                    len - 1);
        }
    }


    // Converts one MCU row from YCbCr to RGB; sampling positions use 11-bit fixed point.
    public void writeMCURow(boolean readyOnly) {
        // Each MCU covers blockSize*8 pixel rows, and mcuRowNum selects which band of the image
        // this call writes.
        int rowCount = (blockSize << 3);
        int yloop, xloop;
        int indx;
        int value;
        int y1, cb, cr, yy;
        int y1pos, cbpos, crpos;

        int mcuTopRow = mcuRowNum * rowCount;

        int[] cbaccum = new int[3];
        int[] cbfrac = new int[3];
        int[] ciaccum = new int[3];
        int[] cifrac = new int[3];
        int cbpixel;
        int cberror;

        if (colorMode == 3) {
            cbaccum[0] = 0;
            // Source rows advance in 11-bit fixed point. With compHorizRes 1 and blockSize 2 the
            // step is 1024, half a row, so output rows 0..3 read source rows 0,0,1,1.
            cbfrac[0] = (compHorizRes[0] << 11) / blockSize;
            cifrac[0] = (compVertRes[0] << 11) / lastGapNextNodePos;
            cbaccum[1] = 0;
            cbfrac[1] = (compHorizRes[1] << 11) / blockSize;
            cifrac[1] = (compVertRes[1] << 11) / lastGapNextNodePos;
            cbaccum[2] = 0;
            cbfrac[2] = (compHorizRes[2] << 11) / blockSize;
            cifrac[2] = (compVertRes[2] << 11) / lastGapNextNodePos;
        }

        // number of pixels to fill per row
        if (!readyOnly) actualWidth = width;
        else {
            // In single-MCU mode the row width is one MCU of lastGapNextNodePos*8 pixels. The last
            // MCU, when dataUnitsPerMCURow is 0, is narrowed to the remainder: width 100 with
            // 16-pixel MCUs gives 4, and a zero remainder falls back to 16.
            if (dataUnitsPerMCURow == 0) actualWidth = width % (lastGapNextNodePos << 3);
            else actualWidth = lastGapNextNodePos << 3;
            if (actualWidth == 0) actualWidth = lastGapNextNodePos << 3;
        }


        int[] intergerImage;
        // Full mode writes into the whole image; single-MCU mode writes into the intHeaders
        // buffer.
        if (!readyOnly) {
            intergerImage = imageData;
        } else {
            intergerImage = intHeaders;
        }

        for (yloop = 0; yloop < rowCount; yloop++) {
            // Rows past the image bottom are skipped, and only colorMode 3 is converted at all.
            if ((mcuTopRow + yloop) >= height) break;
            if (colorMode != 3) break;
            indx = (mcuTopRow + yloop) * width;

            if (readyOnly) {
                int firstPixel = indx + ((((compWidthInBlocks[0] + 1) & (~1)) << 3)
                        - ((((dataUnitsPerMCURow / dataUnitsPerMCU) + 1) * lastGapNextNodePos) << 3));

                // startingPixel at -1 means unset; the first row records where this MCU starts in
                // the full image. Rows are then indexed locally inside the buffer.
                if (startingPixel == -1) {
                    startingPixel = firstPixel;
                }
                indx = yloop * lastGapNextNodePos << 3;
            }

            // Row offset equals the source row times a row stride of eight times the block count;
            // single-MCU mode takes that count from compVertRes.
            y1pos = (cbaccum[0] >> 11) * ((readyOnly ? compVertRes : compWidthInBlocks)[0] << 3);
            cbaccum[0] += cbfrac[0];
            ciaccum[0] = 0;
            cbpos = (cbaccum[1] >> 11) * ((readyOnly ? compVertRes : compWidthInBlocks)[1] << 3);
            cbaccum[1] += cbfrac[1];
            ciaccum[1] = 0;
            crpos = (cbaccum[2] >> 11) * ((readyOnly ? compVertRes : compWidthInBlocks)[2] << 3);
            cbaccum[2] += cbfrac[2];
            ciaccum[2] = 0;

            // Case 1, two luminance samples share one chrominance pair
            if (compVertRes[0] == 2 && compVertRes[1] == 1 && compVertRes[2] == 1) {
                for (xloop = 0; xloop < (actualWidth >> 1); xloop++) {
                    yy = (mcuRow[0][(xloop << 1) + y1pos] & 0xff);
                    cb = (mcuRow[1][cbpos + xloop] & 0xff);
                    cr = (mcuRow[2][crpos + xloop] & 0xff);

                    value = jay_cr_to_r[cr];
                    cbpixel = jay_cb_to_b[cb];

                    // Green is Y minus the Cb and Cr weights scaled by 2048; adding 1024 before
                    // the shift rounds to nearest.
                    cberror = ((cb - 128) * 705 + (cr - 128) * 1463 +
                            (1 << 10)) >> 11;
                    // Packs the pixel as red<<16 | green<<8 | blue, with the top byte left zero.
                    intergerImage[indx++] = (jay_clamp_data[yy + value + 256] << 16) |
                            (jay_clamp_data[yy - cberror + 256] << 8) |
                            jay_clamp_data[yy + cbpixel + 256];

                    yy = (mcuRow[0][((xloop << 1) + 1) + y1pos] & 0xff);
                    intergerImage[indx++] =
                            (jay_clamp_data[yy + value + 256] << 16) |
                                    (jay_clamp_data[yy - cberror + 256] << 8) |
                                    jay_clamp_data[yy + cbpixel + 256];
                }

                // With an odd width the pair loop misses the last column, which is filled here
                // only on the last MCU of a row.
                if (((width & 1) != 0) &&
                        (dataUnitsPerMCURow == 0))
                    // Fill in the left over pixel
                {
                    int temp;
                    // The last column is temp-1 and its chroma sample is (temp-1)>>1; for width
                    // 101 that is column 100 and chroma sample 50.
                    temp = readyOnly ? lastGapNextNodePos * 8 : width;
                    yy = mcuRow[0][(temp - 1) + y1pos] & 0xff;
                    cb = mcuRow[1][(((temp - 1) >> 1) + cbpos)] & 0xff;

                    cr = mcuRow[2][(crpos +
                            ((temp - 1) >> 1))] & 0xff;

                    cbpixel = jay_cb_to_b[cb];
                    value = jay_cr_to_r[cr];

                    cberror = (((cb - 128) * 705 + (cr - 128) * 1463 +
                            (1 << 10)) >> 11);

                    intergerImage[indx] = (jay_clamp_data[yy + value + 256] << 16) |
                            (jay_clamp_data[yy - cberror + 256] << 8) |
                            jay_clamp_data[yy + cbpixel + 256];
                }
            } else if ((compVertRes[0] == 1) && (compVertRes[1] == 1) &&
                    (compVertRes[2] == 1)) {
                for (xloop = 0; xloop < actualWidth; xloop++) {
                    y1 = (mcuRow[0][xloop + y1pos] & 0xff);

                    cb = (mcuRow[1][xloop + cbpos] & 0xff);
                    cr = (mcuRow[2][xloop + crpos] & 0xff);

                    value = jay_cr_to_r[cr];
                    cbpixel = jay_cb_to_b[cb];

                    cberror = ((cb - 128) * 705 + (cr - 128) * 1463 +
                            (1 << 10)) >> 11;

                    intergerImage[indx] =
                            (jay_clamp_data[y1 + value + 256] << 16) |
                                    (jay_clamp_data[y1 - cberror + 256] << 8) |
                                    jay_clamp_data[y1 + cbpixel + 256];

                    indx++;
                }
            } else {
                // default case: scaled sampling of each component
                for (xloop = 0; xloop < actualWidth; xloop++) {
                    y1 = (mcuRow[0][(ciaccum[0] >> 11) + y1pos] & 0xff);
                    ciaccum[0] += cifrac[0];
                    cb = (mcuRow[1][(ciaccum[1] >> 11) + cbpos] & 0xff);
                    ciaccum[1] += cifrac[1];
                    cr = (mcuRow[2][(ciaccum[2] >> 11) + crpos] & 0xff);
                    ciaccum[2] += cifrac[2];

                    value = jay_cr_to_r[cr];
                    cbpixel = jay_cb_to_b[cb];

                    cberror = ((cb - 128) * 705 + (cr - 128) * 1463 +
                            (1 << 10)) >> 11;

                    intergerImage[indx] =
                            (jay_clamp_data[y1 + value + 256] << 16) |
                                    (jay_clamp_data[y1 - cberror + 256] << 8) |
                                    jay_clamp_data[y1 + cbpixel + 256];

                    indx++;
                }
            }
        }

    }

    public int notifyOnChange;
    public boolean enabled;
    public AndroidFont decodingDocument;

    /**
     * Blocks while notifyOnChange is positive or no work is waiting. A new document replaces
     * decodingDocument, while a decodingDocument already set with no new document is kept. Callers
     * must notify this object to wake it.
     */
    public synchronized void waitForRequest() throws Throwable {

        while ((notifyOnChange > 0) || (!(document != null || decodingDocument != null))) {
            wait();
        }
        enabled = false;

        if (document != null) {
            decodingDocument = document;
            document = null;
        }
    }

    /**
     * Writes nothing, so the stream is left as it is.
     */
    public void writePlatformDataRMS(DataOutputStream dis) throws IOException {

    }

    /**
     * Holds -1 until writeMCURow records an MCU's first pixel; the URL code also reads it as an
     * offset into icon.
     */
    public int startingPixel;

    public int imageData[];

    /**
     * Shared instance through which updateStatus locks the VM and dispatches the entry.
     */
    public static AndroidFont instance;

}
