/*
 * Translates a feedback kind into vibration patterns. predefined gives a stock effect id for the
 * fallback path, and beats describes each kind as two click primitives. composed turns those beats
 * into a VibrationEffect, or returns null when the device cannot play every primitive. The gap
 * constants are millisecond delays before the second beat.
 */
package org.selrera.anime;

import android.os.VibrationEffect;
import android.os.Vibrator;

final class HapticVocabulary {
    static final int PRESS_GAP_MS = 45;
    static final int CONFIRM_GAP_MS = 55;
    static final int BOUNDARY_GAP_MS = 40;
    static final int TOGGLE_GAP_MS = 85;

    /**
     * "confirm" maps to a heavy click, and every other string, unknown ones included, maps to a
     * double click.
     */
    static int predefined(String kind) {
        return kind.equals("confirm")
            ? VibrationEffect.EFFECT_HEAVY_CLICK
            : VibrationEffect.EFFECT_DOUBLE_CLICK;
    }

    /**
     * Each row is {primitive, scale in percent 0–100, delay in ms before this beat}, and the first
     * beat always has a delay of 0.
     */
    static int[][] beats(String kind) {
        switch (kind) {
            case "confirm":
                return new int[][] {
                    { VibrationEffect.Composition.PRIMITIVE_CLICK, 100, 0 },
                    {
                        VibrationEffect.Composition.PRIMITIVE_CLICK,
                        100,
                        CONFIRM_GAP_MS,
                    },
                };
            // The boundary kind has a softer second beat, at 60%, after 40 ms.
            case "boundary":
                return new int[][] {
                    { VibrationEffect.Composition.PRIMITIVE_CLICK, 100, 0 },
                    {
                        VibrationEffect.Composition.PRIMITIVE_CLICK,
                        60,
                        BOUNDARY_GAP_MS,
                    },
                };
            // The toggle kind rises from soft to full, with the longest gap.
            case "toggle":
                return new int[][] {
                    { VibrationEffect.Composition.PRIMITIVE_CLICK, 85, 0 },
                    {
                        VibrationEffect.Composition.PRIMITIVE_CLICK,
                        100,
                        TOGGLE_GAP_MS,
                    },
                };
            // "selection" and any unknown kind fall here.
            default:
                return new int[][] {
                    { VibrationEffect.Composition.PRIMITIVE_CLICK, 100, 0 },
                    {
                        VibrationEffect.Composition.PRIMITIVE_CLICK,
                        100,
                        PRESS_GAP_MS,
                    },
                };
        }
    }

    static VibrationEffect composed(Vibrator vibrator, String kind) {
        int[][] beats = beats(kind);
        int[] primitives = new int[beats.length];
        // The primitive ids are gathered so their support can be checked before anything is built.
        for (int index = 0; index < beats.length; index += 1)
            primitives[index] = beats[index][0];
        // Null tells the caller to fall back to a predefined effect.
        if (!vibrator.areAllPrimitivesSupported(primitives)) return null;
        VibrationEffect.Composition composition =
            VibrationEffect.startComposition();
        for (int[] beat : beats) {
            // Percent is converted to a scale from 0 to 1, so {CLICK, 60, 40} adds a click at
            // scale 0.6 after 40 ms.
            composition.addPrimitive(beat[0], beat[1] / 100f, beat[2]);
        }
        return composition.compose();
    }

    private HapticVocabulary() {}
}
