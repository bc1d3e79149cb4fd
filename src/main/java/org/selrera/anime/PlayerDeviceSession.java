package org.selrera.anime;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

/**
 * Scoped hardware state for one player Activity.
 *
 * Native volume is the single source of truth because Android shares it across app
 * lifecycles. The value observed when the player starts or resumes is the baseline
 * restored when the player stops.
 *
 * Window brightness is per-Activity. A quick return within the resume window keeps
 * the brightness set by the user; a later return falls back to the baseline.
 * System brightness is written only with WRITE_SETTINGS and restored when the
 * player gives up the brightness.
 */
final class PlayerDeviceSession {
    /**
     * Five minutes (5 * 60 * 1000 = 300000 ms). A resume after longer than this keeps the volume
     * found at resume and drops the user's brightness.
     */
    private static final long RESUME_WINDOW_MS = 5 * 60 * 1000;

    private final Activity activity;
    private final AudioManager audio;
    private boolean foreground = true;
    private long stoppedAt;
    private int lastObservedVolume;
    private int baselineVolume;
    private int desiredVolume;
    private int lastAudibleVolume;
    private boolean volumeChanged;
    private float baselineBrightness;
    private float desiredBrightness = -1f;
    private boolean brightnessPermissionPrompted;
    private volatile long brightnessRevision;
    private int systemBrightnessBaseline = -1;
    private int systemModeBaseline;
    private int lastSystemBrightness = -1;

    PlayerDeviceSession(Activity activity) {
        this.activity = activity;
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Hardware volume keys control the media stream while the player is shown.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        int current = readVolume();
        lastObservedVolume = baselineVolume = current;
        desiredVolume = current;
        // Never below 1, so unmuting after starting at volume 0 still gives an audible level.
        lastAudibleVolume = Math.max(1, current);
        baselineBrightness = activity.getWindow().getAttributes().screenBrightness;
    }

