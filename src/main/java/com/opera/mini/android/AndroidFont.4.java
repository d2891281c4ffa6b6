/*
 * Holds static helpers and shared state for the client. Stored resources are revalidated against
 * the resource server. Layout blobs, UTF-8 payloads and embedded PNG references are checked byte
 * by byte. Base64 and length-prefixed UTF-8 text are encoded and decoded. Android fonts and images
 * are built, and three-slice bars are drawn. Pending stream requests are coordinated with the
 * active socket master. The stream methods all synchronize on the static lock and share
 * writeStream, currentSocketMaster and the connection-test flags, so lock must be assigned before
 * any of them runs.
 */
package com.opera.mini.android;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.text.TextPaint;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import unnamed.ClipboardListener;
import unnamed.FontHost;
import unnamed.RecordStorage;
import unnamed.StreamRequest;

public class AndroidFont
        implements
        FontAdapter, Runnable, FilenameFilter,
        FontHost, MediaScannerConnection.MediaScannerConnectionClient,
        ClipboardListener, VMCallback {
    public static FontAdapter[] fonts;
    /**
     * These images are cleared, together with layout, by dispose.
     */
    public static ImageAdapter
            brandLogo, operaLogo, emptyBar, fullBar;
    public static AndroidFont layout;
    public static AndroidFont platform;
    public static RecordStorage recordStorage;
    /**
     * Head of the singly linked list of requests that have no connection yet; nodes are chained
     * through next, and the list is read and changed only while holding lock.
     */
    public static StreamRequest writeStream;
    public static AndroidFont currentSocketMaster;
    public static boolean supportsBidiScript;
    public static boolean startupDownloadResource;
    public static boolean connectionTest;
    public static boolean connectionTestRunning;
    public static boolean startConnectionTest;
    public static int testingProxy;
    public static int connectionType;
    public static boolean initialized;
    /**
     * Monitor for all stream and connection state; synchronizing on it while it is null throws a
     * NullPointerException.
     */
    public static Object lock;

    /**
     * drawBar converts this value against each bar's width through getAbsolute to size the end
     * caps.
     */
    public static AndroidFont barEdge = new AndroidFont(10, false);

    /**
     * Accumulator that churnRandom feeds integers and byte arrays into.
     */
    public static AndroidFont randDigest = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    /**
     * Set by closeStream for socket connections in place of an immediate close; the thread waiting
     * on lock is notified so it can act on the flag.
     */
    public boolean hasClosedStream;

    /**
     * If the server is "undefined", the resource store is deleted and nothing else happens.
     * Otherwise the stored copy is kept only when its digest (record 3) and the matching
     * resource's version agree with those derived from the stored server string (record 2). A
     * mismatch deletes the store. A mismatch, an IOException or a missing record all set
     * startupDownloadResource. An IOException leaves the store in place.
     */
    public static void checkResourceAvailability() {
        if (getResourceServer().equals("undefined")) {
            recordStorage.deleteStore("resource");
        } else {
            if (recordStorage.hasRecord("resource")) {
                try {
                    String resourceServer =
                            new String(recordStorage.readRecord(
                                    "resource", 2));
                    String matchingName =
                            getMatchingResourceName();
                    String resourceDigest =
                            new String(recordStorage.readRecord(
                                    "resource", 3));
                    if (resourceDigest.equals(
                            getResourceDigest(resourceServer)) &&
                            getResourceVersion(matchingName).equals(
                                    getResourceVersion(resourceServer))) {
                        return;
                    }
                    recordStorage.deleteStore("resource");
                } catch (IOException ignored) {
                }
            }
            startupDownloadResource = true;
        }
    }

    /**
     * Accepts the blob only if every byte is accounted for. After the header comes a 2-byte group
     * count. Each group has a UTF name, a 2-byte property count and key/value UTF pairs. A 2-byte
     * count of named images follows, each with a 4-byte length and PNG bytes. The smallest valid
     * blob is 8 bytes: header, group count 0 and image count 0, which leaves p == buf.length.
     */
    public static boolean checkLayout(byte[] buf) {
        int len, count, i, j, n, p;
        final int[] read;
        Hashtable nameSet;
        String key, value;

        // layout resource header "SP10"
        if (buf.length < 6 || readInt(buf, 0) != 0x53503130)
            return false;
        count = readShort(buf, 4);
        read = new int[1];
        nameSet = new Hashtable();
        p = 4 + 2;
        for (i = 0; i < count; ++i) {
            // The group name is only checked for well-formedness; its value is not kept.
            if ((p = checkUTF(buf, p, buf.length - p)) < 0) return false;
            if (p + 2 > buf.length) return false;
            n = readShort(buf, p);
            p += 2;
            for (j = 0; j < n; ++j) {
                // read acts as an out-parameter, so read[0] holds the offset just past the string
                // that was read.
                if ((key = checkAndReadUTF(buf, p, buf.length - p, read)) == null) return false;
                p = read[0];
                if (key.equals("color")) {
                    if (checkAndReadUTF(buf,
                            p, buf.length - p, read) == null) return false;
                } else if (key.equals("vpos") ||
                        key.equals("width") || key.equals("edge")) {
                    if ((value = checkAndReadUTF(buf,
                            p, buf.length - p, read)) == null || !validLayoutValue(value)) {
                        return false;
                    }
                } else if (key.equals("bitmap") || key.equals("empty") || key.equals("full")) {
                    if ((value = checkAndReadUTF(buf, p, buf.length - p, read)) == null) return false;
                    nameSet.put(value, value);
                } else return false;
                p = read[0];
            }
        }
        // every referenced bitmap must be present as a valid PNG
        if (p + 2 > buf.length) return false;
        n = readShort(buf, p);
        p += 2;
        for (i = 0; i < n; ++i) {
            if ((key = checkAndReadUTF(buf, p, buf.length - p, read)) == null) return false;
            p = read[0];
            if (p + 4 > buf.length) return false;
            len = readInt(buf, p);
            p += 4;
            // Bounds are checked before validPNG so that a negative or oversized length can never
            // index past the buffer.
            if (len < 0 || len > buf.length - p) return false;
            if (!validPNG(buf, p, len)) return false;
            // Removing a name that was never referenced does nothing, so extra images are
            // tolerated; only missing ones cause a rejection.
            nameSet.remove(key);
            p += len;
        }
        if (nameSet.isEmpty()) {
            if (p == buf.length) return true;
            return false;
        }
        return false;
    }

    // Returns the offset just past a well-formed length-prefixed UTF string, or -1.
    public static int checkUTF(byte[] buf, int offset, int len) {
        int remain, total;

        if (len < 2) return -1;
        // The prefix counts bytes, not characters.
        remain = readUnsignedShort(buf, offset);
        total = offset + 2;
        if (len - 2 >= remain) {
            while (remain-- > 0) {
                // The top nibble of each lead byte selects the case. Values 0 to 7 are single
                // bytes, 8 to B (continuation bytes) and F are rejected, C and D start two-byte
                // sequences, and E starts three-byte ones. Four-byte sequences are therefore never
                // accepted. For example, prefix 2 with C3 A9 returns offset + 4.
                switch ((buf[total] & 0xF0) >> 4) {
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 15:
                        return -1;
                    case 12:
                    case 13:
                        // Each continuation byte also consumes remain, so a sequence cut off by
                        // the declared length returns -1.
                        if (remain-- == 0) return -1;
                        if ((buf[++total] & 0xC0) != 0x80) return -1;
                        break;
                    case 14:
                        if (remain-- == 0) return -1;
                        if ((buf[++total] & 0xC0) != 0x80) return -1;
                        if (remain-- == 0) return -1;
                        if ((buf[++total] & 0xC0) != 0x80) return -1;
                        break;
                    default:
                        break;
                }
                ++total;
            }
            return total;
        }
        return -1;
    }

    /**
     * Validates a 2-byte length-prefixed payload more strictly than checkUTF, rejecting zero bytes
     * and some overlong forms. It returns the payload length, not an end offset, or -1.
     */
    public static int checkUTF8(byte[] buf, int offset, int len) {
        int tail, guard;

        if (len < 2) return -1;
        tail = readUnsignedShort(buf, offset);
        if (tail + 2 > len) return -1;
        guard = offset + 2 + tail;
        for (offset += 2; offset < guard; ) {
            // Bytes are signed, so a positive value is ASCII 1 to 127. Comparisons against (byte)
            // casts work in the signed range, so the next test rejects 0x80 to 0xC1 (stray
            // continuation bytes and the C0/C1 leads) and 0xF5 to 0xFF.
            if (buf[offset] > 0) {
                ++offset;
                continue;
            }
            if (buf[offset] == 0) return -1;
            if (buf[offset] <= (byte) 0xC1 || buf[offset] >= (byte) 0xF5) return -1;
            if (buf[offset] <= (byte) 0xDF) {
                if (offset + 2 > guard) return -1;
                if ((buf[++offset] & 0xC0) != 0x80) return -1;
                ++offset;
            } else if (buf[offset] <= (byte) 0xEF) {
                if (offset + 3 > guard) return -1;
                if ((buf[offset + 1] & 0xC0) != 0x80 || (buf[offset + 2] & 0xC0) != 0x80) return -1;
                // A lead of E0 needs a second byte of at least A0; lower values are overlong
                // encodings.
                if ((buf[offset] & 0x0F) == 0x00 && (buf[offset + 1] & 0x3F) < 0x20) return -1;
                offset += 3;
            } else {
                if (offset + 4 > guard) return -1;
                if ((buf[offset + 1] & 0xC0) != 0x80 || (buf[offset + 2] & 0xC0) != 0x80
                        || (buf[offset + 3] & 0xC0) != 0x80) return -1;
                // A four-byte sequence passes only when the lead has bit 0x04 set, its low two
                // bits are clear, and the 0x30 bits of the second byte are clear.
                if ((buf[offset] & 0x04) == 0x00) return -1;
                if ((buf[offset] & 0x03) != 0x00 || (buf[offset + 1] & 0x30) != 0x00) return -1;
                offset += 4;
            }
        }
        return tail;
    }

    /**
     * Applies the same byte rules as checkUTF8 to bytes with no length prefix. It returns false at
     * the first rejected byte and true once the loop ends, so an empty range gives true.
     */
    public static boolean checkUTF8_2(byte[] buf, int offset, int len) {
        int end;

        for (end = offset + len; offset < len; ) {
            if (buf[offset] > 0) {
                ++offset;
                continue;
            }
            if (buf[offset] == 0) return false;
            if (buf[offset] <= (byte) 0xC1 || buf[offset] >= (byte) 0xF5) return false;
            if (buf[offset] <= (byte) 0xDF) {
                if (offset + 1 + 1 > end) return false;
                if ((buf[++offset] & 0xC0) == 0x80) {
                    offset++;
                    continue;
                }
                return false;
            }
            if (buf[offset] <= (byte) 0xEF) {
                if (offset + 1 + 2 > end) return false;
                if ((buf[offset + 1] & 0xC0) == 0x80 && (buf[offset + 2] & 0xC0) == 0x80) {
                    if ((buf[offset] & 0x0F) != 0x00 || (buf[offset + 1] & 0x3F) >= 0x20) {
                        offset += 3;
                        continue;
                    }
                }
                return false;
            }
            if (offset + 1 + 3 <= end && (buf[offset + 1] & 0xC0) == 0x80 && (buf[offset + 2] & 0xC0) == 0x80 && (buf[offset + 3] & 0xC0) == 0x80) {
                if ((buf[offset] & 0x04) == 0x00) return false;
                if ((buf[offset] & 0x03) == 0x00 && (buf[offset + 1] & 0x30) == 0x00) {
                    offset += 4;
                    continue;
                }
            }
            return false;
        }
        return true;
    }

    public static void churnRandom(int i) {
        // Every value passes into randDigest, so its state depends on the whole sequence of calls.
        randDigest.update(i);
    }

    public static void churnRandom(byte[] data) {
        randDigest.update(data, 0, data.length);
    }

    public static void churnRandomTime() {
        // Only the low 32 bits of the millisecond clock are fed in.
        churnRandom((int) System.currentTimeMillis());
    }

    /**
     * When min exceeds max, min wins. For example, clamp(15, 0, 10) gives 10 and clamp(5, 10, 0)
     * gives 10.
     */
    public static int clamp(int i, int min, int max) {
        return Math.max(Math.min(i, max), min);
    }

    /**
     * Any failure while closing is swallowed, so callers inside lock never see an exception from
     * here.
     */
    static public void closeCurrentSocketMaster() {
        try {
            if (currentSocketMaster != null)
                currentSocketMaster.close(false);
        } catch (Throwable ignored) {
        }
    }

    static public void closeFile(AndroidFont con) {
        try {
            con.close();
        } catch (Throwable ignored) {
        }
    }

    static public void closeInputStream(InputStream is) {
        try {
            is.close();
        } catch (Throwable ignored) {
        }
    }

    static public void closeOutputStream(OutputStream os) {
        try {
            os.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Requests that are already aborted are skipped, so repeated calls are harmless. A request
     * bound to a socket connection is marked and the waiting thread is woken. bitBuf records
     * whether the close came from the main thread (7) or another thread (6). Other connections are
     * closed at once, and an unbound request is removed from the pending list; unlink returns the
     * new head.
     */
    static public void closeStream(final StreamRequest op, boolean fromMainThread) {
        synchronized (lock) {
            AndroidFont con;

            if (!op.aborted) {
                op.abort(0);
                con = op.font;
                if (con != null) {
                    if (isSocketConnection()) {
                        con.hasClosedStream = true;
                        op.bitBuf = fromMainThread ? 7 : 6;
                        mutexNotify(lock);
                    } else {
                        con.close(false);
                    }
                } else if (writeStream != null) {
                    writeStream = writeStream.unlink(op);
                }
            }
        }
    }

    /**
     * Aborts every pending request with the given reason and leaves writeStream null.
     */
    static public void closeUnconnectedStreams(final int reason) {
        synchronized (lock) {
            while (writeStream != null) {
                writeStream.abort(reason);
                writeStream = writeStream.next;
            }
        }
    }

    /**
     * Compares two multiword values by their significant words. A differing word count returns the
     * count difference. Otherwise the first differing word, or the last word, is compared
     * unsigned. The difference is shifted right 63, giving -1 when the first value's word is
     * smaller and 0 otherwise. For example, {5} versus {7} gives -1 and {7} versus {5} gives 0.
     */
    public static int compareTo(int v1, int[] o1, int v2, int[] o2) {
        int p1 = o1.length - intLength(v1, o1);
        int p2 = o2.length - intLength(v2, o2);
        if (o1.length - p1 != o2.length - p2)
            return o1.length - p1 - (o2.length - p2);
        while (p1 < o1.length - 1)
            if (o1[p1] != o2[p2]) break;
            else {
                ++p1;
                ++p2;
            }
        return (int) ((o1[p1] & 0xFFFFFFFFL) - (o2[p2] & 0xFFFFFFFFL) >> 63);
    }

    /**
     * Nothing happens while a connection test is running. An existing socket master is only woken.
     * A new one is created for a requested test or when requests are pending.
     */
    static public void connectPendingRequest() {
        synchronized (lock) {
            if (!connectionTestRunning) {
                if (currentSocketMaster != null) {
                    mutexNotify(lock);
                } else if (connectionTest) {
                    startConnectionTest = true;
                    platform.createSocketMaster();
                } else if (writeStream != null)
                    platform.createSocketMaster();
            }
        }
    }

    static public String constructURL(String path) {
        if (path == null)
            return null;
        if (!path.startsWith("file://", 0)) {
            if (!path.startsWith("/", 0))
                path = "/" + path;
            path = "file://" + path;
        }
        return path;
    }

    /**
     * Type 32 selects monospace and every other type the default face. Style 1 is bold, 2 italic
     * and 4 underlined at normal weight (case 4 falls through to default). Styles are not
     * combined, so 3 renders normal.
     */
    public static AndroidFont createFont(int type, int style, int size) {
        AndroidFont font;
        TextPaint pf;
        Typeface tf;
        int flag;

        pf = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        if (type == 32) {
            tf = Typeface.MONOSPACE;
        } else {
            tf = Typeface.DEFAULT;
        }
        switch (style) {
            case 1:
                flag = Typeface.BOLD;
                break;
            case 2:
                flag = Typeface.ITALIC;
                break;
            case 4:
                pf.setUnderlineText(true);
            default:
                flag = Typeface.NORMAL;
        }

        pf.setTypeface(Typeface.create(tf, flag));
        pf.setTextSize(size);
        font = new AndroidFont(pf);
        return font;
    }

    public static ImageAdapter createImage(int w, int h) {
        return new AndroidImage(w, h);
    }

    public static ImageAdapter createImage(Bitmap bmp) {
        int[] pixels;

        // The pixels are copied row by row with a stride equal to the bitmap width, giving one int
        // per pixel.
        pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return new AndroidImage(pixels, bmp.getWidth(), bmp.getHeight(), true);
    }

    static public boolean debug() {
        return false;
    }

    /**
     * Decodes standard base64. Decoding stops at the first '=', and any other character outside
     * the alphabet, whitespace included, returns null. The output is sized to three quarters of
     * the input and trimmed to the bytes produced. For example, "TWE=" yields 77 and 97 ("Ma"),
     * two bytes.
     */
    public static byte[] decode(String data) {
        int buffer, limit, j, i;
        byte[] bytes;
        char ch;

        bytes = new byte[(data.length() * 3) >> 2];
        buffer = limit = j = 0;
        for (i = 0; i < data.length(); ++i) {
            ch = data.charAt(i);
            buffer = (buffer << 6);
            limit += 6;
            if (ch >= 'A' && ch <= 'Z') {
                buffer |= (ch - 'A');
            } else if (ch >= 'a' && ch <= 'z') {
                buffer |= (26 + (ch - 'a'));
            } else if (ch >= '0' && ch <= '9') {
                buffer |= (52 + (ch - '0'));
            } else if (ch == '+') {
                buffer |= 62;
            } else if (ch == '/') {
                buffer |= 63;
            } else if (ch == '=') {
                break;
            } else return null;

            if (limit >= 8) {
                bytes[j] = (byte) (buffer >> (limit - 8));
                // The XOR clears the bits just emitted. Higher bits left set by sign extension are
                // dropped later by the byte cast, since each extraction keeps only the low 8 bits.
                buffer ^= (bytes[j] << (limit - 8));
                limit -= 8;
                ++j;
            }
        }
        if (j != bytes.length) {
            byte[] dBytes;

            dBytes = new byte[j];
            System.arraycopy(bytes, 0, dBytes, 0, j);
            bytes = dBytes;
        }
        return bytes;
    }

    /**
     * Failures, including a record that does not exist, are ignored.
     */
    public static void deleteCodePatch() {
        try {
            recordStorage.deleteRecord(
                    rmsGetMappedRMS(10),
                    rmsGetMappedID(10, "code.patch"));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each deletion catches its own failures, so one failing does not stop the others.
     */
    static public void deleteExtensions() {
        deleteCodePatch();
        deleteResourcePatch();
        try {
            recordStorage.deleteRecord(
                    rmsGetMappedRMS(10), rmsGetMappedID(10, "list"));
        } catch (Throwable ignored) {
        }
    }

    public static void deleteResourcePatch() {
        try {
            recordStorage.deleteRecord(rmsGetMappedRMS(10),
                    rmsGetMappedID(10, "resource.patch"));
        } catch (Throwable e) {
        }
    }

    public static void detectBiDiSupport() {
        // sample Hebrew letters
        final char[] s1 = {(char) 0x05E0, (char) 0x05E1, (char) 0x05E2};
        // The second probe runs only if the first reports no support.
        supportsBidiScript = probeBiDiSupport();
        if (!supportsBidiScript) {
            // sample Arabic letters
            final char[] s2 = {(char) 0x0628, (char) 0x062A, (char) 0x062B};
            supportsBidiScript = probeBiDiSupport();
        }
    }

    /**
     * Always reports support.
     */
    public static boolean probeBiDiSupport() {
        return true;
    }

    public static void dispose() {
        // Does nothing until initialized is set again, so repeated calls are harmless.
        if (initialized) {
            brandLogo =
                    operaLogo = emptyBar = fullBar = null;
            layout = null;
            initialized = false;
        }
    }

    /**
     * Draws the bar as three slices. The left and right caps are copied as-is, and the middle is
     * tiled across the remaining width. The bar is centred vertically when the target area is
     * taller. For example, a bar 30 wide drawn 100 wide, with barEdge yielding 12, gives end =
     * min(10, 50, 12) = 10. Source columns 0 to 10 land at x, columns 20 to 30 at x+90, and
     * columns 10 to 20 are tiled over 80 pixels from x+10.
     */
    static public void drawBar(GraphicsAdapter ga, ImageAdapter bar, int x, int y, int width, int height) {
        int end;

        if (height > bar.getHeight())
            y += (height - bar.getHeight()) >> 1;
        end = Math.min(bar.getWidth() / 3, Math.min(width >> 1, barEdge.getAbsolute(bar.getWidth())));
        ga.drawRegion(bar, 0, 0,
                end, bar.getHeight(), x, y);
        ga.drawRegion(bar, bar.getWidth() - end, 0,
                end, bar.getHeight(), x + width - end, y);
        ga.drawImageRegionTiled(bar, end, 0,
                bar.getWidth() - (end << 1), bar.getHeight(),
                x + end, y, width - (end << 1), bar.getHeight());
    }

    static public void drawChars(GraphicsAdapter ga, int x, char[] image, int pos,
                                 int len, int size, int fontColor, int font) {
        // fonts[x] supplies both the font and a top offset; that offset is added to the fontColor
        // argument before the call.
        ga.drawChars(
                image, pos, len, size, fontColor + fonts[x].getTopOffset(), fonts[x], font);
    }

    public static void enableConnectionTest(int type) {
        // Closing the current socket master makes the next connectPendingRequest start the test.
        synchronized (lock) {
            connectionType = type;
            connectionTest = true;
            testingProxy = -1;
            closeCurrentSocketMaster();
        }
    }

    /**
     * p is the unpadded character count: 1 byte gives 2, 2 give 3, 3 give 4. Each 6-bit group is
     * assembled bit by bit, reading bits past len as zero, and '=' pads the output to a multiple
     * of 4. For example, the single byte 0x4D gives "TQ==".
     */
    public static String encode(byte[] buf, int len) {
        int p, i, s, b, bit;
        byte[] encb;

        p = (4 * len + 2) / 3;
        encb = new byte[p + ((4 - (p % 4)) % 4)];
        for (i = 0; i < p; ++i) {
            for (s = b = 0; b < 6; ++b) {
                bit = i * 6 + b;
                s <<= 1;
                s |= ((bit >> 3) < len ? buf[bit >> 3] :
                        (byte) 0) >> (7 - (bit % 8)) & 1;
            }
            encb[i] = (byte) (s < 26 ? 'A' + s :
                    s < 52 ? 'a' + (s - 26) :
                            s < 62 ? '0' + (s - 52) :
                                    s < 63 ? '+' : '/');
        }
        for (i = 0; i < encb.length - p; ++i)
            encb[p + i] = '=';
        return new String(encb);
    }

    /**
     * Writes one to three bytes and returns the count, so buf needs up to 3 free bytes at offset.
     * For example, 0xE9 becomes C3 A9 and the call returns 2.
     */
    public static int encodeUTF8(int c, byte[] buf, int offset) {
        int i;

        if (c <= 0x007F) {
            buf[offset] = (byte) c;
            i = 1;
        } else if (c <= 0x07FF) {
            buf[offset + 0] = (byte) (0xC0 | c >> 6);
            buf[offset + 1] = (byte) (0x80 | c & 0x3F);
            i = 2;
        } else {
            buf[offset + 0] = (byte) (0xE0 | c >> 12);
            buf[offset + 1] = (byte) (0x80 | c >> 6 & 0x3F);
            buf[offset + 2] = (byte) (0x80 | c & 0x3F);
            i = 3;
        }
        return i;
    }

    /**
     * Encodes each UTF-16 char on its own, so a surrogate pair becomes two three-byte sequences.
     * Bytes are written from offset + 2, and the byte count is then stored in the two prefix
     * bytes. The return value excludes the prefix, and buf needs up to 2 + 3 × length bytes. For
     * example, "é" writes prefix 2 and then C3 A9, and returns 2.
     */
    static public int encodeUTF8(final String uc, byte[] buf, int offset) {
        int i, p, c;

        p = 0;
        for (i = 0; i < uc.length(); ++i) {
            c = uc.charAt(i);
            p += encodeUTF8(c, buf, offset + p + 2);
        }
        writeShort(p, buf, offset);
        return p;
    }
}
