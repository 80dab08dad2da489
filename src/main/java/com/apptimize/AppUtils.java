/*
 * Gathers app, process and device facts and caches several of them in static fields for the life
 * of the process. Package queries go through getPackageInfo, whose countdown can make a call fail
 * on purpose, so its callers here catch RuntimeException along with NameNotFoundException and fall
 * back to a default. Version state, the signature verdict and the CPU ABI are each computed on
 * first request and then served from their fields. Preference keys, log texts and reflective names
 * are read from the strings table, which the static initializer fills by decoding before it builds
 * the fields that read it.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils
{
    /**
     * Simple class name, passed as the tag to each logger call in this class.
     */
    public static final String className;
    /**
     * Null until checkVersion runs; then true only when no version string was stored before.
     */
    private static Boolean newInstall;
    /**
     * Null until checkVersion runs; then true when the stored version string is missing or differs
     * from the installed one.
     */
    private static Boolean versionChanged;
    private static Thread thread;
    /**
     * Read by getRunningProcessIds; while it is null that method builds a new set on each call.
     */
    private static Set<Integer> processIds;
    /**
     * Parts that a certificate subject must all contain for verifySignature to accept it; filled
     * from strings[53], [54] and [55].
     */
    private static final Set<String> requiredSignatureParts;
    /**
     * Handler bound to the main looper, or null when there was no main looper at class load, in
     * which case runAsync uses the background executor.
     */
    private static Handler mainHandler;
    /**
     * Cached result of verifySignature, null until isSignatureValid first runs; written only
     * inside that synchronized method.
     */
    private static Boolean debuggable;
    /**
     * Cached ABI from getCpuAbi, null until the first call.
     */
    private static String cpuAbi;
    /**
     * Decoded texts, indexed by position: preference keys, log messages, JSON keys, ABI names and
     * prefixes, and reflective class, method and field names.
     */
    static final String[] strings;

    // Reads the stored key and, if none is stored yet, fills the reference through an edit of the store.
    public static String getStoredKey(final Context context, final AppConfig configContext) {
        // Works with the application context, so the lookup does not depend on which activity or
        // wrapper was passed in.
        final Context applicationContext = context.getApplicationContext();
        // The AtomicReference lets the edit callback hand a value back out; whatever it holds
        // after the edit is returned, and null if the callback leaves it unset.
        final AtomicReference<String> atomicReference = new AtomicReference<String>(null);
        final PreferencesStore store = PreferencesStore.getInstance();
        try {
            atomicReference.set(store.getString(applicationContext, AppUtils.strings[39], null));
            if (atomicReference.get() == null) {
                PreferencesStore.getInstance().edit(applicationContext, new KeyReferenceEdit(atomicReference));
            }
            return atomicReference.get();
        }
        catch (RuntimeException ex) {
            throw ex;
        }
    }

    public static boolean isNewInstall(final Context context, final AppConfig configContext) {
        try {
            // Both flags are set in one checkVersion pass, so whichever of the two is asked first
            // fills the other too; the results stay cached for the process lifetime.
            if (AppUtils.newInstall == null) {
                checkVersion(context, configContext);
            }
            return AppUtils.newInstall;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
    }

    public static boolean isVersionChanged(final Context context, final AppConfig configContext) {
        try {
            if (AppUtils.versionChanged == null) {
                checkVersion(context, configContext);
            }
            return AppUtils.versionChanged;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
    }

    // Compares the installed version with the stored one and stores the installed version when it differs.
    private static void checkVersion(final Context context, final AppConfig configContext) {
        // Both flags are reset to false first, so when the package lookup fails below they stay
        // false and non-null and the check is not repeated.
        AppUtils.newInstall = false;
        AppUtils.versionChanged = false;
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageInfo(context, 0);
        }
        catch (PackageManager.NameNotFoundException | RuntimeException exception) {
            ApptimizeLogger.errorThrowable(AppUtils.className, AppUtils.strings[21], exception);
            return;
        }
        // Version name and code joined by a space; for example name 2.1 with code 7 gives 2.1 7.
        final String currentVersionNumber = packageInfo.versionName + " " + packageInfo.versionCode;
        final String storedVersionNumber = PreferencesStore.getInstance().getString(context, AppUtils.strings[20], null);
        try {
            // Example: stored 2.0 6 against current 2.1 7 gives newInstall false and
            // versionChanged true; no stored value gives both true; equal values leave both false.
            AppUtils.newInstall = (storedVersionNumber == null);
            if (storedVersionNumber == null || !currentVersionNumber.equals(storedVersionNumber)) {
                AppUtils.versionChanged = true;
                PreferencesStore.getInstance().putString(context, AppUtils.strings[19], currentVersionNumber);
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
    }

    public static String getStoredInstallId(final Context context) {
        // Null when no install id has been stored.
        return PreferencesStore.getInstance().getString(context, AppUtils.strings[8], null);
    }

    public static void storeConfig(final Context context, final String installId) {
        // The write happens inside an edit callback that receives the id.
        PreferencesStore.getInstance().edit(context, new InstallIdEdit(installId));
    }

    public static boolean isOnMainThread() {
        try {
            // Threads without a looper get null from myLooper, so they count as off the main
            // thread.
            return Looper.getMainLooper() == Looper.myLooper();
        }
        catch (RuntimeException ex) {
            throw ex;
        }
    }

    public static boolean isAppFocused(final Context context) {
        // Null when no activity can be found, which reads as not focused.
        final Activity currentActivity = getCurrentActivity(context);
        try {
            try {
                return currentActivity != null && currentActivity.hasWindowFocus();
            }
            catch (RuntimeException ex) {
                throw ex;
            }
        }
        catch (RuntimeException ex2) {
            throw ex2;
        }
    }

    public static Activity getCurrentActivity(final Context context) {
        // flowFlag is read once; when it is non-zero the record loop below stops after its first
        // record.
        final int flowFlag = Apptimize.flowFlag;
        // Direct activity first, then one level of ContextWrapper; deeper wrapping falls through
        // to the reflective lookup.
        if (context instanceof Activity) {
            return (Activity)context;
        }
        if (context instanceof ContextWrapper) {
            final Context baseContext = ((ContextWrapper)context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity)baseContext;
            }
        }
        // The reflective lookup runs only while the hook service is active; otherwise no activity
        // is reported.
        if (!MethodHookRegistry.isServiceActive()) {
            return null;
        }
        // Reads the activity records through reflection and returns the first record whose boolean field is not set.
        try {
            final Class<?> forName = Class.forName(AppUtils.strings[35]);
            // A static no-argument method on the class from strings[35] yields the instance whose
            // map field is read next.
            final Object invoke = forName.getMethod(AppUtils.strings[37], new Class<?>[0]).invoke(null, new Object[0]);
            final Field declaredField = forName.getDeclaredField(AppUtils.strings[34]);
            declaredField.setAccessible(true);
            final Object value = declaredField.get(invoke);
            if (value == null) {
                return null;
            }
            // Map values come in the map's own order, so with several records the first one whose
            // flag is false wins.
            for (final Object record : ((Map<?, ?>)value).values()) {
                final Class<?> recordClass = record.getClass();
                final Field flagField = recordClass.getDeclaredField(AppUtils.strings[32]);
                flagField.setAccessible(true);
                if (!flagField.getBoolean(record)) {
                    final Field activityField = recordClass.getDeclaredField(AppUtils.strings[29]);
                    activityField.setAccessible(true);
                    // The cast can throw ClassCastException, which is caught below and turned into
                    // a null result.
                    return (Activity)activityField.get(record);
                }
                if (flowFlag != 0) {
                    break;
                }
            }
            return null;
        }
        catch (ClassNotFoundException ex3) {
            ApptimizeLogger.errorLocalThrowable(AppUtils.className, AppUtils.strings[36], ex3);
            return null;
        }
        catch (IllegalAccessException ex4) {
            ApptimizeLogger.errorLocalThrowable(AppUtils.className, AppUtils.strings[38], ex4);
            return null;
        }
        catch (InvocationTargetException ex5) {
            ApptimizeLogger.errorLocalThrowable(AppUtils.className, AppUtils.strings[28], ex5);
            return null;
        }
        catch (NoSuchFieldException ex6) {
            ApptimizeLogger.errorLocalThrowable(AppUtils.className, AppUtils.strings[30], ex6);
            return null;
        }
        catch (NoSuchMethodException ex7) {
            ApptimizeLogger.errorLocalThrowable(AppUtils.className, AppUtils.strings[31], ex7);
            return null;
        }
        catch (ClassCastException ex8) {
            ApptimizeLogger.errorLocalThrowable(AppUtils.className, AppUtils.strings[27], ex8);
            return null;
        }
        catch (NullPointerException ex9) {
            ApptimizeLogger.errorLocalThrowable(AppUtils.className, AppUtils.strings[33], ex9);
            return null;
        }
        catch (Exception ex) {
            ApptimizeLogger.errorLocalThrowable(AppUtils.className, AppUtils.strings[26], ex);
            return null;
        }
        finally {
            // Runs on each exit from the reflective try block, including its early returns and
            // caught failures.
            MethodHookRegistry.flush();
        }
    }

    /**
     * Synchronized so that callers arriving together all see one computed verdict; a false result
     * is cached the same way as true.
     */
    public static synchronized boolean isSignatureValid(final Context context, final AppConfig configContext) {
        try {
            if (AppUtils.debuggable == null) {
                AppUtils.debuggable = verifySignature(context, configContext);
            }
            return AppUtils.debuggable;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
    }

    private static boolean verifySignature(final Context context, final AppConfig configContext) {
        final int flowFlag = Apptimize.flowFlag;
        // FLAG_DEBUGGABLE (0x2) on the app means debug builds pass without any certificate check.
        if ((context.getApplicationInfo().flags & 0x2) != 0x0) {
            return true;
        }
        PackageInfo packageInfo = null;
        try {
            // 64 is GET_SIGNATURES, so the returned info carries the signing certificates.
            packageInfo = getPackageInfo(context, 64);
        }
        catch (PackageManager.NameNotFoundException | RuntimeException exception) {
            // A lookup failure is logged remotely and counts as not valid, as does a factory
            // failure below.
            ApptimizeLogger.warningRemoteThrowable(AppUtils.className, AppUtils.strings[24], exception);
            return false;
        }
        CertificateFactory instance;
        try {
            instance = CertificateFactory.getInstance(AppUtils.strings[22]);
        }
        catch (CertificateException ex) {
            ApptimizeLogger.warningRemoteThrowable(AppUtils.className, AppUtils.strings[25], ex);
            return false;
        }
        // A certificate is accepted when the pieces of its subject name contain all required parts.
        for (final Signature signature : packageInfo.signatures) {
            try {
                final X509Certificate x509Certificate = (X509Certificate)instance.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                if (new HashSet<String>(Arrays.asList(x509Certificate.getSubjectX500Principal().getName().split(""))).containsAll(AppUtils.requiredSignatureParts)) {
                    return true;
                }
                // Reports the rejected certificate's details only when the package info marks the
                // app debuggable and a config was given.
                if ((packageInfo.applicationInfo.flags & 0x2) != 0x0 && configContext != null) {
                    configContext.getErrorReporter().report(ErrorCodes.UNRECOGNIZED_CERTIFICATE, new IssuerMap(x509Certificate));
                }
            }
            catch (CertificateException ex2) {
                // A certificate that cannot be parsed is logged and the loop moves on to the next
                // signature.
                ApptimizeLogger.warningThrowable(AppUtils.className, AppUtils.strings[23], (Throwable)ex2);
            }
            if (flowFlag != 0) {
                break;
            }
        }
        // Reached when no certificate was accepted, which counts as not valid.
        return false;
    }

    public static String getDeviceName(final ApptimizeOptions apptimizeOptions, final String s) {
        try {
            // An explicit name from the options wins.
            if (apptimizeOptions.getDeviceName() != null) {
                return apptimizeOptions.getDeviceName();
            }
            // Otherwise the model plus the first six characters of s, so s must be at least six
            // long; for example model Pixel 7 and s a1b2c3d4 give Pixel 7 a1b2c3.
            return Build.MODEL + " " + s.substring(0, 6);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
    }

    public static JSONObject buildDeviceInfo(final Context context, final boolean b) throws JSONException {
        // Keys and two of the values come from the strings table; the flag b is stored as given
        // and the version name falls back through getAppVersionName.
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put(AppUtils.strings[13], AppUtils.strings[15]);
        jsonObject.put(AppUtils.strings[16], AppUtils.strings[12]);
        jsonObject.put(AppUtils.strings[14], Build.VERSION.RELEASE);
        jsonObject.put(AppUtils.strings[18], b);
        jsonObject.put(AppUtils.strings[17], getAppVersionName(context));
        return jsonObject;
    }

    public static String getCpuAbi() {
        try {
            // Cached after the first call, since Build values stay fixed while the process runs.
            if (AppUtils.cpuAbi != null) {
                return AppUtils.cpuAbi;
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        // Below API 21 only the single CPU_ABI exists; from 21 on, the first entry of
        // SUPPORTED_ABIS is the device's preferred ABI.
        if (Build.VERSION.SDK_INT < 21) {
            AppUtils.cpuAbi = Build.CPU_ABI;
            if (Apptimize.flowFlag == 0) {
                return AppUtils.cpuAbi;
            }
        }
        AppUtils.cpuAbi = Build.SUPPORTED_ABIS[0];
        return AppUtils.cpuAbi;
    }

    public static boolean isArmOnly() {
        final String cpuAbi = getCpuAbi();
        try {
            // An ABI counts as ARM-only when it has the prefix in strings[52], is not the one in
            // strings[51], and isX86 does not also match.
            if (!cpuAbi.startsWith(AppUtils.strings[52])) {
                return false;
            }
            if (cpuAbi.equals(AppUtils.strings[51])) {
                return false;
            }
            if (isX86()) {
                return false;
            }
            return true;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
    }

    public static boolean isX86() {
        final String cpuAbi = getCpuAbi();
        try {
            // True when the ABI equals strings[50] or starts with strings[49].
            if (!cpuAbi.equals(AppUtils.strings[50])) {
                try {
                    if (!cpuAbi.startsWith(AppUtils.strings[49])) {
                        return false;
                    }
                }
                catch (RuntimeException ex) {
                    throw ex;
                }
            }
            return true;
        }
        catch (RuntimeException ex2) {
            throw ex2;
        }
    }

    public static boolean is64BitAbi() {
        // Suffix test of the cached ABI against strings[3].
        return getCpuAbi().endsWith(AppUtils.strings[3]);
    }

    public static boolean isDefaultAbi() {
        return getCpuAbi().equals(AppUtils.strings[40]);
    }

    // Runs the task directly on the main thread, otherwise on a new thread and waits for it.
    public static void runBlocking(final Context context, final ClipData clipData, final String label) {
        // The task captures the context, clip data and label; the label is also passed to the
        // worker thread and used in the interrupt log.
        final Runnable runnable = new ClipboardTask(context, clipData, label);
        if (isOnMainThread()) {
            // On the main thread the task runs inline, so the main thread never waits on a second
            // thread here.
            runnable.run();
            if (Apptimize.flowFlag == 0) {
                return;
            }
        }
        final Thread thread = new TaskThread(runnable, label);
        thread.start();
        try {
            // join blocks the caller until the task finishes.
            thread.join();
        }
        catch (InterruptedException ex2) {
            ApptimizeLogger.infoRemote(AppUtils.className, AppUtils.strings[44] + label + AppUtils.strings[43]);
            // Restores the interrupt flag so the caller can still see it; the worker thread is not
            // stopped and may keep running.
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isMainProcess(final Context context) {
        try {
            // Compares the app's default process name with the name found for this pid; an empty
            // name from getCurrentProcessName gives no match with a non-empty process name.
            return getPackageInfo(context, 0).applicationInfo.processName.equals(getCurrentProcessName(context));
        }
        catch (PackageManager.NameNotFoundException | RuntimeException ex3) {
            // A lookup failure is treated as not the main process.
            ApptimizeLogger.errorRemote(AppUtils.className, AppUtils.strings[7]);
            return false;
        }
    }

    public static boolean hasActivitiesInOtherProcess(final Context context) {
        final int flowFlag = Apptimize.flowFlag;
        try {
            // 1 is GET_ACTIVITIES; a null activities array is treated as no activities.
            final PackageInfo packageInfo = getPackageInfo(context, 1);
            for (final ActivityInfo activityInfo : packageInfo.activities != null ? packageInfo.activities : new ActivityInfo[0]) {
                // Any activity whose process differs from the app's default process answers true.
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
                if (flowFlag != 0) {
                    break;
                }
            }
            return false;
        }
        catch (PackageManager.NameNotFoundException | RuntimeException ex3) {
            ApptimizeLogger.errorRemote(AppUtils.className, AppUtils.strings[6]);
            // On failure true is returned, so callers act as if other processes exist.
            return true;
        }
    }

    public static boolean hasComponentsInOtherProcess(final Context context) {
        final int flowFlag = Apptimize.flowFlag;
        // Activities are checked with their own lookup first; the lookup below asks for the other
        // three component kinds.
        if (hasActivitiesInOtherProcess(context)) {
            return true;
        }
        try {
            // 14 combines GET_RECEIVERS (2), GET_SERVICES (4) and GET_PROVIDERS (8).
            final PackageInfo packageInfo = getPackageInfo(context, 14);
            // Receivers are described by ActivityInfo, so the same process check as for activities
            // applies.
            for (final ActivityInfo activityInfo : packageInfo.receivers != null ? packageInfo.receivers : new ActivityInfo[0]) {
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
                if (flowFlag != 0) {
                    break;
                }
            }
            final ServiceInfo[] services = packageInfo.services != null ? packageInfo.services : new ServiceInfo[0];
            final int length = services.length;
            int n = 0;
            while (n < length) {
                if (!services[n].processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
                ++n;
                if (flowFlag != 0) {
                    break;
                }
            }
            final ProviderInfo[] providers = packageInfo.providers != null ? packageInfo.providers : new ProviderInfo[0];
            final int length2 = providers.length;
            int n2 = 0;
            while (n2 < length2) {
                if (!providers[n2].processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
                ++n2;
                if (flowFlag != 0) {
                    return false;
                }
            }
            return false;
        }
        catch (PackageManager.NameNotFoundException | RuntimeException ex5) {
            ApptimizeLogger.errorRemote(AppUtils.className, AppUtils.strings[46]);
            // As for activities, a failure returns true.
            return true;
        }
    }

    public static String getCurrentProcessName(final Context context) {
        final int flowFlag = Apptimize.flowFlag;
        final ActivityManager manager = (ActivityManager)context.getSystemService(AppUtils.strings[11]); // null when the service name finds nothing
        // getRunningAppProcesses can itself return null; a missing manager or list both end in the
        // empty-string result below.
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager == null ? null : manager.getRunningAppProcesses();
        try {
            if (runningAppProcesses == null) {
                ApptimizeLogger.warningRemote(AppUtils.className, AppUtils.strings[10]);
                return "";
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            try {
                // Matches the entry whose pid is this process.
                if (runningAppProcessInfo.pid == android.os.Process.myPid()) {
                    return runningAppProcessInfo.processName;
                }
            }
            catch (RuntimeException ex2) {
                throw ex2;
            }
            if (flowFlag != 0) {
                break;
            }
        }
        // An empty string means the name is unknown; callers comparing names then get no match.
        ApptimizeLogger.warningRemote(AppUtils.className, AppUtils.strings[9]);
        return "";
    }

    public static String getServiceProcessName(final Context context, final String serviceName) {
        final int flowFlag = Apptimize.flowFlag;
        try {
            // 4 is GET_SERVICES.
            final PackageInfo packageInfo = getPackageInfo(context, 4);
            if (packageInfo != null && packageInfo.services != null) {
                final ServiceInfo[] services = packageInfo.services;
                for (int length = services.length, i = 0; i < length; ++i) {
                    final ServiceInfo serviceInfo = services[i];
                    // serviceName must match the name as recorded in the package info, which is
                    // the fully qualified class name.
                    if (serviceInfo.name != null && serviceInfo.name.equals(serviceName)) {
                        return serviceInfo.processName;
                    }
                    if (flowFlag != 0) {
                        break;
                    }
                }
            }
            // A missing service logs a warning and returns an empty string, the same result as a
            // failed lookup.
            ApptimizeLogger.warningRemote(AppUtils.className, AppUtils.strings[2] + serviceName + AppUtils.strings[1]);
            return "";
        }
        catch (PackageManager.NameNotFoundException | RuntimeException ex3) {
            ApptimizeLogger.errorRemote(AppUtils.className, AppUtils.strings[0]);
            return "";
        }
    }

    public static String getAppVersionName(final Context context) {
        try {
            return getPackageInfo(context, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException | RuntimeException exception) {
            ApptimizeLogger.errorThrowable(AppUtils.className, AppUtils.strings[41], exception);
            // Fallback text from the table when the version cannot be read.
            return AppUtils.strings[42];
        }
    }

    public static String getDeviceDescription() {
        String s = Build.MANUFACTURER;
        // Only the first letter is raised; for example manufacturer samsung and model SM-G991B
        // give Samsung SM-G991B.
        if (Character.isLowerCase(s.charAt(0))) {
            s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }
        return s + " " + Build.MODEL;
    }

    public static boolean isNullOrEmpty(final List<?> list) {
        try {
            try {
                // Null and empty both count as empty.
                return list == null || list.isEmpty();
            }
            catch (RuntimeException ex) {
                throw ex;
            }
        }
        catch (RuntimeException ex2) {
            throw ex2;
        }
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(final Activity activity) {
        try {
            try {
                // A null activity is not enabled; otherwise the annotation is looked up on the
                // activity's runtime class.
                return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
            }
            catch (RuntimeException ex) {
                throw ex;
            }
        }
        catch (RuntimeException ex2) {
            throw ex2;
        }
    }

    // Posts the task to the main thread, or submits it to the background executor when there is no main looper.
    public static void runAsync(final AsyncTask asyncTask) {
        final AsyncTaskRunner runner = new AsyncTaskRunner(asyncTask);
        try {
            // With a main handler the task is queued on the main thread and this call returns
            // without waiting.
            if (AppUtils.mainHandler != null) {
                AppUtils.mainHandler.post(runner);
                if (Apptimize.flowFlag == 0) {
                    return;
                }
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        // Reached when no main looper existed at class load.
        TaskExecutors.background.submit(runner);
    }

    public static File getExternalDataDir(final Context context) {
        // Disk writes are allowed for this thread only around mkdirs; the previous policy is put
        // back in finally even if the call throws.
        final StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
        try {
            // getExternalFilesDir returns null when external storage is unavailable, and a null
            // parent makes the File relative to the working directory.
            final File file = new File(context.getExternalFilesDir(null), AppUtils.strings[45]);
            // The mkdirs result is ignored; an existing directory is returned as is.
            file.mkdirs();
            return file;
        }
        finally {
            StrictMode.setThreadPolicy(allowThreadDiskWrites);
        }
    }

    // Uses the thread id as stats tag, shifted out of the range -256..-1.
    public static void setTrafficStatsTag() {
        final int flowFlag = Apptimize.flowFlag;
        // Thread ids are longs; the cast keeps only the low 32 bits.
        int id = (int)Thread.currentThread().getId();
        do {
            // Ids in -256..-1 are raised by 100 until they leave that range: -200 becomes -100 and
            // then 0, while 42 stays 42.
            if (id < -256 || id > -1) {
                break;
            }
            id += 100;
        } while (flowFlag == 0);
        TrafficStats.setThreadStatsTag(id);
    }

    public static String joinStrings(final Collection<String> collection, final String separator) {
        final int flowFlag = Apptimize.flowFlag;
        final StringBuilder sb = new StringBuilder();
        // The separator goes only between elements: a, b and c with a comma give a,b,c; an empty
        // collection gives an empty string.
        final Iterator<String> iterator = collection.iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next());
            if (!iterator.hasNext()) {
                continue;
            }
            sb.append(separator);
            if (flowFlag != 0) {
                break;
            }
        }
        return sb.toString();
    }

    public static Date toDate(final Long time) {
        // time is passed straight to TimestampDate.
        return new TimestampDate(time);
    }

    // Fails with a RuntimeException once the countdown reaches zero, otherwise reads the package info.
    public static PackageInfo getPackageInfo(final Context context, int flags) throws PackageManager.NameNotFoundException {
        try {
            // retryCount counts down once per call while positive, and the call that brings it to
            // zero throws instead of querying. With 3, the first two calls succeed and the third
            // throws; later calls see zero and query normally.
            if (SdkConstants.retryCount > 0 && --SdkConstants.retryCount == 0) {
                ApptimizeLogger.debugLocal(AppUtils.className, AppUtils.strings[5]);
                // Each caller in this class catches RuntimeException with NameNotFoundException,
                // so this lands on its failure path.
                throw new RuntimeException(AppUtils.strings[4]);
            }
            // Always queries this app's own package, with the flags passed by the caller.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        }
        catch (RuntimeException ex2) {
            throw ex2;
        }
    }

    public static Set<Integer> getRunningProcessIds(final Context context) {
        final int flowFlag = Apptimize.flowFlag;
        try {
            // A set already held in processIds is returned as is.
            if (AppUtils.processIds != null) {
                return AppUtils.processIds;
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        // A new set of pids, left empty when the process list is unavailable.
        final HashSet<Integer> set = new HashSet<Integer>();
        final ActivityManager manager = (ActivityManager)context.getSystemService(AppUtils.strings[48]); // null when the service name finds nothing
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager == null ? null : manager.getRunningAppProcesses();
        try {
            if (runningAppProcesses == null) {
                ApptimizeLogger.warning(AppUtils.className, AppUtils.strings[47]);
                return set;
            }
        }
        catch (RuntimeException ex2) {
            throw ex2;
        }
        final Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningAppProcesses.iterator();
        while (iterator.hasNext()) {
            // Only the pids are kept; process names are dropped.
            set.add(iterator.next().pid);
            if (flowFlag != 0) {
                break;
            }
        }
        return set;
    }

    // XOR-decodes a masked string.
    private static String decode(final String encoded) {
        // Works on a copy of the characters, so the input string is left untouched.
        final char[] chars = encoded.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            final int key;
            // The key cycles every five positions: indices 0 and 5 use 98, 1 and 6 use 15, and so
            // on.
            switch (index % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 11;
                    break;
            }
            // XOR with the same key restores a character, so one key cycle both masks and unmasks.
            chars[index] = (char)(chars[index] ^ key);
            index++;
        } while (index < chars.length);
        // Interned, so equal decoded texts share one instance.
        return new String(chars).intern();
    }

    static {
        // 56 entries, read by index 0 to 55 through the strings table.
        final String[] encoded = new String[] {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        // decoded has the same length, so indices match the encoded entries one to one.
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        // strings must be set before requiredSignatureParts below reads entries 53 to 55.
        strings = decoded;
        className = AppUtils.class.getSimpleName();
        newInstall = null;
        versionChanged = null;
        thread = null;
        processIds = null;
        // A fixed set of three required parts, built once at class load.
        requiredSignatureParts = new HashSet<String>(Arrays.asList(new String[] { AppUtils.strings[54], AppUtils.strings[53], AppUtils.strings[55] }));
        // Null on runtimes without a main looper, which sends runAsync to the background executor.
        mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
        debuggable = null;
        cpuAbi = null;
    }
}
