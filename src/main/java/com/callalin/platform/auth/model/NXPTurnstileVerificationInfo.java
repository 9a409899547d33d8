package com.callalin.platform.auth.model;

/** Authentication info that carries the token of a passed Turnstile check. */
public interface NXPTurnstileVerificationInfo {

    String getCfToken();
}
