/*
 * Records the game's CPE level in local storage under KEY_LEVEL and, when an Analytics service is
 * registered, logs it as a "cpe_level" event with the level as its only parameter. Services come
 * from the ServiceMap passed in at construction, so both lookups happen at call time.
 */
package com.caltavia.ttplugins.core.cpe;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.CpeEventManager;

import org.json.JSONException;
import org.json.JSONObject;

/** CPE level events: the level the game reached is kept and reported to analytics when that module is present. */
public class TTPCpeEventManager implements CpeEventManager {
    private static final String TAG = "TTPCpeEventManager";
    /**
     * Public, so other code can read the stored level back under the same key; the value is stored
     * as a long.
     */
    public static final String KEY_LEVEL = "ttpCpeLevel";
    private final TTPServiceManager.ServiceMap mServiceMap;

    public TTPCpeEventManager(TTPServiceManager.ServiceMap serviceMap) {
        mServiceMap = serviceMap;
    }

    @Override
    public void setLevel(int level) {
        Log.d(TAG, "setLevel " + level);
        ((TTPLocalStorage) mServiceMap.getService(TTPLocalStorage.class)).setLong(KEY_LEVEL, level);
        // Analytics is an optional module loaded after the core services, so it is looked up at each call.
        Analytics analytics = mServiceMap.getService(Analytics.class);
        // The level is already stored at this point, so a missing analytics module only skips the
        // event.
        if (analytics == null) return;
        try {
            // The final false is the sendTTId argument of the four-argument logEvent.
            analytics.logEvent(2L, "cpe_level", new JSONObject().put("level", level), false);
        } catch (JSONException e) {
            // Only the event is lost on failure; the stored level stays.
            Log.e(TAG, "setLevel: " + e.getMessage());
        }
    }
}
