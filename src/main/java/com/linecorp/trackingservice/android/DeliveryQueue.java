/*
 * Keeps serialized tracking entries for one Type in an in-memory deque backed by a database table,
 * so queued entries outlive the process. Producers call offer, which reads the table on first use,
 * trims the deque once it reaches capacity, appends the new entry and writes it to the table
 * through flush. The delivery thread calls consume to take a batch from the head, hand it to a
 * Consumer, and then delete the batch's rows or put the batch back. Every method that changes
 * entryDeque is synchronized on the instance.
 */
package com.linecorp.trackingservice.android;

import android.content.Context;

import com.linecorp.trackingservice.android.db.DatabaseHelper;
import com.linecorp.trackingservice.android.log.Logger;
import com.linecorp.trackingservice.android.model.Entry;
import com.linecorp.trackingservice.android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Deque for synchronized event queue
 */

public class DeliveryQueue {

    /**
     * Receives one batch taken from the head of the deque; throwing makes consume return the batch
     * to the deque.
     */
    public interface Consumer {
        void consume(final List<Entry> entryList) throws Exception;
    }

    /**
     * EventDelivery indexes its deliveryQueues array by value, so the values must stay 0, 1, 2
     * with no gaps.
     */
    public enum Type {
        EVENT(0),
        TRACE(1),
        ANONYMOUS(2);

        public final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

    }

    public static final String TAG = "TrackingService." + DeliveryQueue.class.getSimpleName();

    /**
     * Capacity of the in-memory deque, also passed to the table as its max count; reaching it in
     * offer triggers truncate.
     */
    public static int MAX_CACHED_ENTRY_SIZE = 2048;
    public static int MAX_TRUNCATE_ENTRY_SIZE = 100;

    /**
     * Set once by load; offer calls load lazily so the table is read before the first append.
     */
    public volatile boolean loaded = false;
    public Deque<Entry> entryDeque = new ArrayDeque<Entry>();
    public DatabaseHelper entryDB;

    public DeliveryQueue(final Context context, final Type type) {

        final String dbTableName = getTableName(type);

        entryDB = new DatabaseHelper(context, dbTableName);

        entryDB.setMaxCount(MAX_CACHED_ENTRY_SIZE);
        entryDB.setTruncateCount(MAX_TRUNCATE_ENTRY_SIZE);

    }

    /**
     * Runs at most once per instance. A table holding more than four times the capacity (over 8192
     * rows) is cleared; otherwise the table's own truncate runs before its rows are appended to
     * the deque.
     */
    public final synchronized void load() {

        if (loaded) {
            return;
        }

        // Set before the table work, so a failed read is not retried by later calls.
        loaded = true;

        if (entryDB.count() > MAX_CACHED_ENTRY_SIZE * 4) {
            entryDB.deleteAllEntries();
            Logger.debug("Truncate", "all entries is deleted.", Log.getLocation(new Throwable()));
        }
        else {
            entryDB.truncate();
        }

        try {
            entryDeque.addAll(entryDB.getEntries());
            Log.d(TAG, "load : " + entryDeque.size());
        } catch (Exception e) {
            Log.e(TAG, "failed to load entries", e);
            Logger.error(e.getClass().getName(), e.getMessage(), Log.getLocation(new Throwable()));
        }
    }

    public int size() {
        return entryDeque.size();
    }

    public boolean isEmpty() {
        return entryDeque.size() == 0 ? true : false;
    }

    public synchronized void offer(final byte[] serializedEvent) {

        if (!loaded) {
            load();
        }

        try {
            final int deliverySize = entryDeque.size();
            // Example: with 2048 entries queued, truncate drops the 100 oldest, leaving 1948
            // before the new entry is appended.
            if (deliverySize >= MAX_CACHED_ENTRY_SIZE) {
                truncate();
            }

            final Entry entry = Entry.create(serializedEvent);
            // A null entry is skipped without touching the table.
            if (entry == null) {
                Log.d(TAG, "failed to create entry.");
                return;
            }

            entryDeque.offer(entry);
        } catch (Exception e) {
            Log.e(TAG, "failed to offer entry", e);
            Logger.error(e.getClass().getName(), e.getMessage(), Log.getLocation(new Throwable()));
            return;
        }

        // Writes the new entry, and any earlier one not yet stored, to the table.
        flush();
    }

