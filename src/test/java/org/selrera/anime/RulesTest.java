/*
 * Unit tests for the rule classes the player jobs build on. They cover app link mapping, the
 * stop-then-load handoff, decoder stall recovery, video geometry, motion curves, orientation
 * choice, shader lists, the HDR model and haptic patterns. Each is called directly, with no
 * activity or bridge. Time is passed in as numbers or, for the handoff, through a hand-run clock,
 * so every outcome is deterministic.
 */
package org.selrera.anime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.VibrationEffect;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on, each group a class of the app's own. */
public class RulesTest {
    @Test
    public void appLinksMapToThePageHashes() {
        // The custom scheme link with a hash maps to the https page, with a slash added before the
        // hash.
        assertEquals("https://anime-site.example/anime/#settings",
                AnimeAppLink.target("demo-anime://anime-site.example/anime#settings"));
        assertEquals("https://anime-site.example/anime/", AnimeAppLink.target("https://anime-site.example/anime/"));
        // A share link without an episode becomes a title hash and drops the provider parameter.
        assertEquals("https://anime-site.example/anime/#title/a1",
                AnimeAppLink.target("https://anime-site.example/anime/api/share/a1?provider=x"));
        // An empty episode value is skipped in favour of the later episode=2, which makes the link
        // a watch hash.
        assertEquals("https://anime-site.example/anime/#watch/a1?episode=2",
                AnimeAppLink.target("https://anime-site.example/anime/api/share/a1?episode=&episode=2"));
        assertEquals("https://anime-site.example/anime/#watch/a1?episode=2&provider=p",
                AnimeAppLink.target("https://anime-site.example/anime/api/share/a1?episode=2&provider=p"));
        // A share path under the custom scheme is not mapped, and neither is the string "null".
        assertNull(AnimeAppLink.target("demo-anime://anime-site.example/anime/api/share/a1"));
        assertNull(AnimeAppLink.target("null"));
    }

    /** A clock whose later() queues work that the test runs by hand. */
    private static final class Ticks implements NativeLoadHandoff.Clock {
        long now;
        final ArrayDeque<Runnable> queue = new ArrayDeque<>();
        @Override public long now() { return now; }
        @Override public void later(Runnable action) { queue.add(action); }
    }

    @Test
    public void loadHandoffStopsThenLoadsOnceIdleOrFailsAfterTenSeconds() {
        List<String> calls = new ArrayList<>();
        boolean[] idle = {false};
        NativeLoadHandoff.Engine engine = new NativeLoadHandoff.Engine() {
            @Override public void stop() { calls.add("stop"); }
            @Override public boolean idle() { return idle[0]; }
            @Override public void load() { calls.add("load"); }
        };
        Ticks clock = new Ticks();
        // The first queued step runs while the engine is not idle. Once idle turns true, the next
        // step loads and reports loaded, giving stop, load, loaded in that order.
        NativeLoadHandoff.replace(engine, clock, () -> true, () -> calls.add("loaded"), () -> calls.add("failed"));
        clock.queue.poll().run();
        idle[0] = true;
        clock.queue.poll().run();
        assertEquals(List.of("stop", "load", "loaded"), calls);

        calls.clear();
        idle[0] = false;
        NativeLoadHandoff.replace(engine, clock, () -> true, () -> calls.add("loaded"), () -> calls.add("failed"));
        // now was never advanced in the first case, so adding 10,000 gives exactly ten seconds
        // since this replace. The one queued step then reports failed without loading.
        clock.now += 10_000;
        clock.queue.poll().run();
        assertEquals(List.of("stop", "failed"), calls);

        calls.clear();
        // When the first supplier returns false, loaded is reported at once, with no stop and
        // nothing run from the queue.
        NativeLoadHandoff.replace(engine, clock, () -> false, () -> calls.add("loaded"), () -> calls.add("failed"));
        assertEquals(List.of("loaded"), calls);
    }

