/*
 * Starts the app on PageHost with the optional link property, reads the loaded URL and whether the
 * startup overlay exists, then loads that URL and gives the page's two readiness answers. It then
 * idles the main looper and prints the state of the app. The plugin map is private to Bridge, so
 * it is read through reflection. Nothing is asserted; the output is only for reading.
 */
package org.selrera.anime;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts the real MainActivity (with -Dlink=… as its intent's data), the page
 * loads once, and what the app did is printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws ReflectiveOperationException {
        PageHost host = PageHost.start(System.getProperty("link"));
        String page = host.page.getLastLoadedUrl();
        // This is read before the page is answered, so the second check can tell an overlay that
        // appeared and was removed from one that never appeared.
        boolean overlay = host.activity.findViewById(R.id.startup_wordmark) != null;
        host.load(page);
        host.answer("data-selrera-layer", "true");
        host.answer("__selreraStartupDecode", "\"ready\"");
        // Robolectric's main looper runs queued work only when idled, and three seconds of
        // simulated time let delayed main-thread tasks run before anything is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Renaming Bridge's private field would make this throw NoSuchFieldException.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("page loaded: " + page);
        // The TreeSet sorts the plugin names so the printout has a stable order.
        System.out.println("plugins: " + new TreeSet<>(((Map<?, ?>) plugins.get(host.activity.getBridge())).keySet()));
        System.out.println("user agent: " + host.webView.getSettings().getUserAgentString());
        System.out.println("startup overlay shown: " + overlay + ", dismissed once the page was ready: "
                + (host.activity.findViewById(R.id.startup_wordmark) == null));
        System.out.println("scripts sent to the page:");
        for (String script : host.page.scripts) {
            String line = script.replace('\n', ' ');
            // Newlines are flattened and scripts are cut at 160 characters, so each script stays
            // on one printed line.
            System.out.println("  " + (line.length() > 160 ? line.substring(0, 160) + "…" : line));
        }
    }
}
