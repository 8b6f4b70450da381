/*
 * Named event of type TRACE that draws sequence numbers from its own counter, so trace numbers run
 * apart from LOG and the other types while serialization stays the base one.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TraceEvent extends LogBaseEvent {
    public static final Event.Type type = Event.Type.TRACE;
    public static final AtomicInteger atomicIntegerTrace = new AtomicInteger();
    
    @Override
    public AtomicInteger getAtomicInteger() {
        return atomicIntegerTrace;
    }
    
    /**
     * Protected, so instances are created only from within the package or from subclasses.
     */
    protected TraceEvent(final TrackingServiceContext context, final String eventName,
            final Map<String, String> eventParams, final Map<String, String> extra) {
        super(type, context, eventName, eventParams, extra);
    }
}
