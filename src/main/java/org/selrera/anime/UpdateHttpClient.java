/*
 * Performs an HTTP GET with retries and manual redirect handling, then hands the open connection
 * to a caller-supplied reader. getWithRetry runs up to maxAttempts attempts. Each attempt calls
 * openFollowingRedirects, which checks every URL against the UrlPolicy before connecting and
 * returns only on a 200 response. Failures become RequestException values whose retryable flag
 * decides between retrying after an exponential backoff and rethrowing. Connection opening and
 * sleeping go through injected interfaces, so callers can swap them out.
 */
package org.selrera.anime;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

final class UpdateHttpClient {
    static final int DEFAULT_MAX_ATTEMPTS = 3;
    static final int DEFAULT_MAX_REDIRECTS = 3;
    static final long DEFAULT_INITIAL_BACKOFF_MS = 400L;
    static final long DEFAULT_MAX_BACKOFF_MS = 1_600L;

    /**
     * Consulted once for the starting URL and again for every redirect target before it is
     * requested.
     */
    interface UrlPolicy {
        boolean isAllowed(URL url);
    }

    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    interface Sleeper {
        void sleep(long delayMs) throws InterruptedException;
    }

    /**
     * Runs while the connection is still open; getWithRetry disconnects it as soon as read
     * returns, so the reader must consume everything it needs inside this call.
     */
    interface ResponseReader<T> {
        T read(HttpURLConnection connection) throws IOException, RequestException;
    }

    /**
     * The code field carries a fixed identifier such as UPDATE_TIMEOUT, and retryable alone
     * decides whether getWithRetry makes another attempt.
     */
    static final class RequestException extends Exception {
        final String code;
        final boolean retryable;

        RequestException(String message, String code, boolean retryable) {
            super(message);
            this.code = code;
            this.retryable = retryable;
        }

        RequestException(String message, String code, boolean retryable, Throwable cause) {
            super(message, cause);
            this.code = code;
            this.retryable = retryable;
        }
    }

    private final UrlPolicy urlPolicy;
    private final ConnectionFactory connectionFactory;
    private final Sleeper sleeper;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final int maxAttempts;
    private final int maxRedirects;
    private final long initialBackoffMs;
    private final long maxBackoffMs;

    /**
     * Uses url.openConnection() cast to HttpURLConnection, Thread.sleep and the default limits:
     * three attempts, three redirects, and a backoff from 400 to 1600 ms.
     */
    UpdateHttpClient(UrlPolicy urlPolicy, int connectTimeoutMs, int readTimeoutMs) {
        this(
            urlPolicy,
            url -> (HttpURLConnection) url.openConnection(),
            delayMs -> Thread.sleep(delayMs),
            connectTimeoutMs,
            readTimeoutMs,
            DEFAULT_MAX_ATTEMPTS,
            DEFAULT_MAX_REDIRECTS,
            DEFAULT_INITIAL_BACKOFF_MS,
            DEFAULT_MAX_BACKOFF_MS
        );
    }

    UpdateHttpClient(
        UrlPolicy urlPolicy,
        ConnectionFactory connectionFactory,
        Sleeper sleeper,
        int connectTimeoutMs,
        int readTimeoutMs,
        int maxAttempts,
        int maxRedirects,
        long initialBackoffMs,
        long maxBackoffMs
    ) {
        this.urlPolicy = urlPolicy;
        this.connectionFactory = connectionFactory;
        this.sleeper = sleeper;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.maxAttempts = maxAttempts;
        this.maxRedirects = maxRedirects;
        this.initialBackoffMs = initialBackoffMs;
        this.maxBackoffMs = maxBackoffMs;
    }

    <T> T getWithRetry(URL sourceUrl, ResponseReader<T> reader) throws RequestException {
        RequestException lastFailure = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt += 1) {
            HttpURLConnection connection = null;
            try {
                connection = openFollowingRedirects(sourceUrl);
                // A RequestException thrown by the reader is treated like a connection failure, so
                // the reader's own retryable flag also controls retrying.
                return reader.read(connection);
            } catch (IOException ioException) {
                lastFailure = classifyIOException(ioException);
            } catch (RequestException requestException) {
                lastFailure = requestException;
            } finally {
                // Also runs after a successful read, so the returned value must not depend on the
                // connection staying open.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Non-retryable failures such as a rejected URL or a 404 stop at once; otherwise the
            // final attempt's failure is rethrown without sleeping.
            if (!lastFailure.retryable || attempt == maxAttempts) {
                throw lastFailure;
            }
            sleepBeforeRetry(attempt);
        }
        throw lastFailure;
    }

