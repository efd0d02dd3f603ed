package com.velnodex.android_rdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLinkTest {

    @After
    public void tearDown() {
        Launcher.stopAll();
    }

    @Test
    public void upgradeLinkPausesMonitoringUntilTheMonitoredPackageIsReplaced() throws Exception {
        // Arguments: WebSocket off, HTTP server off, port 10002, then the link the screen is
        // opened with.
        MainActivity activity = Launcher.startScreen(false, false, 10002, "android_rdm://appUpgrade");
        TextView monitorView = activity.findViewById(R.id.appMonitorTextView);
        TextView actionView = activity.findViewById(R.id.actionTextView);
        // Two pumps: a service that a pump starts only runs during that pump's looper step, and
        // what it stops or starts there is handled by the next pump.
        Launcher.pump(0);
        Launcher.pump(0);
        assertFalse(AppMonitorConfig.getInstance().shouldMonitorApp());
        assertNull(Launcher.running(AppMonitorService.class));
        assertEquals("Awaiting upgrade...", monitorView.getText().toString());
        String waiting = "Waiting for the upgrade of " + AppMonitorConfig.MONITORED_PACKAGE + "...";
        assertEquals(waiting, actionView.getText().toString());

        // Replacing a different package must leave both texts as they were.
        replacePackage("com.example.other");
        assertEquals(waiting, actionView.getText().toString());
        assertEquals("Awaiting upgrade...", monitorView.getText().toString());

        replacePackage(AppMonitorConfig.MONITORED_PACKAGE);
        assertEquals("Upgrade of " + AppMonitorConfig.MONITORED_PACKAGE + " completed", actionView.getText().toString());
        // The monitor line changes as soon as COMPLETE_ACTION arrives, before the monitor service
        // exists again.
        assertEquals("Starting monitor process...", monitorView.getText().toString());
        // The upgrade service stopped itself and the pump destroyed it.
        assertNull(Launcher.running(AppUpgradeService.class));
        // The monitor returns only after the looper advances 5000 ms and a further pump creates
        // the service that was started.
        Launcher.pump(5000);
        Launcher.pump(0);
        assertTrue(AppMonitorConfig.getInstance().shouldMonitorApp());
        assertNotNull(Launcher.running(AppMonitorService.class));
    }

    @Test
    public void rebootLinkRebootsTheDevice() throws Exception {
        MainActivity activity = Launcher.startScreen(false, false, 10002, "android_rdm://appReboot");
        Launcher.pump(0);
        assertEquals("Awaiting reboot...", ((TextView) activity.findViewById(R.id.appMonitorTextView)).getText().toString());
        assertEquals("Rebooting the device...", ((TextView) activity.findViewById(R.id.actionTextView)).getText().toString());
        // Robolectric's PowerManager does not refuse the reboot, so the refused path is not taken
        // here.
        assertEquals(1, shadowOf(activity.getSystemService(PowerManager.class)).getTimesRebooted());
    }

    @Test
    public void linkWithAnotherHostStartsNothing() {
        // A link with an unknown host starts no extra service: only the monitor appears in the
        // list of started services.
        Launcher.startScreen(false, false, 10002, "android_rdm://appRestore");
        assertEquals(List.of(AppMonitorService.class.getName()), MainActivityTest.startedServices());
    }

    /**
     * Sends the broadcast the system sends when a package is replaced. The first pump delivers it;
     * the second destroys any service that stopped itself in response.
     */
    private static void replacePackage(String packageName) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(
            new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName)));
        Launcher.pump(0);
        Launcher.pump(0);
    }
}
