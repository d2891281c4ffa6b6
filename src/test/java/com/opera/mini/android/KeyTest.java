package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.opera.bream.vm.BreamVM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyTest {
    /** Keys reach the VM once loaded, as entries 28 and 29; system keys and early keys do not. */
    @Test
    public void keysArriveAsEntriesOnceLoaded() throws Throwable {
        Launch app = new Launch(null);
        app.await(37);
        KeyEvent two = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2);
        // Entry 37 alone is not enough: until boot completes, onKeyDown returns false, leaving the
        // key to Android.
        assertFalse("declined before loading", app.view.onKeyDown(KeyEvent.KEYCODE_2, two));
        app.boot();

        assertTrue(app.view.onKeyDown(KeyEvent.KEYCODE_2, two));
        BreamVM.Entry down = app.await(28);
        // Entry 28 carries six values: the character, 0, the Android key code, the game action and
        // two character strings.
        assertEquals(6, down.args.length);
        assertEquals('2', down.args[0]);
        assertEquals(0, down.args[1]);
        assertEquals(KeyEvent.KEYCODE_2, down.args[2]);
        // Digit 2 is also game action 7; the key's characters in both cases follow.
        assertEquals(7, down.args[3]);
        assertEquals("2", AndroidFont.vm.loadString(down.args[4]));
        assertEquals("2", AndroidFont.vm.loadString(down.args[5]));

        assertTrue(app.view.onKeyUp(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2)));
        // Release carries only the character and the key code.
        assertArrayEquals(new int[] {'2', KeyEvent.KEYCODE_2}, app.await(29).args);

        // The total entry count before the two ignored keys shows neither adds an entry, whether
        // or not onKeyDown consumed it.
        int before = AndroidFont.vm.entries.size();
        assertFalse("volume is the system's",
                app.view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Repeat count 1 marks this as a held-key repeat rather than a first press.
        KeyEvent repeat = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1);
        assertTrue("centre repeats are swallowed", app.view.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, repeat));
        assertEquals(before, AndroidFont.vm.entries.size());
    }
}
