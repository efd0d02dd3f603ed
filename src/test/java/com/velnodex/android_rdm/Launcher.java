package com.velnodex.android_rdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app on Robolectric, its host here, and plays the device's part: Robolectric only
 * records the services that the app starts and stops, so this creates, starts and destroys them.
 * Not in the default test run; the tests use its host helpers. Options (README):
 * -Dwebsocket=true|false -Dhttp=true|false -Dport=N -Dlink=android_rdm://appUpgrade -Dseconds=N
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final Map<String, ServiceController<Service>> services = new HashMap<>();
    private static int startId;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installMonitoredApp(false);
        MainActivity activity = startScreen(Boolean.getBoolean("websocket"), Boolean.getBoolean("http"),
            Integer.getInteger("port", PreferencesManager.getInstance(app).getHttpServerPort()), System.getProperty("link"));

        long end = System.currentTimeMillis() + Integer.getInteger("seconds", 10) * 1000L;
        while (System.currentTimeMillis() < end) {
            pump(100);
            Thread.sleep(100);
        }
        for (int id : new int[] {R.id.appMonitorTextView, R.id.actionTextView, R.id.webSocketTextView, R.id.httpServerTextView}) {
            String name = activity.getResources().getResourceEntryName(id);
            System.out.println(name + ": " + ((TextView) activity.findViewById(id)).getText());
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("Started activity: " + started);
        }
        System.out.println("Log:\n" + ((TextView) activity.findViewById(R.id.logTextView)).getText());
        stopAll();
    }

    /**
     * Creates the screen as a user with 'Display over other apps' granted would, after earlier ticks
     * saved the server settings; a link opens it as `am start -d` would
     */
    static MainActivity startScreen(boolean webSocketEnabled, boolean httpServerEnabled, int port, String link) {
        ShadowSettings.setCanDrawOverlays(true);
        PreferencesManager preferences = PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        preferences.setWebSocketEnabled(webSocketEnabled);
        preferences.setHttpServerEnabled(httpServerEnabled);
        preferences.setHttpServerPort(port);
        Intent intent = link == null || link.isEmpty()
            ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Installs the monitored app with a launcher activity, running or not
     */
    static void installMonitoredApp(boolean running) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(AppMonitorConfig.MONITORED_PACKAGE, "MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = AppMonitorConfig.MONITORED_PACKAGE;
        ArrayList<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        if (running) {
            processes.add(process);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(processes);
    }

    /**
     * Destroys the services the app stopped or that stopped themselves, creates and starts those it
     * started, and runs the main looper on for the given time
     */
    @SuppressWarnings("unchecked")
    static void pump(long millis) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = app.getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
        }
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                destroy(name);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Service running(Class<?> serviceClass) {
        ServiceController<Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : controller.get();
    }

    private static void destroy(String name) {
        ServiceController<Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    static void stopAll() {
        for (String name : new ArrayList<>(services.keySet())) {
            destroy(name);
        }
    }
}
