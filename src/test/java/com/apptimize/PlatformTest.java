/*
 * Covers the Android-facing parts. ActivityTracker feeds lifecycle events to the session, and
 * GuardedLifecycleCallback forwards calls according to its store. Also covered: AppUtils install,
 * version, key and device facts, SettingsStore over an in-memory CacheStore, StateStore lists and
 * files, and PreferencesStore. All tests share the PreferencesStore singleton and clear it with
 * PreferencesClearer before relying on stored values. AppUtils caches results in static fields,
 * which nullStatic resets by reflection so each check runs again. ReadyNotifier.action and
 * ObjectUtils.userId are captured when the test object is built and restored after each test.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Lifecycle, AppUtils, settings, state store, prefs tasks. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppConfig config = new SessionInitTask().call();
    private final PreferencesStore prefs = PreferencesStore.getInstance();
    private final AtomicInteger readyCalls = new AtomicInteger();
    /**
     * The original values, put back by reset after tests replace them.
     */
    private final Runnable action = ReadyNotifier.action;
    private final String userId = ObjectUtils.userId;

    @After
    public void reset() {
        ReadyNotifier.action = action;
        ObjectUtils.userId = userId;
    }

    static class Recorder implements ActivityCallbacks {
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Released by the first onStop so a test can wait for the delayed background call.
         */
        final CountDownLatch stopped = new CountDownLatch(1);
        /**
         * Volatile because onStop may run on another thread than the test that reads it.
         */
        volatile long stopNanos;
        @Override public void onStop() { events.add("stop"); stopNanos = System.nanoTime(); stopped.countDown(); }
        @Override public void onResume(Activity a) { events.add("resume"); }
        @Override public void onStart(Activity a) { events.add("start"); }
    }

    /** The tracker as Apptimize.setup joins it: fed by the Application's activity callbacks. */
    private ActivityTracker tracker() {
        clearPrefs();
        return new ActivityTracker(new EventListener() {
            // Each lifecycle event is registered as the Application's activity callbacks, so
            // Robolectric activities drive the tracker; the cast needs every event to implement
            // that interface.
            @Override public void addEvent(ActivityLifecycleEvent e) { app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) e); }
            @Override public void dispatch(HookListener l) { }
        }, config, new StateStore(app, config, false, true));
    }

    private void clearPrefs() {
        prefs.edit(app, new PreferencesClearer(prefs));
    }

    private static void nullStatic(String... names) throws Exception {
        for (String n : names) {
            // AppUtils caches its answers in these private static fields; nulling them makes the
            // next call compute again.
            java.lang.reflect.Field f = AppUtils.class.getDeclaredField(n);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** First visible activity = foreground; background 600 ms after the last one hides (a show in between cancels it)
     *  reaches the session listener behind the readiness guard as setup registers it; last-active time via LastActiveTimeListener. */
    @Test
    public void lifecycleDrivesSession() throws Exception {
        ActivityTracker tracker = tracker();
        SessionState session = config.sessionState;
        session.activityTracker = new LifecycleTracker(app);
        CountDownLatch ready = new CountDownLatch(1);
        session.onReady = ready::countDown;
        AtomicInteger saves = new AtomicInteger();
        // The listener counts saves into saves, over a MemStore.
        session.resultStore = new SettingsStore(saves::incrementAndGet, MemStore::new, config);
        tracker.create(new PageLifecycleListener(session));
        Recorder rec = new Recorder();
        tracker.create(rec);
        LifecycleTracker lastActive = new LifecycleTracker(app);
        lastActive.attach(tracker);
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).setup();
        // Only one start and resume while the app is in the foreground; the second activity adds a
        // resume but no start.
        assertEquals(Arrays.asList("start", "resume"), rec.events);
        assertTrue(session.activityTracker.getLastActiveTime() > 0 && lastActive.getLastActiveTime() > 0);
        a.pause().stop();
        // Shown before the 600 ms delay from a's stop runs out, so that background is cancelled.
        ActivityController<Activity> b = Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(400);
        long beforeHide = System.nanoTime();
        b.pause().stop();
        assertTrue(rec.stopped.await(5, TimeUnit.SECONDS));
        // The stop arrives at least 580 ms after b hides, that is the 600 ms delay with 20 ms of
        // slack.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(rec.stopNanos - beforeHide) >= 580);
        assertTrue(ready.await(1, TimeUnit.SECONDS)); // handleBackground ran
        assertEquals(1, saves.get()); // after resultStore.save()
        Thread.sleep(300);
        assertEquals(Arrays.asList("start", "resume", "resume", "stop"), rec.events);

        // After shutdown, the background still reaches the new recorder, but the last-active time
        // stays 0 and no further save happens.
        session.shutdown.set(true);
        session.activityTracker.setLastActiveTime(0);
        Recorder last = new Recorder();
        tracker.create(last);
        b.restart().resume().pause().stop();
        assertTrue(last.stopped.await(5, TimeUnit.SECONDS));
        assertEquals(0, session.activityTracker.getLastActiveTime());
        assertEquals(1, saves.get());
    }

    /** The guard forwards only while its store is not ready, and tells ReadyNotifier when a call made it ready. */
    @Test
    public void guardForwardsUntilReady() {
        ReadyNotifier.action = readyCalls::incrementAndGet;
        Recorder rec = new Recorder();
        // With these flags on the store, the start is not forwarded.
        new GuardedLifecycleCallback(new StateStore(app, config, false, false), rec).onStart(null);
        assertTrue(rec.events.isEmpty());
        clearPrefs();
        StateStore store = new StateStore(app, config, false, true);
        Recorder delegate = new Recorder() {
            @Override public void onResume(Activity a) { super.onResume(a); store.setReady(true); }
        };
        GuardedLifecycleCallback guarded = new GuardedLifecycleCallback(store, delegate);
        // Forwarded while the store is not ready. The delegate's onResume then makes it ready, so
        // ReadyNotifier runs once and the later onStop is not forwarded.
        guarded.onStart(null);
        assertEquals(0, readyCalls.get());
        guarded.onResume(null);
        guarded.onStop();
        assertEquals(1, readyCalls.get());
        assertEquals(Arrays.asList("start", "resume"), delegate.events);
    }

    /** Install and upgrade detection; stored key created once; stored config read back. */
    @Test
    public void installVersionAndKeys() throws Exception {
        clearPrefs();
        nullStatic("newInstall", "versionChanged");
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // With prefs cleared and caches reset, both checks report true, and the version is stored
        // as "versionName versionCode".
        assertTrue(AppUtils.isNewInstall(app, config) && AppUtils.isVersionChanged(app, config));
        assertTrue(prefs.getPrefs(app).getAll().containsValue(pi.versionName + " " + pi.versionCode));
        nullStatic("newInstall", "versionChanged");
        // The stored value matches the package, so with caches reset again neither check reports.
        assertFalse(AppUtils.isVersionChanged(app, config) || AppUtils.isNewInstall(app, config));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "9.9";
        nullStatic("newInstall", "versionChanged");
        // A changed versionName counts as an upgrade, not a new install, and the stored value is
        // updated to it.
        assertTrue(AppUtils.isVersionChanged(app, config));
        assertFalse(AppUtils.isNewInstall(app, config));
        assertTrue(prefs.getPrefs(app).getAll().containsValue("9.9 " + pi.versionCode));

        clearPrefs();
        String key = AppUtils.getStoredKey(app, config);
        UUID.fromString(key);
        assertEquals(key, AppUtils.getStoredKey(app, config));
        AppUtils.storeConfig(app, "cfg");
        assertEquals("cfg", AppUtils.getStoredInstallId(app));
    }

    /** Current activity, process and package facts, ABI and device names, signature check. */
    @Test
    public void deviceAndProcessFacts() throws Exception {
        assertFalse(AppUtils.hasComponentsInOtherProcess(app)); // before Robolectric adds an activity without a process name
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(activity, AppUtils.getCurrentActivity(activity));
        assertSame(activity, AppUtils.getCurrentActivity(new ContextWrapper(activity)));
        assertNull(AppUtils.getCurrentActivity(app));
        assertEquals("", AppUtils.getCurrentProcessName(app)); // service name hidden: ends quietly
        assertFalse(AppUtils.isMainProcess(app));
        assertTrue(AppUtils.getRunningProcessIds(app).isEmpty());
        assertEquals(Build.SUPPORTED_ABIS[0], AppUtils.getCpuAbi());
        // The model is followed by the first six characters of the given id: "abcdefgh" gives
        // "abcdef".
        assertEquals(Build.MODEL + " abcdef", AppUtils.getDeviceName(new ApptimizeOptions(), "abcdefgh"));

        // The debuggable answer is cached, so it is reset before each change to the flag and once
        // more at the end.
        nullStatic("debuggable");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(AppUtils.isSignatureValid(app, config));
        nullStatic("debuggable");
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(AppUtils.isSignatureValid(app, config)); // certificate type hidden: none accepted
        nullStatic("debuggable");
    }

    /** In-memory key/value store; a writer's changes apply at end() once marked successful. */
    static class MemStore implements CacheStore {
        /**
         * Static, so every instance made by the MemStore::new factory shares one map, and the test
         * reads it directly.
         */
        static final Map<String, String> data = Collections.synchronizedMap(new HashMap<>());
        @Override public void initialize() { }
        @Override public CacheReader openReader() {
            return new NullTransaction(null) { @Override public String getString(String k) { return data.get(k); } };
        }
        @Override public Accessor openWriter() {
            Map<String, String> pending = new HashMap<>();
            boolean[] ok = {false};
            return new Accessor() {
                @Override public void put(String k, String v) { pending.put(k, v); }
                // A removal is recorded as a null value, which end() turns into a delete.
                @Override public void remove(String k) { pending.put(k, null); }
                @Override public void insert(List<DebugFlags> r) { }
                @Override public void delete(List<JSONObject> e) { }
                @Override public int count() { return 0; }
                @Override public void markSuccessful() { ok[0] = true; }
                @Override public void end() {
                    // Pending changes apply only when markSuccessful was called; otherwise end()
                    // drops them.
                    if (ok[0]) pending.forEach((k, v) -> { if (v == null) data.remove(k); else data.put(k, v); });
                }
            };
        }
    }

    static class Setting<T> implements SettingCallback<T> {
        final String key;
        T value;
        /**
         * Counts setValue calls, so a test can tell a value that was never loaded from one loaded
         * as null.
         */
        int sets;
        boolean clear;
        Setting(String key) { this.key = key; }
        @Override public String getKey() { return key; }
        @Override public void setValue(T v) { value = v; sets++; }
        @Override public T getValue() { return value; }
        @Override public boolean shouldClear() { return clear; }
    }

    /** Typed load with bad values skipped; delayed save writes, clears and tells the listener; remove. */
    @Test
    public void settingsLoadSaveRemove() throws Exception {
        Map<String, String> data = MemStore.data;
        data.clear();
        data.put("a", "42"); data.put("b", "{\"x\":1}"); data.put("c", "oops");
        CountDownLatch changed = new CountDownLatch(1);
        SettingsStore store = new SettingsStore(changed::countDown, MemStore::new, config);
        Setting<Long> a = new Setting<>("a"), d = new Setting<>("d");
        Setting<JSONObject> b = new Setting<>("b");
        Setting<JSONArray> c = new Setting<>("c");
        store.register(SettingsStore.longSetting, a);
        store.register(SettingsStore.jsonObjectSetting, b);
        store.register(SettingsStore.jsonArraySetting, c);
        store.register(SettingsStore.longSetting, d);
        store.load();
        // "oops" is not a JSON array, so c is never set. The missing d is set once to null.
        assertTrue(a.value == 42 && b.value.getInt("x") == 1 && c.sets == 0 && d.sets == 1 && d.value == null);

        a.value = 7L;
        // b asks to be cleared, so the save deletes its key instead of writing it.
        b.clear = true;
        c.value = new JSONArray("[1]");
        long t0 = System.nanoTime();
        store.saveSoon();
        // saveSoon defers the write, so the stored value is still 42 right after the call.
        assertEquals("42", data.get("a"));
        assertTrue(changed.await(6, TimeUnit.SECONDS));
        // The listener fires no earlier than about two seconds after saveSoon, allowing 100 ms of
        // slack.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0) >= 1900);
        Map<String, String> expected = new HashMap<>();
        expected.put("a", "7"); expected.put("c", "[1]");
        for (int i = 0; i < 100 && !expected.equals(data); i++) Thread.sleep(20); // written at the writer's end()
        assertEquals(expected, data);
        store.remove("c");
        assertEquals(Collections.singletonMap("a", "7"), data);
    }

    /** Server lists make this user forced/whitelisted, kept for the next start; override report; stale files. */
    @Test
    public void stateStoreWhitelistAndFiles() throws Exception {
        clearPrefs();
        ObjectUtils.userId = "u1";
        ReadyNotifier.action = readyCalls::incrementAndGet;
        File dir = Files.createTempDirectory("cache").toFile();
        new StateStore(new ContextWrapper(app) { @Override public File getCacheDir() { return dir; } }, config, false, true);
        assertTrue(dir.isDirectory()); // the hidden snapshot key names the cache directory itself: it is not consumed
        StateStore s = new StateStore(app, config, false, true);
        assertTrue(s.isEligible());
        s.flushPending(config);
        assertTrue(config.getErrorReporter().drain().isEmpty());
        s.updateFromJson(new JSONObject().put("", new JSONArray().put("u1")));
        s.updateFromJson(new JSONObject().put("", new JSONArray().put("u1")));
        // The second identical update does not notify ReadyNotifier again.
        assertEquals(1, readyCalls.get());
        assertTrue(s.isReady() && !s.isEligible());

        StateStore next = new StateStore(app, config, false, true);
        // A new StateStore reads the saved state back: ready and no longer eligible.
        assertTrue(next.isReady() && !next.isEligible());
        next.flushPending(config);
        List<ErrorReporter.Report> reports = config.getErrorReporter().drain();
        // The kept override is reported once as CONFIG_OVERRIDE when pending reports are flushed.
        assertTrue(reports.size() == 1 && reports.get(0).code == ErrorCodes.CONFIG_OVERRIDE);

        File stale = new File(app.getCacheDir(), "stale-snapshot");
        Files.write(stale.toPath(), "x".getBytes("UTF-8"));
        StateStore.clearStaleFiles(app, config); // every file with a (hidden) cache prefix is read and consumed
        assertFalse(stale.exists());
    }

    /** The prefs owner's typed reads and committed writes through its tasks; a value of another type reads as the default. */
    @Test
    public void preferencesTasks() {
        clearPrefs();
        assertEquals("def", prefs.getString(app, "k", "def"));
        prefs.putString(app, "k", "v");
        // Values go to the SharedPreferences file named after PreferencesStore's class.
        assertEquals("v", app.getSharedPreferences(PreferencesStore.class.getName(), 0).getString("k", null));
        assertEquals("v", prefs.getString(app, "k", "def"));
        prefs.putBoolean(app, "b", true);
        // A boolean stored under "b" reads as the default when asked for a string.
        assertEquals("def", prefs.getString(app, "b", "def"));
        Date def = new Date(5);
        // With no stored date, the caller's default object itself comes back.
        assertSame(def, prefs.getDate(app, "t", def));
        prefs.putDate(app, "t", new Date(123456789L));
        assertEquals(new Date(123456789L), prefs.getDate(app, "t", def));
        prefs.edit(app, new PreferencesClearer(prefs));
        assertTrue(prefs.getPrefs(app).getAll().isEmpty());
    }
}
