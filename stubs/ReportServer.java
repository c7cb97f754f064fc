/*
 * Stand-in for the report server that the SDK talks to (not the real service): a small HTTP
 * server on the JDK's own com.sun.net.httpserver, run without a build step:
 *
 *     java stubs/ReportServer.java PORT DIR [GAME_IDS]
 *
 * PORT 0 takes a free port; the chosen one is printed as "listening on PORT". Every request is
 * stored under DIR as NNN_<path>.txt (fields first, then the body or the uploaded file). GAME_IDS
 * is the JSON list of game ids that have touch collection on (default "[]"). Each answer is
 * {"code", "message", "data"}: code 20000 when the request holds what the SDK sends, else 40001.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportServer {
    static final String EVENT_REPORT = "/v1/event/report";
    static Path dir;
    static String gameIds;
    static final AtomicInteger count = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        dir = Files.createDirectories(Path.of(args[1]));
        gameIds = args.length > 2 ? args[2] : "[]";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ReportServer::handle);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> fields = new LinkedHashMap<>();
        String error = null;
        String data = "{}";
        try {
            switch (path) {
                case "/v1/network/probe":
                    data = "{\"IP\":" + quote(ex.getRemoteAddress().getAddress().getHostAddress())
                            + ",\"Pong\":" + System.currentTimeMillis() + "}";
                    break;
                case "/system-time":
                    error = signedJson(text);
                    data = "{\"timestamp\":" + System.currentTimeMillis() / 1000 + "}";
                    break;
                case "/common/config":
                    error = signedJson(text);
                    data = "{\"status\":\"1\",\"value\":" + quote(gameIds) + "}";
                    break;
                case "/report":
                    error = signedJson(text);
                    if (error == null && !(((Map<?, ?>) new Json(text).value()).get("data") instanceof Map)) {
                        error = "no device info";
                    }
                    break;
                case "/report/file":
                    error = multipart(type, body, fields, "ts", "seed", "stream_prefix", "real_time", "signature");
                    if (error == null && !(new Json(fields.get("file")).value() instanceof List)) {
                        error = "the file is not one JSON array";
                    }
                    break;
                case "/report/file/s3":
                    error = multipart(type, body, fields, "ts", "seed", "upload_type", "signature");
                    break;
                case EVENT_REPORT:
                    if (!(new Json(text).value() instanceof List)) error = "the body is not a JSON array";
                    break;
                default:
                    error = "unknown path";
            }
        } catch (RuntimeException e) {
            error = "bad request: " + e.getMessage();
        }
        store(path, ex, fields.isEmpty() ? text : null, fields);
        String answer = "{\"code\":" + (error == null ? 20000 : 40001) + ",\"message\":"
                + quote(error == null ? "success" : error) + ",\"data\":" + data + "}";
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** A JSON object with a non-empty "signature", as RSAUtil.buildSign makes it. */
    static String signedJson(String text) {
        Object value = new Json(text).value();
        if (!(value instanceof Map)) return "the body is not a JSON object";
        Object signature = ((Map<?, ?>) value).get("signature");
        return signature instanceof String && !((String) signature).isBlank() ? null : "no signature";
    }

    /** Reads the multipart form into fields (the file part under "file") and checks the names. */
    static String multipart(String type, byte[] body, Map<String, String> fields, String... names) {
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) return "not a multipart form";
        String boundary = "--" + type.substring(at + 9).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split) continue;
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String content = part.substring(split + 4, part.lastIndexOf("\r\n"));
            fields.put(key, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        for (String n : names) {
            if (fields.getOrDefault(n, "").isBlank()) return "missing " + n;
        }
        return fields.containsKey("file") ? null : "missing file";
    }

    static void store(String path, HttpExchange ex, String body, Map<String, String> fields) throws IOException {
        StringBuilder sb = new StringBuilder(ex.getRequestMethod() + " " + path + "\n");
        ex.getRequestHeaders().forEach((k, v) -> { if (k.startsWith("Xh")) sb.append(k).append(": ").append(v).append('\n'); });
        fields.forEach((k, v) -> { if (!k.equals("file")) sb.append(k).append(" = ").append(v.trim()).append('\n'); });
        sb.append('\n').append(body != null ? body : fields.getOrDefault("file", "")).append('\n');
        String name = String.format("%03d_%s.txt", count.incrementAndGet(), path.substring(1).replace('/', '_'));
        Files.writeString(dir.resolve(name), sb.toString());
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A small JSON reader: objects become maps, arrays lists; throws on malformed text. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s == null ? "" : s; }

        Object value() {
            Object v = read();
            space();
            if (i != s.length()) throw new IllegalArgumentException("text after JSON at " + i);
            return v;
        }

        void space() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object read() {
            space();
            if (i >= s.length()) throw new IllegalArgumentException("JSON ends early");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') { i++; return map; }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, read());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("bad object at " + i);
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') { i++; return list; }
                do {
                    list.add(read());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("bad array at " + i);
                return list;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n\"".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return Double.valueOf(word);
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                if (e == 'u') { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
            return sb.toString();
        }

        void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }
    }
}
