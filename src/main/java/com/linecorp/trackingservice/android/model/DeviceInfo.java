/*
 * Captures app, platform, locale, carrier and handset details once, at construction, and exposes
 * them as maps with short keys for request bodies. getDeviceInfo returns all eleven fields in a
 * fixed key order; getVersionInfo returns only the app, platform and module versions plus the
 * country code.
 */
package com.linecorp.trackingservice.android.model;

import android.content.Context;

import com.linecorp.trackingservice.android.util.DeviceUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceInfo
{
    public final String appName;

    public final String appVersion;

    public final String platformName;

    public final String platformVersion;

    public final String moduleVersion;

    public final String language;

    public final String countryCode;

    public final String mcc;

    public final String mnc;

    public final String model;

    public final String brand;

    /**
     * Values are read only here and never refreshed, so a later locale or carrier change shows up
     * only in a new instance.
     */
    public DeviceInfo(Context context)
    {
        if (context == null) {
            throw new NullPointerException("context");
        }

        this.appName = DeviceUtils.getAppName(context);

        this.appVersion = DeviceUtils.getAppVersion(context);

        this.platformName = DeviceUtils.getPlatformName();

        this.platformVersion = DeviceUtils.getPlatformVersion();

        this.moduleVersion = DeviceUtils.getModuleVersion();

        this.language = DeviceUtils.getLanguage();

        this.countryCode = DeviceUtils.getCountryCode();

        this.mcc = DeviceUtils.getMCC(context);

        this.mnc = DeviceUtils.getMNC(context);

        this.model = DeviceUtils.getModel();

        this.brand = DeviceUtils.getBrand();
    }

    /**
     * Builds a new LinkedHashMap on each call, so a caller may modify it, and key order follows
     * insertion: aName, aVer, pName, pVer, mVer, lang, c, mcc, mnc, model, brand.
     */
    public Map<String, String> getDeviceInfo()
    {
        Map<String, String> result = new LinkedHashMap<String, String>();

        result.put("aName", this.appName);

        result.put("aVer", this.appVersion);

        result.put("pName", this.platformName);

        result.put("pVer", this.platformVersion);

        result.put("mVer", this.moduleVersion);

        result.put("lang", this.language);

        result.put("c", this.countryCode);

        result.put("mcc", this.mcc);

        result.put("mnc", this.mnc);

        result.put("model", this.model);

        result.put("brand", this.brand);

        return result;
    }

    /**
     * Uses the same key names as getDeviceInfo, so the two maps agree where they overlap.
     */
    public Map<String, String> getVersionInfo()
    {
        Map<String, String> result = new LinkedHashMap<String, String>();

        result.put("aVer", this.appVersion);

        result.put("pVer", this.platformVersion);

        result.put("mVer", this.moduleVersion);

        result.put("c", this.countryCode);

        return result;
    }

}
