/*
 * Base for named events: stores a normalized event name and two optional string maps, and writes
 * them as the payload for Event.serialize.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LogBaseEvent extends Event {
    public final String eventName;
    public final Map<String, String> eventParams;
    public final Map<String, String> extra;

    public LogBaseEvent(final Event.Type type, final TrackingServiceContext context,
            final String eventName, final Map<String, String> eventParams,
            final Map<String, String> extra) {
        super(type, context);
        // A null name becomes "", and any other name is trimmed and lowercased, so " Purchase "
        // becomes "purchase".
        this.eventName = eventName == null ? "" : eventName.trim().toLowerCase(Locale.ENGLISH);
        this.eventParams = eventParams;
        this.extra = extra;
    }
    
    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObj = new JSONObject();
        
        jsonObj.put("eventName", this.eventName);
        // A null or empty map is left out entirely rather than written as an empty object.
        if (this.eventParams != null && !this.eventParams.isEmpty()) {
            jsonObj.put("eventParams", new JSONObject(this.eventParams));
        }
        if (this.extra != null && !this.extra.isEmpty()) {
            jsonObj.put("extra", new JSONObject(this.extra));
        }
        
        return jsonObj;
    }
}
