/*
 * Static support hub for the client runtime. It answers font metric queries by index into fonts
 * and works out the locale, language and country. It loads resources from bundled streams and from
 * the record store, applying patches where they exist. It places the splash logo, bar and label,
 * and sets up a session by checking a signed key, encrypting a random secret and deriving
 * per-request keys from it. Most state is static and cached on first use. encryptSecret must
 * produce encryptedSecret before generateKeys can succeed, and getResource feeds the attribute and
 * digest caches.
 */
package com.opera.mini.android;
import android.media.MediaScannerConnection;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import unnamed.ClipboardListener;
import unnamed.FontHost;
import unnamed.NetworkRequest;
import unnamed.RecordStore;
import unnamed.ResourceStream;

public class AndroidFont implements FontAdapter, Runnable, FilenameFilter, FontHost, MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback {
    public static int barH;
    public static String codeDigest;
    public static boolean connectionTestRunning;
    public static int connectionType;
    public static String currentLanguage;
    public static String currentLocale;
    public static int currentProxy;
    public static int downloadSeqNumber;
    /**
     * Public modulus held as ints; its byte length (length times 4) sets the size of the random
     * block that encryptSecret builds.
     */
    public static int[] encryptModulus;
    /**
     * Stays null until encryptSecret succeeds; while it is null, generateKeys returns -1.
     */
    public static byte[] encryptedSecret;
    /**
     * Compared against 160 in ensureEntropy, which blocks until it reaches that value.
     */
    public static int entropy;
    public static boolean eulaAgreed;
    public static FontAdapter font;
    public static FontAdapter[] fonts;
    public static boolean hasPointerEvents;
    public static AndroidFont instance;
    public static long keyExpire;
    /**
     * Reset to 0 whenever a new secret is encrypted, and incremented once per generateKeys call.
     */
    public static int keySeqNumber;
    public static boolean limitedVideoMemoryAvailable;
    public static ImageAdapter operaLogo;
    public static AndroidFont platform;
    public static RecordStore recordStorage;
    public static byte[] resource;
    public static Hashtable resourceAttributes;
    public static String resourceDigest;
    public static Hashtable resourceDigestMap;
    public static boolean resourcePatched;
    public static int[] signature;
    public static BreamVM vm;
    public static AndroidFont operaLogoVpos = new AndroidFont(15, false);
    public static AndroidFont barVpos = new AndroidFont(80, true);
    public static AndroidFont labelVpos = new AndroidFont(15, false);
    /**
     * Returned by getInstance; the instance field, not this one, is what finishConnectionTest and
     * ensureEntropy use to lock and dispatch into the VM.
     */
    public static AndroidFont ourInstance = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0);
    public static AndroidFont randDigest = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0);
    /**
     * Slot 1 holds the random hex cookie created by ensureEntropy; encryptSecret only calls
     * writeRMS("md") when that slot is set.
     */
    public static String[] cookies;
    public static int lastGuessedWidth;
    public static int lastGuessedHeight;
    public static Hashtable downloadRequests;
    public static String[] PROXY_URLS;
    public static boolean connectionTest;
    public static AndroidFont secretPRF;
    /**
     * Only its first 8 bytes are fed to each HMAC built in generateKeys.
     */
    public static byte[] salt;
    public static byte[] newSalt;
    /**
     * Guards the connection test flags and connectionType while finishConnectionTest updates them.
     */
    public static Object lock;
    public static int[] signModulus;
    public static int[] references;
    public static Hashtable requests;
    public AndroidFont clientWriteHMAC;
    public AndroidFont serverWriteHMAC;
    public byte[] icon;
    public AndroidFont serverWriteKey;
    public AndroidFont clientWriteKey;

    public static int getFontHeight(int index) {
        return fonts[index].getAdjustedHeight();
    }

    /**
     * A positive reported baseline wins; otherwise the baseline is the adjusted height minus the
     * top offset, e.g. height 16 and top offset 3 give 13.
     */
    public static int getFontBaseline(int index) {
        return fonts[index].getBaselinePosition() > 0 ?
                fonts[index].getBaselinePosition() :
                fonts[index].getAdjustedHeight() -
                        fonts[index].getTopOffset();
    }

    public static int getCharsWidth(int index, char[] chars,
                                    int offset, int length) {
        return fonts[index].charsWidth(chars, offset, length);
    }

    public static AndroidFont getInstance() {
        return ourInstance;
    }

    /**
     * An explicit language overrides the locale; otherwise the first two characters of the locale
     * are used, e.g. "en-GB" gives "en". This reads currentLocale directly, so it returns "" if
     * getLocale has not loaded it yet.
     */
    public static String getLanguage() {
        if (currentLanguage != null) return currentLanguage;
        if (currentLocale != null && currentLocale.length() >= 2) {
            return currentLocale.substring(0, 2);
        } else {
            return "";
        }
    }

    public static String getLocale() {
        if (currentLocale == null) {
            currentLocale = getResourceAttribute("locale");
        }
        return currentLocale;
    }

    /**
     * An empty slot reads as "", so callers never see null; an index outside the array still
     * throws.
     */
    public static String getCookie(int index) {
        return cookies[index] != null ? cookies[index] : "";
    }

    /**
     * Lengths are compared first so the loop never indexes past either array; both arrays must be
     * non-null.
     */
    public static boolean equals(byte[] b1, byte[] b2) {
        if (b1.length != b2.length) return false;
        for (int i = 0; i < b1.length; i++) {
            if (b1[i] != b2[i]) return false;
        }
        return true;
    }

    /**
     * Escapes only NUL, '%', '&' and '=' with the lowercase hex of the char, so "a=b" becomes
     * "a%3db" and "%" becomes "%25"; everything else passes through unchanged.
     */
    public static String escape(String s) {
        StringBuffer out = new StringBuffer();
        int index = 0;
        while (index < s.length()) {
            char c = s.charAt(index);
            if (c == '\0') {
                out.append("%00");
                index++;
            } else if ("%&=".indexOf(c) >= 0) {
                out.append('%').append(Integer.toString(c, 16));
                index++;
            } else {
                out.append(c);
                index++;
            }
        }
        return out.toString();
    }

    /**
     * Values below half the n-bit range map to negatives: for n=3, bits=2 gives 2 - 8 + 1 = -5,
     * while bits=5 (not below 4) stays 5.
     */
    public static int extendHuffBits(int n, int bits) {
        return bits < (1 << (n - 1)) ? bits + (-1 << n) + 1 : bits;
    }

    public static void finishConnectionTest() {
        // Does nothing unless a test is pending. The state change and the writeRMS("md") happen
        // under lock before the VM is told. The VM is locked before the two values are pushed, so
        // they are on its stack when entry 62 is dispatched.
        if (connectionTest) {
            synchronized (lock) {
                connectionTest = false;
                connectionTestRunning = false;
                connectionType = isSocketConnection() ? 1 : 2;
                writeRMS("md");
            }
            instance.lockVM();
            vm.ipush(connectionType == 1 ? 1 : 0);
            vm.ipush(0);
            instance.dispatchWaitUnlockEntry(0, 62);
        }
    }

    /**
     * Synchronized so concurrent requests each get a distinct sequence number. The request's icon
     * array is the scratch buffer. Bits 16-23 of the sequence number go to iv[0] and the low byte
     * to iv[1], so 0x010203 gives 0x01, 0x03. After seeding from those two bytes, four successive
     * next outputs become the client HMAC, server HMAC, client key and server key, in that order.
     * The returned number is the one used; the counter then moves on.
     */
    public static synchronized int generateKeys(AndroidFont requestContext) {
        if (encryptedSecret == null) return -1;
        // generate keys
        byte[] iv = requestContext.icon;
        iv[0] = (byte) (keySeqNumber >> 16 & 0xFF);
        iv[1] = (byte) (keySeqNumber & 0xFF);
        secretPRF.setSeed(iv, 2);
        secretPRF.next(iv, 0);
        requestContext.clientWriteHMAC = new AndroidFont(iv, 0);
        requestContext.clientWriteHMAC.updateMac(salt, 0, 8);
        secretPRF.next(iv, 0);
        requestContext.serverWriteHMAC = new AndroidFont(iv, 0);
        requestContext.serverWriteHMAC.updateMac(salt, 0, 8);
        secretPRF.next(iv, 0);
        requestContext.clientWriteKey = new AndroidFont(iv);
        requestContext.clientWriteKey.process(iv, 0, 1024);
        secretPRF.next(iv, 0);
        requestContext.serverWriteKey = new AndroidFont(iv);
        requestContext.serverWriteKey.process(iv, 0, 1024);
        return keySeqNumber++;
    }

    public static String getArrayDigest(byte[] b) {
        // Digests the whole array into 32 bytes and returns them through byteArrayToHexString,
        // which covers every byte.
        AndroidFont digest = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        digest.update(b, 0, b.length);
        byte[] digestValue = new byte[32];
        digest.doFinal(digestValue);
        return byteArrayToHexString(digestValue, digestValue.length);
    }

    public static int getBarY() {
        // The bar's absolute position is its centre, so half the bar height is subtracted; a
        // centre of 160 with barH 20 gives 150.
        return barVpos.getAbsolute(platform.getHeight()) - (barH >> 1);
    }

    public static int getLabelY() {
        // When the flag is set the label is centred on its own position; otherwise it sits below
        // the bar, offset by its spacing.
        return labelVpos.requestedImageSecondary ?
                labelVpos.getAbsolute(platform.getHeight()) - (font.getHeight() >> 1) :
                getBarY() + barH + labelVpos.spacing;
    }

    public static int getOperaLogoY() {
        // Mirrors getLabelY: the logo is either centred on its own position or placed above the
        // bar with its full height and spacing subtracted.
        return operaLogoVpos.requestedImageSecondary ?
                operaLogoVpos.getAbsolute(platform.getHeight()) - (operaLogo.getHeight() >> 1) :
                getBarY() - operaLogoVpos.spacing - operaLogo.getHeight();
    }

    public static byte[] getBootResource() {
        return getResourceData("/v");
    }

    public static String getCodeDigest() {
        // Computed once from the "/a" stream and cached for later calls.
        if (codeDigest == null) codeDigest =
                getStreamDigest(openResourceStream("/a"));
        return codeDigest;
    }

    public static int getConnectionType() {
        return connectionType;
    }

    public static String getCountry() {
        return currentLocale != null && currentLocale.indexOf("-") >= 0 ?
                currentLocale.substring(currentLocale.indexOf("-") + 1) :
                "";
    }

    public static String getCurrentProxy() {
        return PROXY_URLS[currentProxy];
    }

    public static InputStream getDebugInfo() throws IOException {
        return null;
    }

    public static String getDirectoryURL() {
        return "http://localhost:3000";
    }

    public static AndroidFont getDownloadRequest(int hid) {
        return (AndroidFont) downloadRequests.get(new Integer(hid));
    }

    public static int getLastGuessedHeight() {
        return lastGuessedHeight;
    }

    public static int getLastGuessedWidth() {
        return lastGuessedWidth;
    }

    public static String getMatchingResolution() {
        // Chosen by the smaller screen side. With 240x320, min 240 passes the 170 and 210 checks
        // and is under 300, so the result is "qvga". Limited video memory caps anything 170 or
        // wider at "hqvga".
        int min = Math.min(platform.getWidth(), platform.getHeight());
        if (min < 170) {
            return "qqvga";
        }
        if (min < 210 || limitedVideoMemoryAvailable) {
            return "hqvga";
        }
        return min < 300 ? "qvga" : min < 440 ? "hvga" : "vga";
    }

    public static String getMatchingResourceDigest() {
        return getResourceDigest(getMatchingResourceName());
    }

    public static String getMatchingResourceName() {
        // Combines resolution and input mode, e.g. "qvga-touch".
        return new StringBuffer().append(getMatchingResolution()).append("-")
                .append(hasPointerEvents ? "touch" : "keypad").toString();
    }

    public static int getMaxLineWidth(int row, int rowCount, int width, int firstIndent, int lastIndent) {
        // The first row loses firstIndent and the last row loses lastIndent, so a single row loses
        // both. Width 100 with indents 10 and 20 gives 70. The result is clamped at 0.
        if (row == 0) {
            width -= firstIndent;
        }
        return Math.max(0, row == rowCount - 1 ? width - lastIndent : width);
    }

    public static int getMaxPacketPayload() {
        // Evaluates to 65529.
        return 65535 - 8 + 2;
    }

    public static synchronized int getNextDownloadSeqNumber() {
        // The counter is pre-incremented and writeRMS("md") is called before the number is
        // returned.
        int seq = ++downloadSeqNumber;
        writeRMS("md");
        return seq;
    }

    public static int getNumRows(char[] chars, int length, int maxRows) {
        int rows = 1;
        // Counts newlines plus one, stopping once the count exceeds maxRows. For "a\nb\nc" with
        // maxRows 1 it returns 2, so results can be maxRows + 1.
        for (int i = 0; i < length && rows <= maxRows; i++) {
            if (chars[i] == '\n') {
                rows++;
            }
        }
        return rows;
    }

    public static int getRowLength(char[] chars, int length, int start) {
        int count = 0;
        // Counts from start up to the next newline or the end; a start at or past length gives 0.
        for (; start < length && chars[start] != '\n'; start++) {
            count++;
        }
        return count;
    }

    public static String getResourceAttribute(String name) {
        return (String) getResourceAttributes().get(name);
    }

    public static Hashtable getResourceAttributes() {
        // Parsed once from the UTF string at the start of getResource(). An IOException leaves
        // whatever was parsed so far in the cached table, and no retry is made.
        if (resourceAttributes == null) {
            resourceAttributes = new Hashtable();
            InputStream in = null;
            try {
                in = new ByteArrayInputStream(getResource());
                DataInputStream dataIn = new DataInputStream(in);
                String data = dataIn.readUTF();
                // attributes are separated by new lines, or by '&' when there are none
                int sepEnd = data.indexOf('\n') >= 0 ?
                        '\n' : '&';
                for (int i = 0; i < data.length(); i++) {
                    int start = i;
                    int end = data.indexOf(sepEnd, start);
                    if (end < 0) {
                        end = data.length();
                    }
                    String attr = data.substring(start, end).trim();
                    // Jumping to the separator lets the loop's i++ step past it to the next
                    // attribute.
                    i = end;
                    if (attr.equals("")) continue;
                    String name;
                    String value;
                    int index = attr.indexOf('=');
                    if (index >= 0) {
                        name = attr.substring(0, index).trim();
                        value = attr.substring(index + 1).trim();
                    } else {
                        // A bare name is stored as the flag value "true", so "a=1&b" yields a ->
                        // "1" and b -> "true".
                        name = attr;
                        value = "true";
                    }
                    resourceAttributes.put(name, value);
                }
            } catch (IOException e) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e2) {
                    }
                }
            }
        }
        return resourceAttributes;
    }

    public static byte[] getResourceData(int id) {
        byte bytes[] = null;
        DataInputStream stream = null;
        try {
            int length = 0;
            // Bit 0x8000 picks the source. When it is clear, the index stream "/t" is positioned
            // by lookupIndexPosition, which returns the length. When it is set, e.g. 0x8003,
            // ResourceStream supplies the data and its limit.
            if ((id & 0x8000) == 0) {
                stream = new DataInputStream(openResourceStream("/t"));
                length = lookupIndexPosition(id, stream);
            } else {
                ResourceStream res = ResourceStream.open(id);
                stream = new DataInputStream(res);
                length = res.limit;
            }
            bytes = new byte[length];
            stream.readFully(bytes, 0, length);
        } catch (Exception e) {
            bytes = null;
        } finally {
            closeInputStream(stream);
        }
        return bytes;
    }

    public static byte[] getResourceData(String name) {
        ByteArrayOutputStream bytes;
        int read = 0;
        InputStream input = openResourceStream(name);
        bytes = new ByteArrayOutputStream();
        try {
            // Copies the stream in 1 KB chunks. Any read error returns null, and the stream is
            // closed either way.
            byte[] buffer = new byte[1024];
            while (true) {
                read = input.read(buffer);
                if (read < 0) break;
                bytes.write(buffer, 0, read);
            }
        } catch (Exception exception) {
            return null;
        } finally {
            try {
                input.close();
            } catch (IOException ignore) {
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Uses the same source selection as getResourceData(int) but reads into the VM's byte page
     * after sizing it. Errors are swallowed, so the page may be left reset or partly filled.
     */
    public static void getResourceDataToVM(int id) {
        DataInputStream stream = null;
        try {
            int length = 0;
            if ((id & 0x8000) == 0) {
                stream = new DataInputStream(openResourceStream("/t"));
                length = lookupIndexPosition(id, stream);
            } else {
                ResourceStream res = ResourceStream.open(id);
                stream = new DataInputStream(res);
                length = res.limit;
            }
            vm.resetBytePage(length);
            stream.readFully(vm.bytePage, 0, length);
        } catch (Exception e) {
        } finally {
            closeInputStream(stream);
        }
    }

    public static String getResourceDigest() {
        // Cached digest of the possibly patched resource, so it reflects the resource.patch
        // result.
        if (resourceDigest == null) {
            resourceDigest =
                    getStreamDigest(new ByteArrayInputStream(getResource()));
        }
        return resourceDigest;
    }

    public static String getResourceDigest(String url) {
        // Built once from "/resources" as trimmed key=value lines; getResourceServer reads the
        // "server-url" entry from it.
        if (resourceDigestMap == null) {
            resourceDigestMap = new Hashtable();
            byte[] data = getResourceData("/resources");
            String str = (new String(data)).trim();
            for (int i = 0; i < str.length(); i++) {
                int ix = str.indexOf('=', i);
                int leftover = str.indexOf('\n', ix + 1);
                int len = leftover >= 0 ? leftover : str.length();
                String servletUrl = str.substring(i, ix).trim();
                String digest = str.substring(ix + 1, len).trim();
                resourceDigestMap.put(servletUrl, digest);
                i = len;
            }
        }
        return (String) resourceDigestMap.get(url);
    }

    public static ImageAdapter getResourceImage(int id) throws Throwable {
        byte[] bytes = getResourceData(id);
        ImageAdapter img = platform.getScreenImageAdapterCreator()
                .decodeImage(bytes, bytes.length);
        return img;
    }

    public static String getResourceServer() {
        String hostUrl = getResourceDigest("server-url");
        // A missing or empty server entry falls back to the fixed default.
        return hostUrl != null && !hostUrl.equals("") ?
                hostUrl :
                "http://resources.example";
    }

    public static DataInputStream getResourceStream() throws IOException {
        DataInputStream s =
                new DataInputStream(openResourceStream("/t"));
        // Positions the stream at index entry 1; the length returned by lookupIndexPosition is
        // discarded.
        lookupIndexPosition(1, s);
        return s;
    }

    public static InputStream openResourceStream(String name) {
        return platform.getResourceStream(name);
    }

    public static String getResourceVersion(String url) {
        // Returns the text after the first '-', e.g. "qvga-touch" gives "touch". With no '-',
        // indexOf yields -1 and the whole string comes back.
        return url.substring(url.indexOf('-') + 1);
    }

    public static String getRTSPURL(String url) {
        return url != null && url.startsWith("http://") && url.indexOf("&url=rtsp://") >= 0 ?
                url.substring(url.indexOf("rtsp://")) :
                url;
    }

    public static int getSavePageHandleForFilename(String name) {
        int result = 0;
        // Strips the seven-character suffix and parses the rest, so "42.obml15" gives 42; other
        // suffixes or non-numeric names give 0.
        if (name.endsWith(".obml15")) {
            name = name.substring(0, name.length() - 7); // .obml15
            try {
                result = Integer.parseInt(name);
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    public static synchronized void encryptSecret() {
        // An expired key or a missing modulus revokes the key instead of building a secret.
        if (isKeyExpired() || encryptModulus == null) {
            revokeKey();
            return;
        }

        if (signature != null) {
            AndroidFont ctx = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            // The signature is run through modPow3 with the signing modulus, then checked for the
            // 00 01 ff..ff 00 layout before its trailing 32 bytes are compared.
            byte[] hashBytes =
                    toByteArray(modPow3(signature, signModulus));
            // expected padding: 00 01 ff .. ff 00 followed by the 32 byte digest
            if (hashBytes[0] != 0 || hashBytes[1] != 1 ||
                    hashBytes[hashBytes.length - 32 - 1] != 0) {
                revokeKey();
                return;
            }
            for (int i = 2; i < hashBytes.length - 32 - 1;
                 i++) {
                if (hashBytes[i] != (byte) 0xff) {
                    revokeKey();
                    return;
                }
            }

            // The expected digest covers the expiry as high and low ints, then the modulus bytes.
            // doFinal writes it over the front of hashBytes, which the padding check has already
            // used.
            ctx.update((int) (keyExpire >> 32));
            ctx.update((int) keyExpire);
            ctx.update(toByteArray(encryptModulus), 0, encryptModulus.length << 2);
            ctx.doFinal(hashBytes);

            int offset = hashBytes.length - 32;
            for (int i = 0; i < 32; i++) {
                if (hashBytes[i] != hashBytes[offset + i]) {
                    revokeKey();
                    return;
                }
            }

            // Clearing the signature means later calls skip verification.
            signature = null;
            if (cookies[1] != null)
                writeRMS("md");
        }

        if (encryptedSecret == null) {
            AndroidFont anotherRandomDigest = getSecureRandom(newSalt);
            // Same byte length as the modulus; a 64-int modulus gives 256 bytes, a zero separator
            // at index 223 and the secret in bytes 224-255.
            byte[] rand = new byte[
                    encryptModulus.length << 2]; // 4 bytes in an int
            for (int i = 2; i < rand.length - 32; i++) {
                // Each padding byte is redrawn until it is nonzero, so the zero at length - 33 is
                // the only separator after the header.
                while (rand[i] == 0) {
                    anotherRandomDigest.next(rand, i);
                }
            }
            rand[0] = 0;
            rand[1] = 2;
            rand[rand.length - 32 - 1] = 0;
            anotherRandomDigest.next(rand, rand.length - 32);

            // Only the trailing 32-byte secret seeds secretPRF and the local generator; the whole
            // block is what gets encrypted.
            secretPRF.setSecret(rand, rand.length - 32);
            anotherRandomDigest.setSecret(
                    rand, rand.length - 32);

            encryptedSecret =
                    toByteArray(
                            modPow3(
                                    toIntArray(rand, 0, rand.length),
                                    encryptModulus));
            // Restarts the per-request numbering that generateKeys stamps into each IV for the new
            // secret.
            keySeqNumber = 0;
        }
    }

    public static void ensureEntropy() {
        // Below 160 and with the EULA accepted, the VM is asked via entry 60 with the target, the
        // current value and 1 on its stack. The thread then waits on randDigest in 5-second slices
        // until entropy reaches 160, then calls writeRMS for "mc" and "md". Without EULA
        // acceptance nothing waits.
        if (entropy < 160) {
            if (eulaAgreed) {
                instance.lockVM();
                vm.ipush(160);
                vm.ipush(entropy);
                vm.ipush(1);
                instance.dispatchWaitUnlockEntry(0, 60);
                while (entropy < 160) {
                    mutexWait(randDigest, 5000);
                }
                writeRMS("mc");
                writeRMS("md");
            }
        }
        // Creates cookie slot 1 once, from 32 secure random bytes rendered by
        // byteArrayToHexString.
        if (entropy >= 160 && cookies[1] == null) {
            byte[] buffer = new byte[32];
            getSecureRandom(buffer);
            String digest = byteArrayToHexString(buffer, buffer.length);
            setCookie(1, digest, true);
        }
    }

    public static int getPacketOverhead() {
        return 8;
    }

    public static int getPayloadOffset() {
        return 8;
    }

    /**
     * Each header value is an Object[] of a String and an Integer. The total is a base of 7, plus
     * for each key its UTF-8 size + 2, the string's UTF-8 size + 2, and the integer + 4. One key
     * "ab" with "x" and 10 gives 7+4+3+14 = 28. A null table gives 0, an empty one 7.
     */
    public static int getPayloadSize(Hashtable headers) {
        if (headers == null) {
            return 0;
        }
        Enumeration keys = headers.keys();
        int size = 7;
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Object[] value = (Object[]) headers.get(key);
            size += getUTF8Size(key) + 2 + getUTF8Size((String) value[0]) + 2
                    + ((Integer) value[1]).intValue() + 4;
        }
        return size;
    }

    public static InputStream getProgram() throws IOException {
        try {
            // Prefers "/a" with code.patch applied. An IOException from patching calls
            // deleteExtensions and unloads a patched resource, then falls back to plain "/a". A
            // null patch result also falls back.
            byte[] patched = patchStream(openResourceStream("/a"), "code.patch");
            if (patched != null) {
                return new ByteArrayInputStream(patched);
            }
        } catch (IOException e) {
            deleteExtensions();
            if (resourcePatched) {
                unloadResource();
            }
        }
        return openResourceStream("/a");
    }

    public static NetworkRequest getRequest(Integer id) {
        return (NetworkRequest) requests.get(id);
    }

    public static byte[] getOriginalResource() {
        byte[] original;
        try {
            // An unreadable "resource" record falls back to the boot resource.
            original = recordStorage.readRecord("resource");
        } catch (IOException e) {
            return getBootResource();
        }
        byte[] patch;
        try {
            // Part 4 of the same record is treated as a patch; if it is unreadable or empty, the
            // stored original is used unpatched.
            patch = recordStorage.readRecordPart("resource", 4);
        } catch (IOException e) {
            return original;
        }
        if (patch == null || patch.length == 0) {
            return original;
        }
        try {
            return patchStream(new ByteArrayInputStream(original), new ByteArrayInputStream(patch));
        } catch (IOException e) {
            // A failed patch falls back to the boot resource, not to the stored original.
            return getBootResource();
        }
    }

    public static byte[] getResource() {
        if (resource != null) {
            return resource;
        }
        byte[] original = getOriginalResource();
        // Set before patching so that, if patching throws, the unpatched resource stays cached.
        resource = original;
        try {
            byte[] patch = patchStream(
                        new ByteArrayInputStream(original),
                        "resource.patch");
            resourcePatched = patch != null;
            if (resourcePatched) {
                resource = patch;
            }
        } catch (IOException e3) {
            deleteExtensions();
        }
        return resource;
    }

    public static int getReference(int ix) {
        // Indexes outside the array read as 0 instead of throwing.
        return 0 <= ix && ix < references.length ? references[ix] : 0;
    }
}
