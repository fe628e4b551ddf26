// Stands in for the app's own API server (which cannot be had here): HTTP, the reply envelope,
// sessions, multipart uploads and the files they store.
package geegserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local API server for the app, bound to 127.0.0.1. Commands are POSTed as JSON to
 * base + command; the reply is {"status_code":0, ...reply keys} or {"status_code":100,"message"}.
 * Upload URLs handed out by the server take multipart/form-data; stored files are served by GET
 * under base + "files/". GET base + "mail" lists the mails the server sent, GET base + "logs" the
 * logs it received. Under base + "linkedin/" the same HTTP server runs the LinkedIn sign-in
 * stand-in (LinkedIn.java).
 */
public class ApiServer {

    /** One command: reads the call and returns the reply keys (null for none). */
    interface Command {
        JSONObject run(Call call) throws JSONException;
    }

    /** Ends a command with status_code 100 and this message, shown to the user. */
    static class ApiError extends RuntimeException {
        ApiError(String message) {
            super(message);
        }
    }

    /** One part of a multipart body. */
    static class Part {
        String name, filename, type;
        byte[] data;
    }

    /** The request of one command, with the caller when the session is valid. */
    static class Call {
        final JSONObject body;
        final Store.User user;

        Call(JSONObject body, Store.User user) {
            this.body = body;
            this.user = user;
        }

        /** The value as a string, or null when missing, null or empty. */
        String str(String key) {
            if (body.isNull(key)) return null;
            String s = body.optString(key).trim();
            return s.isEmpty() ? null : s;
        }

        String need(String key, String message) {
            String s = str(key);
            if (s == null) throw new ApiError(message);
            return s;
        }

        int num(String key, int fallback) {
            return body.optInt(key, fallback);
        }

        boolean flag(String key) {
            return body.optBoolean(key, false);
        }
    }

