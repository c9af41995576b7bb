/*
 * Gives each call a fixed number. Nothing here turns a number back into a tag, so getValue is the
 * only way between the two forms.
 */
package com.callalin.core.requestpostman.constants;

/**
 * Tags a result with the call it answers.
 */
public enum NXToyRequestTag {
    Login(101),
    GetUserInfo(103),
    AgreeTerms(104),
    GetTerms(105),
    GetTermsList(106),
    ShowAccountMenu(401),
    ValidateMGToken(402),
    MigrationForGcid(403),
    SignUpArenaAccount(501),
    VerifyArenaAccount(502),
    ;

    private final int value;

    NXToyRequestTag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