    private int readVolume() { return audio.getStreamVolume(AudioManager.STREAM_MUSIC); }
    /**
     * Never below 1, so the divisions by the maximum can never divide by zero.
     */
    private int maxVolume() { return Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)); }

    /**
     * Reading also records hardware-key changes made while in the foreground, so stop() knows the
     * volume was changed and restores the baseline.
     */
    synchronized double volume() {
        int current = readVolume();
        if (foreground && current != lastObservedVolume) {
            desiredVolume = current;
            volumeChanged = true;
        }
        lastObservedVolume = current;
        return current / (double) maxVolume();
    }

    boolean canSetVolume() { return !audio.isVolumeFixed(); }

    synchronized void volume(double value) {
        if (!foreground || !canSetVolume()) return;
        // Clamped to 0..max. For example, with max 15 and value 0.5, round(7.5) gives 8.
        int target = Math.max(0, Math.min(maxVolume(), (int) Math.round(value * maxVolume())));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
        // The level read back is recorded instead of the requested target, so later comparisons
        // match what the stream actually reports.
        int actual = readVolume();
        lastObservedVolume = actual;
        desiredVolume = actual;
        if (actual > 0) lastAudibleVolume = actual;
        volumeChanged = true;
    }

    /**
     * Unmuting acts only while the level is still 0, so a level raised elsewhere in the meantime
     * is left alone.
     */
    synchronized void mute(boolean muted) {
        if (muted) {
            int current = readVolume();
            if (current > 0) lastAudibleVolume = current;
            volume(0);
        } else if (readVolume() == 0) {
            // This converts back to a fraction. For example, 8 of 15 gives 0.533, which
            // volume(double) rounds back to 8.
            volume(lastAudibleVolume / (double) maxVolume());
        }
    }

    synchronized double brightness() {
        if (desiredBrightness >= 0 && foreground) return desiredBrightness;
        if (baselineBrightness >= 0) return baselineBrightness;
        // A negative window brightness means the window follows the system level,
        // so report the actual system display level instead.
        return Math.max(0.0, Math.min(1.0, Settings.System.getInt(
            activity.getContentResolver(),
            Settings.System.SCREEN_BRIGHTNESS,
            128
        ) / 255.0));
    }

    synchronized void brightness(double value) {
        if (!foreground) return;
        // Clamping keeps the value non-negative, so the -1 "no user value" marker is never stored
        // here.
        desiredBrightness = (float) Math.max(0, Math.min(1, value));
        applyBrightness(desiredBrightness);
        // The flag set inside shows the prompt at most once per session.
        if (!Settings.System.canWrite(activity)) requestBrightnessPermission();
    }

    private void applyBrightness(float value) {
        // A brightness gesture produces a rapid burst of values.
        // Coalesce the UI-thread hop so only the newest target is applied.
        final long revision = ++brightnessRevision;
        activity.runOnUiThread(() -> {
            // A newer value may already be queued; applying an older one here
            // would leave the window behind the latest request.
            if (revision != brightnessRevision) return;
            final WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.screenBrightness = value;
            activity.getWindow().setAttributes(params);
            synchronized (PlayerDeviceSession.this) {
                // The system-level decision uses the state at run time, so after stop() the system
                // brightness is restored, not written.
                if (foreground && desiredBrightness >= 0) applySystemBrightness(desiredBrightness);
                else restoreSystemBrightness();
            }
        });
    }

    synchronized void miniPlayer(boolean floating) {
        // Switching to or from the mini-player leaves volume and brightness unchanged.
    }

    private void applySystemBrightness(float value) {
        if (!Settings.System.canWrite(activity)) return;
        try {
            final int current = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
            final int mode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            // Recapture the baseline when none exists yet, or when the system level
            // was changed elsewhere after the player last wrote it.
            if (systemBrightnessBaseline < 0
                || (lastSystemBrightness >= 0
                    && (current != lastSystemBrightness || mode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL))) {
                systemBrightnessBaseline = current;
                systemModeBaseline = mode;
            }
            // For example, 0.5 becomes round(127.5) = 128. The floor of 1 keeps the screen from
            // being set fully dark.
            final int target = Math.max(1, Math.min(255, Math.round(value * 255)));
            // The manual mode is written before the level, so the level takes effect instead of
            // automatic brightness.
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            if (Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, target)) {
                // Only a successful write is recorded. restoreSystemBrightness() compares against
                // this value to detect outside changes.
                lastSystemBrightness = target;
            }
        } catch (SecurityException ignored) {
            // WRITE_SETTINGS is normally granted by the system settings screen. If it is
            // revoked unexpectedly, the window brightness still changes for this Activity.
        }
    }

    private void restoreSystemBrightness() {
        if (systemBrightnessBaseline < 0) return;
        try {
            final int current = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
            final int mode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            // Another app may have changed system brightness after the player wrote it.
            // Restoring a captured baseline in that case would clobber that user-controlled
            // value.
            if (Settings.System.canWrite(activity)
                && current == lastSystemBrightness
                && mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, systemBrightnessBaseline);
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, systemModeBaseline);
            }
        } catch (SecurityException ignored) {
            // Permission can be revoked externally; the window brightness has already
            // been applied for this Activity.
        }
        // Cleared whether or not a restore happened, so the next apply recaptures a fresh
        // baseline.
        lastSystemBrightness = -1;
        systemBrightnessBaseline = -1;
    }

    private void requestBrightnessPermission() {
        if (brightnessPermissionPrompted) return;
        brightnessPermissionPrompted = true;
        activity.runOnUiThread(() -> {
            // A finishing Activity cannot host the dialog.
            if (activity.isFinishing()) return;
            new AlertDialog.Builder(activity)
                .setTitle("允許調節系統亮度")
                .setMessage("開啟「允許修改系統設定」後，播放時上下滑動即可調節裝置亮度；關閉播放後會還原原有亮度。")
                .setNegativeButton("稍後", null)
                .setPositiveButton("開啟設定", (dialog, which) -> {
                    final Intent intent = new Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())
                    );
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        // Fall back to the app details page when the dedicated page is missing.
                        activity.startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName())
                        ));
                    }
                })
                .show();
        });
    }

    synchronized void stop() {
        if (!foreground) return;
        // Any pending hardware-key change is captured while still in the foreground. Once
        // foreground is false, volume() no longer records changes.
        volume();
        foreground = false;
        // The monotonic clock keeps the resume window unaffected by wall-clock changes.
        stoppedAt = SystemClock.elapsedRealtime();
        // The baseline is restored only if the player or its keys changed the volume.
        if (volumeChanged && canSetVolume()) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, baselineVolume, 0);
        }
        // Recorded so resume() can tell whether the volume changed while the player was stopped.
        lastObservedVolume = readVolume();
        // With foreground now false, the queued apply also restores the system brightness.
        applyBrightness(baselineBrightness);
    }

    synchronized void resume() {
        // Resuming while already in the foreground only reapplies the user's brightness.
        if (foreground) {
            if (desiredBrightness >= 0) applyBrightness(desiredBrightness);
            return;
        }
        baselineBrightness = activity.getWindow().getAttributes().screenBrightness;
        int current = readVolume();
        boolean withinWindow = SystemClock.elapsedRealtime() - stoppedAt < RESUME_WINDOW_MS;
        boolean changedExternally = current != lastObservedVolume;
        // The volume at resume becomes the level stop() restores.
        baselineVolume = current;
        if (!withinWindow || changedExternally) {
            // Outside the short resume window, or after an external change, restoring a
            // remembered app level could fight a user's real external media changes.
            desiredVolume = current;
            volumeChanged = false;
        }
        if (!withinWindow) desiredBrightness = -1f;
        foreground = true;
        if (volumeChanged && canSetVolume()) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, desiredVolume, 0);
        }
        lastObservedVolume = readVolume();
        applyBrightness(desiredBrightness >= 0 ? desiredBrightness : baselineBrightness);
    }
}
