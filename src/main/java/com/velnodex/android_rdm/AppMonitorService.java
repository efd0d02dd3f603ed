/*
 * Keeps the monitored package running by checking it on the main looper every CHECK_INTERVAL_MS.
 * Each check looks up a launch intent and scans the running processes, and relaunches the app when
 * it is installed but no matching process is found. Each result is broadcast on
 * STATUS_UPDATE_ACTION and also shown as the foreground notification through
 * HttpServerService.showStatusNotification. Before every check the chain reads the shared
 * AppMonitorConfig flag; when the flag is off, the chain ends and the service stops itself,
 * leaving the last status on screen. onDestroy removes any pending check.
 */
package com.velnodex.android_rdm;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class AppMonitorService extends Service {

    private static final String TAG = "AppMonitorService";
    private static final int NOTIFICATION_ID = 1001;
    private static final String NOTIFICATION_TITLE = "VelnoDex RDM - App Monitor";
    /**
     * Gap between checks; the tests advance the looper by this amount to reach the next check.
     */
    private static final long CHECK_INTERVAL_MS = 5000;

    // 状態更新ブロードキャスト用定数
    public static final String STATUS_UPDATE_ACTION = "com.velnodex.android_rdm.APP_MONITOR_STATUS_UPDATE";
    public static final String EXTRA_STATUS = "status";

    /**
     * Bound to the main looper, so the checks, onStartCommand and onDestroy all run on one thread
     * and the checking flag needs no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a check is posted or pending. It is cleared when the chain stops itself and in
     * onDestroy, so a later start can begin a new chain.
     */
    private boolean checking = false;

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is read at each tick, so a pause set elsewhere takes effect at the next
            // check, at most 5000 ms later.
            if (!AppMonitorConfig.getInstance().shouldMonitorApp()) {
                // 監視停止中（アップグレード・再起動待ち）: 画面の状態表示はそのまま残す
                Log.i(TAG, "Monitoring paused, stopping AppMonitorService");
                LogManager.getInstance().addLog(TAG, "Monitoring paused, stopping AppMonitorService");
                checking = false;
                // Nothing is reposted, so the chain ends here; the destroy that follows removes
                // callbacks, and none are pending.
                stopSelf();
                return;
            }
            checkMonitoredApp();
            // The next check is posted only after this one finishes, so the 5000 ms gap counts
            // from the end of each check.
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Starting AppMonitorService...");
        LogManager.getInstance().addLog(TAG, "Starting AppMonitorService...");

        // Puts the service in the foreground with a placeholder text; the first check replaces it
        // in place because it uses the same NOTIFICATION_ID.
        HttpServerService.showStatusNotification(this, NOTIFICATION_ID, NOTIFICATION_TITLE, "Starting...");
        // A second start while the checks run does not add another chain of checks
        if (!checking) {
            checking = true;
            handler.post(checkRunnable);
        }
        // Sticky, so the system may recreate a killed service; the new instance has checking false
        // and starts a fresh chain.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Stopping AppMonitorService...");
        LogManager.getInstance().addLog(TAG, "Stopping AppMonitorService...");
        // Drops a pending check so that none runs on a destroyed service.
        handler.removeCallbacks(checkRunnable);
        checking = false;
        super.onDestroy();
    }

    private void checkMonitoredApp() {
        String packageName = AppMonitorConfig.MONITORED_PACKAGE;
        // A null launch intent is reported as "not installed"; that is also the case for an
        // installed package with no launcher activity.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            sendStatusUpdate(packageName + " is not installed");
        } else if (isAppRunning(packageName)) {
            sendStatusUpdate(packageName + " is running");
        } else {
            Log.i(TAG, packageName + " is not running, restarting it");
            LogManager.getInstance().addLog(TAG, packageName + " is not running, restarting it");
            // Starting an activity from a service, which is not an activity context, needs
            // FLAG_ACTIVITY_NEW_TASK.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
            sendStatusUpdate(packageName + " was not running and has been restarted");
        }
    }

    /**
     * Counts a process as a match when its name equals the package or the package is in its
     * pkgList. A null process list counts as not running.
     */
    private boolean isAppRunning(String packageName) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (packageName.equals(process.processName)
                        || (process.pkgList != null && Arrays.asList(process.pkgList).contains(packageName))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 状態更新をブロードキャストし、通知バーにも表示
     */
    private void sendStatusUpdate(String status) {
        // The status goes to listeners as a broadcast and also replaces the notification text.
        Intent broadcastIntent = new Intent(STATUS_UPDATE_ACTION);
        broadcastIntent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(broadcastIntent);
        Log.d(TAG, "Status update: " + status);
        HttpServerService.showStatusNotification(this, NOTIFICATION_ID, NOTIFICATION_TITLE, status);
    }
}
