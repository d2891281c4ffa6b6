package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.opera.bream.vm.BreamVM;
import com.sun.net.httpserver.HttpServer;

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
