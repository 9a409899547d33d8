/*
 * Stand-in for the survey side of the app-test server (io.lorralor survey screens), which can't be
 * had. It serves on the app-test stand-in's 127.0.0.1 port: getSurveySection answers a pack's
 * section with its questions (put in from the console: static com.callalin.standin.SurveyServer
 * running, then addSection PACK_ID JSON), makeUserUploadS3Image stores an answer's image (Base64
 * "data") and answers its upload id, completeSurveySection keeps the answers it is sent, and
 * getSurveyPackCompletion answers the player's progress in a pack from the sections it completed.
 * Requests name their player by the "user-code" header.
 */
package com.callalin.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Survey server stand-in: sections by pack, uploaded answer images, completed sections. */
public class SurveyServer {
    private static SurveyServer running;

    private final Map<String, List<JsonObject>> sections = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> records = new LinkedHashMap<>();
    /** The section indexes each player completed, by player and pack ("USER PACK"). */
    private final Map<String, Set<Integer>> completed = new LinkedHashMap<>();

    /** Serves its calls on the given server. */
    public static SurveyServer attach(HttpServer http) {
        SurveyServer s = new SurveyServer();
        for (String name : new String[] {"getSurveySection", "makeUserUploadS3Image", "completeSurveySection", "getSurveyPackCompletion"})
            http.createContext("/" + name, ex -> s.handle(ex, name));
        running = s;
        return s;
    }

    /** The one attached last. */
    public static SurveyServer running() {
        return running;
    }

    /** Appends a section (KmmSurveySection JSON with its "questions") to the pack; answers its index. */
    public synchronized int addSection(String packId, String json) {
        JsonObject section = JsonParser.parseString(json).getAsJsonObject();
        List<JsonObject> list = sections.computeIfAbsent(packId, k -> new ArrayList<>());
        if (!section.has("objectId"))
            section.addProperty("objectId", packId + "-s" + (list.size() + 1));
        list.add(section);
        return list.size() - 1;
    }

    /** What was received of one kind (upload, completion), oldest first. */
    public synchronized List<String> received(String kind) {
        List<String> out = new ArrayList<>();
        for (JsonObject o : records.getOrDefault(kind, new ArrayList<>()))
            out.add(o.toString());
        return out;
    }

    /** The bytes an upload stored; null when there is none of that id. */
    public synchronized byte[] image(String objectId) {
        return images.get(objectId);
    }

    private void keep(String kind, JsonObject o) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(o);
        System.out.println("survey server: " + kind + " " + o);
    }

    private void handle(HttpExchange ex, String name) throws IOException {
        int status = 200;
        String answer;
        try {
            String user = ex.getRequestHeaders().getFirst("user-code");
            if (user == null)
                throw new SecurityException("no user code");
            JsonObject params = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (this) {
                answer = api(name, params, user);
            }
        } catch (SecurityException e) {
            status = 401;
            answer = error(e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = error(String.valueOf(e.getMessage()));
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String api(String name, JsonObject params, String user) {
        switch (name) {
            case "getSurveySection": {
                String pack = required(params, "surveyPackId");
                int index = params.has("sectionIndex") ? params.get("sectionIndex").getAsInt() : 0;
                List<JsonObject> list = sections.getOrDefault(pack, new ArrayList<>());
                if (index < 0 || index >= list.size())
                    throw new IllegalArgumentException("no section " + index + " in pack " + pack);
                JsonObject result = new JsonObject();
                result.add("result", list.get(index));
                return result.toString();
            }
            case "makeUserUploadS3Image": {
                byte[] data = Base64.getDecoder().decode(required(params, "data"));
                String id = "img" + (images.size() + 1);
                images.put(id, data);
                JsonObject upload = new JsonObject();
                upload.addProperty("objectId", id);
                upload.add("surveyId", params.get("surveyId"));
                upload.add("order", params.get("order"));
                JsonObject record = upload.deepCopy();
                record.addProperty("size", data.length);
                keep("upload", record);
                return upload.toString();
            }
            case "completeSurveySection": {
                String pack = required(params, "surveyPackId");
                if (!params.has("answers") || !params.get("answers").isJsonArray())
                    throw new IllegalArgumentException("missing answers");
                keep("completion", params);
                completed.computeIfAbsent(user + " " + pack, k -> new TreeSet<>())
                        .add(params.has("sectionIndex") ? params.get("sectionIndex").getAsInt() : 0);
                JsonObject result = new JsonObject();
                JsonObject done = new JsonObject();
                done.addProperty("answered", ((JsonArray) params.get("answers")).size());
                result.add("result", done);
                return result.toString();
            }
            case "getSurveyPackCompletion": {
                // the participant is the player of the request's user code
                String pack = required(params, "surveyPackId");
                required(params, "participantId");
                Set<Integer> done = completed.get(user + " " + pack);
                if (done == null)
                    return "null";
                JsonObject progress = new JsonObject();
                progress.addProperty("objectId", user + "-" + pack);
                List<JsonObject> list = sections.getOrDefault(pack, new ArrayList<>());
                for (int i = 0; i < list.size(); i++)
                    if (!done.contains(i)) {
                        progress.addProperty("isFinished", false);
                        progress.addProperty("nextSectionId", list.get(i).get("objectId").getAsString());
                        return progress.toString();
                    }
                progress.addProperty("isFinished", true);
                return progress.toString();
            }
            default:
                throw new IllegalArgumentException("unknown API " + name);
        }
    }

    private static String required(JsonObject params, String key) {
        if (!params.has(key) || params.get(key).isJsonNull())
            throw new IllegalArgumentException("missing " + key);
        return params.get(key).getAsString();
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }
}
