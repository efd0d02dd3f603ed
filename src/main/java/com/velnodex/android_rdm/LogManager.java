package com.velnodex.android_rdm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * LogManager keeps the recent log lines of the app and shows them in the log view of MainActivity.
 * The servers log from their own threads, so the view is only touched on the main looper.
 */
public class LogManager {
    private static final String TAG = "LogManager";
    private static final int MAX_LINES = 200;

    private static LogManager instance;
    private final ArrayDeque<String> lines = new ArrayDeque<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private TextView logTextView;

    private LogManager() {
    }

    public static synchronized LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    /**
     * Set the view that shows the log; the lines logged so far show at once
     */
    public synchronized void setLogTextView(TextView textView) {
        logTextView = textView;
        Log.d(TAG, "Log view set");
        updateLogTextView();
    }

    public void addLog(String tag, String message) {
        append(tag + ": " + message);
    }

    public void addErrorLog(String tag, String message) {
        append("ERROR " + tag + ": " + message);
    }

    private synchronized void append(String line) {
        lines.addLast(timeFormat.format(new Date()) + " " + line);
        // 古いログを削除
        if (lines.size() > MAX_LINES) {
            lines.removeFirst();
        }
        updateLogTextView();
    }

    private void updateLogTextView() {
        if (logTextView == null) {
            return;
        }
        TextView textView = logTextView;
        String text = String.join("\n", lines);
        new Handler(Looper.getMainLooper()).post(() -> textView.setText(text));
    }
}
