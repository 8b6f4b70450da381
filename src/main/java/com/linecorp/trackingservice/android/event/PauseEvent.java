/*
 * Event of type PAUSE with an empty payload; isImmediately returns false for it, unlike RESUME.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import org.json.JSONException;
import org.json.JSONObject;

public class PauseEvent extends Event {
    
    public static final Event.Type type = Event.Type.PAUSE;
    
    public PauseEvent(final TrackingServiceContext context) {
        super(type, context);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject();
    }
}
