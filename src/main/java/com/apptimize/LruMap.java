package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple implementation of an automatically-evicting map that removes its eldest entries
 * if the specified capacity is exceeded.
 *
 * DO NOT ALLOW MULTITHREADED ACCESS WITHOUT FORM SYNCHRONIZATION
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {
  private final int maxSize;

  public LruMap(int capacity) {
    super(capacity);
    this.maxSize = capacity;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return size() > maxSize;
  }
}
