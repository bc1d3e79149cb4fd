/*
 * Swaps out a running engine: if still active it stops the engine, then polls through the clock
 * until the engine is idle, loads it and reports success. Losing activity at any point counts as
 * loaded; an exception from stop, idle or load, or ten seconds passing, reports failure.
 */
package org.selrera.anime;

import java.util.function.BooleanSupplier;

/**
 * Replaces the running engine: stops it, then polls on the given clock until it
 * reports idle before loading again. Gives up after ten seconds.
 */
final class NativeLoadHandoff {
    interface Engine {
        void stop();
        boolean idle();
        void load();
    }

    interface Clock {
        long now();
        void later(Runnable action);
    }

    static void replace(Engine engine, Clock clock, BooleanSupplier active,
                        Runnable loaded, Runnable failed) {
        if (!active.getAsBoolean()) {
            loaded.run();
            return;
        }
        try {
            engine.stop();
        } catch (RuntimeException e) {
            failed.run();
            return;
        }
        // The same runnable reschedules itself each tick, so the deadline is checked only after an
        // idle check fails.
        long deadline = clock.now() + 10_000L;
        clock.later(new Runnable() {
            @Override public void run() {
                if (!active.getAsBoolean()) {
                    loaded.run();
                    return;
                }
                try {
                    if (engine.idle()) {
                        engine.load();
                        loaded.run();
                        return;
                    }
                } catch (RuntimeException e) {
                    failed.run();
                    return;
                }
                if (clock.now() >= deadline) failed.run();
                else clock.later(this);
            }
        });
    }
}
