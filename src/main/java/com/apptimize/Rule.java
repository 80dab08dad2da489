/*
 * Immutable pairing of a trigger string with a boxed id; the id can be null because it is a Long.
 */
package com.apptimize;

// A view-level trigger: when a node's event matches the trigger, the id is counted.
class Rule {
    private final String trigger;
    private final Long id;

    Rule(String trigger, Long id) {
        this.trigger = trigger;
        this.id = id;
    }

    String getTrigger() {
        return trigger;
    }

    Long getId() {
        return id;
    }
}