    /**
     * Count is the overflow above capacity plus MAX_TRUNCATE_ENTRY_SIZE, e.g. 2050 entries give 2
     * + 100 = 102. Entries are popped from the head, oldest first, and only those already stored
     * have rows to delete. offer calls it only at or above capacity, so the count is at least 100.
     */
    public final synchronized void truncate() throws Exception {

        final int truncateCount = (entryDeque.size() - MAX_CACHED_ENTRY_SIZE) + MAX_TRUNCATE_ENTRY_SIZE;

        final List<Long> idList = new ArrayList<Long>(truncateCount);

        for (int i = 0; i < truncateCount; i++) {
            final Entry entry = entryDeque.pop();
            if (entry.isInserted()) {
                idList.add(entry.entryId);
            }
        }

        if (idList.size() > 0) {
            entryDB.deleteEntries(idList);
        }

        Logger.debug("Truncate", "truncate count " + truncateCount, Log.getLocation(new Throwable()));
    }

    public synchronized void flush() {

        if (entryDeque.isEmpty()) {
            return;
        }

        try {
            // Walks head to tail; an exception stops the loop, leaving later entries unstored
            // until the next flush.
            for (final Entry entry : entryDeque) {
                if (entry.isInserted()) {
                    continue;
                }

                // The returned id is what truncate and consume later pass to deleteEntries.
                entry.entryId = entryDB.insertEntry(entry);
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to flush entries", e);
            Logger.error(e.getClass().getName(), e.getMessage(), Log.getLocation(new Throwable()));
        }

    }

    public final String getTableName(final Type type) {
        switch (type) {
            case TRACE:
                return "TsTrace";
            case ANONYMOUS:
                return "TsAnonymous";
            default:
                return "TsEvent";
        }
    }

    /**
     * iterate entries and consume entries
     *
     * @param batchOfEntry a batch api of entry
     * @throws InterruptedException
     */
    public synchronized void consume(final Consumer batchOfEntry, final int maxCount) throws InterruptedException {

        // Takes at most maxCount entries from the head; an empty deque yields an empty batch that
        // is still passed to the consumer.
        final int sendCount = Math.min(entryDeque.size(), maxCount);

        final List<Entry> sentEntryList = new ArrayList<Entry>(sendCount);
        final List<Entry> failedEntryList = new ArrayList<Entry>(sendCount);

        for (int i = 0; i < sendCount; i++) {
            try {
                sentEntryList.add(entryDeque.pop());
            } catch (Exception e) {
                Logger.error(e.getClass().getName(), e.getMessage(), Log.getLocation(new Throwable()));
                return;
            }
        }

        try {

            // send entries
            batchOfEntry.consume(sentEntryList);

            // remove consumed entries from db
            final List<Long> idList = new ArrayList<Long>(sentEntryList.size());
            for (Entry consumed : sentEntryList) {
                if (consumed.isInserted()) {
                    idList.add(consumed.entryId);
                }
            }

            if (!idList.isEmpty()) {
                // A failed delete does not undo the send, so the sent entries are not put back.
                try {
                    entryDB.deleteEntries(idList);
                } catch (Exception e) {
                    Log.e(TAG, "failed to delete sent entries", e);
                    Logger.error(e.getClass().getName(), e.getMessage(), Log.getLocation(new Throwable()));
                }
            }

        } catch (final Exception e) {
            // Any consumer failure, including a failed send, moves the whole batch to the requeue
            // list and is rethrown as InterruptedException, which DeliveryTask uses to back off.
            failedEntryList.addAll(sentEntryList);

            throw new InterruptedException(e.getMessage());
        } finally {
            // Walking backwards with offerFirst restores the original order at the front, e.g.
            // batch [a, b, c] goes back as a, b, c ahead of newer entries. Entries whose isDirty()
            // is true are dropped rather than requeued. After a successful send this list is empty
            // and nothing is put back.
            for (int i = failedEntryList.size() - 1; i >= 0; i--) {
                if (failedEntryList.get(i).isDirty() == false) {
                    entryDeque.offerFirst(failedEntryList.get(i));
                }
            }
        }
    }
}
