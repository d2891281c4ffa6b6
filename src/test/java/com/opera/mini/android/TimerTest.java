package com.opera.mini.android;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimerTest {
    /**
     * A callback time set through -216 fires entry 43 once, when it is due; entropy from input
     * brings entry 60.
     */
    @Test
    public void timerFiresOnce() throws Throwable {
        Launch app = new Launch(null);
        app.boot();
        int tick = app.call(223)[0];
        app.call(216, tick + 200);
        app.await(43);
        Thread.sleep(500);
        assertEquals(1, AndroidFont.vm.entries(43).size());

        // A key's entropy, while still collecting, makes the loop ask the program for more.
        app.view.onKeyUp(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2));
        int[] args = app.await(60).args;
        assertEquals(3, args.length);
        assertEquals(160, args[0]);
        assertEquals(AndroidFont.entropy, args[1], 8);
        assertEquals(0, args[2]);
    }
}
