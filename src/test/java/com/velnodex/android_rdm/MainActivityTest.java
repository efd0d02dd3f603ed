package com.velnodex.android_rdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutOverlayPermissionAsksForItAndStartsNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Enable 'Display over other apps' permission and restart the application.",
            ((TextView) activity.findViewById(R.id.appMonitorTextView)).getText().toString());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(List.of(), startedServices());
    }

    @Test
    public void startsTheMonitorAndEachEnabledServer() {
        MainActivity activity = Launcher.startScreen(false, true, 10002, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(((TextView) activity.findViewById(R.id.logTextView)).getText().toString().contains("Application started"));
        assertEquals(Arrays.asList(AppMonitorService.class.getName(), HttpServerService.class.getName()), startedServices());
    }

    static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }
}
