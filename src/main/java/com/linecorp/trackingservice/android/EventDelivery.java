/*
 * Sends queued tracking events to a server over HTTP, one batch from one queue at a time. offer
 * filters each event against the exclusion sets in the current settings, records its queue type in
 * taskQueue and appends its serialized bytes to one of three DeliveryQueues. A DeliveryTask on a
 * single-thread scheduled executor sleeps on nonEmptyCondition while nothing is queued or the
 * network is down. Once woken, it takes a type from taskQueue and consumes up to 100 entries from
 * that queue as one JSON POST. It then runs again a second later, or after a backoff delay on
 * failure. A successful response body can replace settings, which in turn controls exclusions and
 * when signal() wakes the task. start must run before delivery happens; stop tears down the
 * executor and persists what is still in memory.
 */
package com.linecorp.trackingservice.android;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.linecorp.trackingservice.android.event.AnonymousEvent;
import com.linecorp.trackingservice.android.event.Event;
import com.linecorp.trackingservice.android.event.LogEvent;
import com.linecorp.trackingservice.android.event.TraceEvent;
import com.linecorp.trackingservice.android.log.Logger;
import com.linecorp.trackingservice.android.model.Entry;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkClient;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkRequest;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkResponse;
import com.linecorp.trackingservice.android.util.DeviceUtils;
import com.linecorp.trackingservice.android.util.ExponentialBackoffCounter;
import com.linecorp.trackingservice.android.util.Log;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event delivery is sending event or trace request to server
 */

public class EventDelivery {

    public static final String TAG = "TrackingService." + EventDelivery.class.getSimpleName();

    public final Context appContext;
    public final String urlHost;
    public final String urlPath;
    public final TrackingServiceNetworkClient networkClient;

    /**
     * One queue per DeliveryQueue.Type, stored at index type.getValue().
     */
    public final DeliveryQueue[] deliveryQueues;
    /**
     * Replaced whole by updateSettings after a successful send; volatile so readers on other
     * threads see the new object.
     */
    public volatile TrackingServiceSettings settings;
    /**
     * Time of the last successful send in milliseconds; 0 until then, so the first interval check
     * in shouldSendRequest sees the whole epoch time as elapsed.
     */
    public volatile long lastRequestTime;

    public ScheduledExecutorService executor;

    public ConnectivityReceiver connectivityReceiver;

    /**
     * lock and nonEmptyCondition let the delivery task sleep until signal() wakes it; taskQueue,
     * guarded by its own monitor, lists which queue type to serve next.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public final Condition nonEmptyCondition = lock.newCondition();
    public ArrayDeque<DeliveryQueue.Type> taskQueue = new ArrayDeque<DeliveryQueue.Type>();

    public EventDelivery(final Context context,
                         final String host,
                         final String path,
                         final TrackingServiceNetworkClient networkClient) {
        if (context == null) {
            throw  new NullPointerException("context");
        }
        if (host == null || path == null) {
            throw  new NullPointerException("url");
        }

        if (networkClient == null) {
            throw new NullPointerException("networkClient");
        }

        appContext = context;
        urlHost = host;
        urlPath = path;
        this.networkClient = networkClient;

        final DeliveryQueue.Type[] types = DeliveryQueue.Type.values();
        deliveryQueues = new DeliveryQueue[types.length];

        try {
            for (final DeliveryQueue.Type type : types) {
                // Each queue lands at the slot that isEmptyQueues, sizeOfQueue and DeliveryTask
                // read by Type.value.
                deliveryQueues[type.getValue()] = new DeliveryQueue(context, type);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("deliveryQueues", e);
        }

        settings = new TrackingServiceSettings();

        lastRequestTime = 0;
        executor = null;
    }

    // enable
    public void start() {

        try {

            // The receiver is registered even when an executor already exists; registerBroadcast
            // ignores a second call.
            registerBroadcast();

            if (executor != null) {
                Log.d(TAG, "delivery executor is not terminated");
                return;
            }

            // One thread runs every DeliveryTask, so at most one batch is in flight at a time.
            executor = Executors.newSingleThreadScheduledExecutor();

            // The first delivery attempt runs one second after start.
            scheduleTask(new DeliveryTask(), 1000);

        } catch (Exception e) {

        }

        Log.d(TAG, "event delivery started!");
    }

    // disable
    public void stop() {

        if (executor == null) {
            Log.i(TAG, "event delivery is already closed");
            return;
        }

        try {

            unregisterBroadcast();

            // shutdownNow interrupts a task blocked in await, which makes run return; the wait for
            // termination is only 10 ms.
            executor.shutdownNow();

            executor.awaitTermination(10, TimeUnit.MILLISECONDS);

        } catch (Exception e) {

        } finally {
            // Cleared even on failure so a later start creates a fresh executor.
            executor = null;
        }

        try {
            // Entries still held only in memory are written to their tables on an AsyncTask
            // thread, where load can find them later.
            new FlushTask().execute();
        }
        catch (Exception e) {

        }

        Log.d(TAG, "event delivery stopped.");
    }

    /**
     * Checks if all queues (event, trace and anonymous) are empty.
     *
     * @return true if all queues are empty, otherwise false.
     */
    public final boolean isEmptyQueues() {

        return deliveryQueues[DeliveryQueue.Type.EVENT.getValue()].isEmpty() &&
               deliveryQueues[DeliveryQueue.Type.TRACE.getValue()].isEmpty() &&
               deliveryQueues[DeliveryQueue.Type.ANONYMOUS.getValue()].isEmpty();
    }

