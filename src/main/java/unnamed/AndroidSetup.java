/*
 * Holds device facts collected at startup in static fields: display metrics, language and
 * lower-cased country. It also builds the shared six-entry font table and checks whether any
 * activity can resolve an intent action.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.DisplayMetrics;

import com.opera.mini.android.AndroidFont;
import com.opera.mini.generic.FontAdapter;

import java.util.List;

public final class AndroidSetup
extends AndroidFont {

  public static DisplayMetrics displayMetrics;
  public static String language;
  public static String country;

  public AndroidSetup() {
    super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
  }

  /** The font sizes setting changed: the fonts are made again. */
  public static void fontSizesChanged() {
    initFonts();
  }

  public static void initFonts() {
    fontHeader = null;
    // The six slots are filled in pairs. Each pair shares the third argument and differs only in
    // the second, 0 then 1.
    fonts = new FontAdapter[6];

    AndroidFont font = AndroidFont.getInstance();
    fonts[0] = font.getSystemFont(64, 0, 8);
    fonts[1] = font.getSystemFont(64, 1, 8);
    fonts[2] = font.getSystemFont(64, 0, 0);
    fonts[3] = font.getSystemFont(64, 1, 0);
    fonts[4] = font.getSystemFont(64, 0, 16);
    fonts[5] = font.getSystemFont(64, 1, 16);
  }

  /**
   * Returns <code>true</code> if intent <code>action</code> can be handled by application in
   * current device.
   *
   * @param context a {@link Context} instance.
   * @param action Intent action string.
   * @return <code>true</code> if intent <code>action</code> can be handled by application in
   * current device.
   */
  public static boolean isIntentHandled(final Context context,
                                        final String action) {
    final Intent intent = new Intent(action);
    final PackageManager packageManager = context.getPackageManager();
    final List<ResolveInfo> resolveInfoList =
      packageManager.queryIntentActivities(intent,
                                           PackageManager.MATCH_DEFAULT_ONLY);
    // MATCH_DEFAULT_ONLY counts only activities that accept the default category, so an action
    // handled only by a non-default activity reports false.
    return resolveInfoList.size() > 0;
  }
}
