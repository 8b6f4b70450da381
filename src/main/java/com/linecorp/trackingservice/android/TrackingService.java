/*
 * Static entry point that owns one shared service instance and turns app calls into queued events.
 * init validates its arguments, fills the TrackingServiceContext singleton, sets the phase and
 * builds sharedInstance with an EventDelivery and an EventDispatcher. start and stop run Logger,
 * delivery and dispatcher together. onAppResume starts them and queues START while the context's
 * startTime is still 0, then RESUME; onAppPause queues PAUSE and then stops them. Calls made
 * before a successful init fail in checkInitialization, and their callers catch and log that
 * failure.
 */
package com.linecorp.trackingservice.android;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.linecorp.trackingservice.android.event.ActivityEvent;
import com.linecorp.trackingservice.android.event.ChangeUserEvent;
import com.linecorp.trackingservice.android.event.Event;
import com.linecorp.trackingservice.android.event.LogEvent;
import com.linecorp.trackingservice.android.event.PauseEvent;
import com.linecorp.trackingservice.android.event.ResumeEvent;
import com.linecorp.trackingservice.android.event.StartEvent;
import com.linecorp.trackingservice.android.log.Logger;
import com.linecorp.trackingservice.android.model.DeviceInfo;
import com.linecorp.trackingservice.android.network.HttpURLConnectionClient;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkClient;
import com.linecorp.trackingservice.android.util.DeviceUtils;
import com.linecorp.trackingservice.android.util.Log;

import java.util.Locale;
import java.util.Map;

/**
 * TrackingService
 *
 */
public class TrackingService {
    public static final String TAG = TrackingService.class.getSimpleName();

    /**
     * Assigned only by init on success; it stays null before init and after a failed init.
     */
    public static TrackingService sharedInstance = null;

    public final Context appContext;
    public final EventDispatcher eventDispatcher;
    public final EventDelivery eventDelivery;
    public final TrackingServiceNetworkClient tsNetworkClient;

    /**
     * Leaves every field null, so an instance built this way has no dispatcher to offer events to.
     */
    public TrackingService() {
        appContext = null;
        eventDispatcher = null;
        eventDelivery = null;
        tsNetworkClient = null;
    }

    /**
     * Constructs TrackingService
     * @param context Context
     * @param tsNetworkClient TrackingServiceNetworkClient
     */
    public TrackingService(Context context, TrackingServiceNetworkClient tsNetworkClient) {
        this.appContext = context;
        this.tsNetworkClient = tsNetworkClient;

        // start EventDelivery
        this.eventDelivery = new EventDelivery(
                context,
                TrackingServiceConfig.urlHost(),
                TrackingServiceConfig.urlPathForEvent(),
                tsNetworkClient);
        // The delivery host comes from the phase set in init before this constructor runs, so
        // events go to that phase's server.
        Log.i(TAG, "event delivery is started.");

        // start EventDispatcher;
        this.eventDispatcher = new EventDispatcher(context, eventDelivery);
        // The dispatcher thread is not created here; start() creates it.
        Log.i(TAG, "event dispatcher is started.");
    }

