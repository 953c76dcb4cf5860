/*
 * Performs HTTP GETs through HttpURLConnection, either returning the body as UTF-8 text or saving
 * it as a file. Both startDownload overloads go through get, which sends the request, replaces
 * mHeaders with the response headers and opens the body only for a 2xx status. getHeader then
 * reads mHeaders, so it reflects whichever request on this instance last got a status.
 */
package com.caltavia.ttplugins.core.common.httpconnector;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** HTTP GET: a text body, or a file saved into a folder; the last response's headers are kept. */
public class HttpConnector {
    private final String mScheme;
    /**
     * Keys are case-insensitive, so getHeader("etag") finds a header the server sent as "ETag".
     */
    private final Map<String, String> mHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    HttpConnector(String scheme) {
        mScheme = scheme;
    }

    /** The body of a 2xx answer, else null (e.g. 304 not modified or an error). */
    public String startDownload(String url, Map<String, String> headers) {
        // A null resource is allowed in try-with-resources; it is simply not closed.
        try (InputStream in = get(url, headers)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w("HttpConnector", url + ": " + e);
            return null;
        }
    }

    /** Saves the answer into destDir under the address's last path segment. */
    public boolean startDownload(String url, String destDir) {
        // Takes everything after the last slash: "host/files/pack.zip" is saved as "pack.zip".
        String name = url.substring(url.lastIndexOf('/') + 1);
        try (InputStream in = get(url, null)) {
            if (in == null) return false;
            Files.copy(in, new File(destDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Log.w("HttpConnector", url + ": " + e);
            return false;
        }
    }

    /** A header of the last answer, or null. */
    public String getHeader(String name) {
        return mHeaders.get(name);
    }

    private InputStream get(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url.contains("://") ? url : mScheme + url).openConnection();
        if (headers != null)
            for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        int code = c.getResponseCode();
        // Cleared only after a status has been read, so a request that fails before that leaves
        // the previous response's headers in place.
        mHeaders.clear();
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
            if (h.getKey() != null && !h.getValue().isEmpty()) mHeaders.put(h.getKey(), h.getValue().get(0));
        // Integer division picks the status class: 204 gives 2 and opens the body, while 304 gives
        // 3 and returns null.
        return code / 100 == 2 ? c.getInputStream() : null;
    }
}
