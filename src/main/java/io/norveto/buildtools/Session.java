/*
 * Holds the Packages token for one run and signs the user in through the browser when there is
 * none, or when the service rejected the one held. Sign-in opens the PACKAGES_LOGIN page with a
 * one-shot loopback callback, which receives the token. Also reads and checks the settings that
 * the other classes take from the environment.
 */
package io.norveto.buildtools;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

/// Token holder and browser sign-in for the Packages service.
final class Session {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final boolean interactive;
    private String token;
    /**
     * Kept once thrown, so requests waiting on the lock don't each send the user to the browser.
     */
    private Failure failure;

    /// @param interactive whether a human may sign in through the browser
    Session(boolean interactive) {
        this.interactive = interactive;
    }

    /// @param name environment variable
    /// @return its value
    /// @throws IllegalStateException when it is unset or blank
    static String required(String name) {
        String value = System.getenv(name);
        if (value == null || value.isBlank()) {
            throw new IllegalStateException(name + " is not set.");
        }
        return value;
    }

    /// @param value a setting's value
    /// @return the value as an absolute http or https URI
    /// @throws IllegalArgumentException when it is anything else
    static URI endpoint(String value) {
        URI uri = URI.create(value);
        if (uri.getHost() == null || !String.valueOf(uri.getScheme()).matches("(?i)https?")) {
            throw new IllegalArgumentException("Not an http or https URI: " + value);
        }
        return uri;
    }

    /// @return 32 random bytes, URL-safe Base64 without padding
    static String random() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /// Returns the token held, signing in first when there is none, or when `refresh` is set and
    /// `rejected` is still the token held. A newer token from another request's sign-in is
    /// returned as it is.
    ///
    /// @param refresh whether the service rejected `rejected`
    /// @param rejected the token the service rejected, or null
    /// @return the current token
    /// @throws Failure when sign-in fails, now or in an earlier call
    /// @throws Exception when the callback server cannot start or the wait is interrupted
    synchronized String token(boolean refresh, String rejected) throws Exception {
        if (failure != null) {
            throw failure;
        }
        if (token == null || refresh && token.equals(rejected)) {
            try {
                token = signIn();
            } catch (Failure e) {
                failure = e;
                throw e;
            }
        }
        return token;
    }

    /// Sends the user to the sign-in page and waits for its redirect to a loopback callback.
    ///
    /// @return the token that the callback carries
    /// @throws Exception when the build is not interactive, or no callback comes in time
    private String signIn() throws Exception {
        if (!interactive) {
            throw new Failure("sign-in needs an interactive build.");
        }
        URI login = endpoint(required("PACKAGES_LOGIN"));
        String state = random();
        CompletableFuture<String> result = new CompletableFuture<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/callback", exchange -> {
            String query = Objects.requireNonNullElse(exchange.getRequestURI().getRawQuery(), "");
            Map<String, String> parameters = Arrays.stream(query.split("&"))
                    .map(pair -> pair.split("=", 2))
                    .filter(pair -> pair.length == 2)
                    .collect(Collectors.toMap(pair -> decode(pair[0]), pair -> decode(pair[1]), (a, b) -> a));
            String token = parameters.get("token");
            // A callback without this run's state was not started by this sign-in, so it is
            // refused and the wait goes on.
            boolean valid = state.equals(parameters.get("state")) && token != null && !token.isEmpty();
            byte[] page = (valid ? "Signed in to Packages; this page can be closed."
                    : "Not a sign-in for this build.").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(valid ? 200 : 400, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            if (valid) {
                result.complete(token);
            }
        });
        server.start();
        try {
            String callback = "http://127.0.0.1:" + server.getAddress().getPort() + "/callback";
            String url = login + "?redirect_uri=" + URLEncoder.encode(callback, StandardCharsets.UTF_8)
                    + "&state=" + state;
            System.err.println("Packages: sign in at " + url);
            try {
                new ProcessBuilder(Objects.requireNonNullElse(System.getenv("BROWSER"), "xdg-open"), url).start();
            } catch (IOException e) {
                // The printed link still lets the user sign in by hand.
            }
            return result.get(5, TimeUnit.MINUTES);
        } catch (TimeoutException e) {
            throw new Failure("sign-in timed out");
        } finally {
            server.stop(0);
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /// Sign-in failure that holds for the rest of the run.
    static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }
}
