// Small working replacement for the tour content server (the app's web service back end), which is
// not available here. Serves the sample data in a folder over HTTP on 127.0.0.1: token login
// (POST /auth), the places/pages bundle (HEAD/POST /localisation/data), translations
// (POST /localisation/translations/data/<code>) and plain resource files (GET /files/<name>).
// "{{baseUrl}}" in the JSON is replaced with http://<Host header> so resource URLs point back here.
package contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentServer {

    private static final String BASE_URL_PLACEHOLDER = "{{baseUrl}}";
    private static final String TRANSLATIONS_PREFIX = "/localisation/translations/data/";
    private static final String FILES_PREFIX = "/files/";
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final File mDataDir;
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    private final Gson mGson = new Gson();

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

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();

            if (path.startsWith(FILES_PREFIX)) {
                serveFile(exchange, path.substring(FILES_PREFIX.length()));
            } else if (path.equals("/auth")) {
                authorize(exchange);
            } else if (!isAuthorized(exchange)) {
                sendError(exchange, 401, "missing or unknown token");
            } else if (path.equals("/localisation/data")) {
                serveData(exchange);
            } else if (path.startsWith(TRANSLATIONS_PREFIX)) {
                serveTranslations(exchange, path.substring(TRANSLATIONS_PREFIX.length()));
            } else {
                sendError(exchange, 404, "no such route: " + path);
            }
        } catch (Exception e) {
            sendError(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private void authorize(HttpExchange exchange) throws IOException {
        JsonObject body;
        JsonObject settings;
        try {
            body = mGson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                    JsonObject.class);
            settings = mGson.fromJson(readText(new File(mDataDir, "settings.json")), JsonObject.class);
        } catch (JsonSyntaxException e) {
            sendError(exchange, 400, "bad JSON: " + e.getMessage());
            return;
        }
        if (body == null || !body.has("instance") || !body.has("key")
                || !Objects.equals(body.get("instance"), settings.get("instance"))
                || !Objects.equals(body.get("key"), settings.get("key"))) {
            sendError(exchange, 401, "unknown instance or key");
            return;
        }
        String token = UUID.randomUUID().toString();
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
        if (!file.isFile()) {
            sendError(exchange, 404, "no translations for " + code);
            return;
        }
        sendJson(exchange, 200, withBaseUrl(exchange, readText(file)));
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(mDataDir, "files"), name);
        if (!file.isFile()) {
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

    private static String withBaseUrl(HttpExchange exchange, String text) {
        return text.replace(BASE_URL_PLACEHOLDER, "http://" + exchange.getRequestHeaders().getFirst("Host"));
    }

    private static String contentTypeFor(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".kml")) {
            return "application/vnd.google-earth.kml+xml";
        }
        return "application/octet-stream";
    }

    private static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, JSON_TYPE, json.getBytes(StandardCharsets.UTF_8));
    }

    private void sendError(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        sendJson(exchange, code, mGson.toJson(error));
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
}
