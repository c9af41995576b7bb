package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * The signed-in user as the account server knows them.
 */
public class NXToyGetUserInfoResult extends NXToyResult {
    /**
     * Starts as an empty ResultSet, so its fields read 0 or null until a response fills them.
     */
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        public long npsn;
        public String gcid;
        public int loginType;
        public String name;
    }
}
