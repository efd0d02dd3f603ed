package com.velnodex.android_rdm;

/**
 * AppMonitorConfig holds whether AppMonitorService should keep the monitored app running
 */
public class AppMonitorConfig {
    // The package of the app that is kept running; change it here for another app
    public static final String MONITORED_PACKAGE = "com.velnodex.robot";

    private static AppMonitorConfig instance;
    private volatile boolean shouldMonitorApp = false;

    private AppMonitorConfig() {
    }

    public static synchronized AppMonitorConfig getInstance() {
        if (instance == null) {
            instance = new AppMonitorConfig();
        }
        return instance;
    }

    public boolean shouldMonitorApp() {
        return shouldMonitorApp;
    }

    public void setShouldMonitorApp(boolean shouldMonitorApp) {
        this.shouldMonitorApp = shouldMonitorApp;
    }
}
