package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;

import com.opera.bream.vm.BreamVM;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EncodingTest {
    private static String encode(String s) throws Throwable {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return AndroidFont.vm.loadString(Launch.started().call(214, 0, b.length, AndroidFont.vm.newByteArray(b))[0]);
    }

    private static byte[] decode(String s) throws Throwable {
        return AndroidFont.vm.copyByteArray(Launch.started().call(215, AndroidFont.vm.newString(s))[0]);
    }

    /** Base64 both ways, with padding; a character outside the alphabet gives null. */
    @Test
    public void base64() throws Throwable {
        assertEquals("aGVsbG8=", encode("hello"));
        assertEquals("aGk=", encode("hi"));
        assertEquals("YWJj", encode("abc"));
        assertEquals("", encode(""));
        assertArrayEquals("hello".getBytes(), decode("aGVsbG8="));
        assertArrayEquals("abc".getBytes(), decode("YWJj"));
        assertEquals(null, decode("aG*s"));
    }

    private static int strings(String... s) {
        AndroidFont.vm.allocateNativeArrayData(s.length);
        for (String e : s) {
            AndroidFont.vm.nativeArrayDataAddString(e);
        }
        return AndroidFont.vm.wrapNativeArrayData();
    }

    /** Replace tries the pairs in order at each position; the first found wins and is skipped. */
    @Test
    public void replace() throws Throwable {
        Launch app = Launch.started();
        int result = app.call(213, AndroidFont.vm.newString("abcab"), strings("ab", "a", "c"), strings("1", "2", "3"))[0];
        assertEquals("13" + "1", AndroidFont.vm.loadString(result));
        result = app.call(213, AndroidFont.vm.newString("aab"), strings("a", "ab"), strings("x", "y"))[0];
        assertEquals("xxb", AndroidFont.vm.loadString(result));
    }

    /** The code's SHA-256 gives the standard digest, across a block boundary too. */
    @Test
    public void sha256() throws Exception {
        for (String s : new String[] {"abc", "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"}) {
            byte[] data = s.getBytes(StandardCharsets.US_ASCII);
            AndroidFont digest = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            digest.update(data, 0, data.length);
            byte[] out = new byte[32];
            digest.doFinal(out);
            assertArrayEquals(s, MessageDigest.getInstance("SHA-256").digest(data), out);
        }
    }

    /**
     * Capability queries answer by id, and -1 for an id they do not know; the physical keys (3)
     * count a hard keyboard and leave the device's configuration as it was.
     */
    @Test
    public void capabilities() throws Throwable {
        Launch app = Launch.started();
        assertEquals(1, app.call(247, 24)[0]);
        Configuration configuration = app.activity.getResources().getConfiguration();
        configuration.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        Locale locale = configuration.locale;
        assertEquals(13, app.call(247, 3)[0]);
        assertEquals(locale, app.activity.getResources().getConfiguration().locale);
        assertEquals(-1, app.call(247, 999)[0]);
    }

    /**
     * The locale comes from the boot resource's attribute until the program sets one; the
     * language is its first two letters until the program chooses one.
     */
    @Test
    public void localeAndLanguage() throws Throwable {
        assertEquals("en", AndroidFont.vm.loadString(Launch.started().call(219)[0]));
        assertEquals(1, Launch.started().call(220, AndroidFont.vm.newString("sv_SE"))[0]);
        assertEquals("sv_SE", AndroidFont.vm.loadString(Launch.started().call(219)[0]));
        assertEquals("sv", AndroidFont.vm.loadString(Launch.started().call(221)[0]));
        assertEquals(1, Launch.started().call(222, AndroidFont.vm.newString("de"))[0]);
        assertEquals("de", AndroidFont.vm.loadString(Launch.started().call(221)[0]));
        assertEquals("en-us", AndroidFont.vm.loadString(Launch.started().call(338)[0]));
    }

    /** Named settings the program applies with -312, and the setting keys it may ask about. */
    @Test
    public void settings() throws Throwable {
        Launch app = Launch.started();
        assertEquals(1, app.call(312, AndroidFont.vm.newString("cookies"), 0)[0]);
        assertEquals(true, AndroidFont.disableCookies);
        assertEquals(1, app.call(312, AndroidFont.vm.newString("imagequality"), 1)[0]);
        assertEquals(1, AndroidFont.imageQuality);
        assertEquals(0, app.call(312, AndroidFont.vm.newString("unknown"), 1)[0]);
        assertEquals(1, app.call(249, AndroidFont.vm.newString("Browser.Web.Protocol"))[0]);
        assertEquals(0, app.call(249, AndroidFont.vm.newString("other"))[0]);
    }
}
