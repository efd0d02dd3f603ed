package com.velnodex.android_rdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class WebSocketServerServiceTest {
    static final String CONNECTED = "{\"type\": \"connection\", \"message\": \"Connection established\"}";

    @After
    public void tearDown() {
        Launcher.stopAll();
    }

    @Test
    public void checkboxRunsTheRelayOnPort8081() throws Exception {
        MainActivity activity = Launcher.startScreen(false, false, 10002, null);
        CheckBox checkBox = activity.findViewById(R.id.webSocketCheckBox);
        TextView statusView = activity.findViewById(R.id.webSocketTextView);

        checkBox.setChecked(true);
        Launcher.pump(0);
        assertTrue(PreferencesManager.getInstance(RuntimeEnvironment.getApplication()).isWebSocketEnabled());
        assertTrue(statusView.getText().toString().matches("WebSocket server running at ws://.+:8081"));
        // Reopening the app starts the running service again
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        Launcher.startScreen(true, false, 10002, null);
        Launcher.pump(0);

        try (Client first = Client.open(); Client second = Client.open()) {
            first.send("{\"robot\":\"go\"}");
            assertEquals("{\"robot\":\"go\"}", first.next());
            assertEquals("{\"robot\":\"go\"}", second.next());
            first.send("not json");
            assertEquals("{\"error\":\"Invalid message format\"}", first.next());
        }

        checkBox.setChecked(false);
        Launcher.pump(0);
        assertFalse(PreferencesManager.getInstance(RuntimeEnvironment.getApplication()).isWebSocketEnabled());
        assertEquals("WebSocket server disabled", statusView.getText().toString());
        assertFalse(wakeLock.isHeld());
        try (Socket socket = new Socket("127.0.0.1", 8081)) {
            fail("port 8081 is still open");
        } catch (ConnectException expected) {
            // closed
        }
    }

    /**
     * A WebSocket client on 127.0.0.1:8081 that has seen the "Connection established" message
     */
    static class Client extends WebSocketClient implements AutoCloseable {
        private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        private Client() throws Exception {
            super(new URI("ws://127.0.0.1:8081"));
        }

        static Client open() throws Exception {
            Client client = new Client();
            assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
            assertEquals(CONNECTED, client.next());
            return client;
        }

        String next() throws InterruptedException {
            return messages.poll(5, TimeUnit.SECONDS);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            messages.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
