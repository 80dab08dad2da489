/*
 * Converts coded records into STANDARD events named after the code, with the data as extras,
 * stamped when the call is made. The constructor registers the processor with its recorder, so
 * records flow at once; until a manager is attached the events wait, and setManager hands them to
 * the pipeline in arrival order. Both methods lock the processor, so nothing can be added to
 * waiting after it has been drained.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Turns recorded codes into events for the EventManager; keeps them until a manager is attached.
class EventProcessor {
    final EventRecorder recorder;
    private EventManager manager;
    private final List<BaseBuilder<?, ?>> waiting = new ArrayList<BaseBuilder<?, ?>>();

    EventProcessor(EventRecorder recorder) {
        this.recorder = recorder;
        recorder.setProcessor(this);
    }

    synchronized void setManager(EventManager manager) {
        this.manager = manager;
        for (BaseBuilder<?, ?> event : waiting) {
            manager.sink.onEvent(event, EventFlag.NONE);
        }
        waiting.clear();
    }

    synchronized void process(ErrorCodes code, Map<String, Object> data) {
        BaseBuilder<?, ?> event = new EventRequestBuilder(EventType.STANDARD).setEventName(code.name()).setExtras(data);
        EventManager.stamp(manager, event);
        if (manager != null) {
            manager.sink.onEvent(event, EventFlag.NONE);
        } else {
            waiting.add(event);
        }
    }
}
