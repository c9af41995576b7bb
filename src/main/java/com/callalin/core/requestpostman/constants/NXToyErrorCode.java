/*
 * Pairs each result name with its numeric code. convertIntErrorCodeToEnumErrorCode searches the
 * constants one by one; all codes differ, so the order of constants does not change the result.
 */
package com.callalin.core.requestpostman.constants;

/**
 * Result codes of the account server and the SDK. Codes the SDK does not know read as
 * UNKNOWN_ERROR.
 */
public enum NXToyErrorCode {
    SUCCESS(0),
    UNKNOWN_ERROR(-1),
    USER_CANCEL(10001),
    NEED_AUTH(1201),
    USING_NPSN_USER_NEED_RESOLVE(1202),
    WITHDRAWAL_PROCESSING_BY_THE_USER(1301),
    AUTH_BANNED_USER(1303),
    NEED_CHANNELING_AGREE(2091),
    ARENA_AUTH_INVALID_ID_FORMAT(2501),
    ARENA_AUTH_NOT_AVAILABLE_ID(2502),
    ARENA_AUTH_ALREADY_EXIST_ID(2503),
    ARENA_AUTH_ALREADY_EXIST_ID_IN_OTHER_MEMBERSHIP(2504),
    ARENA_AUTH_WRONG_PASSWORD(2505),
    ;

    private final int code;

    NXToyErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static NXToyErrorCode convertIntErrorCodeToEnumErrorCode(int code) {
        for (NXToyErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        // An unlisted code, e.g. 9999, becomes UNKNOWN_ERROR, which the code -1 also maps to.
        return UNKNOWN_ERROR;
    }
}
