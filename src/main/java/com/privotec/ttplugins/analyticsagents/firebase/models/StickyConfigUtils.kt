package com.privotec.ttplugins.analyticsagents.firebase.models

import android.util.Log

import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage

import org.json.JSONObject

/**
 * A helper class for managing sticky configs.
 */
object StickyConfigUtils {
    private const val TAG = "StickyConfigUtils"
    private const val ACTIVE_CLOK_EXPERIMENTS = "active_clok_experiments"
    private const val STICKY_FEATURES_JSON_KEY = "sticky_features_json"

    private fun getStickyForFeature(feature: JSONObject): Boolean {
        val featureMetadata = feature.optJSONObject(FeatureConfig.CONFIG_KEY_META_DATA)
        // A feature without metadata, or without a true sticky flag, is not sticky.
        return featureMetadata?.optBoolean(RemoteConfigDataManager.CONFIG_KEY_STICKY) == true
    }

    private fun getIdForFeature(feature: JSONObject?): String? {
        val featureMetadata = feature?.optJSONObject(FeatureConfig.CONFIG_KEY_META_DATA)
        // optString returns "" rather than null when metadata exists but has no id; no id counts
        // as null, so it never matches the empty entry of an empty active list.
        return featureMetadata?.optString("experiment_id")?.takeIf { it.isNotEmpty() }
    }

    /**
     * Only game, clik and files-prefixed keys take part in stickiness; all other keys pass
     * through.
     */
    private fun isFeature(key: String): Boolean {
        return key in listOf(
            RemoteConfigDataManager.CONFIG_KEY_GAME,
            RemoteConfigDataManager.CONFIG_KEY_CLIK
        ) || key.startsWith(RemoteConfigDataManager.CONFIG_KEY_FILES)
    }

    /**
     * Missing or unparsable saved data yields an empty object, so every feature is treated as
     * having no saved sticky copy.
     */
    private fun getSavedStickyConfig(localStorage: TTPLocalStorage): JSONObject {
        var json = JSONObject()
        val saved = localStorage.getString(STICKY_FEATURES_JSON_KEY)
        saved?.let {
            runCatching {
                json = JSONObject(it)
            }
        }
        return json
    }

    /**
     * Prepare data for the new config.
     * This method will return new config JSON where saved and not active sticky features are replaced with new features.
     * This method will also save sticky config.
     */
    fun getAndHandleStickyData(newConfig: JSONObject, localStorage: TTPLocalStorage): JSONObject {
        Log.d(TAG, "getAndHandleStickyData: newConfig: $newConfig")

        // init stickyToSave
        val stickyToSave = JSONObject()

        // init result
        val result = JSONObject()

        // get saved sticky config from local storage
        val savedStickyConfig = getSavedStickyConfig(localStorage)
        Log.d(TAG, "getAndHandleStickyData: saved sticky features: $savedStickyConfig")

        // get active CLOK experiments from config
        val clokExperimentIds = newConfig.optString(ACTIVE_CLOK_EXPERIMENTS).split(";")

        // get game parameters from config, it used to exclude it from adding to the result
        val gameParameters =
            newConfig.optJSONObject(RemoteConfigDataManager.CONFIG_KEY_GAME)?.optJSONObject(
                FeatureConfig.PARAMETERS_KEY
            )

        // for each key in newConfig:
        for (confKey in newConfig.keys()) {
            if (isFeature(confKey)) {
                Log.d(TAG, "getAndHandleStickyData: $confKey is a feature")
                val newFeature = newConfig.optJSONObject(confKey)
                newFeature?.let {
                    val savedFeature = savedStickyConfig.optJSONObject(confKey)
                    val savedFeatureId = getIdForFeature(savedFeature)
                    // check if saved sticky feature exists and is still active
                    // it is considered active if its experiment id is among the active CLOK experiments
                    if (savedFeature != null && savedFeatureId != null && savedFeatureId in clokExperimentIds) {
                        Log.d(
                            TAG,
                            "getAndHandleStickyData: saved sticky $confKey is still active, using and saving saved sticky $confKey"
                        )
                        // if yes - save it and add saved sticky feature to the result
                        runCatching {
                            stickyToSave.put(confKey, savedFeature)
                            result.put(confKey, savedFeature)
                        }
                    } else {
                        // if no, use newConfig feature and maybe save it if it is sticky
                        Log.d(
                            TAG,
                            "getAndHandleStickyData: saved sticky $confKey not found or is not active, using new $confKey feature"
                        )
                        if (getStickyForFeature(it)) {
                            Log.d(
                                TAG,
                                "getAndHandleStickyData: new $confKey feature is marked as sticky, saving new $confKey feature"
                            )
                            stickyToSave.put(confKey, it)
                        }
                        result.put(confKey, it)
                    }
                }
            } else {
                Log.d(TAG, "getAndHandleStickyData: $confKey is not a feature")
                // Top-level keys that duplicate game parameters are left out of the result here.
                if (gameParameters?.has(confKey) == true) {
                    // if it's a game parameter, it is ignored here
                    Log.d(
                        TAG,
                        "getAndHandleStickyData: $confKey is not a feature but it is a parameter that we need to ignore."
                    )
                } else {
                    // if not, add it to result from newConfig as is
                    runCatching {
                        result.put(confKey, newConfig.get(confKey))
                    }
                }
            }
        }

        // for each saved feature that doesn't exist in the newConfig
        for (ssFeature in savedStickyConfig.keys()) {
            if (!result.has(ssFeature)) {
                Log.d(
                    TAG,
                    "getAndHandleStickyData: saved feature $ssFeature found, but doesn't exist in new config, will use saved feature"
                )
                runCatching {
                    // add it to result and sticky to save
                    result.put(ssFeature, savedStickyConfig.opt(ssFeature))
                    stickyToSave.put(ssFeature, savedStickyConfig.opt(ssFeature))
                }
            }
        }

        // save sticky config
        localStorage.setString(STICKY_FEATURES_JSON_KEY, stickyToSave.toString())

        // return result
        return result
    }
}
