package com.linecorp.trackingservice.android;

import com.linecorp.trackingservice.android.model.DeviceInfo;
import com.linecorp.trackingservice.android.model.IdentifierInfo;
import com.linecorp.trackingservice.android.util.DeviceUtils;
import com.linecorp.trackingservice.android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * TrackingServiceContext
 *
 * Context information to be shared among the managers.
 */
public class TrackingServiceContext {
    public static final String TAG = TrackingServiceContext.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so getInstance() always returns this one object.
     */
    public static final TrackingServiceContext sharedInstance = new TrackingServiceContext();

    public String deviceId;
    public String serviceId;
    public String sessionId;
    public String clientId;
    public long sessionTime = 0;
    public long startTime = 0;
    public DeviceInfo deviceInfo;
    public final IdentifierInfo identifierInfo = new IdentifierInfo();

    /**
     * @return singleton instance
     */
    public static TrackingServiceContext getInstance() {
        return sharedInstance;
    }

    /**
     * init. Does nothing when the context is already valid.
     * @param clientId
     * @param deviceId
     * @param serviceId
     * @param deviceInfo
     */
    public void init(String clientId, String deviceId, String serviceId, DeviceInfo deviceInfo) {
        // Once all four required fields are set, later calls keep the first values.
        if (validate()) {
            Log.d(TAG, "tracking service context is already initialized");
            return;
        }
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.deviceInfo = deviceInfo;
    }

    /**
     * update session time
     */
    public void resetSessionTime() {
        this.sessionTime = System.currentTimeMillis();
    }

    /**
     * update session id
     */
    public void updateSessionId() {
        this.sessionId = DeviceUtils.getUUID();
    }

    /**
     * @return if TrackingService started or not.
     */
    public boolean isStarted() {
        // startTime stays 0 until onAppStart copies a StartEvent timestamp into it.
        return startTime > 0;
    }

    /**
     * validate instance
     * @return true if this instance's required fields are not null.
     */
    public boolean validate() {
        return deviceId != null
                && clientId != null
                && serviceId != null
                && deviceInfo != null;
    }

    /**
     * dump current TrackingServiceContext information to log.
     */
    public void dumpContextInfo() {
        // If deviceInfo is null, the exception is swallowed before the header is printed, so
        // nothing is logged.
        try {
            // LinkedHashMap keeps insertion order, so the log lists fields in the order they are
            // put here. Later putAll entries overwrite equal keys.
            Map<String, String> info = new LinkedHashMap<>();
            info.put("deviceId", deviceId);
            info.put("clientId", clientId);
            info.put("serviceId", serviceId);
            info.put("startTime", String.valueOf(startTime));
            info.put("sessionTime", String.valueOf(sessionTime));
            info.putAll(deviceInfo.getDeviceInfo());
            info.putAll(identifierInfo.getIdentifierInfo());
            Log.d(TAG, "----------- TrackingService Info -----------");
            // Each key is left-aligned and padded to 15 characters, e.g. "clientId       : value".
            for (Map.Entry<String, String> it : info.entrySet()) {
                Log.d(TAG, String.format("%-15s : %s", it.getKey(), it.getValue()));
            }
        }
        catch (Exception ignored) {
        }
    }
}
