package com.caltavia.ttplugins.core.cpe;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.CpeEventManager;

/** CPE level events; keeping and reporting the level are not written yet. */
public class TTPCpeEventManager implements CpeEventManager {
    public TTPCpeEventManager(TTPServiceManager.ServiceMap serviceMap) {
    }

    @Override
    public void setLevel(int level) {
        Log.d("TTPCpeEventManager", "setLevel " + level);
    }
}
