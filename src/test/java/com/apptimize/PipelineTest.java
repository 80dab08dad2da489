/*
 * Drives the config path: a local /config endpoint feeds SessionState and ChangeProcessor, and
 * results reach the app's change callback. Tests cover debounce, version order, the primary and
 * secondary session stores, enrollment rules, forced variants and DeferredSyncTask. The handler
 * answers every fetch with a version from the shared counter and the current status, counting
 * hits, so tests steer fetches by changing those fields. Callback results go into a blocking queue
 * that next() polls for up to ten seconds. setUp runs tearDown first, so static state from an
 * earlier test is cleared before the server starts.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Config fetch → ChangeProcessor → SessionState → app callback, primary/secondary stores, sync and variant tasks. */
@RunWith(RobolectricTestRunner.class)
public class PipelineTest {
  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * Each entry holds the callback's id, state and experiment set; the counts argument is left out.
   */
  private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
  /**
   * hits counts fetches that reached the server; version is the value the next fetch returns.
   */
  private final AtomicInteger hits = new AtomicInteger(), version = new AtomicInteger(1);
  /**
   * Volatile because the server's handler thread reads it while the test thread changes it.
   */
  private volatile int status = 200;
  private HttpServer server;
  private String base;

  @Before
  public void setUp() throws Exception {
    tearDown();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/config", ex -> {
      hits.incrementAndGet();
      byte[] body = ("{\"version\":" + version.get() + "}").getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(status, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void tearDown() {
    if (server != null) server.stop(0);
    Apptimize.core = Apptimize.client = Apptimize.scheduler = Apptimize.runtime = Apptimize.listener = null;
    Apptimize.disabled = false;
  }

  /** The session parts, created and joined as Apptimize.setup creates them. */
  private SessionState startSession(AppConfig config) {
    config.setScheduler(TaskScheduler.get());
    SessionState session = config.sessionState;
    // Starts the session on the files directory. The session-primary.json and
    // session-secondary.json store files appear there.
    session.start(app.getFilesDir(), config, "key", "session", base, Environment.PRODUCTION);
    session.callback = (id, state, set, counts) -> results.add(new Object[]{id, state, set});
    return session;
  }

  private Object[] next() throws InterruptedException {
    Object[] result = results.poll(10, TimeUnit.SECONDS);
    assertNotNull("no result reached the app callback", result);
    return result;
  }

  /**
   * Unwraps the experiment set's root as a SessionRecord to read the config version it came from.
   */
  private int nextVersion() throws InterruptedException { return ((SessionRecord) ((ExperimentSet) next()[2]).getRoot()).getConfig().getVersion(); }

  /**
   * Reads the primary store, which can differ from the session's current record while the
   * secondary store is in use.
   */
  private static int primaryVersion(AppConfig config) { return config.getSessionStore().getRecord().getConfig().getVersion(); }

  private static CommandMessage command(int v, AppConfig config) throws Exception { return CommandMessage.fromJson(new JSONObject().put("version", v), config); }

  @Test
  public void fetchedConfigReachesAppCallbackOnceAfterDebounce() throws Exception {
    AppConfig config = new SessionInitTask().call();
    SessionState session = startSession(config);
    session.sync();
    Object[] first = next();
    // The result id follows the served version: 1 here, 4 after the merged fetches.
    assertEquals(1, first[0]);
    assertSame(first[2], session.getExperimentSet());
    assertSame(first[1], session.getExperimentState());
    assertEquals(1, session.getSessionRecord().getConfig().getVersion());
    assertEquals(1, primaryVersion(config));
    // A store opened fresh on the same file reads version 1 back from disk.
    assertEquals(1, new SessionStore(new File(app.getFilesDir(), "session-primary.json"), config).getRecord().getConfig().getVersion());
    // three fetches within the debounce window give one result: the last one's
    for (int v = 2; v <= 4; v++) {
      version.set(v);
      session.sync();
    }
    Object[] merged = next();
    assertEquals(4, merged[0]);
    assertEquals(4, session.getSessionRecord().getConfig().getVersion());
    // No second result arrives within 400 ms, so the three fetches were merged into one.
    assertNull(results.poll(400, TimeUnit.MILLISECONDS));
    version.set(3); // older than the stored config: not saved
    session.sync();
    // The older config still reaches the callback, but the primary store keeps version 4.
    next();
    assertEquals(4, primaryVersion(config));
    status = 500; // a failed fetch queues nothing
    session.sync();
    // Six fetches so far: one, then three, then the older one and the failed one.
    assertEquals(6, hits.get());
    assertNull(results.poll(400, TimeUnit.MILLISECONDS));
  }

  @Test
  public void secondaryStoreIsEnteredLeftAndCleared() throws Exception {
    AppConfig config = new SessionInitTask().call();
    SessionState session = startSession(config);
    ChangeProcessor processor = session.getProcessor();
    File secondary = new File(app.getFilesDir(), "session-secondary.json");
    session.sync();
    assertEquals(1, nextVersion());
    session.applyCommand(command(5, config));
    assertEquals(5, nextVersion());
    assertEquals(5, new SessionStore(secondary, config).getRecord().getConfig().getVersion());
    assertEquals(1, primaryVersion(config));
    // saved to the primary store while the secondary is in use: nothing changes on screen
    processor.enqueueTask(ValueKind.SAVE_PRIMARY, 10, command(2, config), false, "key", "session", false,
        session.getExperimentState(), new HashSet<>(), new HashSet<>(), true, null, null, null);
    // The callback gets a null set for a save made while the secondary is in use.
    assertNull(next()[2]);
    assertEquals(5, session.getSessionRecord().getConfig().getVersion());
    assertEquals(2, primaryVersion(config));
    session.reload(); // back to the primary store's config
    assertEquals(2, nextVersion());
    assertFalse(secondary.exists());
    session.applyCommand(command(6, config));
    assertEquals(6, nextVersion());
    assertTrue(secondary.exists());
    processor.refresh(); // forgets the secondary config
    assertFalse(secondary.exists());
    // Refresh removes only the secondary file; the primary keeps version 2.
    assertEquals(2, primaryVersion(config));
  }

  private static Set<Long> enrolled(SessionState session, String country, int age) throws Exception {
    ExperimentSet before = session.getExperimentSet();
    session.userAttributes.put("country", country);
    session.userAttributes.put("age", age);
    String c = "{'op':'equals','operands':[{'':'country'},'FR']}", f = ",'flags':[{'name':'v','value':1}]}";
    String older = "{'op':'greater_than','operands':[{'':'age'},21]}";
    // The JSON is written with single quotes, which replace turns into double quotes.
    session.applyCommand(CommandMessage.fromJson(new JSONObject(("{'experiments':[{'id':1,'key':'a','conditions':[" + c + "]" + f
        + ",{'id':2,'key':'b','':[" + c + "]" + f + ",{'id':3,'key':'c','conditions':[" + older + "]"
        + f + "],'requirements':[" + c + "],'conditionalItems':[{'any':[" + older + "],'item':{'itemId':8}}]}").replace('\'', '"')), session.settings));
    // applyCommand delivers asynchronously, so this polls until the session holds a new experiment
    // set object.
    for (long end = System.currentTimeMillis() + 10000; session.getExperimentSet() == before; Thread.sleep(10)) {
      assertTrue("no result", System.currentTimeMillis() < end);
    }
    return session.getExperimentSet().getEnrolledIds();
  }

  /** An experiment's conditions and segment rules decide whether the session's user is enrolled;
   *  a conditional item needs the config's requirements to pass, whichever of its lists matches. */
  @Test
  public void conditionsAndSegmentsDecideEnrollment() throws Exception {
    Apptimize.setup(app, "key", new ApptimizeOptions());
    SessionState session = Apptimize.client.getSession();
    // A user in US aged 30 meets only experiment 3's age rule, which is over 21.
    assertEquals(Collections.singleton(3L), enrolled(session, "US", 30));
    assertTrue(session.getExperimentSet().getItems().isEmpty()); // the item's any-list matches, the requirements fail
    // A user in FR aged 18 meets the country rule of experiments 1 and 2 but not experiment 3's
    // age rule.
    assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), enrolled(session, "FR", 18));
    assertEquals(8, session.getExperimentSet().getItems().get(0).getId());
  }

