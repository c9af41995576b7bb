package kr.co.callalin.android.sns.nxarena.api.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;

import java.nio.charset.StandardCharsets;

import kr.co.callalin.android.sns.nxarena.api.result.NXPVerifyArenaAccountResult;

/**
 * Verifies the e-mail of a signed-up Arena account with the code mailed to it, with the same id
 * and password; the account is then made and its access token comes back.
 */
public class NXPVerifyArenaAccountRequest extends NXToyRequest {

    public NXPVerifyArenaAccountRequest(String id, byte[] pw, String verificationCode) {
        super("/arena/verifyEmail", NXToyRequestTag.VerifyArenaAccount.getValue(), NXPVerifyArenaAccountResult.class);
        putParameter("id", id);
        // id and pw must match those sent at sign-up. pw is decoded as UTF-8, and the byte array
        // is not cleared here.
        putParameter("pw", new String(pw, StandardCharsets.UTF_8));
        putParameter("verificationCode", verificationCode);
    }
}
