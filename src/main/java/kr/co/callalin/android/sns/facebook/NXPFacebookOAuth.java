package kr.co.callalin.android.sns.facebook;

import kr.co.callalin.android.sns.NXPOAuthWebProvider;

/** Facebook sign-in on the web (OpenID code flow); settings: meta-data FACEBOOK_OAUTH_*. */
public class NXPFacebookOAuth extends NXPOAuthWebProvider {

    public NXPFacebookOAuth(int providerType) {
        super(providerType, "FACEBOOK");
    }
}
