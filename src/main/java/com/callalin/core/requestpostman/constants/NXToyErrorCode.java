package com.callalin.core.requestpostman.constants;

/**
 * The error codes of the account server and of the SDK itself. A code the enum does not list
 * converts to UNKNOWN, never to null.
 */
public enum NXToyErrorCode {
    SUCCESS(0),
    UNKNOWN(-1),
    INVALID_PARAMETER(1),
    AUTH_BANNED_USER(2501),
    WITHDRAWAL_PROCESSING_BY_THE_USER(2502),
    INACTIVE_ACCOUNT(2503),
    USING_NPSN_USER(2601),
    USING_NPSN_USER_NEED_RESOLVE(2602),
    EMAIL_LOGIN_PASSWORD_INVALID(2701),
    EMAIL_NOT_REGISTERED(2702),
    EMAIL_ALREADY_REGISTERED(2703),
    LOGIN_HISTORY_EXCEED_NPSN(8201),
    LOGIN_HISTORY_NO_DATA(8202),
    NETWORK_ERROR(9001),
    INVALID_RESPONSE(9002),
    TOY_SDK_INTERNAL_LOGIC_ERROR(9003),
    LOGIN_USER_CANCELED(90201),
    FACEBOOK_USER_CANCEL(90301),
    GOOGLE_LOGIN_USER_CANCEL(90302),
    APPLE_AUTH_USER_CANCELED(90303),
    NAVERCHN_LOGIN_USER_CANCELED(90304);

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
        return UNKNOWN;
    }
}
