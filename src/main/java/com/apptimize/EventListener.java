package com.apptimize;

interface EventListener {
    void addEvent(ActivityCallbacks2 event);

    void dispatch(HookListener listener);
}