    public final int sizeOfQueue(final DeliveryQueue.Type type) {
        return deliveryQueues[type.getValue()].size();
    }

    /**
     * Appends a serialized Event to the Event queue.
     * <p>
     * If the queue is full, the oldest entries are truncated.
     */
    public void offer(final Event event) {

        // LOG events and any type not handled below go to the EVENT queue.
        DeliveryQueue.Type queueType = DeliveryQueue.Type.EVENT;

        // An event whose name is in the exclusion set for its type is dropped before it reaches
        // any queue.
        switch (event.type) {

            case TRACE:
                Set<String> excludeTrace = settings.getExcludeTrace();

                if (excludeTrace != null && !excludeTrace.isEmpty()) {
                    TraceEvent trace = (TraceEvent)event;
                    if (excludeTrace.contains(trace.eventName)) {
                        Log.d(TAG, "Excluded trace : " + trace.eventName);
                        return;
                    }
                }
                queueType = DeliveryQueue.Type.TRACE;
                break;

            case ANONYMOUS:
                Set<String> excludeAnonymous = settings.getExcludeX();
                if (excludeAnonymous != null && !excludeAnonymous.isEmpty()) {
                    AnonymousEvent anonymous = (AnonymousEvent)event;

                    if (excludeAnonymous.contains(anonymous.eventName)) {
                        Log.d(TAG, "Excluded X : " + anonymous.eventName);
                        return;
                    }
                }
                queueType = DeliveryQueue.Type.ANONYMOUS;
                break;

            case LOG:
                Set<String> excludeLog = settings.getExcludeLog();

                if (excludeLog != null && !excludeLog.isEmpty()) {
                    LogEvent logEvent = (LogEvent)event;

                    if (excludeLog.contains(logEvent.eventName)) {
                        Log.d(TAG, "Excluded log : " + logEvent.eventName);
                        return;
                    }

                }
                break;
        }

        // The type is recorded before the entry is added, so the task serves queues roughly in
        // arrival order; consecutive events of one type share a single task.
        addTask(queueType);

        deliveryQueues[queueType.getValue()].offer(event.serialize());

        // signal the delivery task if the event should be sent immediately
        if (event.isImmediately()) {
            // Even then the wake-up still depends on the network and shouldSendRequest checks in
            // signal().
            signal();
        }
    }

