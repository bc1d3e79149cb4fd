/*
 * Connects a web page's anime player to a native video surface and to the activity's window
 * controller through Capacitor plugin methods. Most methods move onto the UI thread before they
 * touch the surface or the controller. surfaceAttach creates one NativeSurfacePlayer, or rebinds
 * the existing one, and sets playbackAttached. Later surface calls go through owns(), which
 * ignores or rejects any call whose sessionId does not match. Lifecycle callbacks pause, stop or
 * resume the surface's device, and motion settings go to a shared profile without switching
 * threads.
 */
package org.selrera.anime;

import android.app.Activity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeAnimePlayer")
public class NativeAnimePlayerPlugin extends Plugin {
    /**
     * Created on the first attach and kept across detaches so that later attaches rebind it; only
     * handleOnDestroy sets it back to null.
     */
    private NativeSurfacePlayer surface;
    /**
     * Set by surfaceAttach and cleared by surfaceDetach and handleOnDestroy; owns() requires it
     * together with a matching session id.
     */
    private boolean playbackAttached;

    @PluginMethod
    public void getPipSettings(PluginCall call) {
        // Casts the activity to MainActivity, so the picture-in-picture methods require that
        // activity.
        getActivity().runOnUiThread(() ->
            call.resolve(((MainActivity) getActivity()).pictureInPicture().settings()));
    }

