/*
 * Stand-in for the OAuth 2.0 / OpenID Connect sign-in of Facebook and Google (their services can't
 * be had), started by the account stand-in (GetSnAccounts). HTTPS on 127.0.0.1 only, with a
 * certificate for 127.0.0.1 that keytool makes at start; the device's trust of it is set up by
 * the console (trustingSocketFactory). Per provider (/oauth/NAME): discovery, authorize (the
 * browser's sign-in page: it signs in the user of login_hint and redirects with a one-time code),
 * token (authorization code with PKCE S256 and the client's Basic credentials), userinfo and a
 * friend list two a page. Clients are registered from the app's settings (registerClient).
 */
package com.callalin.standin;

import static com.callalin.standin.AccountServer.send;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** OpenID provider stand-in: clients, codes, tokens and users in memory. */
public class OAuthServer {

    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private static final int FRIENDS_PAGE = 2;

    /** A registered client: its secret and redirect URI. */
    private static class Client {
        final String secret;
        final String redirectUri;

        Client(String secret, String redirectUri) {
            this.secret = secret;
            this.redirectUri = redirectUri;
        }
    }

    /** A code issued by authorize, until the token request uses it. */
    private static class Grant {
        final String provider;
        final String clientId;
        final String redirectUri;
        final String challenge;
        final String user;

        Grant(String provider, String clientId, String redirectUri, String challenge, String user) {
            this.provider = provider;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.challenge = challenge;
            this.user = user;
        }
    }

    private final HttpsServer server;
    private final KeyStore keyStore;
    private final GetSnAccounts accounts;
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    /** Access token: "provider user". */
    private final Map<String, String> tokens = new HashMap<>();
    /** Users per provider, in sign-up order; all the others are a user's friends. */
    private final Map<String, List<String>> users = new HashMap<>();

    private OAuthServer(HttpsServer server, KeyStore keyStore, GetSnAccounts accounts) {
        this.server = server;
        this.keyStore = keyStore;
        this.accounts = accounts;
        for (String provider : new String[] {"facebook", "google"}) {
            users.put(provider, new ArrayList<>(List.of("ann", "ben", "cat", "dan", "eve")));
        }
    }

