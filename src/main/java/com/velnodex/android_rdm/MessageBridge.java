package com.velnodex.android_rdm;

import android.util.Log;

/**
 * MessageBridge is a utility class that allows HTTP server requests to be
 * broadcast to all connected WebSocket clients.
 */
public class MessageBridge {
    private static final String TAG = "MessageBridge";
    private static SimpleWebSocketServer webSocketServer;

    /**
     * Set the WebSocket server instance to use for broadcasting messages
     * 
     * @param server The active WebSocket server
     */
    public static void setWebSocketServer(SimpleWebSocketServer server) {
        webSocketServer = server;
        Log.d(TAG, "WebSocket server reference set");
    }

    /**
     * Clear the WebSocket server reference
     */
    public static void clearWebSocketServer() {
        webSocketServer = null;
        Log.d(TAG, "WebSocket server reference cleared");
    }

    /**
     * Broadcast an HTTP message to all connected WebSocket clients
     * 
     * @param httpMessage The message content from HTTP
     */
    public static void broadcastFromHttp(String httpMessage) {
        if (isWebSocketServerAvailable()) {
            try {
                Log.d(TAG, "Broadcasting HTTP message to all WebSocket clients: " + httpMessage);
                LogManager.getInstance().addLog(TAG, "Broadcasting HTTP message to all WebSocket clients: " + httpMessage);
                webSocketServer.broadcast(httpMessage);
            } catch (Exception e) {
                Log.e(TAG, "Error broadcasting to WebSocket clients", e);
                LogManager.getInstance().addErrorLog(TAG, "Error broadcasting to WebSocket clients: " + e.getMessage());
            }
        } else {
            Log.d(TAG, "WebSocket server not available for broadcasting");
            LogManager.getInstance().addLog(TAG, "WebSocket server not available for broadcasting");
        }
    }

    /**
     * Check if the WebSocket server is available, running and has clients
     *
     * @return true if the server is available, false otherwise
     */
    private static boolean isWebSocketServerAvailable() {
        return webSocketServer != null &&
                webSocketServer.isRunning() &&
                webSocketServer.getConnectionCount() > 0;
    }
}
