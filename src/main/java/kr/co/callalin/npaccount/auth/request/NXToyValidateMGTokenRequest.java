/*
 * Sends the link code as "mgToken" to "/auth/validateMGToken". The answer is parsed as a plain
 * NXToyResult, so the call reports only its outcome and carries no account data.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Checks a link code (migration token) shown on another device.
 */
public class NXToyValidateMGTokenRequest extends NXToyRequest {

    public NXToyValidateMGTokenRequest(String mgToken) {
        super("/auth/validateMGToken", NXToyRequestTag.ValidateMGToken.getValue(), NXToyResult.class);
        putParameter("mgToken", mgToken);
    }
}
