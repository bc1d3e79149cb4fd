/*
 * Detects a stalled hardware decode after media loads. loaded() arms the detector with the frame
 * count at load, and check() returns true once when a loaded mediacodec decoder has shown no later
 * frame for five seconds; reset() allows another retry.
 */
package org.selrera.anime;

final class NativeDecoderRecovery {
    private static final long GRACE = 5_000;
    private boolean retried;
    private boolean armed;
    private long stalledAt = -1;
    private long startFrame;

    void reset() {
        retried = false;
        armed = false;
        stalledAt = -1;
    }

    void loaded(long frame) {
        startFrame = frame;
        armed = true;
        stalledAt = -1;
    }

    // Returns true once when the mediacodec decoder has produced no new frame for the grace period.
    boolean check(long now, long videoFrame, boolean codecLoaded, String decoder) {
        if (!armed || retried) return false;
        if (videoFrame > startFrame) {
            armed = false;
            return false;
        }
        if (!codecLoaded || !"mediacodec".equals(decoder)) {
            stalledAt = -1;
            return false;
        }
        if (stalledAt < 0) stalledAt = now;
        // For example, if the stall is first seen at 10,000 ms, check returns true at 15,000 ms or
        // later.
        if (now - stalledAt < GRACE) return false;
        retried = true;
        return true;
    }
}
