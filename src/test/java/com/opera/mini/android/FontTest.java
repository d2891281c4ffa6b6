package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.opera.bream.vm.BreamVM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontTest {
    /**
     * A font made by the program measures text with its own TextPaint, and wrapping keeps each
     * line within the width given and loses no word.
     */
    @Test
    public void measureAndWrap() throws Throwable {
        Launch app = new Launch(null);
        app.await(37);
        int font = app.call(160, 8, 0, 64)[0];
        AndroidFont adapter = (AndroidFont) AndroidFont.vm.loadObject(font);
        assertTrue(app.call(161, font)[0] > 0);
        int width = app.call(162, AndroidFont.vm.newString("Hello"), font)[0];
        assertEquals((int) adapter.getPaint().measureText("Hello"), width);
        assertTrue(width > 0);

        String text = "alpha beta gamma delta";
        int lineWidth = adapter.stringWidth("alpha beta") + 1;
        int lines = app.call(164, lineWidth, 0, 10, AndroidFont.vm.newString(text), 0, font)[0];
        int count = AndroidFont.vm.getNativeArraySize(lines);
        assertTrue(count >= 2);
        AndroidFont.vm.loadNativeArray(lines, count);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < count; i++) {
            String line = AndroidFont.vm.loadString(BreamVM.nativeArrayBuffer[i]);
            assertTrue(line, adapter.stringWidth(line.trim()) <= lineWidth);
            joined.append(line.replace(" ", ""));
        }
        assertEquals(text.replace(" ", ""), joined.toString());
    }
}
