/*
 * Tests that drive the AppUpdate plugin through PageHost's bridge against a local UpdateServer.
 * Before each test the server is filled with a stable manifest and the package it names. Each test
 * starts MainActivity, calls plugin methods as the page does, and checks the replies, the
 * activities started and the files left in the cache. Several tests change server.files partway
 * through, so the plugin reads the new content on its next request.
 */
package org.selrera.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AppUpdate plugin's jobs (JOBS.md 10 to 13) against the test's own update server. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private static final String UPDATE = "AppUpdate";
    private static final String APK_URL = "https://kumori.example/anime/app-1.6.12.apk";
    /**
     * 17 characters repeated 4096 times gives 69632 bytes, and the finished download must report
     * exactly this many bytes.
     */
    private final byte[] apk = "an update package".repeat(4096).getBytes(StandardCharsets.UTF_8);
    /**
     * A new server is made before every test and closed after it, so files put by one test never
     * reach another.
     */
    private UpdateServer server;

    @Before
    public void serve() throws Exception {
        server = new UpdateServer();
        // Version code 10612 is one above the installed 10611 that checkUpdate reports, so the
        // stable manifest always offers an update.
        server.files.put("/anime/update.json", manifest(10612, "app-1.6.12.apk", sha256(apk)));
        server.files.put("/anime/app-1.6.12.apk", apk);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Builds the manifest JSON the plugin parses: version is "v" plus the code (10612 gives
     * "v10612"), and apk is a bare name that the plugin turns into APK_URL, as checkUpdate shows.
     */
    private static byte[] manifest(int versionCode, String apk, String sha256) throws Exception {
        return new JSONObject().put("versionCode", versionCode).put("version", "v" + versionCode)
                .put("apk", apk).put("sha256", sha256).put("notes", "notes").toString()
                .getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Lowercase hex, 64 characters for SHA-256; the download test sends it in uppercase to
        // show that case is ignored.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @Test
    public void updateChannelIsReadAndSetOnTheAnimePageOnly() {
        // With no channel set the plugin reports stable, and "early" is kept. "beta" is refused
        // and leaves early in place. Once the page is no longer the anime page, even a plain read
        // is refused.
        PageHost host = PageHost.start(null);
        assertEquals("stable", host.resolve(UPDATE, "updateChannel", null).optString("channel"));
        assertEquals("early", host.resolve(UPDATE, "updateChannel", new JSObject().put("channel", "early")).optString("channel"));
        assertFalse(host.call(UPDATE, "updateChannel", new JSObject().put("channel", "beta")).optBoolean("success"));
        assertEquals("early", host.resolve(UPDATE, "updateChannel", null).optString("channel"));
        host.load("https://anime-site.example/account");
        assertFalse(host.call(UPDATE, "updateChannel", null).optBoolean("success"));
    }

    @Test
    public void checkUpdateReadsTheManifestAndTheEarlyOneWhenNewer() throws Exception {
        PageHost host = PageHost.start(null);
        JSONObject stable = host.resolve(UPDATE, "checkUpdate", null);
        assertEquals(10612, stable.getInt("versionCode"));
        assertEquals(APK_URL, stable.getString("apkUrl"));
        assertEquals(10611, stable.getInt("currentVersionCode"));
        assertEquals("1.6.11", stable.getString("currentVersion"));
        assertTrue(stable.getBoolean("updateAvailable"));

        // The early manifest is read only after the channel is early, and only a newer one wins:
        // 10700 beats 10612, but 10600 falls back to the stable 10612.
        server.files.put("/anime/update-beta.json", manifest(10700, "app-1.7.0.apk", sha256(apk)));
        assertEquals(10612, host.resolve(UPDATE, "checkUpdate", null).getInt("versionCode"));
        host.resolve(UPDATE, "updateChannel", new JSObject().put("channel", "early"));
        assertEquals(10700, host.resolve(UPDATE, "checkUpdate", null).getInt("versionCode"));
        server.files.put("/anime/update-beta.json", manifest(10600, "app-1.6.0.apk", sha256(apk)));
        assertEquals(10612, host.resolve(UPDATE, "checkUpdate", null).getInt("versionCode"));

        // A version code that is a string is rejected as INVALID_MANIFEST. An absolute apk on
        // another host is rejected with its own code.
        server.files.put("/anime/update.json", "{\"versionCode\":\"soon\"}".getBytes(StandardCharsets.UTF_8));
        JSONObject malformed = host.call(UPDATE, "checkUpdate", null);
        assertFalse(malformed.optBoolean("success"));
        assertEquals("INVALID_MANIFEST", malformed.getJSONObject("error").getString("code"));
        server.files.put("/anime/update.json", manifest(10612, "https://elsewhere.example/app.apk", sha256(apk)));
        assertEquals("INVALID_MANIFEST_APK_URL",
                host.call(UPDATE, "checkUpdate", null).getJSONObject("error").getString("code"));
    }

    @Test
    public void downloadAndInstallChecksTheRequestDownloadsVerifiesAndStartsTheInstaller() throws Exception {
        PageHost host = PageHost.start(null);
        String hash = sha256(apk);
        // Each URL breaks APK_URL in one way: plain http, an explicit port, another host, a
        // non-apk ending, and ".apk" only inside the query.
        for (String url : new String[] {
                "http://kumori.example/anime/app.apk", "https://kumori.example:8443/anime/app.apk",
                "https://elsewhere.example/anime/app.apk", "https://kumori.example/anime/app.zip",
                "https://kumori.example/anime/app?x=.apk"}) {
            assertEquals(url, "INVALID_APK_URL", error(host, url, hash));
        }
        // One character short, and then the right length with a non-hex "g", are both rejected
        // before any download.
        assertEquals("INVALID_SHA256", error(host, APK_URL, hash.substring(1)));
        assertEquals("INVALID_SHA256", error(host, APK_URL, hash.substring(1) + "g"));

        // Without permission to install packages, the call resolves with needsPermission and opens
        // the system screen for unknown sources instead of downloading.
        JSONObject permission = host.resolve(UPDATE, "downloadAndInstall", request(APK_URL, hash));
        assertTrue(permission.getBoolean("needsPermission"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(host.activity).getNextStartedActivity().getAction());

        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once permission is granted, a URL or hash that differs from the manifest's is refused;
        // the second case is the hash of a single zero byte.
        assertEquals("UNTRUSTED_UPDATE", error(host, "https://kumori.example/anime/other.apk", hash));
        assertEquals("UNTRUSTED_UPDATE", error(host, APK_URL, sha256(new byte[1])));

        // The listener is registered before the download so that every progress event is collected
        // under its callback id.
        String progress = host.listen(UPDATE, "downloadProgress");
        JSONObject installed = host.resolve(UPDATE, "downloadAndInstall", request(APK_URL, hash.toUpperCase()));
        assertTrue(installed.getBoolean("installLaunched"));
        Intent installer = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertEquals("org.selrera.anime.fileprovider", installer.getData().getAuthority());
        // The verified package stays at a fixed name in the cache's updates folder, where the
        // installer's content URI points.
        File downloaded = new File(host.activity.getCacheDir(), "updates/kumori-update.apk");
        assertTrue(Arrays.equals(apk, Files.readAllBytes(downloaded.toPath())));
        List<JSONObject> events = host.replies(progress);
        assertEquals(100, events.get(events.size() - 1).getJSONObject("data").getInt("percent"));
        JSONObject done = host.resolve(UPDATE, "getDownloadProgress", null);
        assertEquals(apk.length, done.getLong("bytesDownloaded"));
        assertFalse(done.getBoolean("active"));

        // A package that does not match the manifest's hash is refused and not left behind.
        server.files.put("/anime/app-1.6.12.apk", new byte[] {1, 2, 3});
        // The server now serves three bytes, so the download no longer matches the hash.
        assertEquals("SHA256_MISMATCH", error(host, APK_URL, hash));
        assertFalse(downloaded.exists());
        assertFalse(new File(host.activity.getCacheDir(), "updates/kumori-update.apk.part").exists());
    }

    private static JSObject request(String url, String hash) {
        return new JSObject().put("apkUrl", url).put("sha256", hash);
    }

    /**
     * Runs downloadAndInstall, asserts that it was rejected, and returns the error code.
     */
    private static String error(PageHost host, String url, String hash) throws Exception {
        JSONObject reply = host.call(UPDATE, "downloadAndInstall", request(url, hash));
        assertFalse(reply.optBoolean("success"));
        return reply.getJSONObject("error").getString("code");
    }

    @Test
    public void anInstalledUpdateLeftInTheCacheIsRemovedOnLoad() throws Exception {
        // Plants a finished update in the cache before the activity starts, as if it had been
        // installed since.
        File cache = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "updates");
        assertTrue(cache.mkdirs());
        File left = new File(cache, "kumori-update.apk");
        // The build's own package: org.selrera.anime at the installed version.
        Files.copy(Paths.get("target/resources.ap_"), left.toPath());
        PageHost.start(null);
        // The removal happens after start returns, so the loop ticks up to 500 times (5 s of
        // looper time) until the file is gone.
        for (int tries = 0; left.exists() && tries < 500; tries++) PageHost.tick();
        assertFalse(left.exists());
    }
}
