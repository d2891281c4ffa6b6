package com.opera.mini.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitTest {
    /** -224 unwinds the program; the VM loop then ends and the activity finishes. */
    @Test
    public void exitEndsTheLoopAndFinishes() throws Throwable {
        Launch app = new Launch(null);
        app.boot();
        assertFalse(app.activity.isFinishing());
        // The program answers the key by exiting: the throw unwinds it out of the entry.
        AndroidFont.vm.handler = entry -> {
            if (entry == 28) {
                ((AndroidFont) AndroidFont.vm.callback).invoke(-224);
            }
        };
        app.view.onKeyDown(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        for (int i = 0; i < 100 && !app.activity.isFinishing(); i++) {
            app.idle();
            Thread.sleep(50);
        }
        assertTrue(app.activity.isFinishing());
    }
}
