package com.callalin.platform.store.vendor;

import com.android.billingclient.api.BillingClient;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.billing.vendor.interfaces.VendorInterface;

/**
 * The Google Play store's billing manager, over the Play billing client. VendorHolder creates it
 * by reflection, so it keeps a public no-argument constructor.
 */
public class GooglePlayBillingManager implements VendorInterface {
    private BillingClient billingClient;

    /**
     * The connection starts in the constructor, so creating an instance is enough to connect.
     */
    public GooglePlayBillingManager() {
        billingClient = new BillingClient();
        billingClient.startConnection();
        ToyLog.d("Google Play billing connected: " + billingClient.isReady());
    }

    @Override
    public void dispose() {
        // Nulled after ending, so a second dispose does nothing.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }
}
