/*
 * Keeps one in-memory deque of log entries, backed by a database table, and moves entries between
 * the two. load fills the deque from the database once. flush gives each entry without a row id
 * its own row. consume pops a batch for a delivery task and deletes the sent rows. truncate drops
 * the oldest entries when the deque grows too large. All four methods lock the instance, so a
 * batch pop, a flush and a trim never interleave.
 */
package com.linecorp.uts.android;

import android.os.Handler;
import android.os.Looper;

import com.facebook.ErrorNotifier;
import com.linecorp.twshopping.ErrorCallback;
import com.linecorp.uts.android.db.DatabaseHelper;
import com.linecorp.uts.android.log.Logger;
import com.linecorp.uts.android.model.Entry;
import com.linecorp.uts.android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DeliveryQueue {

  /**
   * Each constant's mValue is the index of its queue in EventDelivery's queue array, so the values
   * must stay distinct and run from 0 to the number of constants minus one.
   */
  public enum Type {
    EVENT(0),
    ANONYMOUS(1);

    public final int mValue;

    Type(int value) {
      mValue = value;
    }
  }

  /**
   * Soft cap on the deque: truncate trims to 100 below it, and load wipes the database when it
   * holds more than four times this many rows.
   */
  public int mMaxQueueSize;

  /**
   * Set at the start of load, so load fills the deque at most once, even if that first attempt
   * fails.
   */
  public volatile boolean mLoaded;

  public ArrayDeque<Entry> mEntryDeque;
  public DatabaseHelper mEntryDB;

  /**
   * Pops at most 100 entries from the front: with 250 queued, 100 are sent and 150 stay. If the
   * consumer throws, the batch is put back and an InterruptedException tells the caller to retry
   * later.
   */
  public final synchronized void consume(EventDelivery.DeliveryTask consumer) throws InterruptedException {
    int size = Math.min(mEntryDeque.size(), 100);
    ArrayList<Entry> entries = new ArrayList<>(size);
    List<Entry> dirtyEntries = new ArrayList<>(size);
    // make entries of x amount of batch size from queue.
    try {
      for (int i = 0; i < size; ++i) {
        entries.add(mEntryDeque.pop());
      }
    } catch (Exception e) {
      Logger.error(e.getClass().getName(),
          e.getMessage(),
          Log.getLocation(new Throwable(), 0));
      return;
    }
    try {
      consumer.consume(entries);
      ArrayList<Long> ids = new ArrayList<>(entries.size());
      for (Entry entry : entries) {
        // An id of -1 or less means flush never wrote the entry to the database, so there is no
        // row to delete.
        if (entry.mEntryId > -1) {
          ids.add(entry.mEntryId);
        }
      }
      if (!ids.isEmpty()) {
        // A failed delete does not undo the send, so the sent entries are not put back.
        try {
          mEntryDB.deleteEntries(ids);
        } catch (Exception e) {
          Log.e("UTS.DeliveryQueue", "failed to delete sent entries", e);
          Logger.error(e.getClass().getName(),
              e.getMessage(),
              Log.getLocation(new Throwable(), 0));
        }
      }
    } catch (Exception e) {
      // the entries of deque will be added later when the process finished.
      dirtyEntries.addAll(entries);
      throw new InterruptedException(e.getMessage());
    } finally {
      // push entries that failed to be consumed back to the front of the deque, unless they are dirty.
      for (int i = dirtyEntries.size() - 1; i >= 0; --i) {
        if (!dirtyEntries.get(i).mDirty) {
          mEntryDeque.offerFirst(dirtyEntries.get(i));
        }
      }
    }
  }

  /**
   * Inserts each entry whose id is still -1 or less and stores the returned row id, so consume and
   * truncate can later delete that row. An exception ends the loop; entries already inserted keep
   * their ids, and the rest get another try on the next flush.
   */
  public final synchronized void flush() {
    if (mEntryDeque.isEmpty()) {
      return;
    }
    try {
      Iterator<Entry> iter = mEntryDeque.iterator();
      while (iter.hasNext()) {
        Entry entry = iter.next();
        if (entry.mEntryId > -1) {
          continue;
        } else {
          entry.mEntryId = mEntryDB.insertEntry(entry);
        }
      }
    } catch (Exception e) {
      Log.e("UTS.DeliveryQueue", "failed to flush entries", e);
      Logger.error(e.getClass().getName(),
          e.getMessage(),
          Log.getLocation(new Throwable(), 0));
    }
  }

  public final synchronized void load() {
    if (mLoaded) {
      return;
    }
    mLoaded = true;
    // With the default cap of 2048, more than 8192 stored rows wipes the table before loading.
    if (mEntryDB.count() > mMaxQueueSize * 4) {
      mEntryDB.deleteAllEntries();
      Logger.debug("all entries is deleted.", Log.getLocation(new Throwable(), 0));
    } else {
      mEntryDB.truncate();
    }
    try {
      // Appends after any entries already queued in memory.
      mEntryDeque.addAll(mEntryDB.getEntries());
      Log.d("UTS.DeliveryQueue", "load : " + mEntryDeque.size());
    } catch (Exception e) {
      Log.e("UTS.DeliveryQueue", "failed to load entries", e);
      Logger.error(e.getClass().getName(),
          e.getMessage(),
          Log.getLocation(new Throwable(), 0));
    }
  }

  /**
   * Before trimming, posts an error notification to the main thread when a callback is set.
   */
  public final synchronized void truncate() throws Exception {
    ErrorCallback errorCallback = UTSContext.sSharedInstance.mErrorCallback;
    if (errorCallback != null) {
      new Handler(Looper.getMainLooper())
          .post(new ErrorNotifier(1, errorCallback.callback));
    }
    // Example: 2200 queued with a cap of 2048 gives 252 removed, which leaves 1948.
    int size = mEntryDeque.size() - mMaxQueueSize + 100; // overflow cache 100 records;
    ArrayList<Long> ids = new ArrayList<>(size);
    for (int i = 0; i < size; ++i) {
      Entry entry = mEntryDeque.pop();
      if (entry.mEntryId > -1) {
        ids.add(entry.mEntryId);
      }
    }
    if (ids.size() > 0) {
      mEntryDB.deleteEntries(ids);
    }
    Logger.debug("truncate count " + size, Log.getLocation(new Throwable(), 0));
  }
}
