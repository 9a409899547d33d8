/*
 * Stand-in for the app-test server of the test-and-survey SDK (io.lorralor), which can't be had.
 * It listens on 127.0.0.1 only. The REST API is under <base>/rest/NAME (POST; parameters in the
 * query string and/or a JSON body; answers {"result":...}); the SDK API is <base>/NAME (JSON body,
 * bare JSON answers). A refusal is a 4xx answer {"error":"..."}. Requests name their user by the
 * "user-code" header (the SDK's encoded code, see stubs/main KmmUserCodeManager) or, for the log
 * API, by the access token a login gave. It keeps what it is sent: users, event triggers, survey
 * packs, events, logs, captures, answers, bookmarks, sessions and their pings, and answers from
 * that. Triggers and survey packs are put in from the console:
 * static com.callalin.standin.AppTestServer running, then addTrigger / addSurveyPack on it.
 */
package com.callalin.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** App-test server stand-in: keeps users, triggers, events, logs and session pings in memory. */
public class AppTestServer {
    private static AppTestServer running;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> triggers = new LinkedHashMap<>();
    private final Map<String, JsonObject> surveyPacks = new LinkedHashMap<>();
    private final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    private final Map<String, JsonObject> sessions = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> records = new LinkedHashMap<>();

    /** A refusal: its status and the text of its "error". */
    static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private AppTestServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1 at the given port; 0 takes any free one. */
    public static AppTestServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AppTestServer s = new AppTestServer(http);
        http.createContext("/", s::handle);
        ToyServer.attach(http);
        ForumServer forum = new ForumServer(s.url());
        http.createContext("/forum/", ex -> forum.handle(ex, ex.getRequestURI().getPath().substring(7)));
        SurveyServer.attach(http);
        http.start();
        running = s;
        return s;
    }

    /** The server started last. */
    public static AppTestServer running() {
        return running;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The server URL the SDK's init takes. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds an event trigger (KmmAppTestEvent JSON) to a project; the stored trigger is returned. */
    public synchronized String addTrigger(String project, String json) {
        JsonObject trigger = JsonParser.parseString(json).getAsJsonObject();
        if (!trigger.has("id"))
            trigger.addProperty("id", "t" + (count("trigger") + 1));
        triggers.computeIfAbsent(project, k -> new ArrayList<>()).add(trigger);
        keep("trigger", trigger);
        return trigger.toString();
    }

    /** Keeps the survey pack (KmmSurveyPack JSON) that a command's getSurveyPack answers. */
    public synchronized String addSurveyPack(String commandId, String json) {
        JsonObject pack = JsonParser.parseString(json).getAsJsonObject();
        if (!pack.has("objectId"))
            pack.addProperty("objectId", "p" + (surveyPacks.size() + 1));
        surveyPacks.put(commandId, pack);
        return pack.toString();
    }

    /** What was received of one kind (ping, event, log, capture, bookmark, ...), oldest first. */
    public synchronized List<String> received(String kind) {
        List<String> out = new ArrayList<>();
        for (JsonObject o : records.getOrDefault(kind, new ArrayList<>()))
            out.add(o.toString());
        return out;
    }

    /** The sessions seen in pings: sid, user, first and last ping time, number of pings. */
    public synchronized List<String> sessions() {
        List<String> out = new ArrayList<>();
        for (JsonObject o : sessions.values())
            out.add(o.toString());
        return out;
    }

    private int count(String kind) {
        return records.getOrDefault(kind, new ArrayList<>()).size();
    }

    private void keep(String kind, JsonObject o) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(o);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        try {
            JsonObject params = params(ex);
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                if (path.startsWith("/rest/"))
                    answer = rest(path.substring(6), ex, params);
                else
                    answer = sdk(path.substring(1), ex, params);
            }
        } catch (Refusal r) {
            status = r.status;
            JsonObject error = new JsonObject();
            error.addProperty("error", r.getMessage());
            answer = error.toString();
        } catch (RuntimeException e) {
            status = 400;
            JsonObject error = new JsonObject();
            error.addProperty("error", "bad request: " + e.getMessage());
            answer = error.toString();
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The query parameters and the fields of a JSON object body, in one object. */
    private static JsonObject params(HttpExchange ex) throws IOException {
        JsonObject params = new JsonObject();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.addProperty(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
                params.add(e.getKey(), e.getValue());
        }
        return params;
    }

    /** The raw user code of the "user-code" header, null when there is none. */
    static String userCode(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("user-code");
        if (header == null || header.isEmpty())
            return null;
        try {
            return new String(Base64.getUrlDecoder().decode(header), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return header;
        }
    }

    /** The user a request names, by user code or access token; refused when unknown. */
    private JsonObject user(HttpExchange ex) throws Refusal {
        String code = userCode(ex);
        if (code != null && users.containsKey(code))
            return users.get(code);
        String token = ex.getRequestHeaders().getFirst("X-SDK-Access-Token");
        for (JsonObject u : users.values())
            if (token != null && token.equals(str(u, "accessToken")))
                return u;
        throw new Refusal(401, code == null && token == null ? "no user code" : "user not logged in");
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String required(JsonObject params, String key) throws Refusal {
        String v = str(params, key);
        if (v == null || v.isEmpty())
            throw new Refusal(400, "missing " + key);
        return v;
    }

    private static String project(HttpExchange ex) {
        String p = ex.getRequestHeaders().getFirst("project-name");
        return p == null ? "" : p;
    }

    private String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private JsonObject newUser(String code) {
        JsonObject u = new JsonObject();
        u.addProperty("objectId", "u" + (users.size() + 1));
        u.addProperty("userCode", code);
        users.put(code, u);
        return u;
    }

    private static String result(JsonElement result) {
        JsonObject o = new JsonObject();
        o.add("result", result);
        return o.toString();
    }

    private JsonObject stored(String kind, JsonObject user, JsonObject params) {
        JsonObject record = params.deepCopy();
        record.addProperty("id", kind + (count(kind) + 1));
        if (user != null)
            record.addProperty("user", str(user, "objectId"));
        keep(kind, record);
        System.out.println("app-test server: " + kind + " " + record);
        return record;
    }

    private JsonArray projectTriggers(String project) {
        JsonArray out = new JsonArray();
        for (JsonObject t : triggers.getOrDefault(project, new ArrayList<>()))
            out.add(t);
        return out;
    }

    private String rest(String name, HttpExchange ex, JsonObject params) throws Refusal {
        String project = project(ex);
        JsonObject answer = new JsonObject();
        switch (name) {
            case "getInitialSettingInfo": {
                if (project.isEmpty())
                    throw new Refusal(400, "missing project-name");
                answer.addProperty("project", project);
                answer.addProperty("authMethod", "userCode");
                return result(answer);
            }
            case "login": {
                String code = userCode(ex);
                if (code == null)
                    throw new Refusal(401, "no user code");
                JsonObject user = users.containsKey(code) ? users.get(code) : newUser(code);
                user.addProperty("accessToken", token());
                stored("login", user, params);
                JsonObject out = user.deepCopy();
                out.add("eventTriggers", projectTriggers(project));
                return result(out);
            }
            case "debugTestCode": {
                String code = Long.toString(100000 + random.nextInt(900000));
                newUser(code);
                answer.addProperty("testCode", code);
                return result(answer);
            }
            default:
                break;
        }
        JsonObject user = user(ex);
        switch (name) {
            case "setNexonUserInfo":
                user.addProperty("type", str(params, "type"));
                user.addProperty("guid", str(params, "guid"));
                return result(user);
            case "getEventTriggers":
                return result(projectTriggers(project));
            case "event": {
                String eventId = str(params, "eventId");
                String eventName = str(params, "eventName");
                if (eventId == null && eventName == null)
                    throw new Refusal(400, "missing eventId or eventName");
                stored("event", user, params);
                for (JsonObject t : triggers.getOrDefault(project, new ArrayList<>())) {
                    if (t.get("id").getAsString().equals(eventId) || str(t, "eventName") != null && str(t, "eventName").equals(eventName)) {
                        answer.addProperty("eventName", str(t, "eventName"));
                        if (t.has("surveyPack"))
                            answer.add("surveyPack", t.get("surveyPack"));
                        return result(answer);
                    }
                }
                answer.addProperty("eventName", eventName);
                return result(answer);
            }
            case "log": {
                JsonObject record = stored("log", user, params);
                JsonObject out = new JsonObject();
                out.add("result", record);
                JsonArray armed = new JsonArray();
                for (JsonObject t : triggers.getOrDefault(project, new ArrayList<>()))
                    if (str(params, "type") != null && str(params, "type").equals(str(t, "nxlogTypeName")))
                        armed.add(t);
                out.add("eventTriggers", armed);
                return out.toString();
            }
            case "deviceToken": {
                String token = str(params, "deviceToken") != null ? str(params, "deviceToken") : required(params, "token");
                user.addProperty("deviceToken", token);
                return result(stored("deviceToken", user, params));
            }
            case "ping": {
                String sid = required(params, "sid");
                long now = System.currentTimeMillis() / 1000;
                JsonObject session = sessions.get(sid);
                if (session == null) {
                    session = new JsonObject();
                    session.addProperty("sid", sid);
                    session.addProperty("user", str(user, "objectId"));
                    session.addProperty("firstPing", now);
                    session.addProperty("pings", 0);
                    sessions.put(sid, session);
                }
                session.addProperty("lastPing", now);
                session.addProperty("pings", session.get("pings").getAsInt() + 1);
                stored("ping", user, params);
                return result(session);
            }
            case "bookmark":
                required(params, "eventId");
                required(params, "sid");
                return result(stored("bookmark", user, params));
            case "capture":
            case "captureDetail":
            case "customLog":
            case "screenShotDetail":
            case "inAppAnswer":
                return result(stored(name, user, params));
            case "getJanusRoomInfo":
                return result(room(user));
            default:
                throw new Refusal(404, "unknown API " + name);
        }
    }

    private JsonObject room(JsonObject user) {
        String id = str(user, "objectId");
        if (!rooms.containsKey(id)) {
            JsonObject room = new JsonObject();
            room.addProperty("roomId", 1000 + rooms.size() + 1);
            room.addProperty("pin", Integer.toString(1000 + random.nextInt(9000)));
            rooms.put(id, room);
        }
        return rooms.get(id);
    }

    private String sdk(String name, HttpExchange ex, JsonObject params) throws Refusal {
        JsonObject user = user(ex);
        switch (name) {
            case "getSurveyPack": {
                String command = required(params, "commandID");
                JsonObject pack = surveyPacks.get(command);
                if (pack == null)
                    throw new Refusal(404, "no survey pack for command " + command);
                return pack.toString();
            }
            case "getJanusRoomInfo":
                return room(user).toString();
            default:
                throw new Refusal(404, "unknown API " + name);
        }
    }

    @Override
    public String toString() {
        return "AppTestServer " + url() + " users=" + new Gson().toJson(users.keySet());
    }
}
