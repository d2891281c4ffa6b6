package com.opera.mini.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /** The launched app loads the program, asks for a repaint, and the splash reaches the screen. */
    @Test
    public void launchLoadsTheProgramAndPaintsTheSplash() throws Exception {
        Launch app = new Launch(null);
        app.await(37);
        assertNotNull(AndroidFont.vm.program);
        Thread.sleep(500);
        Bitmap screen = app.screen;
        // Down the middle column: the white background, then the blue logo, then the grey bar.
        boolean logo = false, bar = false;
        for (int y = 0; y < screen.getHeight(); y++) {
            int p = screen.getPixel(screen.getWidth() / 2, y);
            logo |= Color.blue(p) > 0xA0 && Color.red(p) < 0x40;
            bar |= Color.red(p) > 0x70 && Color.red(p) < 0x90 && Math.abs(Color.green(p) - Color.red(p)) < 8;
        }
        assertTrue("logo", logo);
        assertTrue("bar", bar);
    }
}
