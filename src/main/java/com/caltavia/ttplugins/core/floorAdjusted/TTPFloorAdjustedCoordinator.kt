/*
 * Asks the script's nextAdUnit for the next unit of a floor-adjusted chain, passing the configured
 * eCPM map and the session history of the configured ad type.
 */
package com.caltavia.ttplugins.core.floorAdjusted

import android.content.Context
import org.json.JSONObject

/**
 * Chooses the ad units of a floor-adjusted chain: the algorithm file's
 * `nextAdUnit(adUnitsEcpmMap, history)` over the configuration's map and this session's history of its
 * ad type.
 */
class TTPFloorAdjustedCoordinator(
    context: Context,
    private val configuration: TTPFloorAdjustedConfiguration,
    private val collector: TTPAdHistoryCollector
) {
    /**
     * Holds its own script instance, but runs on the executor shared by all scripts.
     */
    private val script = TTPAlgorithmScript(context, configuration.algorithmPath)

    /**
     * Hands the next decision, `{adUnit, calculatedCPM, adUnitCPM}`, to [callback] on the main looper;
     * null when the chain is exhausted.
     */
    fun next(callback: (JSONObject?) -> Unit) {
        // Only a JS object comes back as a decision. A number, string or undefined result is
        // handed on as null, the same as an exhausted chain.
        script.call("nextAdUnit", {
            listOf(configuration.adUnitsEcpmMap, collector.getHistory(configuration.adType))
        }) { callback(it as? JSONObject) }
    }
}
