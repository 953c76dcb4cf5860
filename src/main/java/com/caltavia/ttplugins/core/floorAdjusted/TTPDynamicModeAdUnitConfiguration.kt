/*
 * Pairs a mutable list of floor ad units with one nullable no-floor unit.
 */
package com.caltavia.ttplugins.core.floorAdjusted

data class TTPDynamicModeAdUnitConfiguration(
    val floorAdUnits : MutableList<String>,
    val noFloorAdUnit : String?
)
