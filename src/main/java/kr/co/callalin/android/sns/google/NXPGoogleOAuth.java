package kr.co.callalin.android.sns.google;

import kr.co.callalin.android.sns.NXPOAuthWebProvider;

/** Google sign-in on the web (OpenID code flow); settings: meta-data GOOGLE_OAUTH_*. */
public class NXPGoogleOAuth extends NXPOAuthWebProvider {

    public NXPGoogleOAuth(int providerType) {
        super(providerType, "GOOGLE");
    }
}
