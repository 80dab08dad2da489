/*
 * Exercises the cross-process sync path under Robolectric. ServiceMessenger clients reach a
 * MessageRelay hub either by binding ApptimizeService or through a messenger handed to them.
 * Through that hub they ask for and release a lock, send sticky calls that a SyncedObject replays
 * onto an Owner, and pass a start message that ends with Apptimize.disabled set. Helpers fake the
 * running-process list, poll a condition while idling the main looper, and turn listener callbacks
 * into queued strings. Tests that change static state save it first and restore it in finally, so
 * later tests in the same JVM see the old values.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProcessTest {

    /** A synced object's owner: replayed calls are recorded, the checksum is its size. */
    public static class Owner implements ApptimizeListener {
        /**
         * Replays run on scheduler threads while the test thread reads and compares the list,
         * hence the synchronized wrapper.
         */
        final List<Object> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Volatile so a value the test sets (5, then 0, in replayAndChecksumDrift) is seen by the
         * thread that replays or checks.
         */
        volatile long size;

        /**
         * Registered as the replay target; because it returns size, setting size decides whether a
         * replay's checksum agrees with the sender's.
         */
        public long add(Object a) {
            calls.add(a);
            return size;
        }

        @Override public long getSize() { return size; }
        @Override public void refresh() { }
        @Override public void start() { }
        @Override public void flush() { }
    }

    /** The process list is asked for by a hidden service name; this context answers it with the activity manager. */
    static Context withProcesses(Context base, int... pids) {
        ActivityManager am = (ActivityManager) base.getSystemService(Context.ACTIVITY_SERVICE);
        // Each pid becomes a RunningAppProcessInfo named "p" plus the pid, so pids 101, 102, 103
        // give three entries; they match the ids the tests pass to ServiceMessenger and
        // MessageRelay.
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        for (int pid : pids) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo("p" + pid, pid, null);
            list.add(info);
        }
        shadowOf(am).setProcesses(list);
        return new ContextWrapper(base) {
            @Override
            public Object getSystemService(String name) {
                // Only that one name goes to the shadowed manager; every other lookup falls
                // through to the base context, so other services keep working.
                return "".equals(name) ? am : super.getSystemService(name);
            }
        };
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of idling the main looper and sleeping 10 ms, about 3 s; idling lets
        // service connections and handler messages queued on the main looper run.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static ServiceListener recorder(BlockingQueue<String> answers) {
        // Each callback adds one word, so a test polls one answer per request; a poll that times
        // out returns null and fails the assertEquals that follows.
        return new ServiceListener() {
            @Override public void onConnected() { answers.add("granted"); }
            @Override public void onDisconnected() { answers.add("denied"); }
        };
    }

    /** Clients bind to ApptimizeService; the hub hands the lock to one client at a time, keeps sticky calls
     *  for later clients, and one client's disable reaches every client, also those that connect afterwards. */
    @Test
    public void clientsSyncThroughTheBoundService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Context ctx = withProcesses(app, 101, 102, 103);
        // Apptimize.core, Apptimize.disabled and the relay's private static messenger are read
        // first because the test changes them; the finally block writes them back.
        ApptimizeCore savedCore = Apptimize.core;
        boolean savedDisabled = Apptimize.disabled;
        Field shared = MessageRelay.class.getDeclaredField("sharedMessenger");
        shared.setAccessible(true);
        Messenger savedMessenger = (Messenger) shared.get(null);
        Owner owner = new Owner();
        Map<String, Method> methods = new HashMap<>();
        methods.put(null, Owner.class.getMethod("add", Object.class)); // the call's key is a hidden string: null
        // One SyncedObject over the Owner, replaying through the shared TaskScheduler; both
        // clients below find this same object, so every replay lands in owner.calls.
        SyncedObject synced = new SyncedObject(owner, methods, TaskScheduler.get());
        // the call's target name is hidden too (null); this registry finds the synced object for it
        ClientRegistry registry = new ClientRegistry() {
            @Override SyncedObject getSyncedObject(String name) { return synced; }
        };
        try {
            Apptimize.core = null;
            // Robolectric creates the service; the binder from its onBind is registered next so
            // bindService calls from the clients reach it.
            ApptimizeService service = Robolectric.setupService(ApptimizeService.class);
            // A second hub for pid 101, built with the flag true; client c later talks to its
            // messenger directly instead of binding.
            MessageRelay hub = new MessageRelay(new ClientRegistry(), ctx, TaskScheduler.get(), 101, true);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), service.onBind(null));

            ErrorReporter reporter = new ErrorReporter();
            // Both clients share one reporter, so a checksum report from either shows up in the
            // single drain below; the null messenger makes connect go through bindService.
            ServiceMessenger a = new ServiceMessenger(registry, ctx, reporter, 101, null);
            ServiceMessenger b = new ServiceMessenger(registry, ctx, reporter, 102, null);
            BlockingQueue<String> answersA = new LinkedBlockingQueue<>();
            BlockingQueue<String> answersB = new LinkedBlockingQueue<>();
            a.setListener(recorder(answersA));
            b.setListener(recorder(answersB));
            a.connect();
            b.connect();
            await(() -> a.serviceMessenger != null && b.serviceMessenger != null); // bound through the service

            // the lock: granted to the first asker, denied to the other until released
            a.requestSync();
            // The holder asking again is granted again rather than denied.
            assertEquals("granted", answersA.poll(5, TimeUnit.SECONDS));
            a.requestSync();
            assertEquals("granted", answersA.poll(5, TimeUnit.SECONDS));
            b.requestSync();
            assertEquals("denied", answersB.poll(5, TimeUnit.SECONDS));
            b.requestReset(); // not the holder: nothing changes
            b.requestSync();
            assertEquals("denied", answersB.poll(5, TimeUnit.SECONDS));
            a.requestReset(); // released: b's next asks are granted (a's and b's queues are not ordered together)
            String answer = null;
            // b retries up to 50 times because a's release and b's request travel separately; each
            // poll waits up to 5 s and the loop stops at the first grant.
            for (int i = 0; i < 50 && !"granted".equals(answer); i++) {
                b.requestSync();
                answer = answersB.poll(5, TimeUnit.SECONDS);
            }
            assertEquals("granted", answer);

            // a sticky call reaches every client (the sender too) and is replayed there
            a.sendCustomEvent("ignored", "ignored", 0, new Object[] {"x"});
            // Two calls: the sender a and client b each replay the call, and both replay onto the
            // same owner.
            await(() -> owner.calls.size() == 2);
            assertEquals(Collections.nCopies(2, "x"), owner.calls);
            assertTrue(reporter.drain().isEmpty()); // same checksum (0) everywhere

            // disable everywhere: a client's start message stops the hub, which tells every client
            assertFalse(a.started);
            b.sendStart();
            await(() -> a.started && Apptimize.disabled);
            // a client connecting later replays nothing and is told at once
            ServiceMessenger c = new ServiceMessenger(registry, ctx, reporter, 103, hub.getMessenger());
            c.connect();
            await(() -> c.started);
            assertEquals(2, owner.calls.size());
        } finally {
            Apptimize.disabled = savedDisabled;
            Apptimize.core = savedCore;
            shared.set(null, savedMessenger);
        }
    }

    /** Disabling the started SDK sends its client's start message: the hub tells every process's client. */
    @Test
    public void disablingTheStartedSdkReachesEveryProcess() throws Exception {
        boolean savedDisabled = Apptimize.disabled;
        try {
            StartTest.start();
            // Client id 7 is attached to the messenger the start left in MessageRelay and uses the
            // shared registry, standing for a client in another process.
            ServiceMessenger other = new ServiceMessenger(ClientRegistry.shared, RuntimeEnvironment.getApplication(), new ErrorReporter(), 7, MessageRelay.getSharedMessenger());
            other.connect();
            Apptimize.disable();
            await(() -> other.started);
        } finally {
            Apptimize.disabled = savedDisabled;
        }
    }

    /** A client whose service can't be bound, or whose handshake meets a dead service, lets its sender go on. */
    @Test
    public void failedBindOrHandshakeDoesNotHangTheSender() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Any bindService for the service component now fails, which is the first case in the loop
        // below.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ApptimizeService.class));
        // A binder whose transact throws DeadObjectException, as a dead remote's would; other
        // methods answer false where they return boolean and null otherwise.
        IBinder dead = (IBinder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IBinder.class}, (proxy, method, args) -> {
            if (method.getName().equals("transact")) throw new DeadObjectException();
            return method.getReturnType() == boolean.class ? false : null;
        });
        // null forces a bind that fails; the proxy makes the handshake meet a dead binder.
        for (Messenger service : new Messenger[] {null, new Messenger(dead)}) {
            ServiceMessenger client = new ServiceMessenger(new ClientRegistry(), app, new ErrorReporter(), 9, service);
            // Sending on its own thread turns a hang into a thread still alive after join(5000)
            // instead of a stuck test.
            Thread sender = new Thread(() -> client.sendMessage(Message.obtain()));
            sender.start();
            sender.join(5000);
            assertFalse(sender.isAlive());
        }
    }

    /** Sticky calls wait in a late client until their synced object exists and are then replayed in order;
     *  a replay giving another checksum than the sender's is reported; a checksum notice that disagrees is
     *  reported after 2 s unless a notice that agrees comes first. */
    @Test
    public void replayAndChecksumDrift() throws Exception {
        Context ctx = withProcesses(RuntimeEnvironment.getApplication(), 201, 202);
        Owner owner = new Owner();
        Map<String, Method> methods = new HashMap<>();
        methods.put(null, Owner.class.getMethod("add", Object.class));
        // Starts empty, so the registry finds no synced object until found is set below.
        AtomicReference<SyncedObject> found = new AtomicReference<>();
        ClientRegistry registry = new ClientRegistry() {
            @Override SyncedObject getSyncedObject(String name) { return found.get(); }
        };
        // A hub for pid 201 built with the flag false; both clients get its messenger directly.
        MessageRelay hub = new MessageRelay(new ClientRegistry(), ctx, TaskScheduler.get(), 201, false);
        ErrorReporter reporter = new ErrorReporter();
        ServiceMessenger a = new ServiceMessenger(registry, ctx, reporter, 201, hub.getMessenger());
        a.connect();
        Message early = Message.obtain();
        early.getData().putString("", "none");
        a.scheduleCheck(early); // no synced object yet: nothing to compare
        a.sendCustomEvent("n", "m", 0, new Object[] {"s1"});
        a.sendCustomEvent("n", "m", 0, new Object[] {"s2"});
        // The sleeps give the hub time to record both calls before late connects, and late time to
        // receive them.
        Thread.sleep(300);
        ServiceMessenger late = new ServiceMessenger(registry, ctx, reporter, 202, hub.getMessenger());
        late.connect();
        Thread.sleep(300);
        assertTrue(owner.calls.isEmpty());
        late.flushPending(); // still nothing to replay on: stays queued
        found.set(new SyncedObject(owner, methods, TaskScheduler.get()));
        late.flushPending();
        await(() -> !owner.calls.isEmpty());
        // the hub keeps the latest sticky call per object and method (here the keys are hidden, so one in all)
        assertEquals(Collections.singletonList("s2"), owner.calls);
        assertTrue(reporter.drain().isEmpty());
        owner.size = 5; // the sender's checksum was 0
        a.flushPending(); // the sender heard both calls live
        // a's own queue held both calls it heard live, so after late's s2 it adds s1 then s2.
        assertEquals(java.util.Arrays.asList("s2", "s1", "s2"), owner.calls);
        List<ErrorReporter.Report> reports = reporter.drain();
        // One report per replay in a, since each now returns 5; replay mismatches carry
        // ET_CHECKSUM_MISMATCH, the delayed notices below CHECKSUM_MISMATCH.
        assertEquals(2, reports.size());
        assertEquals(ErrorCodes.ET_CHECKSUM_MISMATCH, reports.get(0).code);

        // checksum notices (the notice's checksum is 0 here, the owner's 5)
        Message first = Message.obtain();
        first.getData().putString("", "one");
        Message second = Message.obtain();
        second.getData().putString("", "two");
        // Both notices carry checksum 0 while the owner reports 5, so each becomes a pending
        // report.
        a.scheduleCheck(first);
        a.scheduleCheck(second);
        // After this only "one" is scheduled again; "two" keeps the disagreement found when it was
        // scheduled.
        owner.size = 0;
        a.scheduleCheck(first); // agrees now: the pending report for "one" is dropped
        // 3 s is longer than the 2 s a disagreeing notice waits before it is reported.
        Thread.sleep(3000);
        reports = reporter.drain();
        assertEquals(1, reports.size());
        assertEquals(ErrorCodes.CHECKSUM_MISMATCH, reports.get(0).code);
        assertEquals("two", ((Map<?, ?>) reports.get(0).details).get("name"));
    }

    /** With the library's class names hidden the bridges find nothing, say so, and every call is a no-op. */
    @Test
    public void reflectiveBridgesFindNothingAndDoNoHarm() throws Exception {
        Map<String, String> props = new HashMap<>();
        props.put("k", "v");
        // Both bridges share the Invoker interface; the calls below must return without throwing
        // although nothing was found.
        for (Invoker invoker : new Invoker[] {new ReflectiveDispatcher(), new ReflectiveEventSink()}) {
            assertFalse(invoker.isAvailable());
            assertEquals("", invoker.getName());
            invoker.invokeWithMap("e", props);
            invoker.invokeWithArray("e", new String[] {"k", "v"});
        }
        java.util.concurrent.Callable<?> proxy = (java.util.concurrent.Callable<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {java.util.concurrent.Callable.class}, new ProxyInvocationHandler(new ApptimizeCore(TaskScheduler.get())));
        assertNull(proxy.call()); // a method of no hidden name: logged, answered with null
    }

    /** The test-mode check ends quietly when its class is hidden; the polling watchdog starts once and
     *  stops; a looper thread runs what is posted to it; the hook bootstrap marks the registry configured. */
    @Test
    public void testModeCheckPollingLooperAndBootstrap() throws Exception {
        // SessionInitTask builds the AppConfig the check reports into; an empty drain means the
        // check filed nothing.
        AppConfig config = new SessionInitTask().call();
        ClassLoaderCheck.checkReflectiveSetup(config);
        assertTrue(config.getErrorReporter().drain().isEmpty());
        try {
            // Reaching the next line means isTestMode returned, which fails the test;
            // ClassNotFoundException is the expected way out.
            ClassLoaderCheck.isTestMode();
            org.junit.Assert.fail();
        } catch (ClassNotFoundException expected) {
        }

        PollingController controller = new PollingController();
        controller.start();
        controller.start(); // already running: no second watchdog
        List<PollingThread> watchdogs = new ArrayList<>();
        // Scans every live thread for a PollingThread tied to this controller; exactly one proves
        // the second start added none.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof PollingThread && ((PollingThread) t).controller == controller) {
                watchdogs.add((PollingThread) t);
            }
        }
        assertEquals(1, watchdogs.size());
        controller.stop();
        watchdogs.get(0).join(2000);
        assertFalse(watchdogs.get(0).isAlive());
        controller.stop(); // nothing running: no-op

        LooperThread looperThread = LooperThread.create();
        CountDownLatch ran = new CountDownLatch(1);
        AtomicReference<Thread> on = new AtomicReference<>();
        new Handler(looperThread.getLooper()).post(() -> {
            on.set(Thread.currentThread());
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // assertSame proves the runnable ran on the looper thread, not on the caller's.
        assertSame(looperThread, on.get());
        looperThread.getLooper().quit();

        // The static flag is saved and reset to false so the assertion shows activateMethod set
        // it.
        boolean saved = MethodHookRegistry.configured;
        try {
            MethodHookRegistry.configured = false;
            AmBootstrap.activateMethod("m");
            assertTrue(MethodHookRegistry.configured);
        } finally {
            MethodHookRegistry.configured = saved;
        }
    }
}
