/*
 * Drives SyncController, DevicePairing, UrlFetchTask, ExperimentRegistry, SyncedObject and
 * RolloutManager against a local HttpServer. Its single handler logs each request as "path body"
 * into hits, answers /pair and /urls from volatile fields a test may change, and answers every
 * other path with a JSON array built from the queued commands. setUp builds the config and session
 * pointed at that server, controller() builds a SyncController as setup does, and take() and
 * assertQuiet() read the log while skipping polls. tearDown shuts every built controller down,
 * stops the server and resets the statics the tests touch.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Dashboard link, commands, upstream messages, pairing, URL registry, rollout,
 *  against a local server speaking the dashboard stand-in's paths (/connect, /send, /poll, /pair). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by server threads and drained by take and assertQuiet; unbounded so the handler never
     * blocks on it.
     */
    private final BlockingQueue<String> hits = new LinkedBlockingQueue<>();
    /**
     * JSON objects waiting to be handed out: each answer to a path other than /pair and /urls
     * empties the queue into one array.
     */
    private final Queue<String> commands = new ConcurrentLinkedQueue<>();
    /**
     * Every controller built here, so tearDown can shut them all down even when a test fails
     * midway.
     */
    private final List<SyncController> started = new ArrayList<>();
    /**
     * Volatile because server threads read these while the test thread changes them between
     * requests.
     */
    private volatile String pairAnswer = "{\"paired\":true}";
    private volatile int urlStatus = 200;
    private volatile String urlBody = "";
    private HttpServer server;
    private String base;
    private AppConfig config;
    private SessionState session;
    private String installId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is read back from the bound address
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int code = 200;
            String out;
            if (path.equals("/pair")) {
                out = pairAnswer;
            } else if (path.equals("/urls")) {
                code = urlStatus;
                out = urlBody;
            } else {
                StringBuilder b = new StringBuilder("[");
                // Joins the queued commands with commas: two queued commands A and B give [A,B],
                // none gives []; b.length() > 1 holds once anything follows the bracket.
                for (String c; (c = commands.poll()) != null; ) b.append(b.length() > 1 ? "," : "").append(c);
                out = b.append("]").toString();
            }
            // The hit is logged only after the body has been read, so take() sees the full
            // request.
            hits.add(path + " " + body);
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body; status 304 with "" and status 200
            // with "" both send headers only.
            x.sendResponseHeaders(code, bytes.length == 0 || code == 304 ? -1 : bytes.length);
            if (bytes.length > 0 && code != 304) x.getResponseBody().write(bytes);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // the session parts as Apptimize.setup creates them
        config = new SessionInitTask().call();
        config.setScheduler(TaskScheduler.get());
        session = config.sessionState;
        // The session is started against base, so every request the controllers make reaches the
        // handler above.
        session.start(app.getFilesDir(), config, "key", "session", base, Environment.PRODUCTION);
        // The stored install id, which later shows up as userId in /connect bodies and as clientId
        // in /pair bodies.
        installId = AppUtils.getStoredKey(app, config);
    }

    @After
    public void tearDown() {
        // Shutting controllers down first keeps their connections from running on after the server
        // is gone.
        for (SyncController s : started) s.shutdown();
        server.stop(0);
        // Some tests set these statics; resetting them keeps later tests from seeing those values.
        SdkConstants.rolloutState = RolloutState.DEFAULT;
        SyncedObject.client = null;
        Apptimize.core = null;
    }

    /** The sync controller and its transport as Apptimize.setup builds them. */
    private SyncController controller(boolean paired) {
        // paired is the only argument that varies; with false the link stays closed until a
        // pairing listener enables it.
        SyncController sync = new SyncController("key", config.getClientInfo().getVersion(), app.getPackageName(), installId,
                new UriRequestFactory(null), session, config, false, paired, false);
        sync.transport.setServer(new SdkConfig(base));
        started.add(sync);
        return sync;
    }

    private ActivityTracker tracker() {
        return new ActivityTracker(new EventListener() {
            // Each lifecycle event is registered as Application activity callbacks, so
            // Robolectric's activity transitions reach the tracker; hook dispatch is ignored.
            @Override public void addEvent(ActivityLifecycleEvent e) { ((Application) app).registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) e); }
            @Override public void dispatch(HookListener l) { }
        }, config, new StateStore(app, config, false, true));
    }

    /** The body of the next request to path (polls in between are skipped). */
    private String take(String path) throws InterruptedException {
        // Waits up to 12 s in 200 ms polls; a /poll hit is skipped, any other path fails at once,
        // and for a match the text after "path " is returned, so "/send {..}" gives "{..}".
        for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end; ) {
            String hit = hits.poll(200, TimeUnit.MILLISECONDS);
            if (hit != null && hit.startsWith(path + " ")) return hit.substring(path.length() + 1);
            assertTrue("unexpected " + hit, hit == null || hit.startsWith("/poll "));
        }
        throw new AssertionError("no " + path);
    }

    /**
     * A 400 ms window in which only polls may arrive.
     */
    private void assertQuiet() throws InterruptedException {
        String hit = hits.poll(400, TimeUnit.MILLISECONDS);
        assertTrue("unexpected " + hit, hit == null || hit.startsWith("/poll "));
    }

    private static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Checks every 10 ms and fails with the message once 10 s have passed.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(what, System.currentTimeMillis() < end);
        }
    }

    private static Properties props(String key, String value) {
        Properties p = new Properties();
        p.setProperty(key, value);
        return p;
    }

    /**
     * Developer mode off and no property overrides, so nothing forces pairing; the tests assert it
     * starts unpaired.
     */
    private DevicePairing unpaired(SdkConfig sdk) {
        ApptimizeOptions options = new ApptimizeOptions();
        options.setDeveloperModeDisabled(true);
        return new DevicePairing(app, config, installId, "secret", "key", sdk, options, new Properties());
    }

    /**
     * Logs the name of each method called, in order; copy-on-write because commands are handled
     * off the test thread.
     */
    static class Forwarded implements CommandListener {
        final List<String> calls = new CopyOnWriteArrayList<>();
        public void update() { calls.add("update"); }
        public void run(JSONObject c) { calls.add("run"); }
        public void receive(JSONObject c) { calls.add("receive"); }
        public void execute(JSONObject c) { calls.add("execute"); }
        public void store(JSONObject c) { calls.add("store"); }
        public void apply(JSONObject c) { calls.add("apply"); }
        public void process(JSONObject c) { calls.add("process"); }
    }

    /** The start hands its request factory to the transport; a resumed activity connects through it. */
    @Test
    public void startConnectsThroughItsRequestFactory() throws Exception {
        ApptimizeService hub = Robolectric.setupService(ApptimizeService.class);
        shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), hub.onBind(null));
        Properties settings = props(ApptimizeOptions.SERVER_URL, base);
        // The server URL points setup at the local server, and the forced pairing property lets it
        // connect without the pairing step.
        settings.setProperty(PropertyOverrides.PAIRING_FORCED, "true");
        Apptimize.setup(app, "key", new ApptimizeOptions().setProperties(settings));
        started.add(Apptimize.core.getSyncController());
        Robolectric.buildActivity(Activity.class).setup();
        String hit;
        // Other requests may come first; each wait is up to 10 s, and a null hit fails.
        do {
            hit = hits.poll(10, TimeUnit.SECONDS);
            assertNotNull("no /connect", hit);
        } while (!hit.startsWith("/connect "));
        // substring(9) drops "/connect " (nine characters), leaving the JSON body.
        assertEquals(installId, new JSONObject(hit.substring(9)).getString("userId"));
    }

    /** The link opens once the device is paired and an activity is shown, closes offline and in the background, and stays shut after shutdown. */
    @Test
    public void connectionFollowsPairingLifecycleAndOffline() throws Exception {
        ActivityTracker tracker = tracker();
        SyncController sync = controller(false);
        // register and setListener wire the two paths this test follows: activity state into the
        // controller, and the pairing result into it.
        sync.register(tracker);
        DevicePairing pairing = unpaired(new SdkConfig(base));
        assertFalse(pairing.isPaired());
        pairing.attachCallback(tracker);
        pairing.setListener(sync);
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).setup();
        assertQuiet(); // not paired: no connection
        assertFalse(sync.isConnected());

        // Runs on the test thread; the default answer says paired, so /pair is followed by
        // /connect.
        new PairingTask(pairing).run();
        take("/pair");
        assertEquals(installId, new JSONObject(take("/connect")).getString("userId"));
        assertTrue(sync.isConnected());

        sync.setSuspended(true); // offline
        assertFalse(sync.isConnected());
        // Suspension also leaves the transport IDLE, not only disconnected.
        assertEquals(ManagerState.IDLE, sync.transport.state);
        assertQuiet();
        sync.setSuspended(false);
        take("/connect");

        a.pause().stop(); // background after the tracker's debounce
        await("still connected in the background", () -> !sync.isConnected());
        // Returning to the foreground opens the link again without a new pairing.
        a.restart().resume();
        take("/connect");
        assertTrue(sync.isConnected());

        sync.shutdown();
        assertFalse(sync.isConnected());
        // After shutdown none of these calls reopens the link.
        sync.setBackground(false);
        sync.setEnabled(false);
        sync.setEnabled(true);
        assertQuiet();
        assertFalse(sync.isConnected());
    }

    /** With the type key hidden, a command of type "" (the first branch) reloads the session and tells the listener;
     *  any other type resets the link, which the next step (StateTask) opens again; polls carry commands too. */
    @Test
    public void commandsReloadOrResetTheLink() throws Exception {
        SyncController sync = controller(true);
        Forwarded listener = new Forwarded();
        sync.setListener(listener);
        // Registering a variable gives the reload's variable list a name to look for.
        new ApptimizeVar<>("t5.cmd", "string", null, "d");
        // Queued before the controller goes to the foreground, so the /connect reply carries this
        // command.
        commands.add("{\"\":\"\",\"n\":1}");
        sync.setBackground(false);
        take("/connect");
        // reload → pipeline result → session listener → connected link gets the variables
        JSONArray vars = new JSONObject(take("/send")).getJSONArray("");
        assertTrue(vars.toString().contains("t5.cmd"));
        // One update so far, from the command that came with /connect.
        await("no update", () -> listener.calls.size() == 1);
        sync.handleCommand(new JSONObject(), config); // no type at all: also ""
        take("/send");
        assertEquals(Arrays.asList("update", "update"), listener.calls);

        sync.handleCommand(new JSONObject().put("", "other"), config);
        // The reset leaves the transport SUSPENDED and the link down until the next connect.
        assertEquals(ManagerState.SUSPENDED, sync.transport.state);
        assertFalse(sync.isConnected());
        take("/connect");
        await("not reconnected", sync::isConnected);
        // An empty object served on a poll has no type, like the empty command handled above, and
        // gives a third update.
        commands.add("{}");
        assertEquals("", take("/poll"));
        await("poll command not handled", () -> listener.calls.size() == 3);
        assertEquals(Arrays.asList("update", "update", "update"), listener.calls);
    }

    /** Messages go out only while connected; send wraps the command, enqueue buffers until the dashboard's "go". */
    @Test
    public void upstreamMessagesReachTheDashboard() throws Exception {
        SyncController sync = controller(true);
        sync.send(new JSONObject().put("n", 0)); // not connected: dropped
        sync.setBackground(false);
        take("/connect");
        // Of these three calls only send produces a request here; the assertion below reads that
        // request.
        sync.sendTimestamp(5);
        sync.sendMessage("m");
        sync.send(new JSONObject().put("n", 1));
        // the hidden keys collapse to "": the last value put under "" is kept
        assertEquals(1, new JSONObject(take("/send")).getJSONObject("").getInt("n"));

        // Both events come from one variant; with this empty evaluation context the first event's
        // inner array is empty.
        Experiment variant = Experiment.fromJson(new JSONObject().put("id", 5), config);
        sync.sendEvents(Arrays.asList(variant, variant), new EvaluationContext(null, null, new HashMap<>(), new HashMap<>(), new HashMap<>(), ConfigOptions.current(), -1));
        JSONArray events = new JSONObject(take("/send")).getJSONObject("").getJSONArray("");
        assertEquals(2, events.length());
        assertEquals(0, events.getJSONObject(0).getJSONArray("").length());

        new ApptimizeVar<>("t5.var", "string", null, "dflt");
        sync.sendVariables();
        JSONArray vars = new JSONObject(take("/send")).getJSONArray("");
        JSONObject var = null;
        // Searches all listed variables for t5.var, since variables registered elsewhere may be
        // listed too.
        for (int i = 0; i < vars.length(); i++) if (vars.getJSONObject(i).optString("name").equals("t5.var")) var = vars.getJSONObject(i);
        assertNotNull(var);
        assertEquals("string|dflt", var.getString("type") + "|" + var.getString("defaultValue"));

        sync.sendCustomEvent("e", new EventKey("k"), Collections.singletonMap("a", 7));
        // The property map's value 7 arrives two levels down in the message.
        assertEquals(7, new JSONObject(take("/send")).getJSONObject("").getJSONObject("").getInt("a"));
        sync.sendVariableNames();
        assertTrue(new JSONObject(take("/send")).getJSONArray("").toString().contains("t5.var"));
        assertQuiet(); // the timestamp and the message stay buffered
    }

    /** Codes, the pairing check against the dashboard, the kept marker, and the controller told of the result. */
    @Test
    public void pairingAsksTheDashboardAndEnablesSync() throws Exception {
        assertEquals("", DevicePairing.generateCode(app)); // the code's format is hidden
        // Pairing turned off by property: not enabled, not paired, and no wait.
        DevicePairing off = new DevicePairing(app, config, installId, null, "key", new SdkConfig(base), new ApptimizeOptions(), props("devicePairingEnabled", "false"));
        assertFalse(off.isDevicePairingEnabled() || off.isPaired() || off.waitForPairing());
        // Forced by property: paired at once, and waitForPairing is true.
        DevicePairing forced = new DevicePairing(app, config, installId, null, "key", new SdkConfig(base), new ApptimizeOptions(), props("devicePairingForced", "true"));
        assertTrue(forced.isPaired() && forced.waitForPairing());

        // With no server URL the task ends without marking the device paired.
        DevicePairing noServer = unpaired(new SdkConfig(null));
        new PairingTask(noServer).run();
        assertFalse(noServer.devicePaired.get());

        DevicePairing pairing = unpaired(new SdkConfig(base));
        assertFalse(pairing.isPaired() || pairing.waitForPairing());
        SyncController sync = controller(false);
        sync.setBackground(false);
        pairing.setListener(sync);
        // The token set here is sent as the code.
        pairing.token.set("c0de");
        pairAnswer = "{\"paired\":false}";
        new PairingTask(pairing).run();
        JSONObject asked = new JSONObject(take("/pair"));
        // The request carries app key, secret, install id and code, joined here so one assert
        // compares them all.
        assertEquals("key|secret|" + installId + "|c0de", asked.getString("appKey") + "|" + asked.getString("appSecret") + "|"
                + asked.getString("clientId") + "|" + asked.getString("code"));
        assertFalse(pairing.devicePaired.get());
        assertQuiet(); // the controller was told: not enabled
        // A body that is not JSON counts as not paired.
        pairAnswer = "not json";
        new PairingTask(pairing).run();
        take("/pair");
        assertFalse(pairing.devicePaired.get());

        pairAnswer = "{\"paired\":true}";
        // Only an answer of paired true sets the flag and makes waitForPairing true.
        new PairingTask(pairing).run();
        take("/pair");
        assertTrue(pairing.devicePaired.get() && pairing.waitForPairing());
        take("/connect"); // the controller was enabled
        // the marker is kept: a new pairing object starts paired
        assertTrue(new DevicePairing(app, config, installId, null, "key", new SdkConfig(base), new ApptimizeOptions(), new Properties()).isPaired());
    }

    /** The start's registry hears a URL fetch: the fetched set is kept under the URL; an unchanged, failed,
     *  empty or bad answer leaves it. */
    @Test
    public void fetchedUrlSetsFillTheStartsRegistry() throws Exception {
        ExperimentRegistry registry = StartTest.start().registry;
        String url = base + "/urls";
        // Each row is a status and a body; the first fills the entry, and every later one
        // (unchanged, server error, empty, malformed) must leave the same two-element set under
        // the URL.
        for (Object[] c : new Object[][]{{200, "[\"a\",\"b\"]"}, {304, ""}, {500, "x"}, {200, ""}, {200, "{bad"}}) {
            urlStatus = (Integer) c[0];
            urlBody = (String) c[1];
            // Runs on the test thread, so the entry is checked right after each fetch.
            new UrlFetchTask(new UrlFetchTask.Target(url, registry), new UriRequestFactory(null)).run();
            assertEquals(new HashSet<>(Arrays.asList("a", "b")), registry.getEntries().get(url));
        }
    }

    /** The registry as the start builds it; its checksum and pruning; a SyncedObject replays calls and reports checksums. */
    @Test
    public void registryChecksumAndTimerReplaysCalls() throws Exception {
        // Built from the same parts the start passes in, using the background executors.
        ExperimentRegistry registry = new ExperimentRegistry(EventDatabase.getInstance(app, Environment.PRODUCTION, TaskExecutors.background),
                config, new SdkConfig(base), new EventDispatcher(), TaskExecutors.background);
        assertTrue(registry.getEntries().isEmpty());
        registry.putEntry("url", Collections.singleton("a"));
        // The snapshot keeps the entries as they were: the later put does not change its size.
        RegistrySnapshot snapshot = registry.createSnapshot();
        registry.putEntry("other", Collections.singleton("c"));
        assertEquals(1, snapshot.entries.size());
        // getSize is the map checksum of the current entries, the value SyncedObject returns as
        // its checksum.
        assertEquals(CodecUtil.mapChecksum(registry.getEntries()), registry.getSize());
        ExperimentRegistry.retainKeysOf(registry, Collections.singleton("other"));
        assertEquals(Collections.singleton("other"), registry.getEntries().keySet());
        // With the config disabled getSize reports 0 whatever the entries.
        config.setEnabled(false);
        assertEquals(0, registry.getSize());
        config.setEnabled(true);

        // SyncedObject: a call from another process is replayed by key and answered with the owner's checksum
        Method put = ExperimentRegistry.class.getDeclaredMethod("putEntry", String.class, Set.class);
        // The builder binds the name "put" to putEntry on this registry, and the built object is
        // registered under the registry's class name, as the next assert checks.
        SyncedObject timer = new SyncedObjectBuilder(registry).withMethod("put", put).build(TaskScheduler.get());
        assertSame(timer, SyncedObject.get(ExperimentRegistry.class.getName()));
        // invoke runs the method bound to the name and returns the owner's checksum after the
        // call.
        long sum = timer.invoke("put", new Object[]{"k", Collections.singleton("v")});
        assertEquals(Collections.singleton("v"), registry.getEntries().get("k"));
        assertEquals(registry.getSize(), sum);
        // An unknown name, or arguments that do not fit, runs nothing but still returns the
        // current checksum.
        assertEquals(sum, timer.invoke("none", null));
        assertEquals(sum, timer.invoke("put", new Object[]{"wrong"}));
        timer.record("put", 3, new Object[0]); // one process: nothing to send
        BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        // A stub client whose sendEvent records name, key, checksum and argument count; once set,
        // record sends through it.
        SyncedObject.client = new ServiceClient() {
            int getClientId() { return 1; }
            void connect() { }
            void sendEvent(String name, String key, long checksum, Object[] args) { sent.add(name + "|" + key + "|" + checksum + "|" + args.length); }
            void sendCustomEvent(String name, String key, long checksum, Object[] args) { }
            void setListener(ServiceListener l) { }
            void requestSync() { }
            void requestReset() { }
            void sendStart() { }
            void flushPending() { }
        };
        String name = ExperimentRegistry.class.getName();
        // Recorded as class name, method key, the given checksum and the argument count, so two
        // arguments end in "|2".
        timer.record("put", 3, new Object[]{"k", null});
        assertEquals(name + "|put|3|2", sent.poll(5, TimeUnit.SECONDS));
        // broadcast uses the given name and the current checksum rather than a passed one.
        timer.broadcast("put", "n", new Object[0]);
        assertEquals("n|put|" + sum + "|0", sent.poll(5, TimeUnit.SECONDS));
        // publish sends the class name with a null key and the given checksum.
        timer.publish(9);
        assertEquals(name + "|null|9|0", sent.poll(5, TimeUnit.SECONDS));
        registry.flush(); // its own timer's method name is hidden: none was built, nothing is sent
        assertNull(sent.poll(300, TimeUnit.MILLISECONDS));
    }

    /** Forced, remote, given and eligible branches of the rollout state. */
    @Test
    public void rolloutStateBranches() {
        String id = installId;
        RolloutConditions plain = new RolloutConditions(false, false), eligible = new RolloutConditions(false, true);
        RolloutConditions forced = new RolloutConditions(true, true), forcedOnly = new RolloutConditions(true, false);
        SdkConstants.rolloutState = RolloutState.ENABLED; // remote state wins, forced or not
        RolloutManager.init(app, RolloutState.LIMITED, id, forced);
        assertTrue(RolloutManager.isEnabled() && RolloutManager.isActive() && !RolloutManager.isLimited());
        // Plain conditions do not change the outcome while the remote state is set.
        RolloutManager.init(app, RolloutState.LIMITED, id, plain);
        assertEquals(3, RolloutManager.getStateValue());
        SdkConstants.rolloutState = RolloutState.UNSET; // no remote state (its file name is hidden)
        RolloutManager.init(app, RolloutState.UNSET, id, forced);
        assertTrue(RolloutManager.isActive() && !RolloutManager.isEnabled());
        RolloutManager.init(app, RolloutState.UNSET, id, forcedOnly);
        assertEquals(0, RolloutManager.getStateValue());
        RolloutManager.init(app, RolloutState.LIMITED, id, eligible); // a given state beats eligibility
        assertTrue(RolloutManager.isLimited() && !RolloutManager.isActive());
        RolloutManager.init(app, RolloutState.UNSET, id, eligible); // bucket shares are 0: inactive
        assertEquals(2, RolloutManager.getStateValue());
        assertFalse(RolloutManager.isActive());
        RolloutManager.init(app, RolloutState.UNSET, id, plain);
        assertEquals(0, RolloutManager.getStateValue());
        RolloutManager.init(app, RolloutState.ACTIVE, "not-a-uuid", plain); // no UUID: the given state stays
        assertTrue(RolloutManager.isActive());
        // as the start calls it: the default remote state
        SdkConstants.rolloutState = RolloutState.DEFAULT;
        // The start passes the remote state from SdkConstants, here back at its default, with
        // eligible conditions.
        RolloutManager.init(app, SdkConstants.rolloutState, id, new RolloutConditions(false, true));
        assertEquals(0, RolloutManager.getStateValue());
    }
}
