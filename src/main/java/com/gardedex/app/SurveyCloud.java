/*
 * Backs up a survey directory to an HTTPS cloud service, restores it, and sends WAV recordings for
 * transcription. The constructor loads and checks the bundled config and loads or creates a
 * persistent owner id. Every request is built by connection(), which adds the auth and owner
 * headers, and is run through send() and result(), which exchange JSON. upload() sends each asset
 * file as SHA-256-checked parts followed by a manifest. sync() uploads all asset files and then a
 * snapshot guarded by the stored ETag revision; with a member token it also restores and merges
 * into state.json. Shared state lives in the prefs keys "owner", "revision", "syncedAt" and
 * "uploaded-*", and in the caller-set operation field.
 */
package com.gardedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SurveyCloud {
    /**
     * Maximum PCM data bytes per transcription request; each chunk gets its own 44-byte header.
     * The value is even, so with an even total every chunk keeps whole 2-byte samples.
     */
    static final int AUDIO_PART = 7_680_000;
    /**
     * 8 MiB (8,388,608 bytes) per stored part; the same value caps each downloaded part in
     * restore(), so a part of exactly this size still passes read().
     */
    static final int PART = 8 * 1024 * 1024;
    private final Context context;
    private final String owner;
    private final String memberToken;
    private final String prefsName;
    private final JSONObject config;

    /**
     * Throws before any network use if the endpoint is not https or the access key is empty. The
     * owner id is created once and reused on later runs.
     */
    SurveyCloud(Context context) throws Exception {
        this.context = context;
        memberToken = SurveyAccounts.token(context);
        prefsName = SurveyAccounts.cloudPrefs(context);
        try (InputStream in = context.getAssets().open("survey-cloud.json")) {
            // Config is capped at 64 KiB; a larger asset makes read() throw.
            config = new JSONObject(new String(read(in, 64 * 1024), StandardCharsets.UTF_8));
        }
        if (!config.getString("endpoint").startsWith("https://")
                || config.optString("appAccessKey").isEmpty()) {
            throw new IOException("云服务尚未连接");
        }
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String value = prefs.getString("owner", "");
        if (value.isEmpty()) {
            // Two hyphen-free UUIDs give a 64-character hex id.
            value = UUID.randomUUID().toString().replace("-", "")
                    + UUID.randomUUID().toString().replace("-", "");
            // commit() writes synchronously, so a failed save throws instead of leaving an id that
            // would change on the next run.
            if (!prefs.edit().putString("owner", value).commit()) {
                throw new IOException("无法保存备份身份");
            }
        }
        owner = value;
    }

    private HttpURLConnection connection(String route, String method) throws Exception {
        // The trailing slash is stripped because routes start with "/". With a member token,
        // "/v1/survey/audio" becomes "/v2/survey/audio"; routes not starting with "/v1/" are left
        // unchanged.
        String clean = config.getString("endpoint").replaceAll("/$", "");
        URL url = new URL(clean
                + (route.startsWith("/v1/") && !memberToken.isEmpty()
                ? route.replace("/v1/survey/", "/v2/survey/") : route));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(300000);
        // Redirects are not followed, so a 3xx response reaches result() as a non-2xx code and is
        // thrown.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + config.getString("appAccessKey"));
        connection.setRequestProperty("X-Survey-Owner", owner);
        connection.setRequestProperty("X-Member-Token", memberToken);
        // Read at every connection, so all requests made while operation is set carry the same id.
        if (operation != null) {
            connection.setRequestProperty("X-Operation-Id", operation);
        }
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "GardeDex/1.5.5");
        return connection;
    }

    private static byte[] read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        // Throws as soon as the running total would exceed max; a body of exactly max bytes is
        // accepted.
        for (int n; (n = in.read(buffer)) != -1; ) {
            if (out.size() + n > max) throw new IOException("服务器返回内容过大");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Turns a response into JSON or an exception. On a non-2xx code the message is the error
     * body's "error" field if it parses, otherwise "云服务 HTTP <code>"; any failure while reading
     * the error body is ignored.
     */
    private JSONObject result(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            String message = "云服务 HTTP " + code;
            try (InputStream error = connection.getErrorStream()) {
                if (error != null) {
                    message = new JSONObject(new String(read(error, 64 * 1024), StandardCharsets.UTF_8))
                            .optString("error", message);
                }
            } catch (Exception ignored) {
            }
            throw new IOException(message);
        }
        try (InputStream in = connection.getInputStream()) {
            // Success bodies are capped at 12 MiB. The ETag is copied into "_etag" so sync() and
            // restore() can store it as the revision.
            JSONObject value = new JSONObject(new String(read(in, 12 * 1024 * 1024), StandardCharsets.UTF_8));
            String etag = connection.getHeaderField("ETag");
            if (etag != null) value.put("_etag", etag);
            return value;
        }
    }

    /**
     * Caller headers are set after the defaults from connection(), so they can replace them. The
     * connection is disconnected whether the call returns or throws.
     */
    private JSONObject send(String route, String method, byte[] body, String contentType,
                            Map<String, String> headers) throws Exception {
        HttpURLConnection connection = connection(route, method);
        try {
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Fixed-length streaming sends the body without buffering it and states its exact
                // length.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            return result(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns exactly size bytes unless the stream ends first, and an empty array at end of
     * stream. For a 20 MiB file, successive calls give 8, 8 and 4 MiB, then 0 bytes, which ends
     * the upload loop.
     */
    private static byte[] readPart(InputStream in, int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        while (out.size() < size) {
            int n = in.read(buffer, 0, Math.min(buffer.length, size - out.size()));
            if (n == -1) break;
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String hash(byte[] value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        // Masking with 255 stops sign extension, so (byte) -1 becomes "ff" rather than "ffffffff";
        // the result is 64 lowercase hex characters.
        for (byte item : value) text.append(String.format(Locale.ROOT, "%02x", item & 255));
        return text.toString();
    }

    private String assetRoute(String part, String path) throws Exception {
        // The relative path travels URL-encoded as a query value; part routes append "&index="
        // after it.
        return "/v1/survey/storage/" + part + "?path=" + URLEncoder.encode(path, "UTF-8");
    }

    void upload(File root, File file) throws Exception {
        // The file must lie under root. The path is made root-relative with forward slashes, for
        // example root/assets/a.jpg becomes "assets/a.jpg".
        String path = file.getCanonicalPath().substring(root.getCanonicalPath().length() + 1).replace('\\', '/');
        String actualHash = hash(file);
        // The marker is keyed by the path's hash and stores the last uploaded content hash, so an
        // unchanged file is skipped without any network call.
        String markerKey = "uploaded-" + hash(path.getBytes(StandardCharsets.UTF_8));
        if (actualHash.equals(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(markerKey, ""))) return;
        long size = file.length();
        long modified = file.lastModified();
        // A 200 response with matching size and hash means the server already holds this content,
        // so only the marker is recorded. A 404 leads to a full upload, and any other code throws.
        HttpURLConnection check = connection(assetRoute("asset", path), "GET");
        try {
            if (check.getResponseCode() == 200) {
                JSONObject current = result(check);
                if (current.optLong("size") == size && actualHash.equals(current.optString("sha256"))) {
                    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                            .putString(markerKey, actualHash).commit();
                    return;
                }
            } else if (check.getResponseCode() != 404) {
                throw new IOException("检查云文件失败：" + check.getResponseCode());
            }
        } finally {
            check.disconnect();
        }
        JSONArray parts = new JSONArray();
        try (InputStream in = new FileInputStream(file)) {
            for (int index = 0; ; index++) {
                // Each part is sent with its own SHA-256 header and recorded in order in the parts
                // list, whose indexes match the "index" query values.
                byte[] part = readPart(in, PART);
                if (part.length == 0) break;
                String partHash = hash(part);
                send(assetRoute("part", path) + "&index=" + index, "PUT", part,
                        "application/octet-stream", Collections.singletonMap("X-Content-SHA256", partHash));
                parts.put(new JSONObject().put("size", part.length).put("sha256", partHash));
            }
        }
        // Size and modification time are compared with the values taken before upload. If either
        // changed, no manifest or marker is written, so the next sync uploads the file again.
        if (file.length() != size || file.lastModified() != modified) {
            throw new IOException("文件正在变化，稍后继续同步");
        }
        send(assetRoute("asset", path), "PUT", new JSONObject().put("parts", parts)
                        .put("size", size).put("sha256", actualHash).toString()
                        .getBytes(StandardCharsets.UTF_8),
                "application/json", null);
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putString(markerKey, actualHash).commit();
    }

    /**
     * Walks the tree depth-first with children sorted by name, giving a stable order. It keeps
     * only non-empty files with an "assets" directory in their path and skips ".tmp" files, which
     * includes the ".cloud.tmp" files made by restore().
     */
    private void list(File directory, List<File> files) {
        File[] children = directory.listFiles();
        if (children == null) return;
        Arrays.sort(children, Comparator.comparing(File::getName));
        for (File child : children) {
            if (child.isDirectory()) list(child, files);
            else if (child.getPath().contains(File.separator + "assets" + File.separator)
                    && !child.getName().endsWith(".tmp") && child.length() > 0) files.add(child);
        }
    }

    JSONObject sync(File root, String payload, Progress progress) throws Exception {
        // Refuses to sync while SurveyRecorder.running is set.
        if (SurveyRecorder.running) throw new IOException("录音结束后将继续云备份");
        JSONObject cleaned = new JSONObject(payload);
        // SurveyRetention.purge receives the payload's survey object before files are listed, and
        // the payload is re-serialized from that object afterwards.
        SurveyRetention.purge(root, cleaned.getJSONObject("survey"));
        payload = cleaned.toString();
        List<File> files = new ArrayList<>();
        list(root, files);
        for (int n = 0; n < files.size(); n++) {
            // done counts files finished before this one, from 0.
            progress.update("files", n, files.size());
            upload(root, files.get(n));
        }
        JSONArray manifest = new JSONArray();
        for (File file : files) {
            // Manifest hashes are recomputed from current file contents rather than taken from
            // upload().
            manifest.put(new JSONObject()
                    .put("path", file.getCanonicalPath().substring(root.getCanonicalPath().length() + 1)
                            .replace('\\', '/'))
                    .put("size", file.length()).put("sha256", hash(file)));
        }
        String body = new JSONObject(payload).put("files", manifest).toString();
        progress.update("snapshot", files.size(), files.size());
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String revision = prefs.getString("revision", "");
        // The stored ETag is sent as If-Match. On the first sync the revision is empty, so no
        // precondition header is sent.
        JSONObject saved = send("/v1/survey/storage/snapshot", "PUT",
                body.getBytes(StandardCharsets.UTF_8), "application/json",
                revision.isEmpty() ? null : Collections.singletonMap("If-Match", revision));
        // The new ETag and the time are saved together; a failed commit is reported even though
        // the upload succeeded.
        if (!context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putString("revision", saved.getString("_etag"))
                .putLong("syncedAt", System.currentTimeMillis()).commit()) {
            throw new IOException("备份完成，但未能记录同步状态");
        }
        if (memberToken.isEmpty()) return saved;
        // With a member token, the cloud snapshot is restored. Its survey is then merged with
        // local state.json inside STATE_LOCK, with the local state passed first to
        // SurveyMerge.state.
        JSONObject merged = restore(root, progress);
        synchronized (SurveyMerge.STATE_LOCK) {
            File localState = new File(root, "state.json");
            if (localState.isFile()) {
                try (InputStream in = new FileInputStream(localState)) {
                    merged.put("survey", SurveyMerge.state(new JSONObject(new String(
                            read(in, 8 * 1024 * 1024), StandardCharsets.UTF_8)),
                            merged.getJSONObject("survey")));
                }
            }
            SurveyRetention.purge(root, merged.getJSONObject("survey"));
            // AtomicFile replaces state.json only on finishWrite; failWrite discards the partial
            // write and keeps the previous file.
            AtomicFile atomic = new AtomicFile(new File(root, "state.json"));
            FileOutputStream out = null;
            try {
                out = atomic.startWrite();
                out.write(merged.getJSONObject("survey").toString().getBytes(StandardCharsets.UTF_8));
                atomic.finishWrite(out);
            } catch (Exception error) {
                if (out != null) atomic.failWrite(out);
                throw error;
            }
        }
        return merged;
    }

    JSONObject audio(File file, Progress progress) throws Exception {
        return audio(file, progress, false);
    }

    /**
     * Expects a 44-byte header with "RIFF" at offset 0 and "data" at offset 36. The data after it
     * must be at least 3200 bytes and even. The chunk count is rounded up: 16,000,000 data bytes
     * give 3 chunks of 7,680,000, 7,680,000 and 640,000.
     */
    JSONObject audio(File file, Progress progress, boolean projectNote) throws Exception {
        if (SurveyRecorder.running) throw new IOException("请先停止录音");
        StringBuilder full = new StringBuilder();
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            input.readFully(header);
            if (!new String(header, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    || !new String(header, 36, 4, StandardCharsets.US_ASCII).equals("data")) {
                throw new IOException("录音格式无效");
            }
            long dataSize = input.length() - 44;
            if (dataSize < 3200 || dataSize % 2 != 0) throw new IOException("录音为空或未保存完成");
            int chunks = (int) ((dataSize + AUDIO_PART - 1) / AUDIO_PART);
            for (int index = 0; index < chunks; index++) {
                int chunkDataSize = (int) Math.min(AUDIO_PART, dataSize - (long) index * AUDIO_PART);
                byte[] wav = new byte[chunkDataSize + 44];
                System.arraycopy(header, 0, wav, 0, 44);
                // Rewrite the RIFF and data chunk sizes for this part
                for (int b = 0; b < 4; b++) {
                    // Sizes are little-endian. For a 640,000-byte chunk (0x9C400) the data field
                    // becomes 00 C4 09 00, and the RIFF field, 640,036, becomes 24 C4 09 00.
                    wav[4 + b] = (byte) ((chunkDataSize + 36) >> (b * 8));
                    wav[40 + b] = (byte) (chunkDataSize >> (b * 8));
                }
                input.readFully(wav, 44, chunkDataSize);
                // A new random boundary is made for each chunk's multipart body.
                String boundary = "MDT" + UUID.randomUUID().toString().replace("-", "");
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                body.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"recording.wav\"\r\n"
                        + "Content-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                body.write(wav);
                body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                try {
                    // The note route does not start with "/v1/", so connection() never rewrites
                    // it. X-Audio-Bytes gives the PCM bytes without the header.
                    JSONObject completed = send(projectNote ? "/v2/voice/note-audio" : "/v1/survey/audio", "POST",
                            body.toByteArray(), "multipart/form-data; boundary=" + boundary,
                            Collections.singletonMap("X-Audio-Bytes", String.valueOf(chunkDataSize)));
                    // Transcripts are joined with newlines in chunk order.
                    if (full.length() > 0) full.append('\n');
                    full.append(completed.getString("transcript"));
                    progress.update("audio", index + 1, chunks);
                } catch (Exception error) {
                    // A failure on the first chunk is rethrown. A later failure returns what was
                    // transcribed with complete=false and a warning giving the number of chunks
                    // kept.
                    if (full.length() == 0) throw error;
                    return new JSONObject().put("transcript", full.toString()).put("complete", false)
                            .put("warning", "前 " + index + " 段转写已保留，后续失败，请重试；原录音保留");
                }
            }
        }
        return new JSONObject().put("transcript", full.toString()).put("complete", true);
    }

    /**
     * Downloads the snapshot and every listed file missing locally, then stores the snapshot's
     * ETag as the revision. An existing file that differs in size or hash stops the restore and is
     * never overwritten; a matching one is skipped.
     */
    JSONObject restore(File root, Progress progress) throws Exception {
        JSONObject snapshot = send("/v1/survey/storage/snapshot", "GET", null, null, null);
        JSONArray files = snapshot.optJSONArray("files");
        if (files == null) throw new IOException("云端备份未包含文件清单");
        for (int n = 0; n < files.length(); n++) {
            JSONObject item = files.getJSONObject(n);
            String relative = item.getString("path");
            // Canonicalizing resolves ".." so the prefix check sees the real location.
            File target = new File(root, relative).getCanonicalFile();
            // Reject any path that resolves outside root or does not contain an assets directory;
            // the leading slash lets a path such as "assets/a.jpg", directly under root, pass.
            if (!target.getPath().startsWith(root.getCanonicalPath() + File.separator)
                    || !("/" + relative).contains("/assets/")) {
                throw new IOException("云端文件路径无效");
            }
            progress.update("restore", n, files.length());
            if (target.isFile()) {
                if (target.length() != item.getLong("size") || !hash(target).equals(item.getString("sha256"))) {
                    throw new IOException("本地原文件与云端不同，未覆盖；请先核对备份");
                }
                continue;
            }
            JSONObject manifest = send(assetRoute("asset", relative), "GET", null, null, null);
            JSONArray parts = manifest.getJSONArray("parts");
            target.getParentFile().mkdirs();
            // Parts are written to a ".cloud.tmp" sibling and renamed into place only after the
            // whole file is checked, so the target path never holds partial data.
            File partial = new File(target + ".cloud.tmp");
            try (FileOutputStream out = new FileOutputStream(partial)) {
                for (int index = 0; index < parts.length(); index++) {
                    HttpURLConnection part = connection(assetRoute("part", relative) + "&index=" + index, "GET");
                    byte[] data;
                    try {
                        if (part.getResponseCode() != 200) throw new IOException("云文件段读取失败");
                        try (InputStream in = part.getInputStream()) {
                            // Each part is capped at PART bytes, then checked against the
                            // manifest's size and hash for that index.
                            data = read(in, PART);
                        }
                    } finally {
                        part.disconnect();
                    }
                    JSONObject expected = parts.getJSONObject(index);
                    if (data.length != expected.getInt("size")
                            || !hash(data).equals(expected.getString("sha256"))) {
                        throw new IOException("云文件段校验失败，原数据未覆盖");
                    }
                    out.write(data);
                }
                // The data is synced to disk before the whole-file check and the rename.
                out.getFD().sync();
            }
            if (partial.length() != item.getLong("size") || !hash(partial).equals(item.getString("sha256"))) {
                partial.delete();
                throw new IOException("云原文件校验失败");
            }
            if (!partial.renameTo(target)) throw new IOException("保存云文件失败");
        }
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putString("revision", snapshot.getString("_etag")).commit();
        return snapshot;
    }

    /**
     * Sends a JSON body, or no body when body is null, to any route; the route still goes through
     * the /v1 to /v2 rewrite in connection().
     */
    JSONObject request(String route, String method, JSONObject body) throws Exception {
        return send(route, method, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8),
                "application/json", null);
    }

    JSONObject summarize(String transcript, String customer, String room) throws Exception {
        return send("/v1/survey/summary", "POST", new JSONObject()
                .put("transcript", transcript).put("customer", customer).put("room", room)
                .toString().getBytes(StandardCharsets.UTF_8), "application/json", null);
    }

    /**
     * Set by callers and read by connection(); while it is null, no X-Operation-Id header is sent.
     */
    String operation = null;

    /**
     * Phases reported here are "files", "snapshot", "restore" and "audio".
     */
    interface Progress {
        void update(String phase, int done, int total);
    }
}
