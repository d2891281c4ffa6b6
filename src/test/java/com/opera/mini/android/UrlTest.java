package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UrlTest {
    /** A URL given to the app waits for the boot, then arrives as entry 2 without its prefix. */
    @Test
    public void urlArrivesOnceBooted() throws Throwable {
        Launch app = new Launch("operamini:http://a.example/page");
        app.await(37);
        Thread.sleep(400);
        assertTrue("waits for the boot", AndroidFont.vm.entries(2).isEmpty());
        app.boot();
        assertEquals("http://a.example/page", AndroidFont.vm.loadString(app.await(2).args[0]));

        // A later intent arrives the same way; an empty one is ignored.
        app.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("operamini:")));
        app.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://b.example/")));
        for (int i = 0; i < 100 && AndroidFont.vm.entries(2).size() < 2; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(400);
        assertEquals(2, AndroidFont.vm.entries(2).size());
        assertEquals("http://b.example/", AndroidFont.vm.loadString(AndroidFont.vm.entries(2).get(1).args[0]));
    }
}
