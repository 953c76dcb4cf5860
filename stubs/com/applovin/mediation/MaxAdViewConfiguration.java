// Stand-in for AppLovin MAX's banner view configuration (com.applovin.mediation.MaxAdViewConfiguration).
package com.applovin.mediation;

public class MaxAdViewConfiguration {
    /**
     * Only ANCHORED here; AppLovin's enum also has INLINE and other types.
     */
    public enum AdaptiveType { ANCHORED }

    private final AdaptiveType adaptiveType;

    private MaxAdViewConfiguration(AdaptiveType adaptiveType) {
        this.adaptiveType = adaptiveType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private AdaptiveType adaptiveType;

        public Builder setAdaptiveType(AdaptiveType adaptiveType) {
            this.adaptiveType = adaptiveType;
            return this;
        }

        public MaxAdViewConfiguration build() {
            return new MaxAdViewConfiguration(adaptiveType);
        }
    }
}
