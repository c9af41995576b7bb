// Stand-in for the RTMP library's screen streamer (the library is not served).
// Screen capture and encoding are a device, so nothing is encoded; startStream opens a real
// TCP connection to the URL's host and port and reports through the checker.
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
    private volatile Socket socket;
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

    public void setIntentResult(int resultCode, Intent data) {
        captureData = data;
    }

    public boolean prepareVideo() {
        return captureData != null;
    }

    public boolean prepareAudio() {
        return true;
    }

    public boolean isStreaming() {
        return socket != null;
    }

    public boolean isRecording() {
        return false;
    }

    public void startStream(String url) {
        Uri uri = Uri.parse(url);
        int port = uri.getPort() == -1 ? 1935 : uri.getPort();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(uri.getHost(), port), 5000);
            socket = s;
            checker.onConnectionSuccessRtmp();
        } catch (IOException | IllegalArgumentException e) {
            checker.onConnectionFailedRtmp(String.valueOf(e.getMessage()));
        }
    }

    public void stopStream() {
        Socket s = socket;
        socket = null;
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
        checker.onDisconnectRtmp();
    }
}
