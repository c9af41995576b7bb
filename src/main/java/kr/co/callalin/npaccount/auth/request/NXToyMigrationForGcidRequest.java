package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;

import kr.co.callalin.npaccount.auth.result.NXToyMigrationForGcidResult;

/**
 * Moves the user a link code was issued for to this device's game center id.
 */
public class NXToyMigrationForGcidRequest extends NXToyRequest {

    /**
     * mgToken is the code entered on this device; gcid is this device's game center id.
     */
    public NXToyMigrationForGcidRequest(String mgToken, String gcid) {
        super("/auth/migrationForGcid", NXToyRequestTag.MigrationForGcid.getValue(), NXToyMigrationForGcidResult.class);
        putParameter("mgToken", mgToken);
        putParameter("gcid", gcid);
    }
}
