/*
 * Runs the HTTP server as a foreground service and holds a partial wake lock while it runs. Each
 * start stops any running SimpleHttpServer and starts a new one on the port saved in
 * PreferencesManager, so starting the service again applies a new port. The wake lock is acquired
 * once per instance and released in onDestroy, before the server is stopped. Every status is
 * broadcast on STATUS_UPDATE_ACTION and shown as the foreground notification. The static
 * showStatusNotification builds that notification for this service and for AppMonitorService,
 * which each pass their own id.
 */
package com.velnodex.android_rdm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

public class HttpServerService extends Service {

    private static final String TAG = "HttpServerService";
    /**
     * Differs from AppMonitorService's 1001, so the two services' notifications do not replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 1003;
    /**
     * One channel, shared by the notifications of both services.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "velnodex_rdm_channel";
    private static final String NOTIFICATION_TITLE = "VelnoDex RDM - HTTP Server";

    // 状態更新ブロードキャスト用定数
    public static final String STATUS_UPDATE_ACTION = "com.velnodex.android_rdm.HTTP_SERVER_STATUS";
    public static final String EXTRA_STATUS = "status";

    // HTTPサーバー
    private SimpleHttpServer server;

    // スリープ防止用のWakeLock
    private PowerManager.WakeLock wakeLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Starting HttpServerService...");
        LogManager.getInstance().addLog(TAG, "Starting HttpServerService...");

        showStatusNotification(this, NOTIFICATION_ID, NOTIFICATION_TITLE, "Starting...");
        // Acquired only once, because wake locks are reference-counted by default and onDestroy
        // releases the lock only once.
        if (wakeLock == null) {
            // PARTIAL_WAKE_LOCK: CPUを起動状態に保つが画面は消せる
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VelnoDexRDM::HttpServerWakeLock");
            // No timeout: the lock is held until onDestroy releases it.
            wakeLock.acquire();
            LogManager.getInstance().addLog(TAG, "Wake lock acquired");
        }

        // Every start (re)starts the server on the port saved in the preferences
        startHttpServer();
        // Sticky, so a killed service may be recreated and start the server again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Stopping HttpServerService...");
        LogManager.getInstance().addLog(TAG, "Stopping HttpServerService...");

        // Checks isHeld, because releasing a lock that is not held throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            LogManager.getInstance().addLog(TAG, "Wake lock released");
        }
        stopHttpServer();
        super.onDestroy();
    }

    private void startHttpServer() {
        // 既存のサーバーを停止（もし実行中の場合）
        stopHttpServer();

        int port = PreferencesManager.getInstance(this).getHttpServerPort();
        try {
            server = new SimpleHttpServer(port);
            server.start();
            sendStatusUpdate("HTTP server running at http://" + WebSocketServerService.getLocalIpAddress() + ":" + port);
        } catch (IOException e) {
            Log.e(TAG, "Failed to start HTTP server", e);
            LogManager.getInstance().addErrorLog(TAG, "Failed to start HTTP server: " + e.getMessage());
            sendStatusUpdate("Failed to start HTTP server on port " + port + ": " + e.getMessage());
        }
    }

    /**
     * Does nothing when no server is set, and clearing the field makes a second call a no-op.
     */
    private void stopHttpServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * 状態更新をブロードキャストし、通知バーにも表示
     */
    private void sendStatusUpdate(String status) {
        Intent broadcastIntent = new Intent(STATUS_UPDATE_ACTION);
        broadcastIntent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(broadcastIntent);
        Log.d(TAG, "Status update: " + status);
        showStatusNotification(this, NOTIFICATION_ID, NOTIFICATION_TITLE, status);
    }

    /**
     * Runs the service in the foreground with the status as its notification. Calling it again
     * with the same id replaces the notification in place. AppMonitorService uses it too.
     */
    static void showStatusNotification(Service service, int notificationId, String title, String status) {
        Notification.Builder builder;
        // Notification channels exist from API 26 on; creating a channel that already exists with
        // the same values has no effect, so the call can repeat on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID, "VelnoDex RDM", NotificationManager.IMPORTANCE_LOW);
            service.getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(service, NOTIFICATION_CHANNEL_ID);
        } else {
            // Before API 26, importance is set per notification, with the low priority matching
            // the channel's importance.
            builder = new Notification.Builder(service).setPriority(Notification.PRIORITY_LOW);
        }
        // Calling it with an id already in use replaces that notification, so each status
        // overwrites the previous one.
        service.startForeground(notificationId, builder
            .setContentTitle(title)
            .setContentText(status)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setOngoing(true)
            .build());
    }
}
