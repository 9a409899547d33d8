package com.callalin.core.requestpostman.constants;

/**
 * The ways a user signs in. Guest and not-logged-in sessions are no provider of their own; every
 * other type is a main provider with its own account.
 */
public enum NXToyLoginType {
    LoginTypeNotLogined(0),
    LoginTypeGuest(1),
    LoginTypeEmail(2),
    LoginTypeNXCom(3),
    LoginTypeFaceBook(4),
    LoginTypeGoogle(5),
    LoginTypeApple(6),
    LoginTypeNaver(7),
    LoginTypeNXArena(8);

    private final int value;

    NXToyLoginType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static boolean isMainProviderType(int type) {
        return type != LoginTypeNotLogined.value && type != LoginTypeGuest.value;
    }
}
