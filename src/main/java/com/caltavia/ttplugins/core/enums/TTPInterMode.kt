/*
 * Models a closed set of modes. Each variant carries only its own settings, so a when over them
 * can be exhaustive.
 */
package com.caltavia.ttplugins.core.enums

import org.json.JSONObject

sealed class TTPInterMode {
    data class SingleCaching(val key: String) : TTPInterMode()
    data class PreloadCaching(val numOfAds: Int, val key: String) : TTPInterMode()
    data class Waterfall(val waterfallArray: List<String>) : TTPInterMode()
    data class FloorAdjusted(val algorithmPath: String, val adUnitIds: JSONObject, val key: String) : TTPInterMode()
    data class Dynamic(val algorithmPath: String, val key: String) : TTPInterMode()
    /**
     * Holds no settings, so one shared object serves.
     */
    data object Disabled : TTPInterMode()
}
