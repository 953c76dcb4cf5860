package com.caltavia.ttplugins.promotion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltavia.ttplugins.core.interfaces.Analytics;

/**
 * Shows a location's index.html full screen over the game's activity. The page speaks through links:
 * ttp://impression?id=AD_UNIT, ttp://click?id=AD_UNIT (opens the app in the store) and ttp://close;
 * the back key closes too. Events go to the delegate; the page logs their analytics itself.
 */
public class PromotionWebView {
    private static final String TAG = "PromotionWebView";
    private final String store;
    private WebViewDelegate delegate;
    private PromotionLocation location;
    /**
     * volatile so isDisplayed sees the latest value when it is called off the UI thread.
     */
    private volatile WebView view;

    public PromotionWebView(String store, Analytics analytics) {
        this.store = store;
    }

    public void setDelegate(WebViewDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isDisplayed() {
        return view != null;
    }

    /** On the UI thread. */
    public void show(final Activity activity, String url, PromotionLocation location) {
        // Stored before the page loads so find can resolve ids from the very first link.
        this.location = location;
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String link) {
                // Returning true cancels the WebView's own navigation. onLink returns false for
                // other schemes, so ordinary pages still load.
                return onLink(activity, link);
            }
        });
        webView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            // Both key down and key up are consumed, but closing happens only on key up, so one
            // press closes once.
            if (event.getAction() == KeyEvent.ACTION_UP) close();
            return true;
        });
        activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.requestFocus();
        webView.loadUrl(url);
        // Set after addContentView, so isDisplayed stays false until the view is attached.
        view = webView;
    }

    private boolean onLink(Activity activity, String link) {
        if (!link.startsWith("ttp://")) return false;
        Uri uri = Uri.parse(link);
        // With no id parameter, find gets null and returns null, because equals(null) is false for
        // every unit.
        AdUnit adUnit = find(uri.getQueryParameter("id"));
        // String.valueOf turns a null host into the text "null", so it falls to default instead of
        // throwing inside the switch.
        switch (String.valueOf(uri.getHost())) {
            case "impression":
                if (adUnit != null && adUnit.impressionUrl != null) delegate.onImpression(adUnit.impressionUrl);
                break;
            case "click":
                if (adUnit == null) break;
                delegate.onClick(adUnit.id);
                String storeLink = "amazon".equals(store) ? "amzn://apps/android?p=" : "market://details?id=";
                try {
                    // If no app handles the store link, the exception is logged, but the click was
                    // already reported through onClick.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink + adUnit.appId)));
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "no store app for " + storeLink + adUnit.appId);
                }
                break;
            case "close":
                close();
                break;
            default:
                Log.w(TAG, "unknown link " + link);
        }
        // Every ttp link is consumed, unknown ones included, so the WebView never tries to
        // navigate to the ttp scheme itself.
        return true;
    }

    private AdUnit find(String id) {
        // This is the same lock PromotionLocation holds while rebuilding adUnits, so the lookup
        // never walks a half-cleared list.
        synchronized (location.adUnits) {
            for (AdUnit adUnit : location.adUnits)
                if (adUnit.id.equals(id)) return adUnit;
        }
        return null;
    }

    /** Takes the page off the screen: back to the game. */
    public void close() {
        WebView webView = view;
        // A second close, say from the back key after a close link, finds null and returns, so
        // onClose fires once per show.
        if (webView == null) return;
        view = null;
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        delegate.onClose();
    }
}
