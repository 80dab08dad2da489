package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

class BatchTask implements Runnable {
    final EventDispatcher2 dispatcher;
    final List<JSONObject> events;
    final HttpURLConnection connection;

    BatchTask(EventDispatcher2 dispatcher, List<JSONObject> events, HttpURLConnection connection) {
        this.dispatcher = dispatcher;
        this.events = events;
        this.connection = connection;
    }

    @Override
    public void run() {
        dispatcher.sendBatchAndPersist(events, connection);
    }
}
