package app.torvelix.fawz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, and no more: Robolectric has no WebView provider, so this names one and keeps the
 * service worker client; it launches MainActivity as the launcher does and hands the bridge the page's
 * calls exactly as native-bridge.js sends them (androidBridge.postMessage). Every script the bridge sends
 * back to the page is kept in {@link #sent}. The shadows are registered in robolectric.properties.
 */
public final class Host {
    /** Every script the bridge evaluated in the page, in order. */
    public static final List<String> sent = new ArrayList<>();
    private static WebView web;
    private static int nextId;

    private Host() {}

    /** The page's WebView: records every script evaluated in it. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (sent) { sent.add(script); }
            super.evaluateJavascript(script, callback);
        }
    }

    /** ServiceWorkerController without a WebView provider: keeps the client the bridge sets. */
    @Implements(ServiceWorkerController.class)
    public static class Workers {
        private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
            private ServiceWorkerClient client;
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
        };

        @Implementation
        protected static ServiceWorkerController getInstance() { return CONTROLLER; }
    }

    /** Launches MainActivity with the launcher's intent. */
    public static ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(provider);
        synchronized (sent) { sent.clear(); }
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        web = c.get().getBridge().getWebView();
        idle();
        return c;
    }

    /** The page's call; returns the bridge's whole answer to it (callbackId, success, data or error). */
    public static JSONObject call(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++nextId);
        MessageHandler bridge = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                + method + "\",\"options\":" + (options == null ? "{}" : options) + "}");
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            for (String js : snapshot()) {
                JSONObject m = message(js);
                if (m != null && id.equals(m.optString("callbackId"))) return m;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer to " + plugin + "." + method);
            Thread.sleep(10);
        }
    }

    /** The answer's data, failing with the plugin's error when the call was rejected. */
    public static JSONObject data(String plugin, String method, String options) throws Exception {
        JSONObject m = call(plugin, method, options);
        if (!m.getBoolean("success")) throw new AssertionError(plugin + "." + method + ": " + m.opt("error"));
        return m.optJSONObject("data") == null ? new JSONObject() : m.getJSONObject("data");
    }

    /** The message inside a window.Capacitor.fromNative(...) script, else null. */
    public static JSONObject message(String js) {
        String head = "window.Capacitor.fromNative(";
        if (!js.startsWith(head)) return null;
        try { return new JSONObject(js.substring(head.length(), js.length() - 1)); } catch (Exception e) { return null; }
    }

    public static List<String> snapshot() {
        synchronized (sent) { return new ArrayList<>(sent); }
    }

    /** Runs what the plugin thread and the main thread have queued. */
    public static void idle() {
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if ("CapacitorPlugins".equals(l.getThread().getName())) shadowOf(l).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
