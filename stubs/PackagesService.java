/*
 * Stand-in for the Packages service, for trying the library on one machine: a sign-in page that
 * signs anyone in at once, and a private Maven repository that serves the files of a folder to
 * holders of a token it gave out. Tokens live in memory, so a restart forgets them.
 * Run: java stubs/PackagesService.java FOLDER PORT (listens on 127.0.0.1).
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PackagesService {
    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        // Signs in at once: remembers a new token and sends it back to the caller's redirect_uri.
        server.createContext("/login", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?state="
                    + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) + "&token=" + token);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // The repository: GET and HEAD of the folder's files, for a known Bearer token only.
        server.createContext("/maven2/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Path file = root.resolve(exchange.getRequestURI().getPath().substring("/maven2/".length())).normalize();
            if (authorization == null || !authorization.startsWith("Bearer ")
                    || !tokens.contains(authorization.substring("Bearer ".length()))) {
                exchange.sendResponseHeaders(401, -1);
            } else if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, exchange.getResponseBody());
            }
            exchange.close();
        });
        server.start();
        System.out.println("Packages stand-in on http://127.0.0.1:" + args[1] + "/ serving " + root);
    }
}
