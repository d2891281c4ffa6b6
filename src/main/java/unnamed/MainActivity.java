/*
 * Runs the app's activity. onCreate stores itself in a static field, sets up the window and fills
 * AndroidFont's static settings from the device. Only then does it build the application, after
 * which the launching intent and later new intents start resource loads. Lifecycle and focus
 * callbacks reach the VM only once AndroidFont.loaded is set, each by taking the VM lock and
 * dispatching an entry code.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.opera.mini.android.AndroidApplication;
import com.opera.mini.android.AndroidFont;
import com.opera.mini.android.MiniView;
import com.opera.mini.samsung.R;

import java.security.SecureRandom;
import java.util.Locale;

public class MainActivity extends Activity implements Thread.UncaughtExceptionHandler {

	public static AndroidFont application;
	/** The application, as the host that the view starts and tells of size changes. */
	public static FontHost fontHost;
	/** The application, as what the paint loop paints. */
	public static AndroidFont display;
	public static MainActivity instance;

	static {
		System.loadLibrary("om");
	}

	private void handleIntent(Intent intent) {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			String data = intent.getDataString();
			if (data != null) {
				if (data.startsWith("operamini:")) {
					//cut operamini: prefix
					data = data.substring(10);
				}
				if (data.length() > 0 && data != null) {
					new ResourceLoader(data).start();
				}
			}
		}
	}

	public final void setFullScreen(final boolean fullScreen) {
		final Window window = getWindow();
		final LayoutParams attrs = window.getAttributes();
		final int oldFlags = attrs.flags;
		// The window goes fullscreen only when both the request and AndroidFont.breamIsFullScreen
		// are true. Attributes are written back only when the flag bit actually changed.
		if (fullScreen & AndroidFont.breamIsFullScreen) {
			attrs.flags |= LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= ~LayoutParams.FLAG_FULLSCREEN;
		}
		if (oldFlags != attrs.flags) {
			getWindow().setAttributes(attrs);
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration config) {
		super.onConfigurationChanged(config);
		// In fullscreen with an edit view open, a configuration change hides the soft keyboard. It
		// passes a receiver built with the mode -1 constructor, which marks the keyboard visible
		// when the result arrives; that receiver is created once and reused.
		if (MiniView.fullScreen && AndroidFont.currentEditView != null) {
			if (AndroidFont.keyboardReopener == null) {
				AndroidFont.keyboardReopener = new KeyboardReceiver(MiniView.instance.getHandler(), 0);
			}
			final InputMethodManager imm =
				(InputMethodManager)MainActivity.instance.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(AndroidFont.currentEditView.getWindowToken(), 0, AndroidFont.keyboardReopener);
		}
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		instance = this;

		// The title feature has to be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		setFullScreen(true);

		//catch the exception
		Thread.setDefaultUncaughtExceptionHandler(this);

		AndroidFont.javaPlatform = 2;
		AndroidFont.availableMemory = Runtime.getRuntime().totalMemory();
		AndroidFont.haveAlphaBlending = true;
		AndroidFont.hasPointerEvents = AndroidFont.hasPointerMotionEvents
																 = instance.getResources().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
		AndroidFont.nativeVirtualKeyboardSupport = 1;
		AndroidFont.inputMethodAuto = 0;

		// A throwaway WebView is created only to read the platform's default user agent string,
		// then destroyed.
		WebView webView = new WebView(instance.getApplicationContext());
		AndroidFont.deviceUA = webView.getSettings().getUserAgentString();
		webView.destroy();

		// Three SecureRandom ints are mixed into the shared random state. Entropy is then raised
		// to at least 160 and never lowered.
		SecureRandom random = new SecureRandom();
		AndroidFont.churnRandom(random.nextInt());
		AndroidFont.churnRandom(random.nextInt());
		AndroidFont.churnRandom(random.nextInt());

		AndroidFont.entropy = Math.max(AndroidFont.entropy, 160);

		AndroidFont.exitMethod = 1;

		AndroidSetup.displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(AndroidSetup.displayMetrics);
		AndroidFont.screenPixelDensity = (int)AndroidSetup.displayMetrics.ydpi;

		AndroidFont.holdLimit = 20;

		//let the client handle unknown protocols
		AndroidFont.clientHandlesUnknownProtocols = true;

		if (AndroidSetup.isIntentHandled(this, "motorola.intent.action.DIAL_GROUP")
				&& AndroidSetup.isIntentHandled(this, "motorola.intent.action.DIAL_PRIVATE")) {
			AndroidFont.clientSupportsPushToTalk = true;
		}

		AndroidFont.clientHandlesDRMFiles = true;

		//mask symbol
		AndroidFont.passwordMask = '\u2022';

		Locale locale = Locale.getDefault();
		AndroidSetup.language = locale.getLanguage();
		AndroidSetup.country = locale.getCountry().toLowerCase();
		application = new AndroidApplication(new AndroidFont(this));
		fontHost = display = application;
		handleIntent(getIntent());
	}

	public void onDestroy() {
		super.onDestroy();
		System.out.println(">>>>>>>>>>>>>>>>>  OnDestroy!");

		AndroidFont.recordStorage.close();

		// The record store is closed first, then System.exit ends the whole process rather than
		// leaving it for reuse.
		System.exit(0);
	}

	public void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	public void onPause() {
		super.onPause();
	}

	public void onRestart() {
		super.onRestart();
		// Restart sends code 65 and stop sends code 64, both only once the VM is loaded. Stop
		// additionally requires the EULA to have been agreed.
		if (AndroidFont.loaded) {
			AndroidFont.instance.lockVM();
			AndroidFont.instance.dispatchWaitUnlockApplicationEntry(65);
		}
	}

	public void onResume() {
		super.onResume();
	}

	public void onStop() {
		super.onStop();
		if (AndroidFont.loaded && AndroidFont.eulaAgreed) {
			AndroidFont.instance.lockVM();
			AndroidFont.instance.dispatchWaitUnlockApplicationEntry(64);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (AndroidFont.loaded) {
			AndroidFont.instance.lockVM();
			if (hasFocus) {
				AndroidFont.instance.dispatchWaitUnlockEntry(0, 39);
			} else {
				AndroidFont.instance.dispatchWaitUnlockEntry(0, 40);
			}
		}
	}

	/**
	 * This is installed as the default handler for every thread in onCreate, so an uncaught error
	 * on any thread prints its trace and finishes this activity.
	 */
	public void uncaughtException(Thread t, Throwable e) {
		System.out.println("Uncaught excpetion. Thread = " + t + ".\nException = " + e);
		e.printStackTrace();

		finish();
	}
}
