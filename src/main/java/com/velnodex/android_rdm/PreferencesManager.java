/*
 * Keeps three user settings in one private SharedPreferences file behind a lazily created
 * singleton: WebSocket on or off, HTTP server on or off, and the HTTP port. A key that was never
 * written reads back as false, false and 10002. Writes use apply(), so the in-memory value changes
 * at once and the disk write happens in the background.
 */
package com.velnodex.android_rdm;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
    private static final String PREFS_NAME = "android_rdm_preferences";
    private static final String KEY_WEBSOCKET_ENABLED = "websocket_enabled";
    private static final String KEY_HTTP_SERVER_ENABLED = "http_server_enabled";
    private static final String KEY_HTTP_SERVER_PORT = "http_server_port";

    private static PreferencesManager instance;
    private SharedPreferences preferences;

    private PreferencesManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so concurrent first calls create only one instance. It holds the application
     * context, so the passed activity is not retained.
     */
    public static synchronized PreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesManager(context.getApplicationContext());
        }
        return instance;
    }

    // WebSocket server setting
    public boolean isWebSocketEnabled() {
        return preferences.getBoolean(KEY_WEBSOCKET_ENABLED, false);
    }

    public void setWebSocketEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_WEBSOCKET_ENABLED, enabled).apply();
    }

    // HTTP server settings
    public boolean isHttpServerEnabled() {
        return preferences.getBoolean(KEY_HTTP_SERVER_ENABLED, false);
    }

    public void setHttpServerEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_HTTP_SERVER_ENABLED, enabled).apply();
    }

    public int getHttpServerPort() {
        return preferences.getInt(KEY_HTTP_SERVER_PORT, 10002);
    }

    public void setHttpServerPort(int port) {
        preferences.edit().putInt(KEY_HTTP_SERVER_PORT, port).apply();
    }
}