    @Test
    public void decoderRecoveryRetriesOnceAfterAFiveSecondMediacodecStall() {
        NativeDecoderRecovery recovery = new NativeDecoderRecovery();
        // Checks before loaded() never report a stall.
        assertFalse(recovery.check(0, 10, true, "mediacodec"));
        recovery.loaded(10);
        // The first check after loading is at 1,000, so 5,999 is short of a five-second stall and
        // 6,000 reaches it. The check at 20,000 is false because the retry is given only once.
        assertFalse(recovery.check(1_000, 10, true, "mediacodec"));
        assertFalse(recovery.check(5_999, 10, true, "mediacodec"));
        assertTrue(recovery.check(6_000, 10, true, "mediacodec"));
        assertFalse(recovery.check(20_000, 10, true, "mediacodec"));

        recovery.reset();
        recovery.loaded(10);
        // After reset the stall would start at 0. The 8,000 check is more than five seconds later
        // yet false, so the mediacodec-copy check in between broke the stall, and the position
        // changes to 11 and back to 10 keep later checks false too.
        assertFalse(recovery.check(0, 10, true, "mediacodec"));
        assertFalse(recovery.check(4_000, 10, true, "mediacodec-copy"));
        assertFalse(recovery.check(8_000, 10, true, "mediacodec"));
        assertFalse(recovery.check(9_000, 11, true, "mediacodec"));
        assertFalse(recovery.check(60_000, 10, true, "mediacodec"));
    }

    @Test
    public void videoGeometryFitsMatchesInterpolatesAndAverages() {
        // The 16:9 box fitted to 2400 by 1080 is limited by height: 1080 × 16/9 = 1920. With a NaN
        // aspect the same 16:9 applies: 1080 × 9/16 = 607.5, rounded to 608.
        assertArrayEquals(new int[] {1920, 1080}, NativeVideoGeometry.fit(2400, 1080, 16.0 / 9.0));
        assertArrayEquals(new int[] {1080, 608}, NativeVideoGeometry.fit(1080, 2400, Double.NaN));
        // At pixel ratio 1.5 the viewport is 1920 by 1080. A size 2 pixels off on each side still
        // matches, but 4 pixels wider does not.
        assertTrue(NativeVideoGeometry.matchesViewport(1280, 720, 1.5, 1922, 1078));
        assertFalse(NativeVideoGeometry.matchesViewport(1280, 720, 1.5, 1924, 1080));
        // At t = 0.5, x, y and the fifth value are taken halfway (5, 10, 7) and width gives 1600.
        // Height is not taken halfway between 1 and 5; it is 1600 / (16/9) = 900 from the width.
        assertArrayEquals(new float[] {5, 10, 1600, 900, 7},
                NativeVideoGeometry.interpolate(new float[] {0, 0, 1200, 1, 4}, new float[] {10, 20, 2000, 5, 10},
                        16.0 / 9.0, 0.5f), 0.01f);
        assertArrayEquals(new int[] {0, 1076, 1920, 1078}, NativeVideoGeometry.ambientBottomStrip(1920, 1080));
        // Three pixels in a row go into two cells. The first cell takes only the first pixel, and
        // the second averages the last two with halves rounding up: 0x03 and 0x0a give 0x07, 0x05
        // and 0x0a give 0x08. Alpha is set to opaque.
        assertArrayEquals(new int[] {0xff010305, 0xff070809},
                NativeVideoGeometry.boxAverage(new int[] {0x010305, 0x030507, 0x0a0a0a}, 3, 1, 2, 1));
    }

    @Test
    public void motionProfileValidatesCurvesAndBoundsDurationsAndLag() {
        NativeMotionProfile profile = new NativeMotionProfile();
        // A NaN value or a first value above 1 is refused, and the profile keeps its earlier
        // settings, so duration(1,200) still gives 900.
        assertFalse(profile.configure(new double[] {0.2, 1, Double.NaN, 1}, 300, 300));
        assertFalse(profile.configure(new double[] {1.2, 1, 0.3, 1}, 300, 300));
        assertEquals(900, profile.duration(1_200, true));
        // Values outside 0 to 1 are accepted at the second and fourth positions, and after this
        // configure duration(1,200) gives 300.
        assertTrue(profile.configure(new double[] {0.2, -0.5, 0.3, 1.5}, 300, 2_000));
        assertEquals(300, profile.duration(1_200, true));
        // A negative duration gives 0.
        assertEquals(0, profile.duration(-5, false));
        assertArrayEquals(new float[] {0.2f, -0.5f, 0.3f, 1.5f}, profile.curve(), 0f);
        profile.mark(1_000);
        // After mark(1,000), lag is 96 the first time it is asked and 0 on the second, identical
        // call, so a lag is reported once per mark.
        assertEquals(96, profile.lag(0, 1_120, 300));
        assertEquals(0, profile.lag(0, 1_120, 300));
        assertEquals(0, NativeMotionProfile.lag(1_000, 1_300, 300, 96));
        profile.reset();
        assertArrayEquals(NativeMotionProfile.PAGE_DEFAULT, profile.curve(), 0f);
    }

