package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;

import com.opera.bream.vm.BreamVM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintTest {
    static int node(int type, int... fields) {
        BreamVM vm = AndroidFont.vm;
        int ref = vm.wrapObject(type, fields.length, null);
        for (int i = 0; i < fields.length; i++) {
            vm.putField(ref, i, fields[i]);
        }
        return ref;
    }

    private static int list(int x, int y, int... children) {
        BreamVM vm = AndroidFont.vm;
        vm.allocateNativeArrayData(children.length);
        for (int child : children) {
            vm.nativeArrayDataAdd(child);
        }
        return node(41, x, y, vm.wrapNativeArrayData());
    }

    /** Paints the tree as the program does: sets the root, asks for a repaint, waits for entry 42. */
    static Bitmap paint(Launch app, int root) throws Throwable {
        int paints = AndroidFont.vm.entries(42).size();
        app.call(151, root);
        app.call(150, app.view.getHeight(), app.view.getWidth(), 0, 0);
        // The VM loop hands the repaint on after it has run an entry: a key press gives it one.
        app.view.onKeyDown(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        for (int i = 0; i < 200 && AndroidFont.vm.entries(42).size() == paints; i++) {
            app.idle();
            Thread.sleep(50);
        }
        assertTrue("painted", AndroidFont.vm.entries(42).size() > paints);
        app.awaitFrame();
        synchronized (app) {
            return app.screen.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /**
     * After boot and the splash closing, a tree of a rectangle, a line and a string under a list
     * and a clip reaches the screen's pixels; later the splash rules, clipping and blending.
     */
    @Test
    public void paintsTheNodeTree() throws Throwable {
        Launch app = new Launch(null);
        // The splash first: the stage label and the bar filled to the progress.
        app.await(37);
        int font = app.call(160, 16, 0, 64)[0];
        app.call(274, AndroidFont.vm.newString("Loading"), 0, 100);
        app.call(275, 50);
        assertEquals(500, AndroidFont.progress);
        Thread.sleep(500);
        app.idle();
        Thread.sleep(300);
        Bitmap splash;
        synchronized (app) {
            splash = app.screen.copy(Bitmap.Config.ARGB_8888, false);
        }
        int barY = AndroidFont.getBarY() + AndroidFont.barH / 2;
        int greens = 0;
        for (int x = 0; x < splash.getWidth(); x++) {
            int p = splash.getPixel(x, barY);
            if (Color.green(p) > 0xA0 && Color.red(p) < 0x60) {
                greens++;
            }
        }
        int barWidth = Math.min(AndroidFont.barWidth.getAbsolute(splash.getWidth()), splash.getWidth());
        assertTrue(greens + " of " + barWidth, Math.abs(greens - barWidth / 2) <= 2);

        app.boot();
        // Once loaded, a boot stage (-274) or progress (-275) still takes its arguments.
        assertEquals(0, app.call(274, AndroidFont.vm.newString("Done"), 1, 100).length);
        assertEquals(0, app.call(275, 90).length);
        app.call(277);
        String text = "Wg";
        int textColour = 0x000000;
        int root = node(43, 0, 0,
                list(0, 0,
                        node(46, 0, 0, 400, 400, 0xFFFFFFFF),
                        node(46, 10, 10, 40, 20, 0xFFFF0000),
                        node(45, 0, 60, 50, 0, 0x0000FF),
                        node(48, 10, 80, AndroidFont.vm.newString(text), font, textColour),
                        // Half-transparent green over the red rectangle.
                        node(46, 30, 10, 20, 20, 0x8000FF00),
                        // Reaches past the clip's right edge at 100.
                        node(46, 90, 120, 40, 10, 0xFF0000FF)),
                100, 200);
        Bitmap screen = paint(app, root);
        Launch.near(0xFF0000, screen.getPixel(15, 15), 8);
        Launch.near(0x808000, screen.getPixel(40, 15), 8);
        Launch.near(0x0000FF, screen.getPixel(25, 60), 8);
        Launch.near(0x0000FF, screen.getPixel(95, 125), 8);
        // Outside the clip the splash's white stays as it was.
        Launch.near(0xFFFFFF, screen.getPixel(105, 125), 8);
        Launch.near(0xFFFFFF, screen.getPixel(60, 15), 8);
        int dark = 0;
        AndroidFont adapter = (AndroidFont) AndroidFont.vm.loadObject(font);
        for (int y = 80; y < 80 + adapter.getHeight(); y++) {
            for (int x = 10; x < 10 + adapter.stringWidth(text); x++) {
                if (Color.red(screen.getPixel(x, y)) < 0x40) {
                    dark++;
                }
            }
        }
        assertTrue("text drawn", dark > 10);

        // A splash layout stored from the server is read at the next start: its background
        // colour is used, and a colour it gets wrong leaves the bars to the built-in images.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(0x53503130);
        out.writeShort(2);
        for (String[] section : new String[][] {{"background", "ff0000"}, {"progress-label", "zz"}}) {
            out.writeUTF(section[0]);
            out.writeShort(1);
            out.writeUTF("color");
            out.writeUTF(section[1]);
        }
        out.writeShort(0);
        int background = AndroidFont.backgroundColor;
        AndroidFont.pushedSplashScreenPayload(1, bytes.toByteArray());
        try {
            // A fresh process: the splash fields at their first values, the files kept.
            AndroidFont.loaded = AndroidFont.initialized = false;
            AndroidFont.layout = null;
            AndroidFont.operaLogo = AndroidFont.emptyBar = AndroidFont.fullBar = null;
            AndroidFont.barH = 0;
            new Launch(null).await(37);
            assertEquals(0xFF0000, AndroidFont.backgroundColor);
            assertTrue(AndroidFont.barH > 0);
        } finally {
            AndroidFont.recordStorage.delete("splash");
            AndroidFont.backgroundColor = background;
        }
    }
}
