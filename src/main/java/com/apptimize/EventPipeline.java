/*
 * Runs the event pipeline: public entry points post tasks to the manager's dispatcher, so event
 * handling, numbering and upload results are processed on the SDK thread. Each accepted event is
 * named with the current key, given a strictly increasing interval value and a sequence number,
 * built into a record and written to the manager's Pending buffer. Stored plus queued events are
 * capped at 1000, with one count event marking the overflow, and a backward clock jump of a minute
 * or more adds a gap event. Upload results delete sent rows, add a response event and may lift the
 * cap in one store transaction.
 */
package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

class EventPipeline implements EventSink {

    private static final String[] STRINGS;
    private final EventSink delegate;
    final EventManager eventManager;
    /**
     * Checked by task code on the dispatcher thread without the lock that stop() takes, hence
     * volatile.
     */
    private volatile boolean stopped;
    /**
     * Highest interval value given out so far; every enqueued event gets a larger one.
     */
    private long lastTimestamp;
    /**
     * Last sequence number assigned; restored from the store header by loadState.
     */
    private long sequence;
    /**
     * Records counted as stored or buffered; checked against the 1000 cap together with the queue.
     */
    private int batchCount;
    /**
     * Set when the cap first refuses an event; later events are dropped until an upload empties
     * the store.
     */
    private boolean limitReached;
    /**
     * Key used as the name of every enqueued event.
     */
    private String lastKey;
    /**
     * Latest requested key; differs from lastKey while a key change waits for room under the cap.
     */
    private String pendingKey;
    /**
     * Latch set by start() and counted down by release(); null when none is outstanding.
     */
    private AtomicReference<CountDownLatch> flushLatch;
    private boolean lastWasTerminal;
    private Map<String, Object> attributes;
    /**
     * While true, enqueued events wait in queue for replayQueued instead of being written.
     */
    private boolean hasPending;
    private List<BaseBuilder> queue;
    /**
     * Handler on the looper thread; created by ensureHandler only when EventManager.threaded is
     * set.
     */
    private Handler handler;

    // Messages are stored XOR-encoded and decoded once when the class loads.
    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 45;
                    break;
                case 2:
                    mask = 75;
                    break;
                case 3:
                    mask = 46;
                    break;
                default:
                    mask = 103;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    EventPipeline(EventManager eventManager) {
        this.eventManager = eventManager;
        this.delegate = this;
        this.stopped = false;
        this.lastTimestamp = 0;
        this.sequence = 0;
        this.batchCount = 0;
        this.limitReached = false;
        this.lastKey = null;
        // Both keys start equal, so no key change is pending.
        this.pendingKey = this.lastKey;
        this.flushLatch = new AtomicReference<>(null);
        this.lastWasTerminal = false;
        this.hasPending = false;
        this.queue = new ArrayList<>();
        // The load task is posted only when settings are enabled.
        scheduleInitialLoad();
        this.handler = null;
    }

    @Override
    public synchronized void stop() {
        // Only the first call acts: closing Pending flushes it and turns later writes into no-ops,
        // and the task methods ignore events once stopped is set.
        if (!this.stopped) {
            this.stopped = true;
            this.eventManager.store.close();
        }
    }

    @Override
    public synchronized boolean isStopped() {
        return this.stopped;
    }

    @Override
    public void start() {
        CountDownLatch latch = new CountDownLatch(1);
        // Only one latch can be outstanding; if one is already set the new latch is discarded and
        // no task is posted.
        if (this.flushLatch.compareAndSet(null, latch)) {
            this.eventManager.dispatcher.post(new LatchReleaseTask(this, latch));
        }
    }