    /**
     * Initialize TrackingService.
     * This method must be called successfully before {@link #start()}
     *
     * @param context Context
     * @param serviceId Service ID
     * @param phase Service running phase
     * @param tsNetworkClient network client; a default client is used when null
     * @throws NullPointerException
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     */
    synchronized
    public static void init(Context context, String serviceId, TrackingServicePhase phase, TrackingServiceNetworkClient tsNetworkClient)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {

        // Later calls return before any validation, so their arguments, including another
        // serviceId or phase, are ignored.
        if (sharedInstance != null) {
            Log.d(TAG, "tracking service is already initialized");
            return;
        }

        /* Validate context and service ID */
        if (context == null)
            throw new NullPointerException("context");
        if (serviceId == null)
            throw new NullPointerException("serviceId");
        if (serviceId.isEmpty())
            throw new IllegalArgumentException("serviceId is empty");
        // serviceId must be 1 to 30 characters, e.g. a 31-character ID throws
        // IllegalArgumentException.
        if (serviceId.length() > 30)
            throw new IllegalArgumentException("serviceId exceeds max length: 30");

        // Only the application context is stored and passed on from here.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null)
            throw new IllegalArgumentException("context is invalid.");

        try {
            // retrieve device information
            String deviceId = DeviceUtils.getDeviceId(applicationContext);
            String clientId = DeviceUtils.getClientId(applicationContext, deviceId);

            // construct TrackingServiceContext
            TrackingServiceContext ctx = TrackingServiceContext.getInstance();
            // ctx.init leaves an already valid context unchanged, so a retried init keeps the
            // first identifiers.
            ctx.init(clientId, deviceId, serviceId, new DeviceInfo(applicationContext));

            // Fails if deviceId, clientId, serviceId or deviceInfo is null; the throw is caught
            // below and rewrapped.
            if (!ctx.validate()) {
                throw new IllegalStateException("TrackingServiceContext");
            }

            // start TrackingService with specified phase
            TrackingServiceConfig.setPhase(phase);
            // Debug logging is on for LOCAL, ALPHA and BETA and off for RC and RELEASE.
            Log.setDebug(phase != TrackingServicePhase.RC && phase != TrackingServicePhase.RELEASE);
            if (tsNetworkClient == null) {
                tsNetworkClient = new HttpURLConnectionClient();
            }
            // Must follow setPhase because the constructor reads the phase's URLs.
            sharedInstance = new TrackingService(applicationContext, tsNetworkClient);

            // start Logger
            Logger.init(applicationContext, ctx, TrackingServiceConfig.urlHost(), TrackingServiceConfig.urlPathForError(), tsNetworkClient);
        } catch (Exception e) {
            // Any failure here, including the validation above, leaves sharedInstance null and is
            // rethrown as IllegalStateException wrapping the cause.
            Log.e(TAG, "TrackingService.init() is failed : " + e.getMessage());
            sharedInstance = null;
            throw new IllegalStateException(e);
        }

        // register activity life-cycle monitoring callback, once the setup above has succeeded, so
        // that a failed init retried does not register a second monitor
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new TrackingServiceAppMonitor());
        }
    }

    /**
     * Starts Logger, delivery and dispatcher in that order; if one throws, all three are stopped
     * in reverse order.
     */
    synchronized
    public static void start() {
        Log.i(TAG, "start tracking service");
        try {
            Logger.start();
            sharedInstance.eventDelivery.start();
            sharedInstance.eventDispatcher.start();
        } catch (Exception e) {
            Log.e(TAG, "failed to start trackingService.", e);
            sharedInstance.eventDispatcher.stop();
            sharedInstance.eventDelivery.stop();
            Logger.stop();
        }
        Log.i(TAG, "tracking service is started.");
    }

    synchronized
    public static void stop() {
        Log.i(TAG, "stop tracking service");
        try {
            // The dispatcher stops first, then delivery, then Logger; exceptions are logged, not
            // thrown.
            sharedInstance.eventDispatcher.stop();
            sharedInstance.eventDelivery.stop();
            Logger.stop();
        } catch (Exception e) {
            Log.e(TAG, "failed to stop trackingService. ", e);
        }
        Log.i(TAG, "tracking service is stopped.");
    }

    /**
     * Set member id(mid).
     * @param mid Member ID.
     */
    public static void setMID(String mid) {
        // Null or empty input throws in every phase except RELEASE; in RELEASE it is logged and
        // ignored.
        if (TextUtils.isEmpty(mid)) {
            if (TrackingServiceConfig.isNotReleasePhase())
                throw new IllegalArgumentException("mid");
            Log.d(TAG, "mid is invalid.");
            return;
        }

        try {
            TrackingServiceContext ctx = TrackingServiceContext.getInstance();
            // A CHANGE_USER event is queued only when the value differs, so setting the same mid
            // twice queues one event.
            if (!mid.equals(ctx.identifierInfo.mid)) {
                Log.d(TAG, "setMID : " + mid);
                ctx.identifierInfo.mid = mid;
                onUserChanged();
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to setMID : " + e.getMessage());
        }
    }

    /**
     * Clear member id(mid).
     */
    public static void clearMID() {
        try {
            TrackingServiceContext ctx = TrackingServiceContext.getInstance();
            // When no mid is set, nothing is queued.
            if (ctx.identifierInfo.mid != null) {
                Log.d(TAG, "clearMID");
                ctx.identifierInfo.mid = null;
                onUserChanged();
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to clearMID : " + e.getMessage());
        }
    }

    /**
     * Set user id(userID).
     * @param userID User ID determined by the client.
     */
    public static void setUserID(String userID) {
        // Same rule as setMID: the call throws outside RELEASE and is ignored in RELEASE.
        if (TextUtils.isEmpty(userID)) {
            if (TrackingServiceConfig.isNotReleasePhase())
                throw new IllegalArgumentException("userID");
            Log.d(TAG, "userID is invalid");
            return;
        }

        try {
            TrackingServiceContext ctx = TrackingServiceContext.getInstance();
            if (!userID.equals(ctx.identifierInfo.userId)) {
                Log.d(TAG, "setUserID : " + userID);
                ctx.identifierInfo.userId = userID;
                onUserChanged();
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to setUserID : " + e.getMessage());
        }
    }

    /**
     * Clear user id(userID).
     */
    public static void clearUserID() {
        try {
            TrackingServiceContext ctx = TrackingServiceContext.getInstance();
            if (ctx.identifierInfo.userId != null) {
                Log.d(TAG, "clearUserID");
                ctx.identifierInfo.userId = null;
                onUserChanged();
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to clearUserID : " + e.getMessage());
        }
    }

    /**
     * The event is built from the context after the identifier was updated; before init this call
     * only logs, but the new identifier stays in the context.
     */
    static public void onUserChanged() {
        try {
            checkInitialization();

            TrackingServiceContext ctx = TrackingServiceContext.getInstance();
            sharedInstance.offer(new ChangeUserEvent(ctx));
        } catch (Exception e) {
            Log.e(TAG, "failed to onUserChanged : " + e.getMessage());
        }
    }

    public final void onAppStart() {
        try {
            TrackingServiceContext ctx = TrackingServiceContext.getInstance();
            Event startEvent = new StartEvent(ctx);
            // Setting startTime from the event timestamp makes isStarted true, so later resumes
            // skip START.
            ctx.startTime = startEvent.timestamp;

            Log.d(TAG, "onAppStart");
            offer(startEvent);
        } catch (Exception e) {
            Log.e(TAG, "failed to onAppStart : " + e.getMessage());
        }
    }

    /**
     * Notify the application enters the foreground.
     */
    public static void onAppResume() {
        try {
            checkInitialization();
            // Runs on every resume; while the dispatcher is running, its own start returns early.
            start();

            TrackingServiceContext ctx = TrackingServiceContext.getInstance();
            // START is queued before RESUME in the same queue, so the dispatcher handles START
            // first.
            if (!ctx.isStarted()) {
                sharedInstance.onAppStart();
            }

            Log.d(TAG, "onAppResume");
            // Every resume gets a new session ID and session time.
            ctx.updateSessionId();
            ctx.resetSessionTime();

            sharedInstance.offer(new ResumeEvent(ctx));
        } catch (Exception e) {
            Log.e(TAG, "failed to onAppResume : " + e.getMessage());
        }
    }

    /**
     * Notify the application enters the background.
     */
    public static void onAppPause() {
        try {
            checkInitialization();

            Log.d(TAG, "onAppPause");
            TrackingServiceContext ctx = TrackingServiceContext.getInstance();
            // PAUSE is queued before stop; stop interrupts the dispatcher, so the event can stay
            // queued until the next start drains it.
            sharedInstance.offer(new PauseEvent(ctx));

            stop();
        } catch (Exception e) {
            Log.e(TAG, "failed to onAppPause : " + e.getMessage());
        }
    }

    /**
     * Report key activity invocation.
     * @param activityName Key activity name(eg. Login)
     */
    public static void onKeyActivityInvoked(String activityName) {
        // A null or empty name throws outside RELEASE and is ignored in RELEASE.
        if (TextUtils.isEmpty(activityName)) {
            if (TrackingServiceConfig.isNotReleasePhase())
                throw new IllegalArgumentException("activityName");
            Log.d(TAG, "activityName is invalid");
            return;
        }

        try {
            checkInitialization();

            Log.d(TAG, "onKeyActivityInvoked " + activityName);
            TrackingServiceContext ctx = TrackingServiceContext.getInstance();
            sharedInstance.offer(new ActivityEvent(ctx, activityName));
        } catch (Exception e) {
            Log.e(TAG, "failed to onKeyActivityInvoked : " + e.getMessage());
        }
    }

    /**
     * Log the event that has additional information.
     * @param eventName Event identifier consists of limited set of characters [0-80]
     * @param eventParams Additional information in form of map data
     */
    public static void logEvent(String eventName, final Map<String, String> eventParams) {
        logEventWithExtra(eventName, eventParams, null);
    }

    /**
     * Log the event with extra information.
     *
     * @param eventName Event identifier consists of limited set of characters [0-80]
     * @param eventParams Additional information in form of map data
     * @param extras Additional information to be saved in extras field
     */
    public static void logEventWithExtra(String eventName, final Map<String, String> eventParams, final Map<String, String> extras) {
        // Rejects null, empty or over-80-character names, e.g. an 81-character name throws outside
        // RELEASE and is dropped in RELEASE.
        if (TextUtils.isEmpty(eventName) || eventName.length() > 80) {
            if (TrackingServiceConfig.isNotReleasePhase())
                throw new IllegalArgumentException("eventName");

            int eventNameLengthLimitation = 80;
            Log.d(TAG, String.format(
                    Locale.ENGLISH,
                    "logEvent : eventName must be [0-%d] characters",
                    eventNameLengthLimitation));
            return;
        }

        try {
            checkInitialization();

            Log.d(TAG, "logEvent : " + eventName);
            TrackingServiceContext ctx = TrackingServiceContext.getInstance();
            sharedInstance.offer(new LogEvent(ctx, eventName, eventParams, extras));
        } catch (Exception e) {
            Log.e(TAG, "failed to logEvent : " + e.getMessage());
        }
    }

    /**
     * @exception TrackingServiceNotInitializedException if init() has not succeeded
     */
    static public void checkInitialization() {
        // The unchecked exception is caught by the callers in this class and only its message is
        // logged.
        if(sharedInstance == null)
            throw new TrackingServiceNotInitializedException();
    }

    /**
     * The fixed message comes from the getMessage override, not from a constructor argument.
     */
    public static class TrackingServiceNotInitializedException extends RuntimeException {
        @Override
        public String getMessage() {
            return "TrackingService.init() must be called.";
        }
    }

    /**
     * Exceptions from the dispatcher are logged; a full queue throws nothing, so the event is
     * simply not queued.
     */
    public final void offer(Event event) {
        try {
            eventDispatcher.offer(event);
        }
        catch (Exception e) {
            Log.e(TAG, "failed to offer event to dispatcher.", e);
        }
    }
}
