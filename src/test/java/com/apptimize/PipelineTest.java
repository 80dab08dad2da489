package com.apptimize;

import static org.junit.Assert.*;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Config fetch → ChangeProcessor → SessionState → app callback (J11), primary/secondary stores (J12), public sync/variant tasks (J19). */
@RunWith(RobolectricTestRunner.class)
public class PipelineTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private final AtomicInteger hits = new AtomicInteger();
    private final AtomicInteger version = new AtomicInteger(1);
    private volatile int status = 200;
    private HttpServer server;
    private String base;

    // the config's keys are hidden (empty): its version is the one value it keeps
    static String configJson(int version) {
        return "{\"\":" + version + "}";
    }

    @Before
    public void setUp() throws Exception {
        resetStart();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", ex -> {
            hits.incrementAndGet();
            byte[] body = configJson(version.get()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        resetStart();
    }

    private static void resetStart() {
        Apptimize.core = Apptimize.client = Apptimize.scheduler = Apptimize.runtime = Apptimize.listener = null;
        Apptimize.disabled = false;
    }

    /** The session parts, created and joined as Apptimize.setup creates them. */
    private SessionState startSession(AppConfig config) {
        config.setScheduler(TaskScheduler.get());
        SessionState session = config.sessionState;
        session.start(app.getFilesDir(), config, "key", "session", base, Environment.PRODUCTION);
        session.callback = (id, state, set, counts) -> results.add(new Object[]{id, state, set});
        return session;
    }

    private Object[] next() throws InterruptedException {
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result reached the app callback", result);
        return result;
    }

    private static int recordVersion(ExperimentSet set) {
        return ((SessionRecord) set.getRoot()).getConfig().getVersion();
    }

    private static int primaryVersion(AppConfig config) {
        return config.getSessionStore().getRecord().getConfig().getVersion();
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    @Test
    public void fetchedConfigReachesAppCallbackOnceAfterDebounce() throws Exception {
        AppConfig config = new SessionInitTask().call();
        SessionState session = startSession(config);
        session.sync();
        Object[] first = next();
        assertEquals(1, first[0]);
        ExperimentSet set = (ExperimentSet) first[2];
        assertSame(set, session.getExperimentSet());
        assertSame(first[1], session.getExperimentState());
        assertEquals(1, recordVersion(set));
        assertEquals("key", set.getRoot().getDescription());
        assertEquals(1, primaryVersion(config));
        assertEquals(config.getSessionStore().getRecord().getTime(), new SessionStore(file("session-primary.json"), config).getRecord().getTime());
        // three fetches within the debounce window are merged into one result: the last one's
        for (int v = 2; v <= 4; v++) {
            version.set(v);
            session.sync();
        }
        Object[] merged = next();
        assertEquals(4, merged[0]);
        assertEquals(4, recordVersion((ExperimentSet) merged[2]));
        assertNull(results.poll(400, TimeUnit.MILLISECONDS));
        // an older config than the stored one is not saved
        version.set(3);
        session.sync();
        assertNotNull(next()[2]);
        assertEquals(4, primaryVersion(config));
        // a failed fetch queues nothing
        status = 500;
        session.sync();
        assertEquals(6, hits.get());
        assertNull(results.poll(400, TimeUnit.MILLISECONDS));
    }

    @Test
    public void secondaryStoreIsEnteredLeftAndCleared() throws Exception {
        AppConfig config = new SessionInitTask().call();
        SessionState session = startSession(config);
        ChangeProcessor processor = session.getProcessor();
        session.sync();
        assertEquals(1, recordVersion((ExperimentSet) next()[2]));
        session.applyCommand(CommandMessage.fromJson(new JSONObject(configJson(5)), config));
        assertEquals(5, recordVersion((ExperimentSet) next()[2]));
        assertNotNull(new SessionStore(file("session-secondary.json"), config).getRecord());
        assertEquals(1, primaryVersion(config));
        // saving to the primary store while the secondary is in use changes nothing on screen
        processor.enqueueTask(ValueKind.SAVE_PRIMARY, 10, CommandMessage.fromJson(new JSONObject(configJson(2)), config), false, "key", "session", false,
                session.getExperimentState(), new HashSet<>(), new HashSet<>(), true, null, null, null);
        assertNull(next()[2]);
        assertEquals(5, recordVersion(session.getExperimentSet()));
        assertEquals(2, primaryVersion(config));
        // leaving the secondary store applies the primary store's config again
        session.reload();
        assertEquals(2, recordVersion((ExperimentSet) next()[2]));
        assertFalse(file("session-secondary.json").exists());
        // refresh() forgets the secondary config
        session.applyCommand(CommandMessage.fromJson(new JSONObject(configJson(6)), config));
        next();
        assertTrue(file("session-secondary.json").exists());
        processor.refresh();
        assertFalse(file("session-secondary.json").exists());
        assertEquals(2, primaryVersion(config));
    }

    @Test
    public void startSyncsAndVariantTasksForceAndReleaseVariants() throws Exception {
        Properties properties = new Properties();
        properties.setProperty(ApptimizeOptions.SERVER_URL, base);
        Apptimize.setup(app, "key", new ApptimizeOptions().setProperties(properties));
        SessionState session = Apptimize.client.getSession();
        for (long end = System.currentTimeMillis() + 10000; session.getExperimentSet() == null; Thread.sleep(10)) {
            assertTrue("the start's sync gave no result", System.currentTimeMillis() < end);
        }
        assertEquals(1, hits.get());
        session.callback = (id, state, set, counts) -> results.add(new Object[]{id, state, set});
        new VariantIdTask(7L).run();
        assertTrue(((ExperimentSet) next()[2]).getExcludedIds().contains(7L));
        new VariantRefreshTask(7L).run();
        assertFalse(((ExperimentSet) next()[2]).getExcludedIds().contains(7L));
        new DeferredSyncTask().run();
        assertNotNull(next()[2]);
        assertEquals(2, hits.get());
        // locked, or not set up: the sync task does nothing
        TaskScheduler executor = Apptimize.scheduler.getExecutor();
        Apptimize.disabled = true;
        new DeferredSyncTask().run();
        executor.runSync(() -> { });
        Apptimize.disabled = false;
        Apptimize.core = null;
        new DeferredSyncTask().run();
        executor.runSync(() -> { });
        assertEquals(2, hits.get());
    }
}
