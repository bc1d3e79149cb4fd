/*
 * Prepends a global flag, taken from a boolean resource, to a bundled JavaScript asset and runs
 * the result in the WebView. onAnimePage gates inject, so the script runs only while the WebView
 * shows the anime page on the site host.
 */
package org.selrera.anime;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class BundledNativeSettings {
    private BundledNativeSettings() {}

    static boolean onAnimePage(WebView view) {
        // A null view or a view with no URL yet counts as not on the page.
        String value = view == null ? null : view.getUrl();
        if (value == null) return false;
        Uri url = Uri.parse(value);
        String path = url.getPath();
        // Unlike the font client, scheme and host are compared case-sensitively here. The port
        // must be absent or 443, the path must be /anime with or without a trailing slash, and the
        // query and fragment are ignored.
        return (
            "https".equals(url.getScheme()) &&
            "anime-site.example".equals(url.getHost()) &&
            (url.getPort() == -1 || url.getPort() == 443) &&
            ("/anime".equals(path) || "/anime/".equals(path))
        );
    }

    static void inject(Context context, WebView view) {
        if (!onAnimePage(view)) return;
        try (InputStream script = context
            .getAssets()
            .open("selrera-native-settings.js")) {
            // The whole asset is copied into memory in 8192-byte chunks.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = script.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // For example, this produces "window.__selreraNativeHdrPreview=true;\n", which runs
            // before the asset's code and so is already set when that code reads it.
            String hdrPreview =
                "window.__selreraNativeHdrPreview=" +
                context
                    .getResources()
                    .getBoolean(R.bool.selrera_native_hdr_enabled) +
                ";\n";
            view.evaluateJavascript(
                hdrPreview + output.toString(StandardCharsets.UTF_8.name()),
                null
            );
        } catch (IOException ignored) {}
    }
}
