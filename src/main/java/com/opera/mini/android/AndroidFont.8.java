/*
 * Holds shared static state and helpers used across the program: checks that downloaded byte
 * payloads (dynamic content and layout resources) are well-formed, builds a font header from a
 * digest of per-font metrics and, when progress is shown, a compressed table of per-code-point
 * widths, and provides SHA-256 round functions and big-endian word-array arithmetic. Most state
 * lives in public static fields that callers set before use; progress and stage updates act only
 * after `initialized` is true and repaint through `platform`. updateFontHeader expects `fonts` to
 * hold at least six adapters, and also needs `instance` and `vm` when progress is shown.
 * updateChecksumHeader combines `breamChecksums` or the previous `dynamicContentChecksums` with
 * `checksum` and `campaignVersionNumber`.
 */
package com.opera.mini.android;
import android.media.MediaScannerConnection;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import unnamed.ClipboardListener;
import unnamed.FontHost;
import unnamed.BitOutputStream;

public class AndroidFont implements FontAdapter, Runnable, FilenameFilter,
        FontHost, MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback {

    /**
     * Byte 0 is an entry count and each entry is five bytes (a tag byte plus a big-endian int), as
     * read by updateChecksumHeader.
     */
    public static byte[] breamChecksums;

    /**
     * Height of the progress bar strip that setProgress repaints.
     */
    public static int barH;

    public static AndroidFont instance;
    public static AndroidFont platform;
    public static long latestPointerEventTime;
    public static FontAdapter font;
    public static FontAdapter[] fonts;
    public static boolean hasPointerEvents;

    public static BreamVM vm;

    public static long availableMemory;
    public static String stage;
    public static int stageStart;
    public static int stageEnd;
    /**
     * Progress in tenths of a percent, from 0 to 1000, set by setProgress.
     */
    public static int progress;
    public static int fontProgressMax;
    public static String currentLanguage;
    public static String currentLocale;
    public static BitOutputStream fontStream;

    public static byte[] resource;
    /**
     * bitWidth, bits, bytePos and escapeCode are bit-writer state that updateFontHeader resets for
     * each font and writeBits uses; bits holds pending bits and bytePos counts them.
     */
    public static int bitWidth;
    public static int bits;
    /**
     * Either only the 32-byte digest of font metrics, or that digest followed by the encoded width
     * tables when built with progress shown.
     */
    public static byte[] fontHeader;
    public static int checksum;
    public static int campaignVersionNumber;
    /**
     * Rebuilt by updateChecksumHeader; byte 0 counts the five-byte entries that follow.
     */
    public static byte[] dynamicContentChecksums;
    /**
     * Index into PROXY_URLS chosen by setProxy.
     */
    public static int currentProxy;
    public static int fontWidthProgress;
    public static int bytePos;
    public static int escapeCode;
    public static int entropy;

    public static boolean initialized;

    /**
     * Stays -1 until updateBreamMaxImageUsage has run.
     */
    public static int breamMaxImageUsage = -1;
    public static int pixelByteSize = 4;
    public static boolean imagesTakeHeapSpace = true;
    /**
     * Notified by updateEntropy once enough entropy has been counted.
     */
    public static AndroidFont randDigest = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0);
    public static boolean collectingEntropy = true;

    public static String[] PROXY_URLS;

    /**
     * Zero means no estimate yet; see updateBandwidthEstimate.
     */
    public static int bandwidthEstimate;

    public static int[] smallText;
    public static int[] smallTextIntensity;

    public AndroidFont clientWriteKey;

    public static boolean textFormIsReadOnly() {
        return false;
    }

    /**
     * Returns true only if the payload is consumed exactly to `length` with no malformed part;
     * checkUTF8 and checkImage results are used as byte counts, and a negative count is treated as
     * failure. Campaign 0 needs, per button, a text, a URL longer than two bytes and two images;
     * campaigns 1 and 2 need a text, a URL, a flag byte and an image when the flag is non-zero.
     * Any other campaign, or a length of zero, gives false.
     */
    public static boolean validDynamicContent(final int campaign, final byte[] payload,
            final int length) {
        try {
            switch (campaign) {
                case 0:
                    if (length != 0) {
                        int offset = 0;
                        // The first byte is an unsigned button count from 0 to 255; each button's
                        // fields follow back to back.
                        final int buttonCount = payload[offset + 0] & 0xFF;
                        offset += 1;
                        for (int i = 0; i < buttonCount; i++) {
                            final int buttonTextLen = checkUTF8(payload, offset + 0, length - offset);
                            if (buttonTextLen < 0) {
                                return false;
                            }
                            offset += buttonTextLen;
                            final int urlLen = checkUTF8(payload, offset + 0, length - offset);
                            if (urlLen <= 2) {
                                return false;
                            }
                            offset += urlLen;
                            final int firstImageLen = checkImage(payload, offset + 0, length - offset);
                            if (firstImageLen < 0) {
                                return false;
                            }
                            offset += firstImageLen;
                            final int secondImageLen = checkImage(payload, offset + 0, length - offset);
                            if (secondImageLen < 0) {
                                return false;
                            }
                            offset += secondImageLen;
                        }
                        // Trailing bytes after the last button make the payload invalid.
                        if (offset == length) {
                            return true;
                        }
                    }
                    return false;

                case 1:
                case 2:
                    if (length != 0) {
                        int offset = 0;
                        final int buttonCount = payload[offset + 0] & 0xFF;
                        offset += 1;
                        for (int i = 0; i < buttonCount; i++) {
                            final int buttonTextLen = checkUTF8(payload, offset + 0, length - offset);
                            if (buttonTextLen < 0) {
                                return false;
                            }
                            offset += buttonTextLen;
                            final int urlLen = checkUTF8(payload, offset + 0, length - offset);
                            if (urlLen <= 2) {
                                return false;
                            }
                            offset += urlLen;
                            // The flag byte must exist, so a payload that ends right after the URL
                            // is rejected here.
                            if (offset == length)
                             {
                                return false; // Need to read the byte at offset
                            }
                            // Byte signifying if an image is included or not
                            final boolean imageExists = payload[offset++ + 0] != 0;
                            // Read the image
                            if (imageExists) {
                                final int imageLen = checkImage(payload, offset + 0, length - offset);
                                if (imageLen < 0) {
                                    return false;
                                }
                                offset += imageLen;
                            }
                        }
                        if (offset == length) {
                            return true;
                        }
                    }
                    return false;

                default:
                    return false;
            }
        } catch (final Throwable t) {
            // A malformed payload is treated as invalid
            return false;
        }
    }

    /**
     * SHA-256 small sigma 0: rotate right by 7, rotate right by 18 and shift right by 3, XORed
     * together.
     */
    public static int theta0(final int x) {
        return (((x >>> 7) | (x << 25)) ^ ((x >>> 18) | (x << 14)) ^ (x >>> 3));
    }

    /**
     * SHA-256 small sigma 1: rotate right by 17, rotate right by 19 and shift right by 10, XORed
     * together.
     */
    public static int theta1(final int x) {
        return (((x >>> 17) | (x << 15)) ^ ((x >>> 19) | (x << 13)) ^ (x >>> 10));
    }

    /**
     * Builds a new checksum record with room for the old entries plus two new ones, tag 3 holding
     * `checksum` and tag 4 holding `campaignVersionNumber`, both big-endian. For example,
     * breamChecksums with count 2 (length 11) gives a 21-byte array: byte 0 is 4, bytes 1–10 are
     * copied, tag 3 is at 11 with the checksum in 12–15, and tag 4 is at 16 with the version in
     * 17–20.
     */
    public static void updateChecksumHeader() {
        byte[] dynamicContentChecksum;
        int oldChecksumsCount;
        if (breamChecksums != null) {
            oldChecksumsCount = breamChecksums[0];
        } else if (dynamicContentChecksums != null) {
            // The previous record's count already includes the two entries this method appends, so
            // they are subtracted to get the count of earlier entries.
            oldChecksumsCount = dynamicContentChecksums[0] - 2;
        } else {
            oldChecksumsCount = 0;
        }

        dynamicContentChecksum = new byte[(oldChecksumsCount + 2) * 5 + 1];
        int newChecksumIndex;

        dynamicContentChecksum[0] = (byte) (oldChecksumsCount + 2);
        if (breamChecksums == null) {
            newChecksumIndex = oldChecksumsCount * 5 + 1;
        } else {
            // The copy covers every byte after the count, so the new entries start at index
            // breamChecksums.length.
            newChecksumIndex = breamChecksums.length - 1;
            System.arraycopy(breamChecksums, 1, dynamicContentChecksum, 1,
                    newChecksumIndex);
            newChecksumIndex++;
        }

        dynamicContentChecksum[newChecksumIndex++] = 3;
        dynamicContentChecksum[newChecksumIndex++] = (byte) ((checksum & 0xff000000) >> 24);
        dynamicContentChecksum[newChecksumIndex++] = (byte) ((checksum & 0x00ff0000) >> 16);
        dynamicContentChecksum[newChecksumIndex++] = (byte) ((checksum & 0x0000ff00) >> 8);
        dynamicContentChecksum[newChecksumIndex++] = (byte) (checksum & 0x000000ff);

        dynamicContentChecksum[newChecksumIndex++] = 4;
        dynamicContentChecksum[newChecksumIndex++] = (byte) ((campaignVersionNumber & 0xff000000) >> 24);
        dynamicContentChecksum[newChecksumIndex++] = (byte) ((campaignVersionNumber & 0x00ff0000) >> 16);
        dynamicContentChecksum[newChecksumIndex++] = (byte) ((campaignVersionNumber & 0x0000ff00) >> 8);
        dynamicContentChecksum[newChecksumIndex] = (byte) (campaignVersionNumber & 0x000000ff);
        dynamicContentChecksums = dynamicContentChecksum;
    }

    /**
     * Packs bytes into big-endian ints, four bytes per word, so bytes 01 02 03 04 become
     * 0x01020304. Only len >> 2 words are produced, so up to three trailing bytes are ignored; the
     * unmasked top byte is fine because its sign bits are shifted out by << 24.
     */
    public static int[] toIntArray(final byte[] buffer, final int initPos,
            final int len) {
        final int[] result = new int[len >> 2];
        for (int i = result.length; --i >= 0;) {
            result[i] = buffer[(i << 2) + initPos] << 24
                    | (buffer[(i << 2) + initPos + 1] & 0xFF) << 16
                    | (buffer[(i << 2) + initPos + 2] & 0xFF) << 8
                    | (buffer[(i << 2) + initPos + 3] & 0xFF);
        }
        return result;
    }

    public static boolean validHexValue() {
        return true;
    }

    /**
     * Runs only when forced by showProgress or when no 32-byte header exists yet. It first hashes,
     * for each of the six fonts, the top clip, adjusted height and widths of thirteen sample
     * characters, and writes the 32-byte digest into fontStream. With showProgress it then appends
     * each font's width table for code points 1 to 0xFFFF, encoded as bit-packed deltas with
     * run-length escapes, and signals the VM before and after the work.
     */
    public static synchronized void updateFontHeader(final boolean showProgress) throws IOException {
        if (showProgress || (fontHeader == null) || (fontHeader.length != 32)) {
            final AndroidFont sha256 = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

            final char[] codePoints = { ' ', 'm', 'i', '0', 'X', 'å', 'ا', 'ן',
                    'Ψ', 'ぁ', 'ю', '一', '㌏' };

            fontStream = new BitOutputStream(32);
            fontProgressMax = 165744;

            if (showProgress) {
                // The VM is locked before the maximum is pushed so the value is on the VM stack
                // when the entry is dispatched.
                instance.lockVM();
                vm.ipush(fontProgressMax);
                instance.dispatchWaitUnlockEntry(0, 58);
            }

            final int numFonts = 3 * 2 * 1;
            for (int i = 0; i < numFonts; ++i) {
                // Base position is the height left below baseline plus top offset, never negative;
                // for height 20, baseline 15 and offset 2 it is 3 and the top clip is 17. If
                // baseline plus offset exceed the height, the base is 0 and the top clip is the
                // full height.
                final int currentBasePos = Math.max(0, fonts[i].getAdjustedHeight() - getFontBaseline(i) - fonts[i].getTopOffset());
                final int currentTopClip = fonts[i].getAdjustedHeight() - currentBasePos;

                fontStream.write(currentTopClip);
                fontStream.write(fonts[i].getAdjustedHeight());
                for (int j = 0; j < codePoints.length; j++) {
                    fontStream.write(altCharWidth(i, codePoints[j]));
                }
                sha256.update(fontStream.getBuffer(), 0, fontStream.size());
                fontStream.reset();
            }
            // The digest is written into the first 32 bytes of the stream buffer, so it always
            // leads fontHeader.
            fontStream.setSize(32);
            sha256.doFinal(fontStream.getBuffer());

            if (showProgress) {
                for (int i = 0; i < numFonts; ++i) {
                    final int currentBasePos = Math.max(0, fonts[i].getAdjustedHeight() - getFontBaseline(i) - fonts[i].getTopOffset());
                    final int currentTopClip = fonts[i].getAdjustedHeight() - currentBasePos;

                    // Write font index
                    fontStream.write(i);
                    // Write top clip
                    fontStream.write(currentTopClip);
                    fontStream.write(currentBasePos);

                    int prevCharWidth = 0;
                    int lastDelta = Integer.MAX_VALUE;
                    int runLen = 0;
                    // Each font's table starts with 4-bit fields; the escape code is the lowest
                    // negative value at the current width, which no literal delta can equal
                    // because the widening loop below keeps |delta| below it.
                    bytePos = 0;
                    bitWidth = 4;
                    escapeCode = 1 << (bitWidth - 1);

                    // Pairs of code points: at the first one the widths up to the
                    // second one are skipped
                    int[] properRanges = { 0x0001, 0x001f, 0x07FB, 0x08FF,
                            0x1B7D, 0x1CFF, 0x3041, 0x30FF, 0x3400, 0x4DBF,
                            0x4E00, 0x9FBF, 0xA4C7, 0xA6FF, 0xD800, 0xFAFF,
                            0x10000 };
                    // The list starts at 1, so the first code point is always a range start; the
                    // final 0x10000 is never reached and stops the index from running past the
                    // array.
                    int nextRangeLimitIndex = 0;

                    for (int codePoint = 0x0001; codePoint <= 0xffff; ++codePoint) {
                        final char cp = (char) codePoint;

                        final int codePointWidth = altCharWidth(i, cp);
                        fontWidthProgress++;
                        final int delta = codePointWidth - prevCharWidth;
                        final int absdelta = Math.abs(delta);
                        prevCharWidth = codePointWidth;

                        // A change of delta or the start of a skipped range ends the pending run
                        // of repeated deltas.
                        if ((delta != lastDelta)
                                || codePoint == properRanges[nextRangeLimitIndex]) {
                            if (runLen > 0) {
                                // Runs shorter than four are cheaper as literals. Longer runs use
                                // the escape code followed by a double-width length; since those
                                // lengths are at least 4 they cannot be confused with the control
                                // values 1, 2 and 3 in that field. A run over 1 << (2 * bitWidth -
                                // 1), such as over 128 at width 4, uses control value 2 plus a
                                // 16-bit length.
                                if (runLen < 4) {
                                    for (int it = 0; it < runLen; ++it) {
                                        writeBits(lastDelta, bitWidth);
                                    }
                                } else {
                                    writeBits(escapeCode, bitWidth);
                                    if (runLen <= (1 << ((bitWidth << 1) - 1))) {
                                        writeBits(runLen, bitWidth << 1);
                                    } else {
                                        writeBits(2, bitWidth << 1);
                                        writeBits(runLen, 16);
                                    }
                                }
                                runLen = 0;
                            }

                            // Control value 1 widens every later field by one bit until the
                            // delta's magnitude fits in bitWidth - 1 bits; for example, a delta of
                            // 9 at width 4 widens to 5 bits.
                            while ((absdelta >>> (bitWidth - 1)) != 0) {
                                writeBits(escapeCode, bitWidth);
                                writeBits(1, bitWidth << 1);
                                bitWidth++;
                                escapeCode = 1 << (bitWidth - 1);
                            }
                            writeBits(delta, bitWidth);
                            // Code points after a range start are encoded as zero deltas without
                            // reading their widths: one literal zero, then a pending run of end -
                            // start - 1 zeros. For the range 1 to 0x1F this is one zero plus a run
                            // of 29, covering code points 2 to 31; prevCharWidth keeps the start's
                            // width, so the zero deltas stay consistent.
                            if (codePoint == properRanges[nextRangeLimitIndex]) {

                                writeBits(0, bitWidth);

                                runLen = properRanges[nextRangeLimitIndex + 1]
                                        - properRanges[nextRangeLimitIndex] - 1;
                                // It will be increased by the for loop
                                codePoint = properRanges[nextRangeLimitIndex + 1];
                                nextRangeLimitIndex += 2;
                                lastDelta = 0;
                            } else
                             {
                                lastDelta = delta;
                            }
                        } else
                         {
                            ++runLen;
                        }
                    }
                    // A run still pending at the end is always written in the long 16-bit form.
                    if (runLen > 0) {
                        writeBits(escapeCode, bitWidth);
                        writeBits(2, bitWidth << 1);
                        writeBits(runLen, 16);
                    }

                    // Code for font end
                    writeBits(escapeCode, bitWidth);
                    writeBits(3, bitWidth << 1);

                    // Pending bits are moved to the top of one final byte so each font's table
                    // ends on a byte boundary.
                    if (bytePos != 0) {
                        fontStream.write(bits << (8 - bytePos));
                    }
                }
            }
            fontHeader = fontStream.toByteArray();
            fontStream = null;
            if (showProgress) {
                instance.lockVM();
                instance.dispatchWaitUnlockEntry(0, 59);
            }
        }
    }

    // SHA-256 big sigma 0 plus majority function
    public static int sum0Maj(final int x, final int y, final int z) {
        return (((x >>> 2) | (x << 30)) ^ ((x >>> 13) | (x << 19)) ^ ((x >>> 22) | (x << 10))) +
                ((x & y) ^ (x & z) ^ (y & z));
    }

    // SHA-256 big sigma 1 plus choice function
    public static int sum1Ch(final int x, final int y, final int z) {
        return (((x >>> 6) | (x << 26)) ^ ((x >>> 11) | (x << 21)) ^ ((x >>> 25) | (x << 7))) +
                ((x & y) ^ ((~x) & z));
    }

    public static boolean useEncryption() {
        return true;
    }

    /**
     * Inverse of toIntArray: writes each int as four big-endian bytes, shifting by 24, 16, 8 and 0
     * for i % 4 equal to 0 to 3.
     */
    public static byte[] toByteArray(final int[] vec) {
        final byte[] result = new byte[vec.length << 2];
        for (int i = result.length; --i >= 0;) {
            result[i] = (byte) (vec[i >> 2] >> ((3 - i % 4) * 8));
        }
        return result;
    }

    /**
     * Subtracts b from a in place, both big-endian word arrays aligned at their last elements.
     * Words of b are used from the end down to index c, so at least one word is always processed;
     * a borrow is then carried into a no lower than index s. Example with s = c = 0: a = [1, 0]
     * minus b = [1] sets a[1] to 0xFFFFFFFF with borrow -1, and propagation makes a[0] 0, giving
     * [0, 0xFFFFFFFF].
     */
    public static void subtract(final int s, final int[] a, final int c,
            final int[] b) {
        int ia = a.length - 1;
        int ib = b.length - 1;
        int borrow = 0;
        while (true) {
            long diff = borrow + ((a[ia] & 0xFFFFFFFFL) - (b[ib] & 0xFFFFFFFFL));
            a[ia] = (int) diff;
            // Arithmetic shift of the sign bit turns a negative 64-bit difference into a borrow of
            // -1.
            borrow = (int) (diff >> 63); // 0 or -1
            ia--;
            if (--ib < c) {
                // Propagate the borrow
                for (; ia >= s && diff < 0L; ia--) {
                    diff = (a[ia] & 0xFFFFFFFFL) + borrow;
                    a[ia] = (int) diff;
                }
                return;
            }
        }
    }

    /**
     * Shifts the words of <code>src</code> from <code>start</code> on left by
     * <code>shift</code> bits into the end of <code>dst</code>.
     *
     * @return the index of the first word written in <code>dst</code>
     */
    public static int shiftLeft(final int start, final int[] src, final int shift,
            final int[] dst) {
        // Example: src [0x80000001] shifted by 1 spills a high word of 1, so dst ends with [1, 2]
        // and the return value is dst.length - 2. Words of dst below the returned index, and the
        // wordShift low words when bitShift is 0, are left unwritten.
        int wordShift = shift >>> 5;
        final int bitShift = shift & 0x1f;
        final int len = src.length - start;
        if (bitShift == 0) {
            System.arraycopy(src, start, dst, dst.length - len - wordShift, len);
        } else {
            final int rightShift = 32 - bitShift;
            final int highBits = src[start] >>> rightShift;
            // Bits pushed out of the top word need one more word in dst, placed before the shifted
            // words.
            if (highBits != 0) {
                wordShift++;
            }
            int pos = dst.length - len - wordShift;
            if (highBits != 0) {
                dst[pos] = highBits;
                pos++;
            }
            int prev = src[start];
            for (int i = start + 1; i < src.length; i++, pos++) {
                final int next = src[i];
                dst[pos] = prev << bitShift | next >>> rightShift;
                prev = next;
            }
            // The last source word has no following word, so its low bits are filled with zeros.
            dst[pos] = src[len + start - 1] << bitShift;
        }
        return dst.length - len - wordShift;
    }

    /**
     * Unpacks a word (int) into four bytes, starting with the most significant
     * byte at <code>offset</code> in <code>bytes</code>.
     * 
     * @param word
     *            the word to unpack
     * @param bytes
     *            the byte array to write into
     * @param offset
     *            the offset to write the most significant byte at
     */
    public static void unpackWord(final int word, final byte[] bytes,
            final int offset) {
        bytes[offset] = (byte) (word >>> 24);
        bytes[offset + 1] = (byte) (word >>> 16);
        bytes[offset + 2] = (byte) (word >>> 8);
        bytes[offset + 3] = (byte) word;
    }

    public static void setLanguage(final String aCurrentLanguage) {
        currentLanguage = aCurrentLanguage;
    }

    public static void setLatestPointerEventTime(final long aLatestPointerEventTime) {
        latestPointerEventTime = aLatestPointerEventTime;
    }

    public static void setLocale(final String aCurrentLocale) {
        currentLocale = aCurrentLocale;
    }

    /**
     * Accepts a layout only if it starts with the expected magic int, has well-formed lambda
     * blocks and an image section, gives every referenced icon name a valid PNG, and ends exactly
     * at the array end. Any exception from reading past the data makes it return false.
     */
    public static boolean validLayout(final byte[] resource) {
        int pos = 0;
        try {
            if (readInt(resource, pos) != 0x53503130) {
                return false;
            }
            String str = null;
            pos += 4;
            final int numLambdas = readShort(resource, pos);
            // Position following the last string read
            final int[] nextPos = new int[1];
            // Collects icon names from bitmap, empty and full properties; images remove them, so
            // an image without a reference is allowed, but a reference without an image is not.
            final Hashtable lambdaMap = new Hashtable();

            int lambdaBlockNum = 0;
            pos += 2;
            while (lambdaBlockNum < numLambdas) {
                final int available = resource.length - pos;
                int remaining = readUnsignedShort(resource, pos);
                pos += 2;
                if (available < remaining) {
                    return false;
                }
                // The lambda must be well-formed UTF-8
                while (remaining-- > 0) {
                    // The top nibble classifies each byte: 8 to 11 are continuation bytes in a
                    // lead position, 15 starts a sequence longer than accepted, 12 and 13 lead
                    // two-byte sequences, and 14 leads a three-byte sequence. Each continuation
                    // consumes one from remaining, so a sequence cut off by the block length is
                    // rejected.
                    switch ((resource[pos] & 0xF0) >> 4) {
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 15:
                            return false;
                        case 12: // Fall through
                        case 13:
                            if (remaining-- == 0) {
                                return false;
                            }
                            pos++;
                            if ((resource[pos] & 0xC0) != 0x80) {
                                return false;
                            }
                            break;
                        case 14:
                            if (remaining-- == 0) {
                                return false;
                            }
                            pos++;
                            if ((resource[pos] & 0xC0) != 0x80) {
                                return false;
                            }
                            if (remaining-- == 0) {
                                return false;
                            }
                            pos++;
                            if ((resource[pos] & 0xC0) != 0x80) {
                                return false;
                            }
                            break;
                        default:
                            // Nothing to do
                            break;
                    }
                    pos++;
                }
                final int numProps = readShort(resource, pos);
                pos += 2;
                int propNum = 0;
                while (propNum < numProps) {
                    str = checkAndReadUTF(resource, pos, resource.length - pos, nextPos);
                    if (str == null) {
                        return false;
                    }

                    final int start = nextPos[0];
                    // Each property name is followed by a value string; a color value only has to
                    // be readable, while vpos, width and edge values must also pass
                    // validLayoutValue, and any other name rejects the layout.
                    if (str.equals("color")) {
                        final String result = checkAndReadUTF(resource, start, resource.length - start, nextPos);
                        if (result == null) {
                            return false;
                        }
                    } else if (str.equals("vpos") || str.equals("width")
                                || str.equals("edge")) {
                        str = checkAndReadUTF(resource, start, resource.length - start, nextPos);
                        if (str == null || !validLayoutValue(str)) {
                            return false;
                        }
                    } else if (str.equals("bitmap") || str.equals("empty")
                            || str.equals("full")) {
                        if ((str = checkAndReadUTF(resource, start, resource.length - start, nextPos)) != null) {
                            // Add the icon name.
                            lambdaMap.put(str, str);
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                    pos = nextPos[0];
                    propNum++;
                }
                lambdaBlockNum++;
            }
            final int imgLambdas = readShort(resource, pos);
            pos += 2;
            int imgLambdaNum = 0;
            while (imgLambdaNum < imgLambdas) {
                // Read next image
                str = checkAndReadUTF(resource, pos, resource.length - pos, nextPos);
                if (str == null) {
                    return false;
                }
                int start = nextPos[0];
                // Each image is a name, a four-byte length and that many bytes checked by
                // validPNG; pos then moves past the image data.
                int tLen = readInt(resource, start);
                start += 4;
                if (validPNG(resource, start, tLen)) {
                    // Remove image name
                    lambdaMap.remove(str);
                    imgLambdaNum++;
                    start += tLen;
                    pos = start;
                } else
                        {
                    return false;
                }
            }
            if (!lambdaMap.isEmpty()) // Every referenced icon needs an image
            {
                return false;
            }
            if (pos == resource.length) {
                return true;
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Both ends must be set. The one minimum returns becomes the left end and the other argument
     * the right end, and the index must lie between their data positions, both bounds included.
     */
    public static boolean textNodeWithin(final AndroidFont atLeft, final AndroidFont atRight,
            final int newIndex) {
        if (atLeft.notSet() || atRight.notSet()) {
            return false;
        }
        final AndroidFont left = minimum(atLeft, atRight);
        final AndroidFont right = left != atLeft ? atLeft : atRight;
        return (left.clientWriteKey.getDataPos() <= newIndex)
                && (right.clientWriteKey.getDataPos() >= newIndex);
    }

    /**
     * Scans from the last entry down: an exact match is chosen and stops the scan, otherwise an
     * entry whose text before the first ':' matches the argument's is chosen and the scan goes on,
     * so a lower-index match overrides it. An exact match therefore always wins, and currentProxy
     * stays unchanged if nothing matches. Both the argument and every entry are expected to
     * contain ':'. The current socket is closed even if the proxy did not change.
     */
    public static void setProxy(final String aProxyUrl) {
        int index = PROXY_URLS.length;
        while (--index >= 0) {
            if (aProxyUrl.equals(PROXY_URLS[index])) {
                currentProxy = index;
                break;
            } else if (PROXY_URLS[index].substring(0, PROXY_URLS[index].indexOf(':')).equals(aProxyUrl.substring(0, aProxyUrl.indexOf(':')))) {

                currentProxy = index;
            }
        }
        closeCurrentSocketMaster();
    }

    public static void setStage(final String aStage) {
        if (initialized) {
            stage = aStage;
            // Only the label strip, one font height tall, is repainted.
            platform.repaint(0, getLabelY(), platform.getWidth(), font.getHeight());
        }
    }

    /**
     * Maps a percentage of the current stage onto the overall range in tenths of a percent, capped
     * at 1000. For a stage from 20 to 50, set as 200 to 500, 40 percent gives 200 + 300 * 40 / 100
     * = 320, shown as 32.0 percent. The bar is repainted only when the value changes.
     */
    public static void setProgress(final int percentage) {
        if (initialized) {
            final int newProgress = Math.min(stageStart
                    + ((stageEnd - stageStart) * percentage / 100), 100 * 10);
            if (newProgress != progress) {
                progress = newProgress;
                platform.repaint(0, getBarY(), platform.getWidth(),
                        barH);
            }
        }
    }

    public static void setStageProgress(final int aStart, final int aEnd) {
        if (initialized) {
            // Stage bounds are given in percent and kept in tenths, to match progress.
            stageStart = aStart * 10;
            stageEnd = aEnd * 10;

            setProgress(0);
        }
    }

    /**
     * Example: "a/b/c.txt" gives "c.txt"; a name ending in '/' gives an empty string and one with
     * no '/' is returned unchanged.
     */
    public static String stripPath(final String fileName) {
        String strippedName = fileName;
        final int index = fileName.lastIndexOf('/');
        if (index != -1) {
            strippedName = fileName.substring(index + 1);
        }
        return strippedName;
    }

    public static String stripPrefix(final String fileName) {
        if (fileName.startsWith("file://")) {
            return fileName.substring(7);
        } else if (fileName.startsWith("file:")) {
            return fileName.substring(5);
        } else {
            return fileName;
        }
    }

    /**
     * Updates the bandwidth estimate.
     * <p>
     * The method sets the new estimate using the formula
     * <code>newEstimate = (0.7 * observed) + (0.3 * oldEstimate)</code>,
     * or takes the observed value if there is no estimate yet.
     *
     * @param observedKBitsPerS
     *            the observed data transfer rate
     */
    public static synchronized void updateBandwidthEstimate(
            final int observedKBitsPerS) {
        if (bandwidthEstimate != 0) {
            // Long arithmetic avoids int overflow, and the integer division truncates; an old
            // estimate of 100 and an observed 200 give (1400 + 300) / 10 = 170. An observation of
            // 0 with no estimate leaves it 0, so the next observation is taken whole.
            bandwidthEstimate = (int) (((long) observedKBitsPerS * 7 + (long) bandwidthEstimate * 3) / 10);
        } else {
            bandwidthEstimate = observedKBitsPerS;
        }
    }

    public static void updateBreamMaxImageUsage(final int width, final int height) {
        // The expression is evaluated as ((width * height) << 1) >> 10; 480 by 800 gives 768000 >>
        // 10 = 750.
        final int screenUsage = width * height << 1 >> 10;
        // The result is the largest of the screen term (raised by a fifth with pointer events, so
        // 750 becomes 900), availableMemory * 3 / ((pixelByteSize * 10) << 10), and 150. With
        // pixelByteSize 4 the divisor is 40960, so 16777216 bytes give 1228 and the result is
        // 1228.
        breamMaxImageUsage = Math.max(Math.max(hasPointerEvents ? screenUsage * 12 / 10 : screenUsage,
                (int) (availableMemory * 3 / (pixelByteSize * 10 << 10))), 150);
        if (!imagesTakeHeapSpace) {}
    }

    /**
     * Reallocates only when the buffers hold fewer than 2 * size entries, so repeated calls with
     * smaller sizes keep the existing arrays. The fixed seed fills the first half of
     * smallTextIntensity with the same values from 0 to 127 each time, and the second half with
     * those values plus 64, from 64 to 191; smallText starts as zeros.
     */
    public static void updateSmallTextBuffer(final int size) {
        if (smallTextIntensity == null || smallTextIntensity.length < size * 2) {
            smallText = null;
            smallTextIntensity = null;
            smallText = new int[size * 2];
            smallTextIntensity = new int[smallText.length];
            final Random random = new Random(4711);
            for (int i = 0; i < smallTextIntensity.length >> 1; i++) {
                smallTextIntensity[i] = random.nextInt() & 0x7f;
                smallTextIntensity[(smallTextIntensity.length >> 1) + i] = smallTextIntensity[i] + 64;
            }
        }
    }

    /**
     * The count keeps growing after collection stops. While collecting, every call sends an
     * entropy-needed event, and the first call that brings the total to 160 or more ends
     * collection and notifies randDigest once.
     */
    public static void updateEntropy(final int len) {
        entropy += len;
        if (collectingEntropy) {
            instance.sendEntropyNeededEvent();

            if (entropy >= 160) {
                collectingEntropy = false;

                mutexNotify(randDigest);
            }
        }
    }

    /**
     * Drops the static reference so the resource bytes can be garbage collected once no other
     * references remain.
     */
    public static void unloadResource() {
        resource = null;
    }
}
