/*
 * Runs each request on a pooled background thread. send builds a POST to the configured server
 * plus the request's path, adds the session credential when there is one, writes the parameters as
 * JSON, and parses an HTTP 200 body into the request's result class. Every outcome, success or
 * failure, comes back as an NXToyResult tagged with the request's tag, and the listener gets it on
 * the main thread.
 */
package com.callalin.core.requestpostman;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.request.NXPAuthRequestCredential;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests to the account server off the main thread and hands each answer, read into the
 * request's own result class, to its listener on the main thread. The server's address is the
 * setting {@link #SERVER_URL_PROPERTY}.
 */
public class NXToyRequestPostman {
    /** System property holding the account server's base URL, e.g. http://127.0.0.1:PORT */
    public static final String SERVER_URL_PROPERTY = "npaccount.server.url";

    /**
     * Used for both connecting and reading, so one request can wait up to about 30 seconds in
     * total.
     */
    private static final int TIMEOUT_MS = 15000;

    private static final NXToyRequestPostman instance = new NXToyRequestPostman();

    /**
     * A cached pool starts threads as they are needed. Requests therefore run at the same time,
     * and listeners may be called in a different order than the requests were posted.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static NXToyRequestPostman getInstance() {
        return instance;
    }

    private NXToyRequestPostman() {
    }

    public void postRequest(@NonNull final NXToyRequest request, @Nullable final NXToyRequestListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final NXToyResult result = send(request);
                // A null listener still lets the request go out; only the delivery of its result
                // is skipped.
                if (listener == null) {
                    return;
                }
                // Posting to the main looper runs onComplete on the UI thread, so a listener may
                // touch views directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(result);
                    }
                });
            }
        });
    }

    private NXToyResult send(NXToyRequest request) {
        // The property is read again on every send, so changing it affects the requests that
        // follow.
        String server = System.getProperty(SERVER_URL_PROPERTY);
        if (server == null || server.isEmpty()) {
            return failure(request, "account server address is not set");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(server + request.getPath()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            NXToySessionManager sessionManager = NXToySessionManager.getInstance();
            // The header is added only while the session manager holds a session, and its value is
            // npsn and token joined by ':', e.g. "12345:abc".
            if (sessionManager.getSession() != null) {
                NXPAuthRequestCredential credential = sessionManager.getAuthRequestCredential();
                connection.setRequestProperty("Authorization", credential.getNpsn() + ":" + credential.getNpToken());
            }
            // The parameters map is written as a JSON object in the order they were put; with no
            // parameters the body is "{}".
            byte[] body = NXJsonUtil.toJsonString(request.getParameters()).getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any code other than 200 counts as a failure, including other 2xx codes; a 500 gives
            // errorDetail "HTTP 500".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return failure(request, "HTTP " + connection.getResponseCode());
            }
            String answer;
            try (InputStream in = connection.getInputStream()) {
                answer = read(in);
            }
            // gson returns null for an empty body, which is the case handled next. Malformed JSON
            // throws a RuntimeException instead and reaches the catch below.
            NXToyResult result = NXJsonUtil.fromObject(answer, request.getResultClass());
            if (result == null) {
                return failure(request, "empty answer");
            }
            // The tag always comes from the request, which overrides any requestTag the server put
            // in the body.
            result.requestTag = request.getRequestTag();
            return result;
        } catch (IOException | RuntimeException e) {
            ToyLog.e("Request " + request.getPath() + " failed. " + e);
            return failure(request, e.toString());
        } finally {
            // Runs on every path, early returns included, so no connection is left open.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The result keeps the request's own result class when it can be built with a no-arg
     * constructor, so a listener that casts to that class still works on failure. Otherwise the
     * base class is used.
     */
    private static NXToyResult failure(NXToyRequest request, String detail) {
        NXToyResult result;
        try {
            result = request.getResultClass().newInstance();
        } catch (ReflectiveOperationException e) {
            result = new NXToyResult();
        }
        result.errorCode = NXToyErrorCode.UNKNOWN_ERROR.getCode();
        // errorText is the same for every failure; errorDetail tells them apart, e.g. "account
        // server address is not set" or "HTTP 404".
        result.errorText = "network error";
        result.errorDetail = detail;
        result.requestTag = request.getRequestTag();
        return result;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, and with a 4096-byte buffer it never returns 0, so the
        // loop stops only at the end.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The base URL of the pages the SDK shows (e.g. a term's text); the account server serves them.
     */
    public static String getPageServerURL() {
        // Returns the empty string rather than null when the property is not set.
        return System.getProperty(SERVER_URL_PROPERTY, "");
    }
}
