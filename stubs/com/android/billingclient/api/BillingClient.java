// Stand-in for the Google Play billing client (not served). It only connects and disconnects;
// it holds no purchases, so the store answers unpaid for everything.
package com.android.billingclient.api;

public class BillingClient {
    private boolean ready;

    public void startConnection() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }
}
