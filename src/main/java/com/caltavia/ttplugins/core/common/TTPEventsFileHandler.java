package com.caltavia.ttplugins.core.common;

import com.caltavia.ttplugins.core.TTPServiceManager;

import org.json.JSONObject;

/** The events log file; writing and reading it are not written yet (nothing is logged to it). */
public class TTPEventsFileHandler {
    private static final TTPEventsFileHandler sInstance = new TTPEventsFileHandler();
    private TTPServiceManager.ServiceMap mServiceMap;

    public static TTPEventsFileHandler getInstance() {
        return sInstance;
    }

    public void init(TTPServiceManager.ServiceMap serviceMap) {
        mServiceMap = serviceMap;
    }

    /** The logged events in the time window; none are logged yet, so none. */
    public String getEventsFromLogFile(String filterStartTime, String filterEndTime) {
        return "";
    }

    public void writeEvent(String eventName, String params, JSONObject delay) {
    }
}
