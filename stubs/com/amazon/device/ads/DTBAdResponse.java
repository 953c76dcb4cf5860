// Stand-in for Amazon Publisher Services' bid (com.amazon.device.ads.DTBAdResponse), handed to MAX as it is:
// the sizes and custom targets it was asked with.
package com.amazon.device.ads;

import java.util.List;
import java.util.Map;

public class DTBAdResponse {
    private final List<DTBAdSize> sizes;
    private final Map<String, String> customTargets;

    DTBAdResponse(List<DTBAdSize> sizes, Map<String, String> customTargets) {
        this.sizes = sizes;
        this.customTargets = customTargets;
    }
}
