package com.caltavia.ttplugins.crashtool;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.CrashTool;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

/** Test module in the crash tool's slot: loaded by class name, it waits for setup's end. */
public class TTPCrashToolImpl implements CrashTool {
    public static CountDownLatch setupComplete = new CountDownLatch(1);

    TTPCrashToolImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject config) {
        ((TTPServiceManager) serviceMap.getService(TTPServiceManager.class))
                .addSetupListener(map -> setupComplete.countDown());
    }
}
