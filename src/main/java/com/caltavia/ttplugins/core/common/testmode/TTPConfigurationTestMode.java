/*
 * Loads configuration from test assets first, falling back to the normal configuration reading.
 */
package com.caltavia.ttplugins.core.common.testmode;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;

import org.json.JSONObject;

/** Test-mode configs: "<name>_test.json" from the assets when the app has it, else "<name>.json". */
public class TTPConfigurationTestMode extends TTPConfiguration {
    public TTPConfigurationTestMode(TTPAppInfo appInfo) {
        super(appInfo);
    }

    @Override
    protected JSONObject readConfig(String name) {
        // A null from readAsset counts as absent, and the name is then read the ordinary way
        // through the superclass.
        JSONObject test = readAsset(name + "_test.json");
        return test != null ? test : super.readConfig(name);
    }
}
