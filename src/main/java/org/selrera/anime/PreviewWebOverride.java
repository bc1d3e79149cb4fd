package org.selrera.anime;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves replacement .js and .css files for GET requests under /anime/ (except /anime/api/),
 * either from a configured base URL or from a copy in the app's external files.
 */
final class PreviewWebOverride {
    // Taken from R.string.selrera_web_override: a base URL, the token "device" for files in the
    // app's external "web-override" folder, or empty to disable the override.
    private final String base;
    /**
     * Null unless base is "device" and external storage is available; device mode then serves
     * nothing.
     */
    private final File folder;

    PreviewWebOverride(Context context) {
        String configured = context.getString(R.string.selrera_web_override).trim();
        if (configured.endsWith("/")) configured = configured.substring(0, configured.length() - 1);
        base = configured;
        File app = "device".equals(base) ? context.getExternalFilesDir(null) : null;
        folder = app == null ? null : new File(app, "web-override");
    }

    boolean enabled() {
        return !base.isEmpty();
    }

    WebResourceResponse intercept(WebResourceRequest request) {
        // Returning null lets the WebView load the request normally.
        if (base.isEmpty() || request == null || !"GET".equalsIgnoreCase(request.getMethod())) return null;
        Uri url = request.getUrl();
        String path = url == null ? null : url.getEncodedPath();
        // A null url fails the scheme check first, so getHost is never called on null.
        if (!"https".equalsIgnoreCase(url == null ? null : url.getScheme())
                || !HOST.equalsIgnoreCase(url.getHost())
                || path == null || !path.startsWith(PREFIX) || path.startsWith(PREFIX + "api/")) return null;
        if (!path.endsWith(".js") && !path.endsWith(".css")) return null;

        String mime = path.endsWith(".css") ? "text/css" : "text/javascript";
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        if ("device".equals(base)) {
            // substring(1) drops the leading slash, so "/anime/app.js" resolves to
            // web-override/anime/app.js. The path stays percent-encoded.
            File file = folder == null ? null : new File(folder, path.substring(1));
            if (file == null || !file.isFile()) return null;
            // A file that disappears after the isFile check throws FileNotFoundException and falls
            // back to the original.
            try { return new WebResourceResponse(mime, "utf-8", 200, "OK", headers, new FileInputStream(file)); }
            catch (IOException ignored) { return null; }
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            // Connecting gives up after 800 ms and reading after 4 s. Either timeout lands in the
            // catch and the original loads.
            connection.setConnectTimeout(800);
            connection.setReadTimeout(4000);
            connection.setUseCaches(false); // the override must win over any cached copy
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            // The connection stays open; the WebView reads the body from this stream.
            return new WebResourceResponse(mime, "utf-8", 200, "OK", headers, connection.getInputStream());
        } catch (IOException ignored) {
            if (connection != null) connection.disconnect();
            return null; // server unreachable -> let the WebView load the original
        }
    }

    private static final String HOST = "anime-site.example";
    private static final String PREFIX = "/anime/";
}
