/*
 * Runnable that hands one batch of event JSON, together with a connection the caller has already
 * made, to EventPipeline.sendBatchAndPersist, so that the sending can happen on another thread.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

class BatchTask implements Runnable {
    final EventPipeline dispatcher;
    final List<JSONObject> events;
    final HttpURLConnection connection;

    BatchTask(EventPipeline dispatcher, List<JSONObject> events, HttpURLConnection connection) {
        this.dispatcher = dispatcher;
        this.events = events;
        this.connection = connection;
    }

    @Override
    public void run() {
        dispatcher.sendBatchAndPersist(events, connection);
    }
}
