/*
 * Process-wide singleton that appends timed events to a newline-delimited JSON file and reads them
 * back filtered by time. init must run first: it sets the file from the activity's files
 * directory, and both other methods use that file with no null check. All methods are synchronized
 * on the one instance, so a read never sees a half-written line from this object.
 */
package com.caltavia.ttplugins.core.common;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

/**
 * The events log file (ttpEvents.log in the app's files): one JSON line an event with its name, params and time
 * (epoch milliseconds: now plus the delay's "seconds").
 */
public class TTPEventsFileHandler {
    private static final String TAG = "TTPEventsFileHandler";
    private static final TTPEventsFileHandler sInstance = new TTPEventsFileHandler();
    private File mFile;

    public static TTPEventsFileHandler getInstance() {
        return sInstance;
    }

    public synchronized void init(TTPServiceManager.ServiceMap serviceMap) {
        TTPAppInfo appInfo = serviceMap.getService(TTPAppInfo.class);
        mFile = new File(appInfo.getActivity().getFilesDir(), "ttpEvents.log");
    }

    /** A JSON array of the logged events whose time is within [start, end] (epoch milliseconds, as text). */
    public synchronized String getEventsFromLogFile(String filterStartTime, String filterEndTime) {
        JSONArray events = new JSONArray();
        try {
            // Bounds are inclusive; a bound that is not a number lands in the catch and the result
            // is "[]".
            long start = Long.parseLong(filterStartTime), end = Long.parseLong(filterEndTime);
            if (mFile.exists())
                for (String line : Files.readAllLines(mFile.toPath(), StandardCharsets.UTF_8)) {
                    // A line that fails to parse ends the loop; events matched before it are still
                    // returned.
                    JSONObject event = new JSONObject(line);
                    long time = event.getLong("time");
                    if (time >= start && time <= end) events.put(event);
                }
        } catch (IOException | JSONException | NumberFormatException e) {
            Log.e(TAG, "getEventsFromLogFile: " + e);
        }
        return events.toString();
    }

    public synchronized void writeEvent(String eventName, String params, JSONObject delay) {
        // A missing "seconds" counts as 0; e.g. now = 1,000,000 ms with {"seconds":5} stores time
        // 1,005,000. delay itself must not be null.
        long time = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delay.optLong("seconds"));
        try {
            String line = new JSONObject().put("name", eventName).put("params", params).put("time", time) + "\n";
            Files.write(mFile.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "writeEvent: " + e);
        }
    }
}
