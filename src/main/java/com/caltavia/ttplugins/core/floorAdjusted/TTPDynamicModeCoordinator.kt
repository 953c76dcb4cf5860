/*
 * Computes a floor for a dynamic-mode ad unit by passing the unit key, the configured eCPM map and
 * the session history to the script's floorForAdUnit, and returns the result as a Double.
 */
package com.caltavia.ttplugins.core.floorAdjusted

import android.content.Context

/**
 * Gives the floors of dynamic-mode units: the algorithm file's
 * `floorForAdUnit(adUnitKey, adUnitsEcpmMap, history)` over the configuration's map and this session's
 * history of its ad type.
 */
class TTPDynamicModeCoordinator(
    context: Context,
    private val configuration: TTPFloorAdjustedConfiguration,
    private val collector: TTPAdHistoryCollector
) {
    /**
     * Holds its own script instance, but runs on the executor shared by all scripts.
     */
    private val script = TTPAlgorithmScript(context, configuration.algorithmPath)

    /** Hands the unit's floor to [callback] on the main looper; null when the algorithm gives none. */
    fun getFloorForAdUnit(adUnitKey: String, callback: (Double?) -> Unit) {
        // Any numeric result is converted, so 3 becomes 3.0. A string, object or undefined result
        // gives null, the same as no floor.
        script.call("floorForAdUnit", {
            listOf(adUnitKey, configuration.adUnitsEcpmMap, collector.getHistory(configuration.adType))
        }) { callback((it as? Number)?.toDouble()) }
    }
}
