/*
 * Stand-in for the account SDK's servers (the real sign-in service can't be had). It listens on
 * 127.0.0.1 only; the manifest meta-data com.callalin.platform.server.Toy / .Page point the SDK at
 * it. Under /toy it answers the account requests as JSON ({"errorCode", "errorText", "errorDetail",
 * "result"}) from the accounts it keeps in memory: email is-registered, sign-up (creates an account
 * with a new NPSN and token), sign-in (checks the password) and password reset (for a known email;
 * no mail is sent). Under /page it serves plain pages (terms). Each request line is printed.
 */
package com.callalin.standin;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/** Account server stand-in: accounts in memory, one handler per request path. */
public class AccountServer {

    /** An account the server holds. */
    public static class Account {
        public final String email;
        public String password;
        public final String npsn;
        public String npToken;

        Account(String email, String password, String npsn) {
            this.email = email;
            this.password = password;
            this.npsn = npsn;
        }
    }

    private final HttpServer server;
    private final Map<String, Function<JsonObject, JsonObject>> handlers = new HashMap<>();
    /** Email accounts by email address, in creation order. */
    final Map<String, Account> emailAccounts = new LinkedHashMap<>();
    private long nextNpsn = 100000001L;
    /** Get-SN members and the OAuth stand-in. */
    public final GetSnAccounts getSn;

    private AccountServer(HttpServer server, int oauthPort) {
        this.server = server;
        handlers.put("/toy/email/isRegistered", this::isRegistered);
        handlers.put("/toy/email/signUp", this::signUp);
        handlers.put("/toy/email/signIn", this::signIn);
        handlers.put("/toy/email/resetPassword", this::resetPassword);
        // Login history: sign-ins served are recorded per device; get / exposure / delete, NXLog.
        new LoginHistoryStore().install(handlers);
        getSn = new GetSnAccounts(this, server, handlers, oauthPort);
    }

    /** Starts on 127.0.0.1 at the given port, its OAuth stand-in on any free one. */
    public static AccountServer start(int port) throws IOException {
        return start(port, 0);
    }

    /** Starts on 127.0.0.1 at the given port and its OAuth stand-in at oauthPort; 0 takes any free one. */
    public static AccountServer start(int port, int oauthPort) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AccountServer s = new AccountServer(http, oauthPort);
        http.createContext("/toy/", s::handleToy);
        http.createContext("/page/", s::handlePage);
        http.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL of the account requests (meta-data com.callalin.platform.server.Toy). */
    public String toyUrl() {
        return "http://127.0.0.1:" + port() + "/toy";
    }

    /** Base URL of the pages (meta-data com.callalin.platform.server.Page). */
    public String pageUrl() {
        return "http://127.0.0.1:" + port() + "/page";
    }

    public void stop() {
        server.stop(0);
    }

    private void handleToy(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println("AccountServer " + ex.getRequestMethod() + " " + path);
        Function<JsonObject, JsonObject> handler = handlers.get(path);
        if (handler == null || !"POST".equals(ex.getRequestMethod())) {
            send(ex, 404, "text/plain", "no such request");
            return;
        }
        JsonObject answer;
        try {
            JsonElement body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                answer = handler.apply(body.getAsJsonObject());
            }
        } catch (RuntimeException e) {
            answer = error(NXToyErrorCode.INVALID_PARAMETER, "invalid request: " + e.getMessage());
        }
        send(ex, 200, "application/json; charset=utf-8", answer.toString());
    }

    private void handlePage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println("AccountServer " + ex.getRequestMethod() + " " + path);
        if (path.startsWith("/page/term/")) {
            String type = path.substring("/page/term/".length());
            send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Terms of Service</h1><p>Terms " + type
                    + ": by creating an account you agree to these terms and to the privacy policy.</p></body></html>");
        } else {
            send(ex, 404, "text/plain", "no such page");
        }
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static JsonObject success(JsonObject result) {
        JsonObject answer = error(NXToyErrorCode.SUCCESS, "");
        answer.add("result", result);
        return answer;
    }

    static JsonObject error(NXToyErrorCode code, String detail) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", code.getCode());
        answer.addProperty("errorText", code == NXToyErrorCode.SUCCESS ? "" : code.name());
        answer.addProperty("errorDetail", detail);
        return answer;
    }

    private static String email(JsonObject body) {
        return body.get("email").getAsString().trim().toLowerCase();
    }

    /** The sign-in answer: the account's NPSN and a new token. */
    private static JsonObject loginAnswer(Account account) {
        account.npToken = UUID.randomUUID().toString();
        JsonObject result = new JsonObject();
        result.addProperty("npsn", account.npsn);
        result.addProperty("npToken", account.npToken);
        result.addProperty("withdrawExpiresIn", 0);
        return success(result);
    }

    private JsonObject isRegistered(JsonObject body) {
        JsonObject result = new JsonObject();
        result.addProperty("isRegistered", emailAccounts.containsKey(email(body)) ? 1 : 0);
        return success(result);
    }

    private JsonObject signUp(JsonObject body) {
        String email = email(body);
        String password = body.get("password").getAsString();
        if (emailAccounts.containsKey(email)) {
            return error(NXToyErrorCode.EMAIL_ALREADY_REGISTERED, email);
        }
        if (password.length() < 6) {
            return error(NXToyErrorCode.INVALID_PARAMETER, "password too short");
        }
        Account account = new Account(email, password, Long.toString(nextNpsn++));
        emailAccounts.put(email, account);
        return loginAnswer(account);
    }

    private JsonObject signIn(JsonObject body) {
        Account account = emailAccounts.get(email(body));
        if (account == null) {
            return error(NXToyErrorCode.EMAIL_NOT_REGISTERED, email(body));
        }
        if (!account.password.equals(body.get("password").getAsString())) {
            return error(NXToyErrorCode.EMAIL_LOGIN_PASSWORD_INVALID, "wrong password");
        }
        return loginAnswer(account);
    }

    private JsonObject resetPassword(JsonObject body) {
        if (!emailAccounts.containsKey(email(body))) {
            return error(NXToyErrorCode.EMAIL_NOT_REGISTERED, email(body));
        }
        return success(new JsonObject());
    }
}
