package com.valteza.comm;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A big file served in two goes, to stop a download while it runs: 1 KB, then the rest once opened. */
public class GatedFile {
    /**
     * 4 MiB: 4,194,304 bytes.
     */
    public static final int SIZE = 4 << 20;
    private final HttpServer server;
    private final AtomicInteger waited = new AtomicInteger();
    private volatile CountDownLatch gate = new CountDownLatch(1);

    public GatedFile() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try (OutputStream out = ex.getResponseBody()) {
                // The full length is announced first, so the client expects the whole body
                // although only 1 KB comes at once.
                ex.sendResponseHeaders(200, SIZE);
                out.write(new byte[1024]);
                out.flush();
                // Counted after the flush, so a nonzero waited() means the first KB has been sent.
                waited.incrementAndGet();
                // Waits at most 10 seconds, then sends the rest anyway.
                gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[SIZE - 1024]);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/big.bin";
    }

    /** How many requests have had their first KB so far. */
    public int waited() {
        return waited.get();
    }

    /** Lets the waiting request finish; the next one waits again. */
    public void open() {
        CountDownLatch old = gate;
        // The new latch is in place before the old one is released, so a request arriving after
        // open waits again.
        gate = new CountDownLatch(1);
        old.countDown();
    }

    public void stop() {
        // Releases a waiting handler so it can end before the server closes.
        gate.countDown();
        server.stop(0);
    }
}
