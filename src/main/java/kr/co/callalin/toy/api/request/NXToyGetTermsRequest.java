package kr.co.callalin.toy.api.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;

import kr.co.callalin.toy.api.result.NXToyTermResult;

/**
 * Asks the account server for the terms the signed-in user has yet to agree to, with their text.
 */
public class NXToyGetTermsRequest extends NXToyRequest {

    public NXToyGetTermsRequest() {
        // Path, tag and result class go together: a reply to /terms/get is parsed as
        // NXToyTermResult.
        super("/terms/get", NXToyRequestTag.GetTerms.getValue(), NXToyTermResult.class);
    }
}
