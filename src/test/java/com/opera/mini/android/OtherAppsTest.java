/*
 * Registers a viewer app with Robolectric's package manager. It then calls native functions 149
 * and 148 as the program would, and checks the intents started and the results returned.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherAppsTest {
    /**
     * A URL the program hands on starts a VIEW intent, an rtsp link inside an http URL is handed
     * on alone, and a scheme nobody handles gives 2; a MIME type counts as handled only when an
     * app says it views it.
     */
    @Test
    public void requestsAndHandlers() throws Throwable {
        Launch app = new Launch(null);
        app.boot();
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        // The viewer accepts VIEW for PDF over file, http and rtsp; the 148 checks below are
        // judged against this filter.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        filter.addDataScheme("file");
        filter.addDataScheme("http");
        filter.addDataScheme("rtsp");
        // The activity is added first so the filter has an activity to attach to.
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        // Result 0 means an intent was started; the shadow then hands back that intent.
        assertEquals(0, app.call(149, AndroidFont.vm.newString("http://example.com/a"))[0]);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.com/a", started.getDataString());

        // Only the rtsp link in the url parameter becomes the intent's data, not the whole http
        // URL.
        assertEquals(0, app.call(149, AndroidFont.vm.newString("http://example.com/v?x=1&url=rtsp://media/s"))[0]);
        assertEquals("rtsp://media/s", shadowOf(app.activity).getNextStartedActivity().getDataString());

        // With checkActivities on, starting an intent that no activity resolves fails, and 149
        // reports that failure as 2.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        assertEquals(2, app.call(149, AndroidFont.vm.newString("nothing://here"))[0]);

        // The mixed-case Application/PDF still counts as handled (1), so case does not matter; a
        // type no app registered gives 0.
        assertEquals(1, app.call(148, AndroidFont.vm.newString("Application/PDF"))[0]);
        assertEquals(0, app.call(148, AndroidFont.vm.newString("application/x-none"))[0]);
    }
}
