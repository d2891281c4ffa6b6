package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.opera.bream.vm.BreamVM;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LifecycleTest {
    /**
     * Returns the latest recording of entry, so the check sees this resize rather than any earlier
     * one; an empty list throws.
     */
    private static BreamVM.Entry last(int entry) {
        List<BreamVM.Entry> all = AndroidFont.vm.entries(entry);
        return all.get(all.size() - 1);
    }

    /**
     * A resize reaches the VM as entries 34, 41 (width, height), 35 and 37; window focus as 39
     * and 40; stopping and restarting the activity as 64 and 65.
     */
    @Test
    public void resizeFocusAndLifecycleArriveAsEntries() throws Throwable {
        Launch app = new Launch(null);
        app.boot();
        app.view.layout(0, 0, 200, 300);
        assertArrayEquals(new int[] {200, 300}, last(41).args);
        assertEquals(0, last(35).args[0]);

        app.activity.onWindowFocusChanged(false);
        app.await(40);
        app.activity.onWindowFocusChanged(true);
        app.await(39);

        // Pause comes before stop, as the Android lifecycle requires; restart then brings the
        // activity back.
        app.controller.pause().stop();
        app.await(64);
        app.controller.restart();
        app.await(65);
    }
}
