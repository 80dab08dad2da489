/*
 * Forces task.variantId on the client's session. It does nothing when there is no client, no
 * session or no variant id, so running it before setup has no effect.
 */
package com.apptimize;

// On the SDK thread: force the variant of VariantIdTask and re-evaluate.
final class VariantIdSubTask implements Runnable {
    final VariantIdTask task;

    VariantIdSubTask(VariantIdTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        final SessionState session = Apptimize.client == null ? null : Apptimize.client.getSession();
        if (session != null && task.variantId != null) {
            session.forceVariant(task.variantId);
        }
    }
}
