package com.callalin.nexonanalyticssdk;

/**
 * Status code and (first line of the) body of one NxRequest.
 */
class NxResponse {
    private final int statusCode;
    private final String body;

    /**
     * Both values are final and fixed when the response is built.
     */
    NxResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    int getStatusCode() {
        return statusCode;
    }

    String getBody() {
        return body;
    }
}
