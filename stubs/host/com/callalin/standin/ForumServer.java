/*
 * Stand-in for the forum part of the app-test server of the test-and-survey SDK (io.lorralor),
 * which can't be had. AppTestServer hands it every request under <base>/forum/: POST NAME with a
 * JSON body (bare JSON answers, refusals 4xx {"error":"..."}), POST upload with a file's bytes,
 * GET media/ID for an uploaded file. Requests name their user by the "user-code" header. It keeps
 * sections, posts with their media and comments, and forum profiles, in memory. Sections are put
 * in from the console: static com.callalin.standin.ForumServer running, then addSection on it.
 */
package com.callalin.standin;

import static com.callalin.standin.AppTestServer.required;
import static com.callalin.standin.AppTestServer.str;
import static com.callalin.standin.AppTestServer.userCode;

import com.callalin.standin.AppTestServer.Refusal;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Forum stand-in: sections, posts, comments, media and profiles. */
public class ForumServer {
    private static ForumServer running;

    private final String base;
    private final List<JsonObject> sections = new ArrayList<>();
    private final Map<String, JsonObject> posts = new LinkedHashMap<>();
    private final Map<String, JsonObject> profiles = new LinkedHashMap<>();
    private final Map<String, byte[]> media = new LinkedHashMap<>();
    private int ids;

    ForumServer(String base) {
        this.base = base;
        running = this;
    }

    /** The forum of the app-test server started last. */
    public static ForumServer running() {
        return running;
    }

    /** Adds a section; the stored section is returned. */
    public synchronized String addSection(String title, String description) {
        JsonObject s = new JsonObject();
        s.addProperty("objectId", "s" + (++ids));
        s.addProperty("title", title);
        s.addProperty("sectionDescription", description);
        s.addProperty("createdAt", now());
        sections.add(s);
        return s.toString();
    }

    /** The posts kept, newest first, with their comments. */
    public synchronized List<String> posts() {
        List<String> out = new ArrayList<>();
        for (JsonElement p : postsOf(null))
            out.add(p.toString());
        return out;
    }

