/*
 * Named log event whose serialize override differs from the base one. It writes a sessionId field
 * and the platform name, omits sessionTime and the identifier map, and numbers itself from its own
 * counter, so anonymous sequences run apart from every other type.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousEvent extends LogBaseEvent {
    public static final Event.Type type = Event.Type.ANONYMOUS;
    public static final AtomicInteger atomicIntegerAnonymous = new AtomicInteger();
    /**
     * Assigned after construction. If it is still null, JSONObject.put removes the key, so no
     * "sessionId" field appears.
     */
    public String sessionId;
    
    @Override
    public AtomicInteger getAtomicInteger() {
        return atomicIntegerAnonymous;
    }
    
    /**
     * Synchronized so that concurrent calls on one event cannot take two numbers. The sequence is
     * set on the first successful call and reused afterwards.
     */
    @Override
    public synchronized byte[] serialize() {
        boolean needDecrementAndGet = false;
        
        try {
            final JSONObject jsonObj = toJsonObject();
            jsonObj.put("type", type.code);
            jsonObj.put("timestamp", timestamp);
            jsonObj.put("startTime", startTime);
            jsonObj.put("sessionId", sessionId);

            // Only the version info is merged; identifier fields are left out for this event type.
            for (Map.Entry<String, String> entry : deviceInfo.getVersionInfo().entrySet()) {
                jsonObj.put(entry.getKey(), entry.getValue());
            }
            
            if (sequence < 0) {
                sequence = getAtomicInteger().incrementAndGet();
                needDecrementAndGet = true;
            }
            jsonObj.put("seq", sequence);
            jsonObj.put("pName", deviceInfo.platformName);
            
            return jsonObj.toString().getBytes(CHARSET);
        } catch (JSONException e) {
        }

        // give the sequence number back if serialization failed after taking one
        if (needDecrementAndGet) {
            getAtomicInteger().decrementAndGet();
        }
        
        return null;
    }
    
    /**
     * Protected, so instances come from within the package or from subclasses.
     */
    protected AnonymousEvent(final TrackingServiceContext context, final String eventName,
            final Map<String, String> eventParams, final Map<String, String> extra) {
        super(type, context, eventName, eventParams, extra);
    }
}