    @PluginMethod
    public void setPipEnabled(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            PlayerPipController pip = ((MainActivity) getActivity()).pictureInPicture();
            // A missing or null "enabled" value counts as false because of Boolean.TRUE.equals.
            pip.setEnabled(Boolean.TRUE.equals(call.getBoolean("enabled", false)));
            call.resolve(pip.settings());
        });
    }

    @PluginMethod
    public void nativeHdrPreview(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Rejects when the build resource turns native HDR off or when the web view is not on
            // an anime page.
            if (!getActivity().getResources().getBoolean(R.bool.selrera_native_hdr_enabled)
                || !BundledNativeSettings.onAnimePage(getBridge().getWebView())) {
                call.reject("HDR 功能未能使用");
                return;
            }
            // With no attached playback this resolves strength 0 and status "wait" instead of
            // rejecting.
            if (!playbackAttached || surface == null) {
                call.resolve(new JSObject().put("strength", 0).put("status", "wait"));
                return;
            }
            // Without a strength the call only reads the current HDR state; with one it applies a
            // preview and resolves through the surface's callback.
            Integer strength = call.getInt("strength", null);
            if (strength == null) call.resolve(surface.hdrState());
            else surface.hdrPreview(strength, call::resolve);
        });
    }

    @PluginMethod
    public void configureMotion(PluginCall call) {
        JSArray values = call.getArray("easing", null);
        double[] easing = null;
        // Only a four-element array is converted; any other length passes null easing, and a
        // non-numeric entry becomes NaN.
        if (values != null && values.length() == 4) {
            easing = new double[4];
            for (int index = 0; index < 4; index += 1) easing[index] = values.optDouble(index, Double.NaN);
        }
        // Missing durations are passed as -1; the profile decides whether the values are accepted.
        boolean accepted = NativeMotionProfile.SHARED.configure(easing,
            call.getData().optLong("miniDuration", -1), call.getData().optLong("restoreDuration", -1));
        JSObject result = new JSObject();
        result.put("accepted", accepted);
        result.put("version", 1);
        call.resolve(result);
    }

    @PluginMethod
    public void markMotion(PluginCall call) {
        // A missing startedAt is passed as 0.
        NativeMotionProfile.SHARED.mark(call.getData().optLong("startedAt", 0));
        call.resolve();
    }

    @PluginMethod
    public void configureRotation(PluginCall call) {
        // Read on the calling thread, before the hop to the UI thread.
        boolean autoFullscreen = Boolean.TRUE.equals(call.getBoolean("autoFullscreen", false));
        getActivity().runOnUiThread(() -> {
            PlayerWindowController controller = PlayerWindowController.of(getActivity());
            // When autoFullscreen is false the listener is cleared with null, so rotation events
            // stop reaching the page as "rotationRequest".
            controller.setRotationListener(autoFullscreen ? (fullscreen, reason) -> {
                JSObject eventData = new JSObject();
                eventData.put("fullscreen", fullscreen);
                eventData.put("reason", reason);
                notifyListeners("rotationRequest", eventData);
            } : null);
            JSObject result = new JSObject();
            // True only when auto fullscreen was requested and the controller reports that
            // rotation is available.
            result.put("enabled", autoFullscreen && controller.rotationAvailable());
            result.put("autoRotate", controller.systemAutoRotate());
            call.resolve(result);
        });
    }

    @PluginMethod
    public void surfaceAnimate(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // A call that does not own the surface resolves at once with no data, so its promise
            // does not hang.
            if (owns(call)) surface.animateBounds(call.getData(), call::resolve);
            else call.resolve();
        });
    }

    @PluginMethod
    public void surfacePrepareFullscreen(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (owns(call)) surface.prepareFullscreenMotion();
            call.resolve();
        });
    }

    @PluginMethod
    public void surfaceFullscreenAnimate(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Calls from another session resolve with accepted false instead of rejecting.
            if (!owns(call)) {
                JSObject result = new JSObject();
                result.put("accepted", false);
                call.resolve(result);
                return;
            }
            surface.animateFullscreen(call.getData(), accepted -> {
                JSObject result = new JSObject();
                result.put("accepted", accepted);
                call.resolve(result);
            });
        });
    }

    @PluginMethod
    public void surfaceDismiss(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // The dismissal style defaults to "collapse".
            if (owns(call)) surface.dismissMini(call.getData().optString("style", "collapse"), call::resolve);
            else call.resolve();
        });
    }

    @PluginMethod
    public void surfaceAttach(PluginCall call) {
        // The session id is checked before the UI-thread hop; an empty or missing id rejects.
        String sessionId = call.getString("sessionId", "");
        if (sessionId.isEmpty()) {
            call.reject("缺少播放工作階段");
            return;
        }
        getActivity().runOnUiThread(() -> {
            playbackAttached = true;
            PlayerWindowController.of(getActivity()).setPlayerActive(true);
            // An existing surface has its device resumed and is rebound to the new session instead
            // of being replaced.
            if (surface != null) {
                surface.device.resume();
                surface.rebind(sessionId, call::resolve);
                return;
            }
            // First attach: surface state events are forwarded to the page as "surfaceState".
            surface = new NativeSurfacePlayer(getActivity(), getBridge().getWebView(), sessionId,
                eventData -> notifyListeners("surfaceState", eventData));
            surface.initialize(call::resolve, call::reject);
        });
    }

    /**
     * For example, after surfaceDetach a call with the old session id no longer owns the surface,
     * because playbackAttached is false.
     */
    private boolean owns(PluginCall call) {
        return playbackAttached && surface != null && surface.sessionId.equals(call.getString("sessionId", ""));
    }

    @PluginMethod
    public void surfaceBounds(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (owns(call)) surface.bounds(call.getData());
            call.resolve();
        });
    }

    @PluginMethod
    public void surfaceCommand(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!owns(call)) {
                call.reject("播放器已關閉");
                return;
            }
            String action = call.getString("action", "");
            // HDR is switched off with reason "off" before new media loads or playback stops.
            if ("load".equals(action) || "stop".equals(action)) surface.stopHdr("off");
            surface.command(action, call.getData(), call::resolve, call::reject);
        });
    }

    @PluginMethod
    public void surfaceDetach(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!owns(call)) {
                call.resolve();
                return;
            }
            // The flag is cleared first so that owns() turns away further calls. Then the device
            // stops, the surface hides, fullscreen is left, the window is marked inactive, and the
            // call resolves with no data once the stop command succeeds.
            playbackAttached = false;
            surface.device.stop();
            surface.hide();
            surface.leaveFullscreen();
            PlayerWindowController.of(getActivity()).setPlayerActive(false);
            surface.command("stop", call.getData(), ignored -> call.resolve(), call::reject);
        });
    }

    public void pauseForExternalBrowser() {
        if (surface != null) {
            // Pauses as if going to the background, and tells the picture-in-picture controller
            // that playback stopped only when the activity is a MainActivity.
            surface.pauseForBackground();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).pictureInPicture().playbackChanged(surface, false);
            }
        }
    }

    @Override
    protected void handleOnStop() {
        // Skips this during configuration changes such as rotation, so a rotation does not pause
        // playback.
        if (surface != null && !getActivity().isChangingConfigurations()) {
            surface.pauseForBackground();
            surface.device.stop();
        }
        super.handleOnStop();
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared before the surface is destroyed so that no later call counts as the owner.
        playbackAttached = false;
        if (surface != null) surface.device.stop();
        if (surface != null) {
            surface.destroy();
            surface = null;
        }
        super.handleOnDestroy();
    }

    @PluginMethod
    public void setFullscreen(PluginCall call) {
        // A missing "active" value counts as false.
        final boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));
        final Activity activity = getActivity();

        if (activity == null) {
            call.reject("沒有可用的 Activity", "NO_ACTIVITY");
            return;
        }

        activity.runOnUiThread(() -> {
            // Fullscreen motion is prepared only when the fullscreen state actually changes.
            if (surface != null && PlayerWindowController.of(activity).isFullscreen() != active) {
                surface.prepareFullscreenMotion();
            }
            PlayerWindowController.of(activity).setFullscreen(active);
            // The surface leaves fullscreen only when fullscreen is being turned off.
            if (!active && surface != null) surface.leaveFullscreen();
            JSObject result = new JSObject();
            result.put("active", active);
            result.put("orientation", PlayerWindowController.of(activity).orientation());
            call.resolve(result);
        });
    }

    @PluginMethod
    public void isFullscreen(PluginCall call) {
        final Activity activity = getActivity();
        if (activity == null) {
            // With no activity the query resolves as not fullscreen instead of rejecting.
            call.resolve(new JSObject().put("active", false));
            return;
        }
        activity.runOnUiThread(() -> {
            PlayerWindowController controller = PlayerWindowController.of(activity);
            JSObject result = new JSObject();
            result.put("active", controller.isFullscreen());
            result.put("orientation", controller.orientation());
            result.put("rotationPending", controller.rotationPending());
            call.resolve(result);
        });
    }

    @PluginMethod
    public void toggleOrientation(PluginCall call) {
        final Activity activity = getActivity();
        if (activity == null) {
            call.reject("沒有可用的 Activity", "NO_ACTIVITY");
            return;
        }
        activity.runOnUiThread(() -> {
            PlayerWindowController controller = PlayerWindowController.of(activity);
            controller.toggleOrientation();
            JSObject result = new JSObject();
            result.put("orientation", controller.orientation());
            result.put("active", controller.isFullscreen());
            call.resolve(result);
        });
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Resumes the device only while playback is attached, so a detached surface stays stopped.
        if (playbackAttached && surface != null) surface.device.resume();

        final Activity activity = getActivity();
        if (activity == null) return;

        // Applies the controller's window state again after resuming.
        activity.runOnUiThread(() -> PlayerWindowController.of(activity).reapply());
    }
}
