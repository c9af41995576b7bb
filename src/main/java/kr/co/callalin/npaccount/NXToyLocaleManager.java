package kr.co.callalin.npaccount;

import android.content.Context;

import com.callalin.core.locale.NXLocale;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.platform.NXPFinalizer;

import kr.co.callalin.mdev.android.util.NXLocalizedString;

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

    public static synchronized NXToyLocaleManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so no activity is held past its life.
            instance = new NXToyLocaleManager(context.getApplicationContext());
        }
        return instance;
    }

    private NXToyLocaleManager(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public String getString(int resId) {
        // The locale is read on each call, so a change to the SDK locale applies to the next text.
        return NXLocalizedString.getText(applicationContext, NXToyCommonPreferenceController.getInstance().getLocale(), resId);
    }

    /**
     * The country of the locale the SDK is set to.
     */
    public NXLocale.COUNTRY getCountry() {
        // "ko_KR" gives "KR". A locale without a country passes "" to fromCode.
        String[] parts = NXToyCommonPreferenceController.getInstance().getLocale().split("_");
        return NXLocale.COUNTRY.fromCode(parts.length > 1 ? parts[1] : "");
    }
}
