/*
 * Tests WaveProxy end to end: a local HTTPS server on a free loopback port plays the target, the
 * proxy is pointed at it through the wave.proxy.target system property, and plain HTTP requests to
 * the proxy's port 9786 must come back with the target's status and echoed content. A self-signed
 * certificate made with keytool serves both as the server key and as the trusted root, installed
 * as the JVM default SSL context. First it checks that the server-proxy preference survives
 * reopening the same storage directory.
 */
package io.pelvilin.equation.proxy;

import com.sun.net.httpserver.*;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.EquationManager;
import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import javax.net.ssl.*;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

class WaveProxyTest {

    @Test // preference persists; encoded path and query, header and a late chunked body sent after 100-continue relayed over HTTPS, status and body returned; a failed relay answers 502
    void proxy() throws Exception {
        Path dir = Files.createTempDirectory("proxy");
        EquationManager m = new EquationManager(new SqliteStorageBean(dir));
        assertFalse(m.isEnabledServerProxy());
        m.setEnableServerProxy(true);
        // A second manager on the same directory reads the flag back from storage.
        assertTrue(new EquationManager(new SqliteStorageBean(dir)).isEnabledServerProxy());
        String ks = dir.resolve("k.p12").toString();
        char[] pw = "secret".toCharArray();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks, "-storepass", "secret",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1").start().waitFor();
        KeyStore k = KeyStore.getInstance(new java.io.File(ks), pw);
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509");
        km.init(k, pw);
        TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX");
        // Trusting the same keystore that holds the server key makes the self-signed certificate a
        // trusted root.
        tm.init(k);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // Clients built without their own SSL context, such as a default HttpClient, use this one,
        // so HTTPS calls to the target accept its certificate.
        SSLContext.setDefault(ssl);
        // Port 0 picks a free port; getAddress gives the real one later.
        HttpsServer target = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        target.setHttpsConfigurator(new HttpsConfigurator(ssl));
        target.createContext("/", x -> {
            // Closing without sending response headers leaves the proxy no answer to relay.
            if (x.getRequestURI().getPath().equals("/fail")) {
                x.close();
                return;
            }
            // Echoes the request URI, the X-Test header and the body; the URI's string form keeps
            // percent-escapes, so a relay that decoded them would show a/b instead of a%2Fb.
            byte[] r = (x.getRequestURI() + " " + x.getRequestHeaders().getFirst("X-Test") + " " + new String(x.getRequestBody().readAllBytes())).getBytes();
            // Status 418 is one the proxy itself does not answer in this test, so seeing it shows
            // the target's status was relayed.
            x.sendResponseHeaders(418, r.length);
            x.getResponseBody().write(r);
            x.close();
        });
        target.start();
        System.setProperty("wave.proxy.target", "localhost:" + target.getAddress().getPort());
        new WaveProxy().startProxyService();
        // the body's 7 bytes arrive well after the request's headers, in chunks of unknown total length
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:9786/v1/a%2Fb?q=a%26b")).header("X-Test", "t").expectContinue(true).timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.fromPublisher(HttpRequest.BodyPublishers.ofInputStream(() ->
                        new FilterInputStream(new ByteArrayInputStream("{\"a\":1}".getBytes())) {
                            @Override
                            public int read(byte[] b, int off, int len) throws IOException {
                                // Each read waits 300 ms, so the 7 bytes reach the proxy only
                                // after the headers and the 100-continue exchange.
                                LockSupport.parkNanos(300_000_000);
                                return super.read(b, off, len);
                            }
                        }))).build();
        HttpResponse<String> r = null;
        // Connection refusals while the proxy starts are retried every 100 ms; the 52nd refusal,
        // about 5 seconds in, is rethrown.
        for (int i = 0; r == null; i++) {
            try {
                r = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
            } catch (ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
        assertEquals(418, r.statusCode());
        // The echo shows that the path and query arrived still encoded, that the header was
        // forwarded and that the chunked body came through whole.
        assertEquals("/v1/a%2Fb?q=a%26b t {\"a\":1}", r.body());
        HttpRequest fail = HttpRequest.newBuilder(URI.create("http://127.0.0.1:9786/fail")).timeout(Duration.ofSeconds(10)).build();
        assertEquals(502, HttpClient.newHttpClient().send(fail, HttpResponse.BodyHandlers.ofString()).statusCode());
    }
}
