package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * The user moved to this device by a link code, with a new token.
 */
public class NXToyMigrationForGcidResult extends NXToyResult {
    /**
     * Starts as an empty ResultSet; npToken here is the token issued for this device after the
     * move.
     */
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        public long npsn;
        public String npToken;
        public String gcid;
        public int loginType;
        public String name;
    }
}
