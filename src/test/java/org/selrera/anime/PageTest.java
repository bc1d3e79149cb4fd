/*
 * Tests the page jobs that MainActivity and its WebView clients perform, driven through PageHost.
 * They check which scripts reach which pages, how app links open the page, the back-button
 * sequence, requests answered from the app's bundled assets or the web override, and how
 * fullscreen, pause and rotation change the window and content view. Tests check results only
 * through recorded scripts, intents, toasts, views and window attributes.
 */
package org.selrera.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

/** The page jobs that MainActivity and its WebView clients run (JOBS.md 2 to 9). */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    @Test
    public void theAnimePageGetsTheMotionLayerAndNativeSettingsAndOtherPagesDoNot() {
        PageHost host = PageHost.start(null);
        // The account page gets neither the motion layer nor the native settings script.
        host.load("https://anime-site.example/account");
        assertTrue(host.scriptsWith("__selreraMotionLayer").isEmpty());
        assertTrue(host.scriptsWith("__selreraNativeHdrPreview").isEmpty());

        host.load(PageHost.PAGE);
        // Exactly one script asks about data-selrera-layer; answering true is followed by one
        // motion layer script.
        assertEquals(1, host.answer("data-selrera-layer", "true"));
        assertTrue(host.scriptsWith("window.__selreraMotionLayer = ").size() == 1);
        assertTrue(host.scriptsWith("window.__selreraNativeHdrPreview=true;\n").get(0)
                .contains("window.__selreraNativeSettings"));
    }

    @Test
    public void appLinksOpenThePageAtLaunchAndOnANewIntentAndOthersAreIgnored() {
        // A share link at launch waits until the anime page has loaded, then becomes the #watch
        // route with its query kept; slashes are JSON-escaped in the script.
        PageHost host = PageHost.start("https://anime-site.example/anime/api/share/abc?episode=3&provider=x");
        assertTrue(host.scriptsWith("new URL(").isEmpty());
        host.load(PageHost.PAGE);
        assertTrue(host.scriptsWith("new URL(").get(0)
                .contains("\"https:\\/\\/anime-site.example\\/anime\\/#watch\\/abc?episode=3&provider=x\""));

        // The page is already loaded, so a link on a new intent is sent at once, here as the
        // #title route.
        host.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("demo-anime://anime-site.example/anime#title/xyz")));
        assertEquals(2, host.scriptsWith("new URL(").size());
        assertTrue(host.scriptsWith("new URL(").get(1).contains("#title\\/xyz"));

        // Each of these is ignored: another host, an explicit port, a user part, or an extra path
        // segment after the share id.
        for (String ignored : new String[] {
                "https://other.example/anime/api/share/abc",
                "https://anime-site.example:8443/anime/api/share/abc",
                "https://someone@anime-site.example/anime/api/share/abc",
                "https://anime-site.example/anime/api/share/abc/def"}) {
            host.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ignored)));
        }
        assertEquals(2, host.scriptsWith("new URL(").size());
    }

    @Test
    public void backAsksThePageThenHistoryThenConfirmsBeforeClosing() {
        PageHost host = PageHost.start(null);
        // The page handles back itself, so there is no history step and no toast.
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, host.answer("__selreraHandleNativeBack", "true"));
        assertEquals(0, host.page.getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());

        // The page declines and history exists, so the WebView goes back once.
        host.page.setCanGoBack(true);
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        host.answer("__selreraHandleNativeBack", "false");
        assertEquals(1, host.page.getGoBackInvocations());

        // With nothing left, the first declined back only shows a toast. The second, with no clock
        // change in between, finishes the activity.
        host.page.setCanGoBack(false);
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        host.answer("__selreraHandleNativeBack", "false");
        assertEquals("再按一次返回鍵退出", ShadowToast.getTextOfLatestToast());
        assertFalse(host.activity.isFinishing());
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        host.answer("__selreraHandleNativeBack", "false");
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void fontsAndWordmarkAreAnsweredFromTheApkAndOtherRequestsFallThrough() throws IOException {
        PageHost host = PageHost.start(null);
        for (String path : new String[] {
                "fonts/resource-han-rounded-hk-heavy.ttf", "fonts/resource-han-rounded-cn-heavy.ttf"}) {
            WebResourceResponse font = intercept(host, "GET", "https://anime-site.example/anime/" + path);
            assertEquals("font/ttf", font.getMimeType());
            // 31536000 seconds is 365 days.
            assertEquals("public, max-age=31536000, immutable", font.getResponseHeaders().get("Cache-Control"));
            assertTrue(font.getData().read() >= 0);
        }
        for (String name : new String[] {
                "selrera-anime-wordmark-loading.webp", "selrera-anime-wordmark-loading-3279770c757f.webp"}) {
            WebResourceResponse wordmark = intercept(host, "GET", "https://anime-site.example/anime/" + name);
            assertEquals("image/webp", wordmark.getMimeType());
        }
        // Wrong method, wrong host and an unknown font all pass through: either no response or one
        // that is not a font.
        for (String[] other : new String[][] {
                {"POST", "https://anime-site.example/anime/fonts/resource-han-rounded-hk-heavy.ttf"},
                {"GET", "https://elsewhere.example/anime/fonts/resource-han-rounded-hk-heavy.ttf"},
                {"GET", "https://anime-site.example/anime/fonts/other.ttf"}}) {
            WebResourceResponse passed = intercept(host, other[0], other[1]);
            assertTrue(passed == null || !"font/ttf".equals(passed.getMimeType()));
        }
    }

    private static WebResourceResponse intercept(PageHost host, String method, String url) {
        return host.activity.getBridge().getWebViewClient()
                .shouldInterceptRequest(host.webView, PageHost.request(method, url));
    }

    /** A context whose build setting selrera_web_override holds the given value. */
    private static Context withOverride(Context base, String value) {
        Resources resources = base.getResources();
        Resources configured = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.selrera_web_override ? value : super.getString(id);
            }
        };
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return configured;
            }
        };
    }

    @Test
    public void theWebOverrideServesScriptsAndStylesFromItsBaseOrTheDevice() throws IOException {
        PageHost host = PageHost.start(null);
        // Port 0 picks a free port. Only /anime/app.js exists; everything else is a 404, where
        // length -1 sends no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/anime/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().equals("/anime/app.js");
            byte[] body = "window.override=1".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            if (known) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // With a base ending in "/", a page path such as /anime/app.js is fetched from base
            // plus anime/app.js.
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            PreviewWebOverride override = new PreviewWebOverride(withOverride(host.activity, base));
            assertTrue(override.enabled());
            BundledFontWebViewClient client =
                    new BundledFontWebViewClient(host.activity.getBridge(), host.activity.getAssets(), override);
            WebResourceResponse script = client.shouldInterceptRequest(host.webView,
                    PageHost.request("GET", "https://anime-site.example/anime/app.js"));
            assertEquals("text/javascript", script.getMimeType());
            assertEquals("no-store", script.getResponseHeaders().get("Cache-Control"));
            assertEquals("window.override=1", read(script.getData()));
            // A 404 from the base, an api path, a file type other than script or style, and a POST
            // all give null, so the normal request goes ahead.
            assertNull(override.intercept(PageHost.request("GET", "https://anime-site.example/anime/missing.js")));
            assertNull(override.intercept(PageHost.request("GET", "https://anime-site.example/anime/api/app.js")));
            assertNull(override.intercept(PageHost.request("GET", "https://anime-site.example/anime/app.png")));
            assertNull(override.intercept(PageHost.request("POST", "https://anime-site.example/anime/app.js")));
        } finally {
            server.stop(0);
        }

        // The value "device" reads from web-override/anime in the app's external files folder:
        // app.css is there, app.js is not.
        File folder = new File(host.activity.getExternalFilesDir(null), "web-override/anime");
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "app.css").toPath(), "body{}".getBytes(StandardCharsets.UTF_8));
        PreviewWebOverride device = new PreviewWebOverride(withOverride(host.activity, "device"));
        WebResourceResponse style = device.intercept(PageHost.request("GET", "https://anime-site.example/anime/app.css"));
        assertEquals("text/css", style.getMimeType());
        assertEquals("body{}", read(style.getData()));
        assertNull(device.intercept(PageHost.request("GET", "https://anime-site.example/anime/app.js")));
        // Without a configured value the override is off.
        assertFalse(new PreviewWebOverride(host.activity).enabled());
    }

    private static String read(InputStream input) throws IOException {
        // Closes the response stream once it has been read.
        try (InputStream data = input) {
            return new String(data.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void browserFullscreenShowsThePageViewOverTheContentAndLeavesOnHide() {
        PageHost host = PageHost.start(null);
        WebChromeClient chrome = host.page.getWebChromeClient();
        FrameLayout content = host.activity.findViewById(android.R.id.content);
        View video = new View(host.activity);
        boolean[] hidden = new boolean[2];
        // The first custom view is added to the content view and turns the player window
        // fullscreen.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(content, video.getParent());
        assertTrue(PlayerWindowController.of(host.activity).isFullscreen());

        // A second show while one is up is refused at once through its own callback; the first
        // view stays.
        chrome.onShowCustomView(new View(host.activity), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertFalse(hidden[0]);

        // Hiding calls the first view's callback, removes it and leaves fullscreen.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertFalse(PlayerWindowController.of(host.activity).isFullscreen());
    }

    @Test
    public void pauseAndResumePutThePlayerWindowAwayAndBringItBack() {
        PageHost host = PageHost.start(null);
        PlayerWindowController.of(host.activity).setFullscreen(true);
        // Resume must put back both the keep-screen-on flag and fullscreen for a window that was
        // fullscreen before the pause.
        host.controller.pause();
        // While the app is away the system lets the window's flag go; resuming applies it again.
        host.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        host.controller.resume();
        assertTrue((host.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(PlayerWindowController.of(host.activity).isFullscreen());
    }

    @Test
    public void turningCoversTheContentWithTheOldFrameUntilThePageHasLaidOut() {
        PageHost host = PageHost.start(null);
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        // Outside fullscreen the window uses a jump cut on rotation; the end of the test shows
        // fullscreen switching it to rotate.
        assertEquals(WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT,
                host.activity.getWindow().getAttributes().rotationAnimation);
        int children = content.getChildCount();

        ShadowDisplay.getDefaultDisplay();
        shadowOf(host.activity.getDisplay()).setRotation(Surface.ROTATION_90);
        RuntimeEnvironment.setQualifiers("+land");
        Configuration turned = new Configuration(host.activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        host.activity.onConfigurationChanged(turned);
        PageHost.idle();
        host.activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        PageHost.idle();
        // One extra child is the cover holding the old frame, and content is turned -90 to undo
        // the 90-degree turn until the page is ready.
        assertEquals(children + 1, content.getChildCount());
        assertEquals(-90f, content.getRotation(), 0f);

        // The page answers the turn script; 600 ms later the cover is gone and the rotation is
        // back to 0.
        assertEquals(1, host.answer("__selreraTurn", "1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(children, content.getChildCount());
        assertEquals(0f, content.getRotation(), 0f);

        PlayerWindowController.of(host.activity).setFullscreen(true);
        assertEquals(WindowManager.LayoutParams.ROTATION_ANIMATION_ROTATE,
                host.activity.getWindow().getAttributes().rotationAnimation);
    }
}
