/*
 * Checks through the program's calls that the clipboard starts empty, then holds and returns text
 * placed in it.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipboardTest {
    /** Text put on the clipboard by the program is there, and reads back. */
    @Test
    public void clipboardRoundTrip() throws Throwable {
        Launch app = new Launch(null);
        app.await(37);
        // Per the assertions, 273 reports 0 or 1 for held text, 272 returns a VM string and 271
        // places one.
        assertEquals(0, app.call(273)[0]);
        assertEquals("", AndroidFont.vm.loadString(app.call(272)[0]));
        app.call(271, AndroidFont.vm.newString("copied text"));
        assertEquals(1, app.call(273)[0]);
        assertEquals("copied text", AndroidFont.vm.loadString(app.call(272)[0]));
    }
}
