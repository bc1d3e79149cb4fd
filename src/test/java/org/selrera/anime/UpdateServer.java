/*
 * Loads one PKCS12 store from the test classpath and uses it twice: as the server's key and as the
 * only trust anchor of the client TLS context. That context is installed as HttpsURLConnection's
 * JVM-wide default. Each request path is answered from the files map, which tests fill before they
 * request. close only stops the server, so port 443 is freed.
 */
package org.selrera.anime;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The update server for the tests: HTTPS on this machine's port 443 with the test's own
 * certificate for kumori.example, which the test JVM resolves to 127.0.0.1 (src/test/resources/hosts)
 * and alone trusts. It answers each path with the bytes the test put there, and 404 otherwise.
 */
final class UpdateServer implements AutoCloseable {
    /**
     * The handler reads this on a server thread while the test writes to it, so it is a concurrent
     * map.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpsServer server;

    UpdateServer() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = UpdateServer.class.getResourceAsStream("/kumori.p12")) {
            store.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        // Without key managers the client presents no certificate; with trust built from the store
        // alone, only the test certificate is accepted.
        clientContext.init(null, trust.getTrustManagers(), null);
        // This is process-wide: every later HttpsURLConnection in the JVM uses it, and close does
        // not restore the default.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        // The port is fixed, so a second instance opened while one is running fails to bind.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404 with -1, which means no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
