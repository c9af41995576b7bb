package com.callalin.core.locale;

/**
 * Locales the SDK tells apart.
 */
public class NXLocale {

    /**
     * Countries by their ISO 3166 code; Etc is any other.
     */
    public enum COUNTRY {
        Korea("KR"),
        Etc("");

        private final String code;

        COUNTRY(String code) {
            this.code = code;
        }

        /**
         * Matching ignores case, so "kr" gives Korea, while null or an unknown code gives Etc.
         */
        public static COUNTRY fromCode(String code) {
            for (COUNTRY country : values()) {
                if (country.code.equalsIgnoreCase(code)) {
                    return country;
                }
            }
            return Etc;
        }
    }
}
