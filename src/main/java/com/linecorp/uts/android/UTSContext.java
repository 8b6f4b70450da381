/*
 * Holds process-wide tracking context in one shared instance: app, device, identifier and session
 * data, filled once by init(). init derives a device id and a client id, detects changed member or
 * user id hashes, and fills the device and app fields. It then builds one SessionInfo per session
 * type, each with its own preferences, and restores unexpired stored sessions unless an identity
 * change forces new ones. setMid and setUserId store an id and its hash; after init, a changed
 * stored hash starts new sessions for every type. tryRefreshSession renews a session's expiry and
 * classifies the session by its event sequence against SessionInfo.SESSION_EVENT_LIMIT.
 */
package com.linecorp.uts.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.datastore.preferences.protobuf.FieldType$Collection$EnumUnboxingSharedUtility;

import com.facebook.FacebookSdk$$ExternalSyntheticLambda3;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linecorp.twshopping.ErrorCallback;
import com.linecorp.uts.android.event.internal.LogEventBase;
import com.linecorp.uts.android.model.AdvertisingInfo;
import com.linecorp.uts.android.model.AppInfo;
import com.linecorp.uts.android.model.DeviceInfo;
import com.linecorp.uts.android.model.IdentifierInfo;
import com.linecorp.uts.android.model.ScreenInfo;
import com.linecorp.uts.android.util.CryptoUtils;
import com.linecorp.uts.android.util.Log;

import java.util.Map;
import java.util.UUID;

import kotlinx.coroutines.SupervisorKt;

public final class UTSContext {
    public static final UTSContext sSharedInstance = new UTSContext();

    public final AppInfo mAppInfo;
    public final IdentifierInfo mIdentifierInfo;
    public final DeviceInfo mDeviceInfo;
    public final ScreenInfo mScreenInfo;
    public final SupervisorKt mAdditionalInfo;
    public final AdvertisingInfo mAdvertisingInfo;
    public final SessionManager mSessionManager;
    public long mStartTime;
    public ErrorCallback mErrorCallback;
    /**
     * Set only at the end of init, so an init that throws leaves it false and can be retried.
     * Before init, setMid and setUserId only record values.
     */
    public boolean mInitialized;

    public UTSContext() {
        this.mAppInfo = new AppInfo();
        this.mIdentifierInfo = new IdentifierInfo();
        this.mDeviceInfo = new DeviceInfo();
        this.mScreenInfo = new ScreenInfo();
        this.mAdditionalInfo = new SupervisorKt();
        this.mAdvertisingInfo = new AdvertisingInfo();
        this.mSessionManager = new SessionManager();
        this.mErrorCallback = null;
        this.mInitialized = false;
    }

