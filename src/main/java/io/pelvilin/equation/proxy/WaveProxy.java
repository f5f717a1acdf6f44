/*
 * Runs a small HTTP relay that listens only on the loopback interface and forwards every request
 * to HTTPS on TARGET_HOST. startProxyService binds the server on a background thread, and a single
 * WaveProxyHandler then serves every path. For each request the handler copies the method, raw
 * path, raw query, body and non-restricted headers into a java.net.http request, waits for the
 * upstream reply and writes back its status and body. If anything fails before a response has
 * started, the client receives 502.
 */
package io.pelvilin.equation.proxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public class WaveProxy {

    public static final String PREFERENCE_PROXYSERVER_ENABLED = "proxyserver.enabled";

    /**
     * The port is fixed, and because the server binds to loopback, only processes on the same
     * machine can connect.
     */
    final static int PORT = 9786;
    /**
     * Host (and optional ":port") that requests are relayed to, set by the system property
     * wave.proxy.target.
     */
    final static String TARGET_HOST = System.getProperty("wave.proxy.target", "chat.signal.org");

    private static final Logger LOG = Logger.getLogger(WaveProxy.class.getName());

    public WaveProxy() {
        LOG.info("Created WaveProxy");
    }

    /**
     * The method returns as soon as the thread starts; failures such as an already-bound port are
     * printed by that thread and never reach the caller.
     */
    public void startProxyService() throws IOException {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    LOG.info("Starting HTTP receiver");
                    InetSocketAddress isa = new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT);
                    // The second argument is the socket backlog, so up to 10 pending connections
                    // can queue.
                    HttpServer server = HttpServer.create(isa, 10);
                    // Up to 10 exchanges are handled at once; any more wait for a free pool
                    // thread.
                    server.setExecutor(Executors.newFixedThreadPool(10));
                    // The "/" context matches every request path, and this one handler instance is
                    // shared by all pool threads.
                    server.createContext("/", new WaveProxyHandler());
                    server.start();
                    LOG.info("Started HTTP receiver");
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        t.start();
    }

    // headers the HttpClient manages itself and refuses to have set, and the request's own framing
    static List<String> restrictedHeader = List.of("Connection", "Host", "Upgrade", "Content-length", "Expect", "Transfer-encoding");

    static class WaveProxyHandler implements HttpHandler {

        /**
         * A single client is reused by all concurrent exchanges.
         */
        HttpClient client = HttpClient.newHttpClient();

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                LOG.info("Proxy got a request");
                URI requestURI = exchange.getRequestURI();

                String path = requestURI.getRawPath();
                String query = requestURI.getRawQuery();

                String destination = "https://" + TARGET_HOST + path + (query == null ? "" : "?" + query);

                String method = exchange.getRequestMethod();
                HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(destination));
                // The incoming body is read in full here, before any headers are copied.
                builder.method(method, createRequestBody(exchange));

                LOG.info("Headers = " + exchange.getRequestHeaders().keySet());
                exchange.getRequestHeaders().forEach((key, values) -> {
                    // Authorization values are masked in the log, while every other header value
                    // is logged as-is.
                    LOG.info("Header " + key + " and val " + ("Authorization".equalsIgnoreCase(key) ? "[redacted]" : values));
                });
                // Each value is added separately so that multi-valued headers keep all their
                // entries.
                exchange.getRequestHeaders().forEach((key, values) -> {
                    if (!restrictedHeader.contains(key)) {
                        values.forEach(value -> {
                            builder.header(key, value);
                        });
                    }
                });

                LOG.info("Proxy will forward request");
                // send blocks this pool thread until the upstream response headers arrive.
                HttpResponse<InputStream> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
                LOG.info("Proxy got a response " + response + " with headers " + response.headers());
                LOG.info("body type = " + response.body().getClass());
                InputStream is = response.body();

                // Decoding and re-encoding as UTF-8 assumes a text body; upstream response headers
                // are not copied, and Content-Type is always set to JSON.
                String jsonResponse = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                byte[] responseBytes = jsonResponse.getBytes(StandardCharsets.UTF_8);

                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                // If the upstream body is empty, the length passed is 0, which HttpServer treats
                // as a chunked response rather than as "no body".
                exchange.sendResponseHeaders(response.statusCode(), responseBytes.length);

                LOG.info("json response with len = " + jsonResponse.length() + " or in bytes " + responseBytes.length);
                OutputStream responseBody = exchange.getResponseBody();
                responseBody.write(responseBytes);
                responseBody.close();
            } catch (Exception e) {
                // The client gets 502 unless a response was already started, and the exchange is
                // closed either way.
                e.printStackTrace();
                // -1 means no status has been sent yet, so 502 can still be set; otherwise the
                // exchange is only closed.
                if (exchange.getResponseCode() == -1) {
                    exchange.sendResponseHeaders(502, -1);
                }
                exchange.close();
            }
        }

        private HttpRequest.BodyPublisher createRequestBody(HttpExchange exchange) throws IOException {
            // The whole body is read from the exchange; a request without one is forwarded with no body.
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0) {
                return HttpRequest.BodyPublishers.ofByteArray(body);
            } else {
                return HttpRequest.BodyPublishers.noBody();
            }
        }
    }
}
