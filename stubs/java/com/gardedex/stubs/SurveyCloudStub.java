/*
 * Stand-in for the survey cloud, the service behind SurveyCloud, SurveyUpdates and SurveyRealtime,
 * which cannot be had here. HTTPS on localhost with a self-signed certificate that it makes with
 * the JDK's keytool and that the JVM which starts it trusts. Storage does the real work; members
 * are a plain sign-in stand-in, charges a plain billing stand-in that answers unpaid unless a
 * test's own grant() gave credit, and the AI routes answer with text computed from what they
 * receive. The realtime session is a WebSocket (Java-WebSocket) on the next port.
 */
package com.gardedex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SurveyCloudStub {
    private static final char[] PASSWORD = "survey-stub".toCharArray();
    private final String key;
    private final int port;
    private final HttpsServer server;
    private final Realtime realtime;
    /** Where a test places latest.json and the update apks. */
    public final File updates;
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> credits = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> operations = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    // Per owner or member: committed assets, uploaded parts and the snapshot.
    private final Map<String, Map<String, JSONObject>> assets = new ConcurrentHashMap<>();
    private final Map<String, byte[]> parts = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> snapshots = new ConcurrentHashMap<>();

    private SurveyCloudStub(File config, File work) throws Exception {
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        key = settings.getString("appAccessKey");
        port = URI.create(settings.getString("endpoint")).getPort();
        updates = new File(work, "stub-updates");
        updates.mkdirs();
        SSLContext ssl = ssl(work);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try { handle(exchange); }
            catch (Exception error) { try { error(exchange, 500, String.valueOf(error.getMessage())); } catch (Exception ignored) { } }
            finally { exchange.close(); }
        });
        server.start();
        realtime = new Realtime(port + 1);
        realtime.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        realtime.setReuseAddr(true);
        realtime.start();
        realtime.started.await();
    }

    /**
     * Starts the stand-in at the endpoint that the app's survey-cloud.json names, and makes this
     * JVM trust its certificate.
     */
    public static SurveyCloudStub start() throws Exception {
        File base = new File(System.getProperty("user.dir"));
        return new SurveyCloudStub(new File(base, "src/main/assets/survey-cloud.json"), new File(base, "target"));
    }

    public void stop() throws Exception {
        server.stop(0);
        realtime.stop(1000);
    }

    /** A test's own grant of credit to a member; the only way a charge is ever paid. */
    public void grant(String userId, int amount) { credits.merge(userId, amount, Integer::sum); }

    public int credits(String userId) { return credits.getOrDefault(userId, 0); }

    // The key pair is made once per build folder; the JVM's default TLS trusts it from then on.
    private static SSLContext ssl(File work) throws Exception {
        File store = new File(work, "stub-cloud.p12");
        if (!store.isFile()) {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-alias", "stub",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, PASSWORD); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("stub", keys.getCertificate("stub"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.startsWith("/updates/")) { update(exchange, path.substring(9)); return; }
        if (path.equals("/analyze")) { reply(exchange, 200, analyze(exchange, body)); return; }
        if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) { error(exchange, 403, "应用未授权"); return; }
        String token = exchange.getRequestHeaders().getFirst("X-Member-Token");
        String member = token == null ? null : tokens.get(token);
        if (path.equals("/v2/register") || path.equals("/v2/login")) { signIn(exchange, path, new JSONObject(new String(body, StandardCharsets.UTF_8))); return; }
        if (path.startsWith("/v1/survey/")) {
            String owner = exchange.getRequestHeaders().getFirst("X-Survey-Owner");
            if (owner == null || !owner.matches("[a-f0-9]{64}")) { error(exchange, 400, "备份身份无效"); return; }
            survey(exchange, "owner:" + owner, path.substring(11), method, body);
            return;
        }
        if (member == null) { error(exchange, 403, "请先登录"); return; }
        JSONObject json = path.startsWith("/v2/survey/") || path.endsWith("audio") || body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        switch (path) {
            case "/v2/me": reply(exchange, 200, new JSONObject().put("user", users.get(member))); return;
            case "/v2/logout": tokens.remove(token); reply(exchange, 200, new JSONObject().put("ok", true)); return;
            case "/v2/operations": charge(exchange, member, json); return;
            case "/v2/operations/refund": refund(exchange, member, json); return;
            case "/v2/voice/transcribe": reply(exchange, 200, transcript(Base64.getMimeDecoder().decode(json.getString("audio")))); return;
            case "/v2/voice/note-audio": reply(exchange, 200, transcript(wav(exchange, body))); return;
            case "/v2/realtime/session": session(exchange, json); return;
            default:
        }
        if (path.startsWith("/v2/survey/")) {
            String route = path.substring(11);
            if (route.startsWith("storage/")) { survey(exchange, "member:" + member, route, method, body); return; }
            // The AI and PDF routes are paid: the request names an operation this member was charged for.
            JSONObject operation = operations.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Operation-Id")));
            if (operation == null || !member.equals(operation.getString("member")) || operation.optBoolean("refunded")) { error(exchange, 402, "本次操作未付费"); return; }
            survey(exchange, "member:" + member, route, method, body);
            return;
        }
        error(exchange, 404, "接口不存在");
    }

    private void signIn(HttpExchange exchange, String path, JSONObject body) throws Exception {
        String account = body.optString("account"), password = body.optString("password");
        if (account.isEmpty() || password.length() < 6) { error(exchange, 400, "请填写账号和至少 6 位密码"); return; }
        JSONObject user = null;
        for (JSONObject item : users.values()) if (item.getString("account").equals(account)) user = item;
        if (path.equals("/v2/register")) {
            if (user != null) { error(exchange, 409, "账号已注册"); return; }
            user = new JSONObject().put("id", UUID.randomUUID().toString()).put("account", account)
                    .put("name", body.optString("name", account)).put("password", hash(password.getBytes(StandardCharsets.UTF_8)));
            users.put(user.getString("id"), user);
        } else if (user == null || !user.getString("password").equals(hash(password.getBytes(StandardCharsets.UTF_8)))) {
            error(exchange, 403, "账号或密码错误");
            return;
        }
        String token = hash(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        tokens.put(token, user.getString("id"));
        JSONObject shown = new JSONObject(user.toString());
        shown.remove("password");
        reply(exchange, 200, new JSONObject().put("user", shown).put("token", token));
    }

    // One credit a PDF, one a started minute of audio; without enough credit the charge is refused.
    private void charge(HttpExchange exchange, String member, JSONObject body) throws Exception {
        String id = body.getString("id");
        int cost = "audio".equals(body.optString("kind")) ? (int) Math.max(1, (body.optLong("seconds") + 59) / 60) : 1;
        synchronized (credits) {
            if (operations.containsKey(id)) { error(exchange, 409, "操作已登记"); return; }
            if (credits(member) < cost) { error(exchange, 402, "积分不足，请先充值"); return; }
            credits.put(member, credits(member) - cost);
            operations.put(id, new JSONObject().put("member", member).put("cost", cost).put("kind", body.optString("kind")));
        }
        reply(exchange, 200, new JSONObject().put("id", id).put("cost", cost).put("credits", credits(member)));
    }

    private void refund(HttpExchange exchange, String member, JSONObject body) throws Exception {
        synchronized (credits) {
            JSONObject operation = operations.get(body.optString("id"));
            if (operation == null || !member.equals(operation.getString("member"))) { error(exchange, 404, "操作不存在"); return; }
            if (!operation.optBoolean("refunded")) {
                operation.put("refunded", true);
                credits.merge(member, operation.getInt("cost"), Integer::sum);
            }
        }
        reply(exchange, 200, new JSONObject().put("ok", true).put("credits", credits(member)));
    }

    private void survey(HttpExchange exchange, String owner, String route, String method, byte[] body) throws Exception {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Map<String, JSONObject> stored = assets.computeIfAbsent(owner, name -> new ConcurrentHashMap<>());
        String file = query.get("path");
        switch (route + " " + method) {
            case "storage/asset GET":
                if (stored.containsKey(file)) reply(exchange, 200, stored.get(file)); else error(exchange, 404, "云文件不存在");
                return;
            case "storage/part PUT":
                if (!hash(body).equals(exchange.getRequestHeaders().getFirst("X-Content-SHA256"))) { error(exchange, 400, "文件段校验失败"); return; }
                parts.put(owner + "\n" + file + "\n" + query.get("index"), body);
                reply(exchange, 200, new JSONObject().put("ok", true));
                return;
            case "storage/part GET": {
                byte[] part = parts.get(owner + "\n" + file + "\n" + query.get("index"));
                if (part == null) { error(exchange, 404, "文件段不存在"); return; }
                exchange.sendResponseHeaders(200, part.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(part); }
                return;
            }
            case "storage/asset PUT": {
                // The asset is committed only when its parts are all here and add up to its size and hash.
                JSONObject manifest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONArray list = manifest.getJSONArray("parts");
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                for (int index = 0; index < list.length(); index++) {
                    byte[] part = parts.get(owner + "\n" + file + "\n" + index);
                    if (part == null || !hash(part).equals(list.getJSONObject(index).getString("sha256"))) { error(exchange, 409, "文件段缺失"); return; }
                    whole.write(part);
                }
                if (whole.size() != manifest.getLong("size") || !hash(whole.toByteArray()).equals(manifest.getString("sha256"))) { error(exchange, 409, "文件校验失败"); return; }
                stored.put(file, manifest);
                reply(exchange, 200, new JSONObject().put("ok", true));
                return;
            }
            case "storage/snapshot GET":
                if (!snapshots.containsKey(owner)) { error(exchange, 404, "云端没有备份"); return; }
                exchange.getResponseHeaders().set("ETag", snapshots.get(owner).getString("etag"));
                reply(exchange, 200, snapshots.get(owner).getJSONObject("body"));
                return;
            case "storage/snapshot PUT":
                synchronized (snapshots) {
                    JSONObject current = snapshots.get(owner);
                    String match = exchange.getRequestHeaders().getFirst("If-Match");
                    if (current != null && match != null && !match.equals(current.getString("etag"))) { error(exchange, 412, "云端备份已被其他设备更新，请先恢复"); return; }
                    String etag = "\"" + hash(body).substring(0, 16) + "\"";
                    snapshots.put(owner, new JSONObject().put("etag", etag).put("body", new JSONObject(new String(body, StandardCharsets.UTF_8))));
                    exchange.getResponseHeaders().set("ETag", etag);
                }
                reply(exchange, 200, new JSONObject().put("ok", true));
                return;
            case "audio POST":
                reply(exchange, 200, transcript(wav(exchange, body)));
                return;
            case "summary POST": {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                reply(exchange, 200, summary(request.optString("transcript"), request.optString("customer"), request.optString("room")));
                return;
            }
            case "vision POST":
            case "markers POST": {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                String image = request.optString("image");
                JSONObject result = new JSONObject().put("fields", request.length()).put("imageBytes", image.isEmpty() ? 0 : Base64.getMimeDecoder().decode(image).length);
                reply(exchange, 200, result.put(route.equals("markers") ? "markers" : "rooms", new JSONArray()));
                return;
            }
            case "pdf/complete POST": {
                String pdf = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("path");
                if (!stored.containsKey(pdf)) { error(exchange, 409, "PDF 尚未上传"); return; }
                reply(exchange, 200, new JSONObject().put("ok", true).put("path", pdf));
                return;
            }
            default:
                error(exchange, 404, "接口不存在");
        }
    }

    private void update(HttpExchange exchange, String name) throws Exception {
        File file = new File(updates, name);
        if (name.contains("/") || !file.isFile()) { error(exchange, 404, "没有更新"); return; }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    private void session(HttpExchange exchange, JSONObject options) throws Exception {
        String id = UUID.randomUUID().toString(), token = hash(id.getBytes(StandardCharsets.UTF_8));
        sessions.put(token, id);
        reply(exchange, 200, new JSONObject().put("id", id).put("token", token)
                .put("url", "wss://localhost:" + (port + 1) + "/realtime").put("options", options));
    }

    // The multipart form of the plain analysis endpoint: its fields, and its WAV made into text.
    private JSONObject analyze(HttpExchange exchange, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JSONObject result = transcript(wav(exchange, body));
        for (String field : new String[] {"mode", "customer", "room"}) {
            int start = text.indexOf("name=\"" + field + "\"\r\n\r\n");
            if (start < 0) continue;
            start = text.indexOf("\r\n\r\n", start) + 4;
            result.put(field, new String(text.substring(start, text.indexOf("\r\n", start)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return result.put("summary", summary(result.getString("transcript"), result.optString("customer"), result.optString("room")).getString("summary"));
    }

    // The PCM data of the multipart part named file, checked against the WAV header and X-Audio-Bytes.
    private static byte[] wav(HttpExchange exchange, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\"")) + 4, end = text.indexOf(boundary, start);
        if (start < 4 || end < 0 || end - start < 44 || !text.startsWith("RIFF", start) || !text.startsWith("data", start + 36)) throw new IOException("录音格式无效");
        String expected = exchange.getRequestHeaders().getFirst("X-Audio-Bytes");
        if (expected != null && Integer.parseInt(expected) != end - start - 44) throw new IOException("录音长度不符");
        byte[] pcm = new byte[end - start - 44];
        System.arraycopy(body, start + 44, pcm, 0, pcm.length);
        return pcm;
    }

    // Text made from the audio itself: its length and loudness.
    static JSONObject transcript(byte[] pcm) throws Exception {
        double power = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) { int sample = (short) (pcm[i] & 255 | pcm[i + 1] << 8); power += (double) sample * sample; }
        long level = Math.round(Math.sqrt(power / Math.max(1, pcm.length / 2)));
        String seconds = String.format(Locale.ROOT, "%.1f", pcm.length / 32000.0);
        return new JSONObject().put("transcript", "录音 " + seconds + " 秒，音量 " + level).put("seconds", pcm.length / 32000.0).put("level", level);
    }

    private static JSONObject summary(String transcript, String customer, String room) throws Exception {
        return new JSONObject().put("summary", customer + " · " + room + "：" + transcript + "（" + transcript.length() + " 字）").put("provider", "stub");
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    static String hash(byte[] value) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) text.append(String.format(Locale.ROOT, "%02x", item & 255));
        return text.toString();
    }

    private static void error(HttpExchange exchange, int code, String message) throws Exception {
        reply(exchange, code, new JSONObject().put("error", message));
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    /**
     * The realtime session: the audio that a turn appends is answered on commit with a transcript
     * sized from it and the same audio as the reply; any other event is acknowledged.
     */
    private final class Realtime extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Realtime(int port) { super(new InetSocketAddress("localhost", port)); }

        @Override public void onOpen(WebSocket socket, ClientHandshake handshake) {
            String authorization = handshake.getFieldValue("Authorization");
            String id = authorization.startsWith("Bearer ") ? sessions.get(authorization.substring(7)) : null;
            if (id == null) { socket.close(1008, "会话无效"); return; }
            socket.setAttachment(new ByteArrayOutputStream());
            socket.send("{\"type\":\"session.created\",\"id\":\"" + id + "\"}");
        }

        @Override public void onMessage(WebSocket socket, String message) {
            try {
                JSONObject event = new JSONObject(message);
                ByteArrayOutputStream audio = socket.getAttachment();
                switch (event.optString("type")) {
                    case "input_audio.append":
                        audio.write(Base64.getDecoder().decode(event.getString("audio")));
                        return;
                    case "input_audio.commit": {
                        byte[] pcm = audio.toByteArray();
                        audio.reset();
                        socket.send(transcript(pcm).put("type", "input_audio.transcript").put("bytes", pcm.length).toString());
                        socket.send(new JSONObject().put("type", "response.audio").put("audio", Base64.getEncoder().encodeToString(pcm)).toString());
                        socket.send(new JSONObject().put("type", "response.done").toString());
                        return;
                    }
                    default:
                        socket.send(new JSONObject().put("type", "event.received").put("event", event).toString());
                }
            } catch (Exception error) {
                socket.send("{\"type\":\"error\"}");
            }
        }

        @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) { }
        @Override public void onError(WebSocket socket, Exception error) { }
        @Override public void onStart() { started.countDown(); }
    }
}
