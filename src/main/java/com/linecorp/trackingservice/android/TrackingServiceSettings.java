/*
 * Parses a JSON settings string into range-limited values: a timestamp, a flush size, interval and
 * enabled flag from "flush", and three string sets from "excludes". A missing or unparsable part
 * falls back to its default instead of throwing. The no-arg constructor therefore yields size 1,
 * interval 0, enabled true, timestamp 0 and empty sets.
 */
package com.linecorp.trackingservice.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingServiceSettings {
    public final long timestamp;
    public final int flushSize;
    public final int flushIntervalSec;
    public final boolean flushEnabled;

    public final Set<String> excludeLog;
    public final Set<String> excludeTrace;
    public final Set<String> excludeX;

    public TrackingServiceSettings() {
        this(null);
    }

    public TrackingServiceSettings(String jsonString) {
        JSONObject settings;

        try {
            // Null or malformed text throws here and is replaced by an empty object, so every
            // field takes its default.
            settings = new JSONObject(jsonString);
        }
        catch (Exception ignored) {
            settings = new JSONObject();
        }

        this.timestamp = settings.optLong("timestamp", 0);

        JSONObject flushObject = settings.optJSONObject("flush");
        if(flushObject == null) {
            flushObject = new JSONObject();
        }

        // Size is clamped to 1..200, e.g. 0 gives 1, 500 gives 200, and an absent value gives 1.
        this.flushSize = Math.min(200, Math.max(1, flushObject.optInt("size", 1)));
        // Interval is clamped to 0..86400 seconds, e.g. -5 gives 0 and 100000 gives 86400.
        this.flushIntervalSec = Math.min(24 * 3600, Math.max(0, flushObject.optInt("interval", 0)));
        this.flushEnabled = flushObject.optBoolean("enabled", true);

        JSONObject excludeObject = settings.optJSONObject("excludes");
        if(excludeObject == null) {
            excludeObject = new JSONObject();
        }

        // A missing or non-array value becomes an empty set.
        this.excludeLog = toSet(excludeObject.optJSONArray("log"));
        this.excludeTrace = toSet(excludeObject.optJSONArray("trace"));
        this.excludeX = toSet(excludeObject.optJSONArray("x"));
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getFlushSize() {
        return flushSize;
    }

    public int getFlushIntervalSec() {
        return flushIntervalSec;
    }

    public Boolean isFlushEnabled() {
        return flushEnabled;
    }

    public Set<String> getExcludeLog() {
        return excludeLog;
    }

    public Set<String> getExcludeTrace() {
        return excludeTrace;
    }

    public Set<String> getExcludeX() {
        return excludeX;
    }

    @Override
    public String toString() {
        return String.format(
                Locale.ENGLISH,
                "TrackingServiceSettings={ timestamp=%d size=%d, interval=%d, enabled=%s, excludes={log=%s, trace=%s, x=%s}}",
                this.timestamp,
                this.flushSize,
                this.flushIntervalSec,
                Boolean.toString(this.flushEnabled),
                excludeLog.toString(),
                excludeTrace.toString(),
                excludeX.toString());
    }

    /**
     * Each element is read with optString and duplicates collapse into one entry; the result is
     * unmodifiable, and a null array or any exception yields an empty set.
     */
    public final Set<String> toSet(JSONArray array) {
        try {
            if(array != null) {
                List<String> list = new ArrayList<>();
                for (int i = 0; i < array.length(); ++i) {
                    list.add(array.optString(i));
                }
                return Collections.unmodifiableSet(new HashSet<>(list));
            }
        }
        catch (Exception ignored) {
        }
        return Collections.emptySet();
    }
}
