/*
 * EventPipeline implements these; every method except stop, isStopped, start and release only
 * posts a task, so those calls return before the work is done.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

// Entry points of the event pipeline (EventPipeline).
interface EventSink {
    void stop();

    boolean isStopped();

    void start();

    void release();

    void onKeyChanged(String key);

    void onEvent(BaseBuilder<?, ?> event, EventFlag flag);

    void sendBatch(List<JSONObject> events, HttpURLConnection connection);

    void flushQueue();

    void onFilterChanged(Set<EventKey> allowed);
}
