/*
 * Thread-safe buffer of pending key-value changes plus a cleared flag, so a consumer can apply a
 * full reset before the values added after it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

class ValueBuffer {

  private boolean cleared = false;
  private final Map<String, Object> values
      = new HashMap<String, Object>();

  public synchronized boolean isCleared() {
    return cleared;
  }

  public synchronized Map<String, Object> getValues() {
    // Returns the internal map itself, not a copy.
    return values;
  }

  public synchronized void markCleared() {
    this.cleared = true;
    values.clear();
  }

  public synchronized void put(String key, Object value) {
    values.put(key, value);
  }

  public synchronized void merge(boolean cleared, Map<String, Object> values) {
    // An incoming clear wipes the stored values before the incoming ones are added, so those
    // survive the reset.
    if (cleared) {
      this.cleared = true;
      this.values.clear();
    }
    this.values.putAll(values);
  }

  public synchronized boolean drainTo(Map<String, Object> values) {
    // Example: buffer cleared with {a=1} and target {b=2}; the target becomes {a=1}, true is
    // returned and the buffer is left empty and uncleared.
    boolean cleared = this.cleared;
    if (cleared) {
      values.clear();
    }
    values.putAll(this.values);
    this.cleared = false;
    this.values.clear();
    return cleared;
  }

}