    final Store store = new Store();
    private final Map<String, Command> commands = new HashMap<>();
    private final Set<String> withoutSession = new HashSet<>();
    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "geeg-api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext(LinkedIn.PATH, new LinkedIn(base + LinkedIn.PATH.substring(1))::handle);
        Accounts.register(this);
        Ads.register(this);
        Applications.register(this);
        Candidates.register(this);
        Messages.register(this);
        Credit.register(this);
        Seed.load(this);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static ApiServer start(int port) {
        try {
            ApiServer server = new ApiServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:PORT/", the value for the system property geeg.api_url. */
    public String baseUrl() {
        return base;
    }

    /** The LinkedIn sign-in stand-in, the value for the system property geeg.linkedin_url. */
    public String linkedInUrl() {
        return base + LinkedIn.PATH.substring(1);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    void command(String name, Command command) {
        commands.put(name, command);
    }

    /** A command that answers without a session (registration, login and the like). */
    void open(String name, Command command) {
        commands.put(name, command);
        withoutSession.add(name);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getRequestMethod().equals("GET")) {
                get(ex, path);
                return;
            }
            JSONObject reply;
            synchronized (store) {
                reply = post(ex, path, body);
            }
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void get(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("cv/")) {
            // The page the mailed CV link opens: a form that posts the file back to the same link.
            send(ex, 200, "text/html; charset=utf-8", ("<html><body><form method=\"post\" enctype=\"multipart/form-data\">"
                    + "<input type=\"file\" name=\"cv\"><input type=\"submit\" value=\"Upload\"></form></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        Store.StoredFile file;
        String list = null;
        synchronized (store) {
            file = path.startsWith("files/") ? store.files.get(path.substring(6)) : null;
            if (path.equals("mail")) list = new JSONArray(store.outbox).toString();
            if (path.equals("logs")) list = new JSONArray(store.logs).toString();
        }
        if (list != null) {
            send(ex, 200, "application/json; charset=utf-8", list.getBytes(StandardCharsets.UTF_8));
        } else if (file != null) {
            send(ex, 200, file.type, file.data);
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject post(HttpExchange ex, String path, byte[] body) throws JSONException {
        try {
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (path.startsWith("upload/") || path.startsWith("cv/")) {
                return ok(upload(path, multipart(contentType, body)));
            }
            Command command = commands.get(path);
            if (command == null) throw new ApiError("Unknown command: " + path);
            String text = new String(body, StandardCharsets.UTF_8).trim();
            JSONObject request = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Store.User user = store.users.get(store.sessions.get(request.optString("session_id", null)));
            if (user == null && !withoutSession.contains(path)) {
                throw new ApiError("Your session has expired. Please log in again.");
            }
            return ok(command.run(new Call(request, user)));
        } catch (ApiError e) {
            return new JSONObject().put("status_code", 100).put("message", e.getMessage());
        } catch (JSONException e) {
            return new JSONObject().put("status_code", 100).put("message", "The request could not be read: " + e.getMessage());
        }
    }

    private JSONObject upload(String path, Map<String, Part> parts) throws JSONException {
        String token = path.substring(path.indexOf('/') + 1);
        Store.Upload upload = store.uploads.get(token);
        if (upload == null) throw new ApiError("This upload link is not valid.");
        JSONObject reply;
        switch (upload.kind) {
            case "logo": reply = Ads.uploadLogo(this, upload.user, parts); break;
            case "question": reply = Ads.uploadQuestionVideo(this, upload.user, parts); break;
            case "answer": reply = Applications.uploadAnswer(this, upload.user, parts); break;
            default: reply = Applications.uploadResume(this, upload.user, parts); break;
        }
        store.uploads.remove(token);
        return reply;
    }

    private static JSONObject ok(JSONObject reply) throws JSONException {
        JSONObject result = reply == null ? new JSONObject() : reply;
        return result.put("status_code", 0);
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    // ---- sessions, uploads, files ----

    String newSession(Store.User user) {
        String id = UUID.randomUUID().toString();
        store.sessions.put(id, user.id);
        return id;
    }

    /** A one-time upload URL of this kind for the user. */
    String uploadUrl(String kind, Store.User user) {
        Store.Upload upload = new Store.Upload();
        upload.kind = kind;
        upload.user = user;
        String token = UUID.randomUUID().toString().replace("-", "");
        store.uploads.put(token, upload);
        return base + (kind.equals("cv") ? "cv/" : "upload/") + token;
    }

    /** Stores the bytes and returns the URL that serves them. */
    String storeFile(byte[] data, String type, String extension) {
        String name = UUID.randomUUID().toString().replace("-", "") + extension;
        store.files.put(name, new Store.StoredFile(data, type));
        return base + "files/" + name;
    }

    void deleteFile(String url) {
        if (url != null && url.startsWith(base + "files/")) store.files.remove(url.substring(base.length() + 6));
    }

    // ---- multipart/form-data ----

    static Map<String, Part> multipart(String contentType, byte[] body) {
        Map<String, Part> parts = new HashMap<>();
        int at = contentType.indexOf("boundary=");
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 2 > body.length || (body[headersStart] == '-' && body[headersStart + 1] == '-')) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (headersEnd < 0 || next < 0) break;
            Part part = new Part();
            for (String line : new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = headerParameter(line, "name");
                    part.filename = headerParameter(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.type = line.substring(13).trim();
                }
            }
            part.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            if (part.name != null) parts.put(part.name, part);
            start = next + 2;
        }
        return parts;
    }

    private static String headerParameter(String line, String name) {
        for (String piece : line.split(";")) {
            String p = piece.trim();
            if (p.startsWith(name + "=")) return p.substring(name.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static String text(Part part) {
        return part == null ? null : new String(part.data, StandardCharsets.UTF_8).trim();
    }

    // ---- lists ----

    /**
     * One page of items, already in list order: the items after the cursor (those the predicate
     * accepts; all of them when there is no cursor), at most page_size of them, with has_more.
     */
    static <T> List<T> page(Call call, List<T> items, Predicate<T> afterCursor, JSONObject reply) throws JSONException {
        int size = Math.max(1, call.num("page_size", 40));
        List<T> result = new ArrayList<>();
        boolean more = false;
        for (T item : items) {
            if (afterCursor != null && !afterCursor.test(item)) continue;
            if (result.size() == size) {
                more = true;
                break;
            }
            result.add(item);
        }
        reply.put("has_more", more);
        return result;
    }

    /** A solid PNG image of one colour, for the seeded pictures. */
    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                raw.write(0);
                for (int x = 0; x < width; x++) {
                    raw.write(rgb >> 16 & 0xff);
                    raw.write(rgb >> 8 & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
            byte[] header = java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height)
                    .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array();
            chunk(out, "IHDR", header);
            chunk(out, "IDAT", compressed.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
