/*
 * Receives the result of a soft keyboard show or hide request.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

import com.opera.mini.android.AndroidFont;

public final class KeyboardReceiver extends ResultReceiver {
	public int mode;
	public KeyboardReceiver(final Handler handler) {
		super(handler);
	}

	public KeyboardReceiver(final Handler handler, int ignored) {
		super(handler);
		mode = -1;
	}

	@Override
	public final void onReceiveResult(final int resultCode, final Bundle resultData) {
		// Mode 0 leaves fullscreen while the keyboard is shown and restores it when hidden. Mode
		// -1, used after a configuration change, only marks the keyboard visible, whatever the
		// result code.
		if (mode != -1) {
			// leave full screen while the keyboard is shown
			switch (resultCode) {
			case InputMethodManager.RESULT_UNCHANGED_SHOWN:
			case InputMethodManager.RESULT_SHOWN:
				MainActivity.instance.setFullScreen(false);
				break;

			case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
			case InputMethodManager.RESULT_HIDDEN:
				MainActivity.instance.setFullScreen(true);
				break;

			default:
				break;
			}
		} else {
			AndroidFont.setKeyboardVisibility(true);
		}
	}

}
