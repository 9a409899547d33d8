/*
 * Stand-in for the sign-in service's get-SN side (the real service can't be had), hosted by the
 * account stand-in (AccountServer) on its port, 127.0.0.1 only. It keeps NXCom id/password
 * members in memory (two to start with: "nxuser" / "nxpass1" active, "sleeper" / "nxpass2"
 * inactive) and answers under /toy: NXCom validate and get-SN (a Nexon SN assigned per member on
 * first ask and kept), get-SN by membership id (members the OAuth stand-in signed in) and by a web
 * sign-in token, and reactivation of an inactive member. Three wrong passwords for an id make its
 * sign-ins need a Turnstile check; the check under /page/turnstile always fails, like a check the
 * device cannot pass. /page/tpa/NAME is the web sign-in page of a membership without OAuth: it
 * links nxtpa://result with a new token. It also runs the OAuth/OpenID stand-in (OAuthServer).
 */
package com.callalin.standin;

import com.callalin.core.auth.AuthErrorCode;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/** The get-SN members of the account stand-in and their requests. */
public class GetSnAccounts {

    /** A member of any membership, with the Nexon SN given to it (0 until asked). */
    public static class Member {
        public final String memberId;
        public final String guid = UUID.randomUUID().toString();
        public final int memberType;
        public String password;
        public boolean inactive;
        public int wrongPasswords;
        public long nexonSN;
        public long npSN;

        Member(String memberId, int memberType, String password) {
            this.memberId = memberId;
            this.memberType = memberType;
            this.password = password;
        }
    }

    private static final int TURNSTILE_AFTER_WRONG = 3;

    private final AccountServer accounts;
    /** Members by "loginType:memberId". */
    public final Map<String, Member> members = new HashMap<>();
    /** Web sign-in tokens the TPA page gave, by token: the membership name. */
    private final Map<String, String> tpaTokens = new HashMap<>();
    private long nextNexonSN = 700000001L;
    private long nextNpSN = 500000001L;
    public final OAuthServer oauth;

