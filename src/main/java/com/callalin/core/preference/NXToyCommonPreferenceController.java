package com.callalin.core.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * The SDK's common settings, kept in the app's preferences: the locale the SDK's screens use
 * and the environment flags that change what they show. Unset flags read as false.
 */
public class NXToyCommonPreferenceController {
    private static final String PREF_NAME = "NPCommonPref";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_USE_BAN_DIALOG = "useBanDialog";
    private static final String KEY_USE_TPA = "useTPA";
    private static final String KEY_GB_KRPC_ENVIRONMENT = "gbKrpcEnvironment";
    private static final String KEY_GB_ARENA_ENVIRONMENT = "gbArenaEnvironment";

    private static final NXToyCommonPreferenceController instance = new NXToyCommonPreferenceController();

    private SharedPreferences preferences;
    private Context applicationContext;

    public static NXToyCommonPreferenceController getInstance() {
        return instance;
    }

    private NXToyCommonPreferenceController() {
    }

    /**
     * Both fields hold the application context, so this singleton never keeps an Activity alive.
     * Before this runs, the getters return the device locale, false and the empty title.
     */
    public void initialize(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        applicationContext = context.getApplicationContext();
    }

    /**
     * The locale the SDK shows its texts in, as language_COUNTRY; the device's when none is set.
     */
    public String getLocale() {
        String locale = preferences == null ? null : preferences.getString(KEY_LOCALE, null);
        // The format is e.g. "ko_KR". With nothing stored, the device default is read on each
        // call, so a changed device locale shows at once.
        return locale != null ? locale : Locale.getDefault().toString();
    }

    /** A banned user is told by the ban dialog rather than by each screen. */
    public boolean useBanDialog() {
        return getBoolean(KEY_USE_BAN_DIALOG);
    }

    public boolean useTPA() {
        return getBoolean(KEY_USE_TPA);
    }

    public boolean isAvailableGbKrpcEnvironment() {
        return getBoolean(KEY_GB_KRPC_ENVIRONMENT);
    }

    public boolean isAvailableGbArenaEnvironment() {
        return getBoolean(KEY_GB_ARENA_ENVIRONMENT);
    }

    private boolean getBoolean(String key) {
        // Null preferences, before initialize, read as false, just like a key that was never set.
        return preferences != null && preferences.getBoolean(key, false);
    }

    /**
     * The game's title as its app is labelled; empty before initialize.
     */
    public String getServiceTitle() {
        return applicationContext == null ? ""
                : applicationContext.getApplicationInfo().loadLabel(applicationContext.getPackageManager()).toString();
    }
}
