/*
 * Reboots the device when started. It broadcasts a "Rebooting" status first and then calls
 * PowerManager.reboot. If the call throws SecurityException, it reports the failure and sends
 * MainActivity.COMPLETE_ACTION, the completion broadcast that AppUpgradeService also sends, then
 * stops itself. It returns START_NOT_STICKY, so the system does not restart it on its own.
 */
package com.velnodex.android_rdm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * AppRebootService reboots the device. PowerManager.reboot needs android.permission.REBOOT,
 * which only a system-signed build is granted; when refused, monitoring resumes.
 */
public class AppRebootService extends Service {

    private static final String TAG = "AppRebootService";

    // 状態更新ブロードキャスト用定数
    public static final String STATUS_UPDATE_ACTION = "com.velnodex.android_rdm.APP_REBOOT_STATUS_UPDATE";
    public static final String EXTRA_STATUS = "status";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Starting AppRebootService...");
        LogManager.getInstance().addLog(TAG, "Starting AppRebootService...");

        // Sent before the reboot call, because a reboot that succeeds does not come back to
        // report.
        sendStatusUpdate("Rebooting the device...");
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            powerManager.reboot(null);
        } catch (SecurityException e) {
            Log.e(TAG, "Reboot refused", e);
            LogManager.getInstance().addErrorLog(TAG, "Reboot refused: " + e.getMessage());
            sendStatusUpdate("Reboot failed: " + e.getMessage());
            // The refused reboot ends the wait the same way a finished upgrade does.
            sendBroadcast(new Intent(MainActivity.COMPLETE_ACTION));
            stopSelf();
        }
        // Not sticky: a system restart of this service would try to reboot again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendStatusUpdate(String status) {
        Intent broadcastIntent = new Intent(STATUS_UPDATE_ACTION);
        broadcastIntent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(broadcastIntent);
        Log.d(TAG, "Status update: " + status);
    }
}
