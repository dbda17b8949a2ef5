package com.gardedex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The web app's side of the bridge in tests: starts MainActivity, calls SurveyNative through the
 * bridge's androidBridge.postMessage as the page does, and reads what the bridge hands back as
 * window.Capacitor.fromNative(...). Tests that use it run with {@code @Config(shadows =
 * {Page.Scripts.class, Page.ServiceWorkers.class})}.
 */
final class Page {
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    static volatile ValueCallback<String> lastCallback;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private int next;

    private Page(Intent intent) {
        scripts.clear();
        // Robolectric has no WebView provider; Capacitor asks for its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // FileProvider keeps its roots in a static cache, which would point at an earlier test's files.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    static Page start() { return new Page(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)); }

    static Page start(Intent intent) { return new Page(intent); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Posts a call and returns its callback id. */
    String post(String method, JSONObject options) throws Exception {
        String id = "t" + (++next);
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "SurveyNative")
                .put("methodName", method).put("options", options == null ? new JSONObject() : options).toString());
        return id;
    }

    /** Every reply the bridge has sent for a callback id so far. */
    static List<JSONObject> replies(String id) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String script : scripts) {
            if (!script.startsWith("window.Capacitor.fromNative(")) continue;
            JSONObject reply = new JSONObject(script.substring(28, script.length() - 1));
            if (id.equals(reply.optString("callbackId"))) found.add(reply);
        }
        return found;
    }

    /** Waits, idling the main looper, until a callback id has its first reply. */
    static JSONObject reply(String id) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            List<JSONObject> found = replies(id);
            if (!found.isEmpty()) return found.get(0);
            Thread.sleep(10);
        }
        throw new AssertionError("no reply for " + id);
    }

    /** Calls a method and returns the data of its successful reply. */
    JSONObject call(String method, JSONObject options) throws Exception {
        JSONObject reply = reply(post(method, options));
        assertTrue(method + ": " + reply, reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    /** Calls a method that must fail and returns its error message. */
    String fail(String method, JSONObject options) throws Exception {
        JSONObject reply = reply(post(method, options));
        assertTrue(method + " should fail: " + reply, !reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /** Waits for the activity that a call started for a result, and answers it as that activity would. */
    void answer(int code, Intent data) throws Exception {
        for (int wait = 0; wait < 2000 && shadowOf(activity).peekNextStartedActivityForResult() == null; wait++) { idle(); Thread.sleep(10); }
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, code, data);
    }

    /** Loads the archive as the page does first thing, which makes the data root, and returns that root. */
    File load() throws Exception {
        return new File(Uri.parse(call("load", null).getString("root")).getPath());
    }

    /** Signs a new member up as the page does, and returns the member's id. */
    String register(String account) throws Exception {
        return call("memberRequest", new JSONObject().put("route", "/v2/register").put("body", new JSONObject().put("account", account).put("password", "secret-1")))
                .getJSONObject("user").getString("id");
    }

    /** Registers a listener as the page's addListener does; its events come back under the id. */
    String listen(String event) throws Exception {
        return post("addListener", new JSONObject().put("eventName", event));
    }

    /** Records every script the bridge evaluates, not only the last one. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            lastCallback = callback;
            super.evaluateJavascript(script, callback);
        }
    }

    /** Stands in for the WebView provider's service worker controller, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }
}
