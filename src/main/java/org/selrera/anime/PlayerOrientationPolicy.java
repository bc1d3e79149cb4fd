package org.selrera.anime;

/**
 * Deliberately Android-free geometry.
 */
final class PlayerOrientationPolicy {
    static final int UNKNOWN = 0;
    static final int PORTRAIT = 1;
    static final int LANDSCAPE = 2;
    /**
     * Degrees. Since 28 * 2 < 90, the portrait and landscape zones never overlap.
     */
    static final int AXIS_TOLERANCE = 28;
    static final long SETTLE_MS = 260;

    static final int LOCK_NONE = 0;
    static final int LOCK_PORTRAIT = 1;
    static final int LOCK_LANDSCAPE = 2;

    // Copies of ActivityInfo's screen orientation values, keeping this class Android-free.
    static final int USER = 2;
    static final int SENSOR_LANDSCAPE = 6;
    static final int FULL_USER = 13;
    static final int USER_PORTRAIT = 12;

    static boolean isPortraitVideo(double aspectRatio) {
        // Below 0.9 counts as portrait; for example, 9:16 = 0.5625. NaN, infinite, zero, negative
        // and square ratios are not portrait.
        return Double.isFinite(aspectRatio) && aspectRatio > 0 && aspectRatio < 0.9;
    }

    // Ambiguous sensor angles retain the last stable orientation rather than
    // guessing. Only angles within AXIS_TOLERANCE degrees of an axis count.
    static int classify(int orientationDegrees, int fallback) {
        // Negative angles always return the fallback.
        if (orientationDegrees >= 0) {
            // Normalises to 0..359; for example, 370 becomes 10.
            int angle = (orientationDegrees % 360 + 360) % 360;
            int distanceFromPortrait = Math.min(angle, 360 - angle);
            int distanceFromLandscape = Math.min(Math.abs(angle - 90), Math.abs(angle - 270));
            // For example, 300 is 30 away from landscape and 60 from portrait, so it returns the
            // fallback.
            if (distanceFromLandscape <= AXIS_TOLERANCE) return LANDSCAPE;
            if (distanceFromPortrait <= AXIS_TOLERANCE) return PORTRAIT;
        }
        return fallback;
    }

    // A manual lock always wins in fullscreen; without one, free rotation is
    // allowed only on tablets.
    static int requested(
        boolean tablet,
        boolean fullscreen,
        int userLock,
        double videoAspect,
        boolean rotationActive,
        boolean inlineWatch,
        int stableOrientation,
        boolean portraitLocked,
        boolean awaitingFullscreen,
        boolean currentPortrait
    ) {
        if (fullscreen) {
            if (userLock == LOCK_PORTRAIT) return USER_PORTRAIT;
            if (userLock == LOCK_LANDSCAPE) return SENSOR_LANDSCAPE;
            if (tablet) return FULL_USER;
            return isPortraitVideo(videoAspect) ? USER_PORTRAIT : SENSOR_LANDSCAPE;
        }
        if (!tablet && rotationActive) {
            if (portraitLocked) return USER_PORTRAIT;
            // && binds tighter than ||, so a portrait screen awaiting fullscreen also qualifies.
            if (inlineWatch && (stableOrientation == PORTRAIT || awaitingFullscreen && currentPortrait)) {
                return USER_PORTRAIT;
            }
        }
        return USER;
    }

    // 1 asks to enter fullscreen, -1 asks to leave it, 0 keeps the current state.
    static int request(
        boolean blocked,
        boolean rotationEnabled,
        boolean fullscreen,
        int userLock,
        double videoAspect,
        boolean inlineWatch,
        boolean manualExit,
        boolean sawLandscape,
        int stableOrientation
    ) {
        if (!blocked && rotationEnabled) {
            if (!fullscreen) {
                // Entering fullscreen requires an inline watch, no manual exit, and a stable
                // landscape reading.
                if (inlineWatch && !manualExit && stableOrientation == LANDSCAPE) return 1;
                return 0;
            }
            // Leaving fullscreen requires no lock, non-portrait video, a landscape reading seen
            // during fullscreen, and a stable portrait reading.
            if (userLock == LOCK_NONE && !isPortraitVideo(videoAspect) && sawLandscape
                && stableOrientation == PORTRAIT) {
                return -1;
            }
        }
        return 0;
    }

    private PlayerOrientationPolicy() {}

    static boolean isTablet(int smallestWidthDp) {
        // A smallest width of 600dp or more counts as a tablet.
        return smallestWidthDp >= 600;
    }
}
