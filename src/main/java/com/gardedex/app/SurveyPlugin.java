/*
 * Exposes native Android features to the web layer as the "SurveyNative" Capacitor plugin:
 * per-account survey state and media files, camera and picker imports, WAV recording and speech
 * input, cloud sync and metered cloud analysis, zip backups, reminders and app updates. Methods
 * answer on the bridge thread, switch to the UI thread for activity work, or queue on one of three
 * single-thread executors: io for local files, network for remote calls, cloudIo for sync and
 * restore. Paths that come from the web layer go through file(), which keeps them under the
 * account root. After a permission prompt, flags left in the call data send the call back to the
 * right microphone feature.
 */
package com.gardedex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Size;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each alias groups one runtime permission, and methods request permissions by alias. cameraPhotos
 * uses "photos" on API 33+ and "storage" below it.
 */
@CapacitorPlugin(
    name = "SurveyNative",
    permissions = {
        @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO}),
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS}),
        @Permission(
            alias = "photos",
            strings = {Manifest.permission.READ_MEDIA_IMAGES}
        ),
        @Permission(alias = "storage", strings = {Manifest.permission.READ_EXTERNAL_STORAGE})
    }
)
public class SurveyPlugin extends Plugin {
    // Each executor runs its own tasks strictly in submission order, while tasks on different
    // executors may overlap, so a slow upload on network never delays a file read on io. After
    // shutdown in handleOnDestroy, queued work still finishes but new submissions are refused.
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    // cloudIo keeps sync and restore apart from the network queue. Sync and restore still exclude
    // other work through SurveySyncJob.LOCK, which the login and register branch of memberRequest
    // also takes.
    private final ExecutorService cloudIo = Executors.newSingleThreadExecutor();
    // Holds the live dictation recognizer and the call it will answer. startSpeech and its
    // listener read and replace them inside UI-thread runnables, and speech is null while no
    // dictation is active.
    private SpeechRecognizer speech;
    private PluginCall dictation;
    // Both helpers are created lazily by voice() and realtime() and then kept. Where a helper was
    // never made, the null checks elsewhere skip its stop or destroy.
    private SurveyVoice voice;
    private SurveyRealtime realtime;
    private SurveyRealtime realtime() { if (realtime == null) realtime = new SurveyRealtime(this); return realtime; }
    // Relays an event from the realtime helper to JS listeners. An event that fails to convert is
    // dropped silently.
    void realtimeEvent(JSONObject event) { try { notifyListeners("realtimeEvent", JSObject.fromJSONObject(event)); } catch (JSONException ignored) {} }
    // The "realtime" flag is stored on the call so that micResult can resume this path after a
    // permission prompt. The voice assistant is stopped before the realtime session starts because
    // both would hold the microphone.
    @PluginMethod public void realtimeStart(final PluginCall call) { call.getData().put("realtime", true); if (getPermissionState("microphone") != PermissionState.GRANTED) { requestPermissionForAlias("microphone", call, "micResult"); return; } if (voice != null) voice.stop(); realtime().start(call); }
    @PluginMethod public void realtimeCapture(PluginCall call) { realtime().capture(call); }
    @PluginMethod public void realtimeSubmit(PluginCall call) { realtime().submit(call); }
    @PluginMethod public void realtimeSend(PluginCall call) { realtime().send(call); }
    // Resolves even when no session was ever started, so JS can call it unconditionally.
    @PluginMethod public void realtimeStop(PluginCall call) { if (realtime != null) realtime.stop(); call.resolve(); }
    private SurveyVoice voice() { if (voice == null) voice = new SurveyVoice(this); return voice; }
    void voiceEvent(String phase, double level) { notifyListeners("voiceState", new JSObject().put("phase", phase).put("level", level)); }
    // Refused while the survey recorder service runs. The "voice" flag sends the permission
    // callback back to listen.
    @PluginMethod public void voiceListen(final PluginCall call) { call.getData().put("voice", true); if (SurveyRecorder.running) { call.reject("请先停止量房录音，再与助理交流"); return; } if (getPermissionState("microphone") != PermissionState.GRANTED) { requestPermissionForAlias("microphone", call, "micResult"); return; } voice().listen(call); }
    @PluginMethod public void voiceSpeak(PluginCall call) { voice().speak(call); }
    // Runs on the UI thread and resolves whether or not a voice helper exists.
    @PluginMethod public void voiceStop(PluginCall call) { getActivity().runOnUiThread(() -> { if (voice != null) voice.stop(); call.resolve(); }); }
    // Pausing the host stops both live audio sessions. Destroy also releases the dictation
    // recognizer and nulls it, and shuts the executors down once their queued tasks finish.
    @Override protected void handleOnPause() { if (realtime != null) realtime.stop(); if (voice != null) voice.stop(); super.handleOnPause(); }
    @Override protected void handleOnDestroy() { if (realtime != null) realtime.destroy(); if (voice != null) voice.destroy(); if (speech != null) { speech.destroy(); speech = null; } io.shutdown(); network.shutdown(); cloudIo.shutdown(); super.handleOnDestroy(); }
    // 获取并立即清除启动快捷指令。
    @PluginMethod public void launchAction(PluginCall call) { getActivity().runOnUiThread(() -> { String action = getActivity().getIntent().getStringExtra("setboxShortcut"); getActivity().getIntent().removeExtra("setboxShortcut"); call.resolve(new JSObject().put("action", action == null ? "" : action)); }); }
    // Saves the theme (default "glacier") into the TaskRuntime preferences and passes the task
    // list to TaskRuntime.sync, returning its result. It also returns "exact": true below API 31,
    // where exact alarms need no grant, and otherwise whether AlarmManager currently allows them.
    @PluginMethod public void tasksSync(final PluginCall call) {
        io.execute(() -> { try { JSArray tasks = call.getArray("tasks", new JSArray()); getContext().getSharedPreferences(TaskRuntime.PREF, Context.MODE_PRIVATE).edit().putString("theme", call.getString("theme", "glacier")).apply(); call.resolve(new JSObject().put("tasks", TaskRuntime.sync(getContext(), tasks)).put("exact", Build.VERSION.SDK_INT < 31 || ((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms())); } catch (Exception ex) { call.reject("提醒保存失败：" + ex.getMessage()); } });
    }
    // On API 33+ without notification permission it prompts first and continues in
    // taskNotifications. Otherwise it goes straight to exactPermissions.
    @PluginMethod public void reminderPermissions(final PluginCall call) { getActivity().runOnUiThread(() -> { try { if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) requestPermissionForAlias("notifications", call, "taskNotifications"); else exactPermissions(call); } catch (Exception ex) { call.reject(ex.getMessage()); } }); }
    // Moves on to the exact-alarm step whether or not notifications were granted.
    @PermissionCallback private void taskNotifications(final PluginCall call) { exactPermissions(call); }
    // On API 31+ without exact-alarm access it opens the system settings screen for this package
    // but does not wait for the user. The call resolves right after TaskRuntime.channels, so JS
    // learns the outcome only by checking again, for example through the "exact" flag from
    // tasksSync.
    private void exactPermissions(PluginCall call) { if (Build.VERSION.SDK_INT >= 31 && !((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()) getActivity().startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getContext().getPackageName()))); TaskRuntime.channels(getContext()); call.resolve(); }
    // Asks the launcher to pin TaskWidget when pinning exists, which needs API 26+ and launcher
    // support, and reports "supported". A true value only means the request was sent, not that the
    // user accepted it.
    @PluginMethod public void pinTaskWidget(final PluginCall call) { getActivity().runOnUiThread(() -> { AppWidgetManager manager = AppWidgetManager.getInstance(getContext()); boolean supported = Build.VERSION.SDK_INT >= 26 && manager.isRequestPinAppWidgetSupported(); if (supported) manager.requestPinAppWidget(new ComponentName(getContext(), TaskWidget.class), null, null); call.resolve(new JSObject().put("supported", supported)); }); }
    // The update check and the download share the network executor, so a download never overlaps a
    // check. Download progress reaches JS as updateProgress events with done and total.
    @PluginMethod public void checkUpdate(final PluginCall call) { network.execute(() -> { try { call.resolve(JSObject.fromJSONObject(SurveyUpdates.check(getContext()))); } catch (Exception ex) { call.reject(ex.getMessage()); } }); }
    @PluginMethod public void downloadUpdate(final PluginCall call) { network.execute(() -> { try { SurveyUpdates.download(getContext(), (d, t) -> notifyListeners("updateProgress", new JSObject().put("done", d).put("total", t))); call.resolve(new JSObject().put("ready", true)); } catch (Exception ex) { call.reject(ex.getMessage()); } }); }
    // Install runs on the UI thread, and any exception from SurveyUpdates.install becomes the
    // rejection message.
    @PluginMethod public void installUpdate(final PluginCall call) { getActivity().runOnUiThread(() -> { try { SurveyUpdates.install(getContext()); call.resolve(); } catch (Exception ex) { call.reject(ex.getMessage()); } }); }

