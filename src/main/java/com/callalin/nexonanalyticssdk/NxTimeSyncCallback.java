package com.callalin.nexonanalyticssdk;

/**
 * Receives the collector's time sync reply (JSON text).
 */
interface NxTimeSyncCallback {
    /**
     * Called from NxTimeSyncWorker.run, and only with a non-null reply.
     */
    void setUpTimeSyncInfo(String timeSyncInfo);
}
