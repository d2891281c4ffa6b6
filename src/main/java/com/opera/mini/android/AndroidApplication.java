package com.opera.mini.android;

import unnamed.AndroidSetup;

/**
 * The application: the object that runs the VM, built on the platform object of the activity.
 * It starts the program once the view has a size.
 */
public class AndroidApplication extends AndroidFont {
    public AndroidApplication(AndroidFont platform) {
        super(platform, 0, 0);
    }

    /** The settings records ("mc", then "md"), fonts, JPEG tables, splash, the VM, then the VM thread. */
    @Override
    public void init() {
        readRMS("mc");
        readRMS("md");
        AndroidSetup.initFonts();
        initJayTables();
        initSplash();
        setBreamVM();
        start();
    }
}
