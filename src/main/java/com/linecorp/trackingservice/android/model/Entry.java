/*
 * Wraps one stored JSON record string with its timestamp and database row id, and turns batches of
 * records into a JSONArray for upload. The create factories reject null, empty or oversized input
 * by returning null rather than throwing. toJSONArray parses each record, skips those already
 * flagged dirty, and flags those that fail to parse or parse to an empty object.
 */
package com.linecorp.trackingservice.android.model;

import com.linecorp.trackingservice.android.util.Log;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Entry {

    public static final String TAG = "TrackingService." + Entry.class.getSimpleName();

    public static final Charset CHARSET = Charset.forName("utf-8");

    public final String data;

    public final long timestamp;

    /**
     * -1 from create(byte[]) means not yet stored; isInserted treats any value below zero that
     * way.
     */
    public volatile long entryId;

    /**
     * Set by toJSONArray when data is not a usable JSON object; dirty entries are left out of
     * every later batch.
     */
    public volatile boolean dirty = false;

    public Entry(long timestamp, String data, long entryId) {
        this.entryId = entryId;

        this.data = data;

        this.timestamp = timestamp;
    }

    public String jsonString() {
        return data;
    }

    public boolean isInserted() {
        return (entryId > -1);
    }

    public boolean isDirty() {
        return dirty;
    }

    public static JSONArray toJSONArray(List<Entry> entryList) {
        JSONArray entryJson = new JSONArray();

        for (Entry entry : entryList) {
            if (entry.dirty) {
                continue;
            }

            String jsonString = entry.jsonString();

            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // An empty object {} counts as invalid and is marked dirty instead of being sent.
                if (jsonObject.length() > 0) {
                    entryJson.put(jsonObject);
                } else {
                    entry.dirty = true;
                    Log.e(TAG, "entry object is invalid.");
                }
            } catch (Exception e) {
                entry.dirty = true;
                Log.w(TAG, "invalid bytes of event received. ignore it.", e);
            }
        }

        Log.d(TAG, "toJSONArray : " + entryJson.length());
        return entryJson;
    }

    public static Entry create(byte[] bytes)
    {
        if (bytes == null) {
            Log.d(TAG, "bytes is null.");
            return null;
        }

        // The cap is 100 * 1024 = 102400 bytes; the delegate applies the same number to the
        // decoded char count.
        if (bytes.length > 100 * 1024) {
            Log.d(TAG, "bytes is too long.");
            return null;
        }

        // The creation time becomes the timestamp, and entryId -1 marks the record as not yet
        // inserted.
        return create(System.currentTimeMillis(), new String(bytes, CHARSET), -1);
    }

    public static Entry create(long timestamp, String data, long entryId)
    {
        if (data == null || data.isEmpty()) {
            Log.d(TAG, "data is empty.");
            return null;
        }

        if (data.length() > 100 * 1024) {
            Log.d(TAG, "bytes is too long.");
            return null;
        }

        return new Entry(timestamp, data, entryId);
    }
}
