/*
 * Covers the SDK's support code: the routing of log calls between the LogSink consumer, a
 * LogMonitor and logcat, which is read through Robolectric's ShadowLog; the trace logger
 * singleton; the thread dump split; CodecUtil checksums and stream reads; JsonUtils conversions;
 * and the small containers. The consumer, the SdkConstants flags, the minimum level and the
 * monitor are static, so tests set them freely and reset restores them after each test. The two
 * list fields hold what the callbacks receive, and each test filters so that only its own records
 * count.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.zip.*;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Logging, trace, thread dump, codec, JSON and containers. */
@RunWith(RobolectricTestRunner.class)
public class CorePlumbingTest {
    /**
     * Filled by LogSink.consumer callbacks, which filter on a message marker or on the throwable
     * type so unrelated records stay out.
     */
    private final List<LogSink.Record> sink = Collections.synchronizedList(new ArrayList<>());
    private final List<String> seen = new ArrayList<>();

    @After
    public void reset() {
        // These fields are static and would otherwise carry over to later tests in the same JVM.
        LogSink.consumer = null;
        SdkConstants.loggingEnabled = SdkConstants.debugMode = SdkConstants.foregroundOnly = false;
        ApptimizeLogger.setMinLevel(ApptimizeOptions.LogLevel.VERBOSE);
        ApptimizeLogger.setLogMonitor(null, false);
    }

    /**
     * Scans every captured Android log entry for an exact message match.
     */
    private static boolean logcatHas(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (msg.equals(item.msg)) return true;
        return false;
    }

    /** In release only remote calls pass (to the sink unless *Local); min level; monitor (consuming or not); debug logging. */
    @Test
    public void loggerRoutesByLevelAndKind() {
        // Only messages starting with ~ are kept, so the SDK's own logging cannot change the
        // counts.
        LogSink.consumer = r -> { if (String.valueOf(r.message).startsWith("~")) sink.add(r); };
        Apptimize.LogMonitor monitor = (level, tag, msg, t) -> { if (msg.startsWith("~")) seen.add(level + msg); };
        ApptimizeLogger.setMinLevel(ApptimizeOptions.LogLevel.VERBOSE);
        ApptimizeLogger.setLogMonitor(monitor, false);
        // With logging off, a plain info call reaches neither the sink nor the monitor.
        ApptimizeLogger.info("T", "~dropped");
        assertTrue(sink.isEmpty() && seen.isEmpty());
        ApptimizeLogger.warningRemote("T", "~r1");
        assertTrue(sink.size() == 1 && sink.get(0).level.equals('W') && sink.get(0).tag.isEmpty()); // SDK's own (hidden) tag
        assertTrue(logcatHas("~r1")); // monitor not consuming: still printed
        ApptimizeLogger.infoRemoteLocal("T", "~local");
        // The RemoteLocal variant reaches the monitor, as the later check shows, but not the sink,
        // so the count stays at 1.
        assertEquals(1, sink.size());

        // Raising the minimum to WARNING filters the monitor and logcat, and the true flag makes
        // the monitor consume what it receives.
        ApptimizeLogger.setMinLevel(ApptimizeOptions.LogLevel.WARNING);
        ApptimizeLogger.setLogMonitor(monitor, true);
        ApptimizeLogger.infoRemote("T", "~low");
        ApptimizeLogger.errorRemoteThrowable("T", "~high", new Exception("boom"));
        assertEquals(3, sink.size()); // the sink takes records below the minimum level too
        // Monitor calls follow call order; ~low is absent because INFO is below the new minimum.
        assertEquals(Arrays.asList("WARNING~r1", "INFO~local", "ERROR~high"), seen);
        assertFalse(logcatHas("~high")); // consumed by the monitor

        // With logging enabled, plain debug calls also reach the sink, keeping the caller's tag,
        // and logcat.
        SdkConstants.loggingEnabled = true;
        ApptimizeLogger.setLogMonitor(null, false);
        ApptimizeLogger.debug("Tag", "~dbg");
        // Index 3, because ~r1, ~low and ~high were added first.
        assertEquals("Tag", sink.get(3).tag);
        assertTrue(logcatHas("~dbg"));
    }

