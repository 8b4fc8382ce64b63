// Small working replacement for the tour content server (the app's web service back end), which is
// not available here. Serves the sample data in a folder over HTTP on 127.0.0.1: token login
// (POST /auth), the places/pages bundle (HEAD/POST /localisation/data), translations
// (POST /localisation/translations/data/<code>) and plain resource files (GET /files/<name>).
// "{{baseUrl}}" in the JSON is replaced with http://<Host header> so resource URLs point back here.
// Run by hand with: java contentserver.ContentServer [port] [data folder]
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class ContentServer {

    private static final int DEFAULT_PORT = 8089;
    private static final String DEFAULT_DATA_DIR = "stubs/content-server";
    private static final String BASE_URL_PLACEHOLDER = "{{baseUrl}}";
    private static final String TRANSLATIONS_PREFIX = "/localisation/translations/data/";
    private static final String FILES_PREFIX = "/files/";
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final Pattern LANGUAGE_CODE = Pattern.compile("[A-Za-z0-9_-]{1,16}");
    private static final Pattern SAFE_HOST = Pattern.compile(
            "([A-Za-z0-9.-]+|\\[[0-9A-Fa-f:.]+\\])(:[0-9]{1,5})?");

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final File mDataDir;
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom mRandom = new SecureRandom();

    private ContentServer(HttpServer server, ExecutorService executor, File dataDir) {
        mServer = server;
        mExecutor = executor;
        mDataDir = dataDir;
    }

    public static ContentServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "content-server");
            thread.setDaemon(true);
            return thread;
        });
        ContentServer contentServer = new ContentServer(server, executor, dataDir.getAbsoluteFile());
        server.createContext("/", contentServer::handle);
        server.setExecutor(executor);
        server.start();
        return contentServer;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataDir = new File(args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
        ContentServer server = start(port, dataDir);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Content server on http://127.0.0.1:" + server.getPort()
                + " serving " + dataDir.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = readBody(exchange.getRequestBody());
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();

            if (path.startsWith(FILES_PREFIX)) {
                if (requireMethod(exchange, "GET", "HEAD")) {
                    serveFile(exchange, path.substring(FILES_PREFIX.length()));
                }
            } else if (path.equals("/auth")) {
                if (requireMethod(exchange, "POST")) {
                    authorize(exchange, body);
                }
            } else if (!isAuthorized(exchange)) {
                sendError(exchange, 401, "missing or unknown token");
            } else if (path.equals("/localisation/data")) {
                if (requireMethod(exchange, "HEAD", "POST")) {
                    serveData(exchange);
                }
            } else if (path.startsWith(TRANSLATIONS_PREFIX)) {
                if (requireMethod(exchange, "POST")) {
                    serveTranslations(exchange, path.substring(TRANSLATIONS_PREFIX.length()));
                }
            } else {
                sendError(exchange, 404, "no such route: " + method + " " + path);
            }
        } catch (Exception e) {
            sendError(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private void authorize(HttpExchange exchange, String requestBody) throws IOException {
        Map<String, Object> body;
        Map<String, Object> settings;
        try {
            body = new JsonReader(requestBody).readObject();
            settings = new JsonReader(readText(new File(mDataDir, "settings.json"))).readObject();
        } catch (IllegalArgumentException e) {
            sendError(exchange, 400, "bad JSON: " + e.getMessage());
            return;
        }
        Object instance = body.get("instance");
        Object key = body.get("key");
        if (instance == null || key == null
                || !instance.equals(settings.get("instance")) || !key.equals(settings.get("key"))) {
            sendError(exchange, 401, "unknown instance or key");
            return;
        }
        String token = newToken();
        mTokens.add(token);
        sendJson(exchange, 200, "{\"data\":{\"token\":\"" + token + "\"}}");
    }

    private void serveData(HttpExchange exchange) throws IOException {
        File dataFile = new File(mDataDir, "data.json");
        if (!dataFile.isFile()) {
            sendError(exchange, 404, "no data.json");
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("X-Last-Modified", format.format(new Date(dataFile.lastModified())));
        sendJson(exchange, 200, withBaseUrl(exchange, readText(dataFile)));
    }

    private void serveTranslations(HttpExchange exchange, String code) throws IOException {
        File file = new File(new File(mDataDir, "translations"), code + ".json");
        if (!LANGUAGE_CODE.matcher(code).matches() || !file.isFile()) {
            sendError(exchange, 404, "no translations for " + code);
            return;
        }
        sendJson(exchange, 200, withBaseUrl(exchange, readText(file)));
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File filesDir = new File(mDataDir, "files").getCanonicalFile();
        File file = new File(filesDir, name).getCanonicalFile();
        if (name.isEmpty() || !file.toPath().startsWith(filesDir.toPath()) || !file.isFile()) {
            sendError(exchange, 404, "no such file: " + name);
            return;
        }
        send(exchange, 200, contentTypeFor(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private boolean isAuthorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return false;
        }
        return mTokens.contains(header.substring(7).trim());
    }

    private boolean requireMethod(HttpExchange exchange, String... methods) throws IOException {
        for (String method : methods) {
            if (method.equals(exchange.getRequestMethod())) {
                return true;
            }
        }
        exchange.getResponseHeaders().set("Allow", String.join(", ", methods));
        sendError(exchange, 405, "method not allowed");
        return false;
    }

    private String withBaseUrl(HttpExchange exchange, String text) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || !SAFE_HOST.matcher(host).matches()) {
            host = "127.0.0.1:" + getPort();
        }
        return text.replace(BASE_URL_PLACEHOLDER, "http://" + host);
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        return token.toString();
    }

    private static String contentTypeFor(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".kml")) {
            return "application/vnd.google-earth.kml+xml";
        } else if (lower.endsWith(".json")) {
            return JSON_TYPE;
        }
        return "application/octet-stream";
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, JSON_TYPE, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        sendJson(exchange, code, "{\"error\":\"" + escapeJson(message) + "\"}");
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod()) || body.length == 0) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escapeJson(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // Just enough JSON reading for settings.json and the /auth body: objects become maps, arrays
    // lists, numbers doubles.
    private static class JsonReader {

        private final String mText;
        private int mPos;

        JsonReader(String text) {
            mText = text == null ? "" : text;
        }

        Map<String, Object> readObject() {
            skipSpace();
            Object value = readValue();
            skipSpace();
            if (!(value instanceof Map) || mPos != mText.length()) {
                throw new IllegalArgumentException("expected one JSON object");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            return map;
        }

        private Object readValue() {
            skipSpace();
            char c = peek();
            if (c == '{') {
                mPos++;
                Map<String, Object> map = new HashMap<>();
                skipSpace();
                if (peek() == '}') {
                    mPos++;
                    return map;
                }
                while (true) {
                    skipSpace();
                    String key = readString();
                    skipSpace();
                    expect(':');
                    map.put(key, readValue());
                    skipSpace();
                    if (peek() == ',') {
                        mPos++;
                    } else {
                        expect('}');
                        return map;
                    }
                }
            } else if (c == '[') {
                mPos++;
                List<Object> list = new ArrayList<>();
                skipSpace();
                if (peek() == ']') {
                    mPos++;
                    return list;
                }
                while (true) {
                    list.add(readValue());
                    skipSpace();
                    if (peek() == ',') {
                        mPos++;
                    } else {
                        expect(']');
                        return list;
                    }
                }
            } else if (c == '"') {
                return readString();
            }
            int start = mPos;
            while (mPos < mText.length() && "{}[],: \t\r\n\"".indexOf(mText.charAt(mPos)) < 0) {
                mPos++;
            }
            String word = mText.substring(start, mPos);
            switch (word) {
                case "true":
                    return Boolean.TRUE;
                case "false":
                    return Boolean.FALSE;
                case "null":
                    return null;
                default:
                    try {
                        return Double.parseDouble(word);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("unexpected '" + word + "' at " + start);
                    }
            }
        }

        private String readString() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') {
                    return out.toString();
                } else if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escaped = next();
                switch (escaped) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (mPos + 4 > mText.length()) {
                            throw new IllegalArgumentException("bad \\u escape");
                        }
                        out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                        mPos += 4;
                        break;
                    default: out.append(escaped);
                }
            }
        }

        private void skipSpace() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }

        private char peek() {
            if (mPos >= mText.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return mText.charAt(mPos);
        }

        private char next() {
            char c = peek();
            mPos++;
            return c;
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("expected '" + c + "' at " + (mPos - 1));
            }
        }
    }
}
