package com.caltavia.ttplugins.core.floorAdjusted

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONObject

/**
 * Open class with open properties so subclasses can override them; adUnitsEcpmMap is an untyped
 * JSONObject keyed by ad unit ID.
 */
open class TTPFloorAdjustedConfiguration(

    open val algorithmPath: String,
    open val adUnitsEcpmMap: JSONObject, // Map of AdUnit ID to eCPM
    open val adType: TTPAdType
) {
}
