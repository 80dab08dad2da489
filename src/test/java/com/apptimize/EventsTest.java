/*
 * Tests the event path. Builders turn records into JSON, and EventManager names, sequences and
 * timestamps them before writing them to a store. EventUploader posts batches to a local
 * HttpServer, and the rest covers the SQLite-backed EventDatabase, EventLogger, UriCache and a
 * counter flush task. Each test gets a fresh AppConfig from SessionInitTask, attached to the
 * shared TaskScheduler. Pipeline tests swap the real store for MemStore and call runSync with an
 * empty task as a barrier before reading rows. tearDown resets the Apptimize statics, stops any
 * server and cancels EventLogger's static timer, so no test inherits another's state.
 */
package com.apptimize;

import static com.apptimize.DebugFlags.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.util.Pair;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Event records, pipeline, SQLite store, upload, log file, resource cache, public tasks. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private AppConfig config;
  /**
   * Shared scheduler attached to config; tests call runSync on it to let queued event work finish
   * before asserting.
   */
  private TaskScheduler sdk;
  /**
   * Only set by serve; tearDown stops it when present.
   */
  private HttpServer server;

  /** In-memory event store (the real one's SQL is hidden): the rows written can be read back. */
  static class MemStore implements ValueSupplier, CacheStore {
    /**
     * JSON of every inserted record in insertion order. The list is synchronized because the
     * scheduler's thread writes while the test thread reads.
     */
    final List<JSONObject> rows = Collections.synchronizedList(new ArrayList<>());
    /**
     * Returned by the reader's getObject. The resume test sets it to seed the starting sequence,
     * timestamp and name.
     */
    JSONObject header;
    /**
     * Added to the reader's count only, so a test can pretend rows already exist without storing
     * them; the writer's count ignores it.
     */
    int extra;

    public CacheStore getValue() { return this; }
    public void initialize() { }
    public CacheReader openReader() {
      return new CacheReader() {
        public void markSuccessful() { } public void end() { }
        public String getString(String name) { return null; }
        public List<JSONObject> getAllObjects() {
          List<JSONObject> copy = new ArrayList<>();
          // Iterates a snapshot so a concurrent insert cannot break the loop. Each row is reparsed
          // from its string, so callers that change the returned objects leave rows untouched.
          for (JSONObject r : new ArrayList<>(rows)) copy.add(json(r.toString()));
          return copy;
        }
        public int getCount() { return rows.size() + extra; }
        public JSONObject getObject() { return header; }
      };
    }
    public Accessor openWriter() {
      return new Accessor() {
        public void put(String key, String value) { } public void remove(String key) { }
        public void insert(List<DebugFlags> records) { for (DebugFlags r : records) rows.add(json(r)); }
        // Rows match by SEQUENCE value alone; optLong gives 0 when it is missing.
        public void delete(List<JSONObject> sent) { for (JSONObject e : sent) rows.removeIf(r -> r.optLong(SEQUENCE) == e.optLong(SEQUENCE)); }
        public int count() { return rows.size(); }
        public void markSuccessful() { } public void end() { }
      };
    }
  }

  /**
   * DebugFlags records go through toJson and anything else is cast to String and parsed.
   * JSONException becomes AssertionError so callers need no throws clause.
   */
  static JSONObject json(Object o) {
    try { return o instanceof DebugFlags ? ((DebugFlags) o).toJson() : new JSONObject((String) o); } catch (JSONException e) { throw new AssertionError(e); }
  }

  @Before
  public void setUp() {
    // Clears the static Apptimize references first so no earlier test's objects stay reachable
    // through them.
    Apptimize.core = Apptimize.client = Apptimize.listener = null;
    ObjectUtils.userId = null;
    config = new SessionInitTask().call();
    config.setScheduler(sdk = TaskScheduler.get());
  }

  @After
  public void tearDown() throws Exception {
    if (server != null) server.stop(0);
    Apptimize.core = Apptimize.client = Apptimize.listener = null;
    Apptimize.disabled = Apptimize.offline = false;
    SdkConstants.enabled = false;
    // EventLogger keeps its Timer in a private static field. It is cancelled and nulled by
    // reflection so the next init must create a new one, which the logger test asserts.
    Field timer = timer();
    if (timer.get(null) != null) ((Timer) timer.get(null)).cancel();
    timer.set(null, null);
  }

  private static Field timer() throws Exception {
    Field timer = EventLogger.class.getDeclaredField("timer");
    timer.setAccessible(true);
    return timer;
  }

  private String serve(com.sun.net.httpserver.HttpHandler handler) throws Exception {
    // Port 0 lets the system pick a free port; the returned base URL carries the one actually
    // bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", handler);
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
    // Polls every 10 ms and fails with the given message once 10 seconds pass.
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) assertTrue(what, System.currentTimeMillis() < end);
  }

  @Test
  public void builtRecordsCarryBuilderFieldsAndDropUnsetTimings() throws Exception {
    Set<Long> ids = new HashSet<>(Arrays.asList(4L, 5L));
    EventListRequest list = EventListRequest.newRequest().setIds(ids).setTags(Arrays.asList(new TimingRecord(1, 10, 20), new TimingRecord(2, -1, 30)))
        .setName("k").setDelay(7).setInterval(70).setDuration(700).setStartTime(5).setEndTime(9).setAttributes(Collections.singletonMap("a", 1)).build();
    ids.add(6L);
    JSONObject json = list.toJson();
    // The expected string traces each setter: delay 7 lands as SEQUENCE, interval 70 as TIMESTAMP,
    // duration 700 as WALL_TIME, then start 5, end 9 and attribute a=1.
    assertEquals("EVENT_LIST_REQUEST|k|7|70|700|5|9|1", json.getString(TYPE) + "|" + json.getString(NAME) + "|" + json.getLong(SEQUENCE) + "|" + json.getLong(TIMESTAMP)
        + "|" + json.getLong(WALL_TIME) + "|" + json.getLong(START) + "|" + json.getLong(END) + "|" + json.getJSONObject(ATTRIBUTES).getInt("a"));
    // The record's timestamp field holds the delay value 7, not the interval.
    assertEquals(7, list.timestamp);
    // both lists go under the hidden (empty) key: the timings, without the unset one, replace the ids
    assertEquals(20, json.getJSONArray("").getJSONObject(0).getLong("end"));
    assertEquals(1, json.getJSONArray("").length());
    // The only timing has end -1 and is dropped, so the ids remain and the array holds 4, 5 and 6.
    assertEquals(3, EventListRequest.newRequest().setIds(ids).setTags(Collections.singletonList(new TimingRecord(1, 2, -1))).build().toJson().getJSONArray("").length());
    assertEquals("SIMPLE_REQUEST", SimpleRequest.newRequest().build().toJson().getString(TYPE));
  }

  @Test
  public void pipelineNamesSequencesClockGapsTerminalsAndFilter() throws Exception {
    MemStore db = new MemStore();
    EventManager events = new EventManager(config, db);
    config.processor.setManager(events);
    // Gives two rows: KEY_CHANGED with the new key, then KEY_PREVIOUS, whose previous value is
    // absent because no key was set before.
    events.sink.onKeyChanged("user-1");
    config.recorder.record(ErrorCodes.CODE_ATTRIBUTE_SET, new HashMap<>());
    long past = System.currentTimeMillis() - 120_000;
    EventRequestBuilder late = new EventRequestBuilder(EventType.STANDARD);
    // Stamped first, then its duration is set two minutes back and it is fed to the sink directly,
    // so the pipeline sees time run backwards.
    EventManager.stamp(events, late);
    events.sink.onEvent(late.setDuration(past), EventFlag.NONE);
    // FLUSH writes the buffer out at once; after these calls six rows exist and nothing stays
    // buffered.
    events.record(new EventRequestBuilder(EventType.TERMINAL), EventFlag.FLUSH);
    events.record(new EventRequestBuilder(EventType.TERMINAL), EventFlag.FLUSH); // a repeated terminal event is dropped
    sdk.runSync(() -> { });
    assertEquals(6, db.rows.size());
    assertEquals(0, events.store.size());
    EventPipeline.setHasPending(events.sink, true);
    events.record(new EventRequestBuilder(EventType.STANDARD).setSource(new EventKey("a")), EventFlag.NONE);
    events.record(new EventRequestBuilder(EventType.STANDARD).setSource(new EventKey("b")), EventFlag.NONE);
    events.sink.onFilterChanged(Collections.singleton(new EventKey("a")));
    sdk.runSync(() -> { });

    List<JSONObject> rows = db.rows;
    String[] types = {"KEY_CHANGED", "KEY_PREVIOUS", "STANDARD", "CLOCK_GAP", "STANDARD", "TERMINAL", "STANDARD"};
    assertEquals(types.length, rows.size());
    for (int i = 0; i < types.length; i++) {
      // Each row gives type, sequence i+1 and name, for example "STANDARD3user-1". The first row
      // has no name, so optString returns null and the expected part is "null".
      assertEquals(types[i] + (i + 1) + (i == 0 ? null : "user-1"), rows.get(i).getString(TYPE) + rows.get(i).getLong(SEQUENCE) + rows.get(i).optString(NAME, null));
    }
    assertEquals("user-1|null|CODE_ATTRIBUTE_SET", rows.get(0).getString("key") + "|" + rows.get(1).optString("previous", null) + "|" + rows.get(2).getString("event"));
    JSONObject gap = rows.get(3); // the clock went back: a gap record, then time counts on from the earlier time
    assertEquals((rows.get(2).getLong(TIMESTAMP) + 1) + "|" + past + "|" + events.source + "|" + past + "|" + (past + 1),
        gap.getLong("gapStart") + "|" + gap.getLong("gapEnd") + "|" + gap.getString("source") + "|" + gap.getLong(TIMESTAMP) + "|" + rows.get(4).getLong(TIMESTAMP));
    // Stamped after the gap, the terminal event carries real time again: more than a minute past
    // the rewound time, which was two minutes ago.
    assertTrue(rows.get(5).getLong(TIMESTAMP) > past + 60_000);
    assertEquals("a", rows.get(6).getString("source"));
  }

  @Test
  public void pipelineResumesStoredStateAndCapsAtLimit() throws Exception {
    MemStore db = new MemStore();
    db.header = new JSONObject().put(SEQUENCE, 41).put(TIMESTAMP, 5).put(NAME, "k0");
    // With 996 counted, three new rows reach 999.
    db.extra = 996; // rows already stored
    EventManager events = new EventManager(config, db);
    for (int i = 0; i < 5; i++) events.record(new EventRequestBuilder(EventType.STANDARD), EventFlag.NONE);
    // Runs the store's flush on the scheduler and waits for it, so the buffered records reach
    // MemStore before the checks.
    sdk.runSync(events.store::flush);
    assertEquals(4, db.rows.size());
    // Sequences continue from the stored 41 as 42 to 45, and every row takes the stored name k0.
    // The fourth row is the LIMIT_REACHED marker carrying count 999, and the fifth record is
    // dropped.
    for (int i = 0; i < 4; i++) assertEquals((42 + i) + "k0", db.rows.get(i).getLong(SEQUENCE) + db.rows.get(i).getString(NAME));
    assertEquals("LIMIT_REACHED", db.rows.get(3).getString(TYPE));
    assertEquals(999, db.rows.get(3).getInt("count"));
  }

  @Test
  public void uploaderRetriesWithBackoffThenBatchIsAcknowledged() throws Exception {
    List<Long> times = Collections.synchronizedList(new ArrayList<>());
    List<String> bodies = Collections.synchronizedList(new ArrayList<>());
    String base = serve(ex -> {
      times.add(System.nanoTime());
      bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // The first two requests get 500 and the third gets 200. A length of -1 sends no body.
      ex.sendResponseHeaders(times.size() < 3 ? 500 : 200, -1);
      ex.close();
    });
    // Options are set before the uploader is built; config::getOptions passes them in.
    config.setOptions(new ConfigOptions(true, true, 50, 1000));
    Properties properties = new Properties();
    properties.setProperty(PropertyReader.UPLOAD_DELAY, "80");
    MemStore db = new MemStore();
    EventManager events = new EventManager(config, db);
    events.sink.onKeyChanged("u1");
    // The key change gives two rows, sequences 1 and 2, which become the batch to upload.
    sdk.runSync(events.store::flush);
    // joined as the start joins them
    EventUploader uploader = new EventUploader(base, "key", new HttpConnector(), config::getOptions, properties, config);
    SessionState session = config.sessionState;
    uploader.setListener(session);
    session.onReady = () -> events.upload(uploader, Collections.singletonList(base));
    uploader.flush();
    // Waits until the two sent rows are deleted by sequence and only the acknowledgement row
    // remains.
    await("acknowledged", () -> db.rows.size() == 1 && "UPLOAD_RESPONSE".equals(db.rows.get(0).optString(TYPE)));

    assertEquals(3, times.size());
    assertTrue(times.get(1) - times.get(0) >= 78_000_000L); // the delay from the properties
    assertTrue(times.get(2) - times.get(1) >= 158_000_000L); // doubled
    // Two objects written back to back, split at their "}{" joint.
    assertEquals(2, bodies.get(0).split("\\}\\{").length); // one request object per key group
    JSONObject ack = db.rows.get(0);
    assertEquals("1|2|-1|3", ack.getLong("firstSeq") + "|" + ack.getLong("lastSeq") + "|" + ack.getLong("serverTime") + "|" + ack.getLong(SEQUENCE)); // Date header name hidden: -1
  }

  @Test
  public void databaseIsSharedPerEnvironmentAndOpensLazily() throws Exception {
    ValueSupplier supplier = EventDatabase.getInstance(app, Environment.PRODUCTION, TaskExecutors.background);
    // Instances are cached per environment: the same call gives the same supplier, and another
    // environment gets a different one.
    assertSame(supplier, EventDatabase.getInstance(app, Environment.PRODUCTION, TaskExecutors.background));
    assertNotSame(supplier, EventDatabase.getInstance(app, Environment.TEST, TaskExecutors.background));
    assertSame(supplier.getValue(), supplier.getValue());
    CacheStore store = new EventDatabase(app, Environment.TEST, TaskExecutors.background); // as the supplier creates it (the shared one may be open)
    // Right after construction the store is not open yet, so it hands out a NullTransaction.
    assertTrue(store.openReader() instanceof NullTransaction);
    // Each poll ends its reader so no open transaction is left behind.
    await("created", () -> { CacheReader r = store.openReader(); r.end(); return !(r instanceof NullTransaction); });
    // the statements and names are hidden: each call runs to its end and finds nothing
    Accessor writer = store.openWriter();
    writer.insert(Collections.singletonList(CountEventFactoryHolder.create().setDelay(1).build()));
    writer.put("k", "v");
    writer.delete(Collections.singletonList(new JSONObject().put(SEQUENCE, 1)));
    assertEquals(0, writer.count());
    writer.end();
    CacheReader reader = store.openReader();
    assertEquals("0[]nullnull", reader.getCount() + "" + reader.getAllObjects() + reader.getObject() + reader.getString("k"));
    reader.end();
  }

  @Test
  public void eventLoggerRunsThroughUnderHiddenNamesAndRefreshesViews() throws Exception {
    Field timer = timer();
    ActivityOwner owner = new ActivityOwner();
    AtomicInteger refreshed = new AtomicInteger();
    // The proxy answers every NodeProcessor method with null and counts only calls named refresh.
    owner.setViewController((NodeProcessor) Proxy.newProxyInstance(NodeProcessor.class.getClassLoader(), new Class<?>[]{NodeProcessor.class},
        (p, m, a) -> { if (m.getName().equals("refresh")) refreshed.incrementAndGet(); return null; }));
    // Snapshot of the files directory, compared at the end to show logging left no file.
    List<String> before = Arrays.asList(app.getFilesDir().list());
    // Enabled before init; tearDown turns it off again.
    SdkConstants.enabled = true;
    EventLogger.init(config, app, config.sessionState, owner);
    assertNotNull(timer.get(null));
    EventLogger.enable();
    EventLogger.logData("e", "d");
    EventLogger.logEvent("e", null);
    EventLogger.logListItems("c", new ArrayList<>());
    // Flushing drives the view controller, so at least one refresh is counted.
    EventLogger.flush();
    assertTrue(refreshed.get() >= 1);
    EventLogger.disable();
    assertEquals(before, Arrays.asList(app.getFilesDir().list())); // the file name is hidden: nothing is written
  }

  @Test
  public void uriCacheDownloadsNeededAndDeletesTheRest() throws Exception {
    Map<String, Integer> hits = new ConcurrentHashMap<>();
    List<String> headers = Collections.synchronizedList(new ArrayList<>());
    String base = serve(ex -> {
      // The body echoes the request path, and only /a answers 200, so /b never yields a cache
      // file.
      String path = ex.getRequestURI().getPath();
      hits.merge(path, 1, Integer::sum);
      headers.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Test"));
      byte[] body = path.getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(path.equals("/a") ? 200 : 404, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    UriRequestFactory requests = new UriRequestFactory(null);
    URI a = URI.create(base + "/a"), b = URI.create(base + "/b");
    // A direct POST with one header, which the handler records as "POST 1". It counts as the first
    // hit on /a.
    assertEquals(200, requests.createRequest(a, RequestMethod.POST, Collections.singletonList(Pair.create("X-Test", "1"))).open().getResponseCode());
    assertEquals("POST 1", headers.get(0));
    UriCache cache = new UriCache(app, requests);
    File dir = UriCache.getCacheDirectory(app), stale = new File(dir, "stale");
    assertTrue(stale.createNewFile());
    // Downloads the wanted URIs and deletes files not among them. The stale file is removed in the
    // background, hence the wait.
    cache.update(new HashSet<>(Arrays.asList(a, b)));
    await("cleaned", () -> !stale.exists());
    assertEquals("/a", new String(Files.readAllBytes(cache.fileFor(a).toPath()), StandardCharsets.UTF_8));
    assertEquals(1, dir.list().length); // b answered 404: no file
    new UriDispatchTask(cache, a).run(); // cached already: no second download
    assertEquals(Integer.valueOf(2), hits.get("/a"));
    // With an empty wanted set, every cached file is deleted.
    new CacheCleanupTask(cache, Collections.emptySet()).run();
    assertEquals(0, dir.list().length);
  }

  @Test
  public void counterFlushTask() {
    Counters counters = new Counters();
    counters.put("a", new AtomicLong(3));
    // The task resets each counter; here 3 becomes 0.
    new InvokeFlushTask(counters).run();
    assertEquals(0, counters.get("a").get());
  }
}
