package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;

import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;

/**
 * Signs in at the account server with a login type and the provider's id and token (a guest's id
 * is its device id). With pending set it completes a sign-in that needed more authentication.
 */
public class NXToyLoginRequest extends NXToyRequest {

    /**
     * All four parameters are always sent, including pending when it is false.
     */
    public NXToyLoginRequest(int loginType, String id, String token, boolean pending) {
        super("/auth/signIn", NXToyRequestTag.Login.getValue(), NXToyLoginResult.class);
        putParameter("loginType", loginType);
        putParameter("id", id);
        putParameter("token", token);
        putParameter("pending", pending);
    }
}
