package com.apptimize;

// Owner of a per-thread ThreadContextLocal.
class ContextProvider {
}
