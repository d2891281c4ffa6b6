package com.opera.mini.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardOffsetTest {
    /**
     * In full screen a height that shrinks at constant width is the soft keyboard: the offset
     * grows by the shrink and each change is entry 16; any other size change clears it.
     */
    @Test
    public void fullScreenShrinkAtConstantWidthIsTheKeyboard() throws Throwable {
        Launch app = new Launch(null);
        app.boot();
        MiniView.fullScreen = true;
        app.view.onSizeChanged(320, 270, 320, 470);
        assertEquals(200, MiniView.keyboardOffset);
        app.await(16);
        app.view.onSizeChanged(320, 170, 320, 270);
        assertEquals(300, MiniView.keyboardOffset);
        assertEquals(2, AndroidFont.vm.entries(16).size());
        app.view.onSizeChanged(300, 470, 320, 170);
        assertEquals(0, MiniView.keyboardOffset);
        assertEquals(3, AndroidFont.vm.entries(16).size());
    }
}
