/*
 * Robolectric tests that drive HttpTask and HttpProxyTask against local JDK servers. The servers
 * echo each request back as method, URI, Content-Type and body, so an assertion on the response
 * text checks what was actually sent. Each test gets a fresh HTTP echo server on a free port. Some
 * tests also start an HTTPS echo server on a keytool-made self-signed key, a socket that accepts
 * and drops connections, or a forward proxy plus a CONNECT tunnel. Requests complete
 * asynchronously into a Result listener whose volatile flags the test thread waits on through
 * StandIn.await.
 */
package com.velmenex.http.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.velmenex.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.MediaType;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    /**
     * Recreated for each test by startEchoServer; base is the HTTP address using the port the
     * system picked.
     */
    private HttpServer server;
    private String base;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Listener handed to each request. Its fields are volatile because callbacks run on another
     * thread while the test thread polls them.
     */
    static class Result implements HttpListener {
        volatile boolean done;
        volatile boolean cancelled;
        volatile String body;

        @Override
        public void onResponse(String response) {
            // body is written before done, so once the polling thread sees done as true, the body
            // is already visible to it.
            body = response;
            done = true;
        }

        @Override
        public void onCancelled() {
            cancelled = true;
        }
    }

    /** Echoes method, path, content type and body. */
    @Before
    public void startEchoServer() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", HttpTaskTest::echo);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    static void echo(HttpExchange ex) throws IOException {
        // The whole request body is read as UTF-8. With no Content-Type header, getFirst gives
        // null, which is echoed as the word null.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        // Example: a plain GET of /hello?x=1 echoes "GET /hello?x=1 null " with a trailing space
        // for the empty body.
        reply(ex, ex.getRequestMethod() + " " + ex.getRequestURI() + " " + type + " " + body);
    }

    /** An HTTPS echo server on a self-signed key that the JDK's keytool makes. */
    static HttpsServer selfSigned() throws Exception {
        // createTempFile only reserves a unique name. The empty file is deleted because keytool
        // must create the PKCS12 store itself and cannot load an empty file.
        File store = File.createTempFile("self", ".p12");
        store.delete();
        // keytool comes from the running JDK, and -validity 2 makes the certificate valid for two
        // days. inheritIO sends its output to the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", store.getPath(), "-storepass", "secret", "-alias", "k",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
        // A non-zero exit means no key store was made, so the test fails here rather than at load.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, and the null trust managers and random source fall back to
        // the defaults. The server only has to present its key.
        ssl.init(factory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", HttpTaskTest::echo);
        https.start();
        return https;
    }

    /** A forward proxy's CONNECT tunnel, as HTTPS goes through a proxy; counts the tunnels. */
    static ServerSocket tunnel(AtomicInteger tunnels) throws IOException {
        // Backlog of 50, bound to the loopback address only.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    InputStream in = client.getInputStream();
                    StringBuilder head = new StringBuilder();
                    // Reads the request head one byte at a time until the blank line that ends it.
                    // Any later bytes stay in the stream for the tunnel.
                    while (!head.toString().endsWith("\r\n\r\n")) {
                        head.append((char) in.read());
                    }
                    String[] target = head.toString().split(" ")[1].split(":");
                    Socket server = new Socket(target[0], Integer.parseInt(target[1]));
                    // The tunnel is counted only after the upstream socket has connected.
                    tunnels.incrementAndGet();
                    // The 200 reply goes out before piping starts, so the client's TLS handshake
                    // begins only after the tunnel is reported open.
                    client.getOutputStream().write(
                            "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // Each direction is copied on its own thread, which leaves the accept loop
                    // free for the next CONNECT.
                    pipe(server.getInputStream(), client.getOutputStream());
                    pipe(in, server.getOutputStream());
                } catch (IOException e) {
                    // Closing the proxy socket makes accept throw, which ends this thread.
                    return;
                }
            }
        }).start();
        return proxy;
    }

    static void pipe(InputStream in, OutputStream out) {
        new Thread(() -> {
            try {
                // Copies until end of stream, then closes the output so the far side also sees the
                // end; an IOException just ends the copy.
                in.transferTo(out);
                out.close();
            } catch (IOException ignored) {
            }
        }).start();
    }

    static void reply(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Sending the exact length makes the client read a fixed-length body rather than a chunked
        // one.
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void getAndFormPostReturnTheBody() throws Exception {
        Result get = new Result();
        new HttpTask(context).doGet(get, base + "/hello?x=1");
        StandIn.await(() -> get.done);
        assertEquals("GET /hello?x=1 null ", get.body);

        ArrayList<Pair<String, String>> form = new ArrayList<>();
        form.add(new Pair<>("name", "a b"));
        form.add(new Pair<>("channel", "c"));
        Result post = new Result();
        new HttpTask(context).doPost(post, form, base + "/form");
        StandIn.await(() -> post.done);
        // The test expects the pairs joined with & in the order added, with the space in "a b"
        // sent as %20.
        assertEquals("POST /form application/x-www-form-urlencoded name=a%20b&channel=c", post.body);
    }

    @Test
    public void bodyPostAndUnsafeFormPost() throws Exception {
        Result post = new Result();
        new HttpTask(context).doPost(post,
                RequestBody.create("{\"a\":1}", MediaType.get("application/json")), base + "/json", true);
        StandIn.await(() -> post.done);
        // OkHttp adds charset=utf-8 when a body is created from a String with a media type that
        // has no charset, so that suffix appears in the echoed type.
        assertEquals("POST /json application/json; charset=utf-8 {\"a\":1}", post.body);

        Result unsafe = new Result();
        // An empty form still goes out as a POST with the form content type. Only the start is
        // checked, since the echoed body is empty.
        new HttpTask(context).doPost(unsafe, new ArrayList<Pair<String, String>>(), base + "/u", true);
        StandIn.await(() -> unsafe.done);
        assertTrue(unsafe.body.startsWith("POST /u application/x-www-form-urlencoded"));

        // The four-argument doPost with true is expected to complete against this server, whose
        // certificate is self-signed.
        HttpsServer https = selfSigned();
        try {
            Result tls = new Result();
            new HttpTask(context).doPost(tls, RequestBody.create("b", MediaType.get("text/plain")),
                    "https://127.0.0.1:" + https.getAddress().getPort() + "/tls", true);
            StandIn.await(() -> tls.done);
            assertEquals("POST /tls text/plain; charset=utf-8 b", tls.body);
        } finally {
            // Stopped in finally so that a failed assertion does not leave the HTTPS server
            // running.
            https.stop(0);
        }
    }

    @Test
    public void deadAddressGivesNullAfterThreeTries() throws Exception {
        AtomicInteger accepted = new AtomicInteger();
        ServerSocket dead = new ServerSocket(0);
        Thread closer = new Thread(() -> {
            while (!dead.isClosed()) {
                // Each connection is accepted and closed at once by try-with-resources, so every
                // attempt gets no HTTP response.
                try (Socket socket = dead.accept()) {
                    accepted.incrementAndGet();
                } catch (Exception e) {
                    return;
                }
            }
        });
        closer.start();
        Result result = new Result();
        new HttpTask(context).doGet(result, "http://127.0.0.1:" + dead.getLocalPort() + "/");
        StandIn.await(() -> result.done);
        // Closing the socket makes accept throw, which ends the closer thread.
        dead.close();
        assertNull(result.body);
        // At least three accepted connections show that the request was tried three or more times
        // before the null result.
        assertTrue("tries: " + accepted.get(), accepted.get() >= 3);
    }

    @Test
    public void cancelReachesOnCancelled() throws Exception {
        server.createContext("/slow", ex -> {
            try {
                // The handler holds its reply for 1.5 seconds, so cancel(true) lands while the
                // request is still open.
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
            reply(ex, "late");
        });
        Result result = new Result();
        HttpTask task = new HttpTask(context);
        task.doGet(result, base + "/slow");
        task.cancel(true);
        StandIn.await(() -> result.cancelled);
        // onResponse must not have run after the cancel.
        assertTrue(!result.done);
    }

    @Test
    public void proxyTaskGoesThroughTheProxy() throws Exception {
        AtomicInteger proxied = new AtomicInteger();
        // A plain HttpServer serves as the proxy for http targets and counts each request it
        // relays.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            // a forward proxy receives the absolute URL and fetches it
            proxied.incrementAndGet();
            HttpURLConnection conn = (HttpURLConnection) new URL(ex.getRequestURI().toString()).openConnection();
            conn.setRequestMethod(ex.getRequestMethod());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // Only a present Content-Type is copied, so a relayed GET reaches the echo server with
            // none and echoes null.
            if (type != null) {
                conn.setRequestProperty("Content-Type", type);
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            // Output is enabled only for a non-empty body, so a relayed GET stays a GET.
            if (body.length > 0) {
                conn.setDoOutput(true);
                conn.getOutputStream().write(body);
            }
            try (InputStream in = conn.getInputStream()) {
                reply(ex, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        });
        proxy.start();
        try {
            String address = "127.0.0.1:" + proxy.getAddress().getPort();
            ArrayList<Pair<String, String>> form = new ArrayList<>();
            form.add(new Pair<>("k", "v"));
            Result post = new Result();
            new HttpProxyTask(context, address).doPost(post, form, base + "/p");
            StandIn.await(() -> post.done);
            assertEquals("POST /p application/x-www-form-urlencoded k=v", post.body);

            Result get = new Result();
            new HttpProxyTask(context, address).doGet(get, base + "/g");
            StandIn.await(() -> get.done);
            assertEquals("GET /g null ", get.body);
            // The count of two shows that both the POST and the GET passed through the proxy.
            assertEquals(2, proxied.get());

            HttpsServer https = selfSigned();
            AtomicInteger tunnels = new AtomicInteger();
            ServerSocket tunnel = tunnel(tunnels);
            try {
                Result tls = new Result();
                // For the https target, the proxy address is the CONNECT tunnel, not the HTTP
                // relay.
                new HttpProxyTask(context, "127.0.0.1:" + tunnel.getLocalPort()).doPost(tls,
                        RequestBody.create("b", MediaType.get("text/plain")),
                        "https://127.0.0.1:" + https.getAddress().getPort() + "/tls", true);
                StandIn.await(() -> tls.done);
                assertEquals("POST /tls text/plain; charset=utf-8 b", tls.body);
                // A count of exactly one shows that the TLS request crossed the proxy once.
                assertEquals(1, tunnels.get());
            } finally {
                // Closed before the HTTPS server stops; closing it ends the tunnel's accept loop.
                tunnel.close();
                https.stop(0);
            }
        } finally {
            proxy.stop(0);
        }
    }
}
