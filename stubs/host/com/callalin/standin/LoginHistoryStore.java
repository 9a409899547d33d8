/*
 * Stand-in for the account server's login history service (part of AccountServer; the real
 * service can't be had). It records each email sign-in the stand-in serves (the other sign-ins are
 * not recorded) under the signing device's UUID (the request's "uuid"), and answers the login history requests from that record: get
 * (latest first; NO_DATA when there is none or the device turned exposure off; EXCEED when more
 * accounts than MAX_ACCOUNTS signed in on it), exposure on/off, and delete. It also takes the
 * SDK's NXLog events and prints each one.
 */
package com.callalin.standin;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Login history of each device, kept in memory. */
class LoginHistoryStore {

    /** More accounts than this on one device answer LOGIN_HISTORY_EXCEED_NPSN. */
    static final int MAX_ACCOUNTS = 5;

    /** Sign-ins by device UUID, oldest first. */
    private final Map<String, List<JsonObject>> signIns = new HashMap<>();
    /** Devices that turned exposure off. */
    private final Set<String> hidden = new HashSet<>();

    /** Records the successful answers of the sign-in handler and adds the history handlers. */
    void install(Map<String, Function<JsonObject, JsonObject>> handlers) {
        Function<JsonObject, JsonObject> signIn = handlers.get("/toy/email/signIn");
        handlers.put("/toy/email/signIn", body -> {
            JsonObject answer = signIn.apply(body);
            if (answer.get("errorCode").getAsInt() == NXToyErrorCode.SUCCESS.getCode() && body.has("uuid")) {
                record(body.get("uuid").getAsString(), answer.getAsJsonObject("result").get("npsn").getAsString(),
                        NXToyLoginType.LoginTypeEmail.getValue(), body.get("email").getAsString().trim().toLowerCase());
            }
            return answer;
        });
        handlers.put("/toy/loginHistory/get", this::get);
        handlers.put("/toy/loginHistory/exposure", this::exposure);
        handlers.put("/toy/loginHistory/delete", this::delete);
        handlers.put("/toy/nxlog", this::nxlog);
    }

    private void record(String uuid, String npsn, int loginType, String email) {
        JsonObject history = new JsonObject();
        history.addProperty("npsn", npsn);
        history.addProperty("loginType", loginType);
        history.addProperty("email", email);
        history.addProperty("loginDate", System.currentTimeMillis());
        signIns.computeIfAbsent(uuid, k -> new ArrayList<>()).add(history);
    }

    /** The login types an account signed in with on any device: its member types. */
    private JsonArray memTypes(String npsn) {
        Set<Integer> types = new LinkedHashSet<>();
        for (List<JsonObject> list : signIns.values()) {
            for (JsonObject history : list) {
                if (history.get("npsn").getAsString().equals(npsn)) {
                    types.add(history.get("loginType").getAsInt());
                }
            }
        }
        JsonArray array = new JsonArray();
        types.forEach(t -> array.add(new JsonPrimitive(t)));
        return array;
    }

    private JsonObject get(JsonObject body) {
        String uuid = body.get("uuid").getAsString();
        List<JsonObject> list = hidden.contains(uuid) ? null : signIns.get(uuid);
        JsonArray histories = new JsonArray();
        Set<String> accounts = new HashSet<>();
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                JsonObject history = list.get(i).deepCopy();
                history.add("memTypes", memTypes(history.get("npsn").getAsString()));
                histories.add(history);
                accounts.add(history.get("npsn").getAsString());
            }
        }
        if (accounts.size() > MAX_ACCOUNTS) {
            return AccountServer.error(NXToyErrorCode.LOGIN_HISTORY_EXCEED_NPSN, accounts.size() + " accounts");
        }
        JsonObject result = new JsonObject();
        result.add("histories", histories);
        JsonObject answer = AccountServer.success(result);
        if (histories.size() == 0) {
            answer.addProperty("errorCode", NXToyErrorCode.LOGIN_HISTORY_NO_DATA.getCode());
            answer.addProperty("errorText", NXToyErrorCode.LOGIN_HISTORY_NO_DATA.name());
        }
        return answer;
    }

    private JsonObject exposure(JsonObject body) {
        String uuid = body.get("uuid").getAsString();
        if (body.get("exposure").getAsInt() == 0) {
            hidden.add(uuid);
        } else {
            hidden.remove(uuid);
        }
        return AccountServer.success(new JsonObject());
    }

    private JsonObject delete(JsonObject body) {
        signIns.remove(body.get("uuid").getAsString());
        return AccountServer.success(new JsonObject());
    }

    private JsonObject nxlog(JsonObject body) {
        System.out.println("AccountServer nxlog " + body.get("type").getAsString() + " " + body.get("log").getAsString());
        return AccountServer.success(new JsonObject());
    }
}
