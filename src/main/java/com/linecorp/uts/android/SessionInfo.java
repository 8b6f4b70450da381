package com.linecorp.uts.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linecorp.uts.android.util.DeviceUtils;
import com.linecorp.uts.android.util.Log;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TODO: Sequence의 모든 동기화 이슈
 */
public class SessionInfo {
    /**
     * [[Tag]]
     */
    public static final String TAG = "UTS." + SessionInfo.class.getSimpleName();

    /**
     * [[Const]]
     */
    private static final String PREFKEY_SESSION_ID = "com.linecorp.uts.sessionid";
    private static final String PREFKEY_SESSION_EXPIRE_TIME = "com.linecorp.uts.expiretime";
    private static final String PREFKEY_SEQUENCE_ID = "com.linecorp.uts.sequence";
    private static final String PREFKEY_PARAMS_JSON = "com.linecorp.uts.params_json";

    public static int SESSION_EVENT_LIMIT = 1000000;

    /**
     * 세션은 30분 동안 새로운 이벤트가 없는 경우 다음 이벤트부터 새로운 세션에 기록된다
     * 30분 안에 이벤트가 들어오면 유지하도록 하며, 시작 시간에 구애받지 않는다
     * (세션이 유지되고 있더라도 서버로 로그를 전송할 때마다 갱신해야 한다)
     */
    private static final long SESSION_EXPIRE_INTERVAL = 30 * 60 * 1000;

    public final String mSessionManagerName;
    public SessionStatus mSessionStatus = SessionStatus.NORMAL;

    // 세션 ID
    public String mSessionId;
    public boolean mIsSessionExist = false;

    // 세션범위에서 유지될 부가 정보 파라미터
    public Map<String, String> mParams;

    // 세션 만료 시간
    public long mSessionExpireTime;

    // 시퀀스
    public final AtomicInteger mSequence;

    // 세션정보를 저장할 대상
    public SharedPreferences mSharedPreferences;

    /**
     * Constructor
     *
     * @param sessionManagerName
     */
    public SessionInfo(final String sessionManagerName) {
        mSessionManagerName = sessionManagerName;
        mSequence = new AtomicInteger();
    }

    /**
     * 초기화 작업을 수행한다.
     *
     * @param context
     */
    public void init(final Context context) {
        // The file name uses the upper-cased manager name, so names that differ only in case share
        // one preferences file. Until this runs, mSharedPreferences is null and every save below
        // is skipped.
        mSharedPreferences = context.getSharedPreferences("uts.preference.session." + mSessionManagerName.toUpperCase(), Context.MODE_PRIVATE);
        Log.d(TAG, "init done");
    }


    /**
     * SessionManager에 대해 세션 상태를 갱신한다.
     * 만료되었으면 새로운 세션을 발급받고, 시스템 이벤트를 발송해야 할지 여부를 확인한다.
     *
     * @return 현재 세션 상태
     */
    public SessionStatus tryRefreshSession() {
        Log.d(TAG, "tryRefreshSession");

        // 세션이 만료되었다면 신규 세션을 발급/저장한다
        if (System.currentTimeMillis() >= mSessionExpireTime) {
            // mSessionExpireTime starts at 0, so unless loadSession restored an unexpired session,
            // the first call always starts a new one.
            startNewSession();
        }

        // 세션 만료 시간을 갱신
        refreshSessionExpireTime();

        // 당시 시퀀스 값이 세션 이벤트 한도를 넘었다면 최대 이벤트 수를 넘었음을 로그 기록에 포함시켜야 함
        final int sequence = mSequence.get();
        // Only the exact value SESSION_EVENT_LIMIT yields SEND_SYSTEM_EVENT. Every value above it
        // yields SKIP until a new session resets the sequence to 0.
        if (sequence > SESSION_EVENT_LIMIT) {
            mSessionStatus = SessionStatus.SKIP;
        } else if (sequence == SESSION_EVENT_LIMIT) {
            mSessionStatus = SessionStatus.SEND_SYSTEM_EVENT;
        } else {
            mSessionStatus = SessionStatus.NORMAL;
        }

        return mSessionStatus;
    }

    /**
     * 현재 세션 파리미터 정보를 가져온다
     *
     * @return 현재 세션 파라미터 정보
     */
    public Map<String, String> getParams() {
        return mParams;
    }

    /**
     * 현재 세션 ID를 가져온다
     *
     * @return 현재 세션 ID
     */
    public String getSessionId() {
        return mSessionId;
    }

    /**
     * 시퀀스 번호를 하나 증가시키고, 정보를 저장한다.
     */
    public int incrementAndGetSequence() {
        // Each change is stored on its own, so the saved sequence follows the in-memory one
        // between full saves.
        final int sequenceId = mSequence.incrementAndGet();
        if (mSharedPreferences != null) {
            // 비동기 (apply()), 블러킹 방지
            mSharedPreferences.edit()
                    .putInt(PREFKEY_SEQUENCE_ID, sequenceId)
                    .apply();

            Log.d(TAG, "incrementAndGetSequence, mSequence: " + sequenceId);
        }

        return sequenceId;
    }

