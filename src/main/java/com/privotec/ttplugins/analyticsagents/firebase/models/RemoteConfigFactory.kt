/*
 * Builds FeatureConfig objects from one remote-config JSON: a clik config, a game config, one
 * config per file-prefixed key once its files download, and a misc config holding the remaining
 * keys. createMiscConfig takes the clik and game configs to exclude their keys, so those are built
 * first.
 */
package com.privotec.ttplugins.analyticsagents.firebase.models

import android.content.Context
import android.util.Log

import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory

import org.json.JSONObject

object RemoteConfigFactory {

    val TAG = "RemoteConfigFactory"

    suspend fun createFileConfigs(
        newConfig: JSONObject,
        context: Context,
        localStorage: TTPLocalStorage,
        httpConnectorFactory: TTPHttpConnectorFactory
    ): List<FeatureConfig> {
        Log.d(TAG, "createFileConfigs:")
        val fileConfigs = ArrayList<FeatureConfig>()
        // A key with the files prefix is used only if its value is an object and its download
        // succeeds; any other case is skipped. The list can therefore hold fewer entries than
        // there are file keys.
        for (key in newConfig.keys()) {
            if (key.startsWith(RemoteConfigDataManager.CONFIG_KEY_FILES)) {
                newConfig.optJSONObject(key)?.let { configFilesJSON ->
                    FilesConfigDownloader.downloadFeatureFiles(configFilesJSON, context, localStorage, httpConnectorFactory)
                        .onSuccess {
                            // The feature name is the key with every occurrence of the files
                            // prefix removed, not only the leading one.
                            val featureName = key.replace(RemoteConfigDataManager.CONFIG_KEY_FILES, "")
                            fileConfigs.add(FeatureConfig(it, featureName))
                        }
                }
            }
        }
        return fileConfigs
    }

    fun createClikConfig(config: JSONObject): FeatureConfig {
        Log.d(TAG, "createClikConfig:")
        // A missing key yields a config with no parameters; a present key whose value is not an
        // object makes getJSONObject throw.
        val clikConfigJSON =
                if (config.has(RemoteConfigDataManager.CONFIG_KEY_CLIK)) config.getJSONObject(RemoteConfigDataManager.CONFIG_KEY_CLIK) else JSONObject()
        return FeatureConfig(clikConfigJSON, featureName = RemoteConfigDataManager.CONFIG_KEY_CLIK)
    }

    fun createGameConfig(config: JSONObject): FeatureConfig {
        val gameConfigJSON =
            if (config.has(RemoteConfigDataManager.CONFIG_KEY_GAME)) config.getJSONObject(RemoteConfigDataManager.CONFIG_KEY_GAME) else JSONObject()
        return FeatureConfig(gameConfigJSON, featureName = RemoteConfigDataManager.CONFIG_KEY_GAME)
    }

    fun createMiscConfig(config: JSONObject, clikConfig: FeatureConfig?, gameConfig: FeatureConfig?): FeatureConfig {
        Log.d(TAG, "createMiscConfig:")
        val filteredParams = JSONObject()
        // A key goes into misc only if it is not a parameter of the clik or game config, not one
        // of their own keys and not file-prefixed. A null config excludes nothing.
        for (key in config.keys()) {
            // We store misc config params only if it's not on clik config, game config, and it's not a file config key
            if ((clikConfig == null || !clikConfig.contains(key)) &&
                (gameConfig == null || !gameConfig.contains(key)) &&
                key != RemoteConfigDataManager.CONFIG_KEY_GAME && key != RemoteConfigDataManager.CONFIG_KEY_CLIK) {
                if(!key.startsWith(RemoteConfigDataManager.CONFIG_KEY_FILES)) {
                    filteredParams.put(key, config.get(key))
                }
            }
        }
        return FeatureConfig(filteredParams, featureName = "configMisc")
    }
}
