/*
 * Stand-in for Google Drive's REST v2 service (and for the server of the app's update files),
 * which cannot be reached from here. Files live in one folder: <folder>/files/<id>.bin holds the
 * content, <id>.meta the metadata. It answers what DriveFileClient sends: search with the q
 * clauses trashed/title/mimeType/'id' in parents, get, download (alt=media), delete, create folder,
 * multipart create and update, resumable upload (308 with Range, resume). modifiedDate advances
 * on each change. Only the token "local." + the local account (see the sign-in stand-in) is
 * accepted; any other gets 401 authError. GET of any other path serves <folder>/updates/<path>.
 *
 * Run: java stubs/server/drivestandin/DriveStandIn.java <folder> <port>
 * then start the app with -Ddrive.url=http://127.0.0.1:<port> -Dupdates.url=http://127.0.0.1:<port>
 */
package drivestandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveStandIn {
    private final File files;
    private final File updates;
    private final HttpServer server;
    private long lastModified;

    public DriveStandIn(File folder, int port) throws IOException {
        files = new File(folder, "files");
        updates = new File(folder, "updates");
        files.mkdirs();
        new File(files, "sessions").mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, error(500, "backendError", String.valueOf(e)));
            } finally {
                exchange.close();
            }
        });
    }

    public static void main(String[] args) throws IOException {
        DriveStandIn server = new DriveStandIn(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println("Drive stand-in on " + server.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The token the sign-in stand-in issues for the local account. */
    static String validToken() {
        return "local." + System.getProperty("drive.account", "vault.user@localhost");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        if (!path.startsWith("/drive/") && !path.startsWith("/upload/")) {
            File file = new File(updates, path);
            if (method.equals("GET") && file.isFile() && file.getCanonicalPath().startsWith(updates.getCanonicalPath())) {
                send(ex, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        if (!("Bearer " + validToken()).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, error(401, "authError", "Invalid Credentials"));
            return;
        }
        byte[] body = readAll(ex.getRequestBody());
        if (query.containsKey("upload_id")) {
            session(ex, query.get("upload_id"), body);
        } else if (path.equals("/drive/v2/files") && method.equals("GET")) {
            search(ex, query.get("q"));
        } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
            sendJson(ex, 200, write(null, meta(new String(body, StandardCharsets.UTF_8)), null));
        } else if (path.startsWith("/drive/v2/files/")) {
            String id = path.substring("/drive/v2/files/".length());
            Properties meta = load(id);
            if (meta == null) {
                send(ex, 404, error(404, "notFound", "File not found: " + id));
            } else if (method.equals("DELETE")) {
                new File(files, id + ".meta").delete();
                new File(files, id + ".bin").delete();
                send(ex, 204, null);
            } else if ("media".equals(query.get("alt"))) {
                File content = new File(files, id + ".bin");
                // A file with no stored content, such as a folder, downloads here as an empty 200,
                // whereas Drive refuses to download a folder.
                send(ex, 200, content.exists() ? Files.readAllBytes(content.toPath()) : new byte[0]);
            } else {
                sendJson(ex, 200, json(id, meta));
            }
        } else if (path.startsWith("/upload/drive/v2/files")) {
            String id = path.length() > "/upload/drive/v2/files/".length() ? path.substring("/upload/drive/v2/files/".length()) : null;
            if (id != null && load(id) == null) {
                send(ex, 404, error(404, "notFound", "File not found: " + id));
            } else if ("resumable".equals(query.get("uploadType"))) {
                String upload = UUID.randomUUID().toString().replace("-", "");
                Properties session = meta(new String(body, StandardCharsets.UTF_8));
                if (id != null) {
                    session.setProperty("target", id);
                }
                store(new File(files, "sessions/" + upload + ".meta"), session);
                Files.write(new File(files, "sessions/" + upload + ".part").toPath(), new byte[0]);
                ex.getResponseHeaders().set("Location", url() + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + upload);
                send(ex, 200, null);
            } else {
                String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
                List<byte[]> parts = parts(body, boundary.getBytes(StandardCharsets.ISO_8859_1));
                sendJson(ex, 200, write(id, meta(new String(parts.get(0), StandardCharsets.UTF_8)), parts.get(1)));
            }
        } else {
            send(ex, 404, error(404, "notFound", path));
        }
    }

    /** Status query, whole upload, or resume of a resumable session. */
    private void session(HttpExchange ex, String upload, byte[] body) throws IOException {
        File metaFile = new File(files, "sessions/" + upload + ".meta");
        File part = new File(files, "sessions/" + upload + ".part");
        if (!metaFile.exists()) {
            send(ex, 404, error(404, "notFound", "No upload session"));
            return;
        }
        Properties session = new Properties();
        try (InputStream in = Files.newInputStream(metaFile.toPath())) {
            session.load(in);
        }
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        long total = -1;
        if (range != null && range.contains("/") && !range.endsWith("/*")) {
            total = Long.parseLong(range.substring(range.indexOf('/') + 1).trim());
        }
        if (session.getProperty("done") != null) {
            sendJson(ex, 200, json(session.getProperty("done"), load(session.getProperty("done"))));
            return;
        }
        if (body.length == 0 && range != null && range.startsWith("bytes */")) {
            long have = part.length();
            if (total >= 0 && have >= total) {
                finish(ex, session, metaFile, part);
            } else {
                if (have > 0) {
                    ex.getResponseHeaders().set("Range", "bytes=0-" + (have - 1));
                }
                send(ex, 308, null);
            }
            return;
        }
        long start = 0;
        if (range != null && range.startsWith("bytes ") && !range.startsWith("bytes */")) {
            start = Long.parseLong(range.substring(6, range.indexOf('-')).trim());
        }
        byte[] have = Files.readAllBytes(part.toPath());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(have, 0, (int) Math.min(start, have.length));
        joined.write(body);
        Files.write(part.toPath(), joined.toByteArray());
        if (total < 0 || part.length() >= total) {
            finish(ex, session, metaFile, part);
        } else {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (part.length() - 1));
            send(ex, 308, null);
        }
    }

    private void finish(HttpExchange ex, Properties session, File metaFile, File part) throws IOException {
        String id = write(session.getProperty("target"), session, Files.readAllBytes(part.toPath()));
        session.setProperty("done", idOf(id));
        store(metaFile, session);
        part.delete();
        sendJson(ex, 200, id);
    }

    private static String idOf(String json) {
        Matcher m = Pattern.compile("\"id\":\"([^\"]*)\"").matcher(json);
        m.find();
        return m.group(1);
    }

    /** Creates (id null) or updates a file; returns its JSON. */
    private String write(String id, Properties changes, byte[] content) throws IOException {
        Properties meta = id == null ? new Properties() : load(id);
        String now = rfc3339(nextModified());
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            meta.setProperty("createdDate", now);
            meta.setProperty("mimeType", "application/octet-stream");
            // The parent is stored and returned as the literal alias root; Drive accepts that
            // alias but reports the root folder's real id in parents.
            meta.setProperty("parents", "root");
        }
        for (String key : changes.stringPropertyNames()) {
            // Only title, mimeType and parents are kept from the request metadata; Drive also
            // stores other fields, such as description, which are dropped here.
            if (key.equals("title") || key.equals("mimeType") || key.equals("parents")) {
                meta.setProperty(key, changes.getProperty(key));
            }
        }
        meta.setProperty("modifiedDate", now);
        if (content != null) {
            Files.write(new File(files, id + ".bin").toPath(), content);
        }
        meta.setProperty("fileSize", String.valueOf(new File(files, id + ".bin").length()));
        store(new File(files, id + ".meta"), meta);
        return json(id, meta);
    }

    private void search(HttpExchange ex, String q) throws IOException {
        List<String> found = new ArrayList<>();
        File[] metas = files.listFiles((dir, name) -> name.endsWith(".meta"));
        for (File f : metas == null ? new File[0] : metas) {
            String id = f.getName().substring(0, f.getName().length() - 5);
            Properties meta = load(id);
            if (matches(meta, q == null ? "" : q)) {
                found.add(json(id, meta));
            }
        }
        // Every match comes back in one list with no nextPageToken, whereas Drive pages its
        // results, so a client that loops over pages stops after this one.
        sendJson(ex, 200, "{\"kind\":\"drive#fileList\",\"items\":[" + String.join(",", found) + "]}");
    }

    private static boolean matches(Properties meta, String q) {
        for (String clause : q.split(" and ")) {
            clause = clause.trim();
            if (clause.isEmpty() || clause.equals("trashed != true")) {
                continue;
            }
            Matcher eq = Pattern.compile("(title|mimeType) = '((?:[^'\\\\]|\\\\.)*)'").matcher(clause);
            Matcher in = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)' in parents").matcher(clause);
            if (eq.matches()) {
                if (!unescape(eq.group(2)).equals(meta.getProperty(eq.group(1)))) {
                    return false;
                }
            } else if (in.matches()) {
                if (!List.of(meta.getProperty("parents", "").split(",")).contains(unescape(in.group(1)))) {
                    return false;
                }
            } else {
                // A clause in any other form, for example one using or, contains or not, counts as
                // a mismatch and so empties the result, whereas Drive evaluates such clauses.
                return false;
            }
        }
        return true;
    }

    private static String unescape(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    /** title, mimeType and parents (strings or {"id": ...}) of a JSON metadata body. */
    private static Properties meta(String json) {
        Properties meta = new Properties();
        Matcher title = Pattern.compile("\"title\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (title.find()) {
            meta.setProperty("title", unescape(title.group(1)));
        }
        Matcher type = Pattern.compile("\"mimeType\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (type.find()) {
            meta.setProperty("mimeType", unescape(type.group(1)));
        }
        Matcher parents = Pattern.compile("\"parents\"\\s*:\\s*\\[(.*?)\\]").matcher(json);
        if (parents.find()) {
            List<String> ids = new ArrayList<>();
            Matcher id = Pattern.compile("(?:\\{\\s*\"id\"\\s*:\\s*)?\"([^\"]*)\"").matcher(parents.group(1));
            while (id.find()) {
                ids.add(id.group(1));
            }
            meta.setProperty("parents", String.join(",", ids));
        }
        return meta;
    }

    /**
     * Only these fields are returned; Drive's file resource also carries others, such as
     * md5Checksum, labels and downloadUrl, which a client reading them gets no value for here.
     */
    private static String json(String id, Properties meta) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("kind", "drive#file");
        fields.put("id", id);
        fields.put("title", meta.getProperty("title", ""));
        fields.put("mimeType", meta.getProperty("mimeType", "application/octet-stream"));
        fields.put("createdDate", meta.getProperty("createdDate"));
        fields.put("modifiedDate", meta.getProperty("modifiedDate"));
        fields.put("fileSize", meta.getProperty("fileSize", "0"));
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            out.append('"').append(e.getKey()).append("\":\"").append(escape(e.getValue())).append("\",");
        }
        out.append("\"parents\":[");
        String[] parents = meta.getProperty("parents", "").split(",");
        for (int i = 0; i < parents.length; i++) {
            out.append(i > 0 ? "," : "").append("{\"id\":\"").append(escape(parents[i])).append("\"}");
        }
        return out.append("]}").toString();
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private long nextModified() {
        lastModified = Math.max(System.currentTimeMillis(), lastModified + 1);
        return lastModified;
    }

    private static String rfc3339(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private Properties load(String id) throws IOException {
        if (!id.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        File file = new File(files, id + ".meta");
        if (!file.exists()) {
            return null;
        }
        Properties meta = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            meta.load(in);
        }
        return meta;
    }

    private static void store(File file, Properties meta) throws IOException {
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            meta.store(out, null);
        }
    }

    private static List<byte[]> parts(byte[] body, byte[] boundary) {
        List<byte[]> parts = new ArrayList<>();
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 4;
            int next = indexOf(body, boundary, headersEnd);
            int end = next - 2; // the CRLF before the next boundary
            byte[] part = new byte[Math.max(0, end - headersEnd)];
            System.arraycopy(body, headersEnd, part, 0, part.length);
            parts.add(part);
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // A + in the query stays a literal plus here, while Google's servers read it as a
            // space, so a q with + between its words matches nothing in this stub.
            params.put(key, URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static byte[] error(int code, String reason, String message) {
        return ("{\"error\":{\"errors\":[{\"domain\":\"global\",\"reason\":\"" + reason + "\",\"message\":\""
                + escape(message) + "\"}],\"code\":" + code + ",\"message\":\"" + escape(message) + "\"}}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
