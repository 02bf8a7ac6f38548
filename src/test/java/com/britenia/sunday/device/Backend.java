// Test support: the server backend as a local HTTP server on 127.0.0.1.
package com.britenia.sunday.device;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Records each request (URI and headers) and answers from {@link #replies} by path; 200 and no body otherwise. */
public final class Backend {
    final HttpServer server;
    public final String url;
    final List<String> requests = new ArrayList<>();
    final Map<String, Headers> headers = new ConcurrentHashMap<>();
    /** Path to {status, body bytes}. */
    public final Map<String, Object[]> replies = new ConcurrentHashMap<>();

    public Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(exchange.getRequestURI().toString());
            }
            headers.put(path, exchange.getRequestHeaders());
            Object[] reply = replies.getOrDefault(path, new Object[] {200, new byte[0]});
            byte[] body = (byte[]) reply[1];
            exchange.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The last request to the path, or null. */
    String last(String path) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).startsWith(path)) {
                    return requests.get(i);
                }
            }
            return null;
        }
    }

    public void stop() {
        server.stop(0);
    }
}
