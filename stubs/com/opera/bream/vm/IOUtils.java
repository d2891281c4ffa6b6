/*
 * Stand-in, not the engine: the VM library's UTF-8 helpers that the platform calls.
 */
package com.opera.bream.vm;

public final class IOUtils {
    private IOUtils() {
    }

    /** Byte length (1 to 4) of the UTF-8 sequence that starts with lead. */
    public static int getUTF8CharLength(int lead) {
        lead &= 0xFF;
        return lead < 0xC0 ? 1 : lead < 0xE0 ? 2 : lead < 0xF0 ? 3 : 4;
    }

    /** Code point of the UTF-8 sequence at off. */
    public static int decodeUTF8(byte[] data, int off) {
        int n = getUTF8CharLength(data[off]);
        if (n == 1) {
            return data[off] & 0xFF;
        }
        int c = data[off] & (0xFF >> (n + 1));
        for (int i = 1; i < n && off + i < data.length; i++) {
            c = (c << 6) | (data[off + i] & 0x3F);
        }
        return c;
    }

    /** Decodes byteLen UTF-8 bytes into UTF-16 chars at dst[dstOff]; returns the chars written. */
    public static int decodeUTF8(byte[] src, int srcOff, char[] dst, int dstOff, int byteLen) {
        int end = srcOff + byteLen, d = dstOff;
        while (srcOff < end) {
            int c = decodeUTF8(src, srcOff);
            srcOff += getUTF8CharLength(src[srcOff]);
            if (c > 0xFFFF) {
                dst[d++] = Character.highSurrogate(c);
                dst[d++] = Character.lowSurrogate(c);
            } else {
                dst[d++] = (char) c;
            }
        }
        return d - dstOff;
    }
}
