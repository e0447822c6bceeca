/*
 * Stand-in for the user-search web endpoint that Search asks (its server can't be had here): an
 * HTTP server on this machine answering GET /search.php?search=NAME with {"status":"exist"} when
 * NAME is in the users file (one name a line, case ignored) and {"status":"null"} when not.
 * Start: java -cp target/classes searchserver.SearchServer PORT USERS_FILE
 */
package searchserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SearchServer {

    public static HttpServer start(int port, final File users) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/search.php", exchange -> {
            String name = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("search=")) {
                    name = URLDecoder.decode(pair.substring(7), "UTF-8").trim();
                }
            }
            boolean exists = false;
            for (String user : Files.readAllLines(users.toPath(), StandardCharsets.UTF_8)) {
                exists |= !name.isEmpty() && user.trim().equalsIgnoreCase(name);
            }
            byte[] body = ("{\"status\":\"" + (exists ? "exist" : "null") + "\"}\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("search stand-in on http://localhost:" + server.getAddress().getPort() + "/search.php");
    }
}
