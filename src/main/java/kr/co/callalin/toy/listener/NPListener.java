package kr.co.callalin.toy.listener;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Receives the result of an SDK call.
 */
public interface NPListener {
    /**
     * Gets the base result type; cast it to the call's own result class to read its fields.
     */
    void onResult(NXToyResult result);
}
