package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.opera.bream.vm.BreamVM;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import proxy.StandInProxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /** A streaming request through the proxy, answered (events 4, 5, 6). */
    private static void request(Launch app, String url) throws Throwable {
        BreamVM vm = AndroidFont.vm;
        int callback = vm.wrapObject(33, 2, null);
        app.call(203, vm.newString(""), vm.newString(url), 0, 0, 0, callback);
        assertEquals(200, ProxyTest.await(app, 4, callback).args[0]);
    }

    /**
     * Settings written through the natives (image quality, the delete flag, the download number)
     * and the key from the exchange with the stand-in proxy are in force when the app starts anew
     * with its files kept: the start reads its records, and a request is answered with the kept
     * key, while the stand-in would now hand out only expired ones.
     */
    @Test
    public void settingsSurviveARestart() throws Throwable {
        StandInProxy proxy = ProxyTest.proxy();
        HttpServer web = ProxyTest.web("hello");
        try {
            String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
            Launch app = ProxyTest.launch();
            request(app, url);
            long expire = AndroidFont.keyExpire;
            assertTrue(expire > System.currentTimeMillis());
            app.call(312, AndroidFont.vm.newString("imagequality"), 4);
            app.call(114);
            int number = app.call(322)[0];
            proxy.keyLifetime = -1;

            // A fresh process: the fields at their first values, the files kept.
            AndroidFont.loaded = false;
            AndroidFont.imageQuality = 2;
            AndroidFont.deleteServerDataOnNextRequest = false;
            AndroidFont.downloadSeqNumber = 0;
            AndroidFont.keyExpire = 0;
            AndroidFont.signature = AndroidFont.encryptModulus = null;
            AndroidFont.encryptedSecret = null;
            AndroidFont.cookies = new String[3];
            AndroidFont.salt = new byte[8];
            app = new Launch(null);
            app.boot();
            assertEquals(4, AndroidFont.imageQuality);
            assertTrue(AndroidFont.deleteServerDataOnNextRequest);
            assertEquals(number + 1, app.call(322)[0]);
            request(app, url);
            assertEquals(expire, AndroidFont.keyExpire);
        } finally {
            web.stop(0);
            proxy.close();
        }
    }
}
