/*
 * Picks the in-app billing backend named by a vendor string and builds its manager by reflection,
 * so that stores whose classes are absent from the build are simply skipped. A single shared
 * holder is returned by getInstance. initialize matches the vendor name to a store type, checks
 * that the store's classes can be loaded, and creates the manager. getVendorInterface then hands
 * that manager out. The finalizer disposes of the manager and drops the shared holder.
 */
package com.callalin.platform.store.billing.vendor;

import androidx.annotation.Nullable;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.NXPFinalizer;
import com.callalin.platform.store.billing.vendor.interfaces.VendorInterface;
import com.callalin.platform.store.internal.Utility;

public class VendorHolder {
    /**
     * Each store has a manager class and, in most cases, a library class. Both must load before
     * that store is chosen.
     */
    private final String GOOGLE_STORE_CLASS_NAME = "com.callalin.platform.store.vendor.GooglePlayBillingManager";
    private final String GOOGLE_STORE_LIB_CLASS_NAME = "com.android.billingclient.api.BillingClient";

    private final String GOOGLE_LEGACY_STORE_CLASS_NAME = "com.callalin.platform.store.vendor.BillingGoogleManager";

    private final String ONE_STORE_CLASS_NAME = "com.callalin.platform.store.vendor.BillingOneStoreManager";
    private final String ONE_STORE_LIB_CLASS_NAME = "com.onestore.iap.api.PurchaseClient";

    private final String SAMSUNG_STORE_CLASS_NAME = "com.callalin.platform.store.vendor.BillingSamsungStoreManager";
    private final String SAMSUNG_STORE_LIB_CLASS_NAME = "com.samsung.android.sdk.iap.lib.helper.IapHelper";

    /**
     * GOOGLE : Google Play Billing Library
     * ONE : OneStore
     * SAMSUNG : Samsung Store
     * GOOGLE_LEGACY : Google Play legacy billing
     */
    private enum VendorType {
        GOOGLE, ONE, SAMSUNG, GOOGLE_LEGACY
    }

    private static VendorHolder instance = null;
    private VendorInterface vendorInterface;

    /**
     * Disposes of the current manager and clears the singleton, so the next getInstance call
     * builds a fresh holder with no manager until initialize runs again.
     */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            if (instance != null && instance.vendorInterface != null) {
                instance.vendorInterface.dispose();
            }
            instance = null;
        }
    };

    private VendorHolder() {
    }

    public static VendorHolder getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating a holder.
            synchronized (VendorHolder.class) {
                if (instance == null) {
                    instance = new VendorHolder();
                }
            }
        }
        return instance;
    }

    /**
     * 구매 manager 연동체 결정
     */
    public void initialize(String vendor) {
        String classNameStr = null;
        VendorType vendorType = null;
        // The match ignores case, so "google_legacy" selects GOOGLE_LEGACY. An unknown or null
        // vendor leaves vendorType null, reaches the final else, and no manager is created.
        for (VendorType type : VendorType.values()) {
            if (type.name().equalsIgnoreCase(vendor)) {
                vendorType = type;
                break;
            }
        }

        if (vendorType == VendorType.SAMSUNG && isIncludedClasses(SAMSUNG_STORE_CLASS_NAME, SAMSUNG_STORE_LIB_CLASS_NAME)) {
            classNameStr = SAMSUNG_STORE_CLASS_NAME;
        } else if (vendorType == VendorType.ONE && isIncludedClasses(ONE_STORE_CLASS_NAME, ONE_STORE_LIB_CLASS_NAME)) {
            classNameStr = ONE_STORE_CLASS_NAME;
        } else if (vendorType == VendorType.GOOGLE_LEGACY && isIncludedClasses(GOOGLE_LEGACY_STORE_CLASS_NAME)) {
            classNameStr = GOOGLE_LEGACY_STORE_CLASS_NAME;
        } else if (vendorType == VendorType.GOOGLE && isIncludedClasses(GOOGLE_STORE_CLASS_NAME, GOOGLE_STORE_LIB_CLASS_NAME)) {
            classNameStr = GOOGLE_STORE_CLASS_NAME;
        } else {
            classNameStr = null;
        }

        // When no class qualifies, allocateManagerInstance returns early and leaves any previously
        // created manager in place.
        allocateManagerInstance(classNameStr);
    }

    /**
     * BillingManager 객체 생성.
     */
    private void allocateManagerInstance(String className) {
        if (Utility.isNullOrEmpty(className)) {
            ToyLog.d("in allocateManagerInstance, ClassName is Null or Empty.");
            return;
        }

        try {
            // The manager is built through its no-argument constructor and cast to
            // VendorInterface. Any failure is only logged, and vendorInterface keeps its earlier
            // value.
            Class clazz = Class.forName(className);
            try {
                this.vendorInterface = (VendorInterface) clazz.newInstance();
                ToyLog.d("Finished allocate Manager Instance : " + className);
            } catch (InstantiationException e) {
                ToyLog.e("in allocateManagerInstance, instantiation exception :" + e.getMessage());
            } catch (IllegalAccessException e) {
                ToyLog.e("in allocateManagerInstance, illegal access exception :" + e.getMessage());
            } catch (SecurityException e) {
                ToyLog.e("in allocateManagerInstance, security exception :" + e.getMessage());
            }
        } catch (ClassNotFoundException e) {
            ToyLog.d("in allocateManagerInstance, Cannot find Store class. Please add Store library you wish to integrate. className:" + className);
        }
    }

    /**
     * Returns true only when every named class loads. The first missing class ends the check with
     * false.
     */
    private boolean isIncludedClasses(String... classNames) {
        for (String className : classNames) {
            try {
                Class.forName(className);
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null until initialize has succeeded for a vendor whose classes are present.
     */
    @Nullable
    public VendorInterface getVendorInterface() {
        return vendorInterface;
    }
}
