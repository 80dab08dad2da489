/*
 * Binds one ExperimentItem to its two criterion lists. The constructor only stores them, but a
 * null any-list becomes an empty list so callers can iterate it without a null check.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

// A config item that applies when any of one list, or all of another, of criteria match.
class ConditionalItem {
    private final List<Criterion> anyConditions;
    private final List<Criterion> allConditions;
    private final ExperimentItem item;

    ConditionalItem(List<Criterion> anyConditions, List<Criterion> allConditions, ExperimentItem item) {
        this.anyConditions = anyConditions == null ? Collections.<Criterion>emptyList() : anyConditions;
        this.allConditions = allConditions;
        this.item = item;
    }

    List<Criterion> getAnyConditions() {
        return anyConditions;
    }

    List<Criterion> getAllConditions() {
        return allConditions;
    }

    ExperimentItem getItem() {
        return item;
    }
}
