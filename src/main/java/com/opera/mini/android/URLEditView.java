/*
 * An edit field for URL entry. While the text is a single line, it swallows some key presses. A
 * one-shot flag can skip the next text-change callback. Left and right key releases re-notify the
 * text when it differs from lastText.
 */
package com.opera.mini.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class URLEditView extends EditView {
    private boolean suppressTextChange;

    public URLEditView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    public URLEditView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public URLEditView(Context context) {
        super(context);
    }

    /**
     * The flag is consumed by the very next onTextChanged call only; this always returns true.
     */
    public static boolean suppressNextTextChange(URLEditView view) {
        view.suppressTextChange = true;
        return true;
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int lengthBefore, int lengthAfter) {
        if (suppressTextChange) {
            suppressTextChange = false;
            return;
        }

        super.onTextChanged(sequence, start, lengthBefore, lengthAfter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Up, down and centre are consumed only while the text fits on one line; everything else
        // goes to EditView.
        if ((getLineCount() != 1) || ((keyCode != KeyEvent.KEYCODE_DPAD_UP) && (keyCode != KeyEvent.KEYCODE_DPAD_DOWN)
                && (keyCode != KeyEvent.KEYCODE_DPAD_CENTER))) {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing left or right on one line with no selection notifies with false, but only when
        // lastText is null or differs from the current text.
        if ((getLineCount() == 1) && ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) && (hasSelection() == false)) {
            if ((lastText == null) || (!lastText.equals(textOf(getText())))) {
                notifyTextChanged(textOf(getText()), false);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The Runnable is posted to the view's message queue, so the text is applied later, not before
     * this returns.
     */
    public final void setUrlText(String urlString) {
        post(new AndroidFont(this, urlString));
    }
}
