/*
 * Holds user, terminal and advertising identifiers and renders them as a map for requests. Once
 * disableAdvertisingIdTracking is true, the two setters stop changing the advertising id and
 * ad-limit flag, though the public fields can still be written directly.
 */
package com.linecorp.trackingservice.android.model;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class IdentifierInfo {

    public String mid;

    public String userId;

    public String terminalId;

    public String advertisingId;

    public Boolean limitAdTrackingEnabled = Boolean.FALSE;

    public Boolean disableAdvertisingIdTracking = Boolean.FALSE;

    public Map<String, String> getIdentifierInfo() {
        // raw map: the ad limit flag is stored as a Boolean value
        AbstractMap result = new LinkedHashMap();

        result.put("tmid", mid);

        result.put("tuid", userId);

        result.put("ttid", terminalId);

        result.put("taid", advertisingId);

        // ad_limit is added only when true, so a false flag is omitted; unboxing throws if the
        // field has been set to null.
        if(limitAdTrackingEnabled) {
            result.put("ad_limit", limitAdTrackingEnabled);
        }

        return result;
    }

    public void setAdvertisingId(String advertisingId) {
        if (!disableAdvertisingIdTracking) {
            this.advertisingId = advertisingId;
        }
    }

    public void setLimitAdTrackingEnabled(boolean isLimitAdtrackingEnabled) {
        if (!disableAdvertisingIdTracking) {
            this.limitAdTrackingEnabled = isLimitAdtrackingEnabled;
        }
    }

}
