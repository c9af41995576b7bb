package kr.co.callalin.toy.api.result;

import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

/**
 * The terms the signed-in user has yet to agree to, with their text.
 */
public class NXToyTermResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        /**
         * Has no initialiser, so it stays null until a reply sets it; check before iterating.
         */
        public List<NXToyTerm> terms;
    }
}