    // The account-specific storage root comes from SurveyAccounts and is looked up again on every
    // call, never cached here.
    private File root() { return SurveyAccounts.root(getContext()); }

    // Builds an open-document intent for any type and pins it to the first system documents UI
    // package found installed. If neither package is present, the intent stays unpinned and the
    // system chooses a handler. Callers then override the type or add EXTRA_MIME_TYPES.
    private Intent documentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        for (String provider : new String[] {
            "com.google.android.documentsui", "com.android.documentsui"
        }) try { getContext().getPackageManager().getPackageInfo(provider, 0); intent.setPackage(provider); break; } catch (Exception ignored) {}
        return intent;
    }

    // Allows 1 to 100 characters drawn from letters, digits, underscore and hyphen, so a client id
    // can never carry a slash or a dot. "client_7" passes, while "../x", "" and null throw
    // IllegalArgumentException.
    private String safe(String value) {
        if (value == null || !value.matches("[A-Za-z0-9_-]{1,100}")) throw new IllegalArgumentException("Invalid identifier");
        return value;
    }

    // Resolves the path against the account root and canonicalizes it, which collapses ".." and
    // follows links. The result must then lie strictly below root plus a separator.
    // "c1/assets/a.jpg" passes; "c1/../../x", or any path that resolves to root itself, throws
    // IOException.
    private File file(String relative) throws IOException {
        File file = new File(root(), relative).getCanonicalFile();
        if (!file.getPath().startsWith(root().getCanonicalPath() + File.separator)) throw new IOException("Invalid file path");
        return file;
    }

    // AtomicFile writes to a side file and swaps it in on finishWrite, so a crash leaves either
    // the old content or the new. On failure, failWrite drops the partial write before the
    // exception is rethrown. The mkdirs result is ignored, so a missing parent shows up as the
    // write's IOException.
    private void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        AtomicFile out = new AtomicFile(file);
        FileOutputStream stream = null;
        try { stream = out.startWrite(); stream.write(data); out.finishWrite(stream); }
        catch (IOException e) { if (stream != null) out.failWrite(stream); throw e; }
    }

    // Opening through AtomicFile, rather than a plain stream, picks up a file that write() left
    // mid-swap. The bytes are decoded as UTF-8.
    private String read(File file) throws IOException {
        try (FileInputStream input = new AtomicFile(file).openRead()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copy(input, output);
            return output.toString("UTF-8");
        }
    }

    private JSObject asset(File file, String mime) throws Exception {
        String path = file.getCanonicalPath().substring(root().getCanonicalPath().length() + 1).replace('\\', '/');
        return new JSObject().put("path", path).put("uri", Uri.fromFile(file).toString()).put("mime", mime).put("size", file.length()).put("name", file.getName());
    }

    // Lists WAV drafts in voice/assets larger than 3244 bytes, which is the 44-byte header plus
    // 3200 bytes, a tenth of a second at 32000 bytes per second. Seconds are rounded down here:
    // 64044 bytes gives 64000 / 32000 = 2. It runs on the calling thread, and a missing folder
    // yields an empty list.
    @PluginMethod
    public void voiceDrafts(PluginCall call) { try { JSONArray drafts = new JSONArray(); File[] files = new File(root(), "voice/assets").listFiles(); if (files != null) for (File file : files) if (file.getName().endsWith(".wav") && file.length() > 3244) drafts.put(new JSONObject().put("path", "voice/assets/" + file.getName()).put("seconds", (file.length() - 44) / 32000).put("created", file.lastModified())); call.resolve(new JSObject().put("items", drafts)); } catch (Exception ex) { call.reject(ex.getMessage()); } }

    @PluginMethod
    public void voiceNote(PluginCall call) { network.execute(() -> { try {
        // A missing path defaults to an empty string, which fails the pattern below.
        String path = call.getString("path", "");
        // Only the <hex>.wav files that the recorder writes under voice/assets, with or without a
        // voice- prefix, are accepted. This check runs before file(), which also confines the path
        // to root.
        if (!path.matches("voice/assets/(voice-)?[a-f0-9-]+\\.wav")) throw new IOException("录音编号无效");
        SurveyCloud cloud = new SurveyCloud(getContext());
        File file = file(path);
        // Progress is forwarded as voiceNoteProgress without the phase. The cloud result is handed
        // back to JS unchanged, and the rejection text tells the user the original recording is
        // kept.
        JSONObject result = cloud.audio(file, (phase, done, total) -> notifyListeners("voiceNoteProgress", new JSObject().put("done", done).put("total", total)), true);
        call.resolve(new JSObject(result.toString()));
    } catch (Exception ex) { call.reject("原录音已保留，可重试：" + ex.getMessage()); } }); }

    // Returns the cached user from the account prefs ("{}" when absent) and loggedIn. loggedIn is
    // true exactly when a non-empty token is stored, and no network call is made.
    @PluginMethod
    public void memberStatus(PluginCall call) { try { JSONObject user = new JSONObject(SurveyAccounts.prefs(getContext()).getString("user", "{}")); call.resolve(new JSObject().put("user", user).put("loggedIn", !SurveyAccounts.token(getContext()).isEmpty())); } catch (Exception ex) { call.reject(ex.getMessage()); } }

    @PluginMethod
    public void memberRequest(PluginCall call) { network.execute(() -> { try {
        // Only routes under /v2/ that contain no ".." and no "?" reach the cloud. "/v2/me" passes;
        // "/v2/../admin" and "/v2/me?x=1" are rejected.
        String route = call.getString("route", "");
        if (!route.startsWith("/v2/") || route.contains("..") || route.contains("?")) throw new IOException("无效会员接口");
        SurveyCloud cloud = new SurveyCloud(getContext());
        // Logout is refused while recording, both before the request and again after tasks are
        // cleared below.
        if (route.equals("/v2/logout") && SurveyRecorder.running) throw new IOException("请先停止录音再退出");
        JSONObject response;
        // The method defaults to POST, and the body may be absent.
        try { response = cloud.request(route, call.getString("method", "POST"), call.getObject("body")); }
        catch (Exception ex) {
            // 退出登录时即使后端请求失败也继续清理本机会话。
            if (!route.equals("/v2/logout")) throw ex;
            response = new JSONObject().put("ok", true);
        }
        // Login and register switch the active account under SurveySyncJob.LOCK, so a sync holding
        // that lock cannot interleave with the switch. The token is removed from the response
        // before it goes back to JS, and the legacy JSON returned by SurveyAccounts.activate is
        // attached in its place.
        if (route.equals("/v2/login") || route.equals("/v2/register")) {
            synchronized (SurveySyncJob.LOCK) {
                String legacy = SurveyAccounts.activate(getContext(), response, call.getString("legacy", "{}"));
                response.remove("token");
                response.put("legacy", new JSONObject(legacy));
            }
        }
        // Caches the user object for memberStatus. commit writes synchronously, and a response
        // without a "user" object throws, which rejects the call.
        if (route.equals("/v2/me")) SurveyAccounts.prefs(getContext()).edit().putString("user", response.getJSONObject("user").toString()).commit();
        // Logout clears scheduled tasks and stores the caller's legacy JSON under "legacy-<user
        // id>". The id is read before userId, token and user are removed, so the key names the
        // account being left.
        if (route.equals("/v2/logout")) {
            TaskRuntime.clear(getContext());
            if (SurveyRecorder.running) throw new IOException("请先停止录音再退出");
            String userId = SurveyAccounts.id(getContext());
            SurveyAccounts.prefs(getContext()).edit().putString("legacy-" + userId, call.getString("legacy", "{}")).remove("userId").remove("token").remove("user").commit();
        }
        call.resolve(new JSObject(response.toString()));
    } catch (Exception ex) { call.reject(ex.getMessage()); } }); }

    // Returns the state file's text, or an empty string when none exists yet. It also returns the
    // account root as a file URI for building media links.
    @PluginMethod
    public void load(PluginCall call) { io.execute(() -> { try {
        File file = new File(root(), "state.json");
        call.resolve(new JSObject().put("json", file.exists() ? read(file) : "").put("root", Uri.fromFile(root()).toString()));
    } catch (Exception ex) { call.reject("读取失败：" + ex.getMessage()); } }); }

    @PluginMethod
    public void save(PluginCall call) { io.execute(() -> { try {
        // Under STATE_LOCK it parses the JSON and requires schema 1, merges it with the state on
        // disk through SurveyMerge.state, and lets SurveyRetention.purge act on root with the
        // merged state. It then writes the result atomically. Holding the lock across read, merge
        // and write keeps other holders of that lock from interleaving, and the sync job is
        // scheduled only after the lock is released.
        String json = call.getString("json");
        JSONObject incoming = new JSONObject(json);
        if (incoming.getInt("schema") != 1) throw new IOException("Unknown schema");
        synchronized (SurveyMerge.STATE_LOCK) {
            File file = new File(root(), "state.json");
            if (file.isFile()) incoming = SurveyMerge.state(incoming, new JSONObject(read(file)));
            SurveyRetention.purge(root(), incoming);
            write(file, incoming.toString().getBytes(StandardCharsets.UTF_8));
        }
        SurveySyncJob.schedule(getContext());
        call.resolve();
    } catch (Exception ex) { call.reject("保存失败：" + ex.getMessage()); } }); }

    @PluginMethod
    public void put(PluginCall call) { io.execute(() -> { try {
        String client = safe(call.getString("client"));
        // The display name keeps Unicode letters, digits, dot, underscore and hyphen, and every
        // other character becomes "_": "plan v2/final.pdf" becomes "plan_v2_final.pdf". The random
        // UUID prefix keeps repeated names from overwriting each other, and invalid Base64 throws
        // and rejects the call.
        String name = call.getString("name", "file").replaceAll("[^\\p{L}\\p{N}._-]", "_");
        File file = file(client + "/assets/" + UUID.randomUUID() + "-" + name);
        write(file, Base64.decode(call.getString("data"), Base64.DEFAULT));
        // The returned name is the sanitized original name, not the UUID-prefixed file name.
        call.resolve(asset(file, call.getString("mime", "application/octet-stream")).put("name", name));
    } catch (Exception ex) { call.reject(ex.getMessage()); } }); }

    @PluginMethod
    public void capture(PluginCall call) { try {
        String client = safe(call.getString("client"));
        // The photo target path is chosen under the client's assets before the camera starts. Its
        // root-relative path is stored in the call data, and the whole call data is written to
        // pending-camera.json. photoResult reads the path back from the call.
        File temp = file(client + "/assets/" + UUID.randomUUID() + ".jpg");
        temp.getParentFile().mkdirs();
        call.getData().put("pendingPath", temp.getCanonicalPath().substring(root().getCanonicalPath().length() + 1));
        write(new File(root(), "pending-camera.json"), call.getData().toString().getBytes(StandardCharsets.UTF_8));
        // The camera app writes through a FileProvider content URI. The grant flags, together with
        // ClipData, extend read and write access to whichever activity handles the capture.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", temp);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("photo", uri));
        startActivityForResult(call, intent, "photoResult");
    } catch (Exception ex) { call.reject(ex.getMessage()); } }

    @ActivityCallback
    private void photoResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        try {
            File temp = file(call.getString("pendingPath"));
            if (result.getResultCode() != Activity.RESULT_OK || !temp.exists() || temp.length() == 0) { call.reject("拍摄已取消"); return; }
            call.resolve(asset(temp, "image/jpeg"));
        } catch (Exception ex) { call.reject(ex.getMessage()); }
    }

    @PluginMethod
    public void pick(PluginCall call) {
        // The gallery kind uses the system photo picker on API 33+ and the older image pick intent
        // below it. Any other kind opens the document picker limited to PDF, and results go to
        // pickResult.
        boolean gallery = "gallery".equals(call.getString("kind"));
        Intent intent = gallery
            ? (Build.VERSION.SDK_INT >= 33
                ? new Intent(MediaStore.ACTION_PICK_IMAGES)
                : new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)).setType("image/*")
            : documentPicker().setType("application/pdf");
        startActivityForResult(call, intent, "pickResult");
    }

    @PluginMethod
    public void cameraPhotos(PluginCall call) {
        // The alias follows the API level as the permission annotation does: READ_MEDIA_IMAGES on
        // 33+, READ_EXTERNAL_STORAGE below.
        String alias = Build.VERSION.SDK_INT >= 33 ? "photos" : "storage";
        if (getPermissionState(alias) != PermissionState.GRANTED) { requestPermissionForAlias(alias, call, "photosResult"); return; }
        listCameraPhotos(call);
    }

    @PermissionCallback
    private void photosResult(PluginCall call) {
        String alias = Build.VERSION.SDK_INT >= 33 ? "photos" : "storage";
        if (getPermissionState(alias) == PermissionState.GRANTED) listCameraPhotos(call);
        else call.reject("未授权拍照相册，请使用系统照片选择器");
    }

    // Queries MediaStore, newest first, for JPEG and PNG images in buckets named "Camera" or "相机".
    // It returns up to 120 entries, each with a content URI, a display name and a Base64 JPEG
    // thumbnail at quality 80. Thumbnails come from loadThumbnail at 160x160 on API 29+ and from
    // MINI_KIND below. An image whose thumbnail throws or is null is skipped, so the cap counts
    // only returned images.
    private void listCameraPhotos(PluginCall call) { io.execute(() -> {
        try {
            JSArray photos = new JSArray();
            String[] args = {"Camera", "相机", "image/jpeg", "image/png"};
            try (Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME},
                "(bucket_display_name=? OR bucket_display_name=?) AND (mime_type=? OR mime_type=?)",
                args, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                while (cursor != null && cursor.moveToNext() && photos.length() < 120) {
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                    try {
                        Bitmap bitmap = Build.VERSION.SDK_INT >= 29
                            ? getContext().getContentResolver().loadThumbnail(uri, new Size(160, 160), null)
                            : MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), cursor.getLong(0), MediaStore.Images.Thumbnails.MINI_KIND, null);
                        if (bitmap == null) continue;
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
                        // Recycling right after compressing frees each bitmap while up to 120
                        // thumbnails are made in one loop.
                        bitmap.recycle();
                        photos.put(new JSObject().put("uri", uri.toString()).put("name", cursor.getString(1))
                            .put("thumb", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)));
                    } catch (Exception ignored) {}
                }
            }
            call.resolve(new JSObject().put("photos", photos));
        } catch (Exception ex) { call.reject("无法读取拍照相册：" + ex.getMessage()); }
    }); }

    @PluginMethod
    public void importPhoto(final PluginCall call) { io.execute(() -> {
        try {
            Uri uri = Uri.parse(call.getString("uri", ""));
            // Only content URIs from the media authority are accepted, which is the form
            // listCameraPhotos returns. The MIME type comes from the resolver, not from the
            // caller.
            if (!"content".equals(uri.getScheme()) || !"media".equals(uri.getAuthority())) throw new IOException("无效照片来源");
            String mime = getContext().getContentResolver().getType(uri);
            if (!Arrays.asList("image/jpeg", "image/png").contains(mime)) throw new IOException("请选择 JPG 或 PNG 照片");
            File file = file(safe(call.getString("client")) + "/assets/" + UUID.randomUUID() + ("image/png".equals(mime) ? ".png" : ".jpg"));
            file.getParentFile().mkdirs();
            // The copy goes to a .tmp sibling, is synced to disk and is then renamed into place.
            // inventory and zip both skip .tmp names, so neither picks up a half-copied photo.
            File temp = new File(file + ".tmp");
            try (InputStream in = getContext().getContentResolver().openInputStream(uri);
                FileOutputStream out = new FileOutputStream(temp)) { copy(in, out); out.getFD().sync(); }
            if (!temp.renameTo(file)) throw new IOException("保存原图失败");
            call.resolve(asset(file, mime));
        } catch (Exception ex) { call.reject(ex.getMessage()); }
    }); }

    @PluginMethod
    public void pickMany(PluginCall call) {
        // Opens a multi-select document picker limited to JPEG and PNG, and results go to
        // pickManyResult.
        startActivityForResult(call, documentPicker().putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg", "image/png"}), "pickManyResult");
    }

    @PluginMethod
    public void contact(PluginCall call) {
        try {
            // Keeps only '+' and digits, so "+86 138-0013" becomes "+861380013". Input with
            // neither fails with the prompt to enter a number.
            String phone = call.getString("phone", "").replaceAll("[^+0-9]", "");
            if (phone.isEmpty()) throw new IOException("请先填写电话号码");
            boolean whatsapp = "whatsapp".equals(call.getString("target"));
            // The "whatsapp" target opens a web chat link built from the digits without '+' and
            // pins that app's package. Any other target opens the dialer with a tel: URI. If the
            // pinned app is missing, the package is cleared and the intent is retried so any
            // handler can open it.
            Intent intent = new Intent(whatsapp ? Intent.ACTION_VIEW : Intent.ACTION_DIAL,
                Uri.parse(whatsapp ? "https://wa.me/" + phone.replace("+", "") : "tel:" + phone));
            if (whatsapp) intent.setPackage("com.whatsapp");
            try { getActivity().startActivity(intent); } catch (ActivityNotFoundException ex) { intent.setPackage(null); getActivity().startActivity(intent); }
            call.resolve();
        } catch (Exception ex) { call.reject("无法打开联系人：" + ex.getMessage()); }
    }

    @ActivityCallback
    private void pickResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Only one document is read from the result, and the copy runs on io. The resolver's MIME
        // type decides both acceptance and extension: PDF becomes .pdf, PNG .png and JPEG .jpg.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) { call.reject("导入已取消"); return; }
        Uri source = result.getData().getData();
        io.execute(() -> {
            try {
                String mime = getContext().getContentResolver().getType(source);
                if (!Arrays.asList("image/jpeg", "image/png", "application/pdf").contains(mime)) throw new IOException("支持 JPG、PNG、PDF");
                String extension = mime.equals("application/pdf") ? ".pdf" : mime.equals("image/png") ? ".png" : ".jpg";
                File file = file(safe(call.getString("client")) + "/assets/" + UUID.randomUUID() + extension);
                file.getParentFile().mkdirs();
                // Uses the same temp, sync and rename sequence as importPhoto, with the copy loop
                // written inline.
                File temp = new File(file + ".tmp");
                try (InputStream input = getContext().getContentResolver().openInputStream(source);
                     FileOutputStream output = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[65536]; for (int n; (n = input.read(buffer)) != -1;) output.write(buffer, 0, n); output.getFD().sync();
                }
                if (!temp.renameTo(file)) throw new IOException("保存原文件失败");
                call.resolve(asset(file, mime));
            } catch (Exception ex) { call.reject(ex.getMessage()); }
        });
    }

    @PluginMethod
    public void share(PluginCall call) {
        try {
            File file = file(call.getString("path"));
            // The share URI carries the caller's display name, which defaults to the file's own
            // name. Target "whatsapp" or "wechat" pins the matching package and sends directly,
            // while an empty target shows a chooser. If the pinned app is absent, the package is
            // cleared and a chooser opens instead.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file, call.getString("name", file.getName()));
            Intent intent = new Intent(Intent.ACTION_SEND).setType(call.getString("mime", "application/octet-stream"))
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("file", uri));
            String target = call.getString("target", "");
            if (target.equals("whatsapp")) intent.setPackage("com.whatsapp");
            if (target.equals("wechat")) intent.setPackage("com.tencent.mm");
            try { getActivity().startActivity(target.isEmpty() ? Intent.createChooser(intent, "分享原文件") : intent); }
            catch (ActivityNotFoundException ex) { intent.setPackage(null); getActivity().startActivity(Intent.createChooser(intent, "选择可接收文件的应用")); }
            call.resolve();
        } catch (Exception ex) { call.reject(ex.getMessage()); }
    }

    @PluginMethod
    // 上传并登记量房 PDF；登记完成前失败则退回本次积分。
    public void exportPdf(PluginCall call) { network.execute(() -> {
        // Each export gets a fresh operation id. paid becomes true only after the completion
        // request succeeds, so any later failure skips the refund. Any earlier failure once
        // SurveyCloud exists asks for a refund of that id. Failures before SurveyCloud is created,
        // such as no token or bytes not starting with "%PDF-", skip the refund.
        String operation = UUID.randomUUID().toString();
        boolean paid = false;
        SurveyCloud cloud = null;
        try {
            if (SurveyAccounts.token(getContext()).isEmpty()) throw new IOException("请先登录");
            String name = call.getString("name", "量房.pdf").replaceAll("[^\\p{L}\\p{N}._-]", "_");
            byte[] data = Base64.decode(call.getString("data"), Base64.DEFAULT);
            if (data.length < 5 || !new String(data, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-")) throw new IOException("PDF 生成失败");
            cloud = new SurveyCloud(getContext());
            // The operation is registered before the file is written and uploaded, and
            // cloud.operation is set only after that request. The same id prefixes the stored file
            // name, so exports with equal display names stay distinct.
            cloud.request("/v2/operations", "POST", new JSONObject().put("id", operation).put("kind", "pdf"));
            cloud.operation = operation;
            File file = file(safe(call.getString("client")) + "/assets/" + operation + "-" + name);
            write(file, data);
            cloud.upload(root(), file);
            // The server receives the root-relative path with forward slashes, the same form that
            // asset() reports.
            String path = file.getCanonicalPath().substring(root().getCanonicalPath().length() + 1).replace('\\', '/');
            cloud.request("/v2/survey/pdf/complete", "POST", new JSONObject().put("path", path));
            paid = true;
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file, name);
            JSObject asset = asset(file, "application/pdf");
            // Sharing runs on the UI thread after the charge is settled, and share defaults to
            // true. If opening the chooser throws, the call still resolves with the asset and a
            // warning, because the PDF is already saved.
            getActivity().runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setClipData(ClipData.newRawUri("PDF", uri));
                    if (!Boolean.FALSE.equals(call.getBoolean("share", true))) getActivity().startActivity(Intent.createChooser(intent, "导出量房 PDF"));
                    call.resolve(new JSObject().put("asset", asset));
                } catch (Exception ex) { call.resolve(new JSObject().put("asset", asset).put("warning", "PDF 已保存，分享未打开")); }
            });
        } catch (Exception ex) { if (cloud != null && !paid) try { cloud.request("/v2/operations/refund", "POST", new JSONObject().put("id", operation)); } catch (Exception ignored) {} call.reject(ex.getMessage()); }
    }); }

    private void cloudProgress(String phase, int done, int total) {
        notifyListeners("cloudProgress", new JSObject().put("phase", phase).put("done", done).put("total", total));
    }

    // Creating a SurveyCloud serves as the configuration check: if the constructor throws, the
    // call resolves with configured false instead of rejecting. Otherwise it also schedules the
    // sync job and returns syncedAt from the account's cloud prefs, which is 0 when no sync has
    // been recorded.
    @PluginMethod
    public void cloudStatus(PluginCall call) {
        try {
            new SurveyCloud(getContext());
            SurveySyncJob.schedule(getContext());
            long at = getContext().getSharedPreferences(SurveyAccounts.cloudPrefs(getContext()), Context.MODE_PRIVATE).getLong("syncedAt", 0);
            call.resolve(new JSObject().put("configured", true).put("syncedAt", at));
        } catch (Exception ex) { call.resolve(new JSObject().put("configured", false)); }
    }

    @PluginMethod
    public void cloudSync(PluginCall call) {
        cloudIo.execute(() -> {
            try {
                // The snapshot is parsed only to validate it. It is then stored as pending and the
                // job is scheduled before the immediate sync runs. If that sync fails, the stored
                // snapshot remains for the scheduled job, and the rejection text says local data
                // is kept. The sync itself holds SurveySyncJob.LOCK.
                String json = call.getString("snapshot");
                new JSONObject(json);
                SurveySyncJob.pending(getContext(), json);
                SurveySyncJob.schedule(getContext());
                synchronized (SurveySyncJob.LOCK) {
                    JSONObject result = new SurveyCloud(getContext()).sync(root(), json, this::cloudProgress);
                    call.resolve(new JSObject(result.toString()));
                }
            } catch (Exception ex) { call.reject("本地数据保留；" + ex.getMessage()); }
        });
    }

    @PluginMethod
    public void audioInfo(PluginCall call) {
        io.execute(() -> {
            try {
                File file = file(call.getString("path"));
                if (SurveyRecorder.running) throw new IOException("请先停止录音");
                // Refused while recording because the WAV may still be growing. Below 3244 bytes,
                // the header plus a tenth of a second, the file counts as empty or unfinished.
                // With the rounding below, 64045 bytes gives (64001 + 31999) / 32000 = 3 seconds,
                // while 64044 gives exactly 2. analyzeCloudAudio computes the same count and hash.
                if (!file.isFile() || file.length() < 3244) throw new IOException("录音为空或未保存完成");
                // 去掉 44 字节 WAV 头，按每秒 32000 字节向上取整
                call.resolve(new JSObject().put("seconds", (file.length() - 44 + 31999) / 32000)
                        .put("sha256", SurveyCloud.hash(file)));
            } catch (Exception ex) { call.reject(ex.getMessage()); }
        });
    }

    @PluginMethod
    public void recognizePlan(PluginCall call) {
        network.execute(() -> {
            try {
                SurveyCloud cloud = new SurveyCloud(getContext());
                // The operation id comes from the caller rather than being created here, and no
                // refund is attempted on failure. markersOnly in the body picks the markers route
                // instead of vision, and the whole body is sent unchanged.
                cloud.operation = call.getString("operation");
                JSObject body = call.getObject("body");
                String route = body.optBoolean("markersOnly", false) ? "/v2/survey/markers" : "/v2/survey/vision";
                call.resolve(new JSObject(cloud.request(route, "POST", body).toString()));
            } catch (Exception ex) { call.reject(ex.getMessage()); }
        });
    }

    @PluginMethod
    public void analyzeCloudAudio(PluginCall call) {
        network.execute(() -> {
            // First it registers an "audio" operation charged by rounded-up seconds, then it
            // transcribes through cloud.audio. It summarizes only when the transcript is complete.
            // An incomplete transcript requests a refund but still returns the result, and any
            // thrown error requests a refund once SurveyCloud exists.
            String operation = UUID.randomUUID().toString();
            SurveyCloud cloud = null;
            try {
                File file = file(call.getString("path"));
                if (!file.isFile() || !file.getName().endsWith(".wav")) throw new IOException("录音文件未找到");
                if (SurveyAccounts.token(getContext()).isEmpty()) throw new IOException("请先登录");
                cloud = new SurveyCloud(getContext());
                long seconds = (file.length() - 44 + 31999) / 32000;
                String sha = SurveyCloud.hash(file);
                // When JS sends confirmedSha256, the file must still have that hash and the
                // confirmed second count, or the call fails before anything is charged. A missing
                // confirmedSeconds defaults to -1, which never matches, because the rounding never
                // yields less than 0.
                if (call.getData().has("confirmedSha256") && (!sha.equals(call.getString("confirmedSha256")) || seconds != call.getData().optLong("confirmedSeconds", -1))) throw new IOException("录音文件已变化，请重新确认积分");
                cloud.request("/v2/operations", "POST", new JSONObject().put("id", operation).put("kind", "audio").put("seconds", seconds));
                cloud.operation = operation;
                JSONObject result = cloud.audio(file, this::cloudProgress);
                // The file hash and a fixed provider label are added to the result for JS.
                result.put("audioSha256", sha).put("provider", "火山录音文件识别");
                // A summary failure requests a refund but still resolves with the transcript and a
                // warning. If that refund request itself throws, the outer catch requests the
                // refund again and rejects.
                if (result.optBoolean("complete")) {
                    try {
                        JSONObject summary = cloud.summarize(result.getString("transcript"), call.getString("customer", ""), call.getString("room", ""));
                        result.put("summary", summary.getString("summary")).put("summaryProvider", summary.optString("provider"));
                    } catch (Exception ex) { cloud.request("/v2/operations/refund", "POST", new JSONObject().put("id", operation)); result.put("warning", "转写保留，提炼未完成，本次积分已退回"); }
                } else cloud.request("/v2/operations/refund", "POST", new JSONObject().put("id", operation));
                call.resolve(new JSObject(result.toString()));
            } catch (Exception ex) {
                if (cloud != null) try { cloud.request("/v2/operations/refund", "POST", new JSONObject().put("id", operation)); } catch (Exception ignored) {}
                call.reject("录音提炼未完成，原音频保留：" + ex.getMessage());
            }
        });
    }

    @PluginMethod
    public void restoreCloud(final PluginCall call) {
        cloudIo.execute(() -> {
            try {
                // Refused while recording. The restore then runs on cloudIo under
                // SurveySyncJob.LOCK, so it comes after any queued cloudSync and never runs while
                // another holder of the lock does.
                if (SurveyRecorder.running) throw new IOException("请先停止录音");
                synchronized (SurveySyncJob.LOCK) {
                    JSONObject result = new SurveyCloud(getContext()).restore(root(), this::cloudProgress);
                    call.resolve(new JSObject(result.toString()));
                }
            }
            catch (Exception ex) { call.reject(ex.getMessage()); }
        });
    }

    @PluginMethod
    public void summarizeCloud(final PluginCall call) {
        network.execute(() -> {
            String operation = UUID.randomUUID().toString();
            SurveyCloud cloud = null;
            try {
                File source = file(call.getString("path"));
                if (!source.isFile()) throw new IOException("原录音未找到");
                cloud = new SurveyCloud(getContext());
                // The charge uses the rounded-up duration of the source file, even though only the
                // caller's transcript is sent for summary. Any failure after SurveyCloud exists
                // requests a refund.
                cloud.request("/v2/operations", "POST", new JSONObject().put("id", operation).put("kind", "audio").put("seconds", (source.length() - 44 + 31999) / 32000));
                cloud.operation = operation;
                JSONObject result = cloud.summarize(call.getString("transcript"), call.getString("customer", ""), call.getString("room", ""));
                call.resolve(new JSObject(result.toString()));
            } catch (Exception ex) {
                if (cloud != null) try { cloud.request("/v2/operations/refund", "POST", new JSONObject().put("id", operation)); } catch (Exception ignored) {}
                call.reject("转写已保留；" + ex.getMessage());
            }
        });
    }

    // Posts the recording as multipart form data to an endpoint the caller chooses. HTTPS is
    // required except for localhost and 127.0.0.1. Redirects are not followed, so a 3xx response
    // just fails the 2xx check below. Chunked streaming in 64 KiB pieces sends the file without
    // buffering it whole, with a 30 s connect timeout and a 5 min read timeout.
    @PluginMethod
    public void analyzeAudio(PluginCall call) {
        network.execute(() -> {
            HttpURLConnection http = null;
            try {
                File file = file(call.getString("path"));
                if (!file.isFile() || !file.getName().endsWith(".wav")) throw new IOException("录音文件未找到");
                if (SurveyRecorder.running) throw new IOException("请先停止录音");
                URL url = new URL(call.getString("endpoint", ""));
                if (!"https".equals(url.getProtocol()) && !Arrays.asList("localhost", "127.0.0.1").contains(url.getHost())) throw new IOException("请使用 HTTPS 音频接口");
                // http is assigned before any further setup, so the finally block can disconnect
                // it on every path.
                http = (HttpURLConnection) url.openConnection();
                http.setRequestMethod("POST");
                http.setConnectTimeout(30000);
                http.setReadTimeout(300000);
                http.setInstanceFollowRedirects(false);
                http.setDoOutput(true);
                http.setChunkedStreamingMode(65536);
                // The boundary is "MDT" plus 32 hex digits from a random UUID. The form carries
                // mode, fixed to "transcribe_summarize", then customer and room, then the file
                // part named recording.wav, and finally the closing boundary with its trailing
                // "--".
                String boundary = "MDT" + UUID.randomUUID().toString().replace("-", "");
                http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                http.setRequestProperty("Accept", "application/json");
                String token = call.getString("token", "");
                // The bearer header is sent only when the caller supplies a token.
                if (!token.isEmpty()) http.setRequestProperty("Authorization", "Bearer " + token);
                try (OutputStream output = http.getOutputStream()) {
                    for (String field : new String[] {"mode", "customer", "room"}) {
                        String value = field.equals("mode") ? "transcribe_summarize" : call.getString(field, "");
                        output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"\r\n\r\n" + value + "\r\n").getBytes(StandardCharsets.UTF_8));
                    }
                    output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"recording.wav\"\r\nContent-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    try (InputStream input = new FileInputStream(file)) { copy(input, output); }
                    output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                }
                int code = http.getResponseCode();
                if (code < 200 || code >= 300) throw new IOException("AI 接口返回 HTTP " + code);
                try (InputStream input = http.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int n;
                    while ((n = input.read(buffer)) != -1) {
                        // A response body over 2,000,000 bytes is refused before further
                        // buffering. The body must parse as a JSON object, or the call rejects.
                        if (bytes.size() + n > 2000000) throw new IOException("AI 响应过大");
                        bytes.write(buffer, 0, n);
                    }
                    call.resolve(new JSObject(bytes.toString("UTF-8")));
                }
            } catch (Exception ex) { call.reject("录音提炼失败，原音频仍保留：" + ex.getMessage()); }
            finally { if (http != null) http.disconnect(); }
        });
    }

    @PluginMethod public void map(PluginCall call) {
        try {
            String query = Uri.encode(call.getString("address", ""));
            // The address is URL-encoded into a maps search query. The intent is first pinned to
            // the maps app package and retried with any handler if that app is missing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=" + query)).setPackage("com.google.android.apps.maps");
            try { getActivity().startActivity(intent); } catch (ActivityNotFoundException ex) { intent.setPackage(null); getActivity().startActivity(intent); }
            call.resolve();
        } catch (Exception ex) { call.reject("无法打开 Google Maps"); }
    }

    @PluginMethod
    public void lock(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Locked keeps the current orientation, and unlocked allows every sensor orientation.
            // locked defaults to false.
            getActivity().setRequestedOrientation(call.getBoolean("locked", false) ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            call.resolve();
        });
    }

    @PluginMethod
    public void record(PluginCall call) {
        // Uses the same permission detour as the other microphone features but sets no flag, so
        // micResult falls through to startRecord.
        if (getPermissionState("microphone") != PermissionState.GRANTED) { requestPermissionForAlias("microphone", call, "micResult"); return; }
        startRecord(call);
    }

    @PermissionCallback
    private void micResult(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            if (call.getBoolean("realtime", false)) { if (voice != null) voice.stop(); realtime().start(call); }
            else if (call.getBoolean("voice", false)) voice().listen(call);
            else if (call.getBoolean("dictate", false)) startSpeech(call);
            else startRecord(call);
        }
        else call.reject("需要麦克风权限；仍可手动输入");
    }

    private void startRecord(PluginCall call) {
        try {
            // Refused while the realtime assistant is running or while the recorder's static
            // running flag shows a recording in progress.
            if (realtime != null && realtime.running()) throw new IOException("请先结束助理语音交流");
            if (SurveyRecorder.running) throw new IOException("已经在录音");
            File file = file(safe(call.getString("client")) + "/assets/" + UUID.randomUUID() + ".wav");
            file.getParentFile().mkdirs();
            // The recorder service receives the absolute path of a fresh UUID-named WAV. The call
            // resolves at once with the asset, so its size is the file's size at that moment, not
            // that of the finished recording.
            Intent intent = new Intent(getContext(), SurveyRecorder.class).putExtra("path", file.getAbsolutePath());
            ContextCompat.startForegroundService(getContext(), intent);
            call.resolve(asset(file, "audio/wav"));
        } catch (Exception ex) { call.reject(ex.getMessage()); }
    }

    @PluginMethod
    public void stopRecord(PluginCall call) {
        // Resolves right after asking the service to stop. recordStatus exposes the recorder's
        // running and error fields afterwards.
        getContext().stopService(new Intent(getContext(), SurveyRecorder.class));
        call.resolve();
    }

    @PluginMethod
    public void recordStatus(PluginCall call) {
        // Reads the static running and error fields of the recorder service.
        call.resolve(new JSObject().put("running", SurveyRecorder.running).put("error", SurveyRecorder.error));
    }

    @PluginMethod
    public void dictate(PluginCall call) {
        // The "dictate" flag lets micResult resume here after a prompt. The recorder check keeps
        // two features from competing for the microphone.
        call.getData().put("dictate", true);
        if (SurveyRecorder.running) { call.reject("请先结束录音，再使用手机语音输入；避免争用麦克风"); return; }
        if (getPermissionState("microphone") != PermissionState.GRANTED) { requestPermissionForAlias("microphone", call, "micResult"); return; }
        startSpeech(call);
    }

    private void startSpeech(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) { call.reject("手机未提供语音识别服务，请用键盘麦克风或手动输入"); return; }
            // Any earlier recognizer is destroyed so only one listens at a time; its call resolves
            // as cancelled.
            if (speech != null) { speech.destroy(); dictation.resolve(new JSObject().put("cancelled", true)); }
            // The new call becomes the dictation that this recognizer's listener answers.
            dictation = call;
            speech = SpeechRecognizer.createSpeechRecognizer(getContext());
            speech.setRecognitionListener(new RecognitionListener() {
                public void onReadyForSpeech(Bundle p) {} public void onBeginningOfSpeech() {} public void onRmsChanged(float r) {} public void onBufferReceived(byte[] b) {} public void onEndOfSpeech() {} public void onEvent(int e, Bundle b) {}
                // An error rejects with the recognizer's numeric code. A final result resolves
                // with the first candidate, or an empty string when there is none. Both then
                // destroy and null the recognizer.
                public void onError(int e) { call.reject("手机识别失败 (" + e + ")，可以继续手动输入"); speech.destroy(); speech = null; }
                // Each partial result sends its first candidate to JS as a "partial" event without
                // settling the call.
                public void onPartialResults(Bundle b) { ArrayList<String> v = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); if (v != null) notifyListeners("partial", new JSObject().put("text", v.get(0))); }
                public void onResults(Bundle b) { ArrayList<String> v = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); call.resolve(new JSObject().put("text", v == null ? "" : v.get(0))); speech.destroy(); speech = null; }
            });
            // Requests free-form recognition with partial results, in the caller's language or
            // "zh-CN" by default.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, call.getString("language", "zh-CN"))
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            speech.startListening(intent);
        });
    }

    @PluginMethod
    public void inventory(PluginCall call) {
        io.execute(() -> {
            try {
                JSArray assets = new JSArray();
                // The assets folder goes through file(), so the client id must pass safe(), and a
                // missing folder lists as empty. Temp files and zero-byte files are skipped. MIME
                // is guessed from the extension, with JPEG as the fallback.
                File dir = file(safe(call.getString("client")) + "/assets");
                File[] files = dir.listFiles();
                if (files != null) for (File item : files) {
                    String name = item.getName();
                    if (!name.endsWith(".tmp") && item.length() != 0) assets.put(asset(item, name.endsWith(".wav") ? "audio/wav" : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png" : "image/jpeg"));
                }
                call.resolve(new JSObject().put("assets", assets));
            } catch (Exception ex) { call.reject(ex.getMessage()); }
        });
    }

    @PluginMethod
    public void backup(PluginCall call) {
        io.execute(() -> {
            try {
                if (SurveyRecorder.running) throw new IOException("请先结束录音再备份");
                // The zip is written to the cache directory under a millisecond timestamp and
                // holds every non-temp file under the account root. It is offered through the
                // FileProvider with a chooser. The call resolves with its byte size right after
                // posting the chooser, without waiting for the user.
                File zip = new File(getContext().getCacheDir(), "量房完整备份-" + System.currentTimeMillis() + ".zip");
                try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) { zip(root(), root(), output); }
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", zip);
                getActivity().runOnUiThread(() -> getActivity().startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "保存完整量房备份")));
                call.resolve(new JSObject().put("bytes", zip.length()));
            } catch (Exception ex) { call.reject(ex.getMessage()); }
        });
    }

    @PluginMethod
    public void restoreBackup(final PluginCall call) {
        // Refused while recording. The picker accepts the MIME types under which zip files
        // commonly arrive.
        if (SurveyRecorder.running) { call.reject("请先结束录音"); return; }
        startActivityForResult(call, documentPicker().putExtra(Intent.EXTRA_MIME_TYPES,
            new String[] {"application/zip", "application/octet-stream", "application/x-zip-compressed"}), "restoreResult");
    }

    @ActivityCallback
    private void restoreResult(PluginCall call, ActivityResult result) {
        // Nothing under root changes until extraction and validation succeed. Entries are
        // extracted into a fresh staging folder in the cache, the staged state and media paths are
        // checked, and only then are assets copied and clients merged. staging is deleted in
        // finally, whatever the outcome.
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) { call.reject("恢复已取消"); return; }
        Uri source = result.getData().getData();
        io.execute(() -> {
            File staging = new File(getContext().getCacheDir(), "survey-restore-" + UUID.randomUUID());
            try {
                staging.mkdirs();
                try (ZipInputStream input = new ZipInputStream(getContext().getContentResolver().openInputStream(source))) {
                    byte[] buffer = new byte[65536]; ZipEntry entry; int entries = 0; long expanded = 0;
                    while ((entry = input.getNextEntry()) != null) {
                        // Extraction stops at more than 30000 entries or more than 8 GiB of
                        // expanded bytes in total. Each entry's canonical path must stay below
                        // staging, so a name like "../x" is refused.
                        if (++entries > 30000) throw new IOException("备份文件数量超限");
                        File item = new File(staging, entry.getName()).getCanonicalFile();
                        if (!item.getPath().startsWith(staging.getCanonicalPath() + File.separator)) throw new IOException("备份路径无效");
                        if (entry.isDirectory()) { item.mkdirs(); continue; }
                        item.getParentFile().mkdirs();
                        try (FileOutputStream out = new FileOutputStream(item)) {
                            for (int n; (n = input.read(buffer)) != -1;) {
                                expanded += n;
                                if (expanded > 8L * 1024 * 1024 * 1024) throw new IOException("备份超过 8GB，请分客户恢复");
                                out.write(buffer, 0, n);
                            }
                        }
                    }
                }

                // The staged state.json must exist and have schema 1. When no local state exists,
                // the backup state itself becomes the base, and each restored client replaces
                // itself in the loop below.
                JSONObject recovery = new JSONObject(read(new File(staging, "state.json")));
                if (recovery.getInt("schema") != 1) throw new IOException("备份版本不兼容");
                JSONArray restoredClients = recovery.getJSONArray("clients");
                File target = new File(root(), "state.json");
                JSONObject state = target.exists() ? new JSONObject(read(target)) : recovery;
                JSONArray localClients = state.getJSONArray("clients");
                for (int i = 0; i < restoredClients.length(); i++) {
                    JSONObject restoredClient = restoredClients.getJSONObject(i);
                    // Every client id must pass safe(). Every media path in pages, recordings and
                    // exports must start with "<id>/assets/", contain no ".." or backslash, and
                    // exist as a staged file. A page or recording with no asset object is skipped.
                    String id = safe(restoredClient.getString("id"));
                    for (String key : new String[] {"pages", "recordings", "exports"}) {
                        JSONArray items = restoredClient.getJSONArray(key);
                        for (int j = 0; j < items.length(); j++) {
                            JSONObject item = items.getJSONObject(j);
                            JSONObject media = key.equals("exports") ? item : item.optJSONObject("asset");
                            if (media == null) continue;
                            String mediaPath = media.getString("path");
                            if (!mediaPath.startsWith(id + "/assets/") || mediaPath.contains("..") || mediaPath.contains("\\")) throw new IOException("客户文件路径无效");
                            if (!new File(staging, mediaPath).isFile()) throw new IOException("备份缺少原文件");
                        }
                    }
                }
                // Before anything changes, a copy of the current state is kept as
                // recovery-state-<millis>.json.
                if (target.exists()) write(new File(root(), "recovery-state-" + System.currentTimeMillis() + ".json"), read(target).getBytes(StandardCharsets.UTF_8));

                for (int index = 0; index < restoredClients.length(); index++) {
                    JSONObject restored = restoredClients.getJSONObject(index);
                    String id = restored.getString("id");
                    File sourceAssets = new File(staging, id + "/assets");
                    File targetAssets = file(id + "/assets");
                    targetAssets.mkdirs();
                    File[] files = sourceAssets.listFiles();
                    if (files != null) for (File sourceFile : files) {
                        File destination = new File(targetAssets, sourceFile.getName());
                        // A file that already exists under the same name is kept, not overwritten,
                        // so local originals win over the backup.
                        if (destination.exists()) continue;
                        try (InputStream in = new FileInputStream(sourceFile); FileOutputStream out = new FileOutputStream(destination)) { copy(in, out); out.getFD().sync(); }
                    }
                    // A restored client replaces the local client with the same id at its existing
                    // position, or is appended when its id is new. Local clients that are absent
                    // from the backup are left as they are.
                    boolean replaced = false;
                    for (int existing = 0; existing < localClients.length(); existing++) {
                        if (localClients.getJSONObject(existing).getString("id").equals(id)) { localClients.put(existing, restored); replaced = true; break; }
                    }
                    if (!replaced) localClients.put(restored);
                }
                // The merged state is written atomically and also returned as JSON, so JS can
                // reload without another load call.
                write(target, state.toString().getBytes(StandardCharsets.UTF_8));
                call.resolve(new JSObject().put("json", state.toString()));
            } catch (Exception ex) {
                call.reject("恢复失败，现有档案保留：" + ex.getMessage());
            } finally {
                clearStage(staging);
            }
        });
    }

    // Deletes children before their parents, because File.delete only removes empty folders.
    // Failed deletions are ignored.
    private void clearStage(File item) {
        if (item.isDirectory()) {
            File[] children = item.listFiles();
            if (children != null) for (File child : children) clearStage(child);
        }
        item.delete();
    }

    // Copies until end of stream through a 64 KiB buffer. Neither stream is closed here; the
    // callers own them.
    private void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536]; int n; while ((n = input.read(buffer)) != -1) output.write(buffer, 0, n);
    }

    @ActivityCallback
    private void pickManyResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) { call.reject("导入已取消"); return; }
        Intent data = result.getData();
        ArrayList<Uri> sources = new ArrayList<>();
        // A multi-select result arrives as ClipData, while a single choice may arrive only through
        // getData(). URIs are collected in the callback, and copying runs on io.
        if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) sources.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) sources.add(data.getData());
        io.execute(() -> {
            try {
                JSArray assets = new JSArray();
                String client = safe(call.getString("client"));
                for (Uri source : sources) {
                    String mime = getContext().getContentResolver().getType(source);
                    // Items are checked one by one, and the first item that is neither JPEG nor
                    // PNG rejects the whole call.
                    if (!"image/jpeg".equals(mime) && !"image/png".equals(mime)) throw new IOException("批量挂载仅支持 JPG、PNG");
                    String name = "photo";
                    // The display name comes from OpenableColumns, defaults to "photo", and is
                    // reported as the asset name, while the stored file gets a UUID name.
                    try (Cursor cursor = getContext().getContentResolver().query(source, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0); }
                    File item = file(client + "/assets/" + UUID.randomUUID() + (mime.equals("image/png") ? ".png" : ".jpg"));
                    item.getParentFile().mkdirs();
                    File temp = new File(item + ".tmp");
                    try (InputStream in = getContext().getContentResolver().openInputStream(source); FileOutputStream out = new FileOutputStream(temp)) { copy(in, out); out.getFD().sync(); }
                    if (!temp.renameTo(item)) throw new IOException("原图保存失败");
                    assets.put(asset(item, mime).put("name", name));
                }
                call.resolve(new JSObject().put("assets", assets));
            } catch (Exception ex) { call.reject(ex.getMessage()); }
        });
    }

    // Walks source recursively and adds one entry per regular file, named relative to root with
    // forward slashes. .tmp files are skipped, and folders get no entries of their own, so empty
    // folders are not saved. A folder that cannot be listed is skipped.
    private void zip(File root, File source, ZipOutputStream output) throws IOException {
        File[] items = source.listFiles(); if (items == null) return;
        for (File item : items) {
            if (item.isDirectory()) { zip(root, item, output); continue; }
            if (item.getName().endsWith(".tmp")) continue;
            String name = item.getCanonicalPath().substring(root.getCanonicalPath().length() + 1).replace('\\', '/');
            output.putNextEntry(new ZipEntry(name));
            try (InputStream input = new FileInputStream(item)) { copy(input, output); }
            output.closeEntry();
        }
    }
}
