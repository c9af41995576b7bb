package com.callalin.nexonanalyticssdk;

/**
 * Asks the configuration server for the configuration (servers, storage capacity, chunk count,
 * periods) and hands the reply to the callback. Until a config reply names a configuration server,
 * the collector is asked.
 */
class NxConfigurationWorker implements Runnable {
    static final String CONFIG_PATH = "/config";

    private final NxConfigurationSetupCallback callback;
    private String protocol;
    private String domain;

    NxConfigurationWorker(NxConfigurationSetupCallback callback) {
        this.callback = callback;
    }

    void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public void run() {
        String server;
        // An empty domain means the collector is asked. A domain with no protocol is reached over
        // https.
        if (NxUtils.isNullOrEmpty(domain)) {
            server = NxAnalytics.getCollectorAddress();
        } else {
            server = (NxUtils.isNullOrEmpty(protocol) ? "https" : protocol) + "://" + domain;
        }
        String address = server + CONFIG_PATH;
        NxLogcat.i("Configuration from : " + address);

        String configInfo = NxNetwork.getInstance().getInfo(address, null, null);
        // No reply skips the callback, so the current configuration stays in force.
        if (configInfo != null) {
            callback.setupConfigurationInfo(configInfo);
        }
    }
}