    @Override
    public void release() {
        // The slot is cleared before counting down, so a later start() can install a fresh latch;
        // with no latch set nothing happens.
        CountDownLatch latch = this.flushLatch.getAndSet(null);
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    public void onKeyChanged(String key) {
        // Entry points like this only post a task, so callers on any thread return at once and the
        // work happens later on the dispatcher.
        this.eventManager.dispatcher.post(new KeyChangeTask(this, key));
    }

    @Override
    public void onEvent(BaseBuilder<?, ?> event, EventFlag flag) {
        this.eventManager.dispatcher.post(new EventTask(this, event, flag));
    }

    @Override
    public void sendBatch(List<JSONObject> events, HttpURLConnection connection) {
        this.eventManager.dispatcher.post(new BatchTask(this, events, connection));
    }

    private void scheduleInitialLoad() {
        if (this.eventManager.config.getSettings().isEnabled()) {
            this.eventManager.dispatcher.post(new InitialLoadTask(this));
        }
    }

    /**
     * Restores numbering, last interval value, attributes, row count and key from the store header
     * so a new run continues after the stored records.
     */
    private void loadState() {
        // Disk access is allowed on this thread for the read, and the old policy is restored in
        // finally.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            CacheReader reader = this.eventManager.cache.getValue().openReader();
            try {
                JSONObject header = reader.getObject();
                int size = reader.getCount();
                reader.markSuccessful();
                // An empty store leaves every field at its constructor default.
                if (header == null) {
                    return;
                }
                this.sequence = DebugFlags.parseSequence(header);
                this.lastTimestamp = DebugFlags.parseTimestamp(header);
                this.attributes = Collections.unmodifiableMap(new HashMap<>(DebugFlags.parseAttributes(header)));
                // Rows already stored count toward the 1000 cap from the start.
                this.batchCount = size;
                this.lastKey = DebugFlags.parseKey(header);
                this.pendingKey = this.lastKey;
            } catch (JSONException e) {
                // A malformed header is logged remotely; fields assigned before the failure keep
                // their new values.
                ApptimizeLogger.errorRemoteThrowable(EventManager.TAG, STRINGS[5], e);
            } finally {
                reader.end();
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Records a key switch as two events: a state event holding the new key, then a text event
     * holding the previous key. enqueue names each with lastKey at that moment, so for lastKey a
     * and key b the state event is named a and the text event b. checkLimit(2) reserves room for
     * both; when refused, lastKey stays behind pendingKey and sendBatchAndPersist retries the
     * switch after an upload.
     */
    private void recordKey(String key) {
        if (!this.stopped) {
            this.pendingKey = key;
            if (!ObjectUtils.equal(this.lastKey, key) && checkLimit(2)) {
                NameRequestBuilder change = StateEventFactory.create();
                change.setKey(key);
                EventManager.stamp(this.eventManager, change);
                enqueue(change);
                String previousKey = this.lastKey;
                this.lastKey = key;
                TextRequestBuilder event = KeyEventFactory.create();
                event.setText(previousKey);
                EventManager.stamp(this.eventManager, event);
                enqueue(event);
            }
        }
    }

    private void handleEvent(BaseBuilder<?, ?> event, EventFlag flag) {
        // Must run on the SDK thread; the settings assert it.
        this.eventManager.config.getSettings().assertOnThread();
        if (!this.stopped) {
            updateAttributes(event);
            boolean isTerminal = event.getType() == EventType.TERMINAL;
            // A TERMINAL event right after another TERMINAL is dropped with a debug log; every
            // other event goes on.
            if (!isTerminal || !this.lastWasTerminal) {
                // Set before the cap check, so a terminal event the cap refuses still blocks the
                // next terminal one.
                this.lastWasTerminal = isTerminal;
                // Room for two is asked so a gap event from assignTimestamp also fits.
                if (checkLimit(2)) {
                    assignTimestamp(event);
                    enqueue(event);
                    // FLUSH writes buffered records to the store now instead of at the next flush
                    // or upload.
                    if (flag == EventFlag.FLUSH) {
                        this.eventManager.store.flush();
                    }
                }
            } else {
                ApptimizeLogger.debug(EventManager.TAG, STRINGS[7]);
            }
        }
    }

    /**
     * Name and interval value are fixed at enqueue time, so held events keep their arrival order;
     * with DebugFlags.enabled off, an event enqueued while hasPending is set waits in queue and
     * gets its sequence number only when replayQueued appends it.
     */
    private void enqueue(BaseBuilder<?, ?> event) {
        event.setName(this.lastKey);
        adjustTimeRange(event);
        if (this.hasPending) {
            this.queue.add(event);
            if (!DebugFlags.enabled) {
                return;
            }
        }
        append(event);
    }

    /**
     * Sequence numbers are consecutive: with sequence 41 the event gets 42 and sequence becomes
     * 42. The built record goes to Pending and counts toward the cap.
     */
    private void append(BaseBuilder<?, ?> event) {
        event.setDelay(this.sequence + 1);
        this.sequence++;
        DebugFlags record = event.build();
        this.eventManager.store.write(record);
        this.batchCount++;
    }

    /**
     * Logs an error when a non-STANDARD event carries attributes that differ from the previous
     * event's; no comparison is made before any attributes are known. The event's attributes
     * always become the new reference, even when they differ.
     */
    private void updateAttributes(BaseBuilder<?, ?> event) {
        this.eventManager.config.getSettings().assertOnThread();
        Map newAttributes = event.getAttributes();
        if (!(this.attributes == null || MapUtils.mapsEqual(newAttributes, this.attributes) || event.getType() == EventType.STANDARD)) {
            ApptimizeLogger.errorLocal(EventManager.TAG, STRINGS[6]);
        }
        this.attributes = newAttributes;
    }

    /**
     * Worked case: batchCount 999, empty queue and eventCount 2 give 1001, over 1000, so a count
     * event with count 999 is enqueued, limitReached is set and false returned. The count event
     * skips the check itself, so it is written once; later calls return false until
     * sendBatchAndPersist clears limitReached.
     */
    private boolean checkLimit(int eventCount) {
        int totalCount = this.batchCount + this.queue.size();
        if (this.limitReached || totalCount + eventCount > 1000) {
            if (this.limitReached) {
                return false;
            }
            CountRequestBuilder event = CountEventFactoryHolder.create();
            EventManager.stamp(this.eventManager, event);
            event.setCount(totalCount);
            enqueue(event);
            this.limitReached = true;
            return false;
        }
        return true;
    }

    /**
     * Duration holds the wall-clock time from stamp. An event at least 60000 ms behind the last
     * interval value means the clock moved back: with lastTimestamp 1000000, duration 940000 adds
     * a gap event and 940001 does not.
     */
    private void assignTimestamp(BaseBuilder<?, ?> event) {
        if (event.getDuration() <= this.lastTimestamp - 60000) {
            enqueueGap(event.getDuration(), event.getStartTime());
        }
    }

    /**
     * Interval values strictly increase: a later wall-clock time is used as it is, otherwise the
     * value is one past the last. With lastTimestamp 500, duration 520 gives 520; duration 480
     * gives 501 and lastTimestamp becomes 501.
     */
    private void adjustTimeRange(BaseBuilder<?, ?> event) {
        if (event.getDuration() > this.lastTimestamp) {
            event.setInterval(event.getDuration());
            this.lastTimestamp = event.getDuration();
            if (!DebugFlags.enabled) {
                return;
            }
        }
        event.setInterval(this.lastTimestamp + 1);
        this.lastTimestamp++;
    }

    /**
     * Records a backward clock jump as a range from one past the last interval value to the new
     * wall-clock time. lastTimestamp is rewound to duration - 1 so the gap event gets duration as
     * its interval and the triggering event the next value. With lastTimestamp 1000000 and
     * duration 930000: range 1000001 to 930000, gap interval 930000, event interval 930001.
     */
    private void enqueueGap(long duration, long timestamp) {
        if (!this.stopped) {
            RangeRequestBuilder event = TimeRangeEventFactory.create();
            EventManager.stampRange(this.eventManager, event);
            // The stamped times are replaced with the triggering event's own times.
            event.setDuration(duration);
            event.setStartTime(timestamp);
            // Ties the gap to this SDK run.
            event.setSource(this.eventManager.source);
            long startTime = this.lastTimestamp + 1;
            this.lastTimestamp = duration - 1;
            event.setMinValue(startTime).setMaxValue(duration);
            enqueue(event);
        }
    }

    /**
     * Applies an upload result in one writer transaction: deletes the sent rows, recounts, lifts
     * the cap once the store is empty, adds a response event if there is room, retries a waiting
     * key change and writes all buffered records, then commits. Holding the Pending monitor keeps
     * other threads from writing or flushing records meanwhile.
     */
    public void sendBatchAndPersist(List<JSONObject> events, HttpURLConnection connection) {
        boolean debugFlag = DebugFlags.enabled;
        this.eventManager.config.getSettings().assertOnThread();
        // An empty batch changes nothing.
        if (events.size() != 0) {
            boolean flushSuccessful = false;
            boolean prevLimitReached = this.limitReached;
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
            try {
                CacheStore store = this.eventManager.cache.getValue();
                synchronized (this.eventManager.store) {
                    Accessor accessor = store.openWriter();
                    try {
                        accessor.delete(events);
                        // Recounted after the delete: rows left in the store plus records still
                        // buffered.
                        this.batchCount = accessor.count() + this.eventManager.store.size();
                        // Only an emptied store lifts the cap; after a partial upload events are
                        // still refused.
                        if (this.batchCount == 0) {
                            this.limitReached = false;
                        }
                        if (checkLimit(1)) {
                            enqueue(buildResponseEvent(events, connection));
                        }
                        if (!ObjectUtils.equal(this.pendingKey, this.lastKey)) {
                            recordKey(this.pendingKey);
                        }
                        // Buffered records, including the response and key events just built, join
                        // the same transaction as the delete.
                        this.eventManager.store.release(accessor);
                        accessor.markSuccessful();
                        flushSuccessful = true;
                    } finally {
                        // On a failed commit the rows stay undeleted, the cap flag returns to its
                        // earlier value and built records stay buffered for a later write;
                        // batchCount is always recounted once the writer has ended.
                        accessor.end();
                        if (flushSuccessful) {
                            this.eventManager.store.onCommitted();
                            if (debugFlag) {
                                this.limitReached = prevLimitReached;
                            }
                        } else {
                            this.limitReached = prevLimitReached;
                        }
                        this.batchCount = this.eventManager.pendingCount();
                    }
                }
            } finally {
                StrictMode.setThreadPolicy(policy);
            }
        }
    }

    /**
     * First and last sequence come from the first and last events of the batch, -1 if either can't
     * be parsed. Server time is read from a response header with a SimpleDateFormat pattern and is
     * -1 when the header is missing or doesn't parse.
     */
    private BaseBuilder<?, ?> buildResponseEvent(List<JSONObject> events, HttpURLConnection connection) {
        this.eventManager.config.getSettings().assertOnThread();
        long minTs = -1;
        long maxTs = -1;
        try {
            minTs = DebugFlags.parseSequence(events.get(0));
            maxTs = DebugFlags.parseSequence(events.get(events.size() - 1));
        } catch (JSONException e) {
            ApptimizeLogger.errorRemoteThrowable(EventManager.TAG, STRINGS[4], e);
        }
        long toTime = -1;
        String date = connection.getHeaderField(STRINGS[1]);
        if (date != null) {
            try {
                toTime = new SimpleDateFormat(STRINGS[3]).parse(date).getTime();
            } catch (ParseException e) {
                ApptimizeLogger.errorThrowable(EventManager.TAG, STRINGS[0] + date, e);
                if (DebugFlags.enabled) {
                    ApptimizeLogger.info(EventManager.TAG, STRINGS[2]);
                }
            }
        } else {
            ApptimizeLogger.info(EventManager.TAG, STRINGS[2]);
        }
        TimingRequestBuilder responseEvent = ResponseEventFactory.create();
        EventManager.stamp(this.eventManager, responseEvent);
        return responseEvent.setServerTime(toTime).setFirstSequence(minTs).setLastSequence(maxTs);
    }

    @Override
    public void flushQueue() {
        this.eventManager.dispatcher.post(new FlushTask(this));
    }

    @Override
    public void onFilterChanged(Set<EventKey> allowed) {
        this.eventManager.dispatcher.post(new FilterTask(this, allowed));
    }

    /**
     * Acts only while hasPending is set, and clears it first so later events are written directly.
     * Queued events whose extras key is outside allowed are dropped, events without an extras key
     * are always kept, and the rest are appended in arrival order and numbered now; the store is
     * then flushed.
     */
    private void replayQueued(Set<EventKey> allowed) {
        boolean debugFlag = DebugFlags.enabled;
        if (this.hasPending) {
            this.hasPending = false;
            for (BaseBuilder event : this.queue) {
                EventKey extra = event.getExtras();
                if (extra != null && !allowed.contains(extra)) {
                    if (!debugFlag) {
                        continue;
                    }
                }
                append(event);
                if (debugFlag) {
                    break;
                }
            }
            this.queue.clear();
            this.eventManager.store.flush();
        }
    }

    /**
     * Does nothing unless EventManager.threaded is set. Creates the looper thread and its Handler
     * on first use, then posts a latch task to it and blocks the caller until that latch is
     * counted down.
     */
    private void ensureHandler() {
        if (!EventManager.threaded) {
            return;
        }
        if (this.handler == null) {
            LooperThread thread = new LooperThread(this);
            thread.start();
            this.handler = new Handler(thread.getLooper());
        }
        CountDownLatch latch = new CountDownLatch(1);
        this.handler.post(new PostedLatchTask(this, latch));
        try {
            latch.await();
        } catch (InterruptedException e) {
        }
    }

    // Static accessors used by the tasks posted to the dispatcher.
    static void callEnsureHandler(EventPipeline dispatcher) {
        dispatcher.ensureHandler();
    }

    static AtomicReference<CountDownLatch> getFlushLatch(EventPipeline dispatcher) {
        return dispatcher.flushLatch;
    }

    static void callRecordKey(EventPipeline dispatcher, String key) {
        dispatcher.recordKey(key);
    }

    static void callHandleEvent(EventPipeline dispatcher, BaseBuilder event, EventFlag flag) {
        dispatcher.handleEvent(event, flag);
    }

    static void callLoadState(EventPipeline dispatcher) {
        dispatcher.loadState();
    }

    /**
     * Returns the value it sets.
     */
    static boolean setHasPending(EventPipeline dispatcher, boolean hasPending) {
        dispatcher.hasPending = hasPending;
        return hasPending;
    }

    static void callReplayQueued(EventPipeline dispatcher, Set<EventKey> allowed) {
        dispatcher.replayQueued(allowed);
    }

    static EventSink getDelegate(EventPipeline dispatcher) {
        return dispatcher.delegate;
    }
}
