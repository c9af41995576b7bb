/*
 * Builds the terms-agreement call to "/terms/agree". Each given term becomes a map of its termID
 * and isAgree, and the list of maps goes out, in the given order, as the single "terms" parameter.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.session.model.NXToyTerm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.toy.api.result.NXToyAgreeTermResult;

/**
 * Records at the account server which terms the signed-in user agreed to (isAgree 1).
 */
public class NXToyAgreeTermsRequest extends NXToyRequest {

    public NXToyAgreeTermsRequest(List<NXToyTerm> terms) {
        super("/terms/agree", NXToyRequestTag.AgreeTerms.getValue(), NXToyAgreeTermResult.class);
        // terms must not be null, because the loop dereferences it. An empty list yields an empty
        // agreements list, which is still passed as "terms".
        List<Map<String, Object>> agreements = new ArrayList<>();
        for (NXToyTerm term : terms) {
            // LinkedHashMap keeps termID ahead of isAgree in each entry's iteration order.
            Map<String, Object> agreement = new LinkedHashMap<>();
            agreement.put("termID", term.termID);
            agreement.put("isAgree", term.isAgree);
            agreements.add(agreement);
        }
        putParameter("terms", agreements);
    }
}
