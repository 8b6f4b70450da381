/*
 * Moves events from a bounded in-memory queue to an EventDelivery on one background thread.
 * Producers call offer, and a DispatcherTask running on a single-thread executor takes each event
 * and passes it to dispatch. Before handing an event on, dispatch drops repeated activity events
 * and refreshes identifiers in the shared TrackingServiceContext singleton. start must run before
 * anything is consumed; stop interrupts the worker and clears the executor so that a later start
 * can create a fresh one.
 */
package com.linecorp.trackingservice.android;

import android.content.Context;

import com.linecorp.trackingservice.android.event.ActivityEvent;
import com.linecorp.trackingservice.android.event.Event;
import com.linecorp.trackingservice.android.util.AdvertisingIdHelper;
import com.linecorp.trackingservice.android.util.DeviceUtils;
import com.linecorp.trackingservice.android.util.Log;

import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class EventDispatcher {
    public static final String TAG = TrackingService.class.getSimpleName() + "." + EventDispatcher.class.getSimpleName();

    public final Context appContext;
    /**
     * Holds at most 256 waiting events; filled by offer from any thread and drained only by
     * DispatcherTask.
     */
    public final BlockingQueue<Event> eventChannel;
    public final EventDelivery eventDelivery;
    /**
     * Activity names already forwarded since the last START, RESUME or CHANGE_USER event; it is
     * only touched inside the synchronized dispatch.
     */
    public final HashSet<String> activitySet;
    /**
     * Null means not running; start and stop use it as the running flag.
     */
    public ExecutorService executor;

    public EventDispatcher(Context context, EventDelivery eventDelivery) {
        if (context == null)
            throw new NullPointerException("context");
        if (eventDelivery == null)
            throw new NullPointerException("deliveryQueue");

        this.appContext = context;
        this.eventDelivery = eventDelivery;
        this.eventChannel = new ArrayBlockingQueue<>(256);
        this.activitySet = new HashSet<>();
        this.executor = null;
    }

    public void start() {
        try {
            // A non-null executor means a task was started and stop has not cleared it, so a
            // second start returns without creating another thread.
            if (executor != null) {
                Log.d(TAG, "dispatcher executor is not terminated");
                return;
            }
            executor = Executors.newSingleThreadExecutor();
            executor.execute(new DispatcherTask());
        }
        catch (Exception ignored) {
        }

        Log.d(TAG, "event dispatcher started!");
    }

    public void stop() {
        if (executor == null) {
            Log.i(TAG, "event dispatcher is already closed");
            return;
        }

        try {
            // shutdownNow interrupts the worker, which ends a blocked take or the loop test;
            // awaitTermination waits at most 1 ms, so stop can return while the thread is still
            // finishing the current dispatch.
            executor.shutdownNow();
            executor.awaitTermination(1, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        } finally {
            // Cleared in finally so a later start can build a new executor even if shutdown threw.
            executor = null;
        }
        Log.d(TAG, "event dispatcher stopped.");
    }

    public void offer(Event event) {
        // Does not block; when 256 events are already waiting, offer returns false and this event
        // is not queued.
        eventChannel.offer(event);
    }

    public synchronized void dispatch(Event event) {
        switch (event.type) {
            case ACTIVITY: {
                ActivityEvent activityEvent = (ActivityEvent) event;

                // The first event for a name is recorded and passed on, while a repeat returns
                // here and never reaches eventDelivery, e.g. "Login" then "Login" delivers one
                // event until a START, RESUME or CHANGE_USER clears the set.
                if (!activitySet.contains(activityEvent.activity)) {
                    activitySet.add(activityEvent.activity);
                } else {
                    return;
                }
                break;
            }
            case CHANGE_USER:
            case START:
            case RESUME:
                // Clearing lets each activity be reported once again after a new start, resume or
                // user.
                activitySet.clear();
                break;
            default:
                break;
        }

        // Identifier lookups run here on the dispatcher thread, not on the thread that offered the
        // event.
        if(event.type == Event.Type.START ) {
            // update terminal id
            setTerminalId();
        }

        if(event.type == Event.Type.START ||
                event.type == Event.Type.RESUME) {
            // update Advertising Info
            setAdvertisingIdentifier();
        }

        if (event.type == Event.Type.START) {
            // dump TrackingServiceContext information for the start event.
            TrackingServiceContext ctx = TrackingServiceContext.getInstance();
            ctx.dumpContextInfo();
        }

        // Every event reaches this call except a repeated activity event.
        eventDelivery.offer(event);
    }

    public final void setTerminalId() {
        try {
            TrackingServiceContext ctx = TrackingServiceContext.getInstance();
            ctx.identifierInfo.terminalId = DeviceUtils.getTerminalId(appContext);
        } catch (Exception e) {
            // Failures are logged and swallowed so the dispatch loop keeps running.
            Log.e(TAG, "setTerminalId() is failed : " + e.getMessage());
        }
    }

    public final void setAdvertisingIdentifier() {
        try {
            // update Advertising Info
            TrackingServiceContext ctx = TrackingServiceContext.getInstance();
            // Lookup is skipped while tracking is disabled, and a null result leaves the stored
            // advertising values unchanged.
            if(!ctx.identifierInfo.disableAdvertisingIdTracking) {
                AdvertisingIdHelper.AdvertisingInfo advertisingInfo = AdvertisingIdHelper.getAdvertisingInfo(appContext);

                if (advertisingInfo != null) {
                    Log.d(TAG, "advertisingInfo : " + advertisingInfo.id + " " + advertisingInfo.limitAdTrackingEnabled);
                    ctx.identifierInfo.setAdvertisingId(advertisingInfo.id);
                    ctx.identifierInfo.setLimitAdTrackingEnabled(advertisingInfo.limitAdTrackingEnabled);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setAdvertisingIdentifier() is failed : " + e.getMessage());
        }
    }

    public class DispatcherTask implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, ">>>>>>>> start dispatcher task <<<<<<<<");

            // The loop ends either when the interrupt flag is seen between events or when take
            // throws InterruptedException; Thread.interrupted also clears the flag.
            while (!Thread.interrupted()) {
                Event event;
                try {
                    // Blocks until an event is queued.
                    event = eventChannel.take();
                } catch (InterruptedException ignored) {
                    Log.d(TAG, "dispatcher task thread interrupted");
                    break;
                }
                dispatch(event);
            }

            Log.d(TAG, ">>>>>>>> exit dispatcher task <<<<<<<<");
        }
    }
}
