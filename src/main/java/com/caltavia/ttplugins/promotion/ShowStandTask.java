/*
 * When run, tells every listener onWillShow, shows the index file over the activity, then logs the
 * Impression UI event. It must run on the UI thread, because show creates a WebView and adds it to
 * the activity.
 */
package com.caltavia.ttplugins.promotion;

import android.app.Activity;

import com.caltavia.ttplugins.core.interfaces.Stand;

/**
 * Shows a location's page on the UI thread: listeners hear onWillShow, then the page's impression is logged.
 */
public class ShowStandTask implements Runnable {
    private final PromotionPageImpl page;
    private final PromotionWebView webView;
    private final String indexFileUrl;
    private final Activity activity;
    private final PromotionLocation promotionLocation;

    public ShowStandTask(PromotionPageImpl page, String location, String indexFileUrl, Activity activity,
                         PromotionLocation promotionLocation) {
        this.page = page;
        // The web view is read from the page at construction, so later changes to page.webView do
        // not affect this task.
        this.webView = page.webView;
        this.indexFileUrl = indexFileUrl;
        this.activity = activity;
        this.promotionLocation = promotionLocation;
    }

    @Override
    public void run() {
        for (Stand.Listener listener : page.listeners) {
            listener.onWillShow();
        }
        webView.show(activity, indexFileUrl, promotionLocation);
        page.sendUiInteractionEvent("Impression");
    }
}
