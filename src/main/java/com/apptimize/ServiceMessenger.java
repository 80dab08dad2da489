/*
 * Carries one client's calls, events and control requests to the app's service over Android
 * Messenger IPC, and applies the service's inbound method calls to local synced objects.
 * Connection is lazy: sendMessage calls connect and waits on a latch that a successful handshake
 * or a failed bind releases. Outbound work is handed to a queue backed by a single-thread
 * executor, except events that a local registry posts directly. Inbound call bundles whose synced
 * object is not yet registered wait in pendingBundles until flushPending replays them. Checksum
 * checks that disagree schedule a mismatch task per object name, and a later agreeing check
 * cancels it.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceMessenger extends ServiceClient {
    static final String logTag;
    /**
     * client id
     */
    final int clientId;

    final Context context;

    /**
     * Resolves synced objects by name and decides whether events are posted locally instead of
     * sent over IPC.
     */
    private final ClientRegistry registry;

    /**
     * Outbound tasks go through this one queue, whose single-thread executor keeps blocking sends
     * off the caller's thread.
     */
    private TaskQueue workQueue = new TaskQueue(Executors.newSingleThreadExecutor());

    /**
     * Maps a synced object name to its scheduled mismatch task; at most one entry per name, since
     * scheduleCheck cancels the previous future before storing a new one.
     */
    private Map<String, Future> pendingTasks = new ConcurrentHashMap<String, Future>();

    /**
     * Inbound call bundles that arrived before their synced object existed, kept in arrival order
     * so flushPending can replay them in sequence.
     */
    private Queue<Bundle> pendingBundles = new ConcurrentLinkedQueue<Bundle>();

    /**
     * Callback given to bindService; it receives this instance so a completed bind can reach back
     * into the messenger.
     */
    private ServiceConnection serviceConnection = new MessengerServiceConnection(this);

    final ErrorReporter reporter;
    boolean enabled;
    ServiceListener listener = null;

    /**
     * Guards sendStart so the start request (what code 6) is queued at most once per instance.
     */
    boolean started = false;
    /**
     * Null until the service is bound or one is passed to the constructor; reset clears it after a
     * dead-object failure so the next send reconnects.
     */
    Messenger serviceMessenger = null;
    /**
     * Stays true after a successful handshake, so later connect calls return at once until reset
     * or connectFailed clears it.
     */
    private boolean connecting = false;
    private LooperThread handlerThread;
    private Messenger replyMessenger;
    /**
     * Released exactly once per connection attempt, by a sent handshake or by connectFailed; reset
     * replaces it so waiters block again for the next attempt.
     */
    private CountDownLatch connectedLatch = new CountDownLatch(1);

    private static final String[] strings;

    /**
     * Replaces the latch before clearing connecting, so a connect that starts after this sees a
     * fresh latch to release.
     */
    public void reset() {
        serviceMessenger = null;
        connectedLatch = new CountDownLatch(1);
        synchronized (this) {
            connecting = false;
        }
    }

    /**
     * Passing a non-null serviceMessenger lets connect skip binding and send the handshake
     * directly.
     */
    public ServiceMessenger(ClientRegistry registry, Context context, ErrorReporter reporter, int clientId, Messenger serviceMessenger) {
        boolean condition = ClientRegistry.controlFlag;
        this.registry = registry;
        this.context = context;
        this.reporter = reporter;
        this.clientId = clientId;
        this.serviceMessenger = serviceMessenger;
        enabled = true;
        handlerThread = LooperThread.create();
        // Replies from the service are handled on the dedicated looper thread, not on the caller's
        // thread.
        replyMessenger = new Messenger(new MessageHandler(this, handlerThread.getLooper()));
        if (condition)
            Flags.counter++;
    }

    @Override
    public int getClientId() {
        return clientId;
    }

    @Override
    public void connect() {
        // Only the first caller proceeds; concurrent or repeated callers return and rely on the
        // latch set by that attempt.
        synchronized (this) {
            if (connecting)
                return;
            connecting = true;
        }
        // With a known messenger only a handshake is needed; otherwise binding is started and the
        // handshake is left to the connection callback.
        if(serviceMessenger != null) {
            sendHandshake();
        } else {
            Intent intent = new Intent(context, ApptimizeService.class);
            // A true result means binding is under way, so this method returns without releasing
            // the latch.
            if(context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                ApptimizeLogger.debugLocal(logTag, strings[28]);
                if (!ClientRegistry.controlFlag) {
                    return;
                }
            }
            // Reached when bindService returns false; connectFailed releases waiters so they do
            // not block forever.
            ApptimizeLogger.debugLocal(logTag, strings[27]);
            connectFailed();
        }
    }

    // A bind or handshake that failed: the next connect tries again, and whoever waits for this one goes on.
    private void connectFailed() {
        synchronized (this) {
            connecting = false;
        }
        connectedLatch.countDown();
    }

    /**
     * Blocks until the current attempt resolves; once connected, the latch is already at zero and
     * the wait returns at once.
     */
    private void connectAndWait() throws InterruptedException {
        connect();
        connectedLatch.await();
    }

    /**
     * Registers this client with the service and gives it replyMessenger for answers; success
     * releases connectedLatch.
     */
    final void sendHandshake() {
        boolean condition = ClientRegistry.controlFlag;
        Bundle data = new Bundle();
        data.putInt(strings[24], clientId);
        Message msg = Message.obtain();
        // What code 1 marks the handshake; data carries the client id.
        msg.what = 1;
        msg.replyTo = replyMessenger;
        msg.setData(data);
        // retry up to three times while the transaction is too large
        boolean sendRetry = true;
        for (int retries = 0; sendRetry && retries < 3; retries++) {
            sendRetry = false;
            try {
                serviceMessenger.send(msg);
                // Releasing the latch here wakes every thread blocked in connectAndWait.
                connectedLatch.countDown();
            } catch (RemoteException e) {
                // Only a too-large transaction is retried, after a 30 ms pause; three such
                // failures in a row give up with no log and leave the latch unreleased.
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    sendRetry = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e1) {
                        if (condition) {
                            ApptimizeLogger.errorRemoteThrowable(logTag, strings[23], e);
                        }
                    }
                } else {
                    // Any other remote failure ends the attempt so the next connect starts over.
                    ApptimizeLogger.errorRemoteThrowable(logTag, strings[23], e);
                    connectFailed();
                }
            }
            if (condition) {
                break;
            }
        }
    }

    final void onReady() {

    }

    /**
     * Each attempt first ensures a connection, then sends; at most three attempts are made in
     * total.
     */
    final void sendMessage(Message msg) {
        boolean condition = ClientRegistry.controlFlag;
        boolean sendRetry = true;
        for (int retries = 0; sendRetry && retries < 3; retries ++) {
            sendRetry = false;
            try {
                connectAndWait();
                serviceMessenger.send(msg);
            } catch (DeadObjectException e) {
                reset();
                sendRetry = true;
            } catch (RemoteException e) {
                // Too-large transactions pause 30 ms before the next try, so three failures cost
                // about 90 ms of sleeping before the message is dropped.
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    sendRetry = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e1) {
                        if (condition) {
                            ApptimizeLogger.errorRemoteThrowable(logTag, strings[2], e);
                        }
                    }
                }
                else
                    ApptimizeLogger.errorRemoteThrowable(logTag, strings[2], e);
            } catch (InterruptedException e) {
                // An interrupt while waiting for the connection is logged and does not set
                // sendRetry, so the message is not sent.
                ApptimizeLogger.errorRemoteThrowable(logTag, strings[1], e);
            }
            if (condition) {
                break;
            }
        }
    }

    @Override
    public void sendEvent(String name, String methodId, long checksum, Object[] callParams) {
        boolean condition = ClientRegistry.controlFlag;
        // Parameters are checked before the bundle is built, since putSerializable needs every
        // element to be serializable across IPC.
        CodecUtil.checkSerializable(callParams);
        Bundle data = new Bundle();
        data.putString(strings[22], name);
        data.putString(strings[21], methodId);
        data.putLong(strings[18], checksum);
        data.putInt(strings[19], clientId);
        data.putSerializable(strings[17], callParams);

        Message msg = Message.obtain();
        msg.what = 2;
        msg.setData(data);
        ApptimizeLogger.debugLocal(logTag,strings[20] + name + " " + methodId);
        // When the registry is local the event is posted in-process and the labelled break skips
        // the IPC queue.
        dispatch: {
            if (registry.isLocal()) {
                registry.postEvent(msg);
                if (!condition) {
                    break dispatch;
                }
            }
            // Remote delivery uses the call-forwarding task, while custom events and control
            // requests use other task types.
            workQueue.enqueue(new ForwardMessageCallTask(this, msg));
        }
        if (Flags.counter != 0) {
            ClientRegistry.controlFlag = !condition;
        }
    }

    @Override
    public void sendCustomEvent(String name, String methodId, long checksum, Object[] callParams) {
        CodecUtil.checkSerializable(callParams);
        Bundle data = new Bundle();
        data.putString(strings[7], name);
        data.putString(strings[3], methodId);
        data.putLong(strings[5], checksum);
        data.putInt(strings[4], clientId);
        data.putSerializable(strings[6], callParams);

        Message msg = Message.obtain();
        msg.what = 3;
        msg.setData(data);
        // Same local-or-remote split as sendEvent, but with what code 3 and the plain forwarding
        // task.
        if (registry.isLocal()) {
            registry.postCustomEvent(msg);
            if (!ClientRegistry.controlFlag) {
                return;
            }
        }
        workQueue.enqueue(new ForwardMessageTask(this, msg));
    }

    @Override
    public void setListener(ServiceListener listener) {
    	this.listener = listener;
    }

    @Override
    public void requestSync() {
        Message msg = Message.obtain();
        msg.what = 4;
        msg.arg1 = clientId;
        // Only the sync request sets replyTo, so the service can answer through the handler on
        // handlerThread.
        msg.replyTo = replyMessenger;
        // Queued as a dispatch task, unlike reset and start, which use the forwarding task.
        workQueue.enqueue(new DispatchMessageTask(this, msg));
	}

    @Override
    public void requestReset() {
        Message msg = Message.obtain();
        msg.what = 5;
        msg.arg1 = clientId;
        workQueue.enqueue(new ForwardMessageTask(this, msg));
	}

    @Override
    public void sendStart() {
    	if (!started) {
            started = true;
            Message msg = Message.obtain();
            msg.what = 6;
            workQueue.enqueue(new ForwardMessageTask(this, msg));
        }
	}

    @Override
    public void flushPending() {
        boolean condition = ClientRegistry.controlFlag;
        // Replays from the head only, so a later bundle never runs before an earlier one that
        // still lacks its object.
        while (!pendingBundles.isEmpty()) {
        	Bundle bundle = pendingBundles.peek();
            String id = bundle.getString(strings[0]);
            SyncedObject synced = registry.getSyncedObject(id);
            if (synced == null && !condition) {
            	// still no synced object: leave the bundle queued
                break;
            }
            // dispatch in order and remove the treated bundle from the queue
            pendingBundles.poll();
            Message msg = Message.obtain();
            msg.setData(bundle);
            processMessage(msg);
            if (condition) {
                break;
            }
        }
	}

    /**
     * Compares the checksum reported by the service with the local object's after a refresh, and
     * delays any mismatch report by 2000 ms.
     */
    final void scheduleCheck(Message msg) {
        Bundle data = msg.getData();
        String name = data.getString(strings[25]);
        long checksum = data.getLong(strings[26]);

        SyncedObject synced = registry.getSyncedObject(name);
        // An unknown name means nothing to compare, so no task is scheduled or cancelled.
        if (synced == null) {
            return;
        }
        ChecksumTracker tracker = synced.getChecksumTracker();
        // Locking the tracker keeps refresh and getChecksum consistent with other users of the
        // same tracker.
        synchronized (tracker) {
            tracker.refresh();
            long myChecksum = tracker.getChecksum();
            // Example: a mismatch at time 0 schedules a report for 2000 ms; a matching check at
            // 500 ms cancels and removes it, so only lasting mismatches are reported.
            if (checksum != myChecksum) {
                Future future = pendingTasks.get(name);
                if (future != null) {
                    future.cancel(false);
                }
                // The new future replaces the cancelled one, keeping at most one pending report
                // per name.
                pendingTasks.put(name, Schedulers.scheduler.schedule(new ChecksumMismatchTask(this, name, checksum, myChecksum), 2000, TimeUnit.MILLISECONDS));
                if (!ClientRegistry.controlFlag) {
                    return;
                }
            }
            // Checksums agree: any earlier mismatch report for this name is no longer valid and is
            // dropped.
            Future future = pendingTasks.get(name);
            if (future != null) {
                future.cancel(false);
                pendingTasks.remove(name);
            }
        }
	}

    /**
     * Applies one call from the service to the named synced object and checks that the resulting
     * checksum matches what the service expected.
     */
    final void processMessage(Message msg) {
        Bundle data = msg.getData();
        String name = data.getString(strings[11]);
        String methodId = data.getString(strings[14]);
        long checksum = data.getLong(strings[16]);
        Object[] callParams = (Object[]) data.getSerializable(strings[15]);

        SyncedObject synced = registry.getSyncedObject(name);
        // The object is not registered yet, so the whole bundle is kept for flushPending to replay
        // later.
        if (synced == null) {
            pendingBundles.add(data);
        } else {
            ApptimizeLogger.debugLocal(logTag,
                    strings[13] + methodId + strings[9] + name
                            + strings[12]
                            + (callParams == null ? strings[8] : callParams.length));
            
            // invoke runs the method and returns the object's checksum after the call, which is
            // compared with the sender's.
            long localChecksum = synced.invoke(methodId, callParams);
            
        	// A differing checksum is logged and reported with the parameters, but the local call
        	// has already taken effect.
        	if (checksum != localChecksum) {
	            ApptimizeLogger.warning(
                        logTag,
                        String.format(strings[10],
                                methodId, name, Arrays.toString(callParams), checksum, localChecksum));
                reporter.report(ErrorCodes.ET_CHECKSUM_MISMATCH, new ProviderCallParams(this, name, methodId,
                        callParams, checksum, localChecksum));
            }
        }
	}
    
    static {
        // Fills the 29-slot string table used for bundle keys and log text, then publishes it to
        // strings and sets logTag.
        String[] values = new String[29];
        String[] target = values;
        int slot = 0;
        String encoded = "";
        int state = -1;
        // Each pass of the outer loop turns one encoded string into one table entry; state picks
        // the slot that comes next.
        outer: while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            // Phase 1 checks whether every character has been transformed and phase 0 transforms
            // the next one; a one-character input starts in phase 0.
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The key repeats every five positions; for example position 7 gives 7 % 5
                        // = 2 and uses 105.
                        switch (pos % 5) {
                            case 0:
                                key = 18;
                                break;
                            case 1:
                                key = 104;
                                break;
                            case 2:
                                key = 105;
                                break;
                            case 3:
                                key = 52;
                                break;
                            default:
                                key = 27;
                                break;
                        }
                        // Each character is XORed in place, so buffer holds the result once pos
                        // reaches limit.
                        work[at] = (char) (ch ^ key);
                        pos++;
                        // Any non-empty input breaks after one character, returning control to the
                        // phase 1 length check.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                if (limit <= pos) {
                    // Interning makes equal table entries share one String instance.
                    String value = new String(buffer).intern();
                    // State starts at -1, so the default case stores slot 0 first; case k then
                    // stores slot k + 1, filling slots 0 through 28 in order.
                    switch (current) {
                        case 0:
                            target[slot] = value;
                            target = values;
                            slot = 2;
                            encoded = "";
                            state = 1;
                            continue outer;
                        case 1:
                            target[slot] = value;
                            target = values;
                            slot = 3;
                            encoded = "";
                            state = 2;
                            continue outer;
                        case 2:
                            target[slot] = value;
                            target = values;
                            slot = 4;
                            encoded = "";
                            state = 3;
                            continue outer;
                        case 3:
                            target[slot] = value;
                            target = values;
                            slot = 5;
                            encoded = "";
                            state = 4;
                            continue outer;
                        case 4:
                            target[slot] = value;
                            target = values;
                            slot = 6;
                            encoded = "";
                            state = 5;
                            continue outer;
                        case 5:
                            target[slot] = value;
                            target = values;
                            slot = 7;
                            encoded = "";
                            state = 6;
                            continue outer;
                        case 6:
                            target[slot] = value;
                            target = values;
                            slot = 8;
                            encoded = "";
                            state = 7;
                            continue outer;
                        case 7:
                            target[slot] = value;
                            target = values;
                            slot = 9;
                            encoded = "";
                            state = 8;
                            continue outer;
                        case 8:
                            target[slot] = value;
                            target = values;
                            slot = 10;
                            encoded = "";
                            state = 9;
                            continue outer;
                        case 9:
                            target[slot] = value;
                            target = values;
                            slot = 11;
                            encoded = "";
                            state = 10;
                            continue outer;
                        case 10:
                            target[slot] = value;
                            target = values;
                            slot = 12;
                            encoded = "";
                            state = 11;
                            continue outer;
                        case 11:
                            target[slot] = value;
                            target = values;
                            slot = 13;
                            encoded = "";
                            state = 12;
                            continue outer;
                        case 12:
                            target[slot] = value;
                            target = values;
                            slot = 14;
                            encoded = "";
                            state = 13;
                            continue outer;
                        case 13:
                            target[slot] = value;
                            target = values;
                            slot = 15;
                            encoded = "";
                            state = 14;
                            continue outer;
                        case 14:
                            target[slot] = value;
                            target = values;
                            slot = 16;
                            encoded = "";
                            state = 15;
                            continue outer;
                        case 15:
                            target[slot] = value;
                            target = values;
                            slot = 17;
                            encoded = "";
                            state = 16;
                            continue outer;
                        case 16:
                            target[slot] = value;
                            target = values;
                            slot = 18;
                            encoded = "";
                            state = 17;
                            continue outer;
                        case 17:
                            target[slot] = value;
                            target = values;
                            slot = 19;
                            encoded = "";
                            state = 18;
                            continue outer;
                        case 18:
                            target[slot] = value;
                            target = values;
                            slot = 20;
                            encoded = "";
                            state = 19;
                            continue outer;
                        case 19:
                            target[slot] = value;
                            target = values;
                            slot = 21;
                            encoded = "";
                            state = 20;
                            continue outer;
                        case 20:
                            target[slot] = value;
                            target = values;
                            slot = 22;
                            encoded = "";
                            state = 21;
                            continue outer;
                        case 21:
                            target[slot] = value;
                            target = values;
                            slot = 23;
                            encoded = "";
                            state = 22;
                            continue outer;
                        case 22:
                            target[slot] = value;
                            target = values;
                            slot = 24;
                            encoded = "";
                            state = 23;
                            continue outer;
                        case 23:
                            target[slot] = value;
                            target = values;
                            slot = 25;
                            encoded = "";
                            state = 24;
                            continue outer;
                        case 24:
                            target[slot] = value;
                            target = values;
                            slot = 26;
                            encoded = "";
                            state = 25;
                            continue outer;
                        case 25:
                            target[slot] = value;
                            target = values;
                            slot = 27;
                            encoded = "";
                            state = 26;
                            continue outer;
                        case 26:
                            target[slot] = value;
                            target = values;
                            slot = 28;
                            encoded = "";
                            state = 27;
                            continue outer;
                        // The last case stores slot 28 and only then assigns strings and logTag,
                        // so both are set together when the loop ends.
                        case 27:
                            target[slot] = value;
                            strings = values;
                            logTag = ServiceMessenger.class.getSimpleName();
                            break outer;
                        default:
                            target[slot] = value;
                            target = values;
                            slot = 1;
                            encoded = "";
                            state = 0;
                            continue outer;
                    }
                }
                phase = 0;
            }
        }
    }
}
