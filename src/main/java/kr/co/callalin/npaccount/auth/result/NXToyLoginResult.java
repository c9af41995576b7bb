package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * A sign-in's answer. loginResultType 1: a new account was made; 2: an existing account was
 * signed in to.
 */
public class NXToyLoginResult extends NXToyResult {
    /**
     * Starts as an empty ResultSet, so its fields read 0 or null until a response fills them.
     */
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        public long npsn;
        public String npToken;
        public String gcid;
        public int loginType;
        public String name;
        /**
         * 1 for a new account, 2 for an existing one, as the class comment gives.
         */
        public int loginResultType;
        public int withdrawExpiresIn;
    }
}
