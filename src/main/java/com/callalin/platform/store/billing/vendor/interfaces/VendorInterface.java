package com.callalin.platform.store.billing.vendor.interfaces;

/**
 * A store's billing manager, as VendorHolder holds it.
 */
public interface VendorInterface {
    /**
     * Ends the manager's connection to its store.
     */
    void dispose();
}
