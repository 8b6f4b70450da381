/*
 * Event of type CHANGE_USER with an empty payload, so its serialized form holds only the common
 * fields that Event.serialize adds.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUserEvent extends Event {
    
    public static final Event.Type type = Event.Type.CHANGE_USER;
    
    public ChangeUserEvent(final TrackingServiceContext context) {
        super(type, context);
    }
    
    @Override
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject();
    }
}
