/*
 * Keeps one controller per activity that sets the activity's requested screen orientation, system
 * bars and keep-screen-on flag for a video player, and asks a listener to enter or leave
 * fullscreen when the phone is turned. Angles from an OrientationEventListener go through onAngle
 * and settlePhysical, which settle them into a physical class. evaluateRequest then turns the
 * state into a signed request for the listener, and reapply asks PlayerOrientationPolicy.requested
 * for the orientation to set. The sensor runs only while a listener is set, the player is active,
 * the activity is in the foreground and the device is not a tablet. Delayed work runs on a
 * main-looper Handler.
 */
package org.selrera.anime;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.WeakHashMap;

final class PlayerWindowController {
    /**
     * rotate is true when the policy's request is positive, which is also when awaitingFullscreen
     * is set.
     */
    interface RotationListener { void onRotationRequest(boolean rotate, String reason); }

    private static final long FULLSCREEN_ANSWER_MS = 1200L;
    private static final long REQUEST_DEBOUNCE_MS = 900L;
    private static final long INLINE_SETTLE_MS = 380L;
    /**
     * A controller refers to its activity, so a weak key alone keeps both; release() drops the
     * entry when the activity is destroyed. Access is synchronized because WeakHashMap is not
     * thread-safe.
     */
    private static final WeakHashMap<Activity, PlayerWindowController> CONTROLLERS = new WeakHashMap<>();

    /**
     * Creates the controller lazily on first use, so every caller with the same activity shares
     * one instance and its state.
     */
    static synchronized PlayerWindowController of(Activity activity) {
        PlayerWindowController controller = CONTROLLERS.get(activity);
        if (controller == null) {
            controller = new PlayerWindowController(activity);
            CONTROLLERS.put(activity, controller);
        }
        return controller;
    }

    static synchronized void release(Activity activity) {
        CONTROLLERS.remove(activity);
    }

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OrientationEventListener sensor;
    private RotationListener rotationListener;

    /**
     * volatile because isFullscreen and orientation() may be read off the main thread.
     */
    private volatile boolean fullscreen;
    /**
     * LOCK_NONE leaves the choice to the policy. toggleOrientation sets LOCK_LANDSCAPE when the
     * screen reads portrait and LOCK_PORTRAIT otherwise. Entering or leaving fullscreen resets it
     * to LOCK_NONE.
     */
    private int lock = PlayerOrientationPolicy.LOCK_NONE;
    private double videoAspect = 16d / 9d;
    private boolean playerActive;
    private boolean foreground = true;
    private boolean sensorEnabled;
    private boolean awaitingFullscreen;
    private boolean holdUpright;
    private boolean sawLandscapeInFullscreen;
    private boolean inlineWatch;
    /**
     * Sign of the last request sent to the listener; together with lastRequestAt it drops repeats.
     */
    private int lastRequest;
    private long lastRequestAt;

    private long pendingSince;

    /**
     * Settled class from PlayerOrientationPolicy.classify, UNKNOWN while the sensor is off.
     * pendingPhysical holds the newest candidate until it has lasted the settle time.
     */
    private int physical = PlayerOrientationPolicy.UNKNOWN;

    private int pendingPhysical = PlayerOrientationPolicy.UNKNOWN;
    /**
     * Stays -1 until fullscreen first changes, so turningForFullscreen is false before that.
     */
    private long fullscreenChangedAt = -1L;

    /**
     * -1 turns the debug override off; any value of 0 or more is used as the requested orientation
     * outside fullscreen.
     */
    private int debugOrientation = -1;

    private PlayerWindowController(Activity activity) {
        this.activity = activity;
    }

    String orientation() {
        // In fullscreen the pending request wins over the configuration, so right after a toggle
        // this reports the target orientation rather than the screen as it still is.
        boolean portrait = fullscreen
                ? switch (requestedOrientation()) {
                case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> true;
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE -> false;
                default -> currentPortrait();
                }
                : currentPortrait();
        return portrait ? "portrait" : "landscape";
    }

    void toggleOrientation() {
        if (!fullscreen) return;
        lock = "portrait".equals(orientation())
                ? PlayerOrientationPolicy.LOCK_LANDSCAPE : PlayerOrientationPolicy.LOCK_PORTRAIT;
        // In fullscreen this runs setFullscreen(true) again; entering is then false, so the new
        // lock is kept.
        reapply();
    }

    void setPlayerActive(boolean active) {
        playerActive = active;
        if (!active) setInlineWatch(false);
        updateSensor();
        reapply();
    }

    void onBackground() {
        foreground = false;
        updateSensor();
    }

    void onForeground() {
        foreground = true;
        updateSensor();
        reapply();
    }

    boolean isFullscreen() {
        return fullscreen;
    }

    boolean turningForFullscreen() {
        if (fullscreen) return true;
        // Example: fullscreen left at t=5000 ms gives true at t=6500 (1500 < 2000) and false from
        // t=7000.
        return fullscreenChangedAt >= 0L && SystemClock.uptimeMillis() - fullscreenChangedAt < 2000L;
    }

