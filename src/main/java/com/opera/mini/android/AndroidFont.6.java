package com.opera.mini.android;

import android.media.MediaScannerConnection;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;
import com.opera.bream.vm.IOUtils;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import unnamed.AndroidSetup;
import unnamed.ClipboardListener;
import unnamed.FontHost;
import unnamed.InflateStream;
import unnamed.KeyboardReceiver;
import unnamed.MainActivity;
import unnamed.RecordStore;

/**
 * Android support functions.
 */
public class AndroidFont implements
        FontAdapter, Runnable, FilenameFilter,
        FontHost,
        MediaScannerConnection.MediaScannerConnectionClient,
        ClipboardListener,
        VMCallback {

    /**
     * Height of the progress bar.
     */
    public static int barH;

    /**
     * Brand logo image.
     */
    public static ImageAdapter brandLogo;

    public static int checksum;

    public static EditView currentEditView;

    public static int currentProxy;

    /**
     * Empty progress bar image.
     */
    public static ImageAdapter emptyBar;

    public static boolean eulaAgreed;

    public static FontAdapter font;

    /**
     * Reference to the system fonts.
     */
    public static FontAdapter[] fonts;

    /**
     * Full progress bar image.
     */
    public static ImageAdapter fullBar;

    /**
     * Initialization done.
     */
    public static boolean initialized;

    public static AndroidFont instance;

    public static short[] jay_cb_to_b;
    public static short[] jay_clamp_data;
    public static short[] jay_cr_to_r;
    public static int[] jaypeg_idft_const;
    public static int[] jaypeg_zigzag;

    public static long keyExpire;

    public static ResultReceiver keyboardReopener;

    /**
     * Color of the progress label.
     */
    public static int labelColor;

    /**
     * Splash screen layout read from the record store.
     */
    public static AndroidFont layout;

    public static boolean limitedVideoMemoryAvailable;

    /**
     * Opera logo image.
     */
    public static ImageAdapter operaLogo;

    public static AndroidFont platform;

    /** Counter fed into churnRandom. */
    public static int randCounter;

    public static RecordStore recordStorage;

    /**
     * Background color of the splash screen.
     */
    public static int backgroundColor = 16777215;

    /**
     * Brand logo vertical position.
     */
    public static AndroidFont brandLogoVpos = new AndroidFont(40, true);

    /**
     * Opera logo vertical position.
     */
    public static AndroidFont operaLogoVpos = new AndroidFont(15, false);

    /**
     * Progress bar layout values.
     */
    public static AndroidFont barEdge = new AndroidFont(10, false);
    public static AndroidFont barVpos = new AndroidFont(80, true);
    public static AndroidFont barWidth = new AndroidFont(180, false);

    /**
     * Label vertical position.
     */
    public static AndroidFont labelVpos = new AndroidFont(15, false);

    /**
     * Resource index of the optimum skin.
     */
    public static int skinResIndex = -1;

    public static boolean hasNativeJPEGDecoder = true;

    /** Recently computed hash of entropy sources */
    public static AndroidFont randDigest = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0);

    public static int lastGuessedWidth;
    public static int lastGuessedHeight;

    public static String[] PROXY_URLS;

    /** Cookie mixed into the random seed. */
    public static byte[] mtlsCookie;

    public AndroidFont clientWriteKey;

    public int lastSelectItemCount;

    /**
     * Mixes fresh entropy into the seed and returns a generator seeded from it.
     */
    public static synchronized AndroidFont getSecureRandom(byte[] seed) {
        churnRandom(randCounter++);
        randDigest.doFinal(seed);
        randDigest.update(seed, 0, 32);
        AndroidFont rand = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0);
        rand.setSecret(seed, 0);
        rand.setSeed(mtlsCookie, mtlsCookie.length);
        rand.next(seed, 0);
        return rand;
    }

    public static int getSkinResolutionIndex() {
        if (skinResIndex == -1) {
            int size = Math.min(AndroidSetup.displayMetrics.widthPixels,
                    AndroidSetup.displayMetrics.heightPixels);
            if (size < 300 || limitedVideoMemoryAvailable) {
                skinResIndex = 0;
            } else if (size < 440) {
                skinResIndex = 1;
            } else {
                skinResIndex = 2;
            }
        }
        return skinResIndex;
    }

    /**
     * Returns the hex encoded digest of the stream's content, or null on a read error.
     */
    public static String getStreamDigest(InputStream stream) {
        AndroidFont digest = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0);
        byte[] buffer = new byte[256];
        try {
            while (true) {
                int read = stream.read(buffer);
                if (read < 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            return null;
        }
        byte[] hash = new byte[32];
        digest.doFinal(hash);
        return byteArrayToHexString(hash, hash.length);
    }

    public static int getStringWidth(int fontIndex, String s) {
        return fonts[fontIndex].stringWidth(s);
    }

    /**
     * Reads a system property and feeds its value into the random digest.
     */
    public static String getSystemProperty(String key) {
        String property = System.getProperty(key);
        if (property != null) {
            byte[] bytes = property.getBytes();
            randDigest.update(bytes, 0, bytes.length);
        }
        return property;
    }

    public static int getUTF8CodePointLength(int codePoint) {
        return codePoint <= 127 ? 1 : codePoint <= 2047 ? 2 : 3;
    }

    public static int getUTF8Size(String s) {
        int i = 0;
        int size = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c >= '\u0001' && c <= '\u007f') {
                size++;
                i++;
                continue;
            }
            if (c > '\u07ff') {
                size += 3;
                i++;
                continue;
            }
            size += 2;
            i++;
        }
        return size;
    }

    public static int getUTF8Size(char[] chars, int offset, int length) {
        int size = 0;
        for (int i = 0; i < length; i++) {
            char c = chars[offset + i];
            size += c <= '\u007f' ? 1 : c <= '\u07ff' ? 2 : 3;
        }
        return size;
    }

    public static String getUTF8String(byte[] data, int offset) {
        int length = readUnsignedShort(data, offset);
        int start = offset + 2;
        return getUTF8String(data, start, length + start);
    }

    public static String getUTF8String(byte[] data, int start, int end) {
        StringBuffer buffer = new StringBuffer(end - start);
        for (; start < end; start += IOUtils.getUTF8CharLength(data[start])) {
            int codePoint = IOUtils.decodeUTF8(data, start);
            if (codePoint <= 65535) {
                buffer.append((char) codePoint);
            } else {
                // encode as a surrogate pair
                buffer.append((char) (0xd800 | codePoint - 65536 >> 10));
                buffer.append((char) (codePoint & 0x3ff | 0xdc00));
            }
        }
        return buffer.toString();
    }

    public static long getValue(byte[] data, int length, boolean unsigned) {
        long value = 0L;
        for (int i = 0; i < length; i++) {
            value = value << 8 | data[i + 0] & 0xff;
        }
        if (!unsigned) {
            // sign extend to the given byte length
            switch (length) {
                case 1:
                    value = (byte) (int) value;
                    break;
                case 2:
                    value = (short) (int) value;
                    break;
                case 3:
                    value = -((value ^ -1) + 1L & 0xffffffL);
                    break;
                case 4:
                    value = (int) value;
                    break;
                default:
                    value = -1;
                    break;
            }
        }
        return value;
    }

    public static void guessImageSize(byte[] imageBuffer, int offset, int length, int scale,
                                      int targetHeight, int targetWidth, int[] result) {
        boolean fixupNeeded = targetHeight != -1 && targetWidth != -1;
        if (length >= 4 && imageBuffer[offset] == 'R' || imageBuffer[offset] == 'C'
                || imageBuffer[offset] == 'X') {
            if (imageBuffer[offset] == 'X') {
                result[0] = imageBuffer[offset + 1] << 3
                        | (imageBuffer[offset + 2] >>> 5 & 7) * ((imageBuffer[offset + 2] & 0x1f) << 6)
                        | imageBuffer[offset + 3] >>> 2 & 0x3f;
            } else {
                result[0] = imageBuffer[offset + 1] * imageBuffer[offset + 2];
            }
            result[1] = result[2] = result[0];
            lastGuessedWidth = 0;
            lastGuessedHeight = 0;
        } else {
            int imageHeight;
            int imageWidth;
            int thumbReduction;
            if (length >= 23 && imageBuffer[offset] == -119) {
                imageWidth = readInt(imageBuffer, offset + 16);
                imageHeight = readInt(imageBuffer, offset + 20);
                thumbReduction = 0;
            } else if (imageBuffer[offset] == -1 && imageBuffer[offset + 1] == -40) {
                // walk the JPEG markers up to the SOF0/SOF2 frame header
                int i = 2;
                while (true) {
                    if (i < length && imageBuffer[offset + i] == -1) {
                        i++;
                        if (imageBuffer[offset + i] == -1) {
                            continue;
                        }
                        if (imageBuffer[offset + i] != 0) {
                            if (imageBuffer[offset + i] != 1
                                    && (imageBuffer[offset + i] < -48 || imageBuffer[offset + i] > -41)) {
                                if (imageBuffer[offset + i] != -64 && imageBuffer[offset + i] != -62) {
                                    // skip the marker segment
                                    i++;
                                    i += readUnsignedShort(imageBuffer, offset + i);
                                    continue;
                                }
                                imageWidth = readUnsignedShort(imageBuffer, offset + i + 6);
                                imageHeight = readUnsignedShort(imageBuffer, i + offset + 4);
                                break;
                            }
                            i++;
                            continue;
                        }
                    }
                    imageHeight = 0;
                    imageWidth = 0;
                    break;
                }
                int outRatio;
                if (fixupNeeded) {
                    outRatio = targetWidth * 256 / imageWidth;
                } else {
                    outRatio = scale;
                }
                if (!hasNativeJPEGDecoder && outRatio < 256) {
                    // halve the reduction until it fits the ratio
                    for (thumbReduction = 8; 256 / thumbReduction <= outRatio; thumbReduction >>= 1) {}
                } else {
                    thumbReduction = 0;
                }
            } else {
                thumbReduction = 0;
                imageHeight = 0;
                imageWidth = 0;
            }
            lastGuessedWidth = targetWidth;
            lastGuessedHeight = targetHeight;
            result[1] = targetWidth * targetHeight;
            if (scale != 256) {
                result[0] = ((targetWidth * scale - 1 >> 8) + 1) * ((targetHeight * scale - 1 >> 8) + 1);
                if (thumbReduction > 0) {
                    int scaledSize = result[0];
                    result[2] = imageHeight * imageWidth / thumbReduction + scaledSize;
                } else {
                    result[2] = result[0] + result[1];
                }
            } else {
                result[0] = result[2] = result[1];
            }
        }
    }

    public static void guessImageSize(byte[] imageBuffer, int offset, int length, int[] result) {
        if (length >= 4 && imageBuffer[offset] == 'R' || imageBuffer[offset] == 'C'
                || imageBuffer[offset] == 'X') {
            if (imageBuffer[offset] == 'X') {
                result[0] = imageBuffer[offset + 1] << 3
                        | (imageBuffer[offset + 2] >>> 5 & 7) * ((imageBuffer[offset + 2] & 0x1f) << 6)
                        | imageBuffer[offset + 3] >>> 2 & 0x3f;
            } else {
                result[0] = imageBuffer[offset + 1] * imageBuffer[offset + 2];
            }
            result[1] = result[2] = result[0];
            lastGuessedWidth = 0;
            lastGuessedHeight = 0;
        } else {
            int imageWidth;
            int imageHeight;
            if (length >= 23 && imageBuffer[offset] == -119) {
                imageWidth = readInt(imageBuffer, offset + 16);
                imageHeight = readInt(imageBuffer, offset + 20);
            } else if (imageBuffer[offset] == -1 && imageBuffer[offset + 1] == -40) {
                // walk the JPEG markers up to the SOF0/SOF2 frame header
                int i = 2;
                while (true) {
                    if (i < length && imageBuffer[offset + i] == -1) {
                        i++;
                        if (imageBuffer[offset + i] == -1) {
                            continue;
                        }
                        if (imageBuffer[offset + i] != 0) {
                            if (imageBuffer[offset + i] != 1
                                    && (imageBuffer[offset + i] < -48 || imageBuffer[offset + i] > -41)) {
                                if (imageBuffer[offset + i] != -64 && imageBuffer[offset + i] != -62) {
                                    // skip the marker segment
                                    i++;
                                    i += readUnsignedShort(imageBuffer, offset + i);
                                    continue;
                                }
                                imageWidth = readUnsignedShort(imageBuffer, offset + i + 6);
                                imageHeight = readUnsignedShort(imageBuffer, i + offset + 4);
                                break;
                            }
                            i++;
                            continue;
                        }
                    }
                    imageHeight = 0;
                    imageWidth = 0;
                    break;
                }
                if (!hasNativeJPEGDecoder) {}
            } else {
                imageHeight = 0;
                imageWidth = 0;
            }
            result[1] = imageWidth * imageHeight;
            lastGuessedWidth = imageWidth;
            lastGuessedHeight = imageHeight;
            result[0] = result[2] = result[1];
        }
    }

    public static byte[] hexStringToByteArray(String s) {
        byte[] bytes = new byte[s.length() >> 1];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static void hideAndShowKeyboard() {
        if (currentEditView != null) {
            if (keyboardReopener == null) {
                keyboardReopener = new KeyboardReceiver(
                        MiniView.instance.getHandler(), 0);
            }
            ((InputMethodManager) MainActivity.instance.getSystemService("input_method"))
                    .hideSoftInputFromWindow(currentEditView.getWindowToken(), 0,
                            keyboardReopener);
        }
    }

    /**
     * Returns true if full quality image has just been loaded.
     *
     * @return true if full quality image is loaded
     */
    public static boolean imageIsLoaded() {
        return true;
    }

    public static boolean imageIsLoadedInFullQuality() {
        return true;
    }

    /**
     * Loads the JPEG decoder tables, stored as deltas, from the "/t" resource.
     */
    public static synchronized void initJayTables() {
        if (AndroidFont.jay_clamp_data == null) {
            DataInputStream input = null;
            try {
                DataInputStream tableInput = new DataInputStream(
                        getResourceStream("/t"));
                lookupIndexPosition(1, tableInput);
                input = tableInput;
                AndroidFont.jay_clamp_data = new short[768];
                AndroidFont.jay_cr_to_r = new short[256];
                AndroidFont.jay_cb_to_b = new short[256];
                AndroidFont.jaypeg_zigzag = new int[64];
                AndroidFont.jaypeg_idft_const = new int[64];
                short accu = 0;
                for (int i = 0; i < AndroidFont.jay_clamp_data.length; i++) {
                    accu += input.readShort();
                    AndroidFont.jay_clamp_data[i] = accu;
                }
                accu = 0;
                for (int i = 0; i < AndroidFont.jay_cr_to_r.length; i++) {
                    accu += input.readShort();
                    AndroidFont.jay_cr_to_r[i] = accu;
                }
                accu = 0;
                for (int i = 0; i < AndroidFont.jay_cb_to_b.length; i++) {
                    accu += input.readShort();
                    AndroidFont.jay_cb_to_b[i] = accu;
                }
                accu = 0;
                for (int i = 0; i < AndroidFont.jaypeg_zigzag.length; i++) {
                    accu += input.readShort();
                    AndroidFont.jaypeg_zigzag[i] = accu;
                }
                accu = 0;
                for (int i = 0; i < AndroidFont.jaypeg_idft_const.length; i++) {
                    accu += input.readShort();
                    AndroidFont.jaypeg_idft_const[i] = accu;
                }
            } catch (Throwable t) {
                // Table initialization failed
            }
            closeInputStream(input);
        }
    }

    public static void initSplash() {
        if (!initialized) {
            try {
                if (recordStorage.exists("splash")) {
                    byte[] data = recordStorage.readRecord("splash", 1);
                    if (data != null) {
                        checksum = readInt(data, 0);
                    }
                    data = recordStorage.readRecord("splash", 2);
                    if (data != null) {
                        layout = new AndroidFont(new DataInputStream(
                                new ByteArrayInputStream(data)));
                    }
                }
            } catch (Throwable t) {
                // probably no file to open
            }
            try {
                if (layout != null) {
                    backgroundColor = layout.getHexValue("background", "color", backgroundColor);

                    brandLogo = layout.getBitmap("brand-logo", "bitmap");
                    brandLogoVpos = layout.getLayoutValue("brand-logo", "vpos", brandLogoVpos);

                    operaLogo = layout.getBitmap("opera-logo", "bitmap");
                    operaLogoVpos = layout.getLayoutValue("opera-logo", "vpos", operaLogoVpos);

                    barVpos = layout.getLayoutValue("progress-bar", "vpos", barVpos);
                    barWidth = layout.getLayoutValue("progress-bar", "width", barWidth);
                    barEdge = layout.getLayoutValue("progress-bar", "edge", barEdge);

                    emptyBar = layout.getBitmap("progress-bar", "empty");
                    fullBar = layout.getBitmap("progress-bar", "full");

                    labelVpos = layout.getLayoutValue("progress-label", "vpos", labelVpos);
                    labelColor = layout.getHexValue("progress-label", "color", labelColor);
                }
                if (operaLogo == null) {
                    operaLogo = getResourceImage(32770);
                }
                if (emptyBar == null) {
                    emptyBar = getResourceImage(32771);
                }
                if (fullBar == null) {
                    fullBar = getResourceImage(32772);
                }
            } catch (Throwable t) {
                // No splash data available.
            }
            font = platform.getFontAdapterCreator().getSystemFont(64, 0, 8);

            final int emptyBarH = emptyBar.getHeight();
            final int fullBarH = fullBar.getHeight();
            barH = Math.max(emptyBarH, fullBarH);

            initialized = true;
        }
    }

    /**
     * Inserts an entry into the vector, ordered case-insensitively by its third element.
     */
    public static void insertSorted(Vector vector, Object entry) {
        String key = ((String) ((Object[]) entry)[2]).toLowerCase();
        int i = vector.size() - 1;
        if (i >= 0 && key.compareTo(((String) ((Object[]) vector.lastElement())[2]).toLowerCase()) < 0) {
            for (; i > 0 && key.compareTo(((String) ((Object[]) vector.elementAt(i - 1))[2]).toLowerCase()) < 0; i--) {}
            vector.insertElementAt(entry, i);
        } else {
            vector.addElement(entry);
        }
    }

    /**
     * Returns the number of ints from the first non-zero one to the end of the array.
     */
    public static int intLength(int start, int[] value) {
        while (value[start] == 0) {
            start++;
            if (start == value.length) {
                return 0;
            }
        }
        return value.length - start;
    }

    public static boolean intersects(int x, int y, int width, int height,
                                     int x1, int y1, int width1, int height1) {
        return x < x1 + width1 && x + width > x1 && y < y1 + height1 && y + height > y1;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isKeyExpired() {
        if (eulaAgreed) {
            return keyExpire < System.currentTimeMillis() ||
                    keyExpire - 1814400000L >
                            System.currentTimeMillis();
        } else {
            return false;
        }
    }

    public static boolean isLineTerminator(char c) {
        return c == '\n' || c == '\r' || c == '\u0085' || c == '\u000C'
                || c == '\u2028' || c == '\u2029';
    }

    public static boolean isRemovable() {
        return true;
    }

    public static boolean isSocketConnection() {
        return PROXY_URLS [currentProxy] .startsWith("socket://");
    }

    public static boolean isStartOfSurrogatePair(char c) {
        return (c & 0xf800) == 0xd800;
    }

    public static boolean isSupported() {
        return false;
    }

    public static int jayConstMul(int a, int b) {
        return (a >> 8) * b;
    }

    public static void lockVM() {
        instance.lockVMInstance();
    }

    /**
     * Positions the stream at the indexed entry and returns its length.
     */
    public static int lookupIndexPosition(int index, DataInputStream stream) throws IOException {
        performExactSkip(stream, (index & 0x7fff) * 4);
        int start = stream.readInt();
        int length = stream.readInt() + 4 - start;
        performExactSkip(stream, start);
        return length;
    }

    public static AndroidFont maximum(AndroidFont first, AndroidFont second) {
        return minimum(first, second) != first ? first : second;
    }

    public static AndroidFont minimum(AndroidFont first, AndroidFont second) {
        return first.notSet() ? first
                : second.notSet() ? second
                : first.clientWriteKey.getDataPos() < second.clientWriteKey.getDataPos() ? first
                : first.clientWriteKey.getDataPos() > second.clientWriteKey.getDataPos() ? second
                : first.lastSelectItemCount <= second.lastSelectItemCount ? first : second;
    }

    /**
     * Computes base^3 mod modulus.
     */
    public static int[] modPow3(int[] base, int[] modulus) {
        int[] result = new int[modulus.length];
        int[] product = new int[modulus.length << 1];
        multiply(product, base, base);
        remainder(product, modulus);
        System.arraycopy(product, product.length - result.length, result, 0, result.length);
        for (int i = 0; i < product.length; i++) {
            product[i] = 0;
        }
        multiply(product, result, base);
        remainder(product, modulus);
        System.arraycopy(product, product.length - result.length, result, 0, result.length);
        return result;
    }

    public static int[] multiply(int[] b, int[] i, int[] a) {
        // b += 0xffffffff&i[k]*0xffffffff&a[j]
        for (int j = a.length - 1; j >= 0; j--) {
            long _a = 0xffffffffL & a[j];
            long c = 0;
            for (int k = i.length - 1; k >= 0; k--) {
                 c += (0xffffffffL & i[k]) * _a + (0xffffffffL & b[j + k + 1]);
                 b[j + k + 1] = (int) c;
                 c >>>= 32;
            }
            b[j] = (int) c;
        }
        return b;
    }

    public static void mutexNotify(Object mutex) {
        synchronized (mutex) {
            mutex.notifyAll();
        }
    }

    public static void mutexWait(Object mutex, int timeout) {
        synchronized (mutex) {
            try {
                mutex.wait(timeout);
            } catch (InterruptedException e) {}
        }
    }

    public static boolean nextTextNodeAlsoWithin(AndroidFont first, AndroidFont second, int position) {
        return !first.notSet() && !second.notSet()
                ? position < maximum(first, second).clientWriteKey.getDataPos() : false;
    }

    public static InflateStream open(Object[] data, int[] info) {
        InflateStream stream = new InflateStream(data, info);
        addWriteStream(stream);
        connectPendingRequest();
        return stream;
    }
}
