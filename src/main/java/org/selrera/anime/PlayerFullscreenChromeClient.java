/*
 * Shows the WebView's own fullscreen view over the player Activity's content frame and switches
 * the player window's fullscreen mode to match, keeping the bridge's other behaviour.
 * onShowCustomView stores the view and its callback; onHideCustomView clears both, detaches the
 * view and then signals the callback, so one custom view is held at a time.
 */
package org.selrera.anime;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * Permit browser-native fullscreen while the player hosts the WebView.
 *
 * Keeps the normal bridge behaviour for everything except presenting the
 * WebView's own fullscreen view over the player Activity's content.
 */
final class PlayerFullscreenChromeClient extends BridgeWebChromeClient {
    private final Activity activity;
    private View fullscreenView;
    private CustomViewCallback fullscreenCallback;

    PlayerFullscreenChromeClient(Bridge bridge, Activity activity) {
        super(bridge);
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while a view is shown is declined by signalling it hidden, so the
        // stored view and callback are not overwritten.
        if (fullscreenView != null) {
            callback.onCustomViewHidden();
            return;
        }

        final FrameLayout parent = activity.findViewById(android.R.id.content);
        if (parent == null) {
            callback.onCustomViewHidden();
            return;
        }

        fullscreenView = view;
        fullscreenCallback = callback;
        view.setBackgroundColor(Color.BLACK);
        parent.addView(view, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        PlayerWindowController.of(activity).setFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        final View view = fullscreenView;
        final CustomViewCallback callback = fullscreenCallback;
        // Fields are cleared first, so isShowingCustomView reports false during teardown and a
        // repeated hide finds no view or callback.
        fullscreenView = null;
        fullscreenCallback = null;

        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (callback != null) callback.onCustomViewHidden();
        PlayerWindowController.of(activity).setFullscreen(false);
    }

    boolean isShowingCustomView() {
        return fullscreenView != null;
    }
}
