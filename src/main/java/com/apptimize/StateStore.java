/*
 * Decides, per user and per process, whether the SDK starts ready or force-enabled and which
 * marker it attaches to its logs. It draws on stored whitelist and force-enabled ID sets in
 * PreferencesStore, a per-user cache file in the app cache directory, and two snapshots read
 * through CacheFiles. The constructor resolves the process name first, because every file name and
 * key depends on it. It then reads the snapshots, reads and deletes any leftover cache file, picks
 * a marker and sets ready to match forceEnabled. Later, updateFromJson can refresh the stored sets
 * and switch the store to ready, which triggers ReadyNotifier; logMessage stays silent until then,
 * and flushPending reports snapshot and override status.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateStore
{
    /**
     * Tag passed to every log call in this class; the static initializer sets it from the simple
     * class name.
     */
    private static final String logTag;
    /**
     * Table of string constants built once at class load; code reads entries by fixed position, so
     * reordering the table changes every lookup.
     */
    private static final String[] decodedStrings;

    /**
     * Holds the application context rather than the caller's, so preference reads and writes made
     * later don't keep an activity alive.
     */
    private final Context appContext;
    /**
     * Per-user, per-process file in the app cache directory; it stays null on each short
     * constructor path, which is why writeCache and deleteCache check it first.
     */
    private final File cacheFile;

    /**
     * Flag that changes to {@code true} following initial inner config setup
     *
     * @see #setReady(boolean)
     */
    private boolean ready;
    /**
     * Set by the constructor from the stored force-enabled set and again by updateFromJson;
     * logMessage uses it to choose its prefix.
     */
    private boolean forceEnabled;
    private final boolean isPrimary;

    /**
     * Fixed at construction from the stored whitelist; isEligible and flushPending read it.
     */
    private final boolean inWhitelist;
    /**
     * Stays empty unless the whitelist check finds this pid among the running processes; it
     * selects the cache file name and both snapshot keys, so it must be set before those are
     * built.
     */
    private String processName = "";

    /**
     * Snapshots read in the constructor; flushPending reports the primary one and then clears it.
     */
    CacheSnapshot primarySnapshot = null;
    CacheSnapshot secondarySnapshot = null;
    /**
     * Marker attached to log lines and override reports; it is non-null when a leftover cache file
     * was read or one of the snapshot conditions below matched.
     */
    private String cachedConfig = null;

    /**
     * Does the disk and preference work only when isPrimary or checkWhitelist is true; otherwise
     * the store is ready at once with no cache file.
     */
    public StateStore(Context context, AppConfig configContext, boolean checkWhitelist, boolean isPrimary)
    {
        this.appContext = context.getApplicationContext();
        this.isPrimary = isPrimary;
        if (isPrimary || checkWhitelist)
        {
            // Below Android M the store starts ready with no cache file, and the early return
            // skips every snapshot, cache and whitelist read.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                cacheFile = null;
                inWhitelist = false;
                cachedConfig = null;
                forceEnabled = false;
                ready = true;
                ApptimizeLogger.info(logTag, decodedStrings[17]);
                return;
            }

            if ( checkWhitelist )
            {
                try {
                    // Matches its own pid against the running processes; any exception, such as a
                    // null process list, leaves processName empty so the shared file names and
                    // keys are used.
                    int myPid = android.os.Process.myPid();
                    ActivityManager manager = (ActivityManager) context.getSystemService(decodedStrings[24]);

                    for(ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses())
                    {
                        if (processInfo.pid == myPid)
                        {
                            // Get the process name
                            processName = processInfo.processName;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // the process name stays empty
                }
            }

            // Both snapshot keys depend on processName, so these reads must follow the lookup
            // above.
            primarySnapshot = CacheFiles.readPrimarySnapshot(context,configContext,getPrimaryCacheKey());
            if(primarySnapshot!=null) ApptimizeLogger.debugLocal(logTag, decodedStrings[19]+primarySnapshot.getTimestamp().getTime()+" "+primarySnapshot.getTimestamp()+decodedStrings[22]+primarySnapshot.getMessage());
            secondarySnapshot = CacheFiles.readSecondarySnapshot(context,configContext,getSecondaryCacheKey());
            if(secondarySnapshot!=null) ApptimizeLogger.debugLocal(logTag, decodedStrings[23]+secondarySnapshot.getTimestamp().getTime()+" "+secondarySnapshot.getTimestamp());

            // Temporarily allows disk reads on this thread so StrictMode doesn't flag the cache
            // read; the finally block restores the previous policy even if the read throws.
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
            try {
                // get corresponding cache location, and cache contents
                cacheFile = new File(context.getCacheDir(), getCacheFileName());
                cachedConfig = readCacheFile();
            } finally {
                StrictMode.setThreadPolicy(policy);
            }

            // A cache file found at startup adds the user to the stored set and is then deleted,
            // so its contents are seen by this construction only.
            if(cachedConfig != null)
            {
                addUserToCache();
                cacheFile.delete();
            }
            // Mark the config when the primary snapshot is flagged or not clearly newer than the secondary one
            if(primarySnapshot!=null && primarySnapshot.getMessage()!=null && primarySnapshot.getMessage().length()>0 && primarySnapshot.getMessage().split("")[0].equals(decodedStrings[27]))
            {
                // split("") yields single characters, so index 0 is the message's first character;
                // this branch takes precedence over the timestamp check and replaces any marker
                // taken from the cache file.
                cachedConfig = decodedStrings[20];
                addUserToCache();
            }else
            if(cachedConfig==null && primarySnapshot!=null && secondarySnapshot!=null && (primarySnapshot.getTimestamp().getTime() < secondarySnapshot.getTimestamp().getTime() + 60000))
            {
                // Reached only when no cache file set a marker; for example, primary at 1,000,000
                // ms and secondary at 950,000 ms gives 1,000,000 < 1,010,000, so it matches.
                cachedConfig = decodedStrings[18];
                addUserToCache();
            }

            // load whitelisted user UUIDs
            Set<String> whiteSet = readStringSet(decodedStrings[21]);

            // look for providedUserId in whitelist
            String providedUserId = ObjectUtils.getUserId();
            // A user id missing from the set, including when nothing is stored, leaves inWhitelist
            // false.
            inWhitelist = whiteSet.contains(providedUserId);

            ApptimizeLogger.debugLocal(logTag, decodedStrings[26] + inWhitelist + decodedStrings[16] + whiteSet);

            // forceEnabled is still false at this point, so the comparison that follows reduces to
            // whether the forced set contains the user id.
            Set<String> forcedUUIDList = readStringSet(decodedStrings[25]);

            // See if we should force enabled
            forceEnabled = forceEnabled != forcedUUIDList.contains(ObjectUtils.getUserId());

            // Ready starts out true only for users that are forced active
            ready = forceEnabled;
        }
        else
        {
            // Neither primary nor whitelist checking: uses the same defaults as the pre-M path,
            // but without logging.
            cacheFile = null;
            inWhitelist = false;
            cachedConfig = null;
            forceEnabled = false;
            ready = true;
        }
    }

    /**
     * Load cached config from disk
     *
     * @return Cache string or null
     */
    public String readCacheFile()
    {
        // Returns null both when the file is missing and when reading fails; the exception is only
        // logged.
        if (!cacheFile.exists())
        {
            return null;
        }

        String result = null;
        Scanner scanner = null;
        try {
            scanner = new Scanner(cacheFile, decodedStrings[37]);
            // With a delimiter set, next returns only the first token, so content is cut at the
            // first delimiter match; on an empty file next throws, which yields null.
            result = scanner.useDelimiter(decodedStrings[36]).next();
        } catch (Exception ex) {
            ApptimizeLogger.debugLocal(logTag, decodedStrings[35] + ObjectUtils.describe(ex));
        } finally {
            if (scanner != null) scanner.close();
        }
        return result;
    }

    /**
     * Adds the current user id to the stored set under a table key and writes the whole set back
     * as a JSON array; the cachedConfig marker is reported remotely first.
     */
    private void addUserToCache()
    {
        String userId = ObjectUtils.getUserId();
        ApptimizeLogger.warningRemote(logTag, decodedStrings[39] + cachedConfig);

        Set<String> whiteSet = readStringSet(decodedStrings[40]);
        whiteSet.add(userId);

        writeString(decodedStrings[38], new JSONArray(whiteSet).toString());
    }

    public void updateFromJson(JSONObject wrapperObject)
    {
        // Parsed before the try so that the finally block can still use it if writing the
        // whitelist throws.
        Set<String> forceEnabledUserIds = parseStringSet(wrapperObject, decodedStrings[2]);

        try
        {
            Set<String> whiteList = parseStringSet(wrapperObject, decodedStrings[1]);
            writeString(decodedStrings[0], new JSONArray(whiteList).toString());

        } finally {
            // if this user is in the force-enabled list, mark the store ready and force enabled
            String uuidString = ObjectUtils.getUserId();

            if (forceEnabledUserIds.contains(uuidString))
            {
                // reset records whether this call moved ready from false to true, so notifyReady
                // fires only on that change and runs outside the lock.
                boolean reset = false;
                synchronized (this) {
                    if (!ready) {
                        reset = true;
                    }
                    ready = true;
                    forceEnabled = true;
                }
                if (reset) ReadyNotifier.notifyReady();
            }
        }
    }

    /**
     * Cache file name, unique per user and process name.
     */
    private String getCacheFileName() {
        // Without a process name the file name is a table prefix plus the user id; otherwise the
        // process name sits between a different prefix and the id, giving one file per process and
        // user.
        if (processName.equals("")) {
            return decodedStrings[14] + ObjectUtils.getUserId();
        }
        else {
            String name = decodedStrings[15] + processName + "";
            name += ObjectUtils.getUserId();
            return name;
        }
    }

    /**
     * Follows the same process-name rule as the cache file name, with separate prefixes for the
     * primary and secondary keys.
     */
    private String getPrimaryCacheKey() {
        if (processName.equals("")) {
            return decodedStrings[3];
        }
        else {
            return decodedStrings[4] + processName;
        }
    }

    private String getConfigFileName() {
        return decodedStrings[28];
    }

    private String getSecondaryCacheKey() {
        if (processName.equals("")) {
            return decodedStrings[5];
        }
        else {
            return decodedStrings[6] + processName;
        }
    }

    /**
     * Determines whether this instance is ready.
     *
     * @return {@code true} if ready, {@code false} otherwise.
     */
    public synchronized boolean isReady()
    {
        return this.ready;
    }

    public String getCacheFilePath( Context context )
    {
        // Resolves the primary snapshot key through CacheFiles, so this path also changes with
        // processName.
        return CacheFiles.getFile(context, getPrimaryCacheKey()).getAbsolutePath();
    }

    public String getConfigFilePath(Context context)
    {
        // SdkConstants.online selects the external data directory; otherwise the file comes from
        // the CacheFiles location.
        File file = SdkConstants.online ? new File(AppUtils.getExternalDataDir(context), getConfigFileName())
                                        : CacheFiles.getFile(context, getConfigFileName());
        return file.getAbsolutePath();
    }

    public synchronized void setReady(boolean ready)
    {
        this.ready = ready;
    }

    public boolean logMessage(ApptimizeOptions.LogLevel level,String tag,String message)
    {
        // Nothing is logged until the store is ready; the caller gets false in that case.
        if(!isReady()) return false;

        // The line prefix is chosen in order: force-enabled, which includes the user id, then
        // primary, then the default; a non-null cachedConfig adds its marker after it.
        String line=decodedStrings[10];
        if(forceEnabled)
        {
            line = decodedStrings[11]+ObjectUtils.getUserId()+decodedStrings[12];
        }
        else
        if(isPrimary)
        {
            line = decodedStrings[13];
        }
        String prefix = "";
        if(cachedConfig!=null) {
            prefix = decodedStrings[9] + cachedConfig+"";
        }
        line = line + prefix + decodedStrings[8] + message;

        // A level that matches none of the five cases logs nothing but still returns true.
        switch (level)
        {
            case VERBOSE:
                ApptimizeLogger.verboseRemoteLocal(tag, line);
                break;
            case DEBUG:
                ApptimizeLogger.debugRemoteLocal(tag, line);
                break;
            case INFO:
                ApptimizeLogger.infoRemoteLocal(tag, line);
                break;
            case WARNING:
                ApptimizeLogger.warningRemoteLocal(tag, line);
                break;
            case ERROR:
                ApptimizeLogger.errorRemoteLocal(tag, line);
                break;
        }

        return true;
    }

    /**
     * Immediately writes the provided config JSON string to disk, synchronously.  Will
     * overwrite existing cache file, if present.
     *
     * @param configJson string representing config JSON data
     * @return {@code true} if written to disk successfully
     */
    public synchronized boolean writeCache(String configJson)
    {
        // The file is null whenever the constructor took a short path, so writes are refused
        // there.
        if (this.cacheFile == null) return false;
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(this.cacheFile);
                byte[] data = configJson.getBytes(decodedStrings[7]);

                outputStream.write(data, 0, data.length);
                outputStream.flush();

                return true;
            } catch (IOException e) {
                return false;
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    // A failure while closing returns from the finally block, which replaces an
                    // earlier true with false.
                    return false;
                }
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Immediately deletes the cache file from disk, synchronously.
     */
    public synchronized void deleteCache()
    {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            // Does nothing when no cache file was set up.
            if (this.cacheFile != null) this.cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Checks whether the user is neither whitelisted nor ready
     *
     * @return true if the user is not whitelisted and not ready
     */
    public synchronized boolean isEligible() {

        // Ready users, whether forced, set by setReady or on a short constructor path, are never
        // eligible.
        return (!inWhitelist && !ready);
    }

    /**
     * Loads a set of strings stored as a JSON array under the given key
     *
     * @return The stored set, empty if nothing is stored
     */
    private synchronized Set<String> readStringSet(String key)
    {
        // A stored value that isn't valid JSON is logged, and the strings added before the failure
        // are kept.
        Set<String> set = new HashSet<String>();
        String whiteListString = PreferencesStore.getInstance().getString(appContext, key, null);

        if (whiteListString != null) {
            try {
                JSONArray jsonArray = new JSONArray(whiteListString);
                for (int ii = 0; ii != jsonArray.length(); ++ii) {
                    set.add(jsonArray.getString(ii));
                }
            } catch (JSONException e) {
                ApptimizeLogger.errorThrowable(logTag, decodedStrings[31], e);
            }
        }

        return set;
    }

    private synchronized void writeString(String key, String uuidString)
    {
        PreferencesStore.getInstance().putString(appContext, key, uuidString);
    }

    private static Set<String> parseStringSet(JSONObject wrapperObject, String key)
    {
        Set<String> set = new HashSet<String>();

        // optJSONArray gives null when the key is missing or not an array, so the set stays empty
        // unless the flag below adds the current user.
        JSONArray uuidArray = wrapperObject.optJSONArray(key);
        if (uuidArray != null)
        {
            for (int ii = 0; ii != uuidArray.length(); ++ii)
            {
                try
                {
                    String idString = uuidArray.getString(ii);
                    set.add(idString);
                } catch (JSONException e) {
                    ApptimizeLogger.errorThrowable(logTag, decodedStrings[41], e);
                }
            }
        }

        // optBoolean gives false when the key is absent.
        if (wrapperObject.optBoolean(decodedStrings[42]))
        {
            set.add(ObjectUtils.getUserId());
        }

        return set;
    }


    public void flushPending(AppConfig configContext)
    {
        // The primary snapshot is reported once; clearing it stops later calls from repeating the
        // report.
        if ( primarySnapshot != null )
        {
            Map<String, String> data = new HashMap<String, String>();
            String value = primarySnapshot.getMessage();
            if ( value != null && value.length() > 0 )
                data.put(decodedStrings[30], value);
            configContext.getErrorReporter().report(ErrorCodes.SNAPSHOT_STATUS, data);
            primarySnapshot = null;
        }

        // A non-empty marker is reported with its value and ends the method, so the whitelist
        // report below is sent only when there is no marker.
        if ( cachedConfig != null  && cachedConfig.length()!=0){
            Map<String, String> data = new HashMap<String, String>();
            data.put(decodedStrings[29], cachedConfig);
            configContext.getErrorReporter().report(ErrorCodes.CONFIG_OVERRIDE, data);
            return;
        }
        if(inWhitelist){
            configContext.getErrorReporter().report(ErrorCodes.CONFIG_OVERRIDE);
        }

    }

    public static void clearStaleFiles(Context context,AppConfig configContext){
        // listFiles returns null when the directory is missing or can't be read, which the check
        // below handles.
        File[] files = CacheFiles.getDirectory(context).listFiles();

        if ( files != null && files.length > 0)
        {
            for(File file : files)
            {
                // Each file whose name starts with one of the three table prefixes is passed by
                // name as a snapshot key.
                if(file.getName().startsWith(decodedStrings[32])
                        || file.getName().startsWith(decodedStrings[34])
                        || file.getName().startsWith(decodedStrings[33])
                )
                {
                    // hand each file with a known cache prefix to the snapshot reader
                    CacheFiles.readPrimarySnapshot(context,configContext,file.getName());
                }
            }
        }
    }

    static {
        // All 43 entries are built and interned once at class load, before any constructor or
        // static method uses them.
        String[] strings = new String[43];
        for (int index = 0; index < strings.length; index++) {
            // string constants are stored XOR-masked
            char[] chars = "".toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ (pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 1 : 109 : 14 : 16 : 16));
            }
            strings[index] = new String(chars).intern();
        }
        decodedStrings = strings;
        // logTag is set after the table, from the class's simple name.
        logTag = StateStore.class.getSimpleName();
    }
}
