/*
 * Event of type ACTIVITY whose payload is a single "activity" field holding the normalized
 * activity name, added to the common fields that Event.serialize writes.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEvent extends Event {
    public static final Event.Type type = Event.Type.ACTIVITY;
    
    public final String activity;
    
    public ActivityEvent(final TrackingServiceContext context, final String activity) {
        super(type, context);
        // Lowercasing with Locale.ENGLISH makes the result independent of the device locale. A
        // null activity throws here.
        this.activity = activity.trim().toLowerCase(Locale.ENGLISH);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObj = new JSONObject();
        
        jsonObj.put("activity", this.activity);
        
        return jsonObj;
    }
}
