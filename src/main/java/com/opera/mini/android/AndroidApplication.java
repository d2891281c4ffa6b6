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

    /** Fonts, JPEG tables, splash, the VM, then the VM thread. */
    @Override
    public void init() {
        AndroidSetup.initFonts();
        initJayTables();
        initSplash();
        setBreamVM();
        start();
    }
}
