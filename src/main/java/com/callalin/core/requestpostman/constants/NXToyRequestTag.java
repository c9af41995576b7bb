package com.callalin.core.requestpostman.constants;

/**
 * Tags a result with the call it answers.
 */
public enum NXToyRequestTag {
    AgreeTerms(104),
    ShowAccountMenu(401),
    ;

    private final int value;

    NXToyRequestTag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
