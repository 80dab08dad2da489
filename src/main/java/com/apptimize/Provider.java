package com.apptimize;

// A component that ComponentFactory supplies.
public interface Provider {
}
