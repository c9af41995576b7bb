package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The SDK's texts in a locale given as language_COUNTRY (e.g. "ko_KR"), which may differ from
 * the device's.
 */
public class NXLocalizedString {

    public static String getText(Context context, String locale, int resId) {
        // A null or empty locale falls back to the context's own configuration.
        if (locale == null || locale.isEmpty()) {
            return context.getString(resId);
        }
        // "ko_KR" gives language "ko" and country "KR". A bare "ko" sets only the language, and
        // any parts past the second are ignored.
        String[] parts = locale.split("_");
        // A copy is used, so the app's own configuration is left unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
        return context.createConfigurationContext(configuration).getString(resId);
    }
}