    /** One trace logger per process; with its file names hidden it opens no writer and traces without failing. */
    @Test
    public void traceLoggerRunsWithoutFiles() throws Exception {
        SdkConstants.foregroundOnly = true;
        TraceLogger logger = TraceLogger.getInstance(RuntimeEnvironment.getApplication());
        assertSame(logger, TraceLogger.getInstance(RuntimeEnvironment.getApplication()));
        assertSame(logger, TraceLogger.instance);
        // Pushes two calls past maxDepth, so the depth limit is exercised.
        for (int i = 0; i < TraceLogger.maxDepth + 2; i++) logger.logCall(Object.class.getMethod("toString"), i);
        logger.logValue("v");
        logger.logEvent(null);
        // Exits four more times than it pushed, so unbalanced exits are exercised too.
        for (int i = 0; i < TraceLogger.maxDepth + 6; i++) logger.exit();
        TraceLogger.log("line");
        // The field is private and static, so it is read by reflection with a null target.
        java.lang.reflect.Field disabled = TraceLogger.class.getDeclaredField("disabled");
        disabled.setAccessible(true);
        assertFalse("an error was caught while tracing", disabled.getBoolean(null));
    }

    /**
     * The dump matches this class name on the running stack; run blocks on the latch until it is
     * released.
     */
    static class Parker implements Runnable {
        final CountDownLatch latch;
        Parker(CountDownLatch latch) { this.latch = latch; }
        @Override public void run() { try { latch.await(); } catch (InterruptedException ignored) { } }
    }

