/*
 * Base class for every call's outcome. Result classes add their own fields to it.
 */
package com.callalin.core.requestpostman.result;

import androidx.annotation.NonNull;

import com.callalin.core.util.NXJsonUtil;

/**
 * The outcome of an SDK call: errorCode 0 is success; requestTag names the call.
 */
public class NXToyResult {
    public int errorCode;
    public String errorText;
    public String errorDetail;
    public int requestTag;

    /**
     * The no-arg constructor is what lets failure in NXToyRequestPostman build a subclass or fall
     * back to this class.
     */
    public NXToyResult() {
    }

    public NXToyResult(int errorCode, String errorText, String errorDetail, int requestTag) {
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.errorDetail = errorDetail;
        this.requestTag = requestTag;
    }

    @NonNull
    @Override
    public String toString() {
        // gson writes the runtime class's fields, so subclasses appear in full; null fields are
        // left out.
        return NXJsonUtil.toJsonString(this);
    }
}
