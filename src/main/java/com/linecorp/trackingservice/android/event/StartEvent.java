/*
 * Event of type START whose payload is the map from deviceInfo.getDeviceInfo; isImmediately
 * returns false for it.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import org.json.JSONException;
import org.json.JSONObject;

public class StartEvent extends Event {
    
    public static final Event.Type type = Event.Type.START;
    
    public StartEvent(final TrackingServiceContext context) {
        super(type, context);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject(deviceInfo.getDeviceInfo());
    }
}
