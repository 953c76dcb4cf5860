/*
 * Fires impression requests through the HTTP connector factory. Each send builds a fresh connector
 * and downloads the URL with no headers. The public single-thread executor runs submitted work,
 * such as ImpressionTask, one job after another in submission order.
 */
package com.caltavia.ttplugins.promotion;

import android.util.Log;

import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports ad unit impressions to their addresses, one at a time off the UI thread.
 */
public class ImpressionSender {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final TTPHttpConnectorFactory httpFactory;

    public ImpressionSender(TTPHttpConnectorFactory httpFactory) {
        this.httpFactory = httpFactory;
    }

    /** GETs the impression address; an answer that fails is logged and dropped. */
    public void send(String url) {
        // Only a null result from startDownload counts as failure, and nothing is retried, so a
        // lost impression stays lost.
        if (httpFactory.createHttpConnector().startDownload(url, (java.util.Map<String, String>) null) == null)
            Log.w("ImpressionSender", "impression not reported: " + url);
    }
}
