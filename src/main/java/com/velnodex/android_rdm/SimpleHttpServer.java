/*
 * Serves every HTTP request on one port through NanoHTTPD. The raw request body is logged, echoed
 * back as an application/json response, and passed to MessageBridge for relay to WebSocket
 * clients. A running flag makes start do nothing when the server is already started, and stop do
 * nothing when it is not.
 */
package com.velnodex.android_rdm;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * SimpleHttpServer is a simple HTTP server that echoes request bodies and
 * forwards them to connected WebSocket clients
 */
public class SimpleHttpServer extends NanoHTTPD {

    private static final String TAG = "SimpleHttpServer";
    private int port;
    private boolean running = false;

    public SimpleHttpServer(int port) {
        super(port);
        this.port = port;
    }

    @Override
    public void start() throws IOException {
        if (running) {
            Log.w(TAG, "HTTP server is already running");
            return;
        }

        // running is set only after super.start returns. If that throws IOException, for example
        // because the port is in use, the flag stays false.
        super.start();
        running = true;
        Log.i(TAG, "HTTP server started on port " + port);
        LogManager.getInstance().addLog(TAG, "HTTP server started on port " + port);
    }

    @Override
    public void stop() {
        if (running) {
            super.stop();
            running = false;
            Log.i(TAG, "HTTP server stopped");
            LogManager.getInstance().addLog(TAG, "HTTP server stopped");
        }
    }
    public boolean isRunning() {
        return running;
    }
    public int getPort() {
        return port;
    }

    /**
     * Handles every method and path the same way. parseBody fills the files map, and NanoHTTPD
     * stores a non-form POST body under the "postData" key. Requests without such an entry are
     * treated as having an empty body.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String method = session.getMethod().name();
        String uri = session.getUri();
        
        Log.d(TAG, "HTTP " + method + " request to " + uri);
        LogManager.getInstance().addLog(TAG, "HTTP " + method + " request to " + uri);
        
        try {
            String requestBody = "";
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            if (files.get("postData") != null) {
                requestBody = files.get("postData");
                Log.d(TAG, "Request body: " + requestBody);
                LogManager.getInstance().addLog(TAG, "Request body: " + requestBody);
            }


            String responseBody;
            // The same fixed JSON answers any request without a body, whatever its method or path.
            if (requestBody.isEmpty()) {
                // Default to success response if no body was provided
                responseBody = "{\"status\":\"ok\",\"message\":\"HTTP server GET received\"}";
            } else {
                // Echo back the received message as JSON
                responseBody = requestBody;
            }
            
            // Broadcast the received message through WebSocket if not empty
            if (!requestBody.isEmpty()) {
                // Only non-empty bodies are forwarded. MessageBridge itself skips the broadcast
                // when the WebSocket server is missing, stopped or has no clients.
                MessageBridge.broadcastFromHttp(requestBody);
            }
            
            // Send response
            Response response = newFixedLengthResponse(
                Response.Status.OK, "application/json", responseBody);
                
            // Add CORS headers to allow cross-origin requests
            response.addHeader("Access-Control-Allow-Origin", "*");
            
            return response;
        } catch (Exception e) {
            // Any exception from parsing or broadcasting ends in a 500 response with the
            // plain-text body "Error".
            Log.e(TAG, "Error processing request", e);
            LogManager.getInstance().addErrorLog(TAG, "Error processing request: " + e.getMessage());
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR, "text/plain", "Error");
        }
    }
}
