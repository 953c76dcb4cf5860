/*
 * Models a closed set of modes like TTPInterMode, but every variant, Disabled included, carries a
 * key.
 */
package com.caltavia.ttplugins.core.enums

import org.json.JSONObject

/**
 * The open key lets callers read any variant's key without matching on its type. Each subclass
 * overrides it and passes it up to the base.
 */
sealed class TTPRvMode(open val key: String) {
    data class Waterfall(
        val waterfallArray: List<String>,
        override val key: String
    ) : TTPRvMode(key)

    data class FloorAdjusted(
        val algorithmPath: String,
        val adUnitIds: JSONObject,
        override val key: String
    ) : TTPRvMode(key)

    data class Dynamic(
        val algorithmPath: String,
        override val key: String
    ) : TTPRvMode(key)

    data class SingleCaching(override val key: String) : TTPRvMode(key)

    data class PreloadCaching(
        val numOfAds: Int,
        override val key: String
    ) : TTPRvMode(key)

    data class Disabled(override val key: String) : TTPRvMode(key)
}