    void handle(HttpExchange ex, String name) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json";
        try {
            synchronized (this) {
                if (name.startsWith("media/")) {
                    out = media.get(name.substring(6));
                    if (out == null)
                        throw new Refusal(404, "no media " + name.substring(6));
                    type = "application/octet-stream";
                } else {
                    String user = userCode(ex);
                    if (user == null)
                        throw new Refusal(401, "no user code");
                    byte[] body = ex.getRequestBody().readAllBytes();
                    out = (name.equals("upload") ? upload(ex, body) : call(name, user, params(body))).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Refusal r) {
            status = r.status;
            out = error(r.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            out = error("bad request: " + e.getMessage());
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject params(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    private String upload(HttpExchange ex, byte[] body) throws Refusal {
        if (body.length == 0)
            throw new Refusal(400, "empty upload");
        String id = "m" + (++ids);
        media.put(id, body);
        JsonObject m = new JsonObject();
        m.addProperty("objectId", id);
        m.addProperty("url", base + "/forum/media/" + id);
        m.addProperty("type", "image");
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("size=")) {
                    JsonArray size = new JsonArray();
                    for (String n : URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8).split(","))
                        size.add(Integer.parseInt(n));
                    m.add("size", size);
                }
            }
        }
        return m.toString();
    }

    private JsonArray postsOf(String sectionId) {
        JsonArray out = new JsonArray();
        List<JsonObject> list = new ArrayList<>(posts.values());
        for (int i = list.size() - 1; i >= 0; i--)
            if (sectionId == null || sectionId.equals(str(list.get(i), "section")))
                out.add(list.get(i));
        return out;
    }

    private JsonObject post(JsonObject params) throws Refusal {
        JsonObject p = posts.get(required(params, "postId"));
        if (p == null)
            throw new Refusal(404, "no post " + str(params, "postId"));
        return p;
    }

    private static void mine(JsonObject o, String user) throws Refusal {
        if (!user.equals(str(o, "user")))
            throw new Refusal(403, "not yours");
    }

    /** The writer: the participant the request names, or the user's forum profile. */
    private JsonObject writer(JsonObject params, String user) {
        JsonElement p = params.get("participant");
        if (p != null && p.isJsonObject())
            return p.getAsJsonObject();
        return profiles.get(user);
    }

    private JsonObject comment(String commentId) throws Refusal {
        for (JsonObject p : posts.values())
            for (JsonElement c : p.getAsJsonArray("comments"))
                if (commentId.equals(str(c.getAsJsonObject(), "objectId")))
                    return c.getAsJsonObject();
        throw new Refusal(404, "no comment " + commentId);
    }

    private JsonObject postOfComment(JsonObject comment) {
        return posts.get(str(comment, "post"));
    }

    private String call(String name, String user, JsonObject params) throws Refusal {
        switch (name) {
            case "getSections": {
                JsonArray out = new JsonArray();
                for (JsonObject s : sections) {
                    s.addProperty("postCount", postsOf(str(s, "objectId")).size());
                    out.add(s);
                }
                return out.toString();
            }
            case "getPosts":
                return postsOf(required(params, "sectionId")).toString();
            case "createPost": {
                String section = required(params, "sectionId");
                if (sections.stream().noneMatch(s -> section.equals(str(s, "objectId"))))
                    throw new Refusal(404, "no section " + section);
                JsonObject p = new JsonObject();
                p.addProperty("objectId", "p" + (++ids));
                p.addProperty("createdAt", now());
                p.addProperty("section", section);
                p.addProperty("user", user);
                p.addProperty("postTitle", required(params, "postTitle"));
                p.addProperty("postText", required(params, "postText"));
                p.add("medias", params.has("medias") ? params.get("medias") : new JsonArray());
                p.add("participant", writer(params, user));
                p.add("comments", new JsonArray());
                posts.put(str(p, "objectId"), p);
                System.out.println("app-test server: forum post " + p);
                return p.toString();
            }
            case "updatePost": {
                JsonObject p = post(params);
                mine(p, user);
                p.addProperty("postTitle", required(params, "postTitle"));
                p.addProperty("postText", required(params, "postText"));
                if (params.has("medias"))
                    p.getAsJsonArray("medias").addAll(params.getAsJsonArray("medias"));
                p.addProperty("updatedAt", now());
                return p.toString();
            }
            case "deleteAttachment": {
                JsonObject p = post(params);
                mine(p, user);
                String mediaId = required(params, "mediaId");
                JsonArray kept = new JsonArray();
                for (JsonElement m : p.getAsJsonArray("medias"))
                    if (!mediaId.equals(str(m.getAsJsonObject(), "objectId")))
                        kept.add(m);
                p.add("medias", kept);
                media.remove(mediaId);
                return p.toString();
            }
            case "deletePost": {
                JsonObject p = post(params);
                mine(p, user);
                posts.remove(str(p, "objectId"));
                return p.toString();
            }
            case "createComment": {
                JsonObject p = post(params);
                JsonObject c = new JsonObject();
                c.addProperty("objectId", "c" + (++ids));
                c.addProperty("createdAt", now());
                c.addProperty("post", str(p, "objectId"));
                c.addProperty("user", user);
                c.addProperty("replyTo", str(params, "replyTo"));
                c.addProperty("commentText", required(params, "commentText"));
                c.add("participant", writer(params, user));
                c.add("likedUsers", new JsonArray());
                p.getAsJsonArray("comments").add(c);
                return p.toString();
            }
            case "deleteComment": {
                JsonObject c = comment(required(params, "commentId"));
                mine(c, user);
                c.addProperty("isDeleted", true);
                return postOfComment(c).toString();
            }
            case "likeComment": {
                JsonObject c = comment(required(params, "commentId"));
                String liker = str(params, "userId") != null ? str(params, "userId") : user;
                JsonArray likes = new JsonArray();
                for (JsonElement l : c.getAsJsonArray("likedUsers"))
                    if (!l.getAsString().equals(liker))
                        likes.add(l);
                if (params.has("liked") && params.get("liked").getAsBoolean())
                    likes.add(liker);
                c.add("likedUsers", likes);
                return postOfComment(c).toString();
            }
            case "updateProfile": {
                JsonObject p = writer(params, user);
                p = p == null ? new JsonObject() : p.deepCopy();
                if (str(p, "objectId") == null)
                    p.addProperty("objectId", "fp" + (++ids));
                p.addProperty("forumEmoji", required(params, "forumEmoji"));
                p.addProperty("forumNickName", required(params, "forumNickName"));
                profiles.put(user, p);
                return p.toString();
            }
            default:
                throw new Refusal(404, "unknown forum API " + name);
        }
    }
}
