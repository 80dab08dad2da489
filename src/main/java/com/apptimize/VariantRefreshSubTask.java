/*
 * Clears the forced task.variantId on the client's session. It does nothing when there is no
 * client, no session or no variant id, so running it before setup has no effect.
 */
package com.apptimize;

// On the SDK thread: drop the forced variant of VariantRefreshTask and re-evaluate.
final class VariantRefreshSubTask implements Runnable {
    final VariantRefreshTask task;

    VariantRefreshSubTask(VariantRefreshTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        final SessionState session = Apptimize.client == null ? null : Apptimize.client.getSession();
        if (session != null && task.variantId != null) {
            session.clearForcedVariant(task.variantId);
        }
    }
}
