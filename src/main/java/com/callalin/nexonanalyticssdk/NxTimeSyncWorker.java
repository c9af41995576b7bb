package com.callalin.nexonanalyticssdk;

/**
 * Asks the collector for the time sync (synced time, log server, ip address, whether to collect)
 * and hands the reply to the callback. No reply leaves the current settings as they are.
 */
class NxTimeSyncWorker implements Runnable {
    static final String TIME_SYNC_PATH = "/timesync";

    private final NxTimeSyncCallback callback;

    NxTimeSyncWorker(NxTimeSyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Always the collector, even when a configuration server is known.
        String address = NxAnalytics.getCollectorAddress() + TIME_SYNC_PATH;
        NxLogcat.i("Time sync from : " + address);

        String timeSyncInfo = NxNetwork.getInstance().getInfo(address, null, null);
        if (timeSyncInfo != null) {
            callback.setUpTimeSyncInfo(timeSyncInfo);
        }
    }
}