    /** Starts on 127.0.0.1 at the given port (0: any free one). */
    public static OAuthServer start(int port, GetSnAccounts accounts) throws IOException {
        try {
            KeyStore keyStore = makeKeyStore();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, STORE_PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            OAuthServer s = new OAuthServer(https, keyStore, accounts);
            https.createContext("/oauth/", s::handle);
            https.start();
            return s;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static KeyStore madeKeyStore;

    /** A PKCS12 store with a new self-signed key for 127.0.0.1, made by the JDK's keytool once a run. */
    private static synchronized KeyStore makeKeyStore() throws Exception {
        if (madeKeyStore != null) {
            return madeKeyStore;
        }
        File dir = Files.createTempDirectory("oauth-standin").toFile();
        File file = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        file.delete();
        dir.delete();
        madeKeyStore = keyStore;
        return keyStore;
    }

    /** A socket factory that trusts this server's certificate (what the device is set up with). */
    public SSLSocketFactory trustingSocketFactory() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    /** The issuer URL of a provider (facebook, google). */
    public String issuer(String provider) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/oauth/" + provider;
    }

    public synchronized void registerClient(String clientId, String secret, String redirectUri) {
        clients.put(clientId, new Client(secret, redirectUri));
    }

    public void stop() {
        server.stop(0);
    }

    private static int loginType(String provider) {
        return provider.equals("facebook") ? NXToyLoginType.LoginTypeFaceBook.getValue() : NXToyLoginType.LoginTypeGoogle.getValue();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println("OAuthServer " + ex.getRequestMethod() + " " + path);
        String[] parts = path.split("/", 4);
        if (parts.length < 4 || !users.containsKey(parts[2])) {
            send(ex, 404, "text/plain", "no such provider");
            return;
        }
        String provider = parts[2];
        String endpoint = parts[3];
        synchronized (this) {
            switch (endpoint) {
                case ".well-known/openid-configuration":
                    send(ex, 200, "application/json", discovery(provider).toString());
                    return;
                case "authorize":
                    authorize(ex, provider);
                    return;
                case "token":
                    token(ex, provider);
                    return;
                case "userinfo":
                case "friends":
                    String token = bearer(ex);
                    if (token == null || !tokens.containsKey(token) || !tokens.get(token).startsWith(provider + " ")) {
                        send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
                        return;
                    }
                    String user = tokens.get(token).substring(provider.length() + 1);
                    send(ex, 200, "application/json", endpoint.equals("userinfo") ? userInfo(provider, user).toString()
                            : friends(provider, user, query(ex.getRequestURI().getRawQuery()).get("after")).toString());
                    return;
                default:
                    send(ex, 404, "text/plain", "no such endpoint");
            }
        }
    }

    private JsonObject discovery(String provider) {
        String issuer = issuer(provider);
        JsonObject doc = new JsonObject();
        doc.addProperty("issuer", issuer);
        doc.addProperty("authorization_endpoint", issuer + "/authorize");
        doc.addProperty("token_endpoint", issuer + "/token");
        doc.addProperty("userinfo_endpoint", issuer + "/userinfo");
        // The discovery document advertises jwks_uri, but a request to /jwks reaches the default
        // case of handle and gets 404 here. Real OpenID providers such as Google publish their
        // signing keys at that address.
        doc.addProperty("jwks_uri", issuer + "/jwks");
        doc.add("response_types_supported", array("code"));
        doc.add("subject_types_supported", array("public"));
        doc.add("id_token_signing_alg_values_supported", array("RS256"));
        doc.add("code_challenge_methods_supported", array("S256"));
        return doc;
    }

    private static JsonArray array(String value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    /** The sign-in page: signs in login_hint (default "player") and redirects with a code. */
    private void authorize(HttpExchange ex, String provider) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Client client = clients.get(q.get("client_id"));
        if (client == null || !client.redirectUri.equals(q.get("redirect_uri")) || !"code".equals(q.get("response_type"))) {
            send(ex, 400, "text/plain", "unknown client or redirect URI");
            return;
        }
        // No sign-in form or consent step is shown. The login_hint user, or "player" when there is
        // none, is signed in and added to the provider's users at once, and scope is ignored. The
        // real Facebook and Google pages ask the person to sign in and consent first.
        String user = q.getOrDefault("login_hint", "player");
        if (!users.get(provider).contains(user)) {
            users.get(provider).add(user);
        }
        String code = UUID.randomUUID().toString();
        // A missing code_challenge is stored as null, so token answers invalid_grant for any
        // verifier and PKCE is always required here. Google also redeems codes that were issued
        // without a challenge.
        codes.put(code, new Grant(provider, q.get("client_id"), q.get("redirect_uri"), q.get("code_challenge"), user));
        ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + code + "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8));
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void token(HttpExchange ex, String provider) throws IOException {
        Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] basic = basic(ex);
        Grant grant = codes.remove(form.getOrDefault("code", ""));
        String error = null;
        // Client credentials are read only from a Basic Authorization header, so a client_secret
        // sent in the form body gives invalid_client here. Google also accepts client_id and
        // client_secret in the body.
        if (basic == null || !clients.containsKey(basic[0]) || !clients.get(basic[0]).secret.equals(basic[1])) {
            error = "invalid_client";
        } else if (grant == null || !grant.provider.equals(provider) || !grant.clientId.equals(basic[0])
                || !grant.redirectUri.equals(form.get("redirect_uri")) || !"authorization_code".equals(form.get("grant_type"))
                || !s256(form.getOrDefault("code_verifier", "")).equals(grant.challenge)) {
            error = "invalid_grant";
        }
        if (error != null) {
            send(ex, 400, "application/json", "{\"error\":\"" + error + "\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        // The token is kept with no expiry check, so it keeps working after the advertised
        // expires_in of 3600 seconds. Facebook and Google access tokens stop working once they
        // expire.
        tokens.put(token, provider + " " + grant.user);
        accounts.membershipMember(loginType(provider), provider + "-" + grant.user);
        // The answer has no id_token and no refresh_token, although discovery advertises RS256 ID
        // tokens. Google's token endpoint returns an id_token when the openid scope was requested.
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", 3600);
        send(ex, 200, "application/json", answer.toString());
    }

    private JsonObject userInfo(String provider, String user) {
        JsonObject info = new JsonObject();
        info.addProperty("sub", provider + "-" + user);
        info.addProperty("name", user);
        info.addProperty("email", user + "@" + provider + ".example");
        return info;
    }

    /** The user's friends (every other user of the provider) from index after, two a page. */
    private JsonObject friends(String provider, String user, String after) {
        List<String> friends = new ArrayList<>(users.get(provider));
        friends.remove(user);
        // Here after is a plain list index (0, 2, 4 and so on, from the next link built below).
        // The Graph API uses an opaque cursor string for after.
        int from = after == null ? 0 : Integer.parseInt(after);
        JsonArray data = new JsonArray();
        for (int i = from; i < Math.min(from + FRIENDS_PAGE, friends.size()); i++) {
            JsonObject friend = new JsonObject();
            friend.addProperty("id", provider + "-" + friends.get(i));
            friend.addProperty("name", friends.get(i));
            data.add(friend);
        }
        JsonObject page = new JsonObject();
        page.add("data", data);
        if (from + FRIENDS_PAGE < friends.size()) {
            JsonObject paging = new JsonObject();
            paging.addProperty("next", issuer(provider) + "/friends?after=" + (from + FRIENDS_PAGE));
            page.add("paging", paging);
        }
        return page;
    }

    private static String s256(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    /** client id and secret of a Basic Authorization header (each form-URL-encoded), or null. */
    private static String[] basic(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        if (pair.length < 2) {
            return null;
        }
        return new String[] {URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8)};
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }
}
