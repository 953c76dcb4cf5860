/*
 * Carries a page, a list of location names and a flag into a Runnable so the static
 * PromotionPageImpl.downloadPages can run later on another thread. The list is kept by reference,
 * so changes the caller makes afterwards are seen when the task runs.
 */
package com.caltavia.ttplugins.promotion;

import java.util.ArrayList;

/**
 * Downloads the given locations on the page's executor (see PromotionPageImpl.downloadPages).
 */
public class PagesRefreshTask implements Runnable {
    private final PromotionPageImpl page;
    private final ArrayList<String> locations;
    private final boolean needsRemoteCall;

    public PagesRefreshTask(PromotionPageImpl page, ArrayList<String> locations, boolean needsRemoteCall) {
        this.page = page;
        this.locations = locations;
        this.needsRemoteCall = needsRemoteCall;
    }

    @Override
    public void run() {
        PromotionPageImpl.downloadPages(page, locations, needsRemoteCall);
    }
}
