/*
 * Static helpers that share one class. apply rebuilds a target stream by copying input bytes,
 * XOR-patching byte ranges and rewriting big-endian integers at chunk offsets, and hashes every
 * input byte so it can check the original's size and digest at the end. calculateFontInfo measures
 * character widths and packs their deltas into a variable-width bit stream, keeping its cursor in
 * static fields. The remaining methods format hex, binary-search 6-int records, measure row-edge
 * overhang, decode length-prefixed modified UTF-8, and check that length-prefixed content blocks
 * with PNG images fill a buffer exactly.
 */
package com.opera.mini.android;
import android.media.MediaScannerConnection;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import unnamed.ClipboardListener;
import unnamed.FontHost;
import unnamed.BitOutputStream;
import unnamed.PatchException;
import unnamed.ImageChunk;

public class AndroidFont
        implements
        FontAdapter,
        Runnable,
        MediaScannerConnection.MediaScannerConnectionClient,
        ClipboardListener,
        FilenameFilter,
        FontHost,
        VMCallback {

    /**
     * Lookup table for hex digits, indexed by a nibble (0 to 15), so it needs at least 16 entries;
     * the field has no initializer here.
     */
    public static char[] HEX_CHARS;

    /**
     * calculateFontInfo adds one for each character it measures and never resets it, so it counts
     * across calls.
     */
    public static int fontWidthProgress;
    /**
     * calculateFontInfo resets this to 0 at its start; when it is non-zero at the end, the pending
     * bits are flushed as one more byte.
     */
    public static int bytePos;
    /**
     * Current field width for deltas; starts at 4 and only grows during an encode.
     */
    public static int bitWidth;
    /**
     * Pending bit value that the final flush left-aligns into a byte.
     */
    public static int bits;
    /**
     * Always 1 << (bitWidth - 1), the one bitWidth-bit value a delta can never take, so it marks a
     * control word.
     */
    public static int escapeCode;
    /**
     * Receives the final partial byte of an encode.
     */
    public static BitOutputStream fontStream;

    /**
     * The row-edge methods compare getDataPos() of this object with a row's start or end x, so it
     * must be non-null on objects passed to them.
     */
    public AndroidFont clientWriteKey;
    /**
     * Used by the row-edge methods as the x boundary that characters are measured against.
     */
    public int lastSelectItemCount;


    /**
     * Chunks are handled in vector order and must have rising getOffset values: if an offset lies
     * behind the current position, nothing is copied and the edit applies where reading stands.
     * Any IOException, including an EOF from readFully on short input, leaves as a PatchException.
     */
    public static void apply(InputStream patch, OutputStream target, AndroidFont stream)
            throws PatchException {
        try {
            DataInputStream diff            = new DataInputStream(patch);
            DataOutputStream output         = new DataOutputStream(target);
            byte[] buffer                   = new byte[1024];
            // This object serves only as a digest: init once, update with every byte read from the
            // input, finish once after the last byte.
            AndroidFont adigest              = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            ImageChunk checksumChunk        = null;
            byte[] digest                   = null;
            adigest.init();
            Vector chunks = stream.getChunks();
            int cix = 0;
            int position = 0;
            while (cix < chunks.size()) {
                ImageAdapter chunk =
                        (ImageAdapter) chunks.elementAt(cix);
                // Type 0 holds the expected size and checksum of the original
                if (chunk.getType() == 0)
                    checksumChunk = (ImageChunk) chunk;
                else {
                    // Copies untouched input up to the chunk's offset in buffer-sized steps,
                    // hashing it as it goes.
                    while (position < chunk.getOffset()) {
                        int count = chunk.getOffset() - position;
                        if (count > buffer.length)
                            count = buffer.length;
                        diff.readFully(buffer, 0, count);
                        adigest.update(buffer, 0, count);
                        output.write(buffer, 0, count);
                        position += count;
                    }

                    switch (chunk.getType()) {
                        case 1: {
                            // XOR the input with the chunk data
                            ImageChunk yChunk = (ImageChunk) chunk;
                            // Only min(size, offset) input bytes are XORed. For size 10 and offset
                            // 4, four bytes are XORed and written, then six more are read and
                            // hashed but not written. For size 3 and offset 5, three bytes are
                            // XORed, then data[3..5) is written with no input read.
                            int y = yChunk.size;
                            if (y > yChunk.offset)
                                y = yChunk.offset;
                            int fix = 0;
                            while (fix < y) {
                                int count = y - fix;
                                if (count > buffer.length)
                                    count = buffer.length;
                                diff.readFully(buffer, 0, count);
                                adigest.update(buffer, 0, count);
                                position += count;
                                for (int i = 0; i < count; i++)
                                    buffer[i] ^= yChunk.data[fix++];
                                output.write(buffer, 0, count);
                            }
                            // A chunk with more data than input bytes to cover appends the extra
                            // data bytes as-is.
                            if (fix < yChunk.offset) {
                                output.write(yChunk.data, fix, yChunk.offset - fix);
                                break;
                            }
                            // Input bytes past the written part are consumed, so they count toward
                            // the digest and the position but never reach the output.
                            while (fix < yChunk.size) {
                                int count = yChunk.size - fix;
                                if (count > buffer.length)
                                    count = buffer.length;
                                diff.readFully(buffer, 0, count);
                                adigest.update(buffer, 0, count);
                                position += count;
                                fix += count;
                            }
                            break;
                        }
                        case 2: {
                            // Read a number, add the delta and write it back
                            ImageChunk deltaChunk = (ImageChunk) chunk;
                            // format is the byte count read big-endian from the input.
                            int length = deltaChunk.format;
                            diff.readFully(buffer, 0, length);
                            adigest.update(buffer, 0, length);
                            position += length;
                            // When visible is false, the value read is treated as signed for
                            // formats 1, 2 and 4. For example, format 2 with bytes FF FE gives -2;
                            // with size 5 the result is 3.
                            boolean hob = deltaChunk.visible;
                            long value = 0;
                            int aix = 0;
                            while (length-- > 0)
                                value = value << 8 | ((int) buffer[aix++] & 0xff);

                            if (!hob)
                                switch (deltaChunk.format) {
                                    case 4:
                                        value = (int) value;
                                        break;
                                    case 1:
                                        value = (byte) value;
                                        break;
                                    case 2:
                                        value = (short) value;
                                        break;
                                    case 3:
                                        value = -((~value + 1) & 0x00FFFFFF);
                                        break;
                                    default:
                                        value = -1;
                                        break;
                                }
                            // size is the delta added to the value, and kind picks the output
                            // width: 1 to 4 big-endian bytes, with kind 3 written as a short of
                            // the high bits followed by the low byte. Any other kind writes
                            // nothing.
                            value += deltaChunk.size;
                            switch (deltaChunk.kind) {
                                case 1:
                                    output.writeByte((int) value);
                                    break;
                                case 2:
                                    output.writeShort((int) value);
                                    break;
                                case 3:
                                    output.writeShort((int) (value >> 8));
                                    output.writeByte((int) (value & 0xFF));
                                    break;
                                case 4:
                                    output.writeInt((int) value);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    }
                }
                ++cix;
            }

            // Whatever input follows the last chunk is copied unchanged and hashed.
            while (true) {
                int count = diff.read(buffer);
                if (count == -1)
                    break;
                adigest.update(buffer, 0, count);
                output.write(buffer, 0, count);
                position += count;
            }
            digest = adigest.finish();
            // The checks compare the number of input bytes read and the digest of the input, not
            // of the output, against the type 0 chunk. So a patch fails when it is applied to the
            // wrong original.
            if (checksumChunk.baseOffset != position)
                throw new PatchException("Original size doesn't match ("
                        + position + " != " + checksumChunk.baseOffset + ")");
            if (checksumChunk.data.length != digest.length)
                throw new PatchException("Original checksum doesn't match ("
                        + digest.length + " != " + checksumChunk.data.length + ")");
            for (int i = 0; i < checksumChunk.data.length; i++)
                if (checksumChunk.data[i] != digest[i])
                    throw new PatchException("Original checksum doesn't match ("
                            + asHex(digest) + " != " + asHex(checksumChunk.data) + ")");
        } catch (IOException e) {
            throw new PatchException("IO error: " + e.getMessage());
        }
    }

    /**
     * Each byte becomes two characters, high nibble first; masking with 0xF undoes the sign
     * extension of negative bytes, so 0xA7 maps to table entries 10 and 7.
     */
    public static String asHex(byte[] bytes) {
        char[] chars = new char[bytes.length << 1];
        int i = 0;
        for (int iByte = 0; iByte < bytes.length; iByte++) {
            chars[i++] = HEX_CHARS[(bytes[iByte] >>> 4) & 0xF];
            chars[i++] = HEX_CHARS[bytes[iByte] & 0xF];
        }
        return new String(chars);
    }

    /**
     * Gives the same output as asHex for the same input.
     */
    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length << 1];
        int i = 0;
        for (int iByte = 0; iByte < bytes.length; iByte++) {
            chars[i++] = HEX_CHARS[(bytes[iByte] >>> 4) & 0xF];
            chars[i++] = HEX_CHARS[bytes[iByte] & 0xF];
        }
        return new String(chars);
    }

    // The table holds entries of 6 ints, searched by their first value
    public static int binarySearch(int table[], int maxIdx, int ii) {
        int i, j;

        // Returns the index of the first record whose key is at least ii: 0 when the table is
        // empty or ii is no larger than the first key, and maxIdx when every key is smaller. Keys
        // must be in ascending order.
        if ((maxIdx == 0) || (ii <= table[0])) {
            i = 0;
        } else if (ii <= table[(maxIdx - 1) * 6]) {
            // Loop invariant: record i has a key >= ii, and record 0 has one < ii. For keys 10,
            // 20, 30, 40 and ii 25: i=3, j=1, h=2; key[1]=20 is below 25 and key[2]=30 is not, so
            // the result is 2.
            i = maxIdx - 1;
            j = 1;
            while (true) {
                int h = (j + i) >> 1;
                if (table[(h - 1) * 6] >= ii) {
                    i = h - 1;
                } else if (table[h * 6] >= ii) {
                    return h;
                } else {
                    j = h + 1;
                }
            }
        } else {
            i = maxIdx;
        }

        return i;
    }


    /**
     * Output is lowercase with two digits per byte, so 0x0A gives "0a". At most the first 128
     * bytes are formatted.
     */
    public static String byteArrayToHexString(byte b[], int len) {
        int n;

        StringBuffer sb = new StringBuffer();
        len = Math.min(len, 128);
        for (int i = 0; i < 0 + len; i++) {
            n = (int) b[i] & 0xff;
            if (n < 0x10) sb.append('0');
            sb.append(Integer.toString(n, 16));
        }

        return sb.toString();
    }

    /**
     * Measures widths from ch through 0xFFFF and emits each change of width as a signed
     * bitWidth-bit delta. A run of 4 or more equal deltas becomes escape, count. Following an
     * escape, a double-width field of 1 widens the fields, 2 announces a 16-bit count, and 3 ends
     * the stream. Counts written after an escape are always 4 or more, which keeps 1 to 3 free.
     */
    public static void calculateFontInfo(int fontid, int ch) {
        int oldwidth = 0;
        int maxch = 0x0000FFFF;
        int charcnt = 0;
        int diff = Integer.MAX_VALUE;
        int i = 0;
        int width;
        int absDiff;
        // Pairs of interval bounds that are skipped while encoding
        int zeroIntervals[] = new int[]{0x00000001,
                0x0000001F,
                0x000007FB,
                0x000008FF,
                0x00001B7D,
                0x00001CFF,
                0x00003041,
                0x000030FF,
                0x00003400,
                0x00004DBF,
                0x00004E00,
                0x00009FBF,
                0x0000A4C7,
                0x0000A6FF,
                0x0000D800,
                0x0000FAFF,
                0x00010000};
        bytePos = 0;
        bitWidth = 4;                        // starting bit width
        escapeCode = (1 << (bitWidth - 1));
        // diff starts at Integer.MAX_VALUE, so the first character always starts a new delta,
        // which is its width minus 0.
        while (ch <= maxch) {
            width = altCharWidth(fontid, (char) ch++);
            ++fontWidthProgress;
            absDiff = Math.abs(width - oldwidth);
            // The second test also fires at the start of a skip interval, closing the pending run
            // before the skip.
            if (width - oldwidth != diff || ch - 1 == zeroIntervals[i]) {
                if (charcnt > 0) {
                    // Short runs are written as literal deltas at the current width, which is
                    // known to fit because that delta was written before.
                    if (charcnt < 4) {
                        for (int j = 0; j < charcnt; ++j)
                            writeBits(diff, bitWidth);
                        charcnt = 0;
                    } else {
                        writeBits(escapeCode, bitWidth);
                        // For bitWidth 4 the count field has 8 bits, so counts up to 128 go
                        // inline; larger ones use control 2 and a 16-bit count.
                        if (charcnt <= 1 << ((bitWidth << 1) - 1)) {
                            writeBits(charcnt, bitWidth << 1);
                            charcnt = 0;
                        } else {
                            writeBits(2, bitWidth << 1);
                            writeBits(charcnt, 16);
                            charcnt = 0;
                        }
                    }
                }
                // The field widens until |delta| fits in bitWidth - 1 bits, and it never shrinks.
                // For example, delta 9 at width 4 gives 9 >>> 3 = 1, so the width becomes 5 with
                // escape 16; 9 >>> 4 = 0 stops the loop.
                while ((absDiff >>> (bitWidth - 1)) != 0) {
                    writeBits(escapeCode, bitWidth);
                    writeBits(1, bitWidth << 1);
                    // Precedence makes this 1 << (++bitWidth - 1).
                    escapeCode = 1 << ++bitWidth - 1;
                }
                writeBits(width - oldwidth, bitWidth);
                // Characters from start+1 through end are not measured. They are encoded as zero
                // deltas, one written here plus end - start - 1 left in charcnt with diff 0. That
                // run is flushed when a later delta differs.
                if (ch - 1 == zeroIntervals[i]) {
                    writeBits(0, bitWidth);
                    charcnt = zeroIntervals[i + 1] - zeroIntervals[i] - 1;
                    // The lone last table entry is above maxch, so it never matches, and i + 1 is
                    // never read past the table.
                    ch = zeroIntervals[i + 1] + 1;
                    i += 2;
                    diff = 0;
                } else
                    diff = width - oldwidth;
            } else {
                ++charcnt;
            }
            oldwidth = width;
        }
        // A run that is still open at the end always uses the long form, even when it holds fewer
        // than 4.
        if (charcnt > 0) {
            writeBits(escapeCode, bitWidth);
            writeBits(2, bitWidth << 1);
            writeBits(charcnt, 16);
        }
        // Control 3 ends the stream.
        writeBits(escapeCode, bitWidth);
        writeBits(3, bitWidth << 1);
        // Left-aligns the pending bits into one last byte, so its low bits are zero padding.
        if (bytePos != 0) {
            fontStream.write(bits << (8 - bytePos));
        }
    }

    public static int charsAtEndOfRowNotWithin(AndroidFont fpLast,
                                               AndroidFont fpActive, int rowEndX, int charX, int charW) {
        AndroidFont fpMax = maximum(fpLast, fpActive);
        // Counts only when the chosen object's data position equals the row end. It returns how
        // far charX + charW passes lastSelectItemCount, never less than 0; for example, charX 10,
        // charW 8 and a boundary of 15 give 3.
        if (fpMax.clientWriteKey.getDataPos() != rowEndX)
            return 0;
        return Math.max(0, charX + charW - fpMax.lastSelectItemCount);
    }


    public static int charsAtStartOfRowNotWithin(AndroidFont fpFirst,
                                                 AndroidFont fpActive, int rowStartX, int charX) {
        AndroidFont fpMin = minimum(fpFirst, fpActive);
        // Mirrors the row-end case: for a boundary of 15 and charX 10 the result is 5, and a
        // character starting past the boundary gives 0.
        if (fpMin.clientWriteKey.getDataPos() != rowStartX)
            return 0;
        return Math.max(0, fpMin.lastSelectItemCount - charX);
    }

    public static String checkAndReadUTF(byte[] data, int offset, int len,
                                         int result[]) {
        // The two-byte prefix is a byte count, not a character count; each byte consumed lowers
        // it, and reading starts right after the prefix.
        int utfLength = readUnsignedShort(data, offset);
        int ix = offset + 2;
        // len must cover the declared byte count, or null is returned.
        if (len < utfLength)
            return null;
        StringBuffer sb = new StringBuffer(utfLength);
        while (utfLength-- > 0) {
            int c2, c3;
            // The high nibble picks the form: 0 to 7 is one byte, 12 and 13 are two bytes, 14 is
            // three bytes. A stray continuation byte (8 to 11) or 15 gives null.
            switch ((data[ix] & 0xF0) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    sb.append((char) (data[ix] & 0x7F));
                    break;
                case 12:
                case 13:
                    // For example, C3 A9 gives 0x03 << 6 | 0x29 = 0xE9.
                    c3 = ((data[ix] & 0x3F) << 6);
                    // A sequence that runs past the declared count gives null.
                    if (utfLength-- == 0)
                        return null;

                    // Each continuation byte must have the form 10xxxxxx.
                    if ((data[++ix] & 0xC0) != 0x80)
                        return null;
                    c3 |= (data[ix] & 0x3F) << 0;

                    sb.append((char) c3);
                    break;
                case 14:
                    c2 = ((data[ix] & 0xf) << 12);
                    if (utfLength-- == 0 || ((data[++ix] & 0xc0) != 0x80))
                        return null;

                    c2 |= ((data[ix] & 0x3F) << 6);
                    if (utfLength-- == 0 || ((data[++ix] & 0xc0) != 0x80))
                        return null;

                    c2 |= ((data[ix] & 0x3F) << 0);
                    sb.append((char) c2);
                    break;
                default:
                    return null;
            }
            ++ix;
        }
        // result[0] gets the index just past the last decoded byte, so callers can continue
        // parsing from there.
        result[0] = ix;
        return sb.toString();
    }

    // 0 uses the service toolbar layout, 1 and 2 the search engine layout
    public static boolean checkDynamicContent(int pin, byte[] data, int len) {
        // Layout: a count byte, then for each entry two strings and two images. The whole buffer
        // must be used, so trailing bytes fail and a count of 0 passes only when len is 1.
        if (pin == 0) {
            if (len == 0)
                return false;

            int count = data[0] & 0xFF;
            int ix = 1;
            int rix;
            while (count-- > 0) {
                rix = checkUTF8(data, ix, len - ix);

                if (rix < 0)
                    return false;
                ix += rix;
                rix = checkUTF8(data, ix, len - ix);
                // The second string's span must be more than 2 bytes, not just non-negative.
                if (rix <= 2)
                    return false;
                ix += rix;

                // Check the first image
                rix = checkImage(data, ix, len - ix);
                if (rix < 0)
                    return false;

                ix += rix;

                // Check the second image
                rix = checkImage(data, ix, len - ix);
                if (rix < 0)
                    return false;

                ix += rix;
            }
            return ix == len;
        } else {
            // For each entry, a flag byte follows the two strings, and an image follows it only
            // when the flag is non-zero.
            if (pin == 1 || pin == 2) {
                if (len == 0)
                    return false;

                int count = data[0] & 0xFF;
                int ix = 1;
                int rix;
                while (count-- > 0) {
                    rix = checkUTF8(data, ix, len - ix);

                    if (rix < 0)
                        return false;
                    ix += rix;

                    rix = checkUTF8(data, ix, len - ix);
                    if (rix <= 2)
                        return false;
                    ix += rix;

                    // A flag byte must follow
                    if (ix == len)
                        return false;

                    // Check for flag
                    ++ix;

                    if (data[ix - 1] != 0) {
                        // Check for image
                        rix = checkImage(data, ix, len - ix);
                        if (rix < 0)
                            return false;

                        ix += rix;
                    }
                }
                return ix == len;
            } else {
                // Any other pin value is rejected.
                return false;
            }
        }
    }

    /**
     * Runs the same checks as checkDynamicContent with pin 1 or 2.
     */
    public static boolean checkDynamicContentPushedSearchEngines(byte[] data, int len) {
        if (len == 0)
            return false;

        int count = data[0] & 0xFF;
        int ix = 1;
        int rix;
        while (count-- > 0) {
            rix = checkUTF8(data, ix, len - ix);

            if (rix < 0)
                return false;
            ix += rix;

            rix = checkUTF8(data, ix, len - ix);
            if (rix <= 2)
                return false;
            ix += rix;

            // A flag byte must follow
            if (ix == len)
                return false;

            // Check for flag
            ++ix;

            // A zero flag means no image follows this entry.
            if (data[ix - 1] != 0) {
                // Check for image
                rix = checkImage(data, ix, len - ix);
                if (rix < 0)
                    return false;

                ix += rix;
            }
        }
        // Passes only when the entries end exactly at len.
        return ix == len;
    }

    /**
     * Runs the same checks as checkDynamicContent with pin 0.
     */
    public static boolean checkDynamicContentServiceToolbar(byte[] data, int len) {
        if (len == 0)
            return false;

        int count = data[0] & 0xFF;
        int ix = 1;
        int rix;
        while (count-- > 0) {
            rix = checkUTF8(data, ix, len - ix);

            if (rix < 0)
                return false;
            ix += rix;
            rix = checkUTF8(data, ix, len - ix);
            if (rix <= 2)
                return false;
            ix += rix;

            // Check the first image
            rix = checkImage(data, ix, len - ix);
            if (rix < 0)
                return false;

            ix += rix;

            // Check the second image
            rix = checkImage(data, ix, len - ix);
            if (rix < 0)
                return false;

            ix += rix;
        }
        // Leftover bytes after the last entry make the block invalid.
        return ix == len;
    }

    /**
     * Returns the bytes used, the 2-byte prefix plus the payload, or -1. For example, a length of
     * 100 with 101 bytes left gives 102 > 101, so the result is -1.
     */
    public static int checkImage(byte[] data, int offset, int left) {
        // Check for length
        if (left < 2)
            return -1;

        int len = readUnsignedShort(data, offset);
        if (len + 2 > left)
            return -1;

        // Check the PNG header
        if (!validPNG(data, offset + 2, len))
            return -1;
        // Callers add this to their index to reach the next field.
        return len + 2;
    }

}
