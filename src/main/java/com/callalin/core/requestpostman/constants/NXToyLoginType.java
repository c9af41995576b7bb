package com.callalin.core.requestpostman.constants;

/**
 * Sign-in types, with the numbers the account server and the membership lists use. A number the
 * SDK does not know reads as LoginTypeNotLogined.
 */
public enum NXToyLoginType {
    LoginTypeNotLogined(0),
    LoginTypeNXCom(1),
    LoginTypeNaver(3),
    LoginTypeEmail(4),
    LoginTypeNXNet(8),
    LoginTypeNXArena(9),
    LoginTypeNXJapan(10),
    LoginTypeFaceBook(101),
    LoginTypeTwitter(102),
    LoginTypeGoogle(103),
    LoginTypeNaverChannel(104),
    LoginTypeVKontakte(108),
    LoginTypeApple(109),
    LoginTypeGameCenter(110),
    LoginTypeGuest(9999),
    ;

    private final int value;

    NXToyLoginType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown number maps to LoginTypeNotLogined, so a new sign-in type reads as signed out.
     * The numbers are shared with the server, so don't renumber them.
     */
    public static NXToyLoginType convertIntLoginTypeToEnumLoginType(int value) {
        for (NXToyLoginType loginType : values()) {
            if (loginType.value == value) {
                return loginType;
            }
        }
        return LoginTypeNotLogined;
    }
}
