/*
 * Wraps one feature's remote-config JSON, splitting it into a metadata object and a flat parameter
 * map that callers query by key. The constructor flattens the input once, and later calls only
 * read the map, while metadata supplies the MD5 value and the sticky flag.
 */
package com.privotec.ttplugins.analyticsagents.firebase.models

import android.util.Log

import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager

import org.json.JSONObject

class FeatureConfig(newConfig: JSONObject, val featureName: String) {

    var metadata: JSONObject? = null
        private set

    private var data: JSONObject? = null

    init {
        setConfig(newConfig)
    }

    /**
     * Parameters start from the "parameters" object, or an empty one when it is absent. Every
     * other top-level key except metadata is then added, so a top-level key overrides a same-named
     * entry in parameters.
     */
    private fun setConfig(newConfig: JSONObject) {
        Log.d(TAG, "setConfig: featureName: $featureName")
        metadata = newConfig.optJSONObject(CONFIG_KEY_META_DATA)
        data = newConfig.optJSONObject(PARAMETERS_KEY)
        if (data == null) {
            data = JSONObject()
        }
        newConfig.keys().forEach { key ->
            if (key != CONFIG_KEY_META_DATA && key != PARAMETERS_KEY) {
                runCatching {
                    data?.put(key, newConfig.opt(key))
                }
            }
        }
    }

    fun contains(key: String?): Boolean {
        return data?.has(key) == true
    }

    fun get(key: String): Any? {
        return data?.opt(key)
    }

    fun getJSON(): JSONObject? {
        return data
    }

    fun getKeys(): List<String> {
        return data?.keys()?.asSequence()?.toList() ?: ArrayList()
    }

    /**
     * Returns null only when there is no metadata; when metadata exists but has no MD5 entry,
     * optString yields an empty string.
     */
    fun getMD5Metadata(): String? {
        return metadata?.optString(FilesConfigDownloader.FILE_MD5)
    }

    fun isSticky(): Boolean {
        return if (metadata?.has(RemoteConfigDataManager.CONFIG_KEY_STICKY) == true) {
            metadata?.optBoolean(RemoteConfigDataManager.CONFIG_KEY_STICKY) == true
        } else {
            false
        }
    }

    companion object {
        val TAG = "FeatureConfig"
        val CONFIG_KEY_META_DATA = "metadata"
        const val PARAMETERS_KEY = "parameters"
    }
}
