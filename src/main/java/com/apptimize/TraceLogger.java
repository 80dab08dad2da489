/*
 * Writes a per-thread call trace and free-form log lines to files in the app's files directory. It
 * is active only when SdkConstants.foregroundOnly is set and no error has yet turned it off.
 * logCall and the logValue, logCallback, logEvent and logResult calls push a frame onto the
 * calling thread's stack. Each must be paired with exit, which pops the frame and writes one line
 * with its start time and duration. Frames beyond maxDepth are written at once with no duration.
 * Writes are buffered and flushed by a task posted to the main looper.
 */
package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceLogger {
    /**
     * Filled once by the static block; each index is used at one fixed place in the output or
     * messages below.
     */
    private static final String[] strings = new String[27];

    static {
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
    }

    private final ThreadStateMap threadStates = new ThreadStateMap(this);
    /**
     * Cache of Method.toString results so a repeated method builds its text only once; guarded by
     * its own lock.
     */
    private final Map<Method, String> methodNames = new HashMap<Method, String>();
    /**
     * Per-method cache of the shouldLog decision: 1 means log, 0 means skip.
     */
    private final Map<Method, Long> methodFlags = new HashMap<Method, Long>();
    /**
     * Origin for every timestamp in the files; times are written as microseconds since this logger
     * was created.
     */
    private long startNanos = System.nanoTime();
    final OutputStreamWriter logWriter;
    final OutputStreamWriter debugLogWriter;
    boolean scheduled = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    private final static String hookMethodName = MethodHooks.statusMethodName;
    private final static String ignoredMethodName = decode("");
    private final static String otherIgnoredMethodName = decode("");
    private final static String lastIgnoredMethodName = decode("");
    public static TraceLogger instance = null;

    private final static String tagMethod = decode("");
    private final static String tagValue = decode("");
    private final static String tagCallback = decode("");
    private final static String tagEvent = decode("");
    private final static String tagResult = decode("");
    /**
     * Created only when tracing is on; getCallerTag returns an empty string whenever this is null.
     */
    private final static ConcurrentHashMap<Class<?>, String>classNames=SdkConstants.foregroundOnly?new ConcurrentHashMap<Class<?>, String>():null;
    public static int counter =0;
    static final String tag = TraceLogger.class.getSimpleName();

    /**
     * Each thread keeps this many timed frames; calls nested deeper are written immediately with
     * no duration.
     */
    static int maxDepth = 4;
    static int capacity = 50;

    private static TraceLogger sharedLogger = null;

    /**
     * Lazily creates the single logger and also publishes it through the public instance field
     * that the static log and logDebug read.
     */
    public static TraceLogger getInstance(Context context) {
        if (sharedLogger == null) {
            sharedLogger = new TraceLogger(context, SdkConstants.foregroundOnly);
            instance = sharedLogger;
        }
        return sharedLogger;
    }

    /**
     * Opens the writers only once, and on any failure the affected fields stay null. An exception
     * while opening the main log also skips the debug log, because control jumps straight to the
     * catch. The finally block assigns the final fields exactly once on every path.
     */
    private TraceLogger(Context context, boolean enabled) {
        OutputStreamWriter writer=null;
        OutputStreamWriter debugWriter=null;
        try {

            if (enabled) {
                ApptimizeLogger.infoLocal(tag,strings[10]+context.getFilesDir().getAbsolutePath());
                File file = new File(context.getFilesDir().getAbsolutePath(), strings[17]);
                // The file is deleted before it is opened for append, so each logger starts with
                // an empty file.
                file.delete();
                 writer= new OutputStreamWriter(new FileOutputStream(file, true), strings[15]);
                System.out.println(strings[7]+writer+strings[8]+file);

            }
            ApptimizeLogger.infoRemote(tag,strings[6]+context.getFilesDir().getAbsolutePath()+""+strings[13]);


            // The debug log is opened whether or not tracing is enabled.
            File file = new File(context.getFilesDir().getAbsolutePath(), strings[14]);
            file.delete();
              debugWriter = new OutputStreamWriter(new FileOutputStream(file, true), strings[12]);
            System.out.println(strings[11]+debugWriter+strings[9]+file);
        } catch (Exception e) {
            ApptimizeLogger.infoLocalThrowable(tag,strings[16], e);
        }finally {
            logWriter = writer;
            debugLogWriter = debugWriter;
        }

    }

    public void logCall(Method method, int stackDepth) {
        try {
            // Once disabled is set by logError, every later call returns here, for all threads and
            // for the rest of the process.
            if (!SdkConstants.foregroundOnly || disabled || method == null) {
                return;
            }
            // Calls to one of the four excluded method names are dropped before any frame is
            // pushed, so the matching exit must also be skipped by the caller.
            if (!shouldLog(method)) {
                return;
            }
            enqueue(TraceAtom.METHOD, getMethodName(method));
        } catch (Exception e) {
            logError(e);
        }
    }

    public void logValue(Object val) {
        try {
            if (!SdkConstants.foregroundOnly || disabled) {
                return;
            }
            enqueue(TraceAtom.VALUE, describeTarget(val));
        } catch (Exception e) {
            logError(e);
        }
    }

    public void logCallback(Object val) {
        try {
            if (!SdkConstants.foregroundOnly || disabled) {
                return;
            }
            enqueue(TraceAtom.CALLBACK, describeTarget(val));
        } catch (Exception e) {
            logError(e);
        }
    }

    public void logEvent(Object val) {
        try {
            if (!SdkConstants.foregroundOnly || disabled) {
                return;
            }
            enqueue(TraceAtom.EVENT, describeTarget(val));
        } catch (Exception e) {
            logError(e);
        }
    }

    public void logResult(ActivityLifecycleCallback val) {
        try {
            if (!SdkConstants.foregroundOnly || disabled) {
                return;
            }
            enqueue(TraceAtom.RESULT, describeTarget(val));
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Static entry point that does nothing until getInstance has created the logger.
     */
    public static void logDebug(String message) {
        if (instance != null) {
            instance.write(message, true);
        }
    }

    public static void log(String message) {
        if (instance != null) {
            instance.write(message, false);
        }
    }

    private void write(String message, boolean verbose) {
        // The verbose flag picks the debug file; a writer that failed to open turns the call into
        // a no-op.
        OutputStreamWriter writer = verbose ? debugLogWriter:logWriter;
        if (writer == null) {

            return;
        }
        ThreadState currentThreadState = getThreadState();

        synchronized (writer) {
            try {
                // Each line starts with the thread name, id and current depth, then microseconds
                // since startNanos, then the message.
                String log = currentThreadState.threadName + "" + currentThreadState.threadId + "" + currentThreadState.depth + " " + (System.nanoTime() - startNanos) / 1000 + strings[2] + message;

                writer.write(log + "\n");
                if(verbose) {
                    // Debug lines are also copied to the remote verbose log.
                    ApptimizeLogger.verboseRemote(tag, strings[1] + log);
                }
                scheduleFlush();
            } catch (Exception e) {
                ApptimizeLogger.errorRemoteThrowable(tag,strings[0], e);
            }
        }
    }

    /**
     * All trace calls come through here, so the skip counter and depth bookkeeping stay consistent
     * for every atom type.
     */
    private void enqueue(TraceAtom atom, String str) {
        ThreadState currentThreadState = getThreadState();

        // While a thread is inside a hidden section, each nested call deepens the skip count
        // instead of pushing a frame, and exit unwinds it one step at a time.
        if (currentThreadState.skipped > 0) {
            // Are we skipping this level of stack?
            ++currentThreadState.skipped;
            return;
        }

        push(currentThreadState, atom, str, System.nanoTime());
    }


    /**
     * Must be called once for each traced call that passed its guards, or depth on that thread
     * drifts and later durations are paired with the wrong frames.
     */
    public void exit() {
        try {
            if (!SdkConstants.foregroundOnly || disabled) {
                return;
            }
            ThreadState currentThreadState = getThreadState();

            if (currentThreadState.skipped > 0) {
                // We're exiting a hidden stack frame
                --currentThreadState.skipped;
                return;
            }
            // Guards against an exit with no matching push, which would otherwise make depth
            // negative and index outside frames.
            if (currentThreadState.depth <= 0) {
                return;
            }
            --currentThreadState.depth;
            // For example, exiting at depth 5 leaves depth 4, which is at least maxDepth; that
            // call was already written by push, so nothing is written here.
            if (currentThreadState.depth >= maxDepth) {
                // If we're nesting deeper than the max value, don't write anything
                return;
            }

            long startTime = currentThreadState.frames[currentThreadState.depth].startNanos;
            long timeInNanos = System.nanoTime() - currentThreadState.frames[currentThreadState.depth].startNanos;
            // At depth 4 an exit leaves depth 3 and writes frames[3] with its elapsed time.
            writeEntry(currentThreadState.threadName, currentThreadState.threadId, currentThreadState.frames[currentThreadState.depth].atom, currentThreadState.frames[currentThreadState.depth].label, currentThreadState.depth, startTime, timeInNanos);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Frames are reused per depth slot, so a TimedEntry is allocated only the first time a thread
     * reaches that depth.
     */
    private void push(ThreadState currentThreadState, TraceAtom atom, String s, long time) {
        if (currentThreadState.depth < maxDepth) {
            if (currentThreadState.frames[currentThreadState.depth] == null) {
                currentThreadState.frames[currentThreadState.depth] = new TimedEntry(this);
            }
            currentThreadState.frames[currentThreadState.depth].atom = atom;
            currentThreadState.frames[currentThreadState.depth].label = s;
            currentThreadState.frames[currentThreadState.depth].startNanos = time;
        } else {
            // An elapsed value of -1 is written as 0 microseconds, since -1 / 1000 is 0 in Java
            // integer division.
            writeEntry(currentThreadState.threadName, currentThreadState.threadId, atom, s, currentThreadState.depth, System.nanoTime(), -1l);
        }

        // Depth is increased even past maxDepth, so exit can still tell the over-deep calls apart.
        currentThreadState.depth++;
    }

    private ThreadState getThreadState() {
        Long threadId = Thread.currentThread().getId();

        ThreadState currentThreadState;

        // One ThreadState per thread id, created the first time that thread logs; the lock covers
        // both the lookup and the insert.
        synchronized (threadStates) {
            currentThreadState = threadStates.get(threadId);
            if (currentThreadState == null) {
                currentThreadState = new ThreadState(this, threadId, Thread.currentThread().getName());
                threadStates.put(threadId, currentThreadState);
            }
        }
        return currentThreadState;
    }


    private String getMethodName(Method method) {
        String methodName;
        synchronized (methodNames) {
            methodName = methodNames.get(method);
            if (methodName == null) {
                methodName = method.toString();

                methodNames.put(method, methodName);
            }
        }

        return methodName;
    }

    /**
     * Falls back to strings[25] when the value is null, has no matching method, or its describe
     * call throws, because the catch keeps that default.
     */
    private String describeTarget(Object val) {
        String result = strings[25];

        try {
            if (val instanceof AsyncTask) {
                result = ((AsyncTask) val).describe();
            } else if (val instanceof DebugFlags) {
                result = ((DebugFlags) val).describe();
            } else if (val instanceof ActivityLifecycleCallback) {
                result =((ActivityLifecycleCallback) val).describe();
            } else {
                // Any other object is described by the text of the public method named strings[26]
                // on its class, not by a call to that method.
                result = val.getClass().getMethod(strings[26]).toString();
            }


        } catch (Exception ignored) {
        }


        return result;

    }

    /**
     * The variable names here are reversed: a method is logged only when its name matches none of
     * the hook and ignored names.
     */
    private boolean shouldLog(Method method) {
        Long excluded;
        synchronized (methodFlags) {
            excluded = methodFlags.get(method);
            if (excluded == null) {
                String name = method.getName();
                boolean isExcluded =
                        !FileUtil.areEqual(hookMethodName, name) &&
                                !FileUtil.areEqual(ignoredMethodName, name) && !FileUtil.areEqual(otherIgnoredMethodName, name) && !FileUtil.areEqual(lastIgnoredMethodName, name);
                excluded = isExcluded ? 1L : 0L;
                methodFlags.put(method, excluded);
            }
        }
        return excluded == 1l;
    }


    /**
     * Elapsed time is written in microseconds, so an elapsed time of 2,500,000 ns appears as 2500.
     */
    private void writeEntry(String threadName, long threadId, TraceAtom atom, String methodName, int level, long startTime, long elapsedNanos) {
        if (logWriter == null) {
            return;
        }

        synchronized (logWriter) {
        try {
            // A null or unlisted atom gets the fallback label strings[21].
            String type = atom == TraceAtom.METHOD ? tagMethod : atom == TraceAtom.VALUE ? tagValue : atom == TraceAtom.CALLBACK ? tagCallback : atom == TraceAtom.EVENT ? tagEvent : atom == TraceAtom.RESULT ? tagResult : strings[21];

            logWriter.write(threadName + "" + threadId + "" + level + " " + (startTime - startNanos) / 1000 + strings[18] + (elapsedNanos / 1000) + strings[19] + type + " " + methodName + "\n");
            scheduleFlush();
        } catch (Exception e) {
            ApptimizeLogger.errorRemoteThrowable(tag,strings[20], e);
        }
    }
    }

    /**
     * Only the first write while scheduled is false posts a flush, 5000 ms later on the main
     * looper; later writes rely on that pending task.
     */
    private void scheduleFlush() {
        if (!scheduled) {
            handler.postDelayed(new TraceFlushTask(this), 5000);
            scheduled = true;
        }
    }

    private static boolean disabled = false;

    /**
     * Marks tracing as off before reporting, so an error raised while reporting cannot come back
     * into the trace paths.
     */
    private void logError(Exception e) {
        disabled = true;
        try {
            if (logWriter != null) {
                synchronized (logWriter) {
                    try {
                        logWriter.write(strings[22] + e.getMessage() + " " + ApptimizeLogger.stackTraceString(e) + "\n");
                        logWriter.flush();
                    } catch (Exception ex) {
                        ApptimizeLogger.errorRemoteThrowable(tag,strings[23], ex);
                    }
                }
            }

            ApptimizeLogger.errorRemoteThrowable(tag,strings[24], e);
        } catch (Exception ignored) {
        }
    }

    // Describes the caller from the current stack trace and caches the result per class
    public static String getCallerTag(Object obj){
        // The class is looked up before the try, so a null obj throws out of this method instead
        // of falling back.
        if (classNames == null) return "";
        String result = classNames.get(obj.getClass());
        if (result == null) {
            try{
                    result=strings[4];

                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                for (int i = 0; i < stack.length; ++i) {
                    // The trace is searched for the first frame from the file named strings[5];
                    // the frame two further down is taken as the caller and gives the initial file
                    // and line text.
                    if (stack[i].getFileName().equals(strings[5])) {
                        if (i + 2 < stack.length) {


                            result = stack[i + 2].getFileName() + "" + stack[i + 2].getLineNumber();
                            String currentFile = stack[i + 2].getFileName();

                            // Later frames from that same caller file are searched for the first
                            // one whose class is not anonymous, and its simple class and method
                            // name are prefixed to the result.
                            for (int j = i + 3; j < stack.length; ++j) {
                                if (FileUtil.areEqual(currentFile, stack[j].getFileName()) == true) {
                                    String callerClass = stack[j].getClassName();
                                    if (callerClass != null && !isAnonymous(callerClass)) {
                                        int lastIndex = callerClass.lastIndexOf("");
                                        if (lastIndex != -1) {
                                            callerClass = callerClass.substring(lastIndex + 1);
                                        }
                                        result = "" + callerClass + "" + stack[j].getMethodName() + "" + result;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                // Only successful lookups are cached, so a class that fails here is retried on
                // each call and returns strings[3].
                classNames.put(obj.getClass(), result);
            }
            catch (Exception e)
            {
                result=strings[3];
            }
        }
        return result;
    }

    /**
     * Reports true when the separator string is followed by a digit anywhere in the name, and
     * false when the separator is missing or is the last character.
     */
    private static boolean isAnonymous(String s) {
         int spos = 0;
        while (spos < s.length()) {
            int pos = s.indexOf("", spos);
            if (pos < 0 || pos == s.length() - 1) {
                return false;
            }
            if (s.charAt(pos + 1) >= '0' && s.charAt(pos + 1) <= '9') {
                return true;
            }

            spos = pos + 1;
        }
        return false;
    }

    // Reverses the XOR masking applied to the string constants
    private static String decode(String encoded) {
        // The mask depends only on the character's position modulo 5; the returned string is
        // interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 12;
                    break;
                case 1:
                    mask = 34;
                    break;
                case 2:
                    mask = 44;
                    break;
                case 3:
                    mask = 54;
                    break;
                default:
                    mask = 116;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
