/*
 * Runs a loopback HTTP server that answers GET and HEAD reads under /maven/ for clients presenting
 * a per-run Basic password, and forwards each read to the configured upstream repository with a
 * Bearer token from Session. serve checks the local password, validates the path, fetches
 * upstream, retries once with a fresh token on 401, and streams 200 bodies back. A Session.Failure
 * is stored in the shared volatile failure field, so later requests get 401 without an upstream
 * call. The constructor starts serving; close stops the server and its pool.
 */
package io.norveto.buildtools;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/// Loopback Maven repository that adds the upstream token itself, so build code only sees a local password.
public final class RepositoryProxy implements AutoCloseable {
    private final HttpServer server;
    private final ExecutorService executor;
    private final Session session;
    private final URI upstream;
    /**
     * Random per instance; clients must send it as Basic credentials with the user name "local".
     */
    private final String password = Session.random();
    /**
     * Redirects are not followed, and serve turns any 3xx into 502, so the Bearer token goes only
     * to URIs under the upstream prefix.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * Once set it stays set, so every later authenticated, well-formed request gets 401.
     */
    private volatile String failure;

    /// Creates and starts a proxy for the supplied repository.
    ///
    /// Creation fails when `PACKAGES_REPOSITORY` does not end in / or carries a query.
    ///
    /// @param interactive whether a human may supply a login
    /// @throws Exception when the loopback proxy cannot start
    public RepositoryProxy(boolean interactive) throws Exception {
        upstream = Session.endpoint(Session.required("PACKAGES_REPOSITORY"));
        // The trailing slash makes resolve append under the repository path: base .../repo/ with
        // "a/b.jar" gives .../repo/a/b.jar, while base .../repo would give .../a/b.jar.
        if (!upstream.getPath().endsWith("/") || upstream.getRawQuery() != null)
            throw new IllegalArgumentException("Repository must end in / and have no query.");
        session = new Session(interactive);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves at most four requests at once, on daemon threads that do not keep the JVM alive.
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "packages-proxy");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/maven/", this::serve);
        server.start();
    }

    /// @return local Maven repository URL without transport credentials
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/maven/";
    }

    /// @return one-run local proxy password
    public String password() {
        return password;
    }

    /// Serves one package read request.
    ///
    /// @param exchange local proxy request
    /// @throws IOException when the client connection fails or a started download breaks off
    private void serve(HttpExchange exchange) throws IOException {
        // Set when a 200 body breaks off after its headers were sent.
        boolean cut = false;
        try {
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    ("local:" + password).getBytes(StandardCharsets.UTF_8));
            String actual = exchange.getRequestHeaders().getFirst("Authorization");
            // MessageDigest.isEqual compares every byte rather than stopping at the first
            // difference.
            if (actual == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                    actual.getBytes(StandardCharsets.UTF_8))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"packages-local\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            String path = exchange.getRequestURI().getRawPath(), method = exchange.getRequestMethod();
            // Only characters A-Z, a-z, 0-9, _ . / + - are allowed, and any ".." segment is
            // refused, so /maven/a/../b gets 400.
            if (!Set.of("GET", "HEAD").contains(method) || exchange.getRequestURI().getRawQuery() != null
                    || !path.matches("/maven/[A-Za-z0-9_./+\\-]+") || Arrays.asList(path.split("/")).contains("..")) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            URI target = upstream.resolve(path.substring("/maven/".length()));
            // Checks after resolution that the target still lies under the upstream URI.
            if (!target.toString().startsWith(upstream.toString())) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            if (failure != null) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            // On an upstream 401 the rejected token is passed back to session.token(true, ...) for
            // a new one, and the request is retried exactly once.
            String token = session.token(false, null);
            HttpResponse<InputStream> response = fetch(target, method, token);
            if (response.statusCode() == 401) {
                response.body().close();
                token = session.token(true, token);
                response = fetch(target, method, token);
            }
            int status = response.statusCode();
            if (status >= 300 && status < 400) {
                response.body().close();
                exchange.sendResponseHeaders(502, -1);
                return;
            }
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            // Non-200 statuses and HEAD replies pass the status through with -1, meaning no
            // response body.
            if (status != 200 || method.equals("HEAD")) {
                response.body().close();
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            // Length 0 selects chunked streaming; flushing after each 8192-byte read forwards data
            // as it arrives.
            exchange.sendResponseHeaders(200, 0);
            try (InputStream body = response.body()) {
                OutputStream output = exchange.getResponseBody();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = body.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    output.flush();
                }
            }
        } catch (Exception e) {
            // Other errors yield 503, or a cut-off download, and leave failure unset, so the next
            // request contacts upstream again.
            if (e instanceof Session.Failure) {
                failure = e.getMessage();
                System.err.println("Packages: " + failure);
                exchange.sendResponseHeaders(401, -1);
            } else {
                System.err.println("Packages: private download failed; retry the build.");
                // Once the 200 headers are out no status can follow; closing the exchange would end
                // the body as complete, so it stays open and the server drops the connection.
                if (exchange.getResponseCode() != -1) {
                    cut = true;
                    throw new IOException(e);
                }
                exchange.sendResponseHeaders(503, -1);
            }
        } finally {
            // Runs on every path, including early returns, to release the exchange, unless the
            // download was cut off.
            if (!cut) {
                exchange.close();
            }
        }
    }

    /// Fetches one package URI with the current retrieval token.
    ///
    /// @param target absolute package repository URI
    /// @param method GET or HEAD request method
    /// @param token Bearer credential to apply
    /// @return streaming upstream response
    /// @throws Exception when transport fails or the calling thread is interrupted
    private HttpResponse<InputStream> fetch(URI target, String method, String token) throws Exception {
        // The body is returned as an unread stream, so the caller must close it on every path, as
        // serve does.
        return http.send(HttpRequest.newBuilder(target)
                        .timeout(Duration.ofSeconds(30))
                        .header("Authorization", "Bearer " + token)
                        .method(method, HttpRequest.BodyPublishers.noBody())
                        .build(),
                HttpResponse.BodyHandlers.ofInputStream());
    }

    @Override
    public void close() {
        // Stops without waiting for open exchanges; shutdownNow then interrupts any worker still
        // serving.
        server.stop(0);
        executor.shutdownNow();
    }
}
