/*
 * Holds one shared snapshot of device facts for the analytics logs. initialize must run first,
 * because it stores the context that the load methods use to reach system services. It also fixes
 * the facts that stay the same while the app runs: OS, device, app version and locale.
 * loadConnectState, loadMemoryInfo and loadStorageInfo each overwrite their own fields with a
 * fresh reading, so the getters return the last reading, or 0 and null before any load.
 * fillAppInfo and fillDeviceInfo copy the fixed facts into a log map.
 */
package com.callalin.nexonanalyticssdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;
import java.util.Map;

/**
 * Device, app, memory, storage and network facts, read from Android. The load methods refresh the
 * facts that change while the app runs.
 */
class NxSystemInfo {
    private static final NxSystemInfo instance = new NxSystemInfo();

    private Context context;

    private String osName;
    private String osPlatform;
    private String deviceName;
    private String versionName;
    private long versionCode;
    private String appLocale;
    private String countryName;

    private long totalStorage;
    private long freeStorage;
    private long totalMem;
    private long freeMem;
    private String networkType;

    static NxSystemInfo getInstance() {
        return instance;
    }

    void initialize(Context context) {
        // Keeping the application context instead of the one passed in means this long-lived
        // singleton holds no reference to an activity.
        this.context = context.getApplicationContext();

        osName = "Android " + Build.VERSION.RELEASE;
        osPlatform = "Android";
        deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        versionName = getAppVersionName(this.context);
        PackageInfo packageInfo = getPackageInfo(this.context);
        // When the package info cannot be read, the version code falls back to 0.
        versionCode = (packageInfo == null) ? 0 : packageInfo.versionCode;
        Locale locale = Locale.getDefault();
        // appLocale is the full locale text, for example en_US, while countryName is only its
        // country part, US in that example, and empty when the locale names no country.
        appLocale = locale.toString();
        countryName = locale.getCountry();
    }

    /**
     * This method is static and takes its own context, so it works before initialize has run.
     */
    static String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return String.valueOf(context.getApplicationInfo().loadLabel(packageManager));
    }

    static String getAppVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return (packageInfo == null) ? null : packageInfo.versionName;
    }

    /**
     * Looks up this app's own package with no flags. A NameNotFoundException is logged and becomes
     * null, which callers here turn into a null version name or a 0 version code.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            NxLogcat.e("getPackageInfo(), " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes into the given map and returns that same map, and any existing keys with these names
     * are overwritten.
     */
    Map<String, Object> fillAppInfo(Map<String, Object> log) {
        log.put("app_version", versionName);
        log.put("app_version_code", versionCode);
        log.put("app_locale", appLocale);
        return log;
    }

    Map<String, Object> fillDeviceInfo(Map<String, Object> log) {
        log.put("os_name", osName);
        log.put("os_platform", osPlatform);
        log.put("device_name", deviceName);
        log.put("country_name", countryName);
        return log;
    }

    /**
     * Sets none when there is no active network or it is not connected, wifi or mobile for those
     * two types, and otherwise the type name Android reports.
     */
    @SuppressWarnings("deprecation")
    void loadConnectState() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (connectivity == null) ? null : connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            networkType = "none";
        } else if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = "wifi";
        } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
            networkType = "mobile";
        } else {
            networkType = network.getTypeName();
        }
    }

    void loadMemoryInfo() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Both values are in bytes: totalMem is the device's total memory and availMem the memory
        // still available.
        activityManager.getMemoryInfo(memoryInfo);
        totalMem = memoryInfo.totalMem;
        freeMem = memoryInfo.availMem;
    }

    void loadStorageInfo() {
        // Measures the partition that holds app data, not external storage, and gives bytes,
        // counting as free only the bytes this app may use.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        totalStorage = statFs.getTotalBytes();
        freeStorage = statFs.getAvailableBytes();
    }

    String getOsName() {
        return osName;
    }

    String getOsPlatform() {
        return osPlatform;
    }

    String getDeviceName() {
        return deviceName;
    }

    String getVersionName() {
        return versionName;
    }

    long getVersionCode() {
        return versionCode;
    }

    String getAppLocale() {
        return appLocale;
    }

    String getCountryName() {
        return countryName;
    }

    long getTotalStorage() {
        return totalStorage;
    }

    long getFreeStorage() {
        return freeStorage;
    }

    /**
     * Derived from the last storage load: 64,000 total and 16,000 free bytes give 48,000, and
     * before any load the result is 0.
     */
    long getUsageStorage() {
        return totalStorage - freeStorage;
    }

    long getTotalMem() {
        return totalMem;
    }

    long getFreeMem() {
        return freeMem;
    }

    /**
     * Worked the same way as storage usage, from the last loadMemoryInfo reading.
     */
    long getUsageMem() {
        return totalMem - freeMem;
    }

    String getNetworkType() {
        return networkType;
    }
}
