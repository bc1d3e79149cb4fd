/*
 * Tests that drive the ExternalBrowser and InteractionHaptics plugins through PageHost's bridge.
 * The first test starts playback in an attached player session, opens the two allowed pages in the
 * browser, then sees the player paused and every other URL refused. The second test plays each
 * haptic kind with a pause before it and checks that touch vibration attributes are used.
 */
package org.selrera.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.VibrationAttributes;
import android.os.Vibrator;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

/** The ExternalBrowser and InteractionHaptics jobs (JOBS.md 14 and 15) through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class BrowserHapticsTest {
    @Test
    public void onlyTheAccountAndSegmentEditorLeaveTheAppAndThePlayerPauses() throws Exception {
        PageHost host = PlayerTest.attach(PageHost.start(null), "s1");
        // The same object is changed by each put, so later commands keep sessionId and URL and
        // only swap action and value.
        JSObject play = new JSObject().put("sessionId", "s1");
        host.resolve("NativeAnimePlayer", "surfaceCommand",
                play.put("action", "load").put("url", "https://cdn.example/ep.m3u8").put("mediaId", "m1"));
        assertFalse(host.resolve("NativeAnimePlayer", "surfaceCommand", play.put("action", "play")).getBoolean("paused"));

        for (String url : new String[] {
                "https://anime-site.example/account", "https://anime-site.example/admin#/anime-segments?id=4"}) {
            assertTrue(host.call("ExternalBrowser", "open", new JSObject().put("url", url)).optBoolean("success"));
            Intent browser = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(url, browser.getDataString());
        }
        // The seek reply shows the player paused once the app handed a page to the browser.
        assertTrue(host.resolve("NativeAnimePlayer", "surfaceCommand", play.put("action", "seek").put("value", 1))
                .getBoolean("paused"));

        // Refused: the anime page itself, plain http, another host, an explicit port even if it is
        // 443, a user part, an admin fragment other than segments, and the empty string.
        for (String url : new String[] {
                "https://anime-site.example/anime/", "http://anime-site.example/account",
                "https://other.example/account", "https://anime-site.example:443/account",
                "https://me@anime-site.example/account", "https://anime-site.example/admin#/users", ""}) {
            assertFalse(url, host.call("ExternalBrowser", "open", new JSObject().put("url", url)).optBoolean("success"));
        }
        // None of the refused URLs started an activity.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void feedbackPlaysEachKindWithAGapAndRejectsUnknownKinds() throws Exception {
        PageHost host = PageHost.start(null);
        Vibrator vibrator = host.activity.getSystemService(Vibrator.class);
        String[] kinds = {"selection", "confirm", "boundary", "toggle"};
        for (String kind : kinds) {
            // 9 ticks is 90 ms of looper time, so each kind comes at least that long after the
            // previous one.
            for (int step = 0; step < 9; step++) PageHost.tick();
            JSONObject played = host.resolve("InteractionHaptics", "feedback", new JSObject().put("kind", kind));
            assertTrue(kind, played.getBoolean("played"));
            assertEquals(VibrationAttributes.USAGE_TOUCH,
                    ((VibrationAttributes) shadowOf(vibrator).getVibrationAttributesFromLastVibration()).getUsage());
            // Clearing the last vibration lets each kind and the final null check see only
            // vibrations made after it.
            ShadowVibrator.reset();
        }
        // A missing kind resolves with played false, while an unknown kind rejects the call;
        // neither one vibrates.
        assertFalse(host.resolve("InteractionHaptics", "feedback", new JSObject()).getBoolean("played"));
        assertFalse(host.call("InteractionHaptics", "feedback", new JSObject().put("kind", "buzz")).optBoolean("success"));
        assertNull(shadowOf(vibrator).getVibrationAttributesFromLastVibration());
    }
}
