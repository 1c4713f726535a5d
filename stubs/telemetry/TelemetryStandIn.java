// Stand-in for the diagnostics endpoint (can't be had here): accepts each POST with 204 and keeps
// the bodies it received, so a test can read what the app sent.
package com.brinotra.lumingo.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TelemetryStandIn {
    private final HttpServer server;
    public final List<String> received = new CopyOnWriteArrayList<>();

    private TelemetryStandIn(HttpServer server) {
        this.server = server;
    }

    public static TelemetryStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        TelemetryStandIn standIn = new TelemetryStandIn(server);
        server.createContext("/v1/diagnostics", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                standIn.received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(204, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/diagnostics";
    }

    public void stop() {
        server.stop(0);
    }
}
