/*
 * Runs a WebSocket server that relays JSON. Every text message from a client is parsed and
 * rebroadcast to all open connections, and MessageBridge pushes HTTP bodies through the same
 * broadcast. Connections are tracked in the class's own set, filled in onOpen and emptied in
 * onClose. MessageBridge checks its size, through getConnectionCount, before broadcasting. running
 * turns true in onStart, once the library reports the server is listening, and false in stop(int).
 */
package com.velnodex.android_rdm;

import android.util.Log;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleWebSocketServer extends WebSocketServer {

    private static final String TAG = "SimpleWebSocketServer";
    private final Collection<WebSocket> connections;
    private boolean running = false;

    public SimpleWebSocketServer(int port) {
        super(new InetSocketAddress("0.0.0.0", port));
        // A CopyOnWriteArraySet lets broadcast iterate while library threads add or remove
        // connections, without a ConcurrentModificationException.
        connections = new CopyOnWriteArraySet<>();
        // Connections that stop answering the library's pings are dropped after about 30 seconds.
        setConnectionLostTimeout(30); // Set timeout to 30 seconds
        // Address reuse lets a restarted server bind the port again while old sockets from the
        // previous run are still closing.
        setReuseAddr(true); // Allow reuse of address
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String clientInfo = "A client connected: " + conn.getRemoteSocketAddress();
        Log.d(TAG, clientInfo);
        LogManager.getInstance().addLog(TAG, clientInfo);
        connections.add(conn);
        // The greeting goes only to the new client, after it has joined the broadcast set.
        conn.send("{\"type\": \"connection\", \"message\": \"Connection established\"}");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String disconnectInfo = "Client disconnected: " + conn.getRemoteSocketAddress();
        Log.d(TAG, disconnectInfo);
        LogManager.getInstance().addLog(TAG, disconnectInfo);
        connections.remove(conn);
    }

    /**
     * A message like {"a": 1} is parsed and rebroadcast as {"a":1} to every open client, including
     * the sender. Text such as "hello" or a JSON array like [1] throws JSONException, and only the
     * sender gets an error reply.
     */
    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject parsedMessage = new JSONObject(message);
            String logMessage = "Parsed WebSocket message: " + parsedMessage.toString();
            Log.d(TAG, logMessage);
            LogManager.getInstance().addLog(TAG, logMessage);

            // Broadcast parsed JSON to all clients
            broadcast(parsedMessage.toString());
            // The logged count is the size of the set, which may include connections that
            // broadcast skipped as not open.
            LogManager.getInstance().addLog(TAG, "Broadcasting message to " + connections.size() + " clients");

        } catch (JSONException e) {
            String errorMsg = "Error processing WebSocket message: " + e.getMessage();
            Log.e(TAG, errorMsg, e);
            LogManager.getInstance().addErrorLog(TAG, errorMsg);

            // Send an error response back to the client
            try {
                JSONObject errorResponse = new JSONObject();
                errorResponse.put("error", "Invalid message format");
                conn.send(errorResponse.toString());
            } catch (JSONException jsonError) {
                Log.e(TAG, "Error creating error response:", jsonError);
                // Falls back to a literal string carrying the same error text.
                conn.send("{\"error\": \"Invalid message format\"}");
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        String errorMsg = "WebSocket error";
        // The library passes a null connection for server-level errors, such as a failure to bind
        // the port.
        if (conn != null) {
            errorMsg += " for connection: " + conn.getRemoteSocketAddress();
        }
        errorMsg += " - " + ex.getMessage();
        Log.e(TAG, errorMsg, ex);
        LogManager.getInstance().addErrorLog(TAG, errorMsg);

        Log.e(TAG, "Error type: " + ex.getClass().getSimpleName());
        LogManager.getInstance().addErrorLog(TAG, "Error type: " + ex.getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        running = true;
        Log.i(TAG, "WebSocket server started successfully on " + this.getAddress());
        LogManager.getInstance().addLog(TAG, "WebSocket server started successfully on " + this.getAddress());

        Log.i(TAG, "Server is listening for connections...");
        LogManager.getInstance().addLog(TAG, "Server is listening for connections...");
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        // super.stop runs first. If it throws InterruptedException, running stays true.
        super.stop(timeout);
        running = false;
        Log.d(TAG, "WebSocket server stopped");
        LogManager.getInstance().addLog(TAG, "WebSocket server stopped");
    }

    public boolean isRunning() {
        return running;
    }
    /**
     * Returns the same flag as isRunning.
     */
    public boolean isListening() {
        return running;
    }

    public int getConnectionCount() {
        return connections.size();
    }

    /**
     * Replaces the library's broadcast with a loop over this class's own set and skips clients
     * that are not open. Each send has its own try block, so a failure for one client still lets
     * the rest receive the message.
     */
    @Override
    public void broadcast(String data) {
        Log.d(TAG, "Broadcasting to all clients - DATA:");
        Log.d(TAG, data);
        LogManager.getInstance().addLog(TAG, "Broadcasting to all clients - DATA: " + data);
        for (WebSocket client : connections) {
            try {
                if (client.isOpen()) {
                    client.send(data);
                }
            } catch (Exception error) {
                Log.e(TAG, "Error broadcasting WebSocket message:", error);
                LogManager.getInstance().addErrorLog(TAG, "Error broadcasting WebSocket message: " + error.getMessage());
            }
        }
    }
}
