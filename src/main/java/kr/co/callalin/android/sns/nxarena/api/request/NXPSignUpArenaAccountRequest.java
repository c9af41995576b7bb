package kr.co.callalin.android.sns.nxarena.api.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.nio.charset.StandardCharsets;

/**
 * Signs up an Arena account with an e-mail id and a password; the server then mails a
 * verification code to the id, in the given locale.
 */
public class NXPSignUpArenaAccountRequest extends NXToyRequest {

    public NXPSignUpArenaAccountRequest(String id, byte[] pw, String locale) {
        super("/arena/signUp", NXToyRequestTag.SignUpArenaAccount.getValue(), NXToyResult.class);
        putParameter("id", id);
        // pw is decoded as UTF-8 into a String. The caller's byte array is left as it is, for the
        // caller to clear.
        putParameter("pw", new String(pw, StandardCharsets.UTF_8));
        putParameter("locale", locale);
    }
}
