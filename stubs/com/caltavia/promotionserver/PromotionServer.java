// Stand-in for the promotion server (the stand's gateway, outside code): a loopback HTTP server.
// GET /stand/remote-config/v1/<store>/<appId>?... answers the published content.json with its ETag (304 when
// If-None-Match matches it); the skin zip (made in memory from the published index.html), the ad units' files
// and their impression addresses are served from the same host. Each request is logged as "path status".
package com.caltavia.promotionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PromotionServer {
    /** The port that the "promotion" config's serverDomain names. */
    public static final int PORT = 18923;
    /** What the server serves besides content.json, by path. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final String base;
    private volatile String content;
    private volatile String etag;

    public PromotionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + port;
        server.createContext("/", this::handle);
        server.start();
    }

    /** The skin holds indexHtml; each app (id → icon) is an ad unit that requires its icon. */
    public void publish(String indexHtml, Map<String, byte[]> appIcons) throws IOException {
        String skin = "/stand/skins/" + hash(indexHtml.getBytes(StandardCharsets.UTF_8)) + ".zip";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(indexHtml.getBytes(StandardCharsets.UTF_8));
        }
        files.put(skin, zip.toByteArray());
        StringBuilder units = new StringBuilder();
        for (Map.Entry<String, byte[]> app : appIcons.entrySet()) {
            String id = app.getKey(), icon = "/stand/files/" + id + ".png";
            files.put(icon, app.getValue());
            units.append(units.length() == 0 ? "" : ",").append(String.format(
                    "{\"id\":\"%s\",\"appId\":\"%s\",\"files\":[\"%s\"],\"impressionUrl\":\"%s\"}",
                    id, id, base + icon, base + "/stand/impression/" + id));
        }
        String json = "{\"skinUrl\":\"" + base + skin + "\",\"adUnits\":[" + units + "]}";
        etag = "\"" + hash(json.getBytes(StandardCharsets.UTF_8)) + "\"";
        content = json;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        int status = HttpURLConnection.HTTP_NOT_FOUND;
        if (path.startsWith("/stand/remote-config/v1/") && path.split("/").length == 6 && content != null) {
            exchange.getResponseHeaders().set("ETag", etag);
            boolean same = etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
            status = same ? HttpURLConnection.HTTP_NOT_MODIFIED : HttpURLConnection.HTTP_OK;
            body = same ? null : content.getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/stand/impression/")) {
            status = HttpURLConnection.HTTP_OK;
        } else if (files.containsKey(path)) {
            status = HttpURLConnection.HTTP_OK;
            body = files.get(path);
        }
        log.add(path + " " + status);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    private static String hash(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
