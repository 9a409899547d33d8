package com.callalin.platform.auth;

import android.app.Activity;

/** A provider plugin that signs its member in natively (its own screen), on the given activity. */
public interface NXPSignIn {

    void signIn(Activity activity, NXPProviderAuthenticationListener listener);
}
