package com.callalin.platform.auth;

import com.callalin.platform.auth.model.NXPAuthError;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;

/** Hears how a provider sign-in ended: the member's authentication info, or the error. */
public interface NXPProviderAuthenticationListener {

    void onSuccess(NXPProviderAuthenticationInfo nxpProviderAuthenticationInfo);

    void onFailure(NXPAuthError nxpAuthError);
}