    public final void signal() {
        // Wakes the delivery task only when something is queued, a network exists and
        // shouldSendRequest agrees; otherwise the entry waits for the task's next scheduled run or
        // a later signal.
        if (isEmptyQueues()|| !isNetworkAvailable()) {
            return;
        }

        try {
            if (!shouldSendRequest()) {
                return;
            }

            lock.lockInterruptibly();
            try {
                // Wakes at most one waiter, and only the delivery thread ever waits here.
                nonEmptyCondition.signal();
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {

        }
    }

    public final void await() throws InterruptedException {
        lock.lockInterruptibly();
        try {
            // Checked again under the lock: a signal sent since run() last checked is not lost.
            if (isEmptyQueues() || !isNetworkAvailable()) {
                // A single await with no loop; the while loop in run re-checks both conditions
                // after any wake-up.
                nonEmptyCondition.await();
            }
        } finally {
            lock.unlock();
        }
    }

    // make request content
    public String makeRequestContent(final DeliveryQueue.Type type, final JSONArray serializedEvents) {

        // Builds the body from tdid and tcid (left out for ANONYMOUS), tsid, the current time, the
        // phase outside the release phase, and the events array. Any failure becomes a
        // RuntimeException, which DeliveryQueue.consume treats like a failed send.
        try {
            final TrackingServiceContext context = TrackingServiceContext.getInstance();

            final LinkedHashMap<String, Object> contentMap = new LinkedHashMap<String, Object>();

            if (type != DeliveryQueue.Type.ANONYMOUS) {
                contentMap.put("tdid", context.deviceId);
                contentMap.put("tcid", context.clientId);
            }

            contentMap.put("tsid", context.serviceId);

            contentMap.put("timestamp", System.currentTimeMillis());

            if (TrackingServiceConfig.isNotReleasePhase()) {
                contentMap.put("phase", TrackingServiceConfig.getPhaseString());
            }

            contentMap.put("events", serializedEvents);

            JSONObject json = new JSONObject(contentMap);

            return json.toString();
        }
        catch (Exception e) {
            throw new RuntimeException("failed to make content of event request", e);
        }
    }

    public final Map<String, String> getHeaderFields(final DeliveryQueue.Type type) {
        final HashMap<String, String> headerMap = new HashMap<String, String>();

        // Errors from DeviceUtils are swallowed, so the request may go out with only some of these
        // headers.
        try {
            headerMap.put("X-LINE-TS-TYPE", type.name());
            headerMap.put("X-LINE-TS-PLATFORM", DeviceUtils.getPlatformName());
            headerMap.put("X-LINE-TS-VERSION", DeviceUtils.getModuleVersion());
        } catch (Exception e) {

        }

        // The settings timestamp header is sent only when the current timestamp is positive.
        if (settings.getTimestamp() > 0) {
            headerMap.put("X-LINE-TS-SETTING-TIMESTAMP", Long.toString(settings.getTimestamp()));
        }

        return  headerMap;
    }

    public void sendRequest(final Map<String, String> headerFields, final String content) throws Exception {

        // Empty content is rejected before any network call.
        if (TextUtils.isEmpty(content)) {
            throw new IllegalArgumentException("content");
        }

        TrackingServiceNetworkRequest networkRequest =
                new TrackingServiceNetworkRequest(urlHost, urlPath, headerFields, content);

        networkRequest.deflate();

        TrackingServiceNetworkResponse networkResponse = networkClient.post(networkRequest);

        // A null or unsuccessful response throws, which sends the batch back to its queue and
        // makes the delivery task back off.
        if (networkResponse == null) {
            throw new RuntimeException("networkResponse is null.");
        }

        if (!networkResponse.isSuccess()) {
            Log.d(TAG, "sendRequest is failed : " + networkResponse.getStatusString());
            throw new RuntimeException(networkResponse.getStatusString());
        }

        Log.d(TAG, "sendRequest is success!");

        // Only a successful response can change settings.
        updateSettings(networkResponse.getBody());
    }

    public final void updateSettings(final String settingJson) {

        // A null body, or one of at most two characters such as {}, carries no settings and is
        // ignored.
        if (settingJson == null || settingJson.length() <= 2) {
            return;
        }

        TrackingServiceSettings newSettings = new TrackingServiceSettings(settingJson);

        // Settings are swapped only when the timestamp differs, so a response repeating the
        // current settings leaves the object untouched.
        if (settings.getTimestamp() != newSettings.getTimestamp()) {
            settings = newSettings;
            Log.d(TAG, "updateSettings : " + settings.toString());
        }
    }

    public final boolean shouldSendRequest() {

        if(!settings.isFlushEnabled()) {
            return false;
        }

        // Whole seconds by integer division, e.g. 29,999 ms since the last send gives 29, below a
        // 30 s interval, so the decision falls to the size check.
        final long interval = (System.currentTimeMillis() - this.lastRequestTime) / 1000;

        if (interval >= settings.getFlushIntervalSec()) {
            return true;
        }

        int entrySize = 0;
        int flushSize = 0;
        try {
            entrySize = sizeOfQueue(getTask(false));
            flushSize = settings.getFlushSize();
        } catch (Exception e) {
            Log.e(TAG, "failed to peekFirst in taskQueue ", e);
            Logger.error(e.getClass().getName(), e.getMessage(), Log.getLocation(new Throwable()));
            // Any exception while reading the head type's queue size makes it send rather than
            // wait.
            return true;
        }

        // Example: with a flush size of 10, 10 entries in the head type's queue send and 9 do not.
        return entrySize >= flushSize;
    }

    public final void registerBroadcast() {

        if (connectivityReceiver != null) {
            Log.d(TAG, "broadcast is already registered");
            return;
        }

        Log.d(TAG, "registerBroadcast");

        // register network change notification
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        // A reconnect wakes the delivery task through signal(); a disconnect only logs, because
        // run checks the network before each send.
        ConnectivityReceiver.ConnectionObserver observer = new ConnectivityReceiver.ConnectionObserver() {
            @Override
            public void onConnect() {
                Log.d(TAG, "onConnect");
                signal();
            }

            @Override
            public void onDisconnect() {
                Log.d(TAG, "onDisconnect");
            }
        };

        // Failures are swallowed, so delivery runs on without connectivity callbacks.
        try {
            connectivityReceiver = new ConnectivityReceiver(observer);

            appContext.registerReceiver(connectivityReceiver, filter);

        } catch (Exception e) {

        }
    }

    public final void unregisterBroadcast() {

        if (connectivityReceiver == null) {
            return;
        }

        Log.d(TAG, "unregisterBroadcast");

        try {
            appContext.unregisterReceiver(connectivityReceiver);
        }
        catch (Exception e) {

        }
        finally {
            // Cleared even if unregistering fails, so registerBroadcast can register again.
            connectivityReceiver = null;
        }
    }

    public final boolean isNetworkAvailable() {
        return DeviceUtils.isNetworkAvailable(appContext);
    }

    /**
     * A non-empty taskQueue is used as it is; an empty one is refilled with only the first
     * non-empty queue type in the order EVENT, TRACE, ANONYMOUS. Returns null if every queue is
     * empty. pop removes the head; otherwise it is only peeked, as shouldSendRequest does.
     */
    public final DeliveryQueue.Type getTask(boolean pop) {

        synchronized (taskQueue) {
            if (taskQueue.isEmpty()) {
                // add available queue
                for (DeliveryQueue.Type type : DeliveryQueue.Type.values()) {
                    if (!deliveryQueues[type.getValue()].isEmpty()) {
                        taskQueue.add(type);
                        break;
                    }
                }
            }

            Log.d(TAG, ">>>>>>> getTask : " + taskQueue.size());

            return pop ? taskQueue.pollFirst() : taskQueue.peekFirst();
        }
    }

    /**
     * Avoids stacking one type twice at the head, e.g. [TRACE] plus TRACE stays [TRACE].
     */
    public final void addFirstTask(DeliveryQueue.Type type) {
        synchronized (taskQueue) {
            // check a previous task
            if (taskQueue.isEmpty() || taskQueue.getFirst() != type) {
                taskQueue.addFirst(type);
            }
        }
    }

    /**
     * e.g. [EVENT] plus EVENT stays [EVENT], plus TRACE gives [EVENT, TRACE]; a type can still
     * reappear further back.
     */
    public final void addTask(DeliveryQueue.Type type) {
        synchronized (taskQueue) {
            // check a previous task
            if (taskQueue.isEmpty() || taskQueue.getLast() != type) {
                taskQueue.add(type);
            }
        }
    }

    public final void clearTask() {
        synchronized (taskQueue) {
            taskQueue.clear();
        }
    }

    public final void scheduleTask(final Runnable task, long delayInMillis) {

        if (task == null) {
            return;
        }

        // Tasks scheduled before start() or after stop() are dropped, and errors from schedule are
        // swallowed.
        ExecutorService exec = executor;

        if (exec == null || exec.isShutdown()) {
            Log.d(TAG, "scheduleTask : executor is shutdown.");
            return;
        }

        try {
            executor.schedule(task, delayInMillis, TimeUnit.MILLISECONDS);
        }
        catch (Exception e) {

        }
    }

    public class DeliveryTask implements Runnable, DeliveryQueue.Consumer {

        /**
         * Reset after each successful batch; nextBackoff supplies the delay before retrying a
         * failed one.
         */
        public ExponentialBackoffCounter requestSendingBackoffCounter = new ExponentialBackoffCounter(5000L, 3.0f, 300000L);
        /**
         * Set by run before each batch and read by consume for the request body and headers, so
         * consume depends on being called from run.
         */
        public DeliveryQueue.Type taskType;

        @Override
        public void run() {

            // check send event queue is not empty and network is available before runnable

            if (executor.isShutdown()) {
                // A task that runs after its executor is shut down exits without sending or
                // rescheduling.
                return;
            }

            // Sleeps until signalled while nothing is queued or no network exists. taskQueue is
            // cleared first so getTask rebuilds it from the queues after the wait. An interrupt,
            // such as from shutdownNow, ends the task. shouldSendRequest gates only signal(); past
            // this loop the task sends regardless of flush size.
            while(isEmptyQueues() || !DeviceUtils.isNetworkAvailable(appContext)) {

                Log.d(TAG, ">>>>>>>> start wait [" + deliveryQueues[0].size() +"] <<<<<<<<");

                try {

                    clearTask();

                    await();

                } catch (InterruptedException e) {
                    return;
                }
            }

            // Pops the type to serve; if that queue has meanwhile been emptied, the task retries
            // after 500 ms.
            taskType = getTask(true);

            Log.d(TAG, ">>>>>>>> wake up " +taskType + " in " + taskQueue + " <<<<<<<< ");

            if (deliveryQueues[taskType.getValue()].isEmpty()) {
                Log.d(TAG, ">>>>>>>> emtpy " +taskType + " in " + taskQueue + " <<<<<<<< ");

                scheduleTask(this, 500);

                return;
            }

            try {

                // Sends up to 100 entries; a failure comes back as InterruptedException after the
                // entries are requeued.
                deliveryQueues[taskType.getValue()].consume(this, 100);

            } catch (InterruptedException e) {
                // reschedule sending request
                addFirstTask(taskType);

                // The type goes back to the head so the failed queue is retried first, after the
                // counter's next backoff delay.
                scheduleTask(this, requestSendingBackoffCounter.nextBackoff());
                return;
            }

            requestSendingBackoffCounter.reset();

            // Feeds the interval check in shouldSendRequest.
            lastRequestTime = System.currentTimeMillis();

            // After a successful batch the next one is tried a second later, so a large queue
            // drains 100 entries at a time.
            scheduleTask(this, 1000);
        }

        @Override
        public void consume(final List<Entry> entryList) throws Exception {

            final JSONArray serializedEventList = Entry.toJSONArray(entryList);

            // An empty array skips the request and returns normally, so DeliveryQueue.consume
            // treats the batch as delivered and deletes its stored rows.
            if (serializedEventList.length() == 0) {
                return;
            }

            final String content = makeRequestContent(taskType, serializedEventList);

            Log.d(TAG, "send event request: " + content);

            sendRequest(getHeaderFields(taskType), content);
        }
    }

    /**
     * Calls flush on every queue so entries held only in memory are written to their tables;
     * stop() starts it after shutting down the executor.
     */
    public class FlushTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            Log.d(TAG, "FlushTask : doInBackground");

            for (DeliveryQueue queue : deliveryQueues) {
                queue.flush();
            }

            return null;
        }
    }
}
