/*
 * Runs a WebSocket server on port 8081 as a sticky foreground service and holds a partial wake
 * lock so the CPU stays awake while it runs. Each start command creates the notification channel,
 * acquires the lock if none is held and shows the ongoing notification. It then restarts the
 * server, hands it to MessageBridge and broadcasts a status string built from the device's first
 * non-loopback IPv4 address. The status text is kept in a field, so each broadcast also rebuilds
 * the notification with the same text. onDestroy releases the lock, then stops the server and
 * clears it from MessageBridge when it is running.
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

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class WebSocketServerService extends Service {
    
    private static final String TAG = "WebSocketServerService";
    /**
     * startForeground and notify both use this id, so each status update replaces the foreground
     * notification instead of posting a second one.
     */
    private static final int NOTIFICATION_ID = 1002;
    private static final int SERVER_PORT = 8081;
    
    private NotificationManager notificationManager;
    
    // WebSocketサーバーの状態管理
    private String webSocketServerStatus = "Starting...";
    
    // 状態更新ブロードキャスト用定数
    public static final String STATUS_UPDATE_ACTION = "com.velnodex.android_rdm.WEBSOCKET_SERVER_STATUS";
    /**
     * Receivers of STATUS_UPDATE_ACTION read the status string under this key; the same text
     * becomes the notification body.
     */
    public static final String EXTRA_STATUS = "status";
    
    // WebSocketサーバー
    private SimpleWebSocketServer server;
    
    // スリープ防止用のWakeLock
    private PowerManager.WakeLock wakeLock;
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Starting WebSocketServerService...");
        LogManager.getInstance().addLog(TAG, "Starting WebSocketServerService...");
        
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later the channel must exist before startForeground, because
        // createNotification builds against this channel id.
        createNotificationChannel();
        
        // スリープ防止の設定
        setupPowerManagement();
        
        // The service goes to the foreground before the server start, which blocks for at least
        // 500 ms in its sleeps.
        startForegroundService();
        // Runs on every start command, so a repeated start stops a running server and replaces it
        // with a new instance.
        startWebSocketServer();
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so a null intent on recreation is harmless.
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start and stop the service.
        return null;
    }
    
    @Override
    public void onDestroy() {
        Log.i(TAG, "Stopping WebSocketServerService...");
        LogManager.getInstance().addLog(TAG, "Stopping WebSocketServerService...");
        
        // スリープ防止の解除
        cleanupPowerManagement();
        
        // The wake lock is released first, then the server is stopped.
        stopWebSocketServer();
        super.onDestroy();
    }
    
    /**
     * 本機のIPアドレスを取得
     * @return IPアドレス、取得できない場合は"unknown"
     */
    static String getLocalIpAddress() {
        try {
            Log.d(TAG, "Scanning network interfaces for IP address...");
            LogManager.getInstance().addLog(TAG, "Scanning network interfaces for IP address...");
            
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                String interfaceName = networkInterface.getName();
                boolean isUp = networkInterface.isUp();
                boolean isLoopback = networkInterface.isLoopback();
                
                Log.d(TAG, "Interface: " + interfaceName + " (up: " + isUp + ", loopback: " + isLoopback + ")");
                LogManager.getInstance().addLog(TAG, "Interface: " + interfaceName + " (up: " + isUp + ", loopback: " + isLoopback + ")");
                
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    String addressStr = address.getHostAddress();
                    boolean isLoopbackAddr = address.isLoopbackAddress();
                    boolean isIPv4 = address instanceof Inet4Address;
                    
                    Log.d(TAG, "  Address: " + addressStr + " (loopback: " + isLoopbackAddr + ", IPv4: " + isIPv4 + ")");
                    LogManager.getInstance().addLog(TAG, "  Address: " + addressStr + " (loopback: " + isLoopbackAddr + ", IPv4: " + isIPv4 + ")");
                    
                    if (!isLoopbackAddr && isIPv4) {
                        Log.i(TAG, "Selected IP address: " + addressStr);
                        LogManager.getInstance().addLog(TAG, "Selected IP address: " + addressStr);
                        return addressStr;
                    }
                }
            }
        } catch (SocketException e) {
            // An error while enumerating also falls through to the "unknown" result below.
            Log.e(TAG, "Error getting local IP address", e);
            LogManager.getInstance().addErrorLog(TAG, "Error getting local IP address: " + e.getMessage());
        }
        
        Log.w(TAG, "No suitable IP address found, using 'unknown'");
        LogManager.getInstance().addLog(TAG, "No suitable IP address found, using 'unknown'");
        return "unknown";
    }
    
    /**
     * 状態更新をブロードキャスト
     * @param status 状態メッセージ
     */
    private void sendStatusUpdate(String status) {
        // Every status change both reaches broadcast receivers and, through
        // updateWebSocketServerStatus, the notification.
        Intent broadcastIntent = new Intent(STATUS_UPDATE_ACTION);
        broadcastIntent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(broadcastIntent);
        Log.d(TAG, "Status update: " + status);
        
        // 通知バーの状態を更新
        updateWebSocketServerStatus(status);
    }
    
    private void startWebSocketServer() {
        try {
            // 既存のサーバーを停止（もし実行中の場合）
            if (server != null && server.isRunning()) {
                // A running server is stopped before a new instance binds the same port, with a
                // one-second pause after the stop.
                server.stop();
                // 停止後に1秒待機
                Thread.sleep(1000);
            }
            
            // WebSocket接続受付用サーバーを起動
            server = new SimpleWebSocketServer(SERVER_PORT);
            // After start the code waits 500 ms before publishing the server to MessageBridge and
            // announcing it.
            server.start();
            
            // 起動後に少し待機
            Thread.sleep(500);
            
            // MessageBridgeにサーバーを設定
            MessageBridge.setWebSocketServer(server);
            
            Log.i(TAG, "WebSocket server started on port " + SERVER_PORT);
            LogManager.getInstance().addLog(TAG, "WebSocket server started on port " + SERVER_PORT);
            
            String ipAddress = getLocalIpAddress();
            String statusMessage = "WebSocket server running at ws://" + ipAddress + ":" + SERVER_PORT;
            sendStatusUpdate(statusMessage);
            
        } catch (Exception e) {
            // Any exception here, including an interrupted sleep, is reported as a failed start
            // through the same status broadcast and notification.
            Log.e(TAG, "Failed to start WebSocket server", e);
            LogManager.getInstance().addErrorLog(TAG, "Failed to start WebSocket server: " + e.getMessage());
            sendStatusUpdate("Failed to start server: " + e.getMessage());
        }
    }
    
    private void createNotificationChannel() {
        // Notification channels exist only from API 26; older versions skip this and build the
        // notification without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "velnodex_rdm_channel",
                "VelnoDex RDM",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("VelnoDex Remote Device Management");
            channel.setShowBadge(false);
            
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                Log.i(TAG, "Notification channel created");
            }
        }
    }
    
    private void startForegroundService() {
        // If the notification manager could not be obtained, the service never enters the
        // foreground.
        if (notificationManager != null) {
            startForeground(NOTIFICATION_ID, createNotification());
            Log.i(TAG, "WebSocketServerService started as foreground service");
        }
    }
    
    private Notification createNotification() {
        // Reads the status field, which holds "Starting..." until the first sendStatusUpdate.
        String contentText = "WebSocket Server: " + webSocketServerStatus;
        
        // Both branches build the same notification; only the O+ builder names the channel.
        // BigTextStyle lets the full URL show when expanded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(this, "velnodex_rdm_channel")
                .setContentTitle("VelnoDex RDM - WebSocket Server")
                .setContentText(contentText)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setStyle(new Notification.BigTextStyle().bigText(contentText))
                .build();
        } else {
            return new Notification.Builder(this)
                .setContentTitle("VelnoDex RDM - WebSocket Server")
                .setContentText(contentText)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setStyle(new Notification.BigTextStyle().bigText(contentText))
                .build();
        }
    }
    
    private void updateWebSocketServerStatus(String status) {
        // The field is set before notify because createNotification reads it to build the new
        // text.
        webSocketServerStatus = status;
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, createNotification());
        }
        Log.d(TAG, "WebSocket Server status updated: " + status);
    }
    
    /**
     * スリープ防止の設定
     */
    private void setupPowerManagement() {
        try {
            // A partial wake lock keeps the CPU running while the screen may turn off.
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The lock is acquired once per service, with no timeout, so the CPU stays awake until
            // onDestroy releases it; a later start command keeps the lock already held.
            if (powerManager != null && wakeLock == null) {
                // WakeLockを作成（PARTIAL_WAKE_LOCK: CPUを起動状態に保つが画面は消せる）
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "VelnoDexRDM::WebSocketServerWakeLock"
                );
                
                // WakeLockを取得
                wakeLock.acquire();
                
                Log.i(TAG, "Wake lock acquired");
                LogManager.getInstance().addLog(TAG, "Wake lock acquired");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting up power management", e);
            LogManager.getInstance().addErrorLog(TAG, "Error setting up power management: " + e.getMessage());
        }
    }
    
    /**
     * スリープ防止の解除
     */
    private void cleanupPowerManagement() {
        // The isHeld check avoids releasing a lock that is not held, which a reference-counted
        // wake lock rejects with an exception.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                Log.i(TAG, "Wake lock released");
                LogManager.getInstance().addLog(TAG, "Wake lock released");
            } catch (Exception e) {
                Log.e(TAG, "Error releasing wake lock", e);
                LogManager.getInstance().addErrorLog(TAG, "Error releasing wake lock: " + e.getMessage());
            }
        }
    }
    
    private void stopWebSocketServer() {
        // Nothing happens if the server is missing or already stopped; MessageBridge is cleared
        // only after a stop that does not throw.
        if (server != null && server.isRunning()) {
            try {
                server.stop();
                // MessageBridgeからサーバーをクリア
                MessageBridge.clearWebSocketServer();
                Log.i(TAG, "WebSocket server stopped");
                LogManager.getInstance().addLog(TAG, "WebSocket server stopped");
            } catch (Exception e) {
                Log.e(TAG, "Error stopping server", e);
                LogManager.getInstance().addErrorLog(TAG, "Error stopping server: " + e.getMessage());
            }
        }
    }
}
