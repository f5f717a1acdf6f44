/*
 * Starts a JDK HttpServer on the loopback address as soon as it is constructed, on a port picked
 * by the system, and sends every path to handle on a cached thread pool. handle decodes the
 * request path, resolves it under the normalized attachment directory, and streams the matching
 * regular file with a probed content type. Anything else gets a 404 response. shutdown stops the
 * server and its pool.
 */
package io.pelvilin.equation.mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.pelvilin.equation.EquationManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Serves the files of the attachment directory to the client over HTTP on the loopback address,
 * on a free port: GET /some/file answers the file at that path below the directory.
 */
public class LocalMediaServer {

    private static final Logger LOG = Logger.getLogger(LocalMediaServer.class.getName());

    private final Path root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public LocalMediaServer(EquationManager manager) throws IOException {
        this.root = manager.SIGNAL_FX_ATTACHMENT_DIR.toAbsolutePath().normalize();
        // Port 0 lets the system pick a free port, which is logged below. A backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        LOG.info("Media server for " + root + " at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The exchange is closed on every path, including early returns and exceptions.
        try (exchange) {
            // The leading slash is dropped before resolving, so "/a%20b/c.jpg" maps to root/a
            // b/c.jpg. Normalizing folds "..", which lets the check below catch paths that leave
            // the root.
            Path file = root.resolve(URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8)
                    .substring(1)).normalize();
            // Answers 404 with no body (-1) for methods other than GET, for paths outside the
            // root, and for missing files and directories.
            if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String type = Files.probeContentType(file);
            // Falls back to a generic binary type when the file type cannot be probed.
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            // The file size is sent as a fixed content length before the body is streamed.
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        }
    }

    public void shutdown() {
        // stop(0) does not wait for running exchanges, and shutdownNow interrupts the pool's
        // threads.
        server.stop(0);
        executor.shutdownNow();
    }
}
