package kr.co.callalin.android.sns.nxarena.util;

import com.callalin.core.requestpostman.NXToyRequestPostman;

/**
 * Helpers of the Arena membership.
 */
public class NXPArenaUtil {

    /** The Arena terms of use page, served by the account server. */
    public static String getTermURL() {
        return getServerURL() + "/page/arena-terms";
    }

    /** The Arena privacy policy page, served by the account server. */
    public static String getPolicyURL() {
        return getServerURL() + "/page/arena-privacy";
    }

    private static String getServerURL() {
        return System.getProperty(NXToyRequestPostman.SERVER_URL_PROPERTY, "");
    }
}
