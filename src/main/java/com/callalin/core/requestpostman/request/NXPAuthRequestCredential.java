package com.callalin.core.requestpostman.request;

/**
 * The signed-in user's npsn and token, sent with requests that need authentication.
 */
public class NXPAuthRequestCredential {
    private final long npsn;
    private final String npToken;

    public NXPAuthRequestCredential(long npsn, String npToken) {
        this.npsn = npsn;
        this.npToken = npToken;
    }
}
