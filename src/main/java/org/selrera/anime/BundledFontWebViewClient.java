/*
 * Serves a startup wordmark image and two font files from the app's bundled assets when the
 * WebView asks for them at fixed https paths on the site host, so the page gets them from the APK
 * rather than over the network. shouldInterceptRequest tries the bundled asset first, then the
 * PreviewWebOverride, then Capacitor's default handling, and the first non-null response wins. A
 * matched asset is streamed back with status 200, its MIME type and a one-year immutable cache
 * header.
 */
package org.selrera.anime;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class BundledFontWebViewClient extends BridgeWebViewClient {
    private static final String FONT_HOST = "anime-site.example";
    /**
     * Streaming access suits large font files that are read once from start to end.
     */
    private static final int ASSET_OPEN_MODE = AssetManager.ACCESS_STREAMING;
    private static final String HK_FONT_PATH =
        "/anime/fonts/resource-han-rounded-hk-heavy.ttf";
    private static final String CN_FONT_PATH =
        "/anime/fonts/resource-han-rounded-cn-heavy.ttf";
    private static final String HK_FONT_ASSET =
        "fonts/resource-han-rounded-hk-heavy.ttf";
    private static final String CN_FONT_ASSET =
        "fonts/resource-han-rounded-cn-heavy.ttf";
    private static final String LOG_TAG = "AppFonts";

    private final AssetManager assets;
    private final PreviewWebOverride override;

    BundledFontWebViewClient(Bridge bridge, AssetManager assets, PreviewWebOverride override) {
        super(bridge);
        this.assets = assets;
        this.override = override;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Bundled assets are checked first, so requests for these paths never reach the override
        // or the bridge.
        WebResourceResponse bundled = openBundledFont(request);
        if (bundled != null) return bundled;
        WebResourceResponse overridden = this.override.intercept(request);
        if (overridden != null) return overridden;
        return super.shouldInterceptRequest(view, request);
    }

    private WebResourceResponse openBundledFont(WebResourceRequest request) {
        // Only GET is served from assets, so any other method on a font path passes on to the
        // override.
        if (
            request == null ||
            !"GET".equalsIgnoreCase(request.getMethod())
        ) return null;
        Uri url = request.getUrl();
        // Scheme and host are compared case-insensitively, and the port is not checked.
        if (
            url == null ||
            !"https".equalsIgnoreCase(url.getScheme()) ||
            !FONT_HOST.equalsIgnoreCase(url.getHost())
        ) return null;

        // The encoded path is matched exactly, so a trailing slash or a percent-encoded variant
        // misses and falls through, while a query string does not affect the match.
        String path = url.getEncodedPath();
        String assetPath;
        // TTF is the default, and only the wordmark branch replaces it.
        String mimeType = "font/ttf";
        // Both wordmark paths map to the same single asset.
        if ("/anime/selrera-anime-wordmark-loading-3279770c757f.webp".equals(path) || "/anime/selrera-anime-wordmark-loading.webp".equals(path)) {
            assetPath = "startup/wordmark.webp";
            mimeType = "image/webp";
        } else if (HK_FONT_PATH.equals(path)) {
            assetPath = HK_FONT_ASSET;
        } else if (CN_FONT_PATH.equals(path)) {
            assetPath = CN_FONT_ASSET;
        } else {
            return null;
        }

        try {
            // The open stream is handed to the response, and the WebView reads the body from it.
            InputStream font = assets.open(assetPath, ASSET_OPEN_MODE);
            Map<String, String> headers = new HashMap<>();
            headers.put(
                "Cache-Control",
                "public, max-age=31536000, immutable"
            );
            return new WebResourceResponse(
                mimeType,
                null,
                200,
                "OK",
                headers,
                font
            );
        } catch (IOException error) {
            // A missing or unreadable asset is logged and yields null, so the request continues to
            // the override and then the bridge.
            Log.w(LOG_TAG, "Unable to open bundled font " + assetPath, error);
            return null;
        }
    }
}
