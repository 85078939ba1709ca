/*
 * Robolectric tests of HttpDns. In init, HttpDns reads HttpDnsConfig.xml from the app's files
 * directory, and query then asks the server named there. The tests write the config first, then
 * check the allowed-host list, the parsing of served answers, caching of a repeated name, and what
 * happens with no config file.
 */
package com.velmenex.httpdns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.velmenex.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The config is written before init so that init reads it. The list holds localhost, an empty
     * Name and a Host with no Name, and only localhost is expected to be allowed.
     */
    private HttpDns init(String server) throws Exception {
        String xml = "<HttpDns><Server Address=\"" + server + "\"/>"
                + "<AllowedHosts><Host Name=\"localhost\"/><Host Name=\"\"/><Host/></AllowedHosts></HttpDns>";
        Files.write(new File(context.getFilesDir(), "HttpDnsConfig.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        HttpDns dns = new HttpDns();
        dns.init(context);
        return dns;
    }

    @Test
    public void queryThroughTheStandInServer() throws Exception {
        StandIn.start();
        HttpDns dns = init("127.0.0.1:" + StandIn.PORT);
        assertTrue(dns.isAllowed("localhost"));
        assertFalse(dns.isAllowed(""));
        assertArrayEquals(new String[]{"127.0.0.1"}, dns.query("localhost"));
    }

    @Test
    public void answersAreCachedForTheirTtlAndBadAnswersRefused() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Addresses are separated by semicolons, followed by a comma and the time to live. In this
        // answer the test expects the entry "bad" to be dropped, leaving two addresses.
        AtomicReference<String> answer = new AtomicReference<>("10.0.0.1;bad;10.0.0.2,60");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/d", ex -> {
            hits.incrementAndGet();
            byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            HttpDns dns = init("127.0.0.1:" + server.getAddress().getPort());
            assertArrayEquals(new String[]{"10.0.0.1", "10.0.0.2"}, dns.query("a.example"));
            assertArrayEquals(new String[]{"10.0.0.1", "10.0.0.2"}, dns.query("a.example"));
            // One server hit for two queries shows that the second answer came from the cache.
            assertEquals(1, hits.get());

            answer.set("10.0.0.3");
            // An answer with no TTL, one with a non-numeric TTL and one with more than one line
            // are each expected to give null.
            assertNull(dns.query("b.example"));
            answer.set("10.0.0.3,x");
            assertNull(dns.query("c.example"));
            answer.set("10.0.0.3,60\n10.0.0.4,60");
            assertNull(dns.query("d.example"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutAConfigFileNothingIsAllowed() {
        // The file is deleted so that init finds no config; with none, even localhost is expected
        // to be refused.
        new File(context.getFilesDir(), "HttpDnsConfig.xml").delete();
        HttpDns dns = new HttpDns();
        dns.init(context);
        assertFalse(dns.isAllowed("localhost"));
    }
}
