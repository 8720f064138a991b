/*
 * Runs each job against the stand-in Packages service in stubs/, which serves one artifact from a
 * folder: reads through RepositoryProxy, the Maven example with MavenAuth as a core extension,
 * and the Gradle example that applies GradleAuth. Surefire sets PACKAGES_REPOSITORY,
 * PACKAGES_LOGIN and BROWSER (the stand-in browser, which signs in at once).
 */
package io.norveto.buildtools;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every test shares one service process and one captured error stream, which is cleared before
 * each test, so each sign-in count covers only the test that is running.
 */
class BuildtoolsTest {
    /**
     * Repository path of the one artifact served; swapping the extension gives the path of the POM
     * written beside it, buildtools-1.0.pom.
     */
    private static final String JAR = "io/norveto/buildtools/1.0/buildtools-1.0.jar";
    private static final byte[] JAR_BYTES = "served jar".getBytes(StandardCharsets.UTF_8);
    /**
     * Child processes run on the same Java installation as the tests.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Matched as a substring of captured or child output, never as a whole line.
     */
    private static final String REFUSED = "Packages: sign-in needs an interactive build.";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /** Collects what Session and RepositoryProxy print, to count sign-ins. */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    @TempDir
    static Path served;
    private static Process service;

    @BeforeAll
    static void startService() throws Exception {
        Files.createDirectories(served.resolve(JAR).getParent());
        Files.write(served.resolve(JAR), JAR_BYTES);
        Files.writeString(served.resolve(JAR.replace(".jar", ".pom")), "<project><modelVersion>4.0.0</modelVersion>"
                + "<groupId>io.norveto</groupId><artifactId>buildtools</artifactId><version>1.0</version></project>");
        // Swapped in before the service starts and kept for the whole run, with autoflush on, so
        // each sign-in link is in the buffer as soon as it is printed.
        System.setErr(new PrintStream(printed, true));
        restartService();
    }

    /// Starts the stand-in service, or starts it again so that it forgets the tokens it gave out.
    private static void restartService() throws Exception {
        // There is no process on the first call; later calls wait for the old process to exit so
        // that its port is free before the new one binds it.
        if (service != null) {
            service.destroy();
            service.waitFor();
        }
        // The port comes from PACKAGES_REPOSITORY, so the service listens where the code under
        // test sends its requests.
        String port = String.valueOf(URI.create(System.getenv("PACKAGES_REPOSITORY")).getPort());
        // Merging the error stream means a startup error, as well as the listening line, reaches
        // the reader below.
        service = new ProcessBuilder(JAVA, "stubs/PackagesService.java", served.toString(), port)
                .redirectErrorStream(true).start();
        // Its first line is printed once it listens.
        assertNotNull(new BufferedReader(new InputStreamReader(service.getInputStream())).readLine());
    }

    @AfterAll
    static void stopService() {
        // Ends the process from the last restartService call.
        service.destroy();
    }

    @BeforeEach
    void forgetPrinted() {
        printed.reset();
    }

    private static int signIns() {
        // The limit of -1 keeps trailing empty pieces, so text holding two links splits into three
        // pieces and gives 2, even if a link ended the text.
        return printed.toString().split("Packages: sign in at", -1).length - 1;
    }

    private static HttpResponse<byte[]> send(RepositoryProxy proxy, String method, String path, String password)
            throws Exception {
        return send(proxy, method, path, password, HttpResponse.BodyHandlers.ofByteArray());
    }

