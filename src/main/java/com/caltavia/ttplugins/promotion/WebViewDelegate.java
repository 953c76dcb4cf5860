/*
 * Forwards PromotionWebView's events to the page. Impressions and clicks pass straight through,
 * while close first logs the Close UI event and then notifies each listener in order.
 */
package com.caltavia.ttplugins.promotion;

import com.caltavia.ttplugins.core.interfaces.Stand;

/**
 * Hands the web view's events to the promotion page and its listeners.
 */
public class WebViewDelegate {
    private final PromotionPageImpl page;

    public WebViewDelegate(PromotionPageImpl page) {
        this.page = page;
    }

    public void onImpression(String url) {
        page.onImpression(url);
    }

    public void onClick(String adUnitId) {
        page.onClick(adUnitId);
    }

    public void onClose() {
        page.sendUiInteractionEvent("Close");
        for (Stand.Listener listener : page.listeners) {
            listener.onDidClose();
        }
    }
}