    /**
     * Runs once; later calls return without changing anything. Any ids set through setMid or
     * setUserId before this call are compared against their stored hashes here.
     */
    public final void init(Context context,
                    String defaultUTSID,
                    String appName,
                    String appPhase,
                    String appBuildVersion,
                    String region,
                    ErrorCallback errorCallback) {
        if (this.mInitialized) {
            Log.d("UTSContext", "uts context is already initialized");
            return;
        }

        LogEventBase.sDefaultUtsId = defaultUTSID;

        boolean shouldStartNewSession = false;

        IdentifierInfo identifierInfo = this.mIdentifierInfo;
        identifierInfo.mSharedPreferences = context.getSharedPreferences("uts.preference.identifierinfo", Context.MODE_PRIVATE);
        String deviceId;
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            String serial = Build.SERIAL;
            // Example: android_id "abc" with Build.SERIAL "unknown" gives source "abc"; a null
            // android_id and a null serial give "" and a null device id.
            String source = (androidId == null ? "" : androidId)
                    .concat(serial == null || serial.equals("unknown") ? "" : serial);
            if (source.isEmpty()) {
                Log.d("DeviceUtils", "source string is empty.");
                deviceId = null;
            } else {
                // A null hash result becomes "", so the device id is null only when there was no
                // source string.
                deviceId = CryptoUtils.md5(source);
                if (deviceId == null) {
                    deviceId = "";
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("failed to get getDeviceId", e);
        }
        identifierInfo.mDeviceId = deviceId;
        String clientId;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("UTS", Context.MODE_PRIVATE);
            // The client id persists under "ClientID" in the "UTS" preferences. It is generated
            // once as a random UUID and written with commit(), which writes synchronously.
            clientId = sharedPreferences.getString("ClientID", "");
            if (clientId.isEmpty()) {
                clientId = UUID.randomUUID().toString();
                sharedPreferences.edit().putString("ClientID", clientId).commit();
                Log.d("DeviceUtils", "new Client ID : " + clientId);
            }
        } catch (Exception e) {
            throw new RuntimeException("failed to get getClientId", e);
        }
        identifierInfo.mClientId = clientId;

        // mMid and mUserId are non-null here only when set before init; their hashes were stored
        // without comparison then and are checked now.
        String mid = identifierInfo.mMid;
        if (mid != null && identifierInfo.isIdHashChanged("com.linecorp.uts.midhash",
                identifierInfo.mMidHash)) {
            Log.d("IdentifierInfo", "tryUpdateUserInfoHash with mid: " + mid);
            // An identity change means the stored sessions are not restored further down.
            shouldStartNewSession = true;
            identifierInfo.saveMidHash();
        }
        String userId = identifierInfo.mUserId;
        if (userId != null && identifierInfo.isIdHashChanged("com.linecorp.uts.useridhash",
                identifierInfo.mUserIdHash)) {
            Log.d("IdentifierInfo", "tryUpdateUserInfoHash with userId: " + userId);
            shouldStartNewSession = true;
            identifierInfo.saveUserIdHash();
        }

        DeviceInfo deviceInfo = this.mDeviceInfo;
        deviceInfo.mContext = context;
        // Devices reporting the watch hardware feature are labelled WEAROS.
        deviceInfo.mOsName = context.getPackageManager().hasSystemFeature("android.hardware.type.watch")
                ? "WEAROS" : "ANDROID";
        deviceInfo.mOsVersion = Build.VERSION.RELEASE;
        deviceInfo.mModel = Build.MODEL;
        deviceInfo.mBrand = Build.MANUFACTURER;

        AppInfo appInfo = this.mAppInfo;
        appInfo.mAppName = appName;
        appInfo.mAppPhase = appPhase;
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (Exception e) {
            throw new RuntimeException("failed to get getAppVersion", e);
        }
        appInfo.mAppVersion = versionName;
        appInfo.mAppBuildVersion = appBuildVersion;
        appInfo.mSdkVersion = "4.7.4";
        appInfo.mRegion = region;

        SessionManager sessionManager = this.mSessionManager;
        // Each session type returned here gets one SessionInfo stored at its ordinal position, the
        // same index tryRefreshSession reads.
        int[] sessionTypes = FieldType$Collection$EnumUnboxingSharedUtility.values(2);
        sessionManager.mSessionInfos = new SessionInfo[sessionTypes.length];
        try {
            for (int sessionType : sessionTypes) {
                SessionInfo sessionInfo = new SessionInfo(FacebookSdk$$ExternalSyntheticLambda3.getMTypeName(sessionType));
                sessionManager.mSessionInfos[FieldType$Collection$EnumUnboxingSharedUtility.ordinal(sessionType)] = sessionInfo;
                // Each session type persists in its own preferences file, named from the
                // upper-cased session manager name.
                sessionInfo.mSharedPreferences = context.getSharedPreferences("uts.preference.session."
                        + sessionInfo.mSessionManagerName.toUpperCase(), Context.MODE_PRIVATE);
                Log.d("UTS.SessionInfo", "init done");
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("mSessionInfos", e);
        }

        // restore the stored sessions only while the user identity is unchanged
        if (!shouldStartNewSession) {
            SessionInfo[] sessionInfos = sessionManager.mSessionInfos;
            for (SessionInfo sessionInfo : sessionInfos) {
                SharedPreferences sharedPreferences = sessionInfo.mSharedPreferences;
                if (sharedPreferences == null) {
                    continue;
                }
                long sessionExpireTime = sharedPreferences.getLong("com.linecorp.uts.expiretime", 0L);
                long currentTime = System.currentTimeMillis();
                Log.d("UTS.SessionInfo", "loadSession, start. sessionExpireTime: " + sessionExpireTime
                        + ", currentTime: " + currentTime);
                // The expiry defaults to 0 when absent, so a session that was never saved is not
                // restored. Example: stored expiry 1000 restores at time 900 but not at 1000.
                if (currentTime < sessionExpireTime) {
                    Log.d("UTS.SessionInfo", "loadSession, session not expired. Start Loading...");
                    sessionInfo.mSessionId = sharedPreferences.getString("com.linecorp.uts.sessionid",
                            UUID.randomUUID().toString());
                    sessionInfo.mSequence.set(sharedPreferences.getInt("com.linecorp.uts.sequence", 0));
                    sessionInfo.mSessionExpireTime = sessionExpireTime;
                    String paramsJson = sharedPreferences.getString("com.linecorp.uts.params_json", null);
                    try {
                        // Gson returns null for a null string, and any parse exception also leaves
                        // mParams null.
                        sessionInfo.mParams = (Map) new Gson()
                                .fromJson(paramsJson, TypeToken.get(new TypeToken<Map<String, Object>>() {}.getType()));
                    } catch (Exception e) {
                        sessionInfo.mParams = null;
                    }
                    Log.d("UTS.SessionInfo", "loadSession, mSessionId: " + sessionInfo.mSessionId);
                    Log.d("UTS.SessionInfo", "loadSession, mSequence: " + sessionInfo.mSequence);
                    Log.d("UTS.SessionInfo", "loadSession, mParamsJson: " + paramsJson);
                    // Only sessions restored here are marked as existing.
                    sessionInfo.mIsSessionExist = true;
                }
                Log.d("UTS.SessionInfo", "loadSession, done.");
            }
        }

        this.mErrorCallback = errorCallback;

        this.mInitialized = true;
    }

    /**
     * A null mid is hashed as "". Before init this only records the values. After init, a hash
     * that differs from the stored one restarts every session type and then saves the new hash.
     */
    public final void setMid(String mid) {
        String hash = CryptoUtils.md5(mid == null ? "" : mid);
        String midHash = hash != null ? hash : "";
        this.mIdentifierInfo.mMidHash = midHash;
        this.mIdentifierInfo.mMid = mid;
        if (this.mInitialized) {
            if (this.mIdentifierInfo.isIdHashChanged("com.linecorp.uts.midhash", midHash)) {
                Log.d("UTSContext", "startNewSession");
                SessionInfo[] sessionInfos = this.mSessionManager.mSessionInfos;
                for (SessionInfo sessionInfo : sessionInfos) {
                    sessionInfo.startNewSession();
                }
                this.mIdentifierInfo.saveMidHash();
            }
        }
    }

    /**
     * Same flow as setMid, but for the user id and its own stored-hash key.
     */
    public final void setUserId(String userId) {
        String hash = CryptoUtils.md5(userId == null ? "" : userId);
        String userIdHash = hash != null ? hash : "";
        this.mIdentifierInfo.mUserIdHash = userIdHash;
        this.mIdentifierInfo.mUserId = userId;
        if (this.mInitialized) {
            if (this.mIdentifierInfo.isIdHashChanged("com.linecorp.uts.useridhash", userIdHash)) {
                Log.d("UTSContext", "startNewSession");
                SessionInfo[] sessionInfos = this.mSessionManager.mSessionInfos;
                for (SessionInfo sessionInfo : sessionInfos) {
                    sessionInfo.startNewSession();
                }
                this.mIdentifierInfo.saveUserIdHash();
            }
        }
    }

    /**
     * sessionType must be one of the types set up in init, because it indexes mSessionInfos by
     * ordinal; before init the array is null. A session is started anew when now is at or past its
     * expiry, and its expiry is always extended.
     */
    public final SessionInfo.SessionStatus tryRefreshSession(int sessionType) {
        SessionInfo sessionInfo = this.mSessionManager.mSessionInfos[FieldType$Collection$EnumUnboxingSharedUtility.ordinal(sessionType)];
        Log.d("UTS.SessionInfo", "tryRefreshSession");
        if (System.currentTimeMillis() >= sessionInfo.mSessionExpireTime) {
            sessionInfo.startNewSession();
        }
        sessionInfo.refreshSessionExpireTime();
        int sequence = sessionInfo.mSequence.get();
        // With limit L: sequence L-1 gives NORMAL, exactly L gives SEND_SYSTEM_EVENT, and anything
        // above L gives SKIP. The status is also stored on the SessionInfo.
        if (sequence > SessionInfo.SESSION_EVENT_LIMIT) {
            sessionInfo.mSessionStatus = SessionInfo.SessionStatus.SKIP;
        } else if (sequence == SessionInfo.SESSION_EVENT_LIMIT) {
            sessionInfo.mSessionStatus = SessionInfo.SessionStatus.SEND_SYSTEM_EVENT;
        } else {
            sessionInfo.mSessionStatus = SessionInfo.SessionStatus.NORMAL;
        }
        return sessionInfo.mSessionStatus;
    }
}
