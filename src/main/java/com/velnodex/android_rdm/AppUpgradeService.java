/*
 * Waits for the monitored package to be replaced, then reports it. A receiver for
 * ACTION_PACKAGE_REPLACED is registered once per instance and ignores every other package. On a
 * match it sends a completion status and MainActivity.COMPLETE_ACTION, unregisters and stops
 * itself. The completion path and onDestroy both unregister through one helper that clears the
 * field, so the second call does nothing. A repeated start keeps the existing receiver and sends
 * the waiting status again.
 */
package com.velnodex.android_rdm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

/**
 * AppUpgradeService waits, while monitoring is paused, for the monitored app to be upgraded from
 * outside, then tells MainActivity through COMPLETE_ACTION
 */
public class AppUpgradeService extends Service {

    private static final String TAG = "AppUpgradeService";

    // 状態更新ブロードキャスト用定数
    public static final String STATUS_UPDATE_ACTION = "com.velnodex.android_rdm.APP_UPGRADE_STATUS_UPDATE";
    public static final String EXTRA_STATUS = "status";

    /**
     * Non-null exactly while the receiver is registered.
     */
    private BroadcastReceiver packageReplacedReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Starting AppUpgradeService...");
        LogManager.getInstance().addLog(TAG, "Starting AppUpgradeService...");

        if (packageReplacedReceiver == null) {
            packageReplacedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Uri data = intent.getData();
                    // For the data "package:com.example.other" getSchemeSpecificPart gives
                    // "com.example.other", which does not match, so nothing happens.
                    if (data != null && AppMonitorConfig.MONITORED_PACKAGE.equals(data.getSchemeSpecificPart())) {
                        onUpgradeCompleted();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
            // A filter without a data scheme does not match intents that carry data, and package
            // broadcasts carry a "package:" URI.
            filter.addDataScheme("package");
            registerReceiver(packageReplacedReceiver, filter);
        }
        sendStatusUpdate("Waiting for the upgrade of " + AppMonitorConfig.MONITORED_PACKAGE + "...");
        // Not sticky: if the service is killed, the receiver is gone and the wait is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Stopping AppUpgradeService...");
        LogManager.getInstance().addLog(TAG, "Stopping AppUpgradeService...");
        unregisterPackageReplacedReceiver();
        super.onDestroy();
    }

    private void onUpgradeCompleted() {
        sendStatusUpdate("Upgrade of " + AppMonitorConfig.MONITORED_PACKAGE + " completed");
        sendBroadcast(new Intent(MainActivity.COMPLETE_ACTION));
        // Unregistering before stopSelf leaves the field null, so the later onDestroy does not
        // unregister the receiver twice, which would throw.
        unregisterPackageReplacedReceiver();
        stopSelf();
    }

    private void unregisterPackageReplacedReceiver() {
        if (packageReplacedReceiver != null) {
            unregisterReceiver(packageReplacedReceiver);
            packageReplacedReceiver = null;
        }
    }

    /**
     * Only broadcasts the status; this service shows no notification.
     */
    private void sendStatusUpdate(String status) {
        Intent broadcastIntent = new Intent(STATUS_UPDATE_ACTION);
        broadcastIntent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(broadcastIntent);
        Log.d(TAG, "Status update: " + status);
    }
}
