package com.opera.mini.android;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * The native text box over the page: it is placed within editlayout and tells the program when
 * its text changes.
 */
public class EditView extends EditText {
    /** Set while the back key is on its way to the program. */
    public boolean handlingKeyDown;
    /** Whether text changes are handed to the program. */
    public boolean notifyTextChanges;
    /** The text last handed to the program; null when none was. */
    public String lastText;

    public EditView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    public EditView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public EditView(Context context) {
        super(context);
    }

    public String textOf(CharSequence text) {
        return text.toString();
    }

    /** Hands the text to the program for the open text box, and remembers it. */
    public void notifyTextChanged(String text, boolean typing) {
        lastText = text;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (notifyTextChanges) {
            notifyTextChanged(textOf(text), true);
        }
    }

    /** Bits 2 and 4 of the program's constraints ask for a URL field. */
    public void setConstraints(int constraints) {
        setInputType((constraints & 6) != 0 ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }

    /** Places the view at x, y within editlayout, w by h. */
    public void setBounds(int x, int y, int w, int h) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.leftMargin = x;
        params.topMargin = y;
        setLayoutParams(params);
    }

    /** The text before the selection. */
    public String textBeforeSelection(CharSequence text) {
        return text.subSequence(0, Math.max(getSelectionStart(), 0)).toString();
    }
}
