/*
 * Wraps a single call, page.refreshPages(true), in a Runnable so it can be posted to a thread; the
 * page holds all the state.
 */
package com.caltavia.ttplugins.promotion;

/**
 * Back online: asks the server again for the locations that are not loaded.
 */
public class ConnectivityRefreshTask implements Runnable {
    private final PromotionPageImpl page;

    public ConnectivityRefreshTask(PromotionPageImpl page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.refreshPages(true);
    }
}
