package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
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
    /** Wraps text as the program asks with -164 and hands back the lines. */
    private static String[] wrap(int font, int width, int offset, int maxLines, String text, String suffix)
            throws Throwable {
        BreamVM vm = AndroidFont.vm;
        int lines = Launch.started().call(164, width, offset, maxLines, vm.newString(text),
                suffix == null ? 0 : vm.newString(suffix), font)[0];
        int count = vm.getNativeArraySize(lines);
        vm.loadNativeArray(lines, count);
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = vm.loadString(BreamVM.nativeArrayBuffer[i]);
        }
        return result;
    }

    /**
     * The last allowed line ends in the suffix, a word wider than the line is cut inside, a
     * newline breaks the line and a final newline leaves an empty last line, and a first-line
     * offset moves a first word that does not fit down to the next line, and a surrogate pair
     * stays whole on one line.
     */
    @Test
    public void wrapEdgeCases() throws Throwable {
        int font = Launch.started().call(160, 8, 0, 64)[0];
        AndroidFont adapter = (AndroidFont) AndroidFont.vm.loadObject(font);
        int wide = adapter.stringWidth("alpha beta gamma delta epsilon") * 2;

        String[] two = wrap(font, adapter.stringWidth("alpha beta") + 1, 0, 2, "alpha beta gamma delta epsilon", "...");
        assertEquals(2, two.length);
        assertTrue(two[1], two[1].endsWith("..."));
        assertTrue(two[1], adapter.stringWidth(two[1]) <= adapter.stringWidth("alpha beta") + 1);

        int narrow = adapter.stringWidth("abc") + 1;
        String[] cut = wrap(font, narrow, 0, 0, "abcdefghij", null);
        assertTrue(cut.length > 1);
        assertEquals("abcdefghij", String.join("", cut));
        for (String line : cut) {
            assertTrue(line, adapter.stringWidth(line) <= narrow);
        }

        assertArrayEquals(new String[] {"one\n", "two"}, wrap(font, wide, 0, 0, "one\ntwo", null));
        assertArrayEquals(new String[] {"one\n", ""}, wrap(font, wide, 0, 0, "one\n", null));

        String[] moved = wrap(font, adapter.stringWidth("alphabet") + 1, adapter.stringWidth("alph"), 0, "alphabet", null);
        assertArrayEquals(new String[] {"", "alphabet"}, moved);

        String[] emoji = wrap(font, adapter.stringWidth("a\ud83d\ude00") + 1, 0, 0, "a\ud83d\ude00\ud83d\ude00b", null);
        assertArrayEquals(new String[] {"a\ud83d\ude00", "\ud83d\ude00b"}, emoji);
    }

    /**
     * A font made by the program measures text with its own TextPaint, and wrapping keeps each
     * line within the width given and loses no word.
     */
    @Test
    public void measureAndWrap() throws Throwable {
        Launch app = Launch.started();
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
