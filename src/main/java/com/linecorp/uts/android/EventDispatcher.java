/*
 * Moves queued events from a bounded in-memory channel onto persistent delivery queues, on one
 * background thread. start() creates a single-thread executor that runs DispatcherTask, and stop()
 * interrupts that thread and clears the executor so start() can run again. For each event the task
 * chooses the EVENT or ANONYMOUS queue and records that type in the delivery's task queue. It then
 * appends the serialized bytes as an entry, truncating first when the queue is full, and flushes.
 * Last, it signals the delivery unless the event is a background event.
 */
package com.linecorp.uts.android;

import android.content.Context;

import androidx.datastore.preferences.protobuf.FieldType$Collection$EnumUnboxingSharedUtility;

import com.linecorp.uts.android.event.LogEventBackground;
import com.linecorp.uts.android.model.Entry;
import com.linecorp.uts.android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class EventDispatcher {
    public final EventDelivery mEventDelivery;
    /**
     * Producers put EventData here, and take() blocks the dispatcher thread while it is empty;
     * 2048 bounds how many events can wait before reaching a delivery queue.
     */
    public final ArrayBlockingQueue<EventData> mEventChannel;
    /**
     * Non-null only between start() and stop(); start() treats a non-null value as "already
     * running".
     */
    public ExecutorService mExecutor;

    public EventDispatcher(Context context, EventDelivery eventDelivery) {
        this.mEventDelivery = eventDelivery;
        this.mEventChannel = new ArrayBlockingQueue<>(2048);
        this.mExecutor = null;
    }

    /**
     * A second call while the executor exists only logs and returns. An exception while creating
     * or submitting is swallowed, and the started message is still logged in that case.
     */
    public final void start() {
        try {
            if (this.mExecutor != null) {
                Log.d("UTS.EventDispatcher", "dispatcher executor is not terminated");
                return;
            }
            this.mExecutor = Executors.newSingleThreadExecutor();
            this.mExecutor.execute(new DispatcherTask());
        } catch (Exception ignore) {
        }
        Log.d("UTS.EventDispatcher", "event dispatcher started!");
    }

    public final void stop() {
        if (this.mExecutor == null) {
            Log.i("UTS.EventDispatcher", "event dispatcher is already closed");
            return;
        }
        try {
            // shutdownNow interrupts the task thread, which leaves its loop either through take()
            // throwing InterruptedException or through the Thread.interrupted() check; the wait is
            // capped at 50 ms.
            this.mExecutor.shutdownNow();
            this.mExecutor.awaitTermination(50L, TimeUnit.MILLISECONDS);
        } catch (Exception ignore) {
        } finally {
            // Cleared in finally, so a later start() builds a fresh executor even if shutdown or
            // the wait threw.
            this.mExecutor = null;
        }
        Log.d("UTS.EventDispatcher", "event dispatcher stopped.");
    }

    public final class DispatcherTask implements Runnable {
        @Override
        public final void run() {
            EventData eventData;
            Log.d("UTS.EventDispatcher", ">>>>>>>> start dispatcher task <<<<<<<<");
            while (!Thread.interrupted()) {
                try {
                    eventData = mEventChannel.take();
                } catch (InterruptedException e) {
                    Log.d("UTS.EventDispatcher", "dispatcher task thread interrupted");
                    break;
                }
                EventDelivery eventDelivery = mEventDelivery;
                // the second log type goes to the anonymous queue, everything else to the event queue
                DeliveryQueue.Type type = DeliveryQueue.Type.EVENT;
                if (FieldType$Collection$EnumUnboxingSharedUtility.ordinal(eventData.mEvent.mLogType) == 1) {
                    type = DeliveryQueue.Type.ANONYMOUS;
                }
                byte[] serializedData = eventData.mSerializedData;
                synchronized (eventDelivery.mTaskQueue) {
                    // Only a change of type adds a marker: the sequence EVENT, EVENT, ANONYMOUS,
                    // EVENT appends EVENT, ANONYMOUS, EVENT, because adjacent duplicates are
                    // collapsed.
                    if (eventDelivery.mTaskQueue.isEmpty() || eventDelivery.mTaskQueue.getLast() != type) {
                        eventDelivery.mTaskQueue.add(type);
                    }
                }
                // type.mValue is used as an array index, so every Type's mValue must lie within
                // mDeliveryQueues.
                DeliveryQueue deliveryQueue = eventDelivery.mDeliveryQueues[type.mValue];
                // Holding the queue's lock keeps load, truncate, offer and flush together against
                // any other code that locks the same DeliveryQueue.
                synchronized (deliveryQueue) {
                    // Stored entries are loaded before the first append, so the new entry lands
                    // after them.
                    if (!deliveryQueue.mLoaded) {
                        deliveryQueue.load();
                    }
                    boolean added = false;
                    try {
                        // When the deque is at or above mMaxQueueSize, truncate() runs once before
                        // the offer.
                        if (deliveryQueue.mEntryDeque.size() >= deliveryQueue.mMaxQueueSize) {
                            deliveryQueue.truncate();
                        }
                        Entry entry = Entry.create(serializedData);
                        if (entry == null) {
                            Log.d("UTS.DeliveryQueue", "failed to create entry.");
                        } else {
                            deliveryQueue.mEntryDeque.offer(entry);
                            added = true;
                        }
                    } catch (Exception ignore) {
                    }
                    // If Entry.create returns null or anything in the try block throws, the event
                    // is dropped without a flush.
                    if (added) {
                        deliveryQueue.flush();
                    }
                }
                // Background events are persisted but do not call signal().
                if (!(eventData.mEvent instanceof LogEventBackground)) {
                    eventDelivery.signal();
                }
            }
            Log.d("UTS.EventDispatcher", ">>>>>>>> exit dispatcher task <<<<<<<<");
        }
    }
}
