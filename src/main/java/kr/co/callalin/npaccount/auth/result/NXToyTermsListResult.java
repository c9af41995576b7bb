package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

/**
 * The terms the signed-in user has yet to agree to, without their text.
 */
public class NXToyTermsListResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        /**
         * Stays null until a response fills it; each term carries an id and isAgree but no text.
         */
        public List<NXToyTerm> terms;
    }
}
