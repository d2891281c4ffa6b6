package com.opera.mini.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the browser on Robolectric, with the system property
 * url as the launching intent's data if set, lets the VM thread load the program and the paint
 * loop draw, then writes what the screen shows to a PNG and prints its path and the entries the
 * stand-in VM recorded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Launch app = new Launch(System.getProperty("url"));
        app.await(37);
        Thread.sleep(1000);
        app.idle();
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        synchronized (app) {
            FileOutputStream out = new FileOutputStream(png);
            app.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        System.out.println("program: " + AndroidFont.vm.program.length + " bytes loaded");
        System.out.println("entries: " + AndroidFont.vm.entries);
        System.out.println("screen: " + png);
    }
}