    @Test
    public void orientationPolicyClassifiesTiltsAndChoosesOrientations() {
        // 262 degrees counts as landscape and 370 as portrait. For 300 and for -1 the previous
        // class passed in is kept.
        assertEquals(PlayerOrientationPolicy.LANDSCAPE, PlayerOrientationPolicy.classify(262, 0));
        assertEquals(PlayerOrientationPolicy.PORTRAIT, PlayerOrientationPolicy.classify(370, 0));
        assertEquals(PlayerOrientationPolicy.LANDSCAPE, PlayerOrientationPolicy.classify(300, PlayerOrientationPolicy.LANDSCAPE));
        assertEquals(PlayerOrientationPolicy.PORTRAIT, PlayerOrientationPolicy.classify(-1, PlayerOrientationPolicy.PORTRAIT));
        assertTrue(PlayerOrientationPolicy.isPortraitVideo(9.0 / 16.0));
        // A square video of ratio 1 is not portrait; 9/16 is.
        assertFalse(PlayerOrientationPolicy.isPortraitVideo(1));

        // The same arguments give sensor landscape when the third is LOCK_LANDSCAPE and full user
        // rotation with LOCK_NONE. Changing only the first flag to false gives user portrait.
        assertEquals(PlayerOrientationPolicy.SENSOR_LANDSCAPE, PlayerOrientationPolicy.requested(
                true, true, PlayerOrientationPolicy.LOCK_LANDSCAPE, 0.5, false, false, 0, false, false, false));
        assertEquals(PlayerOrientationPolicy.FULL_USER, PlayerOrientationPolicy.requested(
                true, true, PlayerOrientationPolicy.LOCK_NONE, 0.5, false, false, 0, false, false, false));
        assertEquals(PlayerOrientationPolicy.USER_PORTRAIT, PlayerOrientationPolicy.requested(
                false, true, PlayerOrientationPolicy.LOCK_NONE, 0.5, false, false, 0, false, false, false));
        assertEquals(PlayerOrientationPolicy.USER_PORTRAIT, PlayerOrientationPolicy.requested(
                false, false, 0, 1.7, true, true, 0, false, true, true));
        assertEquals(PlayerOrientationPolicy.USER, PlayerOrientationPolicy.requested(
                false, false, 0, 1.7, true, false, PlayerOrientationPolicy.PORTRAIT, false, false, false));

        // The same landscape case returns 1, but returns 0 once the seventh argument is true, and
        // returns 0 whenever the first argument is true.
        assertEquals(1, PlayerOrientationPolicy.request(false, true, false, 0, 1.7, true, false, false,
                PlayerOrientationPolicy.LANDSCAPE));
        assertEquals(0, PlayerOrientationPolicy.request(false, true, false, 0, 1.7, true, true, false,
                PlayerOrientationPolicy.LANDSCAPE));
        // With a portrait reading this returns -1 for a 1.7 video, but 0 when the video ratio is
        // 0.5.
        assertEquals(-1, PlayerOrientationPolicy.request(false, true, true, 0, 1.7, false, false, true,
                PlayerOrientationPolicy.PORTRAIT));
        assertEquals(0, PlayerOrientationPolicy.request(false, true, true, 0, 0.5, false, false, true,
                PlayerOrientationPolicy.PORTRAIT));
        assertEquals(0, PlayerOrientationPolicy.request(true, true, false, 0, 1.7, true, false, false,
                PlayerOrientationPolicy.LANDSCAPE));
    }

