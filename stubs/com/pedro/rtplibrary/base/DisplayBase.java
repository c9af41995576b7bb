// Stand-in for the RTMP library's screen streamer (the library is not served).
// Screen capture and encoding are a device, so nothing is encoded; startStream opens a real
// TCP connection to the URL's host and port on its own thread, as the library does, and
// reports through the checker from there.
package com.pedro.rtplibrary.base;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;

import net.ossrs.rtmp.ConnectCheckerRtmp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class DisplayBase {
    private final Context context;
    private final ConnectCheckerRtmp checker;
    private final Object lock = new Object();
    private boolean streaming;
    private Socket socket;
    private Intent captureData;

    protected DisplayBase(Context context, ConnectCheckerRtmp checker) {
        this.context = context;
        this.checker = checker;
    }

    public Intent sendIntent() {
        MediaProjectionManager manager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return manager.createScreenCaptureIntent();
    }

    /**
     * resultCode is ignored here. The library keeps it with the data so that it can start the
     * screen capture.
     */
    public void setIntentResult(int resultCode, Intent data) {
        captureData = data;
    }

    /** Video can only be captured once the user has granted screen capture. */
    public boolean prepareVideo() {
        return captureData != null;
    }

    /**
     * This is always true because no audio encoder is set up here, while in the library preparing
     * one can fail.
     */
    public boolean prepareAudio() {
        return true;
    }

    /** True from startStream until the connection fails or stopStream is called. */
    public boolean isStreaming() {
        synchronized (lock) {
            return streaming;
        }
    }

    public boolean isRecording() {
        return false;
    }

    public void startStream(final String url) {
        final Socket s = new Socket();
        synchronized (lock) {
            streaming = true;
            socket = s;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect(s, url);
            }
        }, "rtmp-connect").start();
    }

    private void connect(Socket s, String url) {
        Uri uri = Uri.parse(url);
        try {
            if (!"rtmp".equals(uri.getScheme()) && !"rtmps".equals(uri.getScheme())) {
                throw new IOException("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
            }
            int port = uri.getPort() == -1 ? 1935 : uri.getPort();
            s.connect(new InetSocketAddress(uri.getHost(), port), 5000);
        } catch (IOException | IllegalArgumentException e) {
            synchronized (lock) {
                if (socket != s) return; // stopped while connecting
                socket = null;
                streaming = false;
            }
            closeQuietly(s);
            checker.onConnectionFailedRtmp(String.valueOf(e.getMessage()));
            return;
        }
        synchronized (lock) {
            if (socket != s) {
                closeQuietly(s);
                return;
            }
        }
        checker.onConnectionSuccessRtmp();
    }

    public void stopStream() {
        Socket s;
        synchronized (lock) {
            if (!streaming) return;
            s = socket;
            socket = null;
            streaming = false;
        }
        closeQuietly(s);
        checker.onDisconnectRtmp();
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
