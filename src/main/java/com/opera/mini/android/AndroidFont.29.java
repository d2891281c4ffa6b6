/*
 * Handles several jobs in one class, which also acts as the font, host and VM callback. These jobs
 * are character hit testing and row movement inside text nodes, a byte cursor (pos) stepped over
 * tagged records, 8x8 block decoding for JPEG scans, running byte sums and buffered block hashing,
 * image-memory budgeting with decode retries, and form-value updates. State is shared through
 * static fields (platform, imageDecoder, vm, the clamp and zigzag tables) and through instance
 * fields that mean different things in different jobs. For example, lastSelectItemCount is a
 * character index for the text methods but a running sum for the byte-array update.
 */
package com.opera.mini.android;
import android.media.MediaScannerConnection;
import android.text.TextPaint;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.FilenameFilter;
import java.util.Random;
import unnamed.ClipboardListener;
import unnamed.Code;
import unnamed.FontHost;

public class AndroidFont implements FontAdapter, Runnable,
        FilenameFilter, FontHost,
        MediaScannerConnection.MediaScannerConnectionClient,
        ClipboardListener, VMCallback {
    public static long availableMemory;
    public static FontAdapter font;
    public static boolean hasPointerEvents;
    public static short[] jay_clamp_data;
    public static int[] jaypeg_zigzag;
    public static boolean locked;
    public static boolean notifySizeChanged;
    public static AndroidFont platform;
    public static int[] smallText;
    public static int[] smallTextIntensity;
    public static BreamVM vm;
    /**
     * Stays -1 until updateBreamMaxImageUsage stores a budget in kilobytes.
     */
    public static int breamMaxImageUsage = -1;
    /**
     * Bytes per pixel, used as the divisor when updateBreamMaxImageUsage converts available memory
     * into an image budget.
     */
    public static int pixelByteSize = 4;
    public static boolean imagesTakeHeapSpace = true;
    public static AndroidFont imageDecoder;
    public static ImageAdapter[] syncSecondary;
    public int curComponent;
    public int dataUnitsPerMCU;
    public int dataUnitsPerMCURow;
    public boolean enabled;
    public Code codeStream;
    public Code lastStream;
    public int linkh;
    public int linky;
    public int mcuRowNum;
    public int numScanComponents;
    /**
     * Read cursor into the record buffer; the skip methods only ever move it forward by sizes
     * taken from the data.
     */
    public int pos;
    public int ry;
    public int samples_width;
    public int selectItemIteratorPos;
    public String serverDetectedPasswordField;
    public int thumbnail;
    public long timeoutStarted;
    public int width;
    public int[] compHorizRes;
    public int[] compVertRes;
    public int[] scanComponents;
    public int[] compDataUnitCount;
    public int[] compQTableNum;
    public int[][] quantTables;
    /**
     * Image space limit checked by spaceForImage, where 0 means no limit.
     */
    public int startingPixel;
    public byte[] icon;
    public byte[] temp;
    /**
     * Image space already used, compared against startingPixel.
     */
    public int notifyOnChange;
    public boolean requestedImageSecondary;
    private TextPaint paint;
    public AndroidFont start;
    public AndroidFont end;
    public AndroidFont decodingDocument;
    public int actualWidth;
    public int samples_height;
    public AndroidFont serverWriteKey;
    public int w;
    public int paddingTop;
    public int y;
    public int paddingLeft;
    public int lastGapNextNodePos;
    public int constraints;
    public AndroidFont selection;
    public boolean enableAggressiveCaching;
    /**
     * Text node holding the caret; the row-navigation methods read its text.
     */
    public AndroidFont clientWriteKey;
    public boolean hasClosedStream;
    public int linkw;
    /**
     * Caret index within clientWriteKey's text for the text methods, but the byte sum for
     * update(byte[], int, int).
     */
    public int lastSelectItemCount;
    public AndroidFont digest;

    /**
     * Both values are written under the lock, so a synchronized reader sees a start time and a
     * duration that belong together.
     */
    public synchronized void setTimeout(int ms) {
        timeoutStarted = System.currentTimeMillis();
        actualWidth = ms;
    }


    /**
     * Finds the character of node nearest to (x, y), using squared distance to each character's
     * left edge at the vertical middle of its row. It keeps that character only if it beats
     * backPenalty, storing node in clientWriteKey and the index in lastSelectItemCount. It returns
     * the best distance, so repeated calls over many nodes keep the overall winner. Example:
     * characters at x 0 and 10, row top 0, height 10, point (9, 5): distances are 81 and 1, so
     * index 1 wins.
     */
    public int setToClosestCharInNodeIfCloser(int backPenalty, int x, int y, AndroidFont node) {
        int nodeX = node.getX();
        int nodeY = node.getY();


        int currentFontID = node.getFont();
        int fontHeight = getFontHeight(currentFontID);

        char[] chars = node.getChars();
        int prevChar = 0;
        int currentX = nodeX;
        for (int i = 0; i < chars.length; i++) {
            // x position after this character, measured from the start of its row
            int nextX = nodeX + getCharsWidth(currentFontID, chars, prevChar, (i + 1 - prevChar));
            int dx = currentX - x;
            int dy = nodeY + (fontHeight >> 1) - y;
            int distance = dx * dx + dy * dy;
            // Strict comparison: on a tie the earlier character keeps the match.
            if (distance < backPenalty) {
                backPenalty = distance;
                clientWriteKey = node;
                lastSelectItemCount = i;


                // Only the last character can hand the caret past itself: a point right of its
                // midpoint moves to the node end through nextCharAtEndOfNode and ends the scan
                // early.
                if (lastSelectItemCount == chars.length - 1
                        && x > currentX + ((nextX - currentX) >> 1)) {
                    nextCharAtEndOfNode();
                    return backPenalty;
                }

            }
            // A newline starts a new row, so widths are measured again from prevChar, x returns to
            // nodeX and the row's y moves down one font height.
            if (chars[i] == '\n') {
                prevChar = i + 1;
                currentX = nodeX;
                nodeY += fontHeight;
            } else {
                currentX = nextX;
            }
        }

        return backPenalty;
    }

    public void setUncompressedTotal(int uncompressedSize) {
        paddingLeft = uncompressedSize;
    }

    /**
     * paddingLeft is the same field setUncompressedTotal writes, so whichever of the two runs last
     * wins.
     */
    public synchronized void setVisibleArea(int paddingLeft, int y, int paddingTop, int w) {
        this.w = w;
        this.paddingTop = paddingTop;
        this.y = y;
        this.paddingLeft = paddingLeft;

        imageDecoder.setDocument(this);
    }

    public void showMemoryUsage() {
        debug("vm_mem");
    }

    public void showNativeVirtualKeyboard(int keyboard) {
    }


    /**
     * Makes sure both noise tables hold at least twice the screen width, then raises
     * notifySizeChanged, wakes waiting threads and blocks until another thread clears the flag.
     * The tables are rebuilt only when missing or too short, so a smaller screen keeps the larger
     * arrays.
     */
    public synchronized void sizeChanged() throws Throwable {

        int screenWidth = platform.getWidth();

        if (smallTextIntensity == null
                || smallTextIntensity.length < screenWidth << 1) {
            smallText = null;
            smallTextIntensity = null;

            int lots = screenWidth;
            smallText = new int[lots << 1];
            smallTextIntensity = new int[smallText.length];
            // fixed seed so the pattern is the same every time
            Random r = new Random(4711);
            // The first half gets values 0 to 127 from the low seven bits of each random int.
            for (int i = 0; i < smallTextIntensity.length >> 1; i++) {
                smallTextIntensity[i] = r.nextInt() & 0x7F;
            }
            // The second half repeats the first shifted up by 64, giving 64 to 191; a 10 in the
            // first half becomes 74.
            for (int i = 0; i < smallTextIntensity.length >> 1; i++) {
                smallTextIntensity[(smallTextIntensity.length >> 1) + i] = smallTextIntensity[i] + 64;
            }
        }


        // The flag is set before notifyAll so that any woken thread sees it.
        notifySizeChanged = true;
        notifyAll();
        // Loops because waking up does not by itself mean the flag was cleared.
        while (notifySizeChanged) {
            mutexWait(this, 0);
        }
    }

    /**
     * Reads a one-byte entry count, then skips each entry's single byte and its short-prefixed
     * body.
     */
    public void skipMetas() {
        for (int i = readByte(); i > 0; i--) {
            pos++;
            // Java evaluates readShort() before reading pos here, so any advance readShort makes
            // to pos is counted before the length is added.
            pos = readShort() + pos;
        }
    }

    public void skipString() {
        pos = readShort() + pos;
    }

    /**
     * Moves pos past the body of one record whose tag has already been read. Fixed-size tags add a
     * constant, and variable ones add lengths read from the data. An unknown tag leaves pos where
     * it was.
     */
    public void skipTag(int tag) {
        switch (tag) {
            case 'B':
                pos += 4;
                break;
            case 'T':
                pos += 5;
                pos = readShort() + pos;
                break;
            case 'S':
                pos = readNumber() + pos;
                break;
            case 'M':
                pos++;
                pos = readNumber() + pos;
                break;
            case 'F':
                pos += 6;
                pos = readShort() + pos;
                // Two length-prefixed parts follow the fixed header, with three more fixed bytes
                // after the second.
                pos = readShort() + pos + 3;
                break;
            case 'L':
                pos += 9;
                break;
            case 'I':
                pos += 10;
                skipMetas();
                break;
        }
    }

    /**
     * Example with a limit of 1000 and 900 used: a size of 100 fits exactly, while 101 is refused.
     */
    public boolean spaceForImage(int size) {
        if (startingPixel != 0 && notifyOnChange + size > startingPixel) {
            return false;
        }

        return true;
    }

    public void start() {
        // Each call starts another thread running run().
        new Thread(this).start();
    }


    /**
     * Sizes the next MCU row and zeroes the per-component data-unit counters. For a single
     * component, width is scaled by its compVertRes entry, divided with rounding up by
     * lastGapNextNodePos, then rounded up to whole groups of eight; width 100 with both factors 1
     * gives (100 + 7) >> 3 = 13. For several components, the sum of horizontal times vertical
     * factors is the units per MCU, multiplied by the MCUs across samples_width.
     */
    public void startMCURow() {
        if (numScanComponents == 1) {
            int comp = scanComponents[curComponent];
            dataUnitsPerMCURow = (width * compVertRes[comp]
                    + lastGapNextNodePos - 1) / lastGapNextNodePos;
            dataUnitsPerMCURow = dataUnitsPerMCURow + 7 >> 3;

            compDataUnitCount[scanComponents[curComponent]] = 0;
        } else {
            dataUnitsPerMCURow = 0;
            for (int n = 0; n < numScanComponents; n++) {
                dataUnitsPerMCURow += compHorizRes[scanComponents[n]]
                        * compVertRes[scanComponents[n]];
                compDataUnitCount[scanComponents[n]] = 0;
            }

            dataUnitsPerMCU = dataUnitsPerMCURow;

            dataUnitsPerMCURow *= samples_width / (lastGapNextNodePos << 3);
        }
    }

    /**
     * Leaves the index just after the last newline, so "ab\ncd" gives 3; with no newline the index
     * is unchanged.
     */
    public void startOfLastRowInNode() {
        String text = clientWriteKey.getText();
        // remember the position after the last line break
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lastSelectItemCount = i + 1;
            }
        }
    }

    /**
     * Searches forward from the current index and moves just past the next newline. It returns
     * false and leaves the index alone when no newline follows.
     */
    public boolean startOfNextRowInNode() {
        boolean startWasReset = false;
        String text = clientWriteKey.getText();
        for (int i = lastSelectItemCount; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lastSelectItemCount = i + 1;
                startWasReset = true;
                break;
            }
        }

        return startWasReset;
    }

    /**
     * Finds the newline ending the previous row, then walks back to that row's first character.
     * With "ab\ncd\nef" and index 6, the newline is found at 5 and the walk stops at 3, the start
     * of "cd". On the first row, or at index 0, it returns false and changes nothing.
     */
    public boolean startOfPreviousRowInNode() {
        boolean startWasReset = false;

        String text = clientWriteKey.getText();
        int i = lastSelectItemCount - 1;
        for (; i >= 0; i--) {
            if (text.charAt(i) == '\n') {
                break;
            }
        }

        if (i >= 0) {
            startWasReset = true;
            lastSelectItemCount = i;
            for (; lastSelectItemCount > 0; lastSelectItemCount--) {
                if (text.charAt(lastSelectItemCount - 1) == '\n') {
                    break;
                }
            }
        }

        return startWasReset;
    }

    public void stop() {
        // The stop is flagged in requestedImageSecondary before codeStream is closed.
        requestedImageSecondary = true;

        closeInputStream(codeStream);
    }

    public void stopLastStream() {
        if (lastStream != null) {
            lastStream.close();
            // Clearing the reference makes a second call do nothing.
            lastStream = null;
        }
    }

    @Override
    public int stringWidth(String string) {
        float fontSmall = paint.measureText(string);

        // The cast truncates the measured width toward zero, so 12.9 becomes 12.
        return (int) fontSmall;

    }

    /**
     * Decodes with at most three attempts. The first attempt may reuse syncSecondary unless
     * selection lacks room for 256, and later attempts always pass null. After the first failure
     * invisible images are cleared, and after the second all images are cleared. The parent cache
     * is dropped when hasClosedStream is set or from the second failure on. A decoded image is
     * handed to selection under contents, flagged when quality is 256. It returns null when every
     * attempt fails.
     */
    public ImageAdapter synchronouslyDecodeImage(int contents, int tones,
                                                 int quality, int idle, int size, int width, int height) {
        ImageAdapter image = null;

        ImageAdapter[] input = syncSecondary;
        int retry = 0;
        if (!selection.spaceForImage(256)) {
            input = null;
        }
        // up to three attempts, freeing more image memory after each failure
        while (retry <= 2) {
            try {
                image = decodeImage(tones, quality, idle, size,
                        width, height, input);
                break;
            } catch (Throwable e) {
                // Clearing the shared slot on failure means a later put receives null rather than
                // whatever the failed attempt left there.
                syncSecondary[0] = null;
                image = null;

                // retry 2 is the third failure, so the loop ends with image still null.
                if (retry > 1) {
                    break;
                }

                if (hasClosedStream || retry > 0) {
                    if (clientWriteKey != null) {
                        dropParentImageCache();
                    }
                }

                if (retry > 0) {
                    enableAggressiveCaching = false;
                }

                if (retry == 0) {
                    clearInvisibleImages(false);
                    input = null;
                    retry++;
                    continue;
                }
                clearImages();
                input = null;
                retry++;
            }
        }

        if (image != null) {
            boolean wasLoaded = selection.put(contents,
                    quality == 256, image, syncSecondary[0]);
            if (!wasLoaded) {
                // If put reports the image was not stored, invisible images are cleared to recover
                // space.
                clearInvisibleImages(false);
            }
        }

        // The shared slot is cleared on every path, so the next call starts without a leftover
        // secondary.
        syncSecondary[0] = null;

        return image;
    }

    /**
     * Returns false unless overTextForm holds; otherwise it tests decodingDocument's value at
     * index samples_height.
     */
    public boolean textFormHasText() {
        if (!overTextForm()) {
            return false;
        }

        AndroidFont tf = decodingDocument;
        return !tf.getFormValue(samples_height).equals("");
    }

    public boolean textFormInputTypeIsPassword() {

        return getInputType() == 112;
    }

    /**
     * Returns true when the selection is enabled, both ends are set and textX lies between their
     * data positions, inclusive. Using minimum to pick the lower end makes the order of start and
     * end irrelevant. With ends at 40 and 10, both 10 and 40 count, but 41 does not.
     */
    public boolean textNodeWithin(int textX) {
        if (!enabled) {
            return false;
        }

        AndroidFont startNode = start;
        AndroidFont endNode = end;

        if (startNode.notSet() || endNode.notSet()) {
            return false;
        }

        AndroidFont lowerNode = minimum(startNode, endNode);
        AndroidFont upperNode = (lowerNode == startNode) ? endNode : startNode;

        if (lowerNode.clientWriteKey.getDataPos() <= textX
                && upperNode.clientWriteKey.getDataPos() >= textX) {
            return true;
        }

        return false;
    }

    @Override
    public void throwUnhandledException() throws Throwable {
        vm.invokeExceptionHandler(46);
    }

    /**
     * Inverse transform of one 8x8 block. Coefficients are read through the zigzag table and
     * multiplied by component comp's quantization table. They pass through a fixed-point column
     * pass, then a row pass. Each result is rounded by adding 1024 and shifting right 11, shifted
     * by 128, and clamped through jay_clamp_data into eight bytes per row at offset, moving stride
     * bytes per row. The extra 256 in the index keeps it non-negative for results down to -256.
     */
    public void transform(int comp, short[] spec, byte[] samples,
                          int offset, int stride) {
        int[] tmp = new int[64];

        // inverse DCT, columns first
        for (int i = 0; i < 8; i++) {
            // When every coefficient below the first in this column is zero, the column is flat.
            // Its dequantized first value is then copied to all eight rows and the arithmetic is
            // skipped.
            if (spec[jaypeg_zigzag[i + 8]] != 0
                    || spec[jaypeg_zigzag[i + 16]] != 0
                    || spec[jaypeg_zigzag[i + 24]] != 0
                    || spec[jaypeg_zigzag[i + 32]] != 0
                    || spec[jaypeg_zigzag[i + 40]] != 0
                    || spec[jaypeg_zigzag[i + 48]] != 0
                    || spec[jaypeg_zigzag[i + 56]] != 0) {
                tmp[i] = spec[jaypeg_zigzag[i]] * quantTables[compQTableNum[comp]][i];
                tmp[i + 8] = spec[jaypeg_zigzag[i + 8]] * quantTables[compQTableNum[comp]][i + 8];
                tmp[i + 16] = spec[jaypeg_zigzag[i + 16]] * quantTables[compQTableNum[comp]][i + 16];
                tmp[i + 24] = spec[jaypeg_zigzag[i + 24]] * quantTables[compQTableNum[comp]][i + 24];
                tmp[i + 32] = spec[jaypeg_zigzag[i + 32]] * quantTables[compQTableNum[comp]][i + 32];
                tmp[i + 40] = spec[jaypeg_zigzag[i + 40]] * quantTables[compQTableNum[comp]][i + 40];
                tmp[i + 48] = spec[jaypeg_zigzag[i + 48]] * quantTables[compQTableNum[comp]][i + 48];
                tmp[i + 56] = spec[jaypeg_zigzag[i + 56]] * quantTables[compQTableNum[comp]][i + 56];

                int t0 = tmp[i];
                int t1 = tmp[i + 32];
                int t2 = tmp[i + 16];
                int t3 = tmp[i + 48];
                int t4 = t0 + t1;
                int t5 = t0 - t1;
                int t6 = t2 + t3;
                int t7 = jayConstMul(t2 - t3, 362) - t6;
                int t8 = t5 + t7;
                int t9 = t5 - t7;
                int t10 = t4 + t6;
                int t11 = t4 - t6;
                int z1 = tmp[i + 40] - tmp[i + 24];
                int z2 = tmp[i + 8] + tmp[i + 56];
                int z3 = tmp[i + 24] + tmp[i + 40];
                int z11 = z2 + z3;
                int z13 = jayConstMul(z2 - z3, 362);
                int z4 = tmp[i + 8] - tmp[i + 56];
                int z5 = jayConstMul(z1 + z4, 196);
                int z6 = jayConstMul(-z1, 277) - z5;
                int z7 = jayConstMul(z4, 669) - z5 - z11;
                int z8 = z7 - z13;
                int z9 = z6 - z8;
                tmp[i] = (t10 + z11);
                tmp[i + 8] = (t8 + z7);
                tmp[i + 16] = (t9 - z8);
                tmp[i + 24] = (t11 - z9);
                tmp[i + 32] = (t11 + z9);
                tmp[i + 40] = (t9 + z8);
                tmp[i + 48] = (t8 - z7);
                tmp[i + 56] = (t10 - z11);
            } else {
                int[] qTable = quantTables[compQTableNum[comp]];

                int val0 = spec[jaypeg_zigzag[i]] * qTable[i];

                tmp[i] = val0;
                tmp[i + 8] = val0;
                tmp[i + 16] = val0;
                tmp[i + 24] = val0;
                tmp[i + 32] = val0;
                tmp[i + 40] = val0;
                tmp[i + 48] = val0;
                tmp[i + 56] = val0;
            }
        }
        // then rows, clamped into the output samples
        for (int y = 0; y < 64; y += 8) {
            // Same shortcut for rows: if only tmp[y] is nonzero, all eight samples get one clamped
            // value.
            if (tmp[y + 1] != 0 || tmp[y + 2] != 0 || tmp[y + 3] != 0
                    || tmp[y + 4] != 0 || tmp[y + 5] != 0 || tmp[y + 6] != 0
                    || tmp[y + 7] != 0) {
                int t0 = tmp[y];
                int t1 = tmp[y + 4];
                int t2 = tmp[y + 2];
                int t3 = tmp[y + 6];
                int t4 = t0 + t1;
                int t5 = t0 - t1;
                int t6 = t2 + t3;
                int t7 = jayConstMul(t2 - t3, 362) - t6;
                int t8 = t5 + t7;
                int t9 = t5 - t7;
                int t10 = t4 + t6;
                int t11 = t4 - t6;
                int z1 = tmp[y + 5] - tmp[y + 3];
                int z2 = tmp[y + 1] + tmp[y + 7];
                int z3 = tmp[y + 3] + tmp[y + 5];
                int z11 = z2 + z3;
                int z13 = jayConstMul(z2 - z3, 362);
                int z4 = tmp[y + 1] - tmp[y + 7];
                int z5 = jayConstMul(z1 + z4, 196);
                int z6 = jayConstMul(-z1, 277) - z5;
                int z7 = jayConstMul(z4, 669) - z5 - z11;
                int z8 = z7 - z13;
                int z9 = z6 - z8;
                // Outputs come in mirrored pairs (0 and 7, 1 and 6, 2 and 5, 3 and 4) built from
                // the sum and difference of the same terms.
                samples[offset] = (byte) jay_clamp_data[(((t10 + z11 + 1024) >> 11) + 128 + 256)];
                samples[offset + 7] = (byte) jay_clamp_data[(((t10 - z11 + 1024) >> 11) + 128 + 256)];
                samples[offset + 1] = (byte) jay_clamp_data[(((t8 + z7 + 1024) >> 11) + 128 + 256)];
                samples[offset + 6] = (byte) jay_clamp_data[(((t8 - z7 + 1024) >> 11) + 128 + 256)];
                samples[offset + 2] = (byte) jay_clamp_data[(((t9 - z8 + 1024) >> 11) + 128 + 256)];
                samples[offset + 5] = (byte) jay_clamp_data[(((z8 + t9 + 1024) >> 11) + 128 + 256)];
                samples[offset + 3] = (byte) jay_clamp_data[(((t11 - z9 + 1024) >> 11) + 128 + 256)];
                samples[offset + 4] = (byte) jay_clamp_data[(((t11 + z9 + 1024) >> 11) + 128 + 256)];
            } else {
                int value = ((tmp[y] + 1024 >> 11) + 128 + 256);
                samples[offset] = (byte) jay_clamp_data[value];
                samples[offset + 4] = samples[offset + 5] = samples[offset + 3] = samples[offset + 2] = samples[offset + 1] = samples[offset + 6] = samples[offset + 7] = samples[offset];
            }

            offset += stride;
        }
    }

    /**
     * Clears the lock flag and wakes every thread waiting on this object's monitor.
     */
    public synchronized void unlockVM() {
        locked = false;
        notifyAll();
    }

    public void unset() {
        clientWriteKey = null;
    }

    // Buffers one byte and processes the buffer once it is full.
    public void update(byte in) {
        // thumbnail counts the bytes pending in temp, while ry counts every byte fed in.
        temp[thumbnail++] = in;
        if (thumbnail == temp.length) {
            processWord(temp, 0);
            thumbnail = 0;
        }
        ry++;
    }

    public void update(int n) {
        // Delegates to digest, a separate instance with its own buffer and counters.
        digest.updateInt(n);
    }

    // Running sums modulo 65521, reduced every 2776 bytes.
    public void update(byte inputBuffer[], int offset, int bytes) {

        // linky is the total byte count, lastSelectItemCount the byte sum, linkh the sum of those
        // sums, and linkw the bytes since the last reduction. Between reductions the stored sums
        // can exceed 65521. Starting from zero, feeding bytes 1 and 2 gives sums 3 and 4.
        linky += bytes;

        while (bytes-- > 0) {
            // The post-increment makes the reduction happen just before the 2776th byte since the
            // last one is added.
            if (linkw++ == 2775) {
                lastSelectItemCount = lastSelectItemCount % 65521;
                linkh = linkh % 65521;
                linkw = 0;
            }
            // The mask reads the byte as unsigned, so -1 adds 255.
            lastSelectItemCount = lastSelectItemCount + (inputBuffer[offset++] & 0xff);
            linkh = linkh + lastSelectItemCount;
        }

    }

    /**
     * Feeds the int most significant byte first, so 0x01020304 arrives as 1, 2, 3, 4.
     */
    public void updateInt(int n) {
        update((byte) (n >>> 24));
        update((byte) (n >>> 16));
        update((byte) (n >>> 8));
        update((byte) n);
    }

    public void updateBytes(byte[] input, int offset, int length) {
        digest.updateBlocks(input, offset, length);
    }

    /**
     * Works in three phases: it tops up a partly filled buffer until it is processed, then hashes
     * whole blocks straight from input without copying, then buffers the remainder. With a 64-byte
     * temp, 60 pending and 200 new bytes: 4 bytes complete the buffer, three blocks of 64 go
     * direct, and 4 bytes stay pending. The strict comparison sends an exact final block through
     * update, which processes it when full.
     */
    public void updateBlocks(byte input[], int offset, int length) {
        while (thumbnail != 0 && length > 0) {
            update(input[offset++]);
            length--;
        }
        while (length > temp.length) {
            processWord(input, offset);
            offset += temp.length;
            length -= temp.length;
            ry += temp.length;
        }
        while (length > 0) {
            update(input[offset++]);
            length--;
        }
    }

    /**
     * Gives each entry an offset equal to the running total of the sizes of earlier entries with
     * flag bit 1. Of those, entries also carrying bit 2 are left out of mcuRowNum. For sizes 10
     * (flags 1), 5 (flags 3) and 7 (flags 0), the offsets are 0, 10 and 15, constraints is 15 and
     * mcuRowNum is 10.
     */
    public void updateBlockOffsets() {
        int offset = 0;
        mcuRowNum = 0;
        // six ints per entry: size at 1, flags at 4, offset at 5
        for (int n = 0; n < dataUnitsPerMCURow; n++) {
            compQTableNum[n * 6 + 5] = offset;
            if ((compQTableNum[n * 6 + 4] & 1) != 0) {
                offset += compQTableNum[n * 6 + 1];
                if ((compQTableNum[n * 6 + 4] & 2) == 0) {
                    mcuRowNum += compQTableNum[n * 6 + 1];
                }
            }
        }
        constraints = offset;
    }

    /**
     * Estimates the budget in kilobytes at two bytes per pixel, adds 20% with pointer events, then
     * raises it to at least three tenths of availableMemory per pixelByteSize in kilobytes, and at
     * least 150. For 320x480 this gives 300, then 360 with pointer events. With 16 MB available at
     * 4 bytes per pixel the floor is 1228, which wins. Math.max means these steps only ever raise
     * the value.
     */
    public void updateBreamMaxImageUsage(int maxWidth, int maxHeight) {
        int maxWorkingKb = 50;

        breamMaxImageUsage = maxWidth * maxHeight << 1;
        breamMaxImageUsage >>= 10;
        if (hasPointerEvents) {
            breamMaxImageUsage = breamMaxImageUsage * 12 / 10;
        }

        int maxValue = (int) (availableMemory * 3 / (pixelByteSize * 10 << 10));
        breamMaxImageUsage = Math.max(breamMaxImageUsage, maxValue);
        breamMaxImageUsage = Math.max(breamMaxImageUsage, maxWorkingKb * 3);
        if (!imagesTakeHeapSpace) {
        }
    }

    /**
     * Moves the reader to the input item, skips its first 15 bytes, then reads its type, flag
     * bits, name and stored value. It reports a new value for the name according to the type. The
     * 'U' and 'p' types fall through to report the given value, like 'S', 'x' and 'a'.
     */
    public synchronized void updateFormValue(int item, String value) {

        moveToInput(item);
        pos += 15;

        int contents = readByte();
        int tones = readByte();
        String name = readString();
        String rawValue = readString();
        String s = "";

        // Flag bit 8 blanks the stored value, which the 'r' and 'c' types report.
        if ((tones & 8) != 0) {
            rawValue = "";
        }

        switch (contents) {

            case 'r':
                formValueChanged(name, rawValue);
                break;

            case 'U':
            case 'p': // password input
                if (contents == 'p' && name.equals(serverDetectedPasswordField)) {
                    String password = name;
                    serverWriteKey.root = password;
                }

            case 'S':
            case 'x':
            case 'a':
                formValueChanged(name, value);
                break;

            case 'c': // check box input
                // The check box toggles: if serverWriteKey already holds a value for the name,
                // null is reported, otherwise the stored value is.
                boolean checked = (String) serverWriteKey.formValues
                        .get(name) != null;

                formValueChanged(name, checked ? null : rawValue);

                break;

            case 's':
                // value lists chosen indices separated by spaces. Padding both ends lets indexOf("
                // n ") match whole numbers only, so 1 does not match inside 12. A value of "0 2"
                // joins items 0 and 2 with "\0".
                value = " " + value + " ";
                pos = readNumber();
                lastSelectItemCount = readNumber();
                // selectItemIteratorPos remembers where the item list starts, before
                // nextSelectItem moves pos on.
                selectItemIteratorPos = pos;
                String v;
                for (int n = 0; lastSelectItemCount > 0; ) {
                    v = getUTF8String(icon, pos);
                    if (value.indexOf(" " + n + " ") >= 0) {
                        // identity check: only the initial literal counts as empty
                        if (s == "") {
                            s = v;
                        } else {
                            s = s + "\0" + v;
                        }
                    }
                    nextSelectItem(); // advances to the next item and decrements the count
                    n++;
                }
                formValueChanged(name, s);
                break;
        }
    }

}
