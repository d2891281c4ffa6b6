package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.opera.bream.vm.BreamVM;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import proxy.StandInProxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProxyRulesTest {
    /** Which of the error (7) or header (4) events a request to url brings first. */
    private static int request(Launch app, String url) throws Throwable {
        BreamVM vm = AndroidFont.vm;
        int callback = vm.wrapObject(33, 2, null);
        app.call(203, vm.newString(""), vm.newString(url), 0, 0, 0, callback);
        for (int i = 0; i < 300; i++) {
            app.idle();
            synchronized (vm.entries) {
                for (BreamVM.Entry e : vm.entries) {
                    if (e.object == callback && (e.entry == 7 || e.entry == 4)) {
                        return e.entry;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer; " + vm.entries);
    }

    private static BigInteger big(int[] words) {
        BigInteger value = BigInteger.ZERO;
        for (int word : words) {
            value = value.shiftLeft(32).or(BigInteger.valueOf(word & 0xFFFFFFFFL));
        }
        return value;
    }

    /**
     * The key's arithmetic: a cube modulo a modulus whose first word is 0 is the true one; the
     * checksums record keeps its earlier entries when the program's own are dropped (-210).
     */
    @Test
    public void cubeModuloAndChecksums() throws Throwable {
        int[] modulus = {0, 0x9F3A5C21, 0x12345679, 0xBEEF0003};
        int[] base = {0, 0x7A000001, 0x00C0FFEE, 0x13572468};
        assertEquals(big(base).pow(3).mod(big(modulus)), big(AndroidFont.modPow3(base, modulus)));

        Launch app = Launch.started();
        app.call(210, AndroidFont.vm.newByteArray(new byte[] {1, 9, 0, 0, 0, 7}));
        app.call(210, 0);
        assertArrayEquals(new byte[] {9, 0, 0, 0, 7}, Arrays.copyOfRange(AndroidFont.dynamicContentChecksums, 1, 6));
    }

    /**
     * A key that has already expired is revoked and the request fails; so does a reply whose MAC
     * is wrong; with a good key and MAC the request is answered.
     */
    @Test
    public void expiredKeyAndWrongMac() throws Throwable {
        StandInProxy proxy = ProxyTest.proxy();
        HttpServer web = ProxyTest.web("ok");
        try {
            Launch app = ProxyTest.launch();
            String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
            proxy.keyLifetime = -3600 * 1000L;
            assertEquals(7, request(app, url));
            assertNull(AndroidFont.encryptModulus);

            proxy.keyLifetime = 3600 * 1000L;
            proxy.badMac = true;
            assertEquals(7, request(app, url));

            proxy.badMac = false;
            assertEquals(4, request(app, url));
        } finally {
            web.stop(0);
            proxy.close();
        }
    }
}
