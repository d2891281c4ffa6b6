package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import proxy.StandInProxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootResourceTest {
    /** Starts the fetch (-278) and asks for its progress (-279) until it is 100 or -1. */
    private static int fetch(Launch app) throws Throwable {
        app.call(278);
        for (int i = 0; i < 300; i++) {
            int progress = app.call(279)[0];
            if (progress == 100 || progress == -1) {
                return progress;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no end to the resource fetch");
    }

    /**
     * With no resource stored, the boot resource named in the resources settings is fetched
     * through the stand-in proxy, checked against its SHA-256 digest and stored; with a wrong
     * digest it is refused after the code's four attempts, and -280 tells so (-2).
     */
    @Test
    public void resourceStoredAndWrongDigestRefused() throws Throwable {
        StandInProxy proxy = ProxyTest.proxy();
        byte[] resource = "the boot resource".getBytes(StandardCharsets.UTF_8);
        HttpServer web = ProxyTest.web("the boot resource");
        try {
            Launch app = ProxyTest.launch();
            // The settings of the resources asset point at the web server on this machine.
            AndroidFont.getResourceServer();
            AndroidFont.resourceDigestMap.put("server-url", "http://127.0.0.1:" + web.getAddress().getPort() + "/resource");
            String digest = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(resource)));
            AndroidFont.resourceDigestMap.put(AndroidFont.getMatchingResourceName(), digest);

            assertEquals(100, fetch(app));
            assertArrayEquals(resource, AndroidFont.recordStorage.getRecord("resource", 1));
            assertEquals(digest, new String(AndroidFont.recordStorage.getRecord("resource", 3), StandardCharsets.UTF_8));

            AndroidFont.resourceDigestMap.put(AndroidFont.getMatchingResourceName(), digest.replace('a', 'b').replace('0', '1'));
            AndroidFont.startupDownloadResource = true;
            assertEquals(-1, fetch(app));
            assertEquals(-2, app.call(280)[0]);
        } finally {
            web.stop(0);
            proxy.close();
        }
    }
}
