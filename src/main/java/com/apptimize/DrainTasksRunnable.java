/*
 * Makes the given ChangeProcessor drain its tasks each time this runnable runs.
 */
package com.apptimize;

class DrainTasksRunnable implements Runnable {
    final ChangeProcessor processor;

    DrainTasksRunnable(ChangeProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void run() {
        processor.drainTasks();
    }
}
