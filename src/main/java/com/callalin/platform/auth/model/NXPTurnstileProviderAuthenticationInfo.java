package com.callalin.platform.auth.model;

import android.os.Bundle;

/**
 * A member's authentication info resent after a Turnstile check: the same login type, id, password
 * and email, with the check's token and any extra data of the check.
 */
public class NXPTurnstileProviderAuthenticationInfo extends NXPProviderAuthenticationInfo implements NXPTurnstileVerificationInfo {

    private final String cfToken;
    private final Bundle extra;

    public NXPTurnstileProviderAuthenticationInfo(NXPProviderAuthenticationInfo info, String cfToken, Bundle extra) {
        super(info.loginType, info.id, info.password, info.email);
        this.cfToken = cfToken;
        this.extra = extra;
    }

    @Override
    public String getCfToken() {
        return cfToken;
    }
}
