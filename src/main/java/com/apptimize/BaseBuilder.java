package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class BaseBuilder<T extends BaseBuilder<T, E>, E extends EventKey> implements Serializable {

  private static final long serialVersionUID = 0;

  private final EventType type;

  private String name;
  private long delay;
  private long interval;
  private long duration;
  private long startTime;
  private long endTime;
  private Map<String, Object> attributes;

  public BaseBuilder(EventType type) {
    this.type = type;
  }

  protected abstract T self();

  public EventType getType() {
    return type;
  }

  /**
   * Sets the name of this event.
   */
  public T setName(String name) {
    this.name = name;
    return self();
  }

  /**
   * Sets the delay of this event.
   */
  public T setDelay(long delay) {
    this.delay = delay;
    return self();
  }

  /**
   * Sets the interval of this event.
   */
  public T setInterval(long interval) {
    this.interval = interval;
    return self();
  }

  /**
   * Sets the duration.
   */
  public T setDuration(long duration) {
    this.duration = duration;
    return self();
  }

  /**
   * Sets the time when this event began.
   */
  public T setStartTime(long startTime) {
    this.startTime = startTime;
    return self();
  }

  /**
   * Sets the time when this event ended.
   */
  public T setEndTime(long endTime) {
    this.endTime = endTime;
    return self();
  }

  /**
   * Sets any extra attributes to associate with this event
   */
  public T setAttributes(Map<String, Object> attributes) {
    this.attributes = attributes;
    return self();
  }

  /**
   * @return the attributes set on this builder
   */
  public Map<String, Object> getAttributes() {
    return attributes;
  }

  /**
   * Builds an instance of EventKey
   */
  public abstract E build();

  public long getDuration() {
    return duration;
  }

  /**
   * Returns null unless a subclass overrides it.
   */
  public EventKey getExtras() { return null; };

  public long getStartTime() {
    return startTime;
  }

  String getName() { return name; }
  long getDelay() { return delay; }
  long getInterval() { return interval; }
  long getEndTime() { return endTime; }
}
