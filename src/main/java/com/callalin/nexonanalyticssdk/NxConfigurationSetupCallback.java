package com.callalin.nexonanalyticssdk;

/**
 * Receives the collector's configuration reply (JSON text).
 */
interface NxConfigurationSetupCallback {
    /**
     * Called from NxConfigurationWorker.run, and only with a non-null reply.
     */
    void setupConfigurationInfo(String configInfo);
}