    private static <T> HttpResponse<T> send(RepositoryProxy proxy, String method, String path, String password,
            HttpResponse.BodyHandler<T> handler) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(proxy.url() + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        // With a null password no Authorization header is sent at all. The user name is always
        // "local".
        if (password != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString(("local:" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return HTTP.send(request.build(), handler);
    }

    /// Runs a command from the project folder and returns what it printed.
    private static String run(int exit, String ci, String... command) throws Exception {
        // Output is read to its end before waitFor, so a child that prints a lot cannot block on a
        // full pipe.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Each run sets CI itself, overriding any value inherited from the test's own environment.
        builder.environment().put("CI", ci);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the failure message, so a wrong exit code shows what the command printed.
        assertEquals(exit, process.waitFor(), output);
        return output;
    }

    @Test
    void proxyReadsAfterOneSignIn() throws Exception {
        try (RepositoryProxy proxy = new RepositoryProxy(true)) {
            HttpResponse<byte[]> get = send(proxy, "GET", JAR, proxy.password());
            assertEquals(200, get.statusCode());
            assertArrayEquals(JAR_BYTES, get.body());
            HttpResponse<byte[]> head = send(proxy, "HEAD", JAR, proxy.password());
            assertEquals(200, head.statusCode());
            assertEquals(0, head.body().length);
            // A missing file gives 404 on the token already held and adds no sign-in, as the count
            // of one shows.
            assertEquals(404, send(proxy, "GET", "io/norveto/missing.jar", proxy.password()).statusCode());
            assertEquals(1, signIns());
        }
    }

    @Test
    void proxyRefusesBadRequests() throws Exception {
        try (RepositoryProxy proxy = new RepositoryProxy(true)) {
            for (String password : new String[] {"wrong", null}) {
                HttpResponse<byte[]> refused = send(proxy, "GET", JAR, password);
                assertEquals(401, refused.statusCode());
                assertTrue(refused.headers().firstValue("WWW-Authenticate").isPresent());
            }
            // Path traversal, a query string and POST are each refused with 400, and the final
            // count of zero shows that none of them started a sign-in.
            assertEquals(400, send(proxy, "GET", "io/../" + JAR, proxy.password()).statusCode());
            assertEquals(400, send(proxy, "GET", JAR + "?x=1", proxy.password()).statusCode());
            assertEquals(400, send(proxy, "POST", JAR, proxy.password()).statusCode());
            assertEquals(0, signIns());
        }
    }

    @Test
    void proxySignsInAgainWhenTheServiceForgetsItsToken() throws Exception {
        try (RepositoryProxy proxy = new RepositoryProxy(true)) {
            assertEquals(200, send(proxy, "GET", JAR, proxy.password()).statusCode());
            // A download that the restart cuts off must fail rather than end as a shorter file.
            Files.write(served.resolve("large.jar"), new byte[64 << 20]);
            InputStream large = send(proxy, "GET", "large.jar", proxy.password(),
                    HttpResponse.BodyHandlers.ofInputStream()).body();
            // Reading the first 8192 bytes makes sure the transfer has begun before the restart
            // cuts it.
            large.readNBytes(8192);
            // The restarted service no longer knows the proxy's token, so the next read is
            // rejected and must lead to a second sign-in.
            restartService();
            assertThrows(IOException.class, large::readAllBytes);
            assertArrayEquals(JAR_BYTES, send(proxy, "GET", JAR, proxy.password()).body());
            // One sign-in for the first read and one after the restart.
            assertEquals(2, signIns());
        }
    }

    @Test
    void proxyWithoutInteractionRefusesEveryRead() throws Exception {
        try (RepositoryProxy proxy = new RepositoryProxy(false)) {
            assertEquals(401, send(proxy, "GET", JAR, proxy.password()).statusCode());
            // The second read is refused as well, and still no sign-in link is printed.
            assertEquals(401, send(proxy, "GET", JAR, proxy.password()).statusCode());
            assertTrue(printed.toString().contains(REFUSED));
            assertEquals(0, signIns());
        }
    }

    @Test
    void settingsMustBeSetAndHttp() {
        // The name is assumed to be unset in the test environment.
        assertThrows(IllegalStateException.class, () -> Session.required("PACKAGES_NOT_SET"));
        assertThrows(IllegalArgumentException.class, () -> Session.endpoint("ftp://127.0.0.1/maven2/"));
        // A relative URI has no host, so it is refused like the ftp one.
        assertThrows(IllegalArgumentException.class, () -> Session.endpoint("/maven2/"));
    }

    @Test
    void mavenBuildDownloadsThroughTheProxy(@TempDir Path local) throws Exception {
        // Separate local repositories keep the batch run below from reusing the first run's
        // download.
        run(0, "", "mvn", "-ntp", "-f", "examples/maven", "-Dmaven.ext.class.path=target/classes",
                "-Dmaven.repo.local=" + local.resolve("interactive"), "compile");
        assertArrayEquals(JAR_BYTES, Files.readAllBytes(local.resolve("interactive").resolve(JAR)));
        // With -B the build must exit 1 and print the refusal.
        assertTrue(run(1, "", "mvn", "-ntp", "-B", "-f", "examples/maven", "-Dmaven.ext.class.path=target/classes",
                "-Dmaven.repo.local=" + local.resolve("batch"), "compile").contains(REFUSED));
    }

    @Test
    void gradleHostResolvesThroughTheProxy(@TempDir Path temporary) throws Exception {
        // ProjectBuilder makes its project and Gradle home under the temporary folder.
        String[] command = {JAVA, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Djava.io.tmpdir=" + temporary,
                "-cp", System.getProperty("java.class.path"), "examples/GradleHost.java", "io.norveto:buildtools:1.0"};
        // Only the printed path ending in the jar's name is taken from the rest of the output.
        String printedFile = run(0, "", command).lines().filter(line -> line.endsWith("buildtools-1.0.jar"))
                .findFirst().orElseThrow();
        assertArrayEquals(JAR_BYTES, Files.readAllBytes(Path.of(printedFile)));
        // With CI set to true the same command must exit 1 and print the refusal.
        assertTrue(run(1, "true", command).contains(REFUSED));
    }
}
