package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.opera.bream.vm.BreamVM;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import proxy.StandInProxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpVariantTest {
    /**
     * With nothing on the socket variant's port, the connection test moves on to the http
     * variant (http://proxy.example:80/, entry 62 with 0), and requests go through it: each
     * message is a POST to the stand-in, answered in its response; -251 then reports http (0).
     */
    @Test
    public void httpVariantWhenNoSocket() throws Throwable {
        // Nothing answers on the socket variant's port; the stand-in serves the http variant.
        StandInProxy proxy = new StandInProxy(0);
        System.setProperty("key", proxy.signingModulus());
        proxy.http(80);
        HttpServer web = ProxyTest.web("hello over http");
        try {
            Launch app = ProxyTest.launch();
            BreamVM vm = AndroidFont.vm;
            int callback = vm.wrapObject(33, 2, null);
            String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/hello";
            app.call(203, vm.newString(""), vm.newString(url), 0, 0, 0, callback);
            assertEquals(200, ProxyTest.await(app, 4, callback).args[0]);
            ProxyTest.await(app, 6, callback);
            assertArrayEquals("hello over http".getBytes(StandardCharsets.UTF_8), ProxyTest.body(callback));
            assertArrayEquals(new int[] {0, 0}, ProxyTest.await(app, 62, 0).args);
            assertEquals(0, app.call(251, vm.newString("Browser.Web.Protocol"))[0]);
        } finally {
            web.stop(0);
            proxy.close();
        }
    }
}
