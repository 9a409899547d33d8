/*
 * getProvider first looks in a cache keyed by login type. On a miss it builds a plugin with the
 * application context of the activity NPAccount currently holds, stores it and returns it. The
 * method is synchronized, so the lookup and the insert happen as one step.
 */
package kr.co.callalin.npaccount.auth;

import android.app.Activity;
import android.content.Context;

import com.callalin.core.requestpostman.constants.NXToyLoginType;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.NPTPAAuthPlugin;
import kr.co.callalin.android.sns.nxcom.NPNXComPlugin;
import kr.co.callalin.npaccount.NPAccount;

/**
 * The auth plugins by login type, one each, made on first use: NXCom signs in natively; Facebook,
 * Google, Naver and Apple, whose own SDKs the app does not bundle, sign in on the web. Other types
 * have none (null).
 */
public class NXPProviderManager {

    private static NXPProviderManager instance;

    /**
     * Keyed by the int value of a login type. Only built plugins are stored, never null.
     */
    private final Map<Integer, NPAuthPlugin> providers = new HashMap<>();

    public static synchronized NXPProviderManager getInstance() {
        if (instance == null) {
            instance = new NXPProviderManager();
        }
        return instance;
    }

    public synchronized NPAuthPlugin getProvider(int loginType) {
        NPAuthPlugin plugin = providers.get(loginType);
        if (plugin != null) {
            return plugin;
        }
        // Passing null keeps whatever activity NPAccount already holds. Without one no plugin can
        // be made, and since the miss is not cached, a later call tries again.
        Activity activity = NPAccount.getInstance(null).getActivity();
        if (activity == null) {
            return null;
        }
        // The plugin stays in the map, so it gets the longer-lived application context.
        Context context = activity.getApplicationContext();
        if (loginType == NXToyLoginType.LoginTypeNXCom.getValue()) {
            plugin = new NPNXComPlugin(context);
        } else if (loginType == NXToyLoginType.LoginTypeFaceBook.getValue()) {
            // The web plugins differ only by the provider name string; each also gets its login
            // type.
            plugin = new NPTPAAuthPlugin(context, loginType, "facebook");
        } else if (loginType == NXToyLoginType.LoginTypeGoogle.getValue()) {
            plugin = new NPTPAAuthPlugin(context, loginType, "google");
        } else if (loginType == NXToyLoginType.LoginTypeNaver.getValue()) {
            plugin = new NPTPAAuthPlugin(context, loginType, "naver");
        } else if (loginType == NXToyLoginType.LoginTypeApple.getValue()) {
            plugin = new NPTPAAuthPlugin(context, loginType, "apple");
        } else {
            // Unknown types return null and nothing is cached.
            return null;
        }
        providers.put(loginType, plugin);
        return plugin;
    }
}
