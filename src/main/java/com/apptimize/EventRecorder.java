/*
 * Forwards coded records to the registered processor, or drops them when none is set; the volatile
 * field is read once so a concurrent setProcessor can't change it mid-call.
 */
package com.apptimize;

import java.util.Map;

// Takes coded records (e.g. attribute changes) from the SDK and hands them to its EventProcessor.
class EventRecorder {
    private volatile EventProcessor processor;

    void setProcessor(EventProcessor processor) {
        this.processor = processor;
    }

    void record(ErrorCodes code, Map<String, Object> data) {
        EventProcessor target = processor;
        if (target != null) {
            target.process(code, data);
        }
    }
}
