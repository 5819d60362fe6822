// Stands in for the speed test library (com.speedtest.core.SpeedTester). startTest, on a background
// thread, downloads the URL with HttpURLConnection, then POSTs as many bytes back to the same URL, and
// times each transfer. Progress (0-50 for the download, 50-100 for the upload) and the rates, in bytes
// per second, reach the listener on the main looper. A failed transfer is logged and ends the test.
package com.speedtest.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;

public class SpeedTester {

    public interface SpeedTestListener {
        void onProgress(int percent, SpeedTestResult result);

        void onDownloadComplete(int uniqueTestId, SpeedTestResult result);

        void onUploadComplete(int uniqueTestId, SpeedTestResult result);
    }

    private static final int TIMEOUT_MS = 15000;
    private static final int CHUNK = 8192;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SpeedTestListener listener;

    public SpeedTester(Context context) {
    }

    public void setListener(SpeedTestListener listener) {
        this.listener = listener;
    }

    public void startTest(String url, int uniqueTestId) {
        new Thread(() -> run(url, uniqueTestId), "SpeedTester").start();
    }

    private void run(String url, int uniqueTestId) {
        BigDecimal downloadRate;
        byte[] payload;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            long start = System.nanoTime();
            int length = connection.getContentLength();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[CHUNK];
                int read;
                int shown = 0;
                while ((read = in.read(buffer)) != -1) {
                    received.write(buffer, 0, read);
                    int percent = length > 0 ? (int) (received.size() * 50L / length) : 0;
                    if (percent > shown && percent < 50) {
                        shown = percent;
                        report(percent, rate(received.size(), System.nanoTime() - start), BigDecimal.ZERO);
                    }
                }
            } finally {
                connection.disconnect();
            }
            payload = received.toByteArray();
            downloadRate = rate(payload.length, System.nanoTime() - start);
        } catch (IOException e) {
            Log.e("SpeedTester", "download of " + url + " failed", e);
            return;
        }
        SpeedTestResult downloaded = new SpeedTestResult(downloadRate, BigDecimal.ZERO);
        post(() -> {
            listener.onProgress(50, downloaded);
            listener.onDownloadComplete(uniqueTestId, downloaded);
        });

        BigDecimal uploadRate;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(payload.length);
            long start = System.nanoTime();
            try {
                try (OutputStream out = connection.getOutputStream()) {
                    int shown = 50;
                    for (int sent = 0; sent < payload.length; sent += CHUNK) {
                        int count = Math.min(CHUNK, payload.length - sent);
                        out.write(payload, sent, count);
                        int percent = 50 + (int) ((sent + count) * 50L / payload.length);
                        if (percent > shown && percent < 100) {
                            shown = percent;
                            report(percent, downloadRate, rate(sent + count, System.nanoTime() - start));
                        }
                    }
                }
                // The upload ends when the server has taken it in and answered.
                connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
            uploadRate = rate(payload.length, System.nanoTime() - start);
        } catch (IOException e) {
            Log.e("SpeedTester", "upload to " + url + " failed", e);
            return;
        }
        SpeedTestResult uploaded = new SpeedTestResult(downloadRate, uploadRate);
        post(() -> {
            listener.onProgress(100, uploaded);
            listener.onUploadComplete(uniqueTestId, uploaded);
        });
    }

    private void report(int percent, BigDecimal downloadRate, BigDecimal uploadRate) {
        SpeedTestResult result = new SpeedTestResult(downloadRate, uploadRate);
        post(() -> listener.onProgress(percent, result));
    }

    private void post(Runnable callback) {
        if (listener != null) {
            mainHandler.post(callback);
        }
    }

    /** Bytes per second. */
    private static BigDecimal rate(long bytes, long nanos) {
        if (nanos <= 0) {
            return BigDecimal.ZERO;
        }
        return BigDecimal.valueOf(bytes).multiply(BigDecimal.valueOf(1_000_000_000L))
                .divide(BigDecimal.valueOf(nanos), 2, RoundingMode.HALF_UP);
    }
}
