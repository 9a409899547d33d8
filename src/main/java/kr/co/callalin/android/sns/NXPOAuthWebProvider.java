/*
 * Signs a member in with an OpenID provider configured only from manifest meta-data whose names
 * start with the constructor's prefix. The base class runs the authorization and token exchange.
 * fetchUserInfo then keeps the access token, queries the discovery document's userinfo endpoint on
 * a worker thread, and reports the member to resultListener on the UI thread. fetchFriendsPage
 * reuses that token, so friend pages need a sign-in on this same instance first.
 */
package kr.co.callalin.android.sns;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;

import net.openid.appauth.TokenResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.NPAccount;

/**
 * An OpenID provider whose settings are manifest meta-data named PREFIX_OAUTH_ISSUER, _CLIENT_ID,
 * _CLIENT_SECRET and _REDIRECT_URL. After the token exchange it reads the member from the
 * discovery's userinfo endpoint (sub, email) and keeps the access token for the friend list
 * (ISSUER/friends, pages linked by paging.next).
 */
public abstract class NXPOAuthWebProvider extends NXPOAuthProvider {

    private final String prefix;
    /**
     * Set by fetchUserInfo and read inside worker threads; null until a token exchange completes.
     */
    private String accessToken;

    /** Hears one page of friends, or the error (friends null). */
    public interface FriendsPageListener {
        void onPage(List<NPAuthUser> friends, String nextUrl, String error);
    }

    protected NXPOAuthWebProvider(int providerType, String prefix) {
        // The issuer comes from the argument, because the prefix field is not set yet.
        super(providerType, metaData(prefix + "_OAUTH_ISSUER"));
        this.prefix = prefix;
    }

    /**
     * With no current activity, no meta-data bundle or an unknown package, this returns an empty
     * string instead of throwing.
     */
    private static String metaData(String name) {
        Context context = NPAccount.getInstance(null).getActivity();
        if (context == null) {
            return "";
        }
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? "" : metaData.getString(name, "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    protected String getClientID() {
        return metaData(prefix + "_OAUTH_CLIENT_ID");
    }

    @Override
    protected String getSecretID() {
        return metaData(prefix + "_OAUTH_CLIENT_SECRET");
    }

    @Override
    protected String getRedirectUrl() {
        return metaData(prefix + "_OAUTH_REDIRECT_URL");
    }

    @Override
    protected String getTokenEndpoint() {
        // The issuer with "/token" appended, not a value taken from the discovery document.
        return metaData(prefix + "_OAUTH_ISSUER") + "/token";
    }

    /** The access token of the last sign-in, or null. */
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    protected void fetchUserInfo(TokenResponse tokenResponse) {
        // Kept before the userinfo call, so the friend list can use it even if that call fails.
        accessToken = tokenResponse.accessToken;
        // With no discovery document, or no userinfo endpoint in it, sign-in fails at once on the
        // calling thread.
        Uri userInfoEndpoint = authorizationRequest.configuration.discoveryDoc == null ? null
                : authorizationRequest.configuration.discoveryDoc.getUserinfoEndpoint();
        if (userInfoEndpoint == null) {
            onFailure("internal parsing error occurred.");
            return;
        }
        new Thread(() -> {
            try {
                JSONObject user = new JSONObject(get(userInfoEndpoint.toString(), accessToken));
                // A missing sub throws into the catch below; a missing email becomes null.
                NXPProviderAuthenticationInfo info = new NXPProviderAuthenticationInfo(providerType, user.getString("sub"), null, user.optString("email", null));
                currentActivity.runOnUiThread(() -> {
                    // Clearing the listener delivers a sign-in at most once.
                    if (resultListener != null) {
                        resultListener.onSuccess(info);
                        resultListener = null;
                    }
                });
            } catch (Exception e) {
                ToyLog.e("Failed to userinfo request :" + e);
                onFailure("internal parsing error occurred.");
            }
        }).start();
    }

    /** Fetches a page of friends (the first when pageUrl is null) off the main thread; answers on a worker thread. */
    public void fetchFriendsPage(String pageUrl, FriendsPageListener listener) {
        if (accessToken == null) {
            listener.onPage(null, null, "not signed in");
            return;
        }
        // A non-null pageUrl is used as given, as taken from the previous page's paging.next.
        String url = pageUrl != null ? pageUrl : metaData(prefix + "_OAUTH_ISSUER") + "/friends";
        new Thread(() -> {
            try {
                JSONObject page = new JSONObject(get(url, accessToken));
                JSONArray data = page.getJSONArray("data");
                List<NPAuthUser> friends = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    // A missing id fails the whole page; a missing name becomes an empty string.
                    friends.add(new NPAuthUser(data.getJSONObject(i).getString("id"), data.getJSONObject(i).optString("name")));
                }
                JSONObject paging = page.optJSONObject("paging");
                // No paging object or no next link gives a null nextUrl, which NPTPAAuthPlugin
                // reports as no further page.
                listener.onPage(friends, paging == null ? null : paging.optString("next", null), null);
            } catch (Exception e) {
                // Network, status and JSON errors all arrive here, with friends null and the
                // exception text.
                listener.onPage(null, null, e.toString());
            }
        }).start();
    }

    private static String get(String url, String token) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + token);
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + status + " from " + url);
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // The body is read in 4096-byte chunks and decoded as UTF-8 only at the end, so a
            // multibyte character split across chunks stays whole.
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
