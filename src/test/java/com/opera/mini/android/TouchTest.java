package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchTest {
    /** A touch goes down, moves and comes up as entries 30, 32 and 31 with x and y. */
    @Test
    public void touchArrivesAsEntries() throws Throwable {
        Launch app = new Launch(null);
        app.boot();
        long t = SystemClock.uptimeMillis();
        app.view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertArrayEquals(new int[] {10, 20}, java.util.Arrays.copyOf(app.await(30).args, 2));
        app.view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 15, 25, 0));
        assertArrayEquals(new int[] {15, 25}, java.util.Arrays.copyOf(app.await(32).args, 2));
        app.view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 15, 25, 0));
        assertArrayEquals(new int[] {15, 25}, java.util.Arrays.copyOf(app.await(31).args, 2));
    }
}
