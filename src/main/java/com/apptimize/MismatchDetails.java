/*
 * A map filled once from the task's mismatch under the keys name, process, msgChecksum and
 * myChecksum, which also keeps the task.
 */
package com.apptimize;

import java.util.HashMap;

// Details of a checksum mismatch report (see ProviderCallParams).
class MismatchDetails extends HashMap<String, Object> {
    final ChecksumLogTask task;

    MismatchDetails(ChecksumLogTask task, String processName) {
        this.task = task;
        put("name", task.mismatch.name);
        put("process", processName);
        put("msgChecksum", task.mismatch.msgChecksum);
        put("myChecksum", task.mismatch.myChecksum);
    }
}
