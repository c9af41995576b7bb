package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

/**
 * What every log header carries, and the session the logs belong to: one log key per initialize,
 * with the uptime and base time it began at, the previous stage, the ip address the collector saw
 * and the funnel stages already passed.
 */
class NxLogInfo {
    private static final NxLogInfo instance = new NxLogInfo();
    /**
     * Static and shared by every caller. checkAndSetFunnelName guards it with its own lock.
     */
    private static final Set<String> funnelNames = new HashSet<>();

    private volatile long currentLogKey;
    private volatile long initUpTime;
    private volatile int prevStage = -9999;
    private volatile String adid;
    private volatile String ipAddress;
    private volatile String osPlatform;

    static NxLogInfo getInstance() {
        return instance;
    }

    /**
     * Returns true the first time a funnel stage name is seen; null is never recorded.
     */
    static boolean checkAndSetFunnelName(String funnelName) {
        if (funnelName == null) {
            return false;
        }
        synchronized (funnelNames) {
            return funnelNames.add(funnelName);
        }
    }

    /**
     * The device's id for the logs: the advertising id needs Google Play services, so the
     * Android id stands for it.
     */
    void loadADID(Context context) {
        adid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Takes the system facts the header carries and opens this run's session: a new log key whose
     * base time is the device clock until time sync replaces it, the funnel names stored so far,
     * and the summary's begin time if none is stored yet.
     */
    void loadSystemInfo() {
        osPlatform = NxSystemInfo.getInstance().getOsPlatform();

        NxDatabase database = NxDatabase.getInstance();
        try {
            // Uptime is taken just before the base time is stored, so getCurrentBaseTime measures
            // from that same moment.
            initUpTime = SystemClock.uptimeMillis();
            // If the insert fails or throws, currentLogKey keeps its previous value, which is 0
            // before the first success.
            if (database.insertBaseTime(System.currentTimeMillis())) {
                currentLogKey = database.getLatestLogKey();
            }
        } catch (Exception e) {
            NxLogcat.e("loadSystemInfo(), " + e.toString());
        }
        NxLogcat.i("Current log key : " + currentLogKey);

        database.loadFunnelNames();
        NxLogSummaryWorker.initalizeSummaryBeginTime();
    }

    int getPrevStage() {
        return prevStage;
    }

    void setPrevStage(int prevStage) {
        this.prevStage = prevStage;
    }

    long getInitUpTime() {
        return initUpTime;
    }

    long getCurrentLogKey() {
        return currentLogKey;
    }

    void setIpAdress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    String getIpAddress() {
        return ipAddress;
    }

    String getAdid() {
        return adid;
    }

    String getOsPlatform() {
        return osPlatform;
    }

    /**
     * The current time on the session's clock: its base time (synced or not) plus the uptime since
     * initialize.
     */
    long getCurrentBaseTime() {
        return NxDatabase.getInstance().getBaseTime(currentLogKey) + SystemClock.uptimeMillis() - initUpTime;
    }
}
