/*
 * Snapshots every live thread's stack trace and splits them into two formatted groups. One group
 * holds threads whose id is in the given set, or whose stack contains a frame from a class in the
 * given name set. The other holds all remaining threads. The main thread is added if the snapshot
 * lacks it, and both groups are ordered by ThreadComparator. formatStackTrace reports a class-set
 * match through a shared AtomicBoolean that it resets on each call. The result bundles each
 * group's text and thread count into a ThreadDumpReport.
 */
package com.apptimize;

import android.os.Looper;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadDumper {
    private static final String[] strings = {decode(""), decode("")};
    private static Comparator<Thread> threadOrder = new ThreadComparator();

    // undoes the XOR masking of the string table
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 112;
                    break;
                case 1:
                    mask = 10;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 7;
                    break;
                default:
                    mask = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public static ThreadDumpReport collectStackTraces(Set<Long> threadIds, Set<String> excludeClassNames) {
        boolean d = FlowFlags.flag;
        // A null class set becomes empty, so the contains checks below always have a set to query.
        if (excludeClassNames == null) excludeClassNames = new HashSet<String>();
        Thread mainThread = null;
        // getMainLooper can return null, for example outside a normal Android process. The main
        // thread is then left unknown.
        if (Looper.getMainLooper() != null) {
            mainThread = Looper.getMainLooper().getThread();
        }
        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
        // Ensures the main thread appears even if getAllStackTraces missed it.
        if (mainThread != null && !traces.containsKey(mainThread)) {
            traces.put(mainThread, mainThread.getStackTrace());
        }
        // TreeMaps keyed by the comparator give a stable thread order instead of hash order.
        Map<Thread, String> errorThreads = new TreeMap<Thread, String>(threadOrder);
        Map<Thread, String> ignoredThreads = new TreeMap<Thread, String>(threadOrder);
        AtomicBoolean foundExcluded = new AtomicBoolean();
        for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
            // Threads with empty stacks are dropped and counted in neither group.
            if (entry.getValue() != null && entry.getValue().length > 0) {
                String formattedStack = formatStackTrace(entry.getValue(), excludeClassNames, foundExcluded);
                // foundExcluded holds the result of the formatStackTrace call just above, for this
                // thread only.
                if (!threadIds.contains(entry.getKey().getId()) && !foundExcluded.get()) {
                    ignoredThreads.put(entry.getKey(), formattedStack);
                } else {
                    errorThreads.put(entry.getKey(), formattedStack);
                    if (d) ignoredThreads.put(entry.getKey(), formattedStack);
                }
            }
            if (d) break;
        }
        // Counts are map sizes, so they include threads that formatThreads later skips for empty
        // text.
        return new ThreadDumpReport(
                formatThreads(errorThreads, mainThread),
                errorThreads.size(),
                formatThreads(ignoredThreads, mainThread),
                ignoredThreads.size()
        );
    }

    private static String formatThreads(Map<Thread, String> threads, Thread mainThread) {
        boolean d = FlowFlags.flag;
        final StringBuilder builder = new StringBuilder();
        for (Map.Entry<Thread, String> threadEntry : threads.entrySet()) {
            // Skips entries with empty formatted text.
            if (threadEntry.getValue() != null && threadEntry.getValue().length() > 0) {
                // The main thread is singled out by identity comparison before its description.
                if (threadEntry.getKey() == mainThread) builder.append("");
                builder.append(describeThread(threadEntry.getKey()));
                builder.append("");
                builder.append(threadEntry.getValue());
                builder.append("");
            }
            if (d) break;
        }
        return builder.toString();
    }

    static String describeThread(Thread thread) {
        // Combines a prefix, the thread name and its current Thread.State.
        return strings[0] + thread.getName() + " " + thread.getState();
    }

    private static String formatStackTrace(StackTraceElement[] stack, Set<String> excludeClassNames, AtomicBoolean foundExcluded) {
        boolean d = FlowFlags.flag;
        // Reset first, so a match from the previous thread does not carry over.
        foundExcluded.set(false);
        if (stack != null && stack.length != 0) {
            final StringBuilder stackBuilder = new StringBuilder();
            for (StackTraceElement element : stack) {
                // Places a separator between frames but not before the first one.
                if (stackBuilder.length() > 0) stackBuilder.append(strings[1]);
                // A match only sets the flag, and the full trace is still built.
                if (excludeClassNames.contains(element.getClassName())) foundExcluded.set(true);
                stackBuilder.append(element.toString());
                if (d) break;
            }
            return stackBuilder.toString();
        } else {
            return "";
        }
    }
}
