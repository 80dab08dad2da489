/*
 * Static debug logger that writes JSON records to a file in the app's private files directory.
 * Each entry point builds a JSONObject from its arguments, some with the current stack trace, and
 * hands it to synchronized writeToFile. writeToFile opens an append-mode writer when it first
 * needs one, pretty-prints the JSON and writes each line with a prefix made of the type, the
 * session number and a running line counter. Nothing is written unless both SdkConstants.enabled
 * and the local enabled flag are true. init must run first, because it supplies the context,
 * config and session state that writeToFile and flush read. init also schedules a LogFlushTask on
 * a Timer.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for writing logs to file
 */
public class EventLogger
{

    // Messages are stored XOR-encoded and decoded once when the class loads
    private static final String[] messages = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode("")
    };

    /* Set by enable() and cleared by disable(). */
    static boolean enabled = false;

    /**
     * Only sets the flag. Writes still need SdkConstants.enabled and a context supplied by init.
     */
    public static void enable() {
        enabled = true;
    }

    /* Logs a data object without a call stack. */
    public static void logData(String event, Object data) {
        // Context and params are null, so the record holds only the event mapped to the data's
        // text.
        logDataDetailed(event, data, null, null);
    }

    /**
     * Builds one object. The event maps to the data's text, a non-null context goes under an empty
     * key, and each non-null param goes under its index. For example, params {a, null, b} gives
     * keys "0" and "2".
     */
    public static void logDataDetailed(final String event, final Object data, final Object context, final Object[] params) {
        if (!SdkConstants.enabled || !enabled) return;
        final String dataString;

        // Null data is replaced by a fixed message so the JSON value is always a string.
        if (null == data) {
            dataString = messages[3];
        } else {
            dataString = data.toString();
        }

        // Data whose text contains either of these two messages is dropped without writing
        // anything.
        if (dataString.contains(messages[5]) || dataString.contains(messages[4]))
        {
            return;
        }
        String toLog = "";

        try {
            JSONObject eventData = new JSONObject().put(event, dataString);
            if (null != context) eventData.put("", context.toString());
            if (null != params) {
                for (int i = 0; i < params.length; i++) {
                    if (params[i] != null) eventData.put(String.valueOf(i), params[i].toString());
                }
            }
            writeToFile(toLog, eventData);
        } catch (JSONException ex) {
            writeToFile(toLog, new JSONObject());
        }
    }


    /* Logs an event together with the current call stack. */
    public static void logEvent(String event, Object data) {
        logEventDetailed(event, data, null, null);
    }

    /**
     * Works the same way as logDataDetailed, and also adds the current thread's stack, rendered by
     * Arrays.toString, under a fixed key.
     */
    public static void logEventDetailed(final String event, final Object data, final Object context, final Object[] params) {
        if (!SdkConstants.enabled || !enabled) return;
        final String dataString;

        if (null == data) {
            dataString = messages[18];
        } else {
            dataString = data.toString();
        }

        if (dataString.contains(messages[20]) || dataString.contains(messages[19]))
        {
            return;
        }
        String toLog = "";

        try {
            JSONObject eventData = new JSONObject().put(event, dataString)
                    .put(messages[17], Arrays.toString(Thread.currentThread().getStackTrace()));
            if (null != context) eventData.put("", context.toString());
            if (null != params) {
                for (int i = 0; i < params.length; i++) {
                    if (params[i] != null) eventData.put(String.valueOf(i), params[i].toString());
                }
            }
            writeToFile(toLog, eventData);
        } catch (JSONException ex) {
            writeToFile(toLog, new JSONObject());
        }
    }


    /**
     * Records msg together with the current call stack. A JSONException falls back to writing an
     * empty object.
     */
    public static void logStackTrace(String msg) {
        if (!SdkConstants.enabled || !enabled) return;
        try {
            writeToFile("", new JSONObject().put(messages[1], msg)
                            .put(messages[0], Arrays.toString(Thread.currentThread().getStackTrace()))
            );
        }
        catch (JSONException ex) { writeToFile("", new JSONObject()); }
    }

    @SuppressWarnings("TryWithIdenticalCatches")
    public static void logListItems(String className, List<ExperimentItem> experimentItems) {
        // Each item is serialized with toJson into an array. A JSONException from any item
        // discards the whole record and writes an empty object instead.
        if (!SdkConstants.enabled || !enabled) return;
        try {
            JSONArray jsonSpans = new JSONArray();
            for (ExperimentItem experimentItem : experimentItems) {
                jsonSpans.put(experimentItem.toJson());
            }
            writeToFile("", new JSONObject().put(messages[21], className)
                    .put(messages[23], Arrays.toString(Thread.currentThread().getStackTrace()))
                    .put(messages[22], jsonSpans)
            );
        }
        catch (JSONException ex) { writeToFile("", new JSONObject()); }
    }

    /* Initialize logger dependencies and start LogFlushTask */
    public static void init(AppConfig config, Context context, SessionState sessionState, ActivityOwner viewManager)
    {
        // When the SDK is disabled the dependencies stay null, so writeToFile later returns early
        // on the null context.
        if (!SdkConstants.enabled) return;
        EventLogger.config = config;
        EventLogger.context = context;
        EventLogger.dataSource = sessionState;
        EventLogger.viewManager = viewManager;

        // The timer is created only once. A repeated init swaps the dependencies but adds no
        // second task. The task first runs after 1000 ms and then repeats every 1000 ms.
        if (timer == null)
        {
            timer =new Timer();
            timer.schedule(new LogFlushTask(), 1000, 1000);  // 1000 ms
        }
    }

    /* Flush log events to file */
    public static void flush() {
        if (!SdkConstants.enabled) return;
        if (!enabled) return;


        Log.i(logTag, messages[25]);

        // The session record is written at most until one write succeeds. After that,
        // sessionStarted stops any repeat, and a JSONException leaves the flag false so the next
        // flush retries.
        if (!sessionStarted) {
            final SessionRecord sessionRecord = dataSource.getSessionRecord();
            if (null != sessionRecord) {
                try {
                    writeToFile(messages[26], sessionRecord.toJson());
                    sessionStarted = true;
                } catch (JSONException ex) {
                }
            }
        }
        // dataSource is read without a null check, so flush relies on init having run.
        final ExperimentSet experimentSet = dataSource.getExperimentSet();
        if (null != experimentSet) {
            logListItems(messages[24], experimentSet.getItems());
        }

        // viewManager must also come from init. The view controller is refreshed on every flush,
        // even when nothing was logged.
        viewManager.getViewController().refresh();
    }

    /**
     * resetFlushTime sets this back to zero.
     */
    static long lastFlushTime = 0;
    public static void resetFlushTime(){
        lastFlushTime = 0;
    }

    /* This creates (or appends to an existing) file in the application's private files dir and writes the data line by line.
     * It's synchronized to be thread safe.
     */
    public static synchronized void writeToFile(String type, JSONObject data)
    {
        try
        {

            if (!SdkConstants.enabled) return;
            if (!enabled) return;
            // Returns before touching the file when init has not supplied a context.
            if (context == null) return;

            final String sessionName = type + sessionNumber + "" + lineCounter + "";

            // Check for log file locally cached. Create if needed
            if (writer == null) {
                try {
                    ApptimizeLogger.infoLocal(logTag, messages[8] + context.getFilesDir().getAbsolutePath());
                    File logFile  = new File(context.getFilesDir().getAbsolutePath(), messages[9]);
                    OutputStream outputStream = new FileOutputStream(logFile, true);
                    writer = new OutputStreamWriter(outputStream, messages[15]);
                    System.out.println(messages[13] + writer + messages[16] + logFile);
                    // The session number is read only when the file is opened, so it stays fixed
                    // until disable closes the writer and a later write reopens it.
                    sessionNumber = config.getSessionStore().getSessionNumber();
                    // This re-enters writeToFile on the same thread. That is allowed because the
                    // static lock is reentrant, and because the writer is now set, the nested
                    // record is written before the current one.
                    logStackTrace(messages[11] + sessionNumber);
                }
                catch (Exception ex)
                {
                    ApptimizeLogger.infoLocalThrowable(logTag, messages[7], ex);
                }
            }

            if (null != writer) {
                try {
                    // toString(4) indents with four spaces. The text is split into lines on a
                    // message separator so each line can get its own prefix.
                    String [] dataString = data.toString(4).split(messages[14]);
                    for(int i = 0 ; i < dataString.length; i++) {
                        // For this next line, make sure this doesn't call back into the SDK's logging,
                        // or an infinite loop could occur
                        String output = "" + type + sessionNumber + "" + lineCounter + messages[6] + dataString[i];
                        lineCounter++;
                        if (null != writer) {
                            try {
                                // An error writing one line is swallowed, and the loop goes on
                                // with the remaining lines.
                                writer.write(output+"\n");
                            } catch (Exception ex) {}
                        }
                    }
                    try {
                        // Flushing after each record pushes the lines to the file, rather than
                        // leaving them in the writer's buffer.
                        writer.flush();
                    } catch (Exception ex) {}
                } catch (JSONException ex) {

                    // Only a failure of toString(4) reaches this handler. It is logged locally
                    // rather than written to the file.
                    ApptimizeLogger.infoLocalThrowable(logTag, messages[12] + type + messages[10] + data, ex);
                }
            }

            if (type.startsWith("")) {
                sessionStarted = true;
            }

            if (!type.startsWith("")) {
                resetFlushTime();
            }


        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * The closing stack trace is logged while the logger is still enabled, so it reaches the file.
     * Then the flag is cleared and the writer closed. The finally block nulls the writer, so a
     * later enable reopens the file in append mode.
     */
    public static synchronized void disable() {
        logStackTrace(messages[2]);
        enabled = false;
        if (null != writer) {
            try {
                writer.close();
            }
            catch (IOException ex) {}
            finally { writer = null; }
        }
    }

    /* XORs each character with a five-value repeating key. */
    private static String decode(String encoded) {
        // XOR is its own inverse, so applying the same key at the same position restores each
        // character. The result is interned so equal messages share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static final String logTag = EventLogger.class.getSimpleName();
    private static AppConfig config = null;
    private static Context context = null;
    private static SessionState dataSource = null;
    private static ActivityOwner viewManager = null;
    private static Timer timer = null;
    /**
     * Taken from the session store when the file is opened. It is part of every line prefix.
     */
    private static int sessionNumber = 0;
    /**
     * Counts lines written across all records, not records.
     */
    private static int lineCounter = 0;
    /**
     * Set once a session record has been written. It keeps flush from writing the record again.
     */
    private static boolean sessionStarted = false;
    private static OutputStreamWriter writer = null;
}
