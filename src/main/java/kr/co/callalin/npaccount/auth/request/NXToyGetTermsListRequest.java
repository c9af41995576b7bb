package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;

import kr.co.callalin.npaccount.auth.result.NXToyTermsListResult;

/**
 * Asks the account server for the terms the signed-in user has yet to agree to, without their
 * text (global accounts read it from the page server).
 */
public class NXToyGetTermsListRequest extends NXToyRequest {

    /**
     * With no setTermsMethod call the request carries no termsMethod parameter at all.
     */
    public NXToyGetTermsListRequest() {
        super("/terms/list", NXToyRequestTag.GetTermsList.getValue(), NXToyTermsListResult.class);
    }

    /**
     * Where the terms are shown, e.g. "app".
     */
    public void setTermsMethod(String termsMethod) {
        // Calling this again replaces the earlier value under the same key.
        putParameter("termsMethod", termsMethod);
    }
}
