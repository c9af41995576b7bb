package kr.co.callalin.toy.api.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * The account server's record of an agreement: agreeAt is its time in UTC, as yyyyMMddHHmmss.
 */
public class NXToyAgreeTermResult extends NXToyResult {
    /**
     * Starts non-null, so result can be read before any reply fills it.
     */
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        /**
         * Fourteen digits in UTC, kept as a string; turning it into a time is up to the reader.
         */
        public String agreeAt;
    }
}
