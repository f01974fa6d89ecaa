// Stand-in for the COLOSS REST service: a JSON object store over plain HTTP on localhost.
package fr.seltatix.cc.stubs.coloss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST to a path stores the body (a JSON object) under that path and answers it; GET answers the
 * object stored under the path, or 404 with an error object when there is none; other methods
 * answer 405.
 */
public class ColossServer implements AutoCloseable
{
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;

    /**
     * Starts serving on a free port of localhost.
     */
    public ColossServer() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public URI getAddress() {
        return URI.create("http://localhost:" + this.server.getAddress().getPort());
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        int status;
        if ("POST".equals(exchange.getRequestMethod())) {
            body = exchange.getRequestBody().readAllBytes();
            this.objects.put(path, body);
            status = 201;
        } else if ("GET".equals(exchange.getRequestMethod())) {
            body = this.objects.get(path);
            status = 200;
            if (body == null) {
                // an error answer carries a JSON object too
                body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
                status = 404;
            }
        } else {
            status = 405;
        }
        if (body != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        this.server.stop(0);
    }
}
