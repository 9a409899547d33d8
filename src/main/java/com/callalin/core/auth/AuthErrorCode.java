package com.callalin.core.auth;

/**
 * Error codes of the sign-in server's auth answers that the SDK's screens branch on; value is the
 * number the server sends in errorCode.
 */
public enum AuthErrorCode {
    /** The sign-in needs a Turnstile check first; resend with its token (cfToken). */
    NeedTurnstileVerification(2710),
    /** Sign-up was refused for the credentials given. */
    InvalidSignUpCredentials(2711);

    public final int value;

    AuthErrorCode(int value) {
        this.value = value;
    }
}
