package kr.co.callalin.npaccount;

import android.content.Context;
import android.content.res.Configuration;

import com.callalin.core.locale.NXLocale;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.platform.NXPFinalizer;

import java.util.Locale;

/**
 * The SDK's texts in the locale the SDK is set to, which may differ from the device's.
 */
public class NXToyLocaleManager {
    private static NXToyLocaleManager instance;

    /** Releasing the SDK drops the instance, which holds the application context. */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    private final Context applicationContext;
    private String localizedFor;
    private Context localizedContext;

    public static synchronized NXToyLocaleManager getInstance(Context context) {
        if (instance == null) {
            instance = new NXToyLocaleManager(context.getApplicationContext());
        }
        return instance;
    }

    private NXToyLocaleManager(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public synchronized String getString(int resId) {
        String locale = NXToyCommonPreferenceController.getInstance().getLocale();
        if (!locale.equals(localizedFor)) {
            String[] parts = locale.split("_");
            Configuration configuration = new Configuration(applicationContext.getResources().getConfiguration());
            configuration.setLocale(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
            localizedContext = applicationContext.createConfigurationContext(configuration);
            localizedFor = locale;
        }
        return localizedContext.getString(resId);
    }

    /**
     * The country of the locale the SDK is set to.
     */
    public NXLocale.COUNTRY getCountry() {
        String[] parts = NXToyCommonPreferenceController.getInstance().getLocale().split("_");
        return NXLocale.COUNTRY.fromCode(parts.length > 1 ? parts[1] : "");
    }
}
