// Stand-in for Amazon Publisher Services' slot size (com.amazon.device.ads.DTBAdSize): a banner size, or a
// video (DTBVideo), of one slot.
package com.amazon.device.ads;

public class DTBAdSize {
    /**
     * No width or height getters here, unlike APS's DTBAdSize.
     */
    private final int width;
    private final int height;
    private final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    public String getSlotUUID() {
        return slotUUID;
    }

    public static class DTBVideo extends DTBAdSize {
        public DTBVideo(int width, int height, String slotUUID) {
            super(width, height, slotUUID);
        }
    }
}
