/*
 * Lets the web layer open a URL in an external browser, but only for a narrow allow-list of pages.
 * open validates the URL on the calling thread and rejects anything else. On the UI thread it then
 * pauses the native player plugin, if one is registered, before firing a browsable VIEW intent.
 * The call resolves with an empty object, or rejects when no activity can handle the intent.
 */
package org.selrera.anime;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ExternalBrowser")
public class ExternalBrowserPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        // A missing url parses from "", which has no scheme and is then rejected.
        Uri uri = Uri.parse(call.getString("url", ""));
        String path = uri.getPath();
        // Only account pages and the admin segment editor may leave the app.
        boolean account =
            "/account".equals(path) ||
            "/account/".equals(path) ||
            (
                ("/admin".equals(path) || "/admin/".equals(path)) &&
                uri.getFragment() != null &&
                uri.getFragment().startsWith("/anime-segments?")
            );
        if (
            !"https".equalsIgnoreCase(uri.getScheme()) ||
            !"anime-site.example".equalsIgnoreCase(uri.getHost()) ||
            uri.getUserInfo() != null ||
            uri.getPort() != -1 ||
            !account
        ) {
            call.reject("External URL is not allowed");
            return;
        }

        Intent browser = new Intent(Intent.ACTION_VIEW, uri);
        // BROWSABLE limits the targets to activities that accept links from a browser.
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        getActivity().runOnUiThread(() -> {
            try {
                // The player is looked up by name, and the instanceof check also covers a missing
                // handle or a different plugin class.
                PluginHandle handle = getBridge().getPlugin(
                    "NativeAnimePlayer"
                );
                if (
                    handle != null &&
                    handle.getInstance() instanceof NativeAnimePlayerPlugin
                ) {
                    ((NativeAnimePlayerPlugin) handle.getInstance())
                        .pauseForExternalBrowser();
                }
                // Playback is paused before the browser starts, so nothing keeps playing behind
                // it.
                getActivity().startActivity(browser);
                call.resolve(new JSObject());
            } catch (ActivityNotFoundException error) {
                call.reject("No external browser is available", error);
            }
        });
    }
}
