/*
 * Keeps one in-memory list of events shared by all agents and mirrors it into a JSON array file.
 * Each event is a JSON object with agent, name, params and, once marked, ended keys. The list is
 * filled once in the constructor, appended to by store, drained per agent by take, and written out
 * by take and by the onStop delegate. After construction, every access to the list runs under the
 * instance lock, including the delegate's.
 */
package com.caltavia.ttplugins.analytics;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the events of agents in store mode. When the app stops, the held events are marked as of
 * an ended session and written to <cacheDir>/ttpsdk/events.json, which the next start reads back.
 */
public class EventStorage {
    static final String KEY_AGENT = "agent", KEY_NAME = "name", KEY_PARAMS = "params", KEY_ENDED = "ended";
    private final TTPFileUtils mFileUtils = new TTPFileUtils();
    private final String mFile;
    private final List<JSONObject> mEvents = new ArrayList<>();
    private final AppLifeCycleOptionalListener mDelegate = new AppLifeCycleOptionalListener() {
        @Override
        public void onStop() {
            synchronized (EventStorage.this) {
                for (JSONObject e : mEvents) putQuietly(e, KEY_ENDED, true);
                save();
            }
        }
    };

    public EventStorage(TTPAppInfo appInfo) {
        mFile = appInfo.getCacheDir() + "/ttpsdk/events.json";
        // A missing file reads as an empty array. An unreadable one is logged, keeping whatever
        // entries were read before the bad one.
        String saved = mFileUtils.getStringFromFile(mFile);
        try {
            JSONArray arr = new JSONArray(saved != null ? saved : "[]");
            for (int i = 0; i < arr.length(); i++) mEvents.add(arr.getJSONObject(i));
        } catch (JSONException e) {
            Log.w("EventStorage", "stored events unreadable: " + e.getMessage());
        }
    }

    public AppLifeCycleOptionalListener getDelegate() {
        return mDelegate;
    }

    synchronized void store(String agent, String name, JSONObject params) {
        JSONObject e = new JSONObject();
        putQuietly(e, KEY_AGENT, agent);
        putQuietly(e, KEY_NAME, name);
        putQuietly(e, KEY_PARAMS, params);
        mEvents.add(e);
    }

    /** Removes and returns the events held for the agent. */
    synchronized JSONObject[] take(String agent) {
        List<JSONObject> taken = new ArrayList<>();
        for (JSONObject e : mEvents)
            if (agent.equals(e.optString(KEY_AGENT))) taken.add(e);
        mEvents.removeAll(taken);
        // Saving right away means a start after a kill does not read back events that were already
        // taken.
        save();
        return taken.toArray(new JSONObject[0]);
    }

    private void save() {
        // Creates the folder first, using everything before the last slash of the path.
        mFileUtils.makeDir(mFile.substring(0, mFile.lastIndexOf('/')));
        mFileUtils.saveStringToFile(mFile, new JSONArray(mEvents).toString());
    }

    private static void putQuietly(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
