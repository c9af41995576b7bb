package com.callalin.core.util;

import android.util.Patterns;

/**
 * Null-safe string checks shared by the SDK.
 */
public class NXStringUtil {

    /**
     * True for null and for the empty string.
     */
    public static boolean isNull(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotNull(String text) {
        return !isNull(text);
    }

    /**
     * Gives the same result as isNotNull.
     */
    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }

    /**
     * False for null, empty and whitespace-only text.
     */
    public static boolean isNotBlank(String text) {
        // trim strips only characters up to U+0020, so other whitespace, such as a non-breaking
        // space, counts as text.
        return text != null && text.trim().length() > 0;
    }

    public static boolean isValidEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * Keeps the first two characters of the local part and the whole domain, e.g.
     * "abcdef@mail.com" becomes "ab****@mail.com". Text without '@' is returned as it is.
     */
    public static String getMaskedEmail(String email) {
        if (email == null) {
            return null;
        }
        int at = email.indexOf('@');
        if (at < 0) {
            return email;
        }
        int shown = Math.min(2, at);
        StringBuilder masked = new StringBuilder(email.substring(0, shown));
        for (int i = shown; i < at; i++) {
            masked.append('*');
        }
        return masked.append(email.substring(at)).toString();
    }
}
