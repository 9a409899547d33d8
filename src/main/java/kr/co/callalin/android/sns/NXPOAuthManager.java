/*
 * Keeps one OAuth provider object per login-type number and hands it out from a process-wide
 * singleton. A lookup first maps the number to a known provider type; unknown numbers get null.
 * The first request for a Facebook or Google type builds the provider, and later requests for that
 * number return the same cached object. Naver and Apple are recognised types but have no branch
 * that builds a provider, so they always yield null.
 */
package kr.co.callalin.android.sns;

import com.callalin.core.requestpostman.constants.NXToyLoginType;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.android.sns.facebook.NXPFacebookOAuth;
import kr.co.callalin.android.sns.google.NXPGoogleOAuth;

public final class NXPOAuthManager {
    /**
     * Maps a login-type number to its provider; only non-null providers are stored here.
     */
    private Map<Integer, NXPOAuthProvider> nxpOAuthProvider = new HashMap<Integer, NXPOAuthProvider>();

    /**
     * The JVM builds INSTANCE when getInstance first touches this holder class, and class
     * initialisation runs only once even across threads.
     */
    private static class LazyHolder {
        private static final NXPOAuthManager INSTANCE = new NXPOAuthManager();
    }

    public static NXPOAuthManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    private NXPOAuthManager() {

    }

    /**
     * Returns null for unknown numbers and for recognised types with no switch branch. For a
     * number it has already served, it returns the cached provider.
     */
    public NXPOAuthProvider getProvider(final int providerType) {

        OAuthProviderType type = OAuthProviderType.getType(providerType);
        if (null == type) {
            return null;
        }

        if (nxpOAuthProvider.containsKey(providerType)) {
            return nxpOAuthProvider.get(providerType);
        }

        NXPOAuthProvider provider = null;

        switch (type) {
            case FACEBOOK: {
                provider = new NXPFacebookOAuth(providerType);
                break;
            }
            case GOOGLE: {
                provider = new NXPGoogleOAuth(providerType);
                break;
            }
        }

        // A null result is not cached, so each later call for NAVER or APPLE goes through the
        // lookup and switch again and again gets null.
        if (null != provider) {
            nxpOAuthProvider.put(providerType, provider);
        }

        return provider;
    }

    /**
     * Links each supported provider to its login-type number from NXToyLoginType.
     */
    enum OAuthProviderType {
        FACEBOOK(NXToyLoginType.LoginTypeFaceBook.getValue()),
        GOOGLE(NXToyLoginType.LoginTypeGoogle.getValue()),
        NAVER(NXToyLoginType.LoginTypeNaver.getValue()),
        APPLE(NXToyLoginType.LoginTypeApple.getValue()),
        ;

        private final int value;

        OAuthProviderType(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        /**
         * Scans the constants in declaration order and returns the first whose number matches, or
         * null if none does.
         */
        public static OAuthProviderType getType(int value) {

            for (OAuthProviderType item : OAuthProviderType.values()) {
                if (item.getValue() == value) {
                    return item;
                }
            }

            return null;
        }
    }
}
