// Stand-in for Meta Audience Network's settings (com.facebook.ads.AdSettings): the data processing options
// (Limited Data Use) last set, with their country and state.
package com.facebook.ads;

public class AdSettings {
    public static String[] dataProcessingOptions;
    public static int country;
    public static int state;

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        AdSettings.country = country;
        AdSettings.state = state;
    }
}
