/*
 * Boots the app, sends its view synthetic single-pointer and then two-pointer motion events, and
 * checks the values the stub VM recorded for each entry that app.await returns. The two-pointer
 * array is read back by copying it into the static BreamVM.intBuffer.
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
public class TouchTest {
    /** A touch goes down, moves and comes up as entries 30, 32 and 31 with x and y. */
    @Test
    public void touchArrivesAsEntries() throws Throwable {
        Launch app = new Launch(null);
        app.boot();
        long t = SystemClock.uptimeMillis();
        app.view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // Only the first two recorded values are compared: copyOf drops anything else the entry
        // carries.
        assertArrayEquals(new int[] {10, 20}, java.util.Arrays.copyOf(app.await(30).args, 2));
        app.view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 15, 25, 0));
        assertArrayEquals(new int[] {15, 25}, java.util.Arrays.copyOf(app.await(32).args, 2));
        app.view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 15, 25, 0));
        assertArrayEquals(new int[] {15, 25}, java.util.Arrays.copyOf(app.await(31).args, 2));

        // A move with two pointers sends both points and their distance as one array, entry 66.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        // These points are 30 apart in x and 40 in y, so their distance is sqrt(900 + 1600) = 50,
        // the fifth value expected.
        float[][] points = {{100, 100}, {130, 140}};
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // This obtain overload takes a pointer count of 2 with per-pointer properties and coords,
        // so one move holds both pointers, kept apart by ids 0 and 1.
        app.view.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        int array = app.await(66).args[0];
        // Copies elements 0 to 4 of the VM int array into BreamVM.intBuffer, which the next line
        // compares.
        AndroidFont.vm.loadIntArrayData(array, 0, 5);
        assertArrayEquals(new int[] {100, 100, 130, 140, 50}, com.opera.bream.vm.BreamVM.intBuffer);
    }
}
