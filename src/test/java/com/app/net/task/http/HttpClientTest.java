/*
 * Exercises HttpClient against a JDK HttpServer on a free loopback port; startServer gives every
 * test fresh handlers and stopServer stops them. The handlers either echo back what the client
 * sent (method, body, Cookie, Content-Type) or return fixed statuses. That lets the assertions
 * check charset decoding, cookie passing, that redirects are not followed, body trimming, the
 * HTTPS defaults, and the async retry and error paths. Retry delay and timeout are set on the
 * client after the server starts and before any test request.
 */
package com.app.net.task.http;

import static org.junit.Assert.*;

import com.app.net.response.HttpResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private HttpServer server;
    private String base;
    /**
     * JUnit makes a new instance for each test, so the count of /flaky calls starts at 0 every
     * time.
     */
    private final AtomicInteger flakyHits = new AtomicInteger();
    private final HttpClient client = new HttpClient();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port. base is built only after start, from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=GBK");
            ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            // The body is encoded in GBK to match the header, so only a client that reads the
            // charset from Content-Type gets the text back. The received Cookie is echoed to show
            // what the client sent.
            reply(ex, 200, "页面 " + ex.getRequestHeaders().getFirst("Cookie"), "GBK");
        });
        // No Content-Type header is set, so the client has to fall back to its default charset.
        server.createContext("/plain", ex -> reply(ex, 200, "é", "UTF-8"));
        server.createContext("/moved", ex -> {
            // base is read when the handler runs, which is after startServer has set it.
            ex.getResponseHeaders().add("Location", base + "/page");
            reply(ex, 302, "", "UTF-8");
        });
        server.createContext("/echo", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            // The leading space and trailing newline are there so the test can see that the client
            // trims the body.
            reply(ex, 200, " " + ex.getRequestMethod() + " " + read(ex.getRequestBody()) + " "
                    + ex.getRequestHeaders().getFirst("Cookie") + "\n", "UTF-8");
        });
        server.createContext("/type", ex -> reply(ex, 200, ex.getRequestHeaders().getFirst("Content-Type"), "UTF-8"));
        // Calls one and two get 503 and the third gets 200, so a client that retries until success
        // makes exactly three calls.
        server.createContext("/flaky", ex -> reply(ex, flakyHits.incrementAndGet() < 3 ? 503 : 200, "up", "UTF-8"));
        server.createContext("/broken", ex -> reply(ex, 500, "down", "UTF-8"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A 20 ms retry delay keeps the retry test fast.
        client.setRetryDelay(20);
        client.setRequestTimeout(2000);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void get_readsStatusBodyCookieInContentTypeCharset() throws Exception {
        // "sid=old" is sent as the Cookie header and comes back inside the body.
        HttpResponse r = client.get(base + "/page", "sid=old");
        assertEquals(200, r.getStatusCode());
        assertEquals("页面 sid=old", r.getBody());
        // getCookie returns the Set-Cookie value with its attributes. In the next assertion, é is
        // the two UTF-8 bytes C3 and A9, which ISO-8859-1 reads as two separate characters.
        assertEquals("sid=abc; Path=/", r.getCookie());
        // no charset in Content-Type: read as ISO-8859-1
        assertEquals("\u00c3\u00a9", client.get(base + "/plain").getBody());
    }

    @Test
    public void get_doesNotFollowRedirect() throws Exception {
        HttpResponse r = client.get(base + "/moved");
        assertEquals(302, r.getStatusCode());
        assertEquals(base + "/page", r.getLocation());
        // reply sends an empty body with length -1, meaning no body at all, and the client turns
        // that into "".
        assertEquals("", r.getBody());
    }

    @Test
    public void post_sendsDataAndCookie_andTrimsBody() throws Exception {
        HttpResponse r = client.post(base + "/echo", "a=1&b=%E4", "sid=abc");
        assertEquals(200, r.getStatusCode());
        // The form data arrives undecoded, and the surrounding space and newline are gone after
        // trimming.
        assertEquals("POST a=1&b=%E4 sid=abc", r.getBody());
        // The five-argument post builds Content-Type from the type and charset arguments, which
        // /type echoes back. Its cookie argument is null.
        assertEquals("application/json; charset=GBK", client.post(base + "/type", "{}", null, "application/json", "GBK").getBody());
    }

    @Test
    public void https_checksThisConnectionOnlyAndLeavesTheProcessDefaults() throws Exception {
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        int closed;
        // The socket is opened and closed only to get a port with nothing listening, so the HTTPS
        // request fails with an IOException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try {
            client.get("https://127.0.0.1:" + closed + "/page");
            fail();
        } catch (IOException expected) {
        }
        // The same default objects must still be in place after the HTTPS attempt.
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void async_retriesUntilSuccess() throws Exception {
        HttpResponse r = client.getAsync(base + "/flaky");
        assertEquals("up", r.getBody());
        // Three calls mean two retries after the 503 answers.
        assertEquals(3, flakyHits.get());
        // A null cookie sends no Cookie header, so getFirst gives null and the echo prints "null".
        assertEquals("POST x null", client.postAsync(base + "/echo", "x", null).getBody());
    }

    @Test
    public void async_failureBecomesIOExceptionWithLog() throws Exception {
        client.setRequestTimeout(100);
        try {
            client.postAsync(base + "/broken", "x", null);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("response code: 500"));
        }
        try {
            // Without a protocol the URL cannot be parsed, and the name of that exception has to
            // appear in the IOException message.
            client.getAsync("no-scheme");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("MalformedURLException"));
        }
    }

    private static void reply(HttpExchange ex, int code, String body, String charset) throws IOException {
        byte[] bytes = body.getBytes(charset);
        // For HttpServer, -1 means no response body, while 0 would mean a chunked body of any
        // length.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        // The loop reads until end of stream, so the request body is echoed in full.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
