/*
 * Holds process-wide motion settings in one shared instance with synchronized access: four curve
 * values, optional fixed durations for expanding and restoring, and a mark time. configure
 * validates and replaces the settings, and reset restores the defaults. mark records a start time
 * that the next lag call consumes, shortening an animation by time already elapsed.
 */
package org.selrera.anime;

final class NativeMotionProfile {
    static final long MAX_DURATION_MS = 900L;
    static final long MAX_LAG_MS = 96L;
    static final long STALE_MS = 250L;
    static final float[] PAGE_DEFAULT = new float[] { .22f, 1f, .36f, 1f };
    static final NativeMotionProfile SHARED = new NativeMotionProfile();

    private float[] curve = PAGE_DEFAULT.clone();
    private long restoreDuration = -1L;
    private long miniDuration = -1L;
    private long markedAt = 0L;

    /**
     * A rejected curve leaves every setting unchanged. An out-of-range duration is stored as -1,
     * which means the requested duration is used.
     */
    synchronized boolean configure(
            double[] value, long miniMs, long restoreMs) {
        float[] parsed = validCurve(value);
        if (parsed == null) return false;
        curve = parsed;
        miniDuration = validDuration(miniMs);
        restoreDuration = validDuration(restoreMs);
        return true;
    }

    synchronized void reset() {
        curve = PAGE_DEFAULT.clone();
        restoreDuration = -1L;
        miniDuration = -1L;
        markedAt = 0L;
    }

    /**
     * Returns a copy, so callers cannot alter the stored curve.
     */
    synchronized float[] curve() {
        return curve.clone();
    }

    synchronized long duration(
            long requested, boolean expanding) {
        long configured = expanding ? miniDuration : restoreDuration;
        if (configured >= 0L) return configured;
        // With nothing configured, a request of 1200 gives 900 and -5 gives 0.
        return Math.max(0L, Math.min(MAX_DURATION_MS, requested));
    }

    synchronized void mark(long at) {
        markedAt = at;
    }

    synchronized long lag(
            long gestureElapsed, long now, long duration) {
        // An explicit gesture time wins over the mark. The mark is cleared either way, so it
        // serves only one call.
        long start = gestureElapsed > 0L ? gestureElapsed : markedAt;
        markedAt = 0L;
        return lag(start, now, duration, MAX_LAG_MS);
    }

    static long lag(
            long start, long now, long duration, long maxLag) {
        if (start <= 0L || duration <= 0L) return 0L;
        long age = now - start;
        if (age < 0L || age > STALE_MS) return 0L;
        // The lag is capped by the smaller of maxLag and a third of the duration; e.g. duration
        // 240 and age 120 give 80. An age over 250 ms or below zero gives 0.
        long budget = Math.min(maxLag, duration / 3L);
        return Math.min(age, budget);
    }

    static float[] validCurve(double[] value) {
        if (value == null || value.length != 4) return null;
        for (double item : value)
            if (!Double.isFinite(item)) return null;
        // Indices 0 and 2 must lie in [0, 1], and indices 1 and 3 in [-1, 2].
        if (value[0] < 0 || value[0] > 1 ||
                value[2] < 0 || value[2] > 1 ||
                value[1] < -1 || value[1] > 2 ||
                value[3] < -1 || value[3] > 2)
            return null;
        return new float[] {
            (float) value[0], (float) value[1],
            (float) value[2], (float) value[3]
        };
    }

    static long validDuration(long value) {
        return value >= 0L && value <= MAX_DURATION_MS ? value : -1L;
    }
}
