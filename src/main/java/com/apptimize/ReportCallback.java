package com.apptimize;

import java.util.HashMap;

// Details of a checksum mismatch report (see ProviderCallParams).
class ReportCallback extends HashMap<String, Object> {
    final ChecksumLogTask task;

    ReportCallback(ChecksumLogTask task, String processName) {
        this.task = task;
        put("name", task.mismatch.name);
        put("process", processName);
        put("msgChecksum", task.mismatch.msgChecksum);
        put("myChecksum", task.mismatch.myChecksum);
    }
}
