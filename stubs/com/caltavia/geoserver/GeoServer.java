// Stands in for the SDK maker's geo server (outside code): a loopback HTTP server that answers every GET with
// {"country":"<code>"} for the country it was started with. The "global" config's geoServerUrl points at its
// default port.
package com.caltavia.geoserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GeoServer {
    public static final int DEFAULT_PORT = 18924;
    private final HttpServer mServer;

    private GeoServer(int port, String country) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", exchange -> {
            byte[] body = ("{\"country\":\"" + country + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    /** Starts the server on the default loopback port, answering with this country code. */
    public static GeoServer start(String country) throws IOException {
        return new GeoServer(DEFAULT_PORT, country);
    }

    public void stop() {
        mServer.stop(0);
    }
}
