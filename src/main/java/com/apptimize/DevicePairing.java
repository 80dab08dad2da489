/*
 * Tracks whether this device is paired for developer use, and drives pairing through a short-lived
 * code kept in preferences. The main constructor decides whether pairing is enabled, and may mark
 * the device paired at once. Otherwise it calls requestPairing, which reloads an unexpired code
 * and submits a PairingTask to the background executor. waitForPairing blocks on that task and
 * turns a set pairingRequested flag into a persisted paired state. notifyListener pushes the
 * combined paired-and-enabled state to a SyncController. State lives in atomics because the
 * background task and caller threads touch it together.
 */
package com.apptimize;

import android.content.Context;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class DevicePairing {

    private final boolean devicePairingEnabled;
    /**
     * Read by waitForPairing once the pending task has finished. When it is true, the device
     * becomes paired and a marker is stored.
     */
    final AtomicBoolean pairingRequested = new AtomicBoolean(false);
    final AtomicBoolean devicePaired = new AtomicBoolean(false);
    final String appKey;
    final String appSecret;
    final String clientId;
    final Context context;
    /**
     * Keeps at most one pairing task in flight. requestPairing submits only when this is null or
     * done, and waitForPairing clears it.
     */
    private final AtomicReference<Future<?>> pendingFuture = new AtomicReference<>(null);
    /**
     * The current unexpired pairing code, or null. isPaired counts a non-null token as paired even
     * before confirmation.
     */
    final AtomicReference<String> token = new AtomicReference<>(null);
    final SdkConfig config;
    private final AtomicReference<SyncController> listener = new AtomicReference<>(null);
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    public static final String tag = DevicePairing.class.getSimpleName();

    // undoes the XOR masking of the string table
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 45;
                    break;
                case 1:
                    mask = 67;
                    break;
                case 2:
                    mask = 45;
                    break;
                case 3:
                    mask = 82;
                    break;
                default:
                    mask = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public DevicePairing(Context context, AppConfig configContext, String clientId, String appSecret, String appKey, SdkConfig config, ApptimizeOptions options, Properties props) {
        boolean flag = FlowFlags.flag;
        this.config = config;
        this.appKey = appKey;
        this.context = context;
        this.appSecret = appSecret;
        this.clientId = clientId;
        
        // A property override, when present, wins over the options. Null means no override was
        // given.
        Boolean fromContext = PropertyOverrides.devicePairingEnabled(props);
        if (fromContext != null) {
            this.devicePairingEnabled = fromContext;
        } else {
            this.devicePairingEnabled = options.isDevicePairingEnabled();
        }
        if (this.devicePairingEnabled) {
            // A valid signature with developer mode disabled ends construction with pairing
            // enabled but devicePaired still false, and no task started.
            if (AppUtils.isSignatureValid(this.context, configContext) && options.isDeveloperModeDisabled()) {
                return;
            }
            // Forcing by property, or a valid signature while developer mode stays enabled, pairs
            // the device without any code exchange.
            if (PropertyOverrides.pairingForced(props) || AppUtils.isSignatureValid(this.context, configContext)) {
                this.devicePaired.set(true);
                return;
            }

            // Either stored preference flag counts as an earlier pairing.
            if (PreferencesStore.getInstance().getBoolean(this.context, strings[12], false) || PreferencesStore.getInstance().getBoolean(this.context, strings[13], false)) {
                this.devicePaired.set(true);
                return;
            }

            // No shortcut applied, so this tries to start a pairing task from a stored code.
            requestPairing();
            if (flag) {
                FlowCounter.count = 1 + FlowCounter.count;
            }
        }
    }

    /**
     * Takes the paired and enabled states directly and skips every check and task that the other
     * constructor performs.
     */
    public DevicePairing(Context context, AppConfig configContext, String clientId, String appSecret, String appKey, SdkConfig config,
                         boolean devicePaired, boolean devicePairingEnabled) {
        this.config = config;
        this.appKey = appKey;
        this.context = context;
        this.appSecret = appSecret;
        this.clientId = clientId;
        this.devicePaired.set(devicePaired);
        this.devicePairingEnabled = devicePairingEnabled;
    }

    private void requestPairing() {
        // The token is reloaded on every call, so an expired or missing code leaves it null and
        // blocks the submit below.
        token.set(loadCode(context));
        Future<?> future = pendingFuture.get();
        // Skips when already paired, when there is no code or app key, or when an earlier task is
        // still running.
        if (this.devicePaired.get() || token.get() == null || appKey == null || !(future == null || future.isDone())) {
            return;
        }
        pendingFuture.set(TaskExecutors.background.submit(new PairingTask(this)));
    }

    public boolean isPaired() {
        // True as soon as a valid code is held, even if pairing was never confirmed.
        return devicePaired.get() || token.get() != null;
    }

    public boolean waitForPairing() {
        Future<?> future = pendingFuture.get();
        if (future != null) {
            try {
                // Blocks the calling thread until the background pairing task ends.
                future.get();
            } catch (InterruptedException e) {
                ApptimizeLogger.errorThrowable(tag, strings[8], e);
                // Restores the interrupt flag and returns early, leaving the future set so a later
                // call can wait again.
                Thread.currentThread().interrupt();
                return devicePaired.get();
            } catch (ExecutionException e) {
                // A failed task is only logged. Control falls through, so the future is still
                // cleared and pairingRequested still checked.
                ApptimizeLogger.errorThrowable(tag, strings[9], e);
            }
            // Clearing the future lets the next requestPairing submit a new task.
            pendingFuture.set(null);

            if (pairingRequested.get()) {
                devicePaired.set(true);
                // Set a marker so we are always paired
                markPaired(context);
                if (!FlowFlags.flag) {
                    return devicePaired.get();
                }
            }
            // Logs the current token, which may be null.
            ApptimizeLogger.error(tag, strings[10] + token.get());
        }
        return devicePaired.get();
    }

    public boolean isDevicePairingEnabled() {
        return devicePairingEnabled;
    }

    /**
     * Static, so it can be called without an instance. It persists a boolean flag in preferences
     * and logs a debug line.
     */
    public static void markPaired(Context context) {
        PreferencesStore.getInstance().putBoolean(context, strings[6], true);
        ApptimizeLogger.debug(tag, strings[7]);

    }

    public void attachCallback(ListenerFactory lf) {
        // Does nothing without a factory or when pairing is disabled.
        if (lf == null || !devicePairingEnabled) {
            return;
        }

        // Only an unpaired device gets the lifecycle tracker and a PairingListener.
        if (!devicePaired.get()) {
            new LifecycleTracker(context).attach(lf);
            lf.create(new PairingListener(this, null));
        }
    }

    public void setListener(SyncController controller) {
        listener.set(controller);
    }

    final void notifyListener() {
        if (listener.get() != null) {
            // Sync is enabled only when the device is paired and pairing is enabled. For example,
            // a paired device with pairing disabled gets false.
            listener.get().setEnabled(devicePaired.get() && devicePairingEnabled);
        }
    }

    public static String generateCode(Context context) {
        // 3,600,000 ms is one hour, so the code expires 60 minutes after creation.
        Date expiration = new Date(new Date().getTime() + 3600000L);
        SecureRandom random = new SecureRandom();
        // nextInt(65535) yields 0 to 65534, so each of the two formatted numbers stays below
        // 65535.
        String code = String.format(strings[3], Integer.valueOf(random.nextInt(65535)), Integer.valueOf(random.nextInt(65535)));
        PreferencesStore.getInstance().putString(context, strings[1], code);
        PreferencesStore.getInstance().putDate(context, strings[0], expiration);
        // Resets a stored boolean to false alongside the new code.
        PreferencesStore.getInstance().putBoolean(context, strings[2], false);
        return code;
    }

    public static String loadCode(Context context) {
        String code = PreferencesStore.getInstance().getString(context, strings[4], null);
        Date expiration = PreferencesStore.getInstance().getDate(context, strings[5], (Date) null);
        // Returns null when the code or its expiration is missing, or when the expiration is
        // already in the past, even by one second.
        if (code == null || expiration == null || expiration.before(new Date())) {
            return null;
        }
        return code;
    }

    /**
     * Extends only a still-valid code, pushing its expiration to one hour from now and returning
     * the same code. An expired code stays expired and yields null.
     */
    public static String renewCode(Context context) {
        String code = loadCode(context);
        if (code == null) {
            return null;
        }
        Date expiration = new Date(new Date().getTime() + 3600000L);
        PreferencesStore.getInstance().putDate(context, strings[11], expiration);
        return code;
    }

    /**
     * Re-runs requestPairing, so a code stored after construction can still start a task.
     */
    final void refresh() {
        requestPairing();
    }
}
