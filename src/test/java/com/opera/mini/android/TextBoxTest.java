package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextBoxTest {
    private static Launch app;

    private static Launch app() throws Throwable {
        if (app == null) {
            app = new Launch(null);
            app.boot();
        }
        return app;
    }

    /**
     * Opens a text box as the program does with -256, in its push order: the shown text, the
     * constraints, the bounds and offsets, the caret and selection, the font and whether changes
     * are reported. Returns the box's handle.
     */
    private static int open(String text, int constraints, int caret, int selection) throws Throwable {
        int font = app().call(160, 16, 0, 64)[0];
        int box = app().call(256, string("label"), string(text), constraints, string("title"),
                string("other"), 0, 0, 10, 20, 100, 30, 0, 0, caret, selection, font, 1, 1, 0, 0)[0];
        app().idle();
        return box;
    }

    private static int string(String s) {
        return AndroidFont.vm.newString(s);
    }

    /**
     * A box opened with text and a caret at the end shows them over the page where asked; typing
     * reaches the text the program reads back; closing hides it.
     */
    @Test
    public void openTypeReadClose() throws Throwable {
        int box = open("hello", 0, -1, 0);
        EditView view = (EditView) app.activity.findViewById(com.opera.mini.samsung.R.id.editview);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("hello", view.getText().toString());
        assertEquals(5, view.getSelectionStart());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(100, params.width);
        assertEquals(30, params.height);

        view.append(" world");
        assertEquals("hello world", view.lastText);
        assertEquals("hello world", AndroidFont.vm.loadString(app().call(257, box)[0]));

        app().call(258, 5, 6, 50, 40, 1, 2, 0, box);
        app().idle();
        params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(6, params.leftMargin);
        assertEquals(8, params.topMargin);
        assertEquals(49, params.width);
        assertEquals(38, params.height);

        app().call(259, box);
        app().idle();
        assertEquals(View.GONE, view.getVisibility());
    }

    /**
     * URL constraints pick the one-line URL field; a caret with a selection selects from it; the
     * autocompletion inserts the rest of the URL selected after what was typed.
     */
    @Test
    public void urlFieldAndAutocomplete() throws Throwable {
        int box = open("http://exa", 2, 3, 4);
        URLEditView url = (URLEditView) app.activity.findViewById(com.opera.mini.samsung.R.id.urleditview);
        assertEquals(View.VISIBLE, url.getVisibility());
        assertEquals(3, url.getSelectionStart());
        assertEquals(7, url.getSelectionEnd());

        url.setSelection(10);
        app().call(260, AndroidFont.vm.newString("http://example.com/"), 1, box);
        app().idle();
        assertEquals("http://example.com/", url.getText().toString());
        assertEquals(10, url.getSelectionStart());
        assertEquals(19, url.getSelectionEnd());

        // On its one line, up, down and centre stay in the field; a left or right release with
        // no selection reports the text.
        url.setSelection(4);
        assertTrue(url.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals(4, url.getSelectionStart());
        url.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("http://example.com/", url.lastText);
        app().call(259, box);
        app().idle();
    }
}
