/*
 * Stand-in for the patch API and CDN that com.callalin.pub.bar.NXPatcher talks to (the real ones
 * can't be had). It listens on 127.0.0.1 only and serves one folder of real files:
 *
 *   server.properties  latest_build, minimum_build, patch_version, eve_version, [app_id]
 *   sdk_config.json    the SDK config, served as it is
 *   files/GROUP/...    the files of each patch group; files/nxpatch_eve is the eve group
 *   obb/main.N/...     what writeObb zips into the app's OBB folder as main.N.PACKAGE.obb
 *
 * Every answer is computed from the folder at the time of the request (MD5 hashes and sizes of
 * the files), so a file changed on disk is seen at the next request. The JSON is what
 * NXPatcherVersion, NXPatcherPatch and NXPatcherFile read; errors are {"error": {"code", "message"}}
 * with 400 (server codes 90001 wrong format, 90104 unregistered build version), 403 (unknown app)
 * or 404.
 */
package com.callalin.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Patch server stand-in: version check, patch data and the files themselves, from one folder. */
public class PatchServer {
    private static final String EVE_GROUP = "nxpatch_eve";

    private final HttpServer server;
    private final File folder;

    private PatchServer(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    /** Starts on 127.0.0.1 at the given port (0 takes any free one), serving the folder. */
    public static PatchServer start(int port, File folder) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        PatchServer s = new PatchServer(http, folder.getAbsoluteFile());
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The patch API's base URL, the app's com.callalin.pub.bar.PatchServerUrl. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Zips each obb/main.N folder into dir as main.N.PACKAGE.obb, as a store installs it. */
    public void writeObb(File dir, String packageName) throws IOException {
        File[] obbs = new File(folder, "obb").listFiles(File::isDirectory);
        if (obbs == null)
            return;
        dir.mkdirs();
        for (File obb : obbs) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, obb.getName() + "." + packageName + ".obb")))) {
                java.util.Set<String> dirs = new java.util.HashSet<>();
                for (String path : list(obb).keySet()) {
                    // each folder as its own entry, before its files, as zip tools write it
                    for (int i = path.indexOf('/'); i > 0; i = path.indexOf('/', i + 1))
                        if (dirs.add(path.substring(0, i + 1))) {
                            zip.putNextEntry(new ZipEntry(path.substring(0, i + 1)));
                            zip.closeEntry();
                        }
                    zip.putNextEntry(new ZipEntry(path));
                    zip.write(Files.readAllBytes(new File(obb, path).toPath()));
                    zip.closeEntry();
                }
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            Properties props = new Properties();
            File propsFile = new File(folder, "server.properties");
            if (propsFile.exists())
                try (InputStream in = new FileInputStream(propsFile)) {
                    props.load(in);
                }
            if (path.startsWith("/files/")) {
                sendFile(ex, path.substring("/files/".length()));
                return;
            }
            switch (path) {
                case "/sdk/config":
                    File config = new File(folder, "sdk_config.json");
                    if (!config.exists())
                        send(ex, 404, error(404, "no sdk config"));
                    else
                        send(ex, 200, JsonParser.parseString(Files.readString(config.toPath())).getAsJsonObject());
                    return;
                case "/version/check":
                    versionCheck(ex, props, body);
                    return;
                case "/version/static":
                    JsonObject build = new JsonObject();
                    build.add("build", build(props));
                    send(ex, 200, build);
                    return;
                case "/version/group":
                    JsonObject patch = new JsonObject();
                    patch.add("patch", patch(props));
                    send(ex, 200, patch);
                    return;
                case "/patch/data":
                    JsonObject groups = new JsonObject();
                    File[] dirs = new File(folder, "files").listFiles(File::isDirectory);
                    for (File dir : dirs == null ? new File[0] : dirs)
                        if (!dir.getName().equals(EVE_GROUP))
                            groups.add(dir.getName(), fileList(dir));
                    JsonObject data = new JsonObject();
                    data.add("groups", groups);
                    send(ex, 200, data);
                    return;
                case "/patch/eve":
                    File eve = new File(folder, "files/" + EVE_GROUP);
                    if (!eve.isDirectory()) {
                        send(ex, 404, error(404, "no eve resources"));
                        return;
                    }
                    JsonObject eveData = new JsonObject();
                    eveData.addProperty("version", Integer.parseInt(props.getProperty("eve_version", "0")));
                    eveData.add("files", fileList(eve));
                    send(ex, 200, eveData);
                    return;
                default:
                    send(ex, 404, error(404, "no such API " + path));
            }
        } catch (Exception e) {
            send(ex, 500, error(500, e.toString()));
        }
    }

    /** POST {app_id, build_number, ...}: the build numbers and the patch, or the error that fits. */
    private void versionCheck(HttpExchange ex, Properties props, byte[] body) throws IOException {
        JsonObject request;
        try {
            request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            send(ex, 400, error(90001, "wrong format"));
            return;
        }
        if (!"POST".equals(ex.getRequestMethod()) || !request.has("app_id") || !request.has("build_number")) {
            send(ex, 400, error(90001, "wrong format"));
            return;
        }
        String appId = props.getProperty("app_id");
        if (appId != null && !appId.equals(request.get("app_id").getAsString())) {
            send(ex, 403, error(90003, "unknown app " + request.get("app_id").getAsString()));
            return;
        }
        if (request.get("build_number").getAsInt() > Integer.parseInt(props.getProperty("latest_build", "0"))) {
            send(ex, 400, error(90104, "unregistered build version"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("build", build(props));
        answer.add("patch", patch(props));
        send(ex, 200, answer);
    }

    private static JsonObject build(Properties props) {
        JsonObject build = new JsonObject();
        build.addProperty("latest", Integer.parseInt(props.getProperty("latest_build", "0")));
        build.addProperty("minimum", Integer.parseInt(props.getProperty("minimum_build", "0")));
        return build;
    }

    private JsonObject patch(Properties props) {
        JsonObject patch = new JsonObject();
        patch.addProperty("version", Integer.parseInt(props.getProperty("patch_version", "0")));
        patch.addProperty("base_url", url() + "files/");
        patch.addProperty("data_url", url() + "patch/data");
        patch.addProperty("eve_url", url() + "patch/eve");
        return patch;
    }

    /** {PATH: {"hash": MD5, "size": N}} of every file under the group folder. */
    private static JsonObject fileList(File dir) throws Exception {
        JsonObject files = new JsonObject();
        for (String path : list(dir).keySet()) {
            File f = new File(dir, path);
            JsonObject file = new JsonObject();
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())))
                hex.append(String.format("%02x", b));
            file.addProperty("hash", hex.toString());
            file.addProperty("size", f.length());
            files.add(path, file);
        }
        return files;
    }

    /** Relative paths of the files under dir, sorted. */
    private static TreeMap<String, File> list(File dir) {
        TreeMap<String, File> out = new TreeMap<>();
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory())
                list(child).forEach((p, f) -> out.put(child.getName() + "/" + p, f));
            else
                out.put(child.getName(), child);
        }
        return out;
    }

    /** GET of a file under files/, whole or from a "Range: bytes=N-" offset. */
    private void sendFile(HttpExchange ex, String relative) throws IOException {
        File root = new File(folder, "files").getCanonicalFile();
        File f = new File(root, relative).getCanonicalFile();
        if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
            send(ex, 404, error(404, "no file " + relative));
            return;
        }
        long length = f.length();
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-"))
            from = Long.parseLong(range.substring(6, range.length() - 1));
        if (from >= length && from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
            ex.sendResponseHeaders(416, -1);
            ex.close();
            return;
        }
        if (from > 0)
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        ex.sendResponseHeaders(from > 0 ? 206 : 200, length - from == 0 ? -1 : length - from);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream os = ex.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1)
                os.write(buffer, 0, read);
        }
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
