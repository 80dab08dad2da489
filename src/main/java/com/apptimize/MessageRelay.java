/*
 * Relays synced-object events between processes over Android Messengers, using process ids as
 * client ids. A server instance builds its handler messenger on a looper thread and publishes it
 * statically. Clients that register get a ready message (what 1), then either a stop (6) or a
 * replay of stored event bundles. Broadcasts send event messages (3) to live clients and keep each
 * bundle as sticky or latest. Incoming events run the method on the local synced object and
 * compare checksums. A single-holder lock keyed by pid replies 4 when granted and 5 when refused,
 * and update notices (2) carry an event name and checksum.
 */
package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class MessageRelay
      extends MessengerBridge {

  private static final String[] strings = unmask(new String[] {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""});

  private final ClientRegistry registry;
  final boolean isServer;
  private final TaskScheduler scheduler;
  private final int localId;
  private final Context context;
  private Messenger messenger = null;
  private LooperThread handlerThread;
  /**
   * Keyed by process id; entries for processes no longer running are pruned before each broadcast
   * and update notice.
   */
  private Map<Integer, Messenger> clientMessengers = new ConcurrentHashMap<Integer, Messenger>();
  private Set<Integer> clientIds = Collections.<Integer>newSetFromMap(
      new ConcurrentHashMap<Integer, Boolean>());
  /**
   * Sticky bundles are replayed to every registering client, the local one included.
   */
  private Map<String,Bundle> stickyData = new ConcurrentHashMap<String, Bundle>();
  /**
   * Latest bundles are replayed only to clients other than the local pid, matching broadcast,
   * which never sends non-sticky data to itself.
   */
  private Map<String,Bundle> latestData = new ConcurrentHashMap<String, Bundle>();
  private boolean stopped = false;
  /**
   * For each event name, the sender ids seen since the last update notice for that name.
   */
  private Map<String, Set<Integer>> subscriptions
      = new ConcurrentHashMap<String, Set<Integer>>();
  /**
   * Pid of the current lock holder; 0 means the lock is free.
   */
  private int lockHolderPid = 0;

  // Strings are stored XOR-masked and unmasked once at class load.
  private static String[] unmask(String[] masked) {
    for (int n = 0; n < masked.length; n++) {
      char[] chars = masked[n].toCharArray();
      for (int c = 0; c < chars.length; c++) {
        int mask;
        switch (c % 5) {
          case 0:
            mask = 9;
            break;
          case 1:
            mask = 110;
            break;
          case 2:
            mask = 96;
            break;
          case 3:
            mask = 95;
            break;
          default:
            mask = 54;
            break;
        }
        chars[c] = (char) (chars[c] ^ mask);
      }
      masked[n] = new String(chars).intern();
    }
    return masked;
  }

  public MessageRelay(ClientRegistry registry, Context context,
      TaskScheduler scheduler, int localId, boolean isServer) {
    this.registry = registry;
    this.context = context;
    this.scheduler = scheduler;
    this.localId = localId;
    this.isServer = isServer;
    // Only a server creates its messenger up front and stores it in the static field, so
    // getSharedMessenger returns the most recently built server's messenger.
    if (isServer) {
      handlerThread = LooperThread.create();
      messenger = new Messenger(new DispatchHandler(this, handlerThread.getLooper()));
      sharedMessenger = messenger;
    }
  }

  private static Messenger sharedMessenger = null;

  public static Messenger getSharedMessenger() {
    return sharedMessenger;
  }

  @Override
  public Messenger getMessenger() {
    // Non-server instances build their messenger lazily on first call and reuse it afterwards.
    if (messenger == null) {
      handlerThread = LooperThread.create();
      messenger = new Messenger(new DispatchHandler(this, handlerThread.getLooper()));
    }
    return messenger;
  }

  private Set<Integer> getSubscribers(String eventName) {
    // Creates an empty concurrent set on first lookup, so callers always get a set.
    if (!subscriptions.containsKey(eventName)) {
      subscriptions.put(eventName,
          Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>()));
    }
    return subscriptions.get(eventName);
  }

  private void sendAll(Messenger dest, Map<String,Bundle> events, int destPid) {
    for (Map.Entry<String,Bundle> entry : events.entrySet()) {
      Message m = Message.obtain();
      // Each stored bundle goes out as its own event message, in the map's iteration order.
      m.what = 3;
      m.setData(entry.getValue());
      sendWithRetry(dest, m, destPid);
    }
  }

  /**
   * Retries only on TransactionTooLargeException, up to three attempts with a 30 ms sleep after
   * each failure; three such failures give up after about 90 ms with nothing logged.
   */
  private void sendWithRetry(Messenger dest, Message m, int destPid) {
    boolean trySend = true;
    for (int i = 0; trySend && i < 3; i++) {
      trySend = false;
      try {
        dest.send(m);
      } catch (RemoteException e) {
        if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
          trySend = true;
          try {
            Thread.sleep(30L);
          } catch (InterruptedException e1) {
            // continue
          }
        } else {
          // Any other remote failure is logged without retrying, and if the target held the lock
          // it is freed so an unreachable process cannot keep it.
          ApptimizeLogger.errorRemoteThrowable(tag, strings[18], e);
          if (lockHolderPid == destPid) {
            lockHolderPid = 0;
          }
        }
      }
    }

  }

  /**
   * A repeat registration from the same pid replaces its stored messenger, and the replay then
   * runs again.
   */
  public void handleRegister(Message m) {
    int destPid = m.getData().getInt(strings[7]);
    clientIds.add(destPid);
    clientMessengers.put(destPid, m.replyTo);
    Message readyMessage = Message.obtain();
    readyMessage.what = 1;
    sendWithRetry(m.replyTo, readyMessage, destPid);
    // Once stop() has run, a late registrant gets ready followed by stop and no replayed data.
    if (stopped) {
      Message stopMessage = Message.obtain();
      stopMessage.what = 6;
      sendWithRetry(m.replyTo, stopMessage, destPid);
    } else {
      if (destPid != localId) {
        sendAll(m.replyTo, latestData, destPid);
      }
      sendAll(m.replyTo, stickyData, destPid);
    }
  }

  @Override
  public void handleEvent(Message m) {
    Bundle data = m.getData();
    String name = data.getString(strings[15]);
    String methodId = data.getString(strings[9]);
    long checksum = data.getLong(strings[11]);
    Object[] args = (Object[]) data.getSerializable(strings[12]);
    SyncedObject synced = registry.getSyncedObject(name);
    int senderId = data.getInt(strings[8]);
    // The sender is recorded even when it is this process, so later update notices can skip it.
    getSubscribers(name).add(senderId);
    if (senderId != localId) {
      ApptimizeLogger.debugLocal(this.tag,
          strings[14] + methodId + strings[13] + name);
      long localChecksum = synced.invoke(methodId, args);
      // Example: with no subscribers yet, sender 42 (local id 7) sends checksum 100 and the local
      // result is 120; the set is {42}, so 7 is added and a resync is scheduled. The next mismatch
      // finds two subscribers and schedules nothing until notifyUpdate clears the set.
      if (getSubscribers(name).size() == 1
          && checksum != localChecksum) {
        /* checksums differ; schedule a resync */
        getSubscribers(name).add(localId);
        ApptimizeLogger.warning(this.tag, String.format(
            strings[10],
            methodId, name, Arrays.toString(args), checksum, localChecksum));

        scheduler.schedule(ErrorCodes.SYNC_CONFLICT,
            new ResyncTask(
                this, name, methodId, args, checksum, localChecksum));
      }
    }
    // The listener is started for every event, the local process's own events included.
    synced.getListener().start();
  }

  @Override
  public void broadcast(Message m, boolean setSticky) {
    // Dead processes are pruned first so no send goes to a pid that no longer runs.
    stopStaleClients();
    for (Map.Entry<Integer, Messenger> target : clientMessengers.entrySet()) {
      if (setSticky || target.getKey() != localId) {
        // Each target gets its own copy of the message; sticky data also goes to the local pid.
        Message msg = Message.obtain(m);
        msg.what = 3;
        sendWithRetry(target.getValue(), msg, target.getKey());
      }
    }
    Bundle data = m.getData();
    String methodId = data.getString(strings[5]);
    // The stored key joins two bundle strings, so a later broadcast with the same pair replaces
    // the earlier bundle.
    String entry = data.getString(strings[6])
        + "" + methodId;
    if (setSticky) {
      stickyData.put(entry, data);
    } else {
      latestData.put(entry, data);
    }
  }

  @Override
  public void sendEvent(String name, String methodId, Object... args) {
    // Arguments are checked for serializability before anything is sent; the checksum is fixed at
    // 0 and the message is broadcast as non-sticky.
    CodecUtil.checkSerializable(args);
    Bundle data = new Bundle();
    data.putString(strings[2], name);
    data.putString(strings[4],methodId);
    data.putLong(strings[3], 0);
    data.putInt(strings[0], localId);
    data.putSerializable(strings[1], args);
    Message msg = Message.obtain();
    msg.what = 3;
    msg.setData(data);
    broadcast(msg, false);
  }

  /**
   * Lock request with the requester's pid in arg1; a free lock or a repeat request from the holder
   * is granted. Example: holder 0, pid 300 asks and gets 4; pid 301 then gets 5.
   */
  final void handleState(Message m) {
    Message msg = Message.obtain();
    int destPid = m.arg1;
    msg.what = 5;
    if (lockHolderPid == destPid || lockHolderPid == 0) {
      lockHolderPid = destPid;
      msg.what = 4;
    }
    sendWithRetry(m.replyTo, msg, destPid);
  }

  final void handleStateReset(Message m) {
    // A release from any pid other than the holder is ignored.
    if (lockHolderPid == m.arg1) {
      lockHolderPid = 0;
    }
  }

  final void stop() {
    // Idempotent: the first call marks the relay stopped and sends each client its own stop
    // message.
    if (stopped) {
      return;
    }
    stopped = true;
    Message message = Message.obtain();
    message.what = 6;
    for (Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()) {
      sendWithRetry(entry.getValue(), Message.obtain(message), entry.getKey());
    }
  }

  private void stopStaleClients() {
    Set<Integer> livePids = AppUtils.getRunningProcessIds(context);
    Iterator<Integer> iter = clientIds.iterator();
    // Removing through the iterator is supported by the concurrent set and keeps clientIds and
    // clientMessengers in step.
    while(iter.hasNext()) {
      Integer pid =  iter.next();
      if (!livePids.contains(pid)) {
        iter.remove();
        clientMessengers.remove(pid);
      }
    }
  }

  private boolean isSubscribed(int clientId, String name) {
    // True only when this client is the one and only subscriber to the name.
    return getSubscribers(name).size() == 1 && getSubscribers(name).contains(clientId);
  }

  @Override
  public void notifyUpdate(String eventName, long checksum) {
    stopStaleClients();
    Bundle data = new Bundle();
    data.putString(strings[16], eventName);
    data.putLong(strings[17], checksum);
    Message reply = Message.obtain();
    reply.what = 2;
    reply.setData(data);
    // Skips the local pid and a sole subscriber. Example: subscribers {42} means client 42 is not
    // told; with {42, 7}, client 42 is notified.
    for (Map.Entry<Integer, Messenger> target : clientMessengers.entrySet()) {
      if (!((target.getKey().equals(localId)))
          && !(isSubscribed(target.getKey(), eventName))) {
        sendWithRetry(target.getValue(), Message.obtain(reply), target.getKey());
      }
    }
    // Clearing starts a new round, so the next event re-establishes who the sole subscriber is.
    getSubscribers(eventName).clear();
  }

  static final String tag = MessageRelay.class.getSimpleName();
}
