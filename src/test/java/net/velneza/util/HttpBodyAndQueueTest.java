/*
 * Checks three helpers against small inputs: LimitedBodyHandler against a loopback HttpServer
 * whose bodies sit at or one byte past a 2,000-byte cap, ImageHeader.dimensions against an
 * in-memory header, and BoundedResourceQueue's hand-over of a finished load to the thread that
 * drains it. Each test builds its own inputs, so the tests share no state and need no order.
 */
package net.velneza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

class HttpBodyAndQueueTest {
    @Test
    void spriteDownloadPastTheCapFails() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // URLs below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only /big answers 2,001 bytes, one past the handler's cap; every other path answers
            // exactly 2,000, so the cap is tried from both sides.
            byte[] body = new byte[exchange.getRequestURI().getPath().equals("/big") ? 2_001 : 2_000];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            HttpRequest fits = VelneZaHttpRequests.newBuilder(URI.create(base + "/fits")).GET().build();
            assertEquals(2_000, SharedHttpClient.INSTANCE.send(fits, new LimitedBodyHandler(2_000)).body().length);
            HttpRequest big = VelneZaHttpRequests.newBuilder(URI.create(base + "/big")).GET().build();
            // The body one byte over the cap must make send throw IOException.
            assertThrows(IOException.class, () -> SharedHttpClient.INSTANCE.send(big, new LimitedBodyHandler(2_000)));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void portraitSizeComesFromThePngHeader() throws IOException {
        byte[] header = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R',
                0, 0, 0, 64, 0, 0, 0, (byte) 128};
        // Both arrays are 24 bytes long; only the real header must yield {64, 128}, and the
        // zero-filled one must be refused with IOException.
        assertArrayEquals(new int[]{64, 128}, ImageHeader.dimensions(new ByteArrayInputStream(header)));
        assertThrows(IOException.class, () -> ImageHeader.dimensions(new ByteArrayInputStream(new byte[24])));
    }

    /** A skin load: one pending load per key, handed over on the draining thread, then closed. */
    @Test
    void readyResultIsHandedOverByDrainThenClosed() throws Exception {
        List<String> events = new ArrayList<>();
        // The error callback would add a "failed" entry, which the exact event list checked below
        // rules out.
        BoundedResourceQueue<AutoCloseable> loads = new BoundedResourceQueue<>("Test-Decode", 1, 4,
                (key, error) -> events.add("failed " + key));
        CountDownLatch decoded = new CountDownLatch(1);
        // The loader counts down the latch and returns an AutoCloseable that logs "closed"; the
        // consumer logs the name of the thread it runs on. The request is accepted because no load
        // for "skin" is pending.
        assertTrue(loads.request("skin", () -> { decoded.countDown(); return () -> events.add("closed"); },
                value -> events.add("ready on " + Thread.currentThread().getName())));
        // A second request for the same pending key returns false, and the event list shows its
        // loader and consumer never ran.
        assertFalse(loads.request("skin", () -> () -> {}, value -> {}));
        decoded.await();
        while (loads.ready() == 0) Thread.onSpinWait();
        assertEquals(1, loads.drain(1, 1_000_000L));
        // The consumer ran on this test thread, and the value was closed after it, in that order.
        assertEquals(List.of("ready on " + Thread.currentThread().getName(), "closed"), events);
        // Once drained, the key is free again and a new request is accepted.
        assertTrue(loads.request("skin", () -> () -> {}, value -> {}));
    }
}
