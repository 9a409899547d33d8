/*
 * Stand-in for the crash-report server that NeoCrashWebRequest uploads to (the real one can't be
 * had). It listens on 127.0.0.1 only and takes POSTs to <base>neocrash, neofatalcrash,
 * neoanrcrash (JSON bodies) and neodumpcrash (a multipart body with a "dumpFile" part). Each report
 * is stored as it came, request line, Content-Type and body bytes, in one file of a folder under
 * the system temp dir; the answer is 200 with the report's number. A JSON body that does not
 * parse, or a dump post without a multipart boundary or a dumpFile part, is refused with 400.
 */
package com.callalin.standin;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Crash-report server stand-in: stores every report it receives, one file each. */
public class CrashReportServer {
    private final HttpServer server;
    private final File folder;
    private final List<File> reports = new ArrayList<>();

    private CrashReportServer(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    /** Starts on 127.0.0.1 at the given port; 0 takes any free one. */
    public static CrashReportServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        CrashReportServer s = new CrashReportServer(http, Files.createTempDirectory("crash-reports").toFile());
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL that SetGameLogProxy / ConfigReportURL take. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The stored report files, oldest first. */
    public synchronized List<File> reports() {
        return new ArrayList<>(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String kind = path.substring(path.lastIndexOf('/') + 1);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);

        int status = 200;
        if (!"POST".equals(ex.getRequestMethod())) {
            status = 405;
        } else if (kind.equals("neodumpcrash")) {
            if (type == null || !type.startsWith("multipart/form-data; boundary=")
                    || !text.contains("name=\"dumpFile\"")) {
                status = 400;
            }
        } else if (kind.equals("neocrash") || kind.equals("neofatalcrash") || kind.equals("neoanrcrash")) {
            try {
                JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                status = 400;
            }
        } else {
            status = 404;
        }

        String answer;
        if (status == 200) {
            answer = Integer.toString(store(kind, ex.getRequestMethod() + " " + path, type, body));
        } else {
            answer = "refused";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized int store(String kind, String requestLine, String type, byte[] body) throws IOException {
        int number = reports.size() + 1;
        File f = new File(folder, number + "-" + kind + ".txt");
        try (OutputStream os = Files.newOutputStream(f.toPath())) {
            os.write((requestLine + "\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            os.write(body);
        }
        reports.add(f);
        System.out.println("CrashReportServer stored " + f);
        return number;
    }
}
