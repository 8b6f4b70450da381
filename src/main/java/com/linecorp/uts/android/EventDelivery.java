/*
 * Uploads queued log entries in the background. The constructor builds one DeliveryQueue per Type,
 * each with its own database. start registers a callback for validated networks and creates one
 * scheduled thread that runs a DeliveryTask and a GetUTSSettingsTask. The DeliveryTask waits on
 * mNonEmptyCondition until a queue has entries and a network is active; signal wakes it. Each pass
 * picks a Type through getTask and sends one batch through DeliveryQueue.consume, which calls back
 * into DeliveryTask.consume to build and POST the body; the task then reschedules itself, backing
 * off after failures. stop ends the executor and flushes every queue to its database on a separate
 * thread.
 */
package com.linecorp.uts.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.linecorp.uts.android.db.DatabaseHelper;
import com.linecorp.uts.android.log.Logger;
import com.linecorp.uts.android.model.Entry;
import com.linecorp.uts.android.network.HttpURLConnectionClient;
import com.linecorp.uts.android.network.UTSNetworkClient;
import com.linecorp.uts.android.network.UTSNetworkRequest;
import com.linecorp.uts.android.network.UTSNetworkResponse;
import com.linecorp.uts.android.util.ExponentialBackoffCounter;
import com.linecorp.uts.android.util.Log;

