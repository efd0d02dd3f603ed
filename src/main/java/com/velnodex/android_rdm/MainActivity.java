/*
 * Drives the app's single screen. It ties the checkboxes and the port field to stored preferences,
 * starts the monitor, WebSocket and HTTP services, and turns android_rdm view intents into upgrade
 * or reboot runs. onCreate binds the views and the LogManager, then takes one of two paths. Either
 * it sends the user to the overlay-permission screen, or it registers the completion receiver,
 * starts the monitor, handles the launch intent and starts whichever servers the preferences
 * enable. Services report back through broadcasts, and per-action receivers copy that text into
 * status TextViews.
 */
package com.velnodex.android_rdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Broadcast action that rdmCommandCompleteReceiver listens for. It is public, so code outside
     * this class can send it.
     */
    public static final String COMPLETE_ACTION = "com.velnodex.android_rdm.COMPLETE_ACTION";
    private static final String APP_MONITOR_STATUS_ACTION = "com.velnodex.android_rdm.APP_MONITOR_STATUS_UPDATE";
    private static final String APP_UPGRADE_STATUS_ACTION = "com.velnodex.android_rdm.APP_UPGRADE_STATUS_UPDATE";
    private static final String APP_REBOOT_STATUS_ACTION = "com.velnodex.android_rdm.APP_REBOOT_STATUS_UPDATE";
    private static final String WEBSOCKET_SERVER_STATUS_ACTION = "com.velnodex.android_rdm.WEBSOCKET_SERVER_STATUS";
    private static final String HTTP_SERVER_STATUS_ACTION = "com.velnodex.android_rdm.HTTP_SERVER_STATUS";
    /**
     * All five extra keys are "status". Each status broadcast carries its display text under this
     * key.
     */
    private static final String APP_MONITOR_EXTRA_STATUS = "status";
    private static final String APP_UPGRADE_EXTRA_STATUS = "status";
    private static final String APP_REBOOT_EXTRA_STATUS = "status";
    private static final String WEBSOCKET_SERVER_EXTRA_STATUS = "status";
    private static final String HTTP_SERVER_EXTRA_STATUS = "status";

    private TextView appMonitorTextView;
    private TextView actionTextView;
    private TextView webSocketTextView;
    private TextView httpServerTextView;
    private TextView logTextView;
    private CheckBox webSocketCheckBox;
    private CheckBox httpServerCheckBox;
    private EditText httpServerPortEditText;
    private LogManager logManager;
    private PreferencesManager preferencesManager;
    /**
     * Compared with each new valid port in handlePortInput to decide whether the HTTP service
     * needs a restart.
     */
    private int currentHttpServerPort; // Store the original port value for comparison
    /**
     * Set only in the branch that registers rdmCommandCompleteReceiver. onDestroy checks it
     * because unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private boolean completeReceiverRegistered;
    /**
     * Collects every receiver made by setupStatusReceiver, so onDestroy can unregister each one.
     */
    private final List<BroadcastReceiver> statusReceivers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appMonitorTextView = findViewById(R.id.appMonitorTextView);
        actionTextView = findViewById(R.id.actionTextView);
        webSocketTextView = findViewById(R.id.webSocketTextView);
        httpServerTextView = findViewById(R.id.httpServerTextView);
        logTextView = findViewById(R.id.logTextView);
        webSocketCheckBox = findViewById(R.id.webSocketCheckBox);
        httpServerCheckBox = findViewById(R.id.httpServerCheckBox);
        httpServerPortEditText = findViewById(R.id.httpServerPortEditText);

        logManager = LogManager.getInstance();
        // Hands the on-screen log view to the shared LogManager, so later addLog calls from any
        // class can show up here.
        logManager.setLogTextView(logTextView);

        // Initialize preferences manager
        preferencesManager = PreferencesManager.getInstance(this);

        logManager.addLog("MainActivity", "Application started");

        // Setup WebSocket checkbox and HTTP server inputs
        setupWebSocketCheckBox();
        // Both setup methods restore widget state before any service is started below.
        setupHttpServerInputs();

        // While the permission is missing, no service starts and the completion receiver stays
        // unregistered for this instance. The user has to restart the app after granting it.
        if (shouldRequestOverlayPermission()) {
            requestOverlayPermission();
        } else {
            registerReceiver(rdmCommandCompleteReceiver, new IntentFilter(COMPLETE_ACTION));
            completeReceiverRegistered = true;
            startMonitorService();
            handleIntent(getIntent());

            // Start servers based on user preferences
            if (preferencesManager.isWebSocketEnabled()) {
                startWebSocketServerService();
            }

            if (preferencesManager.isHttpServerEnabled()) {
                startHttpServerService();
            }
        }
        // Registered in both branches, so status text still updates while permission is pending.
        // Upgrade and reboot both write to actionTextView.
        setupStatusReceiver(APP_MONITOR_STATUS_ACTION, APP_MONITOR_EXTRA_STATUS, appMonitorTextView);
        setupStatusReceiver(APP_UPGRADE_STATUS_ACTION, APP_UPGRADE_EXTRA_STATUS, actionTextView);
        setupStatusReceiver(APP_REBOOT_STATUS_ACTION, APP_REBOOT_EXTRA_STATUS, actionTextView);
        setupStatusReceiver(WEBSOCKET_SERVER_STATUS_ACTION, WEBSOCKET_SERVER_EXTRA_STATUS, webSocketTextView);
        setupStatusReceiver(HTTP_SERVER_STATUS_ACTION, HTTP_SERVER_EXTRA_STATUS, httpServerTextView);
    }

    private boolean shouldRequestOverlayPermission() {
        // SDK_INT above P means API 29 or newer. On older versions this always returns false and
        // the permission is never requested.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !Settings.canDrawOverlays(getApplicationContext());
    }

    private void requestOverlayPermission() {
        appMonitorTextView.setText("Enable 'Display over other apps' permission and restart the application.");
        // Opens the system settings screen without waiting for a result. Nothing here reacts when
        // the user grants the permission.
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
    }

    private void startMonitorService() {
        logManager.addLog("MainActivity", "Starting AppMonitorService");
        // The flag is set before the service starts. startUpgradeService and startRebootService
        // set it back to false.
        AppMonitorConfig.getInstance().setShouldMonitorApp(true);
        startService(new Intent(this, AppMonitorService.class));
    }

    /**
     * The checkbox is restored before the listener is attached, so the initial setChecked neither
     * starts nor stops the service. After that, each toggle saves the preference first, then
     * starts or stops WebSocketServerService.
     */
    private void setupWebSocketCheckBox() {
        // Set initial state from preferences
        webSocketCheckBox.setChecked(preferencesManager.isWebSocketEnabled());

        // Listen for checkbox changes
        webSocketCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Save preference
                preferencesManager.setWebSocketEnabled(isChecked);
                logManager.addLog("MainActivity", "WebSocket server " + (isChecked ? "enabled" : "disabled"));

                if (isChecked) {
                    // Start the WebSocket service
                    startWebSocketServerService();
                } else {
                    // Stop the WebSocket service
                    stopWebSocketServerService();
                }
            }
        });
    }

    private void startWebSocketServerService() {
        logManager.addLog("MainActivity", "Starting WebSocketServerService");
        startService(new Intent(this, WebSocketServerService.class));
    }

    private void stopWebSocketServerService() {
        logManager.addLog("MainActivity", "Stopping WebSocketServerService");
        stopService(new Intent(this, WebSocketServerService.class));
        // The status text is overwritten right away rather than waiting for a status broadcast.
        webSocketTextView.setText("WebSocket server disabled");
    }

    /**
     * The port text is set before the TextWatcher is added, so filling the field from preferences
     * does not call handlePortInput. The checkbox listener is attached after setChecked for the
     * same reason.
     */
    private void setupHttpServerInputs() {
        // Set initial states from preferences
        httpServerCheckBox.setChecked(preferencesManager.isHttpServerEnabled());

        // Get the current port and store it for comparison
        int port = preferencesManager.getHttpServerPort();
        // Seeds the comparison value with the stored port, which is 10002 if none was ever saved.
        currentHttpServerPort = port;
        httpServerPortEditText.setText(String.valueOf(port));

        // Listen for checkbox changes
        httpServerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Save preference
                preferencesManager.setHttpServerEnabled(isChecked);
                logManager.addLog("MainActivity", "HTTP server " + (isChecked ? "enabled" : "disabled"));

                if (isChecked) {
                    // Start the HTTP server service
                    startHttpServerService();
                } else {
                    // Stop the HTTP server service
                    stopHttpServerService();
                }
            }
        });

        // Listen for port changes
        httpServerPortEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not used
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including each keystroke, not only when the user finishes
                // typing.
                handlePortInput(s.toString());
            }
        });
    }

    /**
     * Validates the field after each edit. Typing 8080 into an empty field validates 8, 80, 808
     * and 8080 in turn. Each value is saved, and while the HTTP checkbox is checked, each one that
     * differs from the previous value triggers a stop and start of the service.
     */
    private void handlePortInput(String text) {
        if (!text.isEmpty()) {
            try {
                // Input like "abc", or "99999999999" (beyond the int range), throws
                // NumberFormatException and is caught below.
                int port = Integer.parseInt(text);
                // Input like "0" or "70000" parses but fails this range check. The field turns
                // 0xFFCC0000 and the stored port stays unchanged.
                if (port >= 1 && port <= 65535) {
                    // Valid port range
                    httpServerPortEditText.setBackgroundColor(Color.BLACK);
                    preferencesManager.setHttpServerPort(port);
                    logManager.addLog("MainActivity", "HTTP server port changed to " + port);

                    // Restart the HTTP server when the port changed and the server is enabled
                    if (port != currentHttpServerPort && httpServerCheckBox.isChecked()) {
                        currentHttpServerPort = port;
                        logManager.addLog("MainActivity", "Restarting HTTP server with new port " + port);
                        // stopHttpServerService also sets the status text to disabled until the
                        // restarted service broadcasts a new status.
                        stopHttpServerService();
                        startHttpServerService();
                    } else {
                        // Update the current port stored value
                        currentHttpServerPort = port;
                    }
                } else {
                    // Invalid port range
                    httpServerPortEditText.setBackgroundColor(0xFFCC0000);
                }
            } catch (NumberFormatException e) {
                // Invalid port format
                httpServerPortEditText.setBackgroundColor(0xFFCC0000);
            }
        } else {
            // Empty input - reset the background only
            httpServerPortEditText.setBackgroundColor(Color.BLACK);
        }
    }

    private void startHttpServerService() {
        logManager.addLog("MainActivity", "Starting HttpServerService");
        startService(new Intent(this, HttpServerService.class));
    }

    private void stopHttpServerService() {
        logManager.addLog("MainActivity", "Stopping HttpServerService");
        stopService(new Intent(this, HttpServerService.class));
        httpServerTextView.setText("HTTP server disabled");
    }

    private void startUpgradeService() {
        logManager.addLog("MainActivity", "Starting AppUpgradeService");
        // Monitoring is switched off before the upgrade service starts. It stays off until
        // rdmCommandCompleteReceiver restarts the monitor.
        AppMonitorConfig.getInstance().setShouldMonitorApp(false);
        appMonitorTextView.setText("Awaiting upgrade...");
        startService(new Intent(this, AppUpgradeService.class));
    }

    private void startRebootService() {
        logManager.addLog("MainActivity", "Starting AppRebootService");
        AppMonitorConfig.getInstance().setShouldMonitorApp(false);
        appMonitorTextView.setText("Awaiting reboot...");
        startService(new Intent(this, AppRebootService.class));
    }

    /**
     * Handles the completion broadcast. After a 5000 ms delay on the main looper, it starts the
     * monitor again (which sets shouldMonitorApp back to true). It then starts each server whose
     * preference is enabled, read at the moment the delay ends.
     */
    private final BroadcastReceiver rdmCommandCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logManager.addLog("MainActivity", "RDM command completed, restarting monitor in 5 seconds");
            appMonitorTextView.setText("Starting monitor process...");

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                startMonitorService();

                // Restart servers based on user preferences
                if (preferencesManager.isWebSocketEnabled()) {
                    startWebSocketServerService();
                }

                if (preferencesManager.isHttpServerEnabled()) {
                    startHttpServerService();
                }
            }, 5000);
        }
    };

    /**
     * Each call creates and registers a new receiver that captures the action, the extra key and
     * the target view. That receiver writes the extra's text into the view and the log.
     */
    private void setupStatusReceiver(String action, String extraStatusKey, TextView statusTextView) {
        BroadcastReceiver statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter already restricts the action; this check additionally ignores a null
                // intent.
                if (intent != null && action.equals(intent.getAction())) {
                    String status = intent.getStringExtra(extraStatusKey);
                    statusTextView.setText(status);
                    logManager.addLog("StatusUpdate", status);
                }
            }
        };

        IntentFilter filter = new IntentFilter(action);
        registerReceiver(statusReceiver, filter);
        statusReceivers.add(statusReceiver);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null && "android_rdm".equals(data.getScheme())) {
                String host = data.getHost();
                if ("appUpgrade".equals(host)) {
                    startUpgradeService();
                }
                if ("appReboot".equals(host)) {
                    startRebootService();
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it instead of the launch intent.
        setIntent(intent);
        handleIntent(intent); // Processes the new intent
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (completeReceiverRegistered) {
            unregisterReceiver(rdmCommandCompleteReceiver);
            completeReceiverRegistered = false;
        }
        for (BroadcastReceiver statusReceiver : statusReceivers) {
            unregisterReceiver(statusReceiver);
        }
        // Emptied after unregistering, so a repeated onDestroy cannot unregister the same
        // receivers twice.
        statusReceivers.clear();
    }
}
