/*
 * Adds a motion style and script from the app's assets to pages under the anime path when the
 * preview resource flag is on. The style is added first, and the script runs only if that step
 * reports it was newly added.
 */
package org.selrera.anime;

import android.content.Context;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Injects the motion style and script from the app's assets into the anime page, once per page,
 * when the preview web layer resource is enabled.
 */
final class PreviewWebLayer {
    private static final String PAGE = "https://anime-site.example/anime/";

    static void inject(Context context, WebView webView) {
        // Returns without doing anything when there is no WebView or the resource flag is off.
        if (webView == null || !context.getResources().getBoolean(R.bool.selrera_preview_web_layer)) return;
        String current = webView.getUrl();
        if (current == null || !current.startsWith(PAGE)) return;
        String css = read(context, "selrera-preview/selrera-motion.css");
        String js = read(context, "selrera-preview/selrera-motion.js");
        if (css == null || js == null) return;
        // The page returns false if the motion flag or a marked style element already exists, so
        // the style and script are added at most once per page. JSONObject.quote turns the CSS
        // into a JavaScript string literal.
        String installStyle = "(()=>{if(window.__selreraMotionLayer||document.querySelector('[data-selrera-layer=\"motion\"]'))return false;const style=document.createElement('style');"
                + "style.dataset.selreraLayer='motion';style.textContent=" + JSONObject.quote(css)
                + ";document.head.append(style);return true})()";
        webView.evaluateJavascript(installStyle, result -> {
            // evaluateJavascript hands back the result as JSON text, so a true value arrives as
            // the string "true".
            if ("true".equals(result)) webView.evaluateJavascript(js, null);
        });
    }

    private static String read(Context context, String fileName) {
        try (InputStream input = context.getAssets().open(fileName)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            // Copies in 16 KiB chunks until read returns 0 or -1.
            for (int count; (count = input.read(buffer)) > 0; ) output.write(buffer, 0, count);
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (IOException ignored) {
            // A missing or unreadable asset gives null, which makes inject stop.
            return null;
        }
    }

    private PreviewWebLayer() {}
}
