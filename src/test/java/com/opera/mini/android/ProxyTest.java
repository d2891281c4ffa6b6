package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.opera.bream.vm.BreamVM;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import proxy.StandInProxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProxyTest {
    /** Waits for the entry dispatched to that callback object. */
    static BreamVM.Entry await(Launch app, int entry, int callback) throws InterruptedException {
        return await(app, entry, callback, -1);
    }

    /** Waits for the entry dispatched to that callback object whose first argument is value (any if negative). */
    static BreamVM.Entry await(Launch app, int entry, int callback, int value) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            app.idle();
            for (BreamVM.Entry e : AndroidFont.vm.entries(entry)) {
                if (e.object == callback && (value < 0 || e.args[0] == value)) {
                    return e;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("entry " + entry + " never came; " + AndroidFont.vm.entries);
    }

    /** The body a streaming request's events 5 brought to that callback object. */
    static byte[] body(int callback) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (BreamVM.Entry e : AndroidFont.vm.entries(5)) {
            if (e.object == callback) {
                body.write(AndroidFont.vm.copyByteArray(e.args[0]));
            }
        }
        return body.toByteArray();
    }

    /** The stand-in proxy on the client's port, its signing modulus given through "key". */
    static StandInProxy proxy() throws Exception {
        StandInProxy proxy = new StandInProxy(1080);
        System.setProperty("key", proxy.signingModulus());
        return proxy;
    }

    /** A web server on loopback answering every path with 200 and that body. */
    static HttpServer web(String body) throws Exception {
        return web(body.getBytes(StandardCharsets.UTF_8));
    }

    static HttpServer web(byte[] bytes) throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(web, "/", 200, bytes);
        web.start();
        return web;
    }

    /** Has the web server answer that path with that status and body. */
    static void serve(HttpServer web, String path, int status, byte[] bytes) {
        web.createContext(path, exchange -> {
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** Has the web server answer that path only once release is counted down, after counting down arrived. */
    static void hold(HttpServer web, String path, CountDownLatch arrived, CountDownLatch release) {
        web.createContext(path, exchange -> {
            arrived.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                return;
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
    }

    /** The app launched and booted, its splash closed, with the entropy from the user's key presses that requests wait for. */
    static Launch launch() throws Throwable {
        Launch app = new Launch(null);
        app.boot();
        app.call(277);
        for (int i = 0; i < 20; i++) {
            app.view.onKeyUp(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2));
        }
        return app;
    }

    /**
     * After the key exchange with the stand-in proxy, a streaming request reaches the web server
     * it names and its status, message and body come back as events 4, 5 and 6; the connection
     * test reports the socket variant through entry 62; a parsed request's reply comes back as
     * element and text events in order, a plain URL request's to the function given, whatever its
     * status, requests sent at once after reconnects are all answered, and a request cancelled
     * before its reply pushes nothing.
     */
    @Test
    public void requestThroughTheProxy() throws Throwable {
        StandInProxy proxy = proxy();
        String xml = "<r a=\"1\">hello through the proxy<e/></r>";
        HttpServer web = web(xml);
        try {
            Launch app = launch();
            BreamVM vm = AndroidFont.vm;
            int callback = vm.wrapObject(33, 2, null);
            String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/hello";
            app.call(203, vm.newString(""), vm.newString(url), 0, 0, 0, callback);

            int[] header = await(app, 4, callback).args;
            assertEquals(200, header[0]);
            await(app, 6, callback);
            assertArrayEquals(xml.getBytes(StandardCharsets.UTF_8), body(callback));
            // The fresh start's connection test passed on the socket variant.
            assertArrayEquals(new int[] {1, 0}, await(app, 62, 0).args);

            // The parsed request's events come in the document's order.
            int parsed = vm.wrapObject(33, 2, null);
            app.call(204, vm.newString(""), vm.newString(url), 0, 0, 0, 0, parsed);
            await(app, 26, parsed);
            StringBuilder events = new StringBuilder();
            for (BreamVM.Entry e : vm.entries) {
                if (e.object == parsed) {
                    events.append(e.entry).append(e.entry == 23 || e.entry == 24 ? " " + vm.loadString(e.args[0]) : "")
                            .append(';');
                }
            }
            assertEquals("21;22;23 r;24 hello through the proxy;23 e;25;25;26;", events.toString());

            // A plain URL request (-208) hands the reply's status, body and context to the function
            // object given (its object in field 0, its entry in field 1).
            int listener = vm.wrapObject(33, 1, null);
            int function = vm.wrapObject(33, 2, null);
            vm.putField(function, 0, listener);
            vm.putField(function, 1, 91);
            int context = vm.wrapObject(33, 1, null);
            app.call(208, vm.newString(url), context, function);
            int[] reply = await(app, 91, listener).args;
            assertEquals(200, reply[0]);
            assertArrayEquals(xml.getBytes(StandardCharsets.UTF_8), vm.copyByteArray(reply[3]));
            assertEquals(context, reply[4]);

            // Its reply is handed on whatever the status: a 404 with its message and body; a host
            // that cannot be reached fails that request alone, as status 0 with no body, and the
            // connection stays.
            serve(web, "/missing", 404, "gone".getBytes(StandardCharsets.UTF_8));
            int missing = vm.wrapObject(33, 1, null);
            vm.putField(function, 0, missing);
            app.call(208, vm.newString(url.replace("/hello", "/missing")), context, function);
            reply = await(app, 91, missing).args;
            assertEquals(404, reply[0]);
            assertEquals("Not Found", vm.loadString(reply[1]));
            assertEquals("gone", new String(vm.copyByteArray(reply[3]), StandardCharsets.UTF_8));
            int unreachable = vm.wrapObject(33, 1, null);
            vm.putField(function, 0, unreachable);
            AndroidFont connection = AndroidFont.currentSocketMaster;
            app.call(208, vm.newString("http://127.0.0.1:1/"), context, function);
            reply = await(app, 91, unreachable).args;
            assertEquals(0, reply[0]);
            assertEquals(0, reply[3]);
            assertSame(connection, AndroidFont.currentSocketMaster);

            // After reconnects (-236), requests sent at once are all answered.
            for (int i = 0; i < 3; i++) {
                app.call(236);
                int again = vm.wrapObject(33, 2, null);
                app.call(203, vm.newString(""), vm.newString(url), 0, 0, 0, again);
                await(app, 6, again);
            }
            int[] together = new int[4];
            for (int i = 0; i < together.length; i++) {
                together[i] = vm.wrapObject(33, 2, null);
                app.call(203, vm.newString(""), vm.newString(url), 0, 0, 0, together[i]);
            }
            for (int callbackObject : together) {
                await(app, 6, callbackObject);
            }

            // A request cancelled (-205) while the web server holds its reply pushes nothing.
            CountDownLatch arrived = new CountDownLatch(1);
            CountDownLatch release = new CountDownLatch(1);
            hold(web, "/slow", arrived, release);
            int cancelled = vm.wrapObject(33, 2, null);
            String slow = "http://127.0.0.1:" + web.getAddress().getPort() + "/slow";
            int id = app.call(203, vm.newString(""), vm.newString(slow), 0, 0, 0, cancelled)[0];
            assertTrue(arrived.await(10, TimeUnit.SECONDS));
            app.call(205, id);
            release.countDown();
            int after = vm.wrapObject(33, 2, null);
            app.call(203, vm.newString(""), vm.newString(url), 0, 0, 0, after);
            await(app, 6, after);
            for (BreamVM.Entry e : vm.entries) {
                assertNotEquals(cancelled, e.object);
            }
        } finally {
            web.stop(0);
            proxy.close();
        }
    }
}
