package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Builds a Timer2: the owner's methods that other processes may replay, by key.
class TimerBuilder {
    private final ApptimizeListener owner;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    TimerBuilder(ApptimizeListener owner) {
        this.owner = owner;
    }

    TimerBuilder withMethod(String key, Method method) {
        method.setAccessible(true);
        methods.put(key, method);
        return this;
    }

    Timer2 build(TaskScheduler executor) {
        return Timer2.register(new Timer2(owner, methods, executor));
    }
}