    boolean rotationPending() {
        boolean portrait = currentPortrait();
        // A fixed portrait or landscape request is pending while the configuration still shows the
        // other one.
        return switch (activity.getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                 ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT,
                 ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                 ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> !portrait;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                 ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE,
                 ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                 ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> portrait;
            // With no fixed portrait or landscape request, portrait or tablet is never pending.
            // Landscape with auto-rotate off always is; otherwise it is pending only while the
            // sensor reads portrait.
            default -> {
                if (portrait || tablet()) yield false;
                if (!systemAutoRotate()) yield true;
                yield sensorEnabled && physical == PlayerOrientationPolicy.PORTRAIT;
            }
        };
    }

    void setRotationListener(RotationListener listener) {
        rotationListener = listener;
        updateSensor();
        reapply();
    }

    boolean rotationAvailable() {
        return !tablet();
    }

    boolean systemAutoRotate() {
        // A missing setting reads as 0 and any runtime error reads as off, so both count as
        // auto-rotate disabled.
        try {
            return Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    void setInlineWatch(boolean active) {
        if (inlineWatch == active) return;
        inlineWatch = active;
        main.removeCallbacks(inlineRequest);
        // Only scheduled when physical is already LANDSCAPE; a later change reaches evaluateRequest
        // through settlePhysical instead.
        if (active && physical == PlayerOrientationPolicy.LANDSCAPE) main.postDelayed(inlineRequest, INLINE_SETTLE_MS);
        reapply();
    }

    void setVideoAspect(double aspect) {
        // Rejects NaN, infinities, zero and negative ratios.
        if (!Double.isFinite(aspect) || aspect <= 0) return;
        // Only a change in the isPortraitVideo class matters. For example, 16/9 to 9/16 reapplies
        // only if isPortraitVideo answers differently for the two ratios.
        boolean changed = PlayerOrientationPolicy.isPortraitVideo(videoAspect) != PlayerOrientationPolicy.isPortraitVideo(aspect);
        videoAspect = aspect;
        if (fullscreen && changed) reapply();
    }

    void setFullscreen(boolean next) {
        boolean entering = next && !fullscreen;
        boolean leaving = !next && fullscreen;
        // Any call with true, including those from reapply, ends the wait that evaluateRequest
        // started and cancels its timeout.
        if (next) {
            awaitingFullscreen = false;
            main.removeCallbacks(fullscreenUnanswered);
        }
        if (entering) {
            lock = PlayerOrientationPolicy.LOCK_NONE;
            holdUpright = false;
            // Landscape already settled on entry counts as seen, which request takes into account.
            sawLandscapeInFullscreen = physical == PlayerOrientationPolicy.LANDSCAPE;
        }
        if (leaving) {
            lock = PlayerOrientationPolicy.LOCK_NONE;
            // Read before fullscreen flips. It is cleared once settlePhysical reads portrait.
            holdUpright = rotationActive() && physical != PlayerOrientationPolicy.PORTRAIT;
        }
        // The timestamp moves only on a real change, so repeated reapply calls do not extend the
        // turningForFullscreen window.
        if (fullscreen != next) fullscreenChangedAt = SystemClock.uptimeMillis();
        fullscreen = next;
        if (activity instanceof MainActivity mainActivity) {
            mainActivity.syncTurnStyle();
            // The second sync comes at 2100 ms, just past the 2000 ms window of
            // turningForFullscreen.
            main.postDelayed(mainActivity::syncTurnStyle, 2100L);
        }
        Window window = activity.getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (next) {
            // Set directly here, because going through reapply would call setFullscreen(true)
            // again and loop.
            applyRequestedOrientation();
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            // fullscreen is already false here, so reapply goes to applyRequestedOrientation
            // unless picture-in-picture is active.
            reapply();
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_DEFAULT);
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    void reapply() {
        // While picture-in-picture is active nothing is changed, and setFullscreen is not run
        // again from here.
        if (activity instanceof MainActivity mainActivity && mainActivity.pictureInPicture().isActive()) return;
        if (fullscreen) setFullscreen(true);
        else applyRequestedOrientation();
    }

    void debugOrientation(int value) {
        debugOrientation = value;
        applyRequestedOrientation();
    }

    private void applyRequestedOrientation() {
        int requested = requestedOrientation();
        // Skips the call when the activity already has that value, so repeated reapply calls set
        // nothing new.
        if (activity.getRequestedOrientation() != requested) activity.setRequestedOrientation(requested);
    }

    private int requestedOrientation() {
        // The debug value applies only outside fullscreen; fullscreen always uses the policy.
        if (debugOrientation >= 0 && !fullscreen) return debugOrientation;
        return PlayerOrientationPolicy.requested(tablet(), fullscreen, lock, videoAspect, rotationActive(),
                inlineWatch, physical, holdUpright, awaitingFullscreen, currentPortrait());
    }

    private boolean tablet() {
        return PlayerOrientationPolicy.isTablet(activity.getResources().getConfiguration().smallestScreenWidthDp);
    }

    private boolean currentPortrait() {
        return activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean rotationActive() {
        // Every condition must hold, so rotation counts as active only with a listener, a running
        // sensor, a non-tablet device and system auto-rotate on.
        return rotationListener != null && sensorEnabled && !tablet() && systemAutoRotate();
    }

    private void updateSensor() {
        boolean enable = rotationListener != null && playerActive && foreground && !tablet();
        // Returns early when the state is unchanged, so calling this repeatedly is cheap.
        if (enable == sensorEnabled) return;
        if (!enable) {
            if (sensor != null) sensor.disable();
            sensorEnabled = false;
            // Cancels every pending settle, inline and timeout callback, so none fires with state
            // from the stopped sensor.
            main.removeCallbacks(settlePhysical);
            main.removeCallbacks(inlineRequest);
            main.removeCallbacks(fullscreenUnanswered);
            pendingPhysical = physical = PlayerOrientationPolicy.UNKNOWN;
            awaitingFullscreen = false;
            holdUpright = false;
            return;
        }
        // The listener is created once and kept, then re-enabled on later calls.
        if (sensor == null) {
            sensor = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_UI) {
                @Override public void onOrientationChanged(int angle) { onAngle(angle); }
            };
        }
        // When orientation cannot be detected, sensorEnabled stays false, so each later call tries
        // to enable it again.
        if (sensor.canDetectOrientation()) {
            sensor.enable();
            sensorEnabled = true;
        }
    }

    private void onAngle(int angle) {
        // The previous candidate is passed in, so classify sees which class was already pending.
        int candidate = PlayerOrientationPolicy.classify(angle, pendingPhysical);
        // A repeated class does not restart the timer, so steady readings let the settle callback
        // fire.
        if (candidate == pendingPhysical) return;
        pendingPhysical = candidate;
        pendingSince = SystemClock.uptimeMillis();
        main.removeCallbacks(settlePhysical);
        main.postDelayed(settlePhysical, PlayerOrientationPolicy.SETTLE_MS);
    }

    private void settlePhysical() {
        // Example: a candidate seen at t=1000 and checked at t=1200 has lasted 200 ms, under 252,
        // so the check is posted again.
        if (SystemClock.uptimeMillis() - pendingSince < 252L) {
            main.postDelayed(settlePhysical, PlayerOrientationPolicy.SETTLE_MS);
            return;
        }
        if (pendingPhysical == physical) return;
        physical = pendingPhysical;
        // Reaching portrait ends the upright hold that setFullscreen set when leaving fullscreen.
        if (physical == PlayerOrientationPolicy.PORTRAIT) holdUpright = false;
        if (fullscreen && physical == PlayerOrientationPolicy.LANDSCAPE) sawLandscapeInFullscreen = true;
        // The listener is asked first, then the orientation is reapplied with the new physical
        // class.
        evaluateRequest("rotate");
        reapply();
    }

    private void evaluateRequest(String reason) {
        // Runs only while rotation is active.
        if (rotationListener == null || !rotationActive()) return;
        if (activity instanceof MainActivity mainActivity && mainActivity.pictureInPicture().isActive()) return;
        int request = PlayerOrientationPolicy.request(tablet(), true, fullscreen, lock, videoAspect,
                inlineWatch, holdUpright, sawLandscapeInFullscreen, physical);
        if (request == 0) return;
        long now = SystemClock.uptimeMillis();
        // Example: the same sign sent at t=1000 is dropped at t=1500 (500 < 900 ms); a request
        // with the other sign passes at once.
        if (request == lastRequest && now - lastRequestAt < REQUEST_DEBOUNCE_MS) return;
        lastRequest = request;
        lastRequestAt = now;
        // A positive request waits up to 1200 ms for setFullscreen(true); if none comes,
        // fullscreenUnanswered clears the wait.
        if (request > 0) {
            awaitingFullscreen = true;
            main.removeCallbacks(fullscreenUnanswered);
            main.postDelayed(fullscreenUnanswered, FULLSCREEN_ANSWER_MS);
        }
        rotationListener.onRotationRequest(request > 0, reason);
    }

    private final Runnable fullscreenUnanswered = () -> {
        awaitingFullscreen = false;
        reapply();
    };

    /**
     * Held in a field so removeCallbacks gets the same object that was posted; a new method
     * reference would be a different object and would not be removed.
     */
    private final Runnable settlePhysical = this::settlePhysical;

    private final Runnable inlineRequest = () -> {
        evaluateRequest("watch");
        reapply();
    };

    /**
     * Gives SCREEN_ORIENTATION_USER for any physical class, leaving the choice to the user's
     * rotation setting.
     */
    static int inlineOrientation(int physical) {
        return ActivityInfo.SCREEN_ORIENTATION_USER;
    }
}
