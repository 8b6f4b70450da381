/*
 * Abstract base for every tracked event. The constructor snapshots time, session, identifier and
 * device data from the context. Subclasses supply their payload through toJsonObject, and
 * serialize merges that payload with the common fields into UTF-8 JSON bytes. Sequence numbers
 * come from a counter that getAtomicInteger returns and subclasses may replace, giving TRACE and
 * ANONYMOUS separate counters.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;
import com.linecorp.trackingservice.android.model.DeviceInfo;
import com.linecorp.trackingservice.android.model.IdentifierInfo;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Event {
    public static final Charset CHARSET = Charset.forName("utf-8");
    /**
     * Counter used by every subclass that does not override getAtomicInteger. It starts at 0, so
     * the first number issued is 1.
     */
    public static final AtomicInteger atomicInteger = new AtomicInteger();
    
    public final Type type;
    public final long timestamp;
    public final long startTime;
    public final long sessionTime;
    public final IdentifierInfo identifierInfo;
    public final DeviceInfo deviceInfo;
    /**
     * -1 means no sequence has been assigned yet.
     */
    public int sequence;

    public Event(final Type type, final TrackingServiceContext context) {
        this.type = type;
        this.timestamp = System.currentTimeMillis();
        // Falls back to this event's own timestamp when the context has no positive start time.
        this.startTime = context.startTime > 0 ? context.startTime : this.timestamp;
        this.sessionTime = context.sessionTime;
        this.identifierInfo = context.identifierInfo;
        this.deviceInfo = context.deviceInfo;
        this.sequence = -1;
    }
    
    public AtomicInteger getAtomicInteger() {
        return atomicInteger;
    }
    
    /**
     * If the counter is at 5, the first call sets sequence to 6 and later calls reuse 6. On a
     * JSONException, any number taken is given back and null is returned.
     */
    public synchronized byte[] serialize() {
        boolean needDecrementAndGet = false;
        
        try {
            final JSONObject jsonObj = toJsonObject();
            jsonObj.put("type", this.type.code);
            jsonObj.put("timestamp", this.timestamp);
            jsonObj.put("startTime", this.startTime);
            jsonObj.put("sessionTime", this.sessionTime);
            // Version info is merged into the identifier map, and on a shared key putAll lets the
            // version value win. These keys can also overwrite payload keys of the same name.
            final Map<String, String> map = this.identifierInfo.getIdentifierInfo();
            map.putAll(deviceInfo.getVersionInfo());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                jsonObj.put(entry.getKey(), entry.getValue());
            }
            
            // Taken after the other fields are written, so failures before this point consume no
            // number.
            if (this.sequence < 0) {
                this.sequence = getAtomicInteger().incrementAndGet();
                needDecrementAndGet = true;
            }
            jsonObj.put("seq", this.sequence);
            
            return jsonObj.toString().getBytes(CHARSET);
        } catch (JSONException e) {
        }

        // give the sequence number back if serialization failed after taking one
        if (needDecrementAndGet) {
            getAtomicInteger().decrementAndGet();
        }
        
        return null;
    }

    public abstract JSONObject toJsonObject() throws JSONException;
    
    /**
     * Returns false only for START, PAUSE and any type not listed.
     */
    public boolean isImmediately() {
        switch (this.type) {
        case RESUME:
        case ACTIVITY:
        case CHANGE_USER:
        case LOG:
        case TRACE:
        case ANONYMOUS:
            return true;
        case START:
        case PAUSE:
        default:
            return false;
        }
    }
    
    /**
     * Each code is the one-letter value written into the "type" JSON field.
     */
    public enum Type {
        START("S"),
        RESUME("R"),
        PAUSE("P"),
        ACTIVITY("A"),
        CHANGE_USER("C"),
        LOG("L"),
        TRACE("T"),
        ANONYMOUS("X");
        
        public final String code;
        Type(String code) {
            this.code = code;
        }
    }
}
