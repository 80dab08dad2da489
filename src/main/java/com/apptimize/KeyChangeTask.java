/*
 * A Runnable that, when run, passes its dispatcher and key to EventPipeline.callRecordKey.
 */
package com.apptimize;

class KeyChangeTask implements Runnable {
    final EventPipeline dispatcher;
    final String key;

    KeyChangeTask(EventPipeline dispatcher, String key) {
        this.dispatcher = dispatcher;
        this.key = key;
    }

    @Override
    public void run() {
        EventPipeline.callRecordKey(dispatcher, key);
    }
}