    /**
     * 시퀀스 번호를 하나 감소시키고, 정보를 저장한다.
     */
    public int decrementAndGetSequence() {
        final int sequenceId = mSequence.decrementAndGet();
        if (mSharedPreferences != null) {
            // 비동기 (apply()), 블러킹 방지
            mSharedPreferences.edit()
                    .putInt(PREFKEY_SEQUENCE_ID, sequenceId)
                    .apply();

            Log.d(TAG, "decrementAndGetSequence, mSequence: " + sequenceId);
        }

        return sequenceId;
    }

    /**
     * 세션정보를 갱신한다. 세션 아이디를 발급하고, 만료시점을 다시 지정한다.
     */
    public void startNewSession() {
        Log.d(TAG, "startNewSession");
        mSessionId = DeviceUtils.getUUID();
        mSequence.set(0);
        // Params are dropped only when an earlier session is replaced, so params set before the
        // first session carry into it.
        if (mIsSessionExist) {
            // 기존 세션 ID가 존재했고 만료되었다면 파라미터를 초기화
            mParams = null;
        }

        mIsSessionExist = true;
        mSessionStatus = SessionStatus.NORMAL;
        refreshSessionExpireTime();
        saveSession(); // 세션정보 저장
    }

    /**
     * 세션 만료 시간을 다시 지정한다.
     */
    public final void refreshSessionExpireTime() {
        // A refresh at time T sets the expiry to T + 1,800,000 ms, so a session ends only after 30
        // minutes without a refresh.
        mSessionExpireTime = System.currentTimeMillis() + SESSION_EXPIRE_INTERVAL;
        if (mSharedPreferences != null) {
            // 비동기 (apply()), 블러킹 방지
            mSharedPreferences.edit().putLong(PREFKEY_SESSION_EXPIRE_TIME, mSessionExpireTime).apply();
            Log.d(TAG, "refreshSessionExpireTime, mSessionExpireTime: " + mSessionExpireTime);
        }
    }

    /**
     * SharedPreferences에 세션 상태를 저장한다.
     */
    public final void saveSession() {
        // Before the first session starts there is no ID to store, so nothing is written.
        if (mSharedPreferences == null || !mIsSessionExist) {
            return;
        }
        Log.d(TAG, "saveSession, mSessionId: " + mSessionId);
        Log.d(TAG, "saveSession, mSequence: " + mSequence);
        Log.d(TAG, "saveSession, mSessionExpireTime: " + mSessionExpireTime);

        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREFKEY_SESSION_ID, mSessionId);
        editor.putInt(PREFKEY_SEQUENCE_ID, mSequence.get());
        editor.putLong(PREFKEY_SESSION_EXPIRE_TIME, mSessionExpireTime);

        try {
            // 세션 부가 정보를 함께 저장
            final String paramsJson = new Gson().toJson(mParams);
            Log.d(TAG, "saveSession, mParamsJson: " + paramsJson);
            editor.putString(PREFKEY_PARAMS_JSON, paramsJson);
        } catch (Exception e) {
            // ignore
        }

        // 비동기 (apply()), 블러킹 방지
        editor.apply();
    }

    /**
     * SharedPreferences에 저장된 세션 정보를 불러온다.
     */
    public void loadSession() {
        if (mSharedPreferences == null) {
            return;
        }

        // 먼저 세션에 대한 만료 정보를 확인한다.
        final long sessionExpireTime = mSharedPreferences.getLong(PREFKEY_SESSION_EXPIRE_TIME, 0);
        final long currentTime = System.currentTimeMillis();
        Log.d(TAG, "loadSession, start. sessionExpireTime: " + sessionExpireTime + ", currentTime: " + currentTime);

        if (currentTime < sessionExpireTime) {
            // 세션이 아직 만료되지 않았다면 기존 세션 정보를 가져와서 로딩
            Log.d(TAG, "loadSession, session not expired. Start Loading...");

            // 세션 ID 획득
            mSessionId = mSharedPreferences.getString(PREFKEY_SESSION_ID, DeviceUtils.getUUID());
            // The restored sequence keeps counting, so the event limit applies across restarts
            // within one session.
            mSequence.set(mSharedPreferences.getInt(PREFKEY_SEQUENCE_ID, 0));
            mSessionExpireTime = sessionExpireTime;

            // 부가 파라미터 획득 및 역직렬화
            final String paramsJson = mSharedPreferences.getString(PREFKEY_PARAMS_JSON, null);
            try {
                final Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                mParams = new Gson().fromJson(paramsJson, type);
            } catch (Exception e) {
                mParams = null;
            }

            Log.d(TAG, "loadSession, mSessionId: " + mSessionId);
            Log.d(TAG, "loadSession, mSequence: " + mSequence);
            Log.d(TAG, "loadSession, mParamsJson: " + paramsJson);
            mIsSessionExist = true;
        }

        // 세션이 만료되었다면 다음 요청이 들어올 때 새로운 세션을 발급하고, 데이터를 저장
        Log.d(TAG, "loadSession, done.");
    }

    /**
     * 현재 세션이 어떤 상태인가를 나타낸다.
     */
    public enum SessionStatus {
        NORMAL,  // 보통의 상태
        SEND_SYSTEM_EVENT,   // 시스템 이벤트 발송이 필요한 상태
        SKIP,    // 로그 전송 불필요
    }
}
