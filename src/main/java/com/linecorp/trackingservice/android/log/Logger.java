/*
 * Queues diagnostic records into a local database and uploads them to a log endpoint through one
 * process-wide instance. The static init builds that instance, which opens the "TsLog" store and a
 * single-thread executor, then queues an upload of the rows already stored; start and stop
 * recreate and shut down the executor. The static log entry points check their input and hand each
 * record to addLog, which serializes and inserts it on the executor thread. An upload wraps the
 * stored entries in a JSON body of device and id fields, compresses it and posts it, and the rows
 * are deleted unless that upload throws.
 */
package com.linecorp.trackingservice.android.log;

import android.content.Context;
import android.text.TextUtils;

import com.linecorp.trackingservice.android.TrackingServiceContext;
import com.linecorp.trackingservice.android.db.DatabaseHelper;
import com.linecorp.trackingservice.android.model.Entry;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkClient;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkRequest;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkResponse;
import com.linecorp.trackingservice.android.util.DeviceUtils;
import com.linecorp.trackingservice.android.util.Log;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Logger {

    public static final String TAG = "TrackingService." + Logger.class.getSimpleName();

    /**
     * Passed to the store in the constructor; because it is not final, a change only affects
     * loggers built afterwards.
     */
    public static int MAX_ENTRY_SIZE = 200;

    public static int MAX_TRUNCATE_ENTRY_SIZE = 20;

    /**
     * Used by every static method; it stays null until init succeeds and is reset to null if
     * construction or queueing the first upload throws.
     */
    public static Logger sharedInstance;

    public final Context appContext;

    public final TrackingServiceContext serviceContext;

    public final String urlHost;

    public final String urlPath;

    public final TrackingServiceNetworkClient networkClient;

    public DatabaseHelper entryDB;

    /**
     * One thread, so database work runs in submission order off the caller's thread; null while
     * stopped, which makes addLog drop records.
     */
    public ExecutorService executor;

    public static synchronized void init(Context context, TrackingServiceContext serviceContext, String urlHost, String urlPath, TrackingServiceNetworkClient networkClient)
    {
        // A second call returns silently even with different arguments, so the first configuration
        // wins.
        if (sharedInstance != null) {
            // already initialized
            return;
        }

        if (context == null) {
            throw new NullPointerException("context");
        }

        if (serviceContext == null) {
            throw new NullPointerException("serviceContext");
        }

        if (TextUtils.isEmpty(urlHost)) {
            throw new IllegalArgumentException("urlHost");
        }

        if (TextUtils.isEmpty(urlPath)) {
            throw new IllegalArgumentException("urlPath");
        }

        if (networkClient == null) {
            throw new NullPointerException("networkClient");
        }

        // Any exception is swallowed and leaves the logger uninitialized, so a failed setup never
        // reaches the caller.
        try {
            sharedInstance = new Logger(context, serviceContext, urlHost, urlPath, networkClient);

            sharedInstance.sendLogFromDB();
        } catch (Exception e) {
            sharedInstance = null;
        }
    }

    public static synchronized void start()
    {
        if (sharedInstance == null) {
            Log.d(TAG, "logger is not initialized!");
            return;
        }

        try {
            // Recreates the executor after stop(); this does not queue another upload of stored
            // rows.
            sharedInstance.init();
        } catch (Exception e) {
        }

        Log.i(TAG, "logger started");
    }

    public static synchronized void stop()
    {
        if (sharedInstance == null) {
            Log.d(TAG, "logger is not initialized!");
            return;
        }

        try {
            // Pending records that have not yet run are discarded by the shutdown.
            sharedInstance.close();
        } catch (Exception e) {
        }

        Log.i(TAG, "logger stopped");
    }

    public Logger(Context appContext, TrackingServiceContext serviceContext, String urlHost, String urlPath, TrackingServiceNetworkClient networkClient) throws IllegalArgumentException
    {
        this.appContext = appContext;

        this.serviceContext = serviceContext;

        this.urlHost = urlHost;

        this.urlPath = urlPath;

        this.networkClient = networkClient;

        this.entryDB = new DatabaseHelper(appContext, "TsLog");
        this.entryDB.setMaxCount(MAX_ENTRY_SIZE);
        this.entryDB.setTruncateCount(MAX_TRUNCATE_ENTRY_SIZE);

        // Runs last so the executor exists before the static init queues sendLogFromDB on it.
        this.init();
    }

    /**
     * Takes the same path as error; no severity is stored with the record.
     */
    public static void debug(String errorCode, String message, String location)
    {
        log(errorCode, message, location);
    }

    public static void error(String errorCode, String message, String location)
    {
        log(errorCode, message, location);
    }

    public static void log(String errorCode, String message, String location)
    {
        // A null or empty errorCode or message drops the record; location is not checked and may
        // be null.
        if (TextUtils.isEmpty(errorCode)) {
            Log.d(TAG, "errorCode is invalid!");
            return;
        }

        if (TextUtils.isEmpty(message)) {
            Log.d(TAG, "message is invalid!");
            return;
        }

        if (sharedInstance == null) {
            Log.d(TAG, "Logger is not initialized!");
            return;
        }

        sharedInstance.addLog(errorCode, message, location);
    }

    public final void init()
    {
        // A live executor is kept, so repeated start() calls do not create extra threads.
        if (executor != null) {
            Log.d(TAG, "logger is already started!");
            return;
        }

        try {
            executor = Executors.newSingleThreadExecutor();
        } catch (Exception e) {
        }
    }

    public final synchronized void close()
    {
        if (executor == null) {
            Log.i(TAG, "logger is already closed");
            return;
        }

        try {
            // shutdownNow interrupts the running task and drops queued ones; the 1 ms wait is only
            // a brief grace period and does not guarantee that the thread has ended.
            executor.shutdownNow();
            executor.awaitTermination(1, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
        } finally {
            // Cleared even if waiting fails, so a later init() can build a fresh executor.
            executor = null;
        }
    }

    /**
     * Synchronized like close(), so the executor cannot be nulled between the check and execute().
     */
    public final synchronized void addLog(String errorCode, String message, String location)
    {
        if (executor == null || executor.isShutdown()) {
            Log.d(TAG, "executor is shutdown.");
            return;
        }

        // The timestamp is taken here on the caller's thread, so it reflects the log call rather
        // than when the task runs.
        final LogEntry logEntry = new LogEntry(errorCode, message, location);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Trims the store using the counts set in the constructor before the new row
                    // goes in.
                    entryDB.truncate();

                    byte[] bytes = logEntry.serialize();
                    if (bytes == null) {
                        return;
                    }

                    Entry entry = Entry.create(bytes);
                    if (entry == null) {
                        return;
                    }

                    entryDB.insertEntry(entry);
                    Log.d(TAG, "addLog : " + entry.jsonString() + " (" + entryDB.count() + ")");
                } catch (Exception e) {
                }
            }
        });
    }

    public final void sendLogFromDB()
    {
        // Called by the static init right after construction, while the executor is fresh.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    entryDB.truncate();

                    List<Entry> entryList = entryDB.getEntries();
                    if (entryList == null || entryList.isEmpty()) {
                        return;
                    }

                    Log.d(TAG, "sendLogFromFile : count " + entryList.size());
                    // sendLog throws when there is no network or the post fails, which skips
                    // deleteAllEntries and keeps the rows; a normal return clears every row,
                    // including those toJSONArray marked dirty.
                    sendLog(entryList);

                    entryDB.deleteAllEntries();
                } catch (Exception e) {
                }
            }
        });

    }

    public final void sendLog(List<Entry> entryList)
    {
        // Dirty or unparseable entries are skipped, so count can be below entryList.size(); zero
        // means nothing is worth sending.
        JSONArray serializedEntries = Entry.toJSONArray(entryList);

        int count = serializedEntries.length();
        if (count == 0) {
            return;
        }

        // Thrown rather than returned, so the caller keeps the stored rows for a later attempt.
        if (!DeviceUtils.isNetworkAvailable(appContext)) {
            throw new RuntimeException("network is not available");
        }

        // An IllegalArgumentException, such as sendRequest's empty-content check, is swallowed, so
        // the caller treats the batch as sent; any other failure is rethrown.
        try {
            String requestContent = makeRequestContent(serializedEntries);
            Log.d(TAG, "send error request: " + requestContent);

            sendRequest(requestContent);
        } catch (IllegalArgumentException e) {
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keys keep insertion order: device fields first, then tdid, tcid, tsid, the send time, and
     * the logs array, e.g.
     * {"aName":…,"brand":…,"tdid":…,"tcid":…,"tsid":…,"timestamp":…,"logs":[{…}]}.
     */
    public final String makeRequestContent(JSONArray serializedEntries)
    {
        try {
            AbstractMap<String, Object> jsonMap = new LinkedHashMap<String, Object>();

            jsonMap.putAll(serviceContext.deviceInfo.getDeviceInfo());

            jsonMap.put("tdid", serviceContext.deviceId);
            jsonMap.put("tcid", serviceContext.clientId);
            jsonMap.put("tsid", serviceContext.serviceId);
            jsonMap.put("timestamp", System.currentTimeMillis());

            jsonMap.put("logs", serializedEntries);

            return new JSONObject(jsonMap).toString();
        } catch (Exception e) {
            throw new RuntimeException("failed to make content of event request", e);
        }
    }

    public final void sendRequest(String content) throws Exception
    {
        if (TextUtils.isEmpty(content)) {
            throw new IllegalArgumentException("content");
        }

        // make request for log api
        TrackingServiceNetworkRequest request = new TrackingServiceNetworkRequest(urlHost, urlPath, null, content);
        // The body is deflated before posting.
        request.deflate();

        // send request
        TrackingServiceNetworkResponse networkResponse = networkClient.post(request);
        if (networkResponse == null) {
            throw new RuntimeException("networkResponse is null.");
        }

        // A non-success status becomes an exception carrying the status string, which makes
        // sendLogFromDB keep the rows.
        if (!networkResponse.isSuccess()) {
            Log.d(TAG, "sendRequest is failed : " + networkResponse.getStatusString());
            throw new RuntimeException(networkResponse.getStatusString());
        }

        Log.d(TAG, "sendRequest is success!");
    }

}