    // Redirects are followed by hand so every target is checked against the URL policy.
    private HttpURLConnection openFollowingRedirects(URL initialUrl) throws IOException, RequestException {
        URL currentUrl = initialUrl;
        // redirectCount is 0 for the first request, which is how the policy failure below tells an
        // untrusted starting URL from a rejected redirect.
        for (int redirectCount = 0; ; redirectCount += 1) {
            if (!urlPolicy.isAllowed(currentUrl)) {
                throw new RequestException(
                    "更新網址未能通過安全驗證",
                    redirectCount == 0 ? "UNTRUSTED_URL" : "UPDATE_REDIRECT_REJECTED",
                    false
                );
            }

            HttpURLConnection connection = connectionFactory.open(currentUrl);
            try {
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                // Automatic redirects are turned off so that each hop comes back here for the
                // policy and count checks.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive, */*");
                connection.connect();

                int responseCode = connection.getResponseCode();
                // Only 200 is success; any other non-redirect status, including other 2xx codes,
                // goes to httpFailure.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return connection;
                }
                if (!isRedirect(responseCode)) {
                    throw httpFailure(responseCode);
                }

                // A missing or blank Location header is rejected before the count limit is
                // checked. With maxRedirects 3, counts 0 to 2 are followed and a fourth redirect
                // response fails, so at most four requests are made.
                String location = connection.getHeaderField("Location");
                if (location == null || location.trim().isEmpty()) {
                    throw new RequestException("更新伺服器重新導向網址無效", "UPDATE_REDIRECT_REJECTED", false);
                }
                if (redirectCount >= maxRedirects) {
                    throw new RequestException("更新伺服器重新導向次數過多", "UPDATE_TOO_MANY_REDIRECTS", false);
                }
                URL redirectedUrl;
                try {
                    // Resolves relative to the current URL, so a Location of "/v2/app.apk" keeps
                    // the current scheme and host.
                    redirectedUrl = new URL(currentUrl, location);
                } catch (MalformedURLException exception) {
                    throw new RequestException("更新伺服器重新導向網址無效", "UPDATE_REDIRECT_REJECTED", false, exception);
                }
                if (!urlPolicy.isAllowed(redirectedUrl)) {
                    throw new RequestException("更新伺服器重新導向至未受信任網址", "UPDATE_REDIRECT_REJECTED", false);
                }
                // The redirect response is closed before the next loop pass opens a new connection
                // to the resolved URL.
                connection.disconnect();
                currentUrl = redirectedUrl;
            } catch (IOException | RequestException exception) {
                connection.disconnect();
                throw exception;
            }
        }
    }

    // Exponential backoff, capped at maxBackoffMs.
    private void sleepBeforeRetry(int attempt) throws RequestException {
        // The shift is clamped to 0 to 30 to avoid overflow. With the defaults, attempt 1 waits
        // 400 ms and attempt 2 waits 800 ms; attempt 3 would get 1600 ms, the cap, if more
        // attempts were allowed.
        long multiplier = 1L << Math.min(30, Math.max(0, attempt - 1));
        long delayMs = Math.min(maxBackoffMs, initialBackoffMs * multiplier);
        try {
            sleeper.sleep(delayMs);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before reporting a non-retryable failure, so the loop
            // ends immediately.
            Thread.currentThread().interrupt();
            throw new RequestException("檢查更新已中斷", "UPDATE_RETRY_INTERRUPTED", false, interrupted);
        }
    }

    private static RequestException httpFailure(int responseCode) {
        // Only timeouts (408), rate limiting (429) and 5xx are retried; 4xx client errors fail at
        // once.
        boolean retryable = responseCode == 408 || responseCode == 429 || (responseCode >= 500 && responseCode <= 599);
        return new RequestException("更新伺服器回應錯誤：" + responseCode, "UPDATE_HTTP_ERROR", retryable);
    }

    /**
     * Every IOException is retryable; the instanceof chain only picks the error code, and anything
     * unmatched becomes UPDATE_NETWORK_FAILED.
     */
    private static RequestException classifyIOException(IOException exception) {
        if (exception instanceof UnknownHostException) {
            return new RequestException("未能解析更新伺服器網址", "UPDATE_DNS_FAILED", true, exception);
        }
        if (exception instanceof SocketTimeoutException) {
            return new RequestException("連線更新伺服器逾時", "UPDATE_TIMEOUT", true, exception);
        }
        if (exception instanceof SSLException) {
            return new RequestException("未能建立安全更新連線", "UPDATE_TLS_FAILED", true, exception);
        }
        if (exception instanceof ConnectException) {
            return new RequestException("未能連線更新伺服器", "UPDATE_CONNECTION_FAILED", true, exception);
        }
        return new RequestException("未能讀取更新伺服器資料", "UPDATE_NETWORK_FAILED", true, exception);
    }

    /**
     * Covers 301, 302, 303, 307 and 308; any other 3xx is handled as an HTTP error.
     */
    private static boolean isRedirect(int responseCode) {
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM
            || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
            || responseCode == HttpURLConnection.HTTP_SEE_OTHER
            || responseCode == 307
            || responseCode == 308;
    }
}
