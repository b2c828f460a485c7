/*
 * Stand-in for the SDK's own servers and its CDN (not reachable here): one small HTTP server on
 * a loopback port. It builds each meta response from its catalog entry (catalog.json), serves
 * the language catalogs (languages/) and the media files (files/) beside this file, answers the
 * HLS meta call, keeps the analytics sessions it is sent and applies their JSON-Patch updates, and
 * stores the crash and usage logs and the feedback reports. A second, HTTPS server on another loopback port stands in for
 * the Widevine licence server: it keeps each licence request it is sent and always refuses it (403
 * with {code, message}); it issues no licence. Not the real services.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    /** The folder with catalog.json, languages/ and files/. */
    public static final Path DATA = Paths.get("stubs", "standin");

    /** The code and message the licence stand-in refuses every request with. */
    public static final int LICENCE_REFUSED = 2013;
    public static final String LICENCE_REFUSED_MESSAGE = "This licence server issues no licences";

    private final HttpServer http;
    private final HttpsServer licence;
    private final String base;
    private final String licenceBase;
    /** Analytics sessions by id, as the patches received so far have left them. */
    public final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    /** Headers of the requests that created each session. */
    public final Map<String, String> sessionTypes = new ConcurrentHashMap<>();
    /** Bodies posted to the crash and usage logs. */
    public final List<String> crashLogs = new CopyOnWriteArrayList<>();
    public final List<String> usageLogs = new CopyOnWriteArrayList<>();
    /** Bodies posted as playback feedback reports. */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    /** The JSON inside the token of each licence request received. */
    public final List<JSONObject> licenceRequests = new CopyOnWriteArrayList<>();

    private StandInServer(HttpServer http, HttpsServer licence) {
        this.http = http;
        this.licence = licence;
        this.base = "http://127.0.0.1:" + http.getAddress().getPort();
        this.licenceBase = "https://127.0.0.1:" + licence.getAddress().getPort();
    }

    /** Starts the server on a free loopback port and points the SDK's hosts at it. */
    public static StandInServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpsServer licence = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        licence.setHttpsConfigurator(new HttpsConfigurator(licenceTls()));
        StandInServer server = new StandInServer(http, licence);
        http.createContext("/api/meta/language/", server::language);
        http.createContext("/api/meta/", server::meta);
        http.createContext("/a/", server::hlsMeta);
        http.createContext("/files/", server::file);
        http.createContext("/api/v2/", server::session);
        http.createContext("/api/crash/log", exchange -> server.store(exchange, server.crashLogs));
        http.createContext("/api/usage/log/", exchange -> server.store(exchange, server.usageLogs));
        http.createContext("/api/playback/report", exchange -> server.store(exchange, server.reports));
        http.start();
        licence.createContext("/license", server::refuseLicence);
        licence.start();
        System.setProperty("calvarix.server", server.base);
        return server;
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        System.clearProperty("calvarix.server");
        http.stop(0);
        licence.stop(0);
    }

    /** The licence stand-in's TLS key; its certificate is the SDK's res/raw/license_truststore. */
    private static SSLContext licenceTls() throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(Files.newInputStream(DATA.resolve("licence-server.p12")), "standin".toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "standin".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            return tls;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** POST /license with {"token": Base64(JSON)}: the request is kept, and refused. */
    private void refuseLicence(HttpExchange exchange) throws IOException {
        try {
            String token = new JSONObject(body(exchange)).getString("token");
            licenceRequests.add(new JSONObject(new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8)));
            send(exchange, 403, new JSONObject().put("code", LICENCE_REFUSED).put("message", LICENCE_REFUSED_MESSAGE).toString());
        } catch (JSONException | IllegalArgumentException e) {
            send(exchange, 400, "{\"message\":\"bad licence request\"}");
        }
    }

    /**
     * GET /a/?p=hls&o={otp}: the entry the otp was issued for, as Base64 JSON with its manifest URL
     * and a session cookie; an unknown otp gets 404 with a Base64 {"message"}.
     */
    private void hlsMeta(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String otp = query.replaceAll(".*(^|&)o=([^&]*).*", "$2");
        try {
            JSONObject videos = new JSONObject(read("catalog.json")).getJSONObject("videos");
            for (Iterator<String> ids = videos.keys(); ids.hasNext(); ) {
                String id = ids.next();
                JSONObject entry = videos.getJSONObject(id);
                if (query.contains("p=hls") && otp.equals(entry.optString("otp")) && entry.has("hls")) {
                    JSONObject meta = new JSONObject().put("id", id).put("title", entry.getString("title"))
                            .put("description", entry.optString("description"))
                            .put("duration", String.valueOf(entry.getInt("duration")))
                            .put("url", base + "/" + entry.getJSONObject("hls").getString("manifest"));
                    exchange.getResponseHeaders().add("Set-Cookie", "hls-session=" + UUID.randomUUID() + "; Path=/");
                    send(exchange, 200, base64(meta.toString()));
                    return;
                }
            }
            send(exchange, 404, base64(new JSONObject().put("message", "No video for this otp").toString()));
        } catch (JSONException e) {
            send(exchange, 500, base64("{\"message\":\"bad catalog\"}"));
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private void meta(HttpExchange exchange) throws IOException {
        // /api/meta/{id}[/player/{playerId}]
        String[] parts = exchange.getRequestURI().getPath().substring("/api/meta/".length()).split("/player/");
        try {
            JSONObject videos = new JSONObject(read("catalog.json")).getJSONObject("videos");
            String id = videoId(parts[0]);
            JSONObject entry = videos.optJSONObject(id);
            if (entry == null) {
                send(exchange, 404, new JSONObject().put("message", "No video with id " + id).toString());
                return;
            }
            send(exchange, 200, buildMeta(entry).toString());
        } catch (JSONException e) {
            send(exchange, 500, "{\"message\":\"bad catalog\"}");
        }
    }

    /** The path names a video by its id, or by Base64 JSON {"videoId"} (as many times over). */
    private static String videoId(String segment) {
        String id = segment;
        try {
            while (true) {
                JSONObject json = new JSONObject(new String(Base64.getMimeDecoder().decode(id), StandardCharsets.UTF_8));
                id = json.getString("videoId");
            }
        } catch (IllegalArgumentException | JSONException e) {
            return id;
        }
    }

    private JSONObject buildMeta(JSONObject entry) throws JSONException, IOException {
        JSONObject meta = new JSONObject();
        for (String key : new String[]{"tech", "title", "description", "duration", "audioOnly", "chapters",
                "altHosts", "playerConfig", "aspectRatio", "desiredBitrate", "integrityCloudId"}) {
            if (entry.has(key)) {
                meta.put(key, entry.get(key));
            }
        }
        meta.put("audioOnly", entry.optBoolean("audioOnly", false));
        JSONArray captions = new JSONArray();
        JSONArray captionEntries = entry.optJSONArray("captions");
        for (int i = 0; captionEntries != null && i < captionEntries.length(); i++) {
            JSONObject caption = new JSONObject(captionEntries.getJSONObject(i).toString());
            caption.put("url", base + "/" + caption.remove("file"));
            captions.put(caption);
        }
        meta.put("captions", captions);
        JSONArray posters = new JSONArray();
        if (entry.has("poster")) {
            posters.put(new JSONObject().put("url", base + "/" + entry.getString("poster")).put("height", 9));
        }
        meta.put("posters", posters);
        JSONObject dash = entry.optJSONObject("dash");
        if (dash != null) {
            String manifest = dash.getString("manifest");
            String mpd = read(manifest).replace("{base}", base);
            meta.put("dash", new JSONObject()
                    .put("manifest", base + "/" + manifest)
                    .put("pathName", dash.optString("pathName"))
                    .put("tokenInUrl", dash.optBoolean("tokenInUrl"))
                    .put("licenseServers", new JSONObject().put("com.widevine.alpha", licenceBase + "/license/wv/:authToken"))
                    .put("mediaString", base64(mpd)));
        }
        if (entry.has("scrubbingPreview")) {
            meta.put("scrubbingPreviewUrl", base + "/" + entry.getString("scrubbingPreview"));
        }
        JSONObject h6 = entry.optJSONObject("h6");
        if (h6 != null) {
            meta.put("h6", new JSONObject().put("manifest", base + "/" + h6.getString("manifest")));
        }
        String language = entry.optString("language", "");
        if (!language.isEmpty()) {
            String catalog = read("languages/" + language + ".json");
            JSONObject body = new JSONObject(catalog);
            meta.put("language", new JSONObject()
                    .put("id", language)
                    .put("name", body.optString("name"))
                    .put("language", language)
                    .put("direction", body.optInt("languageId") == 1 ? "rtl" : "ltr")
                    .put("hash", hash(catalog)));
        }
        return meta;
    }

    private void language(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring("/api/meta/language/".length());
        Path path = DATA.resolve("languages").resolve(key + ".json").normalize();
        if (!key.matches("[A-Za-z0-9_-]+") || !Files.exists(path)) {
            send(exchange, 404, "{\"message\":\"No language " + key + "\"}");
            return;
        }
        send(exchange, 200, new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        Path files = DATA.resolve("files").toAbsolutePath().normalize();
        Path path = files.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!path.startsWith(files) || !Files.isRegularFile(path)) {
            send(exchange, 404, "{\"message\":\"not found\"}");
            return;
        }
        byte[] body = Files.readAllBytes(path);
        if (path.toString().endsWith(".mpd")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, body);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void store(HttpExchange exchange, List<String> log) throws IOException {
        log.add(body(exchange));
        send(exchange, 200, "{}");
    }

    /** PUT /api/v2/ creates a session; POST /api/v2/update/{id} applies a JSON-Patch array to it. */
    private void session(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("PUT".equals(exchange.getRequestMethod()) && path.equals("/api/v2/")) {
                String id = UUID.randomUUID().toString();
                sessions.put(id, new JSONObject(body(exchange)));
                String type = exchange.getRequestHeaders().getFirst("Session-Type");
                sessionTypes.put(id, type == null ? "playback" : type);
                send(exchange, 200, new JSONObject().put("session", id).toString());
            } else if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/api/v2/update/")) {
                JSONObject session = sessions.get(path.substring("/api/v2/update/".length()));
                if (session == null) {
                    send(exchange, 404, "{\"message\":\"no such session\"}");
                    return;
                }
                JSONArray patch = new JSONArray(body(exchange));
                synchronized (session) {
                    for (int i = 0; i < patch.length(); i++) {
                        apply(session, patch.getJSONObject(i));
                    }
                }
                send(exchange, 200, "{}");
            } else {
                send(exchange, 404, "{\"message\":\"not found\"}");
            }
        } catch (JSONException e) {
            send(exchange, 400, "{\"message\":\"bad json\"}");
        }
    }

    /** Applies one "add" or "replace" operation, creating missing objects on the way. */
    private static void apply(JSONObject document, JSONObject operation) throws JSONException {
        String[] tokens = operation.getString("path").substring(1).split("/");
        Object parent = document;
        for (int i = 0; i < tokens.length - 1; i++) {
            if (parent instanceof JSONArray) {
                parent = ((JSONArray) parent).get(Integer.parseInt(tokens[i]));
            } else {
                JSONObject object = (JSONObject) parent;
                if (!object.has(tokens[i])) {
                    object.put(tokens[i], new JSONObject());
                }
                parent = object.get(tokens[i]);
            }
        }
        String last = tokens[tokens.length - 1];
        Object value = operation.get("value");
        if (parent instanceof JSONArray) {
            JSONArray array = (JSONArray) parent;
            if (last.equals("-")) {
                array.put(value);
            } else {
                array.put(Integer.parseInt(last), value);
            }
        } else {
            ((JSONObject) parent).put(last, value);
        }
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 16);
        } catch (Exception e) {
            return "";
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
