/*
 * Issues the user-info call to "/auth/userInfo" with no parameters, and reads the answer into
 * NXToyGetUserInfoResult (npsn, gcid, login type, name).
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;

import kr.co.callalin.npaccount.auth.result.NXToyGetUserInfoResult;

/**
 * Asks the account server for the signed-in user.
 */
public class NXToyGetUserInfoRequest extends NXToyRequest {

    public NXToyGetUserInfoRequest() {
        super("/auth/userInfo", NXToyRequestTag.GetUserInfo.getValue(), NXToyGetUserInfoResult.class);
    }
}
