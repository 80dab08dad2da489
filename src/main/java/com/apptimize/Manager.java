/*
 * Keeps an HTTP session with the dashboard server and hands each reply's commands to the callback.
 * start() moves IDLE to PENDING and asks the Ticker for an immediate step. Every step runs on the
 * single daemon io thread, lets the task advance the state, polls while the connection stays
 * ACTIVE, and books the next step unless stopped. State changes and scheduling share one lock: the
 * scheduler object, whose own synchronized methods use that same monitor. setServer must run
 * before start, and any network or parse failure drops the state to SUSPENDED, never to IDLE.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The live connection to the dashboard: POST <server>/connect, POST <server>/send, GET <server>/poll.
// Each answer is a JSON array of commands, handed to the callback. StateTask steps the states.
class Manager {
    static final String TAG = Manager.class.getSimpleName();
    private final String userId;
    private final NetworkRequestFactory requests;
    private final TransportCallback callback;
    private final AppConfig config;
    /**
     * Built with this Manager, so the task can call back into it.
     */
    private final Task task = new StateTask(this);
    /**
     * One thread means steps, sends and their callbacks run one at a time in submission order; as
     * a daemon it does not hold the process open.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new TaskThread(r, TAG);
        t.setDaemon(true);
        return t;
    });
    final Ticker scheduler = new Ticker();
    /**
     * Written under the scheduler lock but read without it (volatile), for example by send and
     * dispatch.
     */
    volatile ManagerState state = ManagerState.IDLE;
    /**
     * Base URL without trailing slashes; null when unset, which makes start refuse.
     */
    private volatile String server;

    Manager(String userId, NetworkRequestFactory requests, TransportCallback callback, AppConfig config) {
        this.userId = userId;
        this.requests = requests;
        this.callback = callback;
        this.config = config;
    }

    // The dashboard's base address, from the start's settings.
    void setServer(SdkConfig sdkConfig) {
        String url = sdkConfig == null ? null : sdkConfig.serverUrl;
        server = url == null || url.isEmpty() ? null : url.replaceAll("/+$", "");
    }

    String getUserId() {
        return userId;
    }

    boolean isConnected() {
        return state == ManagerState.ACTIVE;
    }

    void start() {
        synchronized (scheduler) {
            // Only an IDLE manager starts; a second start while running is ignored.
            if (state != ManagerState.IDLE) {
                return;
            }
            if (server == null) {
                ApptimizeLogger.debugLocal(TAG, "no server");
                return;
            }
            state = ManagerState.PENDING;
            // Delay 0, so the first step goes to io as soon as the shared scheduler fires.
            scheduler.schedule(0L);
        }
    }

    void stop() {
        synchronized (scheduler) {
            // IDLE is set first, so a step already running on io sees it and books no next step;
            // cancel does not interrupt that step.
            state = ManagerState.IDLE;
            scheduler.cancel();
        }
    }

    // Drops the connection; the next step connects again.
    void reset() {
        synchronized (scheduler) {
            // IDLE is kept, so a failure reported after stop cannot bring the connection back.
            if (state != ManagerState.IDLE) {
                state = ManagerState.SUSPENDED;
            }
        }
    }

    // Connects after PENDING; a failure leaves the connection SUSPENDED.
    void activate() {
        // connect reports failure by returning false; a command callback that throws does not
        // count, since dispatch catches it.
        if (!connect()) {
            reset();
        }
    }

    // Connects again after SUSPENDED.
    void resume() {
        synchronized (scheduler) {
            if (state != ManagerState.SUSPENDED) {
                return;
            }
            // ACTIVE is set before connecting so that send and dispatch accept traffic; if connect
            // fails, reset puts SUSPENDED back.
            state = ManagerState.ACTIVE;
        }
        // Runs outside the lock, so the network call does not block start, stop or the Ticker.
        activate();
    }

    void send(final JSONObject message) {
        // Messages sent while not ACTIVE are dropped, not queued.
        if (state != ManagerState.ACTIVE) {
            ApptimizeLogger.debugLocal(TAG, "not connected");
            return;
        }
        // Queued on io behind any pending step; its reply is dispatched like a poll reply.
        io.execute(() -> {
            try {
                dispatch(exchange("/send", message));
            } catch (IOException | JSONException e) {
                ApptimizeLogger.warningLocalThrowable(TAG, "send", e);
                reset();
            }
        });
    }

    private boolean connect() {
        try {
            JSONObject hello = new JSONObject();
            // Body is {"userId": <userId>}; the reply's commands are dispatched at once.
            hello.put("userId", userId);
            dispatch(exchange("/connect", hello));
            return true;
        } catch (IOException | JSONException e) {
            ApptimizeLogger.warningLocalThrowable(TAG, "connect", e);
            return false;
        }
    }

    private void step() {
        // A step that was already queued when stop ran ends here.
        if (state == ManagerState.IDLE) {
            return;
        }
        ManagerState before = state;
        task.transition();
        // Polls only when the state was ACTIVE before the transition and still is after it, so a
        // step whose transition changed the state does not poll.
        if (before == ManagerState.ACTIVE && state == ManagerState.ACTIVE) {
            try {
                dispatch(exchange("/poll", null));
            } catch (IOException | JSONException e) {
                ApptimizeLogger.warningLocalThrowable(TAG, "poll", e);
                reset();
            }
        }
        // The next step is booked under the lock so it cannot interleave with stop; once IDLE,
        // nothing is booked.
        synchronized (scheduler) {
            if (state != ManagerState.IDLE) {
                task.scheduleNext();
            }
        }
    }

    private void dispatch(JSONArray commands) {
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            // Entries that are not objects are skipped, and a stop during the loop drops the
            // remaining commands.
            if (command == null || state == ManagerState.IDLE) {
                continue;
            }
            // A command that throws is logged and the rest still run.
            try {
                callback.onCommand(command);
            } catch (RuntimeException e) {
                ApptimizeLogger.errorThrowable(TAG, "command", e);
            }
        }
    }

    // POSTs the body (GET without one) and parses the answer as a command array.
    private JSONArray exchange(String path, JSONObject body) throws IOException, JSONException {
        // A body selects POST and none selects GET, with no extra headers; each call opens a new
        // connection, closed in the finally block.
        HttpURLConnection connection = requests.createRequest(URI.create(server + path), body != null ? RequestMethod.POST : RequestMethod.GET, null).open();
        try {
            // 10 s to connect and 10 s per read, so a dead server holds io for a bounded time.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an IOException such as "/poll 503", which callers
            // turn into reset.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(path + " " + code);
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                // Reads in 4 KB chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buffer.write(chunk, 0, n);
                }
            }
            String text = buffer.toString("UTF-8").trim();
            // An empty or blank body means no commands; text that is not a JSON array throws
            // JSONException.
            return text.isEmpty() ? new JSONArray() : new JSONArray(text);
        } finally {
            connection.disconnect();
        }
    }

    // One step of the connection's states and the scheduling of the next (StateTask;
    // the top-level name Task is ChangeProcessor's task).
    interface Task {
        void transition();

        void scheduleNext();
    }

    // Runs the next step after a delay in seconds; a new schedule replaces the pending one.
    final class Ticker {
        private ScheduledFuture<?> pending;

        synchronized void schedule(long seconds) {
            cancel();
            // The timer only hands step to io, so steps never run on the shared scheduler's thread
            // and never two at once.
            pending = Schedulers.scheduler.schedule(() -> io.execute(Manager.this::step), seconds, TimeUnit.SECONDS);
        }

        synchronized void cancel() {
            if (pending != null) {
                // false: a step that is already running is left to finish.
                pending.cancel(false);
                pending = null;
            }
        }
    }
}
