package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The library's public entry. initialize creates the database, readies the network and starts the
 * handler thread once; every call then becomes one request on that thread, handled in order by
 * NxLogManager.
 */
public final class NxAnalytics {
    /** The collector asked for time sync and configuration until a reply names other servers. */
    public static final String DEFAULT_COLLECTOR_ADDRESS = "https://collector.example";

    /** summary_type codes: a failed request is only counted, a requested one is also stored. */
    private static final int SUMMARY_FAILED = 1;
    private static final int SUMMARY_REQUESTED = 2;

    /**
     * volatile, so an address set on any thread is seen by the handler thread without locking.
     */
    private static volatile String collectorAddress = DEFAULT_COLLECTOR_ADDRESS;
    static NxMsgHandlerThread msgHandlerThread;

    private NxAnalytics() {
    }

    /**
     * The collector's address, "protocol://host[:port]"; a setting, read at each time sync and
     * configuration.
     */
    public static void setCollectorAddress(String address) {
        collectorAddress = address;
    }

    static String getCollectorAddress() {
        return collectorAddress;
    }

    /**
     * Starts the library; info becomes the body of the "initialize" log. Calling it again starts a
     * new session.
     */
    public static void initialize(Context context, Map<String, Object> info) {
        post(context, NxMsgHandlerThread.REQUEST_INITIALIZE, info, null);
    }

    /**
     * Test mode: starts from an empty database and applies configInfo (logServerProtocol,
     * logServerDomain, sendRetryDelayTime, chunkCount, sendCounter, storageCapacity, logPeriod).
     */
    public static void initializeTest(Context context, Map<String, Object> info, Map<String, Object> configInfo) {
        post(context, NxMsgHandlerThread.REQUEST_INITIALIZE_TEST, info, configInfo);
    }

    /**
     * Shares its lock with send, so the thread is created only once and no request is sent while
     * it is being set up.
     */
    private static synchronized void post(Context context, int what, Map<String, Object> info, Map<String, Object> configInfo) {
        NxDatabase.create(context.getApplicationContext());
        if (msgHandlerThread == null) {
            NxNetwork.getInstance().initialize();
            msgHandlerThread = new NxMsgHandlerThread();
            msgHandlerThread.startAndWait();
        }
        // Copied, so the caller's later changes to info never reach the handler thread. The
        // context stored is the application context, never an Activity.
        Map<String, Object> request = (info == null) ? new HashMap<String, Object>() : new HashMap<>(info);
        request.put("context", context.getApplicationContext());
        if (configInfo != null) {
            request.put("configInfo", new HashMap<>(configInfo));
        }
        // Set at once, so logs made after this count as requested even if collection had been
        // stopped.
        NxLogManager.currentState = NxLogManager.STATE_INITIALIZED;
        send(what, request);
    }

    public static void stageLog(int stage, String comment) {
        Map<String, Object> request = newLogRequest();
        request.put("stage", stage);
        request.put("comment", comment);
        send(NxMsgHandlerThread.REQUEST_STAGE_LOG, request);
    }

    public static void errorLog(int errorCode, String comment) {
        Map<String, Object> request = newLogRequest();
        request.put("errorCode", errorCode);
        request.put("comment", comment);
        send(NxMsgHandlerThread.REQUEST_ERROR_LOG, request);
    }

    /**
     * A log of the given type; body holds its fields.
     */
    public static void log(String type, Map<String, Object> body) {
        Map<String, Object> request = newLogRequest();
        if (body != null) {
            // body goes in after createUpTime and summary_type, so its own values for those keys
            // win, but "type" is put last and always overrides the body's.
            request.putAll(body);
        }
        request.put("type", type);
        send(NxMsgHandlerThread.REQUEST_LOG, request);
    }

    /**
     * A funnel log: carries app and device facts, and its stage name is recorded.
     */
    public static void funnelLog(String funnelStageName, Map<String, Object> body) {
        Map<String, Object> funnelBody = (body == null) ? new HashMap<String, Object>() : new HashMap<>(body);
        funnelBody.put("funnelstagename", funnelStageName);
        log("Mobile_Funnel", funnelBody);
    }

    /**
     * Sends the stored logs every period from now on.
     */
    public static void setSendPeriod(long period, TimeUnit timeUnit) {
        Map<String, Object> request = new HashMap<>();
        request.put("external_period", period);
        request.put("external_timeunit", timeUnit);
        send(NxMsgHandlerThread.REQUEST_SET_PERIOD, request);
    }

    /**
     * While collection is stopped (the collector said so) a log is only counted as failed.
     */
    private static Map<String, Object> newLogRequest() {
        Map<String, Object> request = new HashMap<>();
        // Uptime, not wall-clock time: a clock change doesn't move it, it pauses in deep sleep,
        // and it restarts from zero on reboot.
        request.put("createUpTime", SystemClock.uptimeMillis());
        // Decided when the log is made, not when the handler thread processes it.
        request.put("summary_type", (NxLogManager.currentState == NxLogManager.STATE_STOP) ? SUMMARY_FAILED : SUMMARY_REQUESTED);
        return request;
    }

    private static synchronized void send(int what, Map<String, Object> request) {
        // Calls before initialize are dropped, not queued.
        if (msgHandlerThread == null) {
            NxLogcat.w("Call initialize first! request " + what + " is dropped.");
            return;
        }
        Handler handler = msgHandlerThread.getNxMsgHandler();
        // All messages go to one handler thread, which runs them in the order they were sent.
        handler.sendMessage(Message.obtain(handler, what, request));
    }
}
