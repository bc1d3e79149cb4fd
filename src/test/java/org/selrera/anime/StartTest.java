/*
 * Starts the app with no link and checks the first screen: PageHost.PAGE is loaded, the four
 * plugins are registered, the user agent carries the app and player tokens, zoom is off and the
 * startup overlay is shown. The overlay must be gone only after the page answers the decode probe
 * with "ready" and the main looper has idled.
 */
package org.selrera.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsThePageWithThePluginsAndDismissesTheOverlayOnceReady() {
        PageHost host = PageHost.start(null);
        assertEquals(PageHost.PAGE, host.page.getLastLoadedUrl());
        for (String plugin : new String[] {"AppUpdate", "NativeAnimePlayer", "ExternalBrowser", "InteractionHaptics"}) {
            assertNotNull(plugin, host.activity.getBridge().getPlugin(plugin));
        }
        // The spaces on both sides make this match whole tokens inside the user agent, not a
        // prefix of a longer one.
        assertTrue(host.webView.getSettings().getUserAgentString().contains(" SelreraAnime/1.6.11 SelreraNativeMpv/2 "));
        assertTrue(!host.webView.getSettings().supportZoom());
        assertNotNull(host.activity.findViewById(R.id.startup_wordmark));

        // The probe keeps its decode pass under the name it reads.
        String probe = host.scriptsWith("__selreraStartupDecode").get(0);
        assertTrue(probe.contains("d=window.__selreraStartupDecode={"));
        host.answer("__selreraStartupDecode", "\"ready\"");
        // Idling lets queued main-thread work run before the overlay is looked up again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(host.activity.findViewById(R.id.startup_wordmark));
    }
}
