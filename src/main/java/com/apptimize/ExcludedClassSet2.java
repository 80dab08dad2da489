package com.apptimize;

import java.util.HashSet;

final class ExcludedClassSet2 extends HashSet<String> {
    ExcludedClassSet2() {
        add(PollingThread.class.getName());
    }
}
