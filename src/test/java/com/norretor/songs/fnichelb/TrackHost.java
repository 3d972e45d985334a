/*
 * Tests register paths with serve, build their URLs with url and call stop at the end. Every
 * response is written in two halves, so a test holding a gate can keep a download half done.
 */
package com.norretor.songs.fnichelb;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A web host for the tests' tracks, on loopback at an ephemeral port. A path served with a gate
 * sends its first half, then waits for the gate before it sends the rest.
 */
final class TrackHost {
    private final HttpServer server;

    TrackHost() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    TrackHost serve(final String path, final String contentType, final byte[] body, final CountDownLatch gate) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is announced up front, so a client paused at the gate sees a partial
            // body, not a short one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (gate != null) {
                    // A gate that is never opened only delays the rest: after 10 seconds the await
                    // times out and the second half is sent anyway. A 101-byte body goes out as 50
                    // bytes, then 51.
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (final InterruptedException | IOException e) {
                // the client went away
            }
        });
        return this;
    }

    TrackHost serve(final String path, final String contentType, final byte[] body) {
        return serve(path, contentType, body, null);
    }

    void stop() {
        server.stop(0);
    }

    static byte[] bytes(final int size) {
        final byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is i*31 truncated to a byte, so content varies with position (i = 9 gives
            // 279, stored as 23) and misplaced bytes show.
            body[i] = (byte) (i * 31);
        }
        return body;
    }
}
