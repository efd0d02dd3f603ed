/*
 * Robolectric tests of the HTTP server, run against real sockets on localhost ports 10002 to
 * 10004. Launcher opens the screen with the server settings saved beforehand, and each pump
 * creates the services the screen started. The tests check that a POST body is echoed and relayed
 * to a WebSocket client, that a GET returns a fixed JSON reply, that the port field saves only
 * valid ports and restarts the server on them, and that a port already in use shows a failure
 * status. tearDown stops all services so that each test's ports are freed.
 */
package com.velnodex.android_rdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpServerServiceTest {

    @After
    public void tearDown() {
        Launcher.stopAll();
    }

    @Test
    public void postIsEchoedAndRelayedToWebSocketClients() throws Exception {
        // Both servers are enabled so that the POST can be relayed to a WebSocket client.
        MainActivity activity = Launcher.startScreen(true, true, 10002, null);
        Launcher.pump(0);
        // Only the port is fixed; the address part depends on the host.
        assertTrue(statusLine(activity).matches("HTTP server running at http://.+:10002"));

        // The client helper comes from WebSocketServerServiceTest and is closed when the block
        // ends.
        try (WebSocketServerServiceTest.Client client = WebSocketServerServiceTest.Client.open()) {
            // The same JSON must come back as the response body and reach the WebSocket client.
            HttpURLConnection post = request(10002, "{\"cmd\":\"stop\"}");
            assertEquals(200, post.getResponseCode());
            // The server allows any origin in its response.
            assertEquals("*", post.getHeaderField("Access-Control-Allow-Origin"));
            assertEquals("{\"cmd\":\"stop\"}", body(post));
            assertEquals("{\"cmd\":\"stop\"}", client.next());
        }
        // A null body makes request send a plain GET.
        assertEquals("{\"status\":\"ok\",\"message\":\"HTTP server GET received\"}", body(request(10002, null)));
    }

    @Test
    public void portFieldSavesValidPortsAndRestartsTheServerOnThem() throws Exception {
        MainActivity activity = Launcher.startScreen(false, true, 10002, null);
        Launcher.pump(0);
        EditText portField = activity.findViewById(R.id.httpServerPortEditText);
        PreferencesManager preferences = PreferencesManager.getInstance(RuntimeEnvironment.getApplication());

        // "0" and "65536" fall outside the valid port range and "port" is not a number; each gets
        // the error background and leaves the saved 10002 unchanged.
        for (String invalid : new String[] {"0", "65536", "port"}) {
            portField.setText(invalid);
            assertEquals(0xFFCC0000, ((ColorDrawable) portField.getBackground()).getColor());
            assertEquals(10002, preferences.getHttpServerPort());
        }
        // An empty field shows the normal background and is not marked as an error.
        portField.setText("");
        assertEquals(Color.BLACK, ((ColorDrawable) portField.getBackground()).getColor());

        // A valid port is saved, and the pump lets the restarted server bind it.
        portField.setText("10003");
        Launcher.pump(0);
        assertEquals(Color.BLACK, ((ColorDrawable) portField.getBackground()).getColor());
        assertEquals(10003, preferences.getHttpServerPort());
        assertTrue(statusLine(activity).matches("HTTP server running at http://.+:10003"));
        assertEquals(200, request(10003, null).getResponseCode());

        ((CheckBox) activity.findViewById(R.id.httpServerCheckBox)).setChecked(false);
        // Unchecking the box stops the server; the pump lets that take effect before the status is
        // read.
        Launcher.pump(0);
        assertEquals("HTTP server disabled", statusLine(activity));
    }

    @Test
    public void takenPortShowsTheFailure() throws Exception {
        // The port is held for the whole block, so the server cannot bind it.
        try (ServerSocket taken = new ServerSocket(10004)) {
            MainActivity activity = Launcher.startScreen(false, true, 10004, null);
            Launcher.pump(0);
            // Only the prefix is checked, because the rest is the exception message.
            assertTrue(statusLine(activity).startsWith("Failed to start HTTP server on port 10004: "));
        }
    }

    private static String statusLine(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.httpServerTextView)).getText().toString();
    }

    /**
     * Without JSON this is a GET; with JSON it is a POST with a UTF-8 JSON body. The connection
     * sends the request when the response is first read.
     */
    private static HttpURLConnection request(int port, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rdm").openConnection();
        if (json != null) {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    /**
     * Reads the whole body; getInputStream throws for an error status.
     */
    private static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