    /** Threads named by id or running a listed class are the interesting ones; the rest are counted apart. */
    @Test
    public void threadDumpSplitsThreads() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Its lambda class is not in the class set, so this thread can only count as interesting
        // through its id.
        Thread byId = new Thread(() -> { try { release.await(); } catch (InterruptedException ignored) { } }, "dump-by-id");
        Thread byClass = new Thread(new Parker(release), "dump-by-class");
        byId.start();
        byClass.start();
        try {
            while (byId.getState() != Thread.State.WAITING || byClass.getState() != Thread.State.WAITING) Thread.sleep(5);
            // Both threads are parked on the latch at this point, so their stacks are stable while
            // the dump matches one by id and the other by class name.
            ThreadDumpReport r = ThreadDumper.collectStackTraces(new HashSet<>(Collections.singleton(byId.getId())),
                    new HashSet<>(Collections.singleton(Parker.class.getName())));
            // otherCount is at least 1 because the thread running this test is neither listed nor
            // running Parker.
            assertTrue(r.interestingCount == 2 && r.interestingThreads.contains("dump-by-id") && r.otherCount >= 1);
            // Interesting stacks are reported as class.method frames, and the other-thread text
            // contains neither thread's name.
            assertTrue(r.interestingThreads.contains(Parker.class.getName() + ".run") && !r.otherThreads.contains("dump-by"));
        } finally {
            // Released in finally so both threads finish even when an assertion fails.
            release.countDown();
        }
    }

    /** Order-independent checksums with whole numbers normalised; hidden key/algorithm end quietly; debug serialisability check. */
    @Test
    public void codecChecksumsAndHiddenKeys() throws Exception {
        // Element order does not change the checksum, nulls included.
        assertEquals(CodecUtil.checksum(Arrays.asList("a", 1L, null)), CodecUtil.checksum(Arrays.asList(null, 1L, "a")));
        assertNotEquals(CodecUtil.checksum(Arrays.asList("a", "b")), CodecUtil.checksum(Arrays.asList("a", "c")));
        // 2L and 2.0 give the same checksum, while 2.5 differs.
        assertEquals(CodecUtil.checksum(2L), CodecUtil.checksum(2.0));
        assertNotEquals(CodecUtil.checksum(2L), CodecUtil.checksum(2.5));
        Map<String, Object> m1 = new LinkedHashMap<>(), m2 = new LinkedHashMap<>();
        m1.put("x", Arrays.asList(1L, 2L)); m1.put("y", "z");
        m2.put("y", "z"); m2.put("x", Arrays.asList(2L, 1L));
        // Same entries in a different insertion order, with list contents also reordered, give the
        // same checksum.
        assertEquals(CodecUtil.checksum(m1), CodecUtil.checksum(m2));
        m2.put("y", "w");
        assertNotEquals(CodecUtil.checksum(m1), CodecUtil.checksum(m2));
        // An empty map's checksum is 0.
        assertEquals(0L, CodecUtil.mapChecksum(new HashMap<>()));

        // Both calls return the empty string rather than throwing.
        assertEquals("", CodecUtil.encrypt("secret"));
        assertEquals("", CodecUtil.digestLists(Arrays.asList("b"), null, Arrays.asList("a"), null));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) { gz.write(new byte[10000]); }
        // Compresses 10000 zero bytes, and readAll must return every decompressed byte.
        assertEquals(10000, CodecUtil.readAll(new GZIPInputStream(new ByteArrayInputStream(bytes.toByteArray()))).length);

        // Both flags are set so checkSerializable reports, in the form of a log record carrying
        // NotSerializableException.
        SdkConstants.debugMode = SdkConstants.loggingEnabled = true;
        LogSink.consumer = r -> { if (r.throwable instanceof NotSerializableException) sink.add(r); };
        // A HashMap holding a String and a list passes without a record.
        CodecUtil.checkSerializable(new HashMap<>(m1));
        assertTrue(sink.isEmpty());
        // A plain Object is not Serializable, which yields exactly one record.
        CodecUtil.checkSerializable(new Object());
        assertEquals(1, sink.size());
    }

    /** org.json to Java and back, typed maps, deep equality. */
    @Test
    public void jsonConversionAndEquality() throws Exception {
        JSONObject o = new JSONObject("{\"i\":1,\"a\":[1,\"s\",{\"b\":true}],\"n\":null}");
        // JSON numbers become Long, arrays become lists, nested objects become maps, and JSON null
        // becomes a key mapped to Java null.
        Map<Object, Object> m = JsonUtils.jsonObjectToMap(o);
        assertEquals(Arrays.asList(1L, "s", Collections.singletonMap("b", true)), m.get("a"));
        assertTrue(m.get("i").equals(1L) && m.containsKey("n") && m.get("n") == null);
        o.remove("n");
        JSONObject back = JsonUtils.mapToJson(JsonUtils.jsonObjectToMap(o));
        // Lists come back as JSONArray, and the result equals the source once the null entry is
        // removed.
        assertTrue(back.get("a") instanceof JSONArray && JsonUtils.jsonEquals(o, back));
        // Numeric comparison treats 1 and 1.0 as equal at any depth, while array order still
        // matters and 1 differs from 1.5.
        assertTrue(JsonUtils.jsonEquals(new JSONObject("{\"x\":[1,{\"y\":2}]}"), new JSONObject("{\"x\":[1.0,{\"y\":2}]}")));
        assertFalse(JsonUtils.jsonEquals(new JSONArray("[1,2]"), new JSONArray("[2,1]")));
        assertFalse(JsonUtils.jsonEquals(new JSONObject("{\"x\":1}"), new JSONObject("{\"x\":1.5}")));
        JSONObject typed = new JSONObject("{\"t\":{\"s\":\"v\",\"k\":3}}");
        // Only entries whose values are of the requested class are kept, so k with its integer
        // value is dropped.
        assertEquals(Collections.singletonMap("s", "v"), JsonUtils.getTypedMap("t", typed, String.class));
    }

    /** Rolling buffer, evicting map, value batch, exact reads. */
    @Test
    public void containers() throws Exception {
        // Capacity 3: each add beyond that evicts the oldest element.
        CircularBuffer<Integer> buf = new CircularBuffer<>(3);
        buf.add(1); buf.add(2);
        assertEquals(Arrays.asList(1, 2), buf.toList());
        buf.add(3); buf.add(4); buf.add(5);
        // After adding 1 to 5, only the last three remain, oldest first.
        assertEquals(Arrays.asList(3, 4, 5), buf.toList());
        buf.add(6); buf.add(7);
        // drain returns the contents and leaves the buffer empty.
        assertEquals(Arrays.asList(5, 6, 7), buf.drain());
        assertTrue(buf.toList().isEmpty());

        LruMap<String, Integer> lru = new LruMap<>(2);
        // Reading a does not refresh it; eviction follows insertion order, so putting c removes a.
        lru.put("a", 1); lru.put("b", 2); lru.get("a"); lru.put("c", 3);
        assertEquals(Arrays.asList("b", "c"), new ArrayList<>(lru.keySet()));

        ValueBuffer vb = new ValueBuffer();
        vb.put("k", 1);
        Map<String, Object> target = new HashMap<>(Collections.singletonMap("old", 0));
        // A plain put makes drainTo return false.
        assertFalse(vb.drainTo(target));
        vb.merge(true, Collections.singletonMap("n", 2));
        // After merge with true, drainTo returns true and the target holds only the merged
        // entries, with old and k gone.
        assertTrue(vb.drainTo(target));
        assertEquals(Collections.singletonMap("n", 2), target);

        // SequenceInputStream serves at most one substream per read call, so three bytes need two
        // reads, which readBytesExactly joins.
        ExactDataInputStream in = new ExactDataInputStream(new SequenceInputStream( // short reads
                new ByteArrayInputStream(new byte[] {0, 1}), new ByteArrayInputStream(new byte[] {2, 3, 4})));
        assertArrayEquals(new byte[] {0, 1, 2}, in.readBytesExactly(3));
        try {
            // Only two bytes remain, so asking for three fails with IOException.
            in.readBytesExactly(3);
            fail();
        } catch (IOException expected) {
        }
    }
}
