/*
 * Stand-in for the Toy side of the app-test server (io.lorralor KmmTOYManager, the rolling
 * uploaders and quick feedback), which can't be had, together with the upload storage its upload
 * URLs point to. It serves under <app-test server URL>/toy on the app-test stand-in's 127.0.0.1
 * port: the game's SDK is inited with that URL (KmmIdentityManager.initToyModuleWith). Requests
 * name their player by the "user-code" (NP token) and "nexon-member-sn" headers; one without a
 * user code is refused. It keeps the commands put in from the
 * console (static com.callalin.standin.ToyServer running, then addCommand JSON), answers a login
 * with them, keeps skipped-command reports, issues upload URLs, stores each PUT's bytes and answers
 * their MD5 as ETag, and takes a "complete" only when every ETag matches what it stored.
 */
package com.callalin.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Toy server stand-in: commands, skipped reports, upload URLs, stored uploads and completions. */
public class ToyServer {
    private static final String PREFIX = "/toy";
    private static ToyServer running;

    private final HttpServer server;
    private final List<JsonObject> commands = new ArrayList<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> records = new LinkedHashMap<>();
    private int uploadIds;

    private ToyServer(HttpServer server) {
        this.server = server;
    }

    /** Serves under /toy on the given server. */
    public static ToyServer attach(HttpServer http) {
        ToyServer s = new ToyServer(http);
        http.createContext(PREFIX + "/", s::handle);
        running = s;
        return s;
    }

    /** The one attached last. */
    public static ToyServer running() {
        return running;
    }

    /** The URL the SDK's Toy init takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    /** Adds a command (KmmCommand JSON) that every later login answers; the stored one is returned. */
    public synchronized String addCommand(String json) {
        JsonObject command = JsonParser.parseString(json).getAsJsonObject();
        if (!command.has("commandID"))
            command.addProperty("commandID", "c" + (commands.size() + 1));
        commands.add(command);
        return command.toString();
    }

    /** What was received of one kind (login, skipped, uploadUrls, upload, complete, quickFeedback), oldest first. */
    public synchronized List<String> received(String kind) {
        List<String> out = new ArrayList<>();
        for (JsonObject o : records.getOrDefault(kind, new ArrayList<>()))
            out.add(o.toString());
        return out;
    }

    /** The bytes stored under an upload key, null when none came. */
    public synchronized byte[] upload(String key) {
        return uploads.get(key);
    }

    private void keep(String kind, JsonObject o) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(o);
        System.out.println("toy server: " + kind + " " + o);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        String etag = null;
        try {
            String path = ex.getRequestURI().getPath().substring(PREFIX.length());
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                if (path.startsWith("/upload/")) {
                    if (!ex.getRequestMethod().equals("PUT"))
                        throw new IllegalArgumentException("upload takes PUT");
                    etag = store(path.substring(8), body);
                    answer = "";
                } else {
                    answer = api(path, ex, body);
                }
            }
        } catch (SecurityException e) {
            status = 401;
            answer = error(e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = error(e.getMessage());
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        if (etag != null)
            ex.getResponseHeaders().set("ETag", etag);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }

    private String store(String key, byte[] body) {
        if (!key.matches("[A-Za-z0-9_./-]+") || key.contains(".."))
            throw new IllegalArgumentException("bad upload key " + key);
        uploads.put(key, body);
        String etag = "\"" + md5(body) + "\"";
        JsonObject record = new JsonObject();
        record.addProperty("key", key);
        record.addProperty("size", body.length);
        record.addProperty("etag", etag);
        keep("upload", record);
        return etag;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String api(String path, HttpExchange ex, byte[] body) {
        JsonObject params = body.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String token = ex.getRequestHeaders().getFirst("user-code");
        if (token == null || token.isEmpty())
            throw new SecurityException("no user code");
        params.addProperty("player", ex.getRequestHeaders().getFirst("nexon-member-sn"));
        if (path.equals("/login")) {
            keep("login", params);
            JsonArray out = new JsonArray();
            for (JsonObject c : commands)
                out.add(c);
            return out.toString();
        }
        switch (path) {
            case "/reportSkippedCommand":
                keep("skipped", params);
                return "{}";
            case "/screenCapture/getUploadUrls":
            case "/alwaysOnRecording/getUploadUrls": {
                keep("uploadUrls", params);
                JsonArray out = new JsonArray();
                for (JsonElement file : params.getAsJsonArray("fileList"))
                    out.add(uploadUrl(params.get("commandID").getAsString() + "/" + file.getAsString()));
                return out.toString();
            }
            case "/quickFeedbackUploadUrls": {
                keep("uploadUrls", params);
                JsonArray out = new JsonArray();
                for (int i = 0; i < params.get("fileCount").getAsInt(); i++)
                    out.add(uploadUrl("feedback/" + params.get("feedbackId").getAsString() + "/" + i));
                return out.toString();
            }
            case "/screenCapture/complete":
            case "/alwaysOnRecording/complete":
                checkUploads(params);
                keep("complete", params);
                return "{}";
            case "/quickFeedback":
                checkUploads(params);
                keep("quickFeedback", params);
                return "{}";
            default:
                throw new IllegalArgumentException("unknown API " + path);
        }
    }

    private JsonObject uploadUrl(String key) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url() + "/upload/" + key);
        o.addProperty("uploadId", "u" + (++uploadIds));
        o.addProperty("key", key);
        return o;
    }

    /** Every listed upload must have come, with the ETag its bytes give. */
    private void checkUploads(JsonObject params) {
        for (JsonElement e : params.getAsJsonArray("uploadInfoList")) {
            JsonObject info = e.getAsJsonObject();
            String key = info.get("key").getAsString();
            byte[] data = uploads.get(key);
            if (data == null)
                throw new IllegalArgumentException("no upload " + key);
            if (!info.get("etag").getAsString().equals("\"" + md5(data) + "\""))
                throw new IllegalArgumentException("ETag mismatch for " + key);
        }
    }
}
