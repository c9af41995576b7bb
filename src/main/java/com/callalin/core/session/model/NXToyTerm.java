package com.callalin.core.session.model;

/**
 * One term of service as the account server sends it; isAgree is 1 once the user agreed.
 */
public class NXToyTerm {
    public int termID;
    public String type;
    public String title;
    public String contents;
    /**
     * An int, not a boolean: compare it with 1.
     */
    public int isAgree;
}
