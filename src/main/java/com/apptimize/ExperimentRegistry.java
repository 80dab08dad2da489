/*
 * Keeps a map from string keys to sets of strings and shares each change with other processes
 * through a synced reporter object. Data comes from URL fetch callbacks, which store each fetched
 * set under its URL, and from a settings store that has a load handler registered for a JSON
 * object setting. Every change copies the current map, applies the edit, swaps in a new
 * unmodifiable map under the instance lock and then broadcasts it. The map's checksum serves as
 * the size, which flush publishes.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ExperimentRegistry implements ApptimizeListener, UrlFetchTask.Callback {
  final SdkConfig config;
  final ExecutorService executor;
  final EventDispatcher eventBus;

  private final RegistryState stateHolder;
  private final SettingsStore settingsStore;
  /**
   * Starts empty and is only ever replaced with a fresh unmodifiable map, never edited in place,
   * so a reference handed out earlier keeps its old contents.
   */
  Map<String, Set<String>> entries = Collections.emptyMap();
  private final AppConfig appState;
  /**
   * Stays null if the reflective method lookup fails, so every use checks for null first.
   */
  private SyncedObject reporter;

  private static final String[] strings = unmask(new String[] {"", "", "", ""});

  static final String logTag = ExperimentRegistry.class.getSimpleName();

  // Strings are stored XOR-masked and unmasked once at class load.
  private static String[] unmask(String[] masked) {
    for (int n = 0; n < masked.length; n++) {
      char[] chars = masked[n].toCharArray();
      for (int c = 0; c < chars.length; c++) {
        int mask;
        // The mask depends only on the character's position modulo 5, so position 7 gets the same
        // mask as position 2; applying the routine twice restores the input.
        switch (c % 5) {
          case 0:
            mask = 3;
            break;
          case 1:
            mask = 122;
            break;
          case 2:
            mask = 51;
            break;
          case 3:
            mask = 51;
            break;
          default:
            mask = 49;
            break;
        }
        chars[c] = (char) (chars[c] ^ mask);
      }
      masked[n] = new String(chars).intern();
    }
    return masked;
  }

  public ListenerState getState() {
    return stateHolder;
  }

  /**
   * Order matters: the load handler is registered and every field is set before refresh() starts
   * the first load at the end.
   */
  public ExperimentRegistry(ValueSupplier requestInfo, AppConfig appState, SdkConfig config,
      EventDispatcher eventBus, ExecutorService executor) {
    settingsStore = new SettingsStore(this, requestInfo, appState);
    this.config = config;
    this.stateHolder = new RegistryState(this, null);
    this.appState = appState;
    this.executor = executor;
    this.eventBus = eventBus;
    settingsStore.register(SettingsStore.jsonObjectSetting, new RegistryLoadHandler(this));

    // A NoSuchMethodException is logged and construction goes on with no reporter.
    try {
      reporter = new SyncedObjectBuilder(this)
          .withMethod(strings[1], ExperimentRegistry.class.getDeclaredMethod("", Map.class))
          .build(appState.getScheduler());
    } catch (NoSuchMethodException e) {
      ApptimizeLogger.errorRemoteThrowable(logTag, strings[2], e);
    }

    refresh();
  }

  @Override public synchronized long getSize() {
    // Returns 0 while settings are disabled; otherwise it returns the checksum of the map's
    // current contents.
    if (!appState.getSettings().isEnabled()) {
      return 0;
    } else {
      return CodecUtil.mapChecksum(entries);
    }
  }

  @Override public synchronized void refresh() {
    settingsStore.load();
  }

  @Override public void start() {
    settingsStore.saveSoon();
  }

  @Override public void flush() {
    // Publishes the current checksum, and does nothing when the reporter was never built.
    if (reporter != null) reporter.publish(getSize());
  }

  /**
   * Copies the argument before wrapping it, so the caller can keep changing its own map without
   * touching entries; the new map is broadcast as a single argument.
   */
  private synchronized void replaceEntries(Map<String, Set<String>> map) {
    entries = Collections.unmodifiableMap(
        new HashMap<String, Set<String>>(map));
    if (reporter != null) reporter.broadcast(strings[3], reporter.getName(), new Object[] {entries});
  }

  /**
   * Copy-on-write, so a duplicate key overwrites: with entries {a=[x]}, putEntry("b", [y]) swaps
   * in {a=[x], b=[y]} and leaves the old map unchanged.
   */
  public synchronized void putEntry(String key, Set<String> entry) {
    Map<String, Set<String>> map
        = new HashMap<String, Set<String>>(entries);
    map.put(key, entry);
    replaceEntries(map);
  }

  /**
   * Drops every key not in keys; an empty set leaves an empty map, which is still broadcast.
   */
  private synchronized void retainKeys(Set<String> keys) {
    Map<String, Set<String>> map
        = new HashMap<String, Set<String>>(entries);
    map.keySet().retainAll(keys);
    replaceEntries(map);
  }

  // UrlResponseHandler (logging under this class's tag) reports a URL's fetched set: it is kept under the URL.
  @Override public void onUrlUpdated(String url, Set<String> set) {
    putEntry(url, set);
  }

  // Not modified, empty or failed: the URL's set stays as it is.
  @Override public void onUrlNotUpdated(String url) {
  }

  public synchronized Map<String, Set<String>> getEntries() {
    return entries;
  }

  public RegistryState createSnapshotState() {
    return stateHolder;
  }

  public RegistrySnapshot createSnapshot() {
    return new RegistrySnapshot(this);
  }

  /**
   * Fails with QueryException when the visitor's accept returns true; otherwise it returns the
   * keys the collector gathered.
   */
  static Set<String> query(QueryClause clause, ValueProvider provider) {
    try {
      QueryCollector queryCollector
          = new QueryCollector(provider);

      if (clause.accept(new CollectorVisitor(queryCollector))) {
        throw new QueryException(strings[0]);
      }
      return QueryCollector.getKeys(queryCollector);
    } catch (Throwable thrown) {
      // Rethrows the caught throwable itself, checked or not, rather than wrapping it.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Static bridge that lets other code reach the private retainKeys; the raw Set is passed through
   * unchecked.
   */
  @SuppressWarnings("unchecked")
  static void retainKeysOf(ExperimentRegistry registry, Set keys) {
    registry.retainKeys(keys);
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at run time, so the original throwable is thrown; the return type
    // only lets callers write "throw sneakyThrow(...)".
    throw (T) thrown;
  }
}
