/*
 * Starts a loopback HTTP server on a free port before each test. Its paths simulate redirect
 * chains, an off-host redirect, a service that fails twice and then succeeds, and a 404.
 * UpdateHttpClient runs against it with a sleep function that records each delay, so backoff is
 * checked without waiting. The cleanup test hands UpdateApkCleanup.removeInstalled a lambda in
 * place of reading the APK. JUnit makes a new instance per test, so the failure counter and the
 * sleep list start fresh in each one.
 */
package org.selrera.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the update jobs rest on: the update client's retries and redirects, and the cleanup. */
public class UpdateRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;
    private final AtomicInteger failures = new AtomicInteger();
    private final List<Long> sleeps = new ArrayList<>();

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            if (path.startsWith("/hop/")) {
                // /hop/N sends a redirect to /hop/N-1 and /hop/0 sends one to /ok, so /hop/N takes
                // N+1 redirects before a 200: /hop/2 takes three and /hop/3 takes four.
                int left = Integer.parseInt(path.substring(5));
                exchange.getResponseHeaders().add("Location", left == 0 ? "/ok" : "/hop/" + (left - 1));
                status = 302;
            } else if (path.equals("/away")) {
                // This is an absolute Location on another host, unlike the relative hop redirects.
                exchange.getResponseHeaders().add("Location", "http://elsewhere.example/ok");
                status = 301;
            } else if (path.equals("/busy")) {
                // The counter is shared across requests, so the first two requests get 503 and
                // every later one gets 200.
                status = failures.getAndIncrement() < 2 ? 503 : 200;
            } else if (path.equals("/missing")) {
                status = 404;
            }
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows; 0 would mean a chunked body.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String get(String path) throws UpdateHttpClient.RequestException, IOException {
        UpdateHttpClient client = new UpdateHttpClient(
                url -> url.getHost().equals("127.0.0.1"),
                url -> (java.net.HttpURLConnection) url.openConnection(),
                sleeps::add, 1000, 1000, 3, 3, 400, 1600);
        return client.getWithRetry(new URL(path.startsWith("http") ? path : base + path),
                connection -> new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private String failure(String path) throws IOException {
        try {
            get(path);
        } catch (UpdateHttpClient.RequestException error) {
            // The test compares the exception's code string, not its message.
            return error.code;
        }
        // This is reached only when the request succeeded, which fails the test.
        throw new AssertionError("no failure for " + path);
    }

    @Test
    public void serverErrorsAreRetriedWithBackoffAndOtherFailuresAreNot() throws Exception {
        assertEquals("ok", get("/busy"));
        // Two 503 answers give two waits, 400 and then 800 doubled from it, before the third
        // attempt succeeds.
        assertEquals(List.of(400L, 800L), sleeps);
        sleeps.clear();
        assertEquals("UPDATE_HTTP_ERROR", failure("/missing"));
        // A 404 fails at once with no wait, so client errors are not retried.
        assertTrue(sleeps.isEmpty());

        int port = server.getAddress().getPort();
        server.stop(0);
        // With the server stopped the connection is refused, and the client waits with the same
        // 400 and 800 backoff as for a 503 before giving up.
        assertEquals("UPDATE_CONNECTION_FAILED", failure("http://127.0.0.1:" + port + "/ok"));
        assertEquals(List.of(400L, 800L), sleeps);
        // This gives the @After stop a fresh server instead of the one already stopped here.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    }

    @Test
    public void redirectsAreFollowedOnlyWithinThePolicyAndUpToTheLimit() throws Exception {
        assertEquals("ok", get("/hop/2"));
        // Four redirects are one too many, while the three taken by /hop/2 pass.
        assertEquals("UPDATE_TOO_MANY_REDIRECTS", failure("/hop/3"));
        assertEquals("UPDATE_REDIRECT_REJECTED", failure("/away"));
        // A start URL outside the policy fails with its own code, apart from a rejected redirect.
        assertEquals("UNTRUSTED_URL", failure("http://elsewhere.example/ok"));
        // Redirect and policy failures never wait, so none of them is retried.
        assertTrue(sleeps.isEmpty());
    }

    @Test
    public void cleanupRemovesOnlyTheAppsOwnInstalledOrOlderUpdate() throws Exception {
        File apk = folder.newFile("kumori-update.apk");
        long installed = 10611;
        // The installed version is 10611. A newer archive of the app, another package's archive,
        // and an unreadable file (null) are kept. Only the app's own archive at the installed
        // version is removed.
        String[][] cases = {
            {"org.selrera.anime", "10612", "kept"}, {"org.other", "10611", "kept"}, {null, "0", "kept"},
            {"org.selrera.anime", "10611", "removed"}};
        for (String[] item : cases) {
            // The file is rewritten on each pass because the last case deletes it.
            Files.write(apk.toPath(), new byte[] {1});
            boolean removed = UpdateApkCleanup.removeInstalled(folder.getRoot(), "org.selrera.anime", installed,
                    file -> item[0] == null ? null : new UpdateApkCleanup.Archive(item[0], Long.parseLong(item[1])));
            assertEquals(item[2].equals("removed"), removed);
            assertEquals(item[2].equals("kept"), apk.exists());
        }
        // After the last case the folder holds no update file, so the reader must never be called
        // and nothing is reported removed.
        assertFalse(UpdateApkCleanup.removeInstalled(folder.getRoot(), "org.selrera.anime", installed,
                file -> { fail("nothing to read"); return null; }));
    }
}
