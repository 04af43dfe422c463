package com.mirono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LuaDns against dnsmasq on 127.0.0.1:53 (names from src/test/resources/hosts) and local
 * HTTP and HTTPS servers reached by those names.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaDnsTest {

    /**
     * Null until the first startServers call; non-null is the guard that keeps the servers from
     * starting again for later tests.
     */
    private static Process dnsmasq;
    private static MockWebServer web;
    private static MockWebServer secure;

    /** Started once, from the first test, so that the servers' TLS uses the provider Robolectric installs. */
    @Before
    public void startServers() throws Exception {
        // JUnit runs @Before for every test, so this early return is what keeps the startup to a
        // single run per class.
        if (dnsmasq != null) return;
        // dnsmasq is told to ignore resolv.conf and /etc/hosts, so only names in the test hosts
        // file resolve and all others get no answer.
        dnsmasq = new ProcessBuilder("/usr/sbin/dnsmasq", "--keep-in-foreground", "--no-resolv",
                "--no-hosts", "--addn-hosts=" + new File("src/test/resources/hosts").getAbsolutePath(),
                "--listen-address=127.0.0.1", "--bind-interfaces").inheritIO().start();
        // Polls until port 53 accepts a TCP connection, 100 ms apart; it gives up after 51 failed
        // tries (about five seconds) or at once if the process has already exited.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", 53)) {
                break;
            } catch (Exception e) {
                if (i == 50 || !dnsmasq.isAlive()) throw new IllegalStateException("dnsmasq did not start", e);
                Thread.sleep(100);
            }
        }
        // The certificate names only web.test, which is what makes httpsChecksHostName reject
        // other.test.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("web.test").build();
        // Replacing the JVM default SSLContext with one trusting that certificate lets clients
        // using the default context accept the secure server without any extra setup.
        SSLContext.setDefault(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslContext());
        web = start(new MockWebServer());
        secure = new MockWebServer();
        // The same held certificate signs the HTTPS server, so the trust set above matches it.
        secure.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        start(secure);
    }

    private static MockWebServer start(MockWebServer server) throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                // Every response closes the connection when it ends, so no keep-alive connection
                // carries over between requests.
                MockResponse m = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_END);
                switch (r.getPath()) {
                    case "/latin":
                        // The body is written in ISO-8859-1, so "é" travels as a single byte and
                        // decodes correctly only if the client honours the charset in
                        // Content-Type.
                        return m.setHeader("Content-Type", "text/plain; charset=ISO-8859-1")
                                .addHeader("Set-Cookie", "session=1")
                                .setBody(new Buffer().writeString("café", StandardCharsets.ISO_8859_1));
                    // 12 bytes in chunks of 4 gives three chunks, which the client has to put back
                    // together.
                    case "/chunked": return m.setChunkedBody("chunked body", 4);
                    case "/missing": return m.setResponseCode(404);
                    case "/bytes": return m.setBody(new Buffer().write(new byte[]{0, (byte) 0xFF, 7}));
                    // Any other path echoes the method, the request headers and the body, so tests
                    // can check exactly what the client sent.
                    default: return m.setBody(r.getMethod() + " " + r.getHeaders() + r.getBody().readUtf8());
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    @AfterClass
    public static void stopServers() throws Exception {
        web.shutdown();
        secure.shutdown();
        dnsmasq.destroy();
        dnsmasq.waitFor();
    }

    /**
     * Both upstream slots are dnsmasq, so any fallback still lands on the test server.
     */
    private static LuaDns local() {
        LuaDns dns = new LuaDns();
        dns.setServers("127.0.0.1", "127.0.0.1");
        return dns;
    }

    private static String url(MockWebServer server, String host, String path) {
        // The scheme is chosen by the server's identity; the host is taken as given, so a name can
        // be paired with either server's port.
        return (server == secure ? "https://" : "http://") + host + ":" + server.getPort() + path;
    }

    /**
     * A preset can be picked by its label or by one of its addresses. An unknown value returns
     * false and leaves the servers as they were. A blank primary in setServers keeps the previous
     * primary, and the label changes to "自定义" once the primary matches no preset.
     */
    @Test
    public void choosesUpstreamServer() {
        LuaDns dns = new LuaDns();
        assertEquals("Google", dns.presets()[5]);
        assertArrayEquals(dns.presets(), dns.presetList());
        assertTrue(dns.setPreset("Google"));
        assertEquals("8.8.8.8 / 8.8.4.4", dns.getServers());
        assertTrue(dns.setPreset("223.5.5.5"));
        assertEquals("阿里", dns.getPreset());
        assertFalse(dns.setPreset("nowhere"));
        assertEquals("223.5.5.5 / 223.6.6.6", dns.getServers());
        dns.setServers(" ", "127.0.0.9");
        assertEquals("阿里", dns.getPreset());
        assertEquals("223.5.5.5 / 127.0.0.9", dns.getServers());
        dns.setServers("127.0.0.1", null);
        assertEquals("自定义", dns.getPreset());
    }

    @Test
    public void resolvesThroughChosenServer() {
        assertEquals("127.0.0.1", local().resolve("web.test"));
    }

    @Test
    public void resolveRules() {
        LuaDns dns = local();
        // Results are sorted before comparing because the order of multiple A records is not
        // fixed.
        String[] pair = dns.resolveAll("pair.test");
        Arrays.sort(pair);
        assertArrayEquals(new String[]{"127.0.0.2", "127.0.0.3"}, pair);
        assertEquals(40, dns.resolveAll("many.test").length); // truncated over UDP, asked again over TCP
        assertNull(dns.resolveAll("unknown.test"));
        // An IP literal comes back as itself.
        assertArrayEquals(new String[]{"10.1.2.3"}, dns.resolveAll("10.1.2.3"));
        // resolveWith asks the named server directly, whatever servers are configured.
        assertEquals(2, dns.resolveWith("127.0.0.1", "pair.test").length);

        dns.setTimeout(500);
        assertNull(dns.resolveWith("127.0.0.2", "web.test"));
        // With the primary silent, resolve still succeeds through the secondary, which shows it
        // falls back in order.
        dns.setServers("127.0.0.2", "127.0.0.1");
        assertEquals("127.0.0.1", dns.resolve("web.test"));
    }

    /** A relay to dnsmasq that sends each query's answer late, before the next query's own answer. */
    @Test
    public void skipsLateUdpAnswerToEarlierQuery() throws Exception {
        try (DatagramSocket relay = new DatagramSocket(53, InetAddress.getByName("127.0.0.4"));
             DatagramSocket upstream = new DatagramSocket()) {
            new Thread(() -> {
                byte[] late = null;
                try {
                    for (int i = 0; i < 2; i++) {
                        DatagramPacket q = new DatagramPacket(new byte[512], 512);
                        relay.receive(q);
                        upstream.send(new DatagramPacket(q.getData(), q.getLength(), InetAddress.getByName("127.0.0.1"), 53));
                        DatagramPacket a = new DatagramPacket(new byte[512], 512);
                        upstream.receive(a);
                        // From the second loop on, the previous answer is sent first and is
                        // addressed to the new query's source.
                        if (late != null) relay.send(new DatagramPacket(late, late.length, q.getSocketAddress()));
                        late = Arrays.copyOf(a.getData(), a.getLength());
                        relay.send(new DatagramPacket(late, late.length, q.getSocketAddress()));
                    }
                } catch (Exception ignored) {
                }
            }).start();
            LuaDns dns = new LuaDns();
            dns.setServers("127.0.0.4", "127.0.0.4");
            assertEquals(2, dns.resolveAll("pair.test").length);
            assertEquals("127.0.0.1", dns.resolve("web.test"));
        }
    }

    @Test
    public void fetchesFromResolvedAddress() {
        // The echo body starts with the method the request used, here with a form body attached.
        assertTrue(local().http(url(web, "web.test", "/"), "PUT", "x=1").startsWith("PUT "));
    }

    @Test
    public void httpRules() {
        LuaDns dns = local();
        assertEquals("café", dns.http(url(web, "web.test", "/latin")));
        assertEquals("chunked body", dns.http(url(web, "web.test", "/chunked")));
        assertEquals(404, dns.httpStatus(url(web, "web.test", "/missing")));
        assertArrayEquals(new byte[]{0, (byte) 0xFF, 7}, dns.httpBytes(url(web, "web.test", "/bytes")));
        // A scheme other than http or https yields null rather than a response.
        assertNull(dns.http("ftp://web.test/"));

        // httpEx returns the status code, the raw response head and the body. The second header
        // carries a CRLF and a header of its own, which must not reach the server as a separate
        // header.
        String[] r = dns.httpEx(url(web, "web.test", "/echo"), "POST", "a=1",
                new String[]{"X-One: 1", "X-Two: 2\r\nX-Injected: 3"});
        assertEquals("200", r[0]);
        assertTrue(r[1].startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(r[2].startsWith("POST "));
        assertTrue(r[2].contains("Host: web.test:" + web.getPort()));
        // No content type was given, so this is the type applied to the POST body by default.
        assertTrue(r[2].contains("Content-Type: application/x-www-form-urlencoded"));
        assertTrue(r[2].contains("X-One: 1"));
        assertFalse(r[2].contains("X-Injected"));
        assertTrue(r[2].endsWith("a=1"));
    }

    @Test
    public void httpsChecksHostName() {
        LuaDns dns = local();
        assertTrue(dns.http(url(secure, "web.test", "/")).startsWith("GET "));
        // other.test does not match the certificate's only name, so the fetch fails and returns
        // null.
        assertNull(dns.http(url(secure, "other.test", "/")));
    }

    /**
     * attachWebView installs a WebViewClient that answers GET requests through LuaDns. The
     * Content-Type is split into MIME type and encoding, and headers such as Set-Cookie are passed
     * on. A POST, or any request while disabled, returns null so the WebView loads it itself.
     * Detaching puts a plain WebViewClient back.
     */
    @Test
    public void webViewGetsAnsweredByLuaDns() throws Exception {
        LuaDns dns = local();
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        dns.attachWebView(view);
        WebViewClient client = shadowOf(view).getWebViewClient();

        WebResourceResponse r = client.shouldInterceptRequest(view, request("GET", url(web, "web.test", "/latin")));
        assertEquals(200, r.getStatusCode());
        assertEquals("text/plain", r.getMimeType());
        assertEquals("ISO-8859-1", r.getEncoding());
        assertEquals("session=1", r.getResponseHeaders().get("Set-Cookie"));
        assertEquals("café", new String(r.getData().readAllBytes(), StandardCharsets.ISO_8859_1));

        assertNull(client.shouldInterceptRequest(view, request("POST", url(web, "web.test", "/"))));
        dns.setEnabled(false);
        assertNull(client.shouldInterceptRequest(view, request("GET", url(web, "web.test", "/"))));

        dns.detachWebView(view);
        assertSame(WebViewClient.class, shadowOf(view).getWebViewClient().getClass());
    }

    /**
     * A minimal request that carries only the method and URL these tests vary.
     */
    private static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() {
                return Collections.singletonMap("Accept-Language", "en");
            }
        };
    }
}
