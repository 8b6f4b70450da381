/*
 * Replays impression records kept in a local database as impression log events, then empties that
 * database. init() opens the database and starts a single-thread executor whose first task sends
 * all stored entries and then deletes them. clearImpressions() later queues another deletion on
 * the same executor, so database work runs on one thread in submission order.
 * sendLogEventImpressionEntries parses each entry's JSON and splits its "eil" list into batches of
 * at most 100 items. It logs one impression event per batch, carrying every other key unchanged.
 */
package com.linecorp.uts.android;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linecorp.uts.android.db.DatabaseHelper;
import com.linecorp.uts.android.event.internal.LogEventImpression;
import com.linecorp.uts.android.model.Entry;
import com.linecorp.uts.android.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImpressionManager {
    /**
     * JSON key of the item list that is split into batches.
     */
    private static final String EVENT_ITEM_LIST_KEY = "eil";

    public DatabaseHelper mImpressionDB;
    public final ArrayList<Impression> mImpressions = new ArrayList<>();
    public ExecutorService mExecutor;

    /**
     * Must run before clearImpressions, which relies on mExecutor. Any failure is rethrown as
     * IllegalArgumentException.
     */
    public final void init(final Context context) {
        try {
            Log.d("UTS.ImpressionManager", "init start");
            mImpressionDB = new DatabaseHelper(context, "UTSImpression");
            mImpressionDB.mMaxCount = 10000;
            mExecutor = Executors.newSingleThreadExecutor();
            mExecutor.execute(new SendLogEventImpressionsFromDBTask());
            Log.d("UTS.ImpressionManager", "init end");
        } catch (Exception e) {
            throw new IllegalArgumentException("impression DB", e);
        }
    }

    /**
     * The database deletion runs later on the executor, while the in-memory list is cleared at
     * once on the caller's thread.
     */
    public final void clearImpressions() {
        mExecutor.execute(new ClearDBTask());
        Log.d("UTS.ImpressionManager", "clearImpressions reset all impressions");
        for (Impression impression : mImpressions) {
            synchronized (impression) {
            }
        }
        Log.d("UTS.ImpressionManager", "clear mImpressions");
        mImpressions.clear();
    }

    /**
     * Null entries and entries without the "eil" key are skipped. Any exception stops processing
     * of the remaining entries and is only logged.
     */
    public static void sendLogEventImpressionEntries(ArrayList<Entry> entries) {
        try {
            Log.d("UTS.ImpressionManager", "sendLogEventImpressionEntries entries size: " + entries.size());
            for (Entry entry : entries) {
                if (entry == null) {
                    Log.d("UTS.ImpressionManager", "sendLogEventImpressionEntries entry is null");
                    continue;
                }

                Type type = new TypeToken<Map<String, Object>>() {}.getType();
                Gson gson = GsonSerializer.sGsonInstance;
                // Gson turns JSON objects into maps and arrays into lists for Object-typed values,
                // which the list cast below depends on.
                Map<String, Object> eventData = (Map<String, Object>) gson.fromJson(entry.mData, TypeToken.get(type));

                if (!eventData.containsKey(EVENT_ITEM_LIST_KEY)) {
                    continue;
                }

                Log.d("UTS.ImpressionManager", "sendLogEventImpressionEntries entry has EVENT_ITEM_LIST_KEY");

                List<Map<String, Object>> eventItemList = (List<Map<String, Object>>) eventData.get(EVENT_ITEM_LIST_KEY);
                Log.d("UTS.ImpressionManager", "sendLogEventImpressionEntries eventItemList size: " + eventItemList.size());

                ArrayList<List<Map<String, Object>>> eventItemListBatchList = new ArrayList<>();
                int startIndex = 0;
                int size = eventItemList.size();

                // Example: 250 items give slices [0,100), [100,200) and [200,250), so three
                // batches; an empty list gives no batch and no event.
                while (startIndex < size) {
                    int endIndex = startIndex + 100;
                    // Each slice is copied into its own ArrayList rather than kept as a subList
                    // view of eventItemList.
                    List<Map<String, Object>> batch = new ArrayList<>(eventItemList.subList(startIndex, Math.min(size, endIndex)));
                    eventItemListBatchList.add(batch);
                    startIndex = endIndex;
                }

                Log.d("UTS.ImpressionManager", "sendLogEventImpressionEntries split eventItemList to " + eventItemListBatchList.size() + " batches");
                for (List<Map<String, Object>> eventItemListBatch : eventItemListBatchList) {
                    Log.d("UTS.ImpressionManager", "sendLogEventImpressionEntries eventItemListBatch size: " + eventItemListBatch.size());
                    // The same map is reused for every batch, with only the item list replaced
                    // before each event is built.
                    eventData.put(EVENT_ITEM_LIST_KEY, eventItemListBatch);
                    LogEventImpression.Builder builder = new LogEventImpression.Builder(eventData);
                    UTS._logEvent(new LogEventImpression(builder));
                }
            }
        } catch (Exception sendException) {
            Log.e("UTS.ImpressionManager", "failed to send impressions", sendException);
        }
    }

    public final class SendLogEventImpressionsFromDBTask implements Runnable {
        @Override
        public final void run() {
            Log.d("UTS.ImpressionManager", ">>>>>>>> start SendLogEventImpressionsFromDBTask <<<<<<<<");
            // Deletion follows sending and runs even if sending failed, because
            // sendLogEventImpressionsFromDB catches its own exceptions.
            ImpressionManager.this.sendLogEventImpressionsFromDB();
            ImpressionManager.this.clearDB();
            Log.d("UTS.ImpressionManager", ">>>>>>>> exit SendLogEventImpressionsFromDBTask <<<<<<<<");
        }
    }

    private void sendLogEventImpressionsFromDB() {
        Log.d("UTS.ImpressionManager", "sendLogEventImpressionsFromDB start");
        try {
            ImpressionManager.sendLogEventImpressionEntries(mImpressionDB.getEntries());
        } catch (Exception e) {
            Log.e("UTS.ImpressionManager", "failed to sendLogEventImpressionsFromDB", e);
        }
        Log.d("UTS.ImpressionManager", "sendLogEventImpressionsFromDB end");
    }

    private void clearDB() {
        Log.d("UTS.ImpressionManager", "clearDB deleteAllEntries");
        mImpressionDB.deleteAllEntries();
    }

    public final class ClearDBTask implements Runnable {
        @Override
        public final void run() {
            Log.d("UTS.ImpressionManager", ">>>>>>>> start ClearDBTask <<<<<<<<");
            ImpressionManager.this.clearDB();
            Log.d("UTS.ImpressionManager", ">>>>>>>> exit ClearDBTask <<<<<<<<");
        }
    }

}
