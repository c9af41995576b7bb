/*
 * Reads the service id once from the application's manifest meta-data and keeps it in a
 * process-wide singleton. Until initialize runs, getServiceId returns null.
 */
package com.callalin.core.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.callalin.core.toylog.ToyLog;

/**
 * The app's SDK settings, read from the meta-data of the application in its manifest.
 */
public class NXPApplicationConfigManager {
    private static final String KEY_SERVICE_ID = "com.callalin.platform.serviceId";

    private static final NXPApplicationConfigManager instance = new NXPApplicationConfigManager();

    private String serviceId;

    public static NXPApplicationConfigManager getInstance() {
        return instance;
    }

    private NXPApplicationConfigManager() {
    }

    public void initialize(Context context) {
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is only logged, and the empty Bundle below then leaves serviceId
            // null.
            ToyLog.e("Failed to load meta-data. " + e.getMessage());
        }
        if (metaData == null) {
            metaData = new Bundle();
        }

        // A numeric android:value comes in the bundle as an Integer, not a String.
        Object value = metaData.get(KEY_SERVICE_ID);
        // A missing key gives null, not "null". A value such as 123 becomes "123", and a string
        // value is kept unchanged.
        serviceId = value == null ? null : String.valueOf(value);
    }

    public String getServiceId() {
        return serviceId;
    }
}
