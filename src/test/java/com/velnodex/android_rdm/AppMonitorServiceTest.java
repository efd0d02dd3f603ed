/*
 * Robolectric tests of the AppMonitorService check loop. The test advances the main looper by 5000
 * ms steps and changes the installed and running state of the monitored package between checks. It
 * checks the three status texts, that exactly one relaunch with FLAG_ACTIVITY_NEW_TASK follows one
 * failed check, and that clearing the monitor flag makes the service stop without touching the
 * status view.
 */
package com.velnodex.android_rdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppMonitorServiceTest {
    private static final String PACKAGE = AppMonitorConfig.MONITORED_PACKAGE;

    @After
    public void tearDown() {
        Launcher.stopAll();
    }

    @Test
    public void reportsAndRestartsTheMonitoredApp() throws Exception {
        MainActivity activity = Launcher.startScreen(false, false, 10002, null);
        TextView statusView = activity.findViewById(R.id.appMonitorTextView);
        // The first check runs at once; nothing is installed yet, so there is no launch intent.
        Launcher.pump(0);
        assertEquals(PACKAGE + " is not installed", statusView.getText().toString());

        // Installs a launcher activity and a process named after the package.
        Launcher.installMonitoredApp(true);
        // A second start while the checks run adds no second chain of checks
        activity.startService(new Intent(activity, AppMonitorService.class));
        Launcher.pump(5000);
        assertEquals(PACKAGE + " is running", statusView.getText().toString());

        Launcher.installMonitoredApp(false);
        // One interval later the next check finds no process and relaunches the app.
        Launcher.pump(5000);
        assertEquals(PACKAGE + " was not running and has been restarted", statusView.getText().toString());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent launch = app.getNextStartedActivity();
        assertEquals(PACKAGE, launch.getComponent().getPackageName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Exactly one relaunch, so only one chain of checks ran.
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void pausedMonitoringStopsTheChecks() throws Exception {
        MainActivity activity = Launcher.startScreen(false, false, 10002, null);
        TextView statusView = activity.findViewById(R.id.appMonitorTextView);
        Launcher.installMonitoredApp(false);
        // The pause is set before the service's first check runs.
        AppMonitorConfig.getInstance().setShouldMonitorApp(false);
        // Preset text shows that the stopping service leaves the view as it found it.
        statusView.setText("Awaiting upgrade...");

        // The first pump runs the check that stops the service. The 10000 ms pump destroys it and
        // would reach two further checks if the chain had gone on.
        Launcher.pump(0);
        Launcher.pump(10000);
        assertNull(Launcher.running(AppMonitorService.class));
        assertEquals("Awaiting upgrade...", statusView.getText().toString());
        // The app is installed but not running, yet no relaunch happened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
