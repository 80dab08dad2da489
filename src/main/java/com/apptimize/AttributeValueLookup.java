/*
 * Looks up one user attribute in the current session and publishes it through an AtomicReference,
 * so the result can be read from another thread.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

// Reads the task's user attribute on the SDK thread into the shared reference.
class AttributeValueLookup extends AsyncTask {
    final AttributeValueTask task;
    final AtomicReference<Object> value;

    AttributeValueLookup(AttributeValueTask task, AtomicReference<Object> value) {
        this.task = task;
        this.value = value;
    }

    @Override
    public void run() {
        SessionState session = Apptimize.core.getSession();
        // Null is stored when there is no session, the session has no attributes, or the name is
        // absent, so the caller can't tell these cases apart.
        Map<String, Object> attributes = session == null ? null : session.getUserAttributes();
        value.set(attributes == null ? null : attributes.get(task.attributeName));
    }
}