    @Test
    public void enhanceModesListTheirShadersInPipelineOrder() {
        assertTrue(Anime4KShaderManager.shaderNamesForMode(Anime4KShaderManager.Mode.OFF).isEmpty());
        assertEquals(List.of("Anime4K_Clamp_Highlights.glsl", "Anime4K_Upscale_CNN_x2_S.glsl"),
                Anime4KShaderManager.shaderNamesForMode(Anime4KShaderManager.Mode.FAST));
        List<String> balanced = Anime4KShaderManager.shaderNamesForMode(Anime4KShaderManager.Mode.BALANCED);
        // Balanced uses the same small upscale shader twice, at positions 2 and 5.
        assertEquals("Anime4K_Upscale_CNN_x2_S.glsl", balanced.get(2));
        assertEquals("Anime4K_Upscale_CNN_x2_S.glsl", balanced.get(5));
        assertEquals("Anime4K_Restore_CNN_M.glsl",
                Anime4KShaderManager.shaderNamesForMode(Anime4KShaderManager.Mode.QUALITY).get(1));
        assertEquals(List.of("Anime4K_Clamp_Highlights.glsl", "Anime4K_Restore_CNN_L.glsl",
                "Anime4K_Upscale_CNN_x2_L.glsl", "Anime4K_AutoDownscalePre_x2.glsl",
                "Anime4K_AutoDownscalePre_x4.glsl", "Anime4K_Upscale_CNN_x2_M.glsl"),
                Anime4KShaderManager.shaderNamesForMode(Anime4KShaderManager.Mode.ULTRA));
        for (Anime4KShaderManager.Mode mode : Anime4KShaderManager.Mode.values()) {
            for (String name : Anime4KShaderManager.shaderNamesForMode(mode)) {
                // The path is relative, so the test must run from the module directory where every
                // listed shader is checked to exist as an asset.
                assertTrue(name, Files.isRegularFile(Paths.get("src/main/assets/shaders", name)));
            }
        }
    }

    @Test
    public void theShippedHdrModelGivesALookUpTableAndBadFilesAreRefused() throws Exception {
        byte[] model = Files.readAllBytes(Paths.get("src/main/assets/ai-hdr/agcm.bin"));
        AiHdrAgcm agcm = new AiHdrAgcm(model);
        // A 64 by 64 frame with four bytes per pixel, every byte the same value.
        byte[] frame = new byte[64 * 64 * 4];
        Arrays.fill(frame, (byte) 0x80);
        float[] condition = agcm.condition(frame, 64, 64);
        assertEquals(6, condition.length);
        float[] lut = agcm.lut(condition);
        // The table holds 17 × 17 × 17 × 3 = 14,739 values, each between 0 and 1.
        assertEquals(17 * 17 * 17 * 3, lut.length);
        for (float value : lut) assertTrue(value >= 0 && value <= 1);
        // Declaring 63 columns for the 64 by 64 buffer must throw.
        assertThrows(IllegalArgumentException.class, () -> agcm.condition(frame, 63, 64));

        // A model four bytes short is refused, as is one with a changed header byte, and one whose
        // patched bytes just after the first eight make a non-finite value.
        assertThrows(IllegalArgumentException.class, () -> new AiHdrAgcm(Arrays.copyOf(model, model.length - 4)));
        byte[] header = model.clone();
        header[5] = '2';
        assertThrows(IllegalArgumentException.class, () -> new AiHdrAgcm(header));
        byte[] nonFinite = model.clone();
        nonFinite[8 + 3] = (byte) 0x7f;
        nonFinite[8 + 2] = (byte) 0xc0;
        assertThrows(IllegalArgumentException.class, () -> new AiHdrAgcm(nonFinite));
    }

    @Test
    public void hapticKindsHaveTheirOwnBeatsAndFallbacks() {
        // Confirm and toggle map to different predefined effects, and each kind's beat table has
        // its own gaps and strengths at the indices checked.
        assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, HapticVocabulary.predefined("confirm"));
        assertEquals(VibrationEffect.EFFECT_DOUBLE_CLICK, HapticVocabulary.predefined("toggle"));
        assertEquals(HapticVocabulary.CONFIRM_GAP_MS, HapticVocabulary.beats("confirm")[1][2]);
        assertEquals(60, HapticVocabulary.beats("boundary")[1][1]);
        assertEquals(85, HapticVocabulary.beats("toggle")[0][1]);
        assertEquals(HapticVocabulary.PRESS_GAP_MS, HapticVocabulary.beats("selection")[1][2]);
    }
}
