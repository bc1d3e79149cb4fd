/*
 * Test harness that stands in for Android's host and the anime page around the real MainActivity.
 * Two Robolectric shadows capture what the app does to the WebView: one records every evaluated
 * script with its callback, the other keeps the service worker client. start builds the activity;
 * load, send and answer play the page's side; replies and await parse what the app sent back
 * through the fromNative script. Time only moves when tick or idle runs the main looper, so every
 * wait in a test goes through them.
 */
package org.selrera.anime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's host and the anime page around the real MainActivity: Robolectric starts the
 * activity, the page's loads, answers and plugin calls are played here, and what the app sends to
 * the page is read back.
 */
public final class PageHost {
    static final String PAGE = "https://anime-site.example/anime/";
    /**
     * Every answer to the page is a script of this prefix, a JSON object and a closing
     * parenthesis; replies reads it back by stripping both ends.
     */
    private static final String REPLY = "window.Capacitor.fromNative(";

    /** Robolectric cannot make the platform's controller; this one keeps the client set on it. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        /**
         * Static so tests can reach the client the app set; the resetter clears it between tests.
         */
        static ServiceWorkerClient client;

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient value) {
                    client = value;
                }
            };
        }

        @Resetter
        public static void reset() {
            client = null;
        }
    }

    /** Keeps every script the app evaluates in the page, with its callback, for the page to answer. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * The two lists stay index-aligned; answer sets a used callback to null instead of
         * removing it, so the indexes never shift.
         */
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The parent shadow's own handling is kept, and the script is recorded as well.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            callbacks.add(callback);
        }

        @RealObject private WebView real;

        /** The page fills the space and frame its WebView is given, as a real WebView does. */
        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Takes the size from each measure spec whatever its mode, so the WebView fills
            // exactly what its parent offers.
            ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
                    ReflectionHelpers.ClassParameter.from(int.class, View.MeasureSpec.getSize(widthSpec)),
                    ReflectionHelpers.ClassParameter.from(int.class, View.MeasureSpec.getSize(heightSpec)));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Runs View's own setFrame on the real WebView, so its layout bounds are really
            // applied.
            return Shadow.directlyOn(real, View.class, "setFrame",
                    ReflectionHelpers.ClassParameter.from(int.class, left),
                    ReflectionHelpers.ClassParameter.from(int.class, top),
                    ReflectionHelpers.ClassParameter.from(int.class, right),
                    ReflectionHelpers.ClassParameter.from(int.class, bottom));
        }

        /** The host only tells of pages that have loaded whole. */
        @Implementation
        protected int getProgress() {
            return 100;
        }

        /** The page draws whatever it was asked to, so a visual state callback comes next frame. */
        @Implementation
        protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
            // Posting to the main looper means the callback fires on the next idle or tick, never
            // during the call itself.
            new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final PageWebView page;
    /**
     * Counts plugin calls so that each one gets a distinct id: page-1, page-2, and so on.
     */
    private int callbackIds;

    private PageHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = activity.getBridge().getWebView();
        this.page = Shadow.extract(webView);
    }

    /** Starts MainActivity as Android does, with the link as the intent's data when given. */
    static PageHost start(String link) {
        // The WebView package and the display's HDR abilities are set before the activity is
        // built, so setup already sees them.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The device's display, which reports no HDR output.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 500f, 250f, 0.1f);
        // With no link the intent is ACTION_VIEW with no data, which the activity treats as a
        // plain launch.
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        // setup runs the lifecycle through resume; window focus and one tick let work posted
        // during startup run.
        PageHost host = new PageHost(Robolectric.buildActivity(MainActivity.class, intent).setup()
                .windowFocusChanged(true));
        tick();
        return host;
    }

    /** The page at url has loaded: the WebView shows it and the bridge's client hears of it. */
    void load(String url) {
        // Calls the bridge's client in the order a real load does, started then finished, and then
        // runs what those callbacks posted.
        webView.loadUrl(url);
        activity.getBridge().getWebViewClient().onPageStarted(webView, url, null);
        activity.getBridge().getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    /** The page answers each script sent so far that contains the fragment, and forgets them. */
    int answer(String fragment, String value) {
        // Answers every pending script that matches: two matching scripts return 2, and a repeated
        // call returns 0 because their callbacks are now null.
        int answered = 0;
        for (int index = 0; index < page.scripts.size(); index++) {
            ValueCallback<String> callback = page.callbacks.get(index);
            if (callback != null && page.scripts.get(index).contains(fragment)) {
                page.callbacks.set(index, null);
                callback.onReceiveValue(value);
                answered++;
            }
        }
        return answered;
    }

    List<String> scriptsWith(String fragment) {
        List<String> found = new ArrayList<>();
        // Also returns scripts that were already answered, since only callbacks are cleared.
        for (String script : page.scripts) if (script.contains(fragment)) found.add(script);
        return found;
    }

    /** Calls a plugin method as the page does, through the bridge's message handler. */
    String send(String plugin, String method, JSObject options) {
        // Pre-increment, so the first id is page-1.
        String callbackId = "page-" + ++callbackIds;
        JSObject message = new JSObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", options == null ? new JSObject() : options);
        ((MessageHandler) page.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Calls a plugin method and waits for its answer: {success, data} or {success, error}. */
    JSONObject call(String plugin, String method, JSObject options) {
        // Only the first answer is returned; a listener's later events are read with replies.
        return await(send(plugin, method, options)).get(0);
    }

    /**
     * Lets 10 ms pass: the main looper runs what falls due and the app's own threads, which wait on
     * the same clock, get a moment to run.
     */
    static void tick() {
        // Advances the paused looper's clock by 10 ms, then sleeps 2 ms of real time so the app's
        // worker threads can move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(2);
        } catch (InterruptedException interrupted) {
            throw new AssertionError(interrupted);
        }
    }

    /** The data of a successful call, failing the test on a rejection. */
    JSONObject resolve(String plugin, String method, JSObject options) {
        JSONObject reply = call(plugin, method, options);
        // Rejection fails the test with the whole reply; a success without data gives an empty
        // object.
        if (!reply.optBoolean("success")) throw new AssertionError(method + " rejected: " + reply);
        JSONObject data = reply.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /** Every answer sent to the page for the callback, in order (a listener gets many). */
    List<JSONObject> replies(String callbackId) {
        List<JSONObject> found = new ArrayList<>();
        // Iterates over a copy, so scripts that other threads add during the loop do not disturb
        // it.
        for (String script : new ArrayList<>(page.scripts)) {
            if (!script.startsWith(REPLY)) continue;
            try {
                // For "window.Capacitor.fromNative({...})" this keeps "{...}"; any reply that is
                // not JSON fails the test.
                JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
                if (callbackId.equals(reply.optString("callbackId"))) found.add(reply);
            } catch (JSONException notJson) {
                throw new AssertionError(notJson);
            }
        }
        return found;
    }

    /** The answers for the callback, once at least one has come. */
    List<JSONObject> await(String callbackId) {
        // Up to 2000 ticks, about 20 s of looper time, before the test is failed.
        for (int step = 0; step < 2_000; step++) {
            List<JSONObject> found = replies(callbackId);
            if (!found.isEmpty()) return found;
            tick();
        }
        throw new AssertionError("nothing sent to " + callbackId);
    }

    /** Registers a listener as the page does; its events arrive as replies to the returned id. */
    String listen(String plugin, String event) {
        String callbackId = send(plugin, "addListener", new JSObject().put("eventName", event));
        // Runs the main looper so the registration is handled before the test does anything that
        // sends events.
        idle();
        return callbackId;
    }

    /** A request the page makes, as the WebView hands it to its client. */
    static WebResourceRequest request(String method, String url) {
        // Looks like a subresource fetch: not the main frame, no redirect, no gesture and no
        // headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    static void idle() {
        // Runs everything already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
