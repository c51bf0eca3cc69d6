package com.py.chaos.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the clone-log report server that CloneLogReporter posts to: a tiny HTTP server on the
 * loopback address that records every request it receives and answers 200 with an empty body.
 * Point CloneLogReporter.reportUrl at {@link #url()} to use it; {@link #next(long)} waits for a request.
 */
public class ReportServer {

    /** one request as received */
    public static class Received {
        public final String method;
        /** path with the query, e.g. /Server?fn=clonelog */
        public final String path;
        public final String contentType;
        public final String body;

        Received(String method, String path, String contentType, String body) {
            this.method = method;
            this.path = path;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();

    public ReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), body.toString(StandardCharsets.UTF_8.name())));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    /** the report address on this server */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Server?fn=clonelog";
    }

    /** @return the next request received, waiting at most timeoutMillis, or null */
    public Received next(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }
}
