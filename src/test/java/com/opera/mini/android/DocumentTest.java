package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.opera.bream.vm.BreamVM;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import proxy.StandInProxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentTest {
    static final String PAGE = "<html><head><title>Test page</title></head><body>Hello page words"
            + " <a href=\"/next\">Next page</a> <input type=\"text\" name=\"q\" value=\"first\"> <img src=\"/pic.png\">"
            + " <input type=\"submit\" name=\"go\" value=\"Search\"></body></html>";

    /** Opens url through -281 as the program does, the listener in field 0 of the object it hands in. */
    static int open(Launch app, int listener, String url) throws Throwable {
        BreamVM vm = AndroidFont.vm;
        int holder = vm.wrapObject(33, 1, null);
        vm.putField(holder, 0, listener);
        return app.call(281, holder, 0, 0, vm.newString(url), 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0)[0];
    }

    /** Opens url and waits for its header (entry 48, with the page's title) and state 5. */
    static int load(Launch app, int listener, String url) throws Throwable {
        int doc = open(app, listener, url);
        assertEquals("Test page", AndroidFont.vm.loadString(ProxyTest.await(app, 48, listener).args[2]));
        ProxyTest.await(app, 51, listener, 5);
        return doc;
    }

    /** Paints the page as the program's document node does, in a clip of 240 by 100. */
    static Bitmap paint(Launch app, int doc) throws Throwable {
        return PaintTest.paint(app,
                PaintTest.node(43, 0, 0, PaintTest.node(79, 0, 0, PaintTest.node(33, doc), 240), 240, 100));
    }

    /** How many pixels from x0, y0 up to x1, y1 are dark. */
    static int dark(Bitmap screen, int x0, int y0, int x1, int y1) {
        int dark = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                dark += Color.red(screen.getPixel(x, y)) < 0x40 ? 1 : 0;
            }
        }
        return dark;
    }

    /** Whether every point (x, y pairs) lies in one of the areas (x, y, width, height). */
    static boolean holds(List<int[]> areas, int... points) {
        next: for (int p = 0; p < points.length; p += 2) {
            for (int[] a : areas) {
                if (points[p] >= a[0] && points[p + 1] >= a[1]
                        && points[p] < a[0] + a[2] && points[p + 1] < a[1] + a[3]) {
                    continue next;
                }
            }
            return false;
        }
        return true;
    }

    /** Adds the areas of the entries 52 sent after the first from; returns how many were sent. */
    static int addSent(List<int[]> areas, int from) {
        List<BreamVM.Entry> sent = AndroidFont.vm.entries(52);
        for (BreamVM.Entry e : sent.subList(from, sent.size())) {
            areas.add(e.args);
        }
        return sent.size();
    }

    /**
     * A page with text, a link, a text field, an image and a submit button, opened through -281 and
     * the stand-in proxy, reaches state 5 after its header (entry 48) and is painted with its
     * image; then the link's URL is read through the context menu, a word is found with its
     * rectangle, the field is read, updated, submitted and copied through its context menu, the
     * image is saved through its context menu, and a line selected is copied to the clipboard; a
     * page whose stream ends early ends as the stream does.
     */
    @Test
    public void pageLoadedAndQueried() throws Throwable {
        StandInProxy proxy = ProxyTest.proxy();
        HttpServer web = ProxyTest.web(PAGE);
        try {
            // The page's image: green, 16 pixels square.
            Bitmap pic = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            pic.eraseColor(0xFF20A040);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            pic.compress(Bitmap.CompressFormat.PNG, 100, png);
            ProxyTest.serve(web, "/pic.png", 200, png.toByteArray());
            Launch app = ProxyTest.launch();
            BreamVM vm = AndroidFont.vm;
            int listener = vm.wrapObject(33, 1, null);
            String base = "http://127.0.0.1:" + web.getAddress().getPort();
            int doc = load(app, listener, base + "/page");
            // The page's connection lets it follow links outside (-288).
            assertEquals(1, app.call(288, doc)[0]);
            // Its size (-320) is the bytes of the document stream the stand-in sent.
            int size = StandInProxy.document(base + "/page", PAGE, 200).length;
            assertEquals(size, app.call(320, doc)[0]);
            // Its status (-318, -317) is the web server's, and its load progress (-289) reaches its
            // handle: the bytes read.
            assertEquals(200, app.call(318, doc)[0]);
            assertEquals(0, app.call(317, doc)[0]);
            app.call(289, doc);
            assertEquals(size, vm.getField(doc, 3));
            // The area the load drew (the link, field and image that the menus below hit) is
            // reported as invalidated: by -289 in fields 6-9, or by entry 52 where the image
            // decoder took it first.
            List<int[]> reported = new ArrayList<>();
            int reports = 0;
            for (int i = 0; i < 40 && !holds(reported, 10, 30, 10, 50, 10, 70); i++) {
                reported.add(new int[] {
                    vm.getField(doc, 6), vm.getField(doc, 7), vm.getField(doc, 8), vm.getField(doc, 9)});
                reports = addSent(reported, reports);
                Thread.sleep(50);
                app.call(289, doc);
            }
            assertTrue("load's area reported " + vm.entries(52), holds(reported, 10, 30, 10, 50, 10, 70));
            reports = vm.entries(52).size();
            // Values offered for its fields (-309) are taken when the page is painted.
            vm.allocateNativeArrayData(2);
            vm.nativeArrayDataAddString("q");
            vm.nativeArrayDataAddString("Seek");
            app.call(309, vm.wrapNativeArrayData(), doc);
            // Painted by the program's document node: the first line's text is on the screen.
            Bitmap screen = paint(app, doc);
            assertTrue("text drawn", dark(screen, 4, 2, 116, 18) > 20);
            // With the visible area set (-286), the image is decoded by the image decoder and
            // painted where its record is.
            app.call(286, 100, 240, 0, 0, doc, 0, 0, 0, 0);
            for (int i = 0; i < 20 && Math.abs(Color.green(screen.getPixel(12, 68)) - 0xA0) > 8; i++) {
                Thread.sleep(100);
                screen = paint(app, doc);
            }
            Launch.near(0xFF20A040, screen.getPixel(12, 68), 8);
            // The decoded image's rectangle (its green pixels on the screen) is reported by a new
            // entry 52.
            int[] corners = {240, 100, -1, -1};
            for (int y = 0; y < 100; y++) {
                for (int x = 0; x < 240; x++) {
                    int pixel = screen.getPixel(x, y);
                    if (Math.abs(Color.red(pixel) - 0x20) < 8 && Math.abs(Color.green(pixel) - 0xA0) < 8) {
                        corners = new int[] {Math.min(corners[0], x), Math.min(corners[1], y),
                            Math.max(corners[2], x), Math.max(corners[3], y)};
                    }
                }
            }
            reported.clear();
            for (int i = 0; i < 40 && !holds(reported, corners); i++) {
                Thread.sleep(50);
                reports = addSent(reported, reports);
            }
            assertTrue("image's area reported " + vm.entries(52), holds(reported, corners));

            int menu = app.call(313, doc, 10, 30)[0];
            assertEquals(1, app.call(79, menu)[0]);
            assertEquals(base + "/next", vm.loadString(app.call(80, menu)[0]));

            int rect = vm.wrapObject(33, 4, null);
            assertEquals(1, app.call(93, 0, vm.newString("WORDS"), rect, doc)[0]);
            assertTrue(vm.getField(rect, 2) > 0 && vm.getField(rect, 3) > 0);
            // A match just after a start that failed ("lo" in "Hello").
            assertEquals(1, app.call(93, 0, vm.newString("LO"), rect, doc)[0]);

            int areas = vm.wrapObject(33, 6, null);
            app.call(331, 1, 1, 50, 10, doc);
            assertEquals(1, app.call(332, areas, doc)[0]);
            int field = vm.getField(areas, 3);
            assertEquals("q", vm.loadString(app.call(303, field, doc)[0]));
            assertEquals("Seek", vm.loadString(app.call(301, field, doc)[0]));
            app.call(304, vm.newString("second"), field, doc);
            assertEquals("second", vm.loadString(app.call(301, field, doc)[0]));
            // A form submission (-298) by the submit button carries the point, the button's name
            // and value, and the field's new value.
            app.call(331, 1, 1, 90, 10, doc);
            assertEquals(1, app.call(332, areas, doc)[0]);
            StringBuilder submitted = new StringBuilder();
            for (int pair : vm.getNativeIntArrayData(app.call(298, vm.getField(areas, 3), 5, 0, doc)[0], 0, 8)) {
                submitted.append(vm.loadString(pair)).append(' ');
            }
            assertEquals("x 5 y 0 go Search q second ", submitted.toString());
            // The context menu over the field copies its value (-89, action 3).
            int fieldMenu = app.call(313, doc, 10, 50)[0];
            assertEquals(1, app.call(85, fieldMenu)[0]);
            app.call(89, 3, fieldMenu);
            assertEquals("second", vm.loadString(app.call(272)[0]));
            // The context menu over the image saves it (-89, action 2): entry 55 with its URL, file name and type.
            int imageMenu = app.call(313, doc, 10, 70)[0];
            assertEquals(1, app.call(81, imageMenu)[0]);
            app.call(89, 2, imageMenu);
            int[] save = ProxyTest.await(app, 55, listener).args;
            assertEquals(base + "/pic.png", vm.loadString(save[1]));
            assertEquals("pic.png", vm.loadString(save[2]));
            assertEquals("image/png", vm.loadString(save[3]));

            app.call(95, doc, 1, 4, 8);
            app.call(97, doc, 200, 8);
            app.call(99, doc);
            assertEquals("Hello page words", vm.loadString(app.call(272)[0]));

            // Disposed (-91), the page's handle for -284 is made anew.
            int handle = app.call(284, doc)[0];
            app.call(91, doc);
            assertNotEquals(handle, app.call(284, doc)[0]);

            // A page whose stream ends before its document does ends as a stream's end does
            // (state 5), not in an error (entry 57, state 6).
            proxy.cut = 10;
            int cut = vm.wrapObject(33, 1, null);
            open(app, cut, base + "/page");
            ProxyTest.await(app, 51, cut, 5);
        } finally {
            web.stop(0);
            proxy.close();
        }
    }
}