    GetSnAccounts(AccountServer accounts, HttpServer http, Map<String, Function<JsonObject, JsonObject>> handlers, int oauthPort) {
        this.accounts = accounts;
        addNXComMember("nxuser", "nxpass1", false);
        addNXComMember("sleeper", "nxpass2", true);
        handlers.put("/toy/nxcom/validate", body -> nxcomSignIn(body, false));
        handlers.put("/toy/nxcom/getNexonSN", body -> nxcomSignIn(body, true));
        handlers.put("/toy/membership/getNexonSN", this::membershipGetNexonSN);
        handlers.put("/toy/tpa/getNexonSN", this::tpaGetNexonSN);
        handlers.put("/toy/member/reactivate", this::reactivate);
        http.createContext("/page/turnstile", this::turnstile);
        http.createContext("/page/tpa/", this::tpaPage);
        try {
            oauth = OAuthServer.start(oauthPort, this);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private void addNXComMember(String id, String password, boolean inactive) {
        Member member = new Member(id, NXToyLoginType.LoginTypeNXCom.getValue(), password);
        member.inactive = inactive;
        members.put(NXToyLoginType.LoginTypeNXCom.getValue() + ":" + id, member);
    }

    /** The member of a membership, made on its first get-SN (a web sign-in's first visit). */
    Member membershipMember(int loginType, String memberId) {
        synchronized (accounts) {
            return members.computeIfAbsent(loginType + ":" + memberId, key -> new Member(memberId, loginType, null));
        }
    }

    private JsonObject memberResult(Member member, boolean withSN) {
        JsonObject result = new JsonObject();
        result.addProperty("memberId", member.memberId);
        result.addProperty("guid", member.guid);
        result.addProperty("memberType", member.memberType);
        if (withSN) {
            if (member.nexonSN == 0) {
                member.nexonSN = nextNexonSN++;
                member.npSN = nextNpSN++;
            }
            result.addProperty("nexonSN", member.nexonSN);
            result.addProperty("npSN", member.npSN);
            result.addProperty("memSNUuid", member.guid);
        }
        return result;
    }

    private static JsonObject answer(int code, String text, JsonObject result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", code);
        answer.addProperty("errorText", text);
        answer.addProperty("errorDetail", text);
        if (result != null) {
            answer.add("result", result);
        }
        return answer;
    }

    /** A member's answer: inactive (with the ids a reactivation needs) or its result. */
    private JsonObject memberAnswer(Member member, boolean withSN) {
        if (member.inactive) {
            return answer(NXToyErrorCode.INACTIVE_ACCOUNT.getCode(), "This account is inactive.", memberResult(member, false));
        }
        return AccountServer.success(memberResult(member, withSN));
    }

    private JsonObject nxcomSignIn(JsonObject body, boolean withSN) {
        String id = body.get("id").getAsString().trim();
        String password = body.get("password").getAsString();
        Member member = members.get(NXToyLoginType.LoginTypeNXCom.getValue() + ":" + id);
        // no cfToken passes: the Turnstile check below never succeeds
        if (member != null && member.wrongPasswords >= TURNSTILE_AFTER_WRONG) {
            return answer(AuthErrorCode.NeedTurnstileVerification.value, "Please verify that you are human.", null);
        }
        if (member == null || !member.password.equals(password)) {
            if (member != null) {
                member.wrongPasswords++;
            }
            return answer(NXToyErrorCode.INVALID_PARAMETER.getCode(), "The ID or password is incorrect.", null);
        }
        member.wrongPasswords = 0;
        return memberAnswer(member, withSN);
    }

    private JsonObject membershipGetNexonSN(JsonObject body) {
        int loginType = body.get("loginType").getAsInt();
        String memberId = body.get("memberId").getAsString();
        if (!members.containsKey(loginType + ":" + memberId)) {
            return answer(NXToyErrorCode.INVALID_PARAMETER.getCode(), "No such member: " + memberId, null);
        }
        Member member = members.get(loginType + ":" + memberId);
        JsonObject answer = memberAnswer(member, true);
        if (answer.has("result") && answer.getAsJsonObject("result").has("nexonSN")) {
            // this request gives the SN as text
            JsonObject result = answer.getAsJsonObject("result");
            result.addProperty("nexonSN", Long.toString(member.nexonSN));
        }
        return answer;
    }

    private JsonObject tpaGetNexonSN(JsonObject body) {
        String token = body.get("token").getAsString();
        String name = tpaTokens.remove(token);
        if (name == null || !name.equals(body.get("state").getAsString())) {
            return answer(NXToyErrorCode.INVALID_PARAMETER.getCode(), "The sign-in token is not valid.", null);
        }
        Member member = members.computeIfAbsent("tpa:" + name + ":" + token, key -> new Member(name + "-" + token.substring(0, 8), 0, null));
        return memberAnswer(member, true);
    }

    private JsonObject reactivate(JsonObject body) {
        for (Member member : members.values()) {
            if (member.memberId.equals(body.get("memberId").getAsString()) && member.guid.equals(body.get("guid").getAsString())
                    && member.memberType == body.get("memberType").getAsInt()) {
                member.inactive = false;
                return AccountServer.success(new JsonObject());
            }
        }
        return answer(NXToyErrorCode.INVALID_PARAMETER.getCode(), "No such inactive member.", null);
    }

    private void turnstile(HttpExchange ex) throws IOException {
        System.out.println("AccountServer " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("errorCode", AuthErrorCode.NeedTurnstileVerification.value);
        answer.addProperty("errorDetail", "The human check failed.");
        send(ex, "application/json; charset=utf-8", answer.toString());
    }

    private void tpaPage(HttpExchange ex) throws IOException {
        System.out.println("AccountServer " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        String name = ex.getRequestURI().getPath().substring("/page/tpa/".length());
        String token = UUID.randomUUID().toString();
        synchronized (accounts) {
            tpaTokens.put(token, name);
        }
        send(ex, "text/html; charset=utf-8", "<html><body><h1>Sign in with " + name + "</h1><a href=\"nxtpa://result?token="
                + token + "&state=" + name + "\">Continue</a></body></html>");
    }

    private static void send(HttpExchange ex, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
