// Stand-in for Amazon Publisher Services' bid request (com.amazon.device.ads.DTBAdRequest). There is no bid
// server: a request bids (on the main thread) unless it has no size or one of its slots is in noFill.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DTBAdRequest {
    /** Set by a test or host: slots that get no bid. */
    public static final Set<String> noFill = new HashSet<>();

    private final List<DTBAdSize> sizes = new ArrayList<>();
    private final Map<String, String> customTargets = new HashMap<>();

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    public void putCustomTarget(String key, String value) {
        customTargets.put(key, value);
    }

    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean noBid = sizes.isEmpty() || sizes.stream().anyMatch(s -> noFill.contains(s.getSlotUUID()));
            if (noBid) callback.onFailure(new AdError("No bid"));
            else callback.onSuccess(new DTBAdResponse(new ArrayList<>(sizes), new HashMap<>(customTargets)));
        });
    }
}
