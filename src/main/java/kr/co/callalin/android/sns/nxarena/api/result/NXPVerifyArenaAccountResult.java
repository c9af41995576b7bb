package kr.co.callalin.android.sns.nxarena.api.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * The Arena account made by the verification, with the token it signs in with.
 */
public class NXPVerifyArenaAccountResult extends NXToyResult {
    /**
     * Starts as an empty ResultSet rather than null.
     */
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        public String memberId;
        public String email;
        public String accessToken;
    }
}
