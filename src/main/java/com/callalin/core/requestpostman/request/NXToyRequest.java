package com.callalin.core.requestpostman.request;

import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A call to the account server: its path, its parameters (sent as a JSON object) and the result
 * class the answer is read into.
 */
public abstract class NXToyRequest {
    private final String path;
    private final int requestTag;
    private final Class<? extends NXToyResult> resultClass;
    /**
     * Insertion-ordered, so the JSON body lists parameters in the order they were put. A repeated
     * key keeps its first position but takes the new value.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    protected NXToyRequest(String path, int requestTag, Class<? extends NXToyResult> resultClass) {
        this.path = path;
        this.requestTag = requestTag;
        this.resultClass = resultClass;
    }

    protected void putParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public String getPath() {
        return path;
    }

    public int getRequestTag() {
        return requestTag;
    }

    public Class<? extends NXToyResult> getResultClass() {
        return resultClass;
    }

    /**
     * The live map rather than a copy. The postman serializes it as it stands.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }
}
