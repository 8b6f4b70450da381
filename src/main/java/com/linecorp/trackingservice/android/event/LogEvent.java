/*
 * Named event of type LOG. It uses the shared base counter and the payload from LogBaseEvent, with
 * no overrides.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import java.util.Map;

public class LogEvent extends LogBaseEvent {
    public LogEvent(final TrackingServiceContext context, final String eventName,
            final Map<String, String> eventParams, final Map<String, String> extra) {
        super(type, context, eventName, eventParams, extra);
    }
    
    public static final Event.Type type = Event.Type.LOG;
}
