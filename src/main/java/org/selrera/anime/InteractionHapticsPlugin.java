/*
 * A Capacitor plugin that plays short haptic feedback for UI events. feedback checks the kind,
 * then on the UI thread plays only when the WebView is shown and focused and at least 80 ms have
 * passed since the last played event. It resolves with {played}. playFeedback honours the view's
 * and the system's haptic settings and prefers the Vibrator with a composed or predefined effect.
 * It falls back to the view's own haptic feedback when there is no vibrator or vibrate throws.
 */
package org.selrera.anime;

import android.media.AudioAttributes;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "InteractionHaptics")
public class InteractionHapticsPlugin extends Plugin {
    private static final long MIN_EVENT_GAP_MS = 80;
    /**
     * Starting at -1000 lets the first call pass the gap check, since uptime is never negative.
     */
    private long lastFeedbackAt = -1000;

    @PluginMethod
    public void feedback(PluginCall call) {
        // A missing kind means selection.
        String kind = call.getString("kind", "selection");
        if (
            !kind.equals("selection") &&
            !kind.equals("confirm") &&
            !kind.equals("boundary") &&
            !kind.equals("toggle")
        ) {
            call.reject("Unsupported feedback");
            return;
        }

        // lastFeedbackAt is read and written only on the UI thread, so no extra locking is used.
        getActivity().runOnUiThread(() -> {
            View view = getBridge().getWebView();
            long now = SystemClock.uptimeMillis();
            boolean played = false;
            if (
                view != null &&
                view.isShown() &&
                view.hasWindowFocus() &&
                now - lastFeedbackAt >= MIN_EVENT_GAP_MS
            ) {
                played = playFeedback(view, kind);
                // Only played events move the window. For example, after playing at 1000, a call
                // at 1050 is skipped (50 < 80) and one at 1080 plays.
                if (played) lastFeedbackAt = now;
            }
            JSObject result = new JSObject();
            result.put("played", played);
            call.resolve(result);
        });
    }

    private boolean playFeedback(View view, String kind) {
        // An unset system setting counts as enabled (1), and 0 turns off all feedback from this
        // plugin.
        if (
            !view.isHapticFeedbackEnabled() ||
            Settings.System.getInt(
                getContext().getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED,
                1
            ) ==
            0
        ) return false;

        // Below Android Q the vibrator stays null, which leads straight to the view fallback.
        Vibrator vibrator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? getContext().getSystemService(Vibrator.class)
            : null;
        if (vibrator != null && vibrator.hasVibrator()) {
            VibrationEffect effect =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? HapticVocabulary.composed(vibrator, kind)
                    : null;
            // composed is skipped below Android R and returns null for unsupported primitives, and
            // either case falls back to the predefined effect.
            if (effect == null) {
                effect = VibrationEffect.createPredefined(
                    HapticVocabulary.predefined(kind)
                );
            }
            try {
                // Android 13 and up take VibrationAttributes with touch usage, while older
                // versions take AudioAttributes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    vibrator.vibrate(
                        effect,
                        new VibrationAttributes.Builder()
                            .setUsage(VibrationAttributes.USAGE_TOUCH)
                            .build()
                    );
                } else {
                    vibrator.vibrate(
                        effect,
                        new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    );
                }
                return true;
            } catch (RuntimeException ignored) {}
        }

        // confirm and toggle use a long-press effect, and selection and boundary use a context
        // click. The view's return value is what gets reported as played.
        return view.performHapticFeedback(
            kind.equals("confirm") || kind.equals("toggle")
                ? HapticFeedbackConstants.LONG_PRESS
                : HapticFeedbackConstants.CONTEXT_CLICK
        );
    }
}