import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public final class EventDelivery {

  /**
   * The delivery thread awaits mNonEmptyCondition under mLock, and signal() signals it; a signal
   * sent while no thread is waiting has no effect.
   */
  public final ReentrantLock mLock;
  public final Condition mNonEmptyCondition;

  /**
   * Order of queue types to serve. It is guarded by its own monitor, not by mLock.
   */
  public final ArrayDeque<DeliveryQueue.Type> mTaskQueue;

  public ConnectivityManager mConnectivityManager;
  public ConnectivityManager.NetworkCallback mNetworkCallback;

  public final Context mAppContext;

  public final String mUrlHost;
  public final String mUrlPath;
  public final String mUrlSettings;

  public final UTSNetworkClient mNetworkClient;

  public final DeliveryQueue[] mDeliveryQueues;

  public volatile UTSSettings mSettings;
  /**
   * Set after each successful batch and read by shouldSendRequest.
   */
  public long mLastRequestTime;

  public ScheduledExecutorService mExecutor;

  public EventDelivery(Context context, String urlHost, UTSNetworkClient networkClient) {
    mLock = new ReentrantLock();
    mNonEmptyCondition = mLock.newCondition();
    mTaskQueue = new ArrayDeque<>();
    mAppContext = context;
    mUrlHost = urlHost;
    mUrlPath = "/event";
    mUrlSettings = "/settings";
    mNetworkClient = networkClient;
    DeliveryQueue.Type[] types = DeliveryQueue.Type.values();
    mDeliveryQueues = new DeliveryQueue[types.length];
    try {
      for (DeliveryQueue.Type type : types) {
        // Indexing by mValue needs the enum values to be exactly 0 and 1 for this array of two.
        mDeliveryQueues[type.mValue] = new DeliveryQueue();
        mDeliveryQueues[type.mValue].mMaxQueueSize = 2048;
        mDeliveryQueues[type.mValue].mLoaded = false;
        mDeliveryQueues[type.mValue].mEntryDeque = new ArrayDeque<>();
        // Each type gets its own database name, so event and anonymous entries are stored apart.
        String name = type == DeliveryQueue.Type.ANONYMOUS ? "UTSAnonymous" : "UTSEvent";
        mDeliveryQueues[type.mValue].mEntryDB = new DatabaseHelper(context, name);
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("deliveryQueues", e);
    }
    mSettings = new UTSSettings();
    mLastRequestTime = 0;
    mExecutor = null;
  }

  /**
   * When the task queue is empty, adds the first Type in declaration order whose deque has
   * entries, so EVENT goes before ANONYMOUS. delete=true removes the head and delete=false only
   * peeks; the result is null when every deque is empty.
   */
  public final DeliveryQueue.Type getTask(boolean delete) {
    synchronized (mTaskQueue) {
      if (mTaskQueue.isEmpty()) {
        for (DeliveryQueue.Type type : DeliveryQueue.Type.values()) {
          if (mDeliveryQueues[type.mValue].mEntryDeque.size() != 0) {
            mTaskQueue.add(type);
            break;
          }
        }
      }
      Log.d("UTS.EventDelivery", ">>>>>>> getTask : " + mTaskQueue.size());
      return delete ? mTaskQueue.pollFirst() : mTaskQueue.peekFirst();
    }
  }

  /**
   * Listens only for validated networks, and onAvailable calls signal, so a waiting DeliveryTask
   * resumes when connectivity returns. Both fields being set means a callback is already
   * registered.
   */
  public final void registerBroadcast() {
    if (mConnectivityManager != null && mNetworkCallback != null) {
      Log.d("UTS.EventDelivery", "broadcast is already registered");
      return;
    }
    Log.d("UTS.EventDelivery", "");
    try {
      mConnectivityManager = (ConnectivityManager) mAppContext
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkRequest request = new NetworkRequest.Builder()
          .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build();
      mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          Log.d("UTS.EventDelivery", "");
          signal();
        }

        @Override
        public void onLost(Network network) {
          Log.d("UTS.EventDelivery", "");
        }
      };
      mConnectivityManager.registerNetworkCallback(request, mNetworkCallback);
    } catch (Exception e) {
    }
  }

  /**
   * Does nothing when the executor is null or shut down, so a DeliveryTask that reschedules itself
   * after stop simply ends. Scheduling exceptions are swallowed.
   */
  public final void scheduleTask(long delay, Runnable task) {
    if (mExecutor == null || mExecutor.isShutdown()) {
      Log.d("UTS.EventDelivery", "scheduleTask : executor is shutdown.");
      return;
    }
    try {
      mExecutor.schedule(task, delay, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
    }
  }

  public final boolean shouldSendRequest() {
    // neither a minimum delay nor a queue size threshold is applied
    if (((System.currentTimeMillis() - mLastRequestTime) / 1000) >= 0) {
      return true;
    }
    try {
      DeliveryQueue.Type type = getTask(false);
      int size = mDeliveryQueues[type.mValue].mEntryDeque.size();
      if (size < 0) {
        return false;
      }
    } catch (Exception e) {
      Log.e("UTS.EventDelivery", "failed to peekFirst in taskQueue ", e);
      Logger.error(e.getClass().getName(),
          e.getMessage(),
          Log.getLocation(new Throwable(), 0));
    }
    return true;
  }

  /**
   * Only the first non-empty deque is checked. Waking needs a connectivity service, an active
   * network with capabilities and shouldSendRequest returning true. Otherwise the delivery thread
   * keeps waiting.
   */
  public final void signal() {
    boolean shouldSignal = false;
    for (DeliveryQueue deliveryQueue : mDeliveryQueues) {
      if (deliveryQueue.mEntryDeque.size() != 0) {
        ConnectivityManager conn = (ConnectivityManager) mAppContext
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) {
          break;
        }
        NetworkCapabilities activeNetwork = conn.getNetworkCapabilities(conn.getActiveNetwork());
        if (activeNetwork == null) {
          break;
        }
        if (!shouldSendRequest()) {
          break;
        }
        shouldSignal = true;
        break;
      }
    }
    if (!shouldSignal) {
      return;
    }
    try {
      // Condition.signal needs the lock to be held. If the thread is interrupted while waiting for
      // the lock, this signal is dropped.
      mLock.lockInterruptibly();
      try {
        mNonEmptyCondition.signal();
      } finally {
        mLock.unlock();
      }
    } catch (InterruptedException e) {
    }
  }

  /**
   * registerBroadcast runs on every call, but a non-null executor means delivery is already
   * running. Both tasks share one thread, so the settings fetch (after 100 ms) and the first
   * delivery pass (after 1 s) never run at the same time.
   */
  public final void start() {
    try {
      registerBroadcast();
      if (mExecutor != null) {
        Log.d("UTS.EventDelivery", "delivery executor is not terminated");
        return;
      }
      mExecutor = Executors.newSingleThreadScheduledExecutor();
      scheduleTask(1000, new DeliveryTask());

      scheduleTask(100, new GetUTSSettingsTask());
    } catch (Exception e) {
    }
    Log.d("UTS.EventDelivery", "event delivery started!");
  }

  public final void stop() {
    if (mExecutor == null) {
      Log.i("UTS.EventDelivery", "event delivery is already closed");
      return;
    }
    try {
      unregisterBroadcast();
      // shutdownNow interrupts a DeliveryTask blocked in await, which ends its run; the wait for
      // termination is at most 60 ms.
      mExecutor.shutdownNow();
      mExecutor.awaitTermination(60, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      // ignore
    } finally {
      // Cleared even on failure, so a later start can create a new executor.
      mExecutor = null;
    }
    try {
      ExecutorService flushExecutor = Executors.newSingleThreadExecutor();
      // Runs on its own thread, because the scheduled executor is already shut down; entries still
      // in memory get database rows.
      flushExecutor.submit(new FlushTask().new AsyncRunnable());
      // The flush still runs; the thread ends once it is done.
      flushExecutor.shutdown();
    } catch (Exception e) {
    }
    Log.d("UTS.EventDelivery", "event delivery stopped.");
  }

  public final void unregisterBroadcast() {
    if (mConnectivityManager == null) {
      return;
    }
    Log.d("UTS.EventDelivery", "");
    try {
      if (mConnectivityManager != null) {
        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
      }
    } catch (Exception e) {
    } finally {
      // Cleared in finally, so registerBroadcast can register again even if unregistering threw.
      mConnectivityManager = null;
      mNetworkCallback = null;
    }
  }

  /**
   * Fetches settings once with a GET on the settings path; this task is not rescheduled. Bodies of
   * two characters or fewer, such as "{}", leave the current settings in place. A body that fails
   * to parse, or parses to null, resets them to defaults. mSettings is volatile, so other threads
   * see the new object.
   */
  public final class GetUTSSettingsTask implements Runnable {

    @Override
    public void run() {
      try {
        UTSNetworkRequest request = new UTSNetworkRequest(mUrlHost, mUrlSettings, "");
        // The client must be an HttpURLConnectionClient; any other type throws, and the outer
        // catch only logs it.
        UTSNetworkResponse response = ((HttpURLConnectionClient) mNetworkClient)
            .request(request, HttpURLConnectionClient.RequestType.GET);
        if (!response.isSuccess()) {
          return;
        }
        Log.d("UTS.EventDelivery", "getUTSSettings is success!");
        String body = response.mResponseBody;
        if (body == null || body.length() <= 2) {
          return;
        }
        UTSSettings settings = null;
        try {
          settings = new Gson().fromJson(body, UTSSettings.class);
        } catch (Exception e) {
        }
        try {
          // fall back to default settings when the body could not be parsed
          if (settings == null) {
            settings = new UTSSettings();
          }
          mSettings = settings;
          Log.d("UTS.EventDelivery", "updateSettings : " + mSettings.toString());
        } catch (Exception e) {
          Log.d("UTS.EventDelivery", "updateSettings failed : " + e.getMessage());
        }
      } catch (Exception e) {
        Log.d("UTS.EventDelivery", "getUTSSettings failed: " + e.getMessage());
      }
    }
  }

  /**
   * Flushes each queue in array order, so their in-memory entries get database rows.
   */
  public final class FlushTask {

    public final class AsyncRunnable implements Runnable {
      @Override
      public void run() {
        for (DeliveryQueue deliveryQueue : mDeliveryQueues) {
          deliveryQueue.flush();
        }
      }
    }
  }

  /**
   * The same instance is rescheduled after each pass, so the backoff counter and taskType carry
   * over between runs.
   */
  public final class DeliveryTask implements Runnable {

    public final ExponentialBackoffCounter requestSendingBackoffCounter;
    public DeliveryQueue.Type taskType;

    public DeliveryTask() {
      requestSendingBackoffCounter = new ExponentialBackoffCounter();
      requestSendingBackoffCounter.mNextBackoff = 5000L;  // 5 sec
    }

    /**
     * Each run either waits for work or sends one batch and then reschedules itself: 1 s after
     * success, the current backoff after a failed send, or 500 ms when the chosen queue turned out
     * empty. The loop repeats only after waking from await.
     */
    @Override
    public void run() {
      if (mExecutor.isShutdown()) {
        return;
      }
      while (true) {
        try {
          boolean consumable = false;
          for (DeliveryQueue deliveryQueue : mDeliveryQueues) {
            if (deliveryQueue.mEntryDeque.size() != 0) {
              ConnectivityManager conn = (ConnectivityManager) mAppContext
                  .getSystemService(Context.CONNECTIVITY_SERVICE);
              if (conn == null) {
                break;
              }
              NetworkCapabilities activeNetwork = conn.getNetworkCapabilities(conn.getActiveNetwork());
              if (activeNetwork == null) {
                break;
              }
              consumable = true;
              break;
            }
          }
          if (!consumable) {
            Log.d("UTS.EventDelivery", ">>>>>>>> start wait [" +
                mDeliveryQueues[0].mEntryDeque.size() + "] <<<<<<<<");
            synchronized (mTaskQueue) {
              // Clearing the task queue makes getTask rebuild it from the deques' contents after
              // waking.
              mTaskQueue.clear();
            }
            mLock.lockInterruptibly();
            try {
              // await releases the lock while blocked. An interrupt from stop lands in the outer
              // catch and ends the run.
              mNonEmptyCondition.await();
            } finally {
              mLock.unlock();
            }
            continue;
          }

          taskType = getTask(true);

          Log.d("UTS.EventDelivery", ">>>>>>>> wake up " + taskType
                  + " in " + mTaskQueue + " <<<<<<<< ");

          if (mDeliveryQueues[taskType.mValue].mEntryDeque.size() == 0) {
            Log.d("UTS.EventDelivery", ">>>>>>>> emtpy " + taskType
                  + " in " + mTaskQueue + " <<<<<<<< ");
            scheduleTask(500, this);
            return;
          }

          try {
            mDeliveryQueues[taskType.mValue].consume(this);
          } catch (InterruptedException e) {
            synchronized (mTaskQueue) {
              // Puts the failed type back at the head so the retry serves the same queue, without
              // adding it twice when it is already first.
              if (mTaskQueue.isEmpty() || mTaskQueue.getFirst() != taskType) {
                mTaskQueue.addFirst(taskType);
              }
            }
            // use the current backoff, then triple it up to 5 minutes for the next failure
            long nextBackoff = requestSendingBackoffCounter.mNextBackoff;
            // Delays from the first failure onward: 5 s, 15 s, 45 s, 135 s, then 300 s for every
            // later failure.
            requestSendingBackoffCounter.mNextBackoff = Math.min(300000L, (long) (nextBackoff * 3.0F));
            scheduleTask(nextBackoff, this);
            return;
          }
          // A successful batch resets the backoff, so the next failure waits 5 s again.
          requestSendingBackoffCounter.mNextBackoff = 5000L;  // 5 sec
          mLastRequestTime = System.currentTimeMillis();
          scheduleTask(1000, this);
          return;
        } catch (InterruptedException e) {
          return;
        }
      }
    }

    /**
     * Skips dirty entries and marks an entry dirty when its mData does not parse or parses to an
     * empty object. DeliveryQueue.consume drops dirty entries instead of putting them back. When
     * no valid entries remain, this returns normally, and the caller deletes the rows of the whole
     * batch, dirty ones included.
     */
    public final void consume(ArrayList<Entry> entries) throws Exception {
      List<JSONObject> jsonLog = new ArrayList<>();
      for (Entry entry : entries) {
        if (entry.mDirty) {
          continue;
        }
        try {
          JSONObject object = new JSONObject(entry.mData);
          if (object.length() > 0) {
            jsonLog.add(object);
            continue;
          }
          entry.mDirty = true;
          Log.e("UTS.Entry", "entry object is invalid.");
        } catch (Exception e) {
          entry.mDirty = true;
          Log.logMsg(android.util.Log.WARN, "UTS.Entry", "invalid bytes of event received. ignore it.", e);
        }
      }
      Log.d("UTS.Entry", "toJSONList : " + jsonLog.size());

      if (jsonLog.size() == 0) {
        return;
      }
      String content;
      try {
        // one JSON object per line, each stamped with the transmission time
        StringBuilder builder = new StringBuilder();
        for (JSONObject object : jsonLog) {
          // The timestamp goes into the parsed object, not into entry.mData, so a resent entry
          // gets a new time.
          object.put("tt", System.currentTimeMillis());
          builder.append(object.toString());
          builder.append("\n");
        }
        content = builder.toString();
      } catch (Exception e) {
        throw new RuntimeException("failed to make content of event request", e);
      }
      Log.d("UTS.EventDelivery", "send event request: " + content);

      if (TextUtils.isEmpty(content)) {
        throw new IllegalArgumentException("content");
      }
      UTSNetworkRequest request = new UTSNetworkRequest(mUrlHost, mUrlPath, content);
      long requestSentTime = System.currentTimeMillis();
      UTSNetworkResponse response = ((HttpURLConnectionClient) mNetworkClient)
          .request(request, HttpURLConnectionClient.RequestType.POST);
      // network error handling
      if (response.isSuccess()) {
        Log.d("UTS.EventDelivery", "sendRequest is success!");
      } else {
        String errorMsg = "sendRequest is failed : " + response.getStatusString();
        // RC and RELEASE phases log only the status; other phases also log the send time and the
        // attached error.
        if (UTSConfig.sPhase == UTSPhase.RC || UTSConfig.sPhase == UTSPhase.RELEASE) {
          Log.d("UTS.EventDelivery", errorMsg);
        } else {
          Log.d("UTS.EventDelivery",
                  "sendRequest@" + DateFormat.getDateTimeInstance().format(new Date(requestSentTime)));

          Log.logMsg(android.util.Log.DEBUG, "UTS.EventDelivery", errorMsg, response.mError);
        }
        // Throwing makes DeliveryQueue.consume put the batch back and raise InterruptedException,
        // which starts the backoff in run.
        throw new RuntimeException(response.getStatusString());
      }
    }

  }
}
