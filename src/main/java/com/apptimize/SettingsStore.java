/*
 * Saves a set of registered settings to key–value storage and reloads them. register pairs a
 * parser with a callback in a ReferenceHolder. load reads every callback's key in one reader
 * transaction, then parses the strings and passes the results back through the callbacks. save
 * collects each callback's current value as text, writes or removes the keys in one writer
 * transaction, and then notifies the storage listener. Saves can be delayed through a scheduler
 * built around a SaveTask. After close, load and save return at once. Every method except close
 * synchronizes on the instance.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {
    /**
     * Shared parser instances that callers pass to register, for JSON object, JSON array and long
     * settings.
     */
    public static JsonParser<JSONObject> jsonObjectSetting = new JsonObjectParser();
    public static JsonParser<JSONArray> jsonArraySetting = new JsonArrayParser();
    public static JsonParser<Long> longSetting = new LongParser();
    private final String tag = SettingsStore.class.getSimpleName();
    private final StorageListener storage;
    private final ValueSupplier storageProvider;
    private final Scheduler scheduler;
    private final AppConfig config;
    /**
     * The list keeps registration order, so load and save visit settings in the order they were
     * registered.
     */
    private List<ReferenceHolder<?>> entries = new ArrayList();
    /**
     * The flag is atomic because close is not synchronized and can set it while another thread
     * holds the lock. load and save check it only on entry.
     */
    private AtomicBoolean disposed = new AtomicBoolean(false);
    private static final String[] strings;

    public SettingsStore(StorageListener cacheListener, ValueSupplier provider, AppConfig config) {
        storage = cacheListener;
        storageProvider = provider;
        this.config = config;
        scheduler = config.getSchedulerFactory().create(new SaveTask(this));
    }

    public synchronized <T> void register(JsonParser<T> jsonParser, SettingCallback<T> callback) {
        // The holder starts empty and is then given its parser and callback through static
        // setters. The raw type lets the generic parser and callback be stored without casts.
        ReferenceHolder holder = new ReferenceHolder<>(null);
        ReferenceHolder.setValueHolder(holder, jsonParser);
        ReferenceHolder.setListenerHolder(holder, callback);
        entries.add(holder);
    }

    public synchronized void load() {
        boolean debug = DebugFlags.enabled;
        if (disposed.get()) {
            return;
        }
        // Values are gathered first, so parsing and callbacks run after the reader transaction has
        // ended and after the StrictMode policy has been restored.
        Map<String, String> keyToValue = new HashMap();
        // allowThreadDiskWrites returns the previous policy. The outer finally restores it, so the
        // relaxed policy never outlives this call, even if a read throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            CacheReader cache = storageProvider.getValue().openReader();
            try {
                for (ReferenceHolder entry : entries) {
                    // If two callbacks share a key, the map keeps a single entry for it, and both
                    // callbacks still receive that stored value in the apply loop.
                    keyToValue.put(ReferenceHolder.getListenerHolder(entry).getKey(), cache.getString(ReferenceHolder.getListenerHolder(entry).getKey()));
                    if (debug) {
                        break;
                    }
                }
                // markSuccessful is reached only when every read succeeded; end runs in every
                // case.
                cache.markSuccessful();
            } finally {
                cache.end();
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
        for (ReferenceHolder entry : entries) {
            applyValue(keyToValue.get(ReferenceHolder.getListenerHolder(entry).getKey()), entry);
            if (debug) {
                return;
            }
        }
    }

    /**
     * A missing key leaves value null, and null is still passed to setValue so the setting sees
     * the absence. If the parse throws JSONException or NumberFormatException, setValue is skipped
     * and the failure is logged with the setting's key.
     */
    private <T> void applyValue(String jsonString, ReferenceHolder<T> settingCallback) {
        T value = null;
        try {
            if (jsonString != null) {
                value = ReferenceHolder.getValueHolder(settingCallback).parse(jsonString);
            }
            ReferenceHolder.getListenerHolder(settingCallback).setValue(value);
        } catch (JSONException le) {
            ApptimizeLogger.warningThrowable(tag, strings[1] + ReferenceHolder.getListenerHolder(settingCallback).getKey(), le);
        } catch (NumberFormatException nfe) {
            ApptimizeLogger.warningThrowable(tag, strings[0] + ReferenceHolder.getListenerHolder(settingCallback).getKey(), nfe);
        }
    }

    final synchronized void save() {
        boolean debug = DebugFlags.enabled;
        // Returns without writing after close, or when the options turn storage off.
        if (disposed.get() || !config.getOptions().isStorageEnabled()) {
            return;
        }
        // In this map a null value means the key is to be deleted; a non-null value is the text to
        // store.
        Map<String, String> nameToJsonString = new HashMap();
        for (ReferenceHolder setting : entries) {
            // A setting marked for clearing is recorded with null, which the write loop turns into
            // a remove.
            if (ReferenceHolder.getListenerHolder(setting).shouldClear()) {
                nameToJsonString.put(ReferenceHolder.getListenerHolder(setting).getKey(), null);
                if (!debug) {
                    continue;
                }
            }
            try {
                // If getValue throws JSONException, the key is left out of the map, so its stored
                // value is neither rewritten nor removed. The failure is logged and also reported
                // as SETTING_SAVE_FAILED.
                Object value = ReferenceHolder.getListenerHolder(setting).getValue();
                if (value == null) {
                    nameToJsonString.put(ReferenceHolder.getListenerHolder(setting).getKey(), null);
                    if (!debug) {
                        continue;
                    }
                }
                // The stored text is value.toString(), which load later hands to that setting's
                // parser.
                nameToJsonString.put(ReferenceHolder.getListenerHolder(setting).getKey(), value.toString());
            } catch (JSONException je) {
                ApptimizeLogger.warningThrowable(tag, strings[2] + ReferenceHolder.getListenerHolder(setting).getKey(), je);
                config.getErrorReporter().report(ErrorCodes.SETTING_SAVE_FAILED, new SettingSaveError(this, setting, je));
            }
            if (debug) {
                break;
            }
        }
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            Accessor cache = storageProvider.getValue().openWriter();
            try {
                for (Map.Entry stringStringEntry : nameToJsonString.entrySet()) {
                    // A non-null entry is written with put; a null entry falls through to remove.
                    if (stringStringEntry.getValue() != null) {
                        cache.put((String) stringStringEntry.getKey(), (String) stringStringEntry.getValue());
                        if (!debug) {
                            continue;
                        }
                    }
                    cache.remove((String) stringStringEntry.getKey());
                    if (debug) {
                        break;
                    }
                }
                // markSuccessful and onChanged run only if every put and remove succeeded. If one
                // throws, end still runs but the listener is not notified.
                cache.markSuccessful();
                storage.onChanged();
            } finally {
                cache.end();
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Deletes one key right away in its own writer transaction. It ignores the registered settings
     * and the closed flag, and it does nothing when storage is off.
     */
    public synchronized void remove(String name) {
        if (config.getOptions().isStorageEnabled()) {
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
            try {
                Accessor cache = storageProvider.getValue().openWriter();
                try {
                    cache.remove(name);
                    cache.markSuccessful();
                } finally {
                    cache.end();
                }
            } finally {
                StrictMode.setThreadPolicy(policy);
            }
        }
    }

    /**
     * The delay goes to the scheduler unchanged, and nothing is scheduled when storage is off.
     */
    public synchronized void saveDelayed(long delay) {
        if (config.getOptions().isStorageEnabled()) {
            scheduler.schedule(delay);
        }
    }

    public synchronized void saveSoon() {
        // saveSoon is saveDelayed with a delay of 2000.
        saveDelayed(2000);
    }

    /**
     * Only sets the flag; a save that is already scheduled is not cancelled here.
     */
    public void close() {
        disposed.set(true);
    }

    static {
        String[] decoded = new String[3];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        strings = decoded;
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key index cycles every five characters; for example, index 9 gives 9 % 5 = 4,
            // the default case, so the key is 82.
            switch (index % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
