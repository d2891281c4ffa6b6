/*
 * Boots the app, sends its view one trackball move and checks the four values recorded for entry
 * 33.
 */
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
public class TrackballTest {
    /** A trackball move arrives as entry 33 with dx, dy, the time as a VM long and 4. */
    @Test
    public void trackballArrivesAsEntry() throws Throwable {
        Launch app = new Launch(null);
        app.boot();
        long t = SystemClock.uptimeMillis();
        // An event time of t + 5 is what args[2] must load back as a VM long; dx 3 and dy -2 are
        // the move's x and y.
        MotionEvent move = MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_MOVE, 3, -2, 0);
        app.view.onTrackballEvent(move);
        int[] args = app.await(33).args;
        assertArrayEquals(new int[] {3, -2}, java.util.Arrays.copyOf(args, 2));
        org.junit.Assert.assertEquals(t + 5, AndroidFont.vm.loadLong(args[2]));
        org.junit.Assert.assertEquals(4, args[3]);
    }
}
