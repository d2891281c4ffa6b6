package com.opera.mini.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /** The client's own settings record "md" is written to the record store and read back. */
    @Test
    public void settingsRoundTrip() throws Throwable {
        Launch app = new Launch(null);
        app.await(37);
        AndroidFont.imageQuality = 7;
        AndroidFont.downloadSeqNumber = 5;
        AndroidFont.campaignHeader = "campaign";
        AndroidFont.writeRMS("md");
        AndroidFont.imageQuality = 0;
        AndroidFont.downloadSeqNumber = 0;
        AndroidFont.campaignHeader = null;
        AndroidFont.readRMS("md");
        assertEquals(7, AndroidFont.imageQuality);
        assertEquals(5, AndroidFont.downloadSeqNumber);
        assertEquals("campaign", AndroidFont.campaignHeader);
    }
}
