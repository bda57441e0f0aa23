/*
 * Stand-in for the catalog server at store.example, for this machine only: serves the catalog
 * JSON that AppRepo loads (/api/catalog), the APK files, icons and donate QR image under /pkgs/,
 * and an app's APK by package name (/api/apk/<pkg>), all from the stubs/ folder.
 * Run from the project root: java stubs/CatalogServer.java [port]   (default 8765; the app finds it through
 * JIYING_SERVER=http://127.0.0.1:8765)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class CatalogServer {

    public static void main(String[] args) throws IOException {
        Path root = Path.of("stubs").toAbsolutePath();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> serve(ex, root));
        server.start();
        System.out.println("catalog server on http://127.0.0.1:" + port);
    }

    private static void serve(HttpExchange ex, Path root) throws IOException {
        String path = ex.getRequestURI().getPath();
        Path file = null;
        String type = "application/octet-stream";
        if (path.equals("/api/catalog")) {
            file = root.resolve("catalog.json");
            type = "application/json; charset=utf-8";
        } else if (path.startsWith("/api/apk/")) {
            file = root.resolve("pkgs").resolve(path.substring(9) + ".apk");
        } else if (path.startsWith("/pkgs/")) {
            file = root.resolve(path.substring(1)).normalize();
            if (path.endsWith(".png")) type = "image/png";
            else if (path.endsWith(".jpg")) type = "image/jpeg";
        }
        if (file == null || !file.startsWith(root) || !Files.isRegularFile(file)) {
            byte[] body = "{\"error\":\"not found\"}".getBytes();
            ex.sendResponseHeaders(404, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            return;
        }
        byte[] body = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