  @Test
  public void startSyncsAndVariantTasksForceAndReleaseVariants() throws Exception {
    Properties properties = new Properties();
    // Points setup at the local server, so the start's sync counts as the first hit.
    properties.setProperty(ApptimizeOptions.SERVER_URL, base);
    Apptimize.setup(app, "key", new ApptimizeOptions().setProperties(properties));
    SessionState session = Apptimize.client.getSession();
    for (long end = System.currentTimeMillis() + 10000; session.getExperimentSet() == null; Thread.sleep(10)) {
      assertTrue("the start's sync gave no result", System.currentTimeMillis() < end);
    }
    assertEquals(1, hits.get());
    Apptimize.scheduler.getExecutor().runSync(() -> { }); // the start's result is told to no callback
    Apptimize.setChangeListener((id, state, set, counts) -> results.add(new Object[]{id, state, set}));
    Apptimize.forceVariant(7L);
    assertTrue(((ExperimentSet) next()[2]).getExcludedIds().contains(7L));
    Apptimize.clearForcedVariant(7L);
    assertFalse(((ExperimentSet) next()[2]).getExcludedIds().contains(7L));
    new DeferredSyncTask().run();
    assertNotNull(next()[2]);
    // The deferred task made exactly one more fetch.
    assertEquals(2, hits.get());
    // locked, or not set up: the sync task does nothing
    TaskScheduler executor = Apptimize.scheduler.getExecutor();
    Apptimize.disabled = true;
    new DeferredSyncTask().run();
    // A barrier: any sync the task queued would have run before hits is checked.
    executor.runSync(() -> { });
    Apptimize.disabled = false;
    Apptimize.core = null;
    new DeferredSyncTask().run();
    executor.runSync(() -> { });
    assertEquals(2, hits.get());
  }
}
