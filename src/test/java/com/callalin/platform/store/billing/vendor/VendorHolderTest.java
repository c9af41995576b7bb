/*
 * Checks which billing manager VendorHolder's shared instance keeps after initialize is called
 * with a store name. "google" in any letter case selects GooglePlayBillingManager. Any other name,
 * or null, leaves the current manager in place, so these tests depend on the SDK reset that runs
 * before each one.
 */
package com.callalin.platform.store.billing.vendor;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.callalin.platform.NXPFinalizer;
import com.callalin.platform.store.billing.vendor.interfaces.VendorInterface;
import com.callalin.platform.store.vendor.GooglePlayBillingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The store name picks the billing manager whose classes are present.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorHolderTest {
    @Before
    public void releaseSdk() {
        // Resets SDK-wide singletons before each test. Without it, the null expected after "one"
        // could fail if the Google test ran first, because an unknown name keeps whatever manager
        // is already held.
        NXPFinalizer.finalizeAll();
    }

    @Test
    public void googlePicksGooglePlayManager() {
        VendorHolder.getInstance().initialize("google");
        assertTrue(VendorHolder.getInstance().getVendorInterface() instanceof GooglePlayBillingManager);
    }

    @Test
    public void absentOrUnknownStorePicksNoneAndKeepsPrevious() {
        VendorHolder.getInstance().initialize("one");
        assertNull(VendorHolder.getInstance().getVendorInterface());

        // Upper-case "GOOGLE" still selects the Google manager, so the name match ignores case.
        VendorHolder.getInstance().initialize("GOOGLE");
        VendorInterface google = VendorHolder.getInstance().getVendorInterface();
        assertTrue(google instanceof GooglePlayBillingManager);
        // assertSame, not just a type check, shows that unknown, look-alike and null names keep
        // the very same object rather than building a new one.
        for (String vendor : new String[]{"one", "samsung", "google_legacy", "amazon", null}) {
            VendorHolder.getInstance().initialize(vendor);
            assertSame(google, VendorHolder.getInstance().getVendorInterface());
        }
    }
}
