/*
 * Holds process-wide SDK state as public static fields, along with a loader for a public key. When
 * the class loads, it decodes four message strings. If BuildMode.isRelease() is true, it then
 * resets most flags to false and the three identifiers to null. Fields outside that list, such as
 * paused, online, retryCount and rolloutState, keep their declared starting values. loadPublicKey
 * builds an X.509 public key using the algorithm named by the fourth string, and it logs failures
 * rather than throwing them.
 */
package com.apptimize;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SdkConstants {
    public static final String TAG = SdkConstants.class.getSimpleName();
    /**
     * Other classes read and write these fields directly. None of them is volatile or guarded
     * here, so any ordering between threads has to come from the callers.
     */
    public static boolean loggingEnabled = false;
    public static boolean enabled = false;
    public static boolean paused = false;
    public static boolean foregroundOnly = false;
    public static long lastUpdateTime = 0;
    public static RolloutState rolloutState = RolloutState.DEFAULT;
    public static boolean sdkStarted = false;
    public static boolean sampling = false;
    public static boolean optedOut = false;
    public static boolean upgraded = false;
    public static boolean online = true;
    public static boolean trackingEnabled = false;
    public static int retryCount = 0;
    public static boolean hasFetched = false;
    public static boolean pendingUpdate = false;
    public static boolean sticky = false;
    public static boolean debugMode = false;
    public static boolean verbose = false;
    public static boolean throttled = false;
    public static boolean describeViewStrings = false;
    public static boolean traceMethodCalls = false;
    public static boolean forced = false;
    public static String sessionToken = null;
    public static String deviceId = null;
    public static String appKey = null;
    /**
     * dirty and deferred have no initializer, so they start false by the language default;
     * publicKey starts null.
     */
    public static boolean dirty;
    public static boolean deferred;
    public static PublicKey publicKey;
    private static final String[] strings;

    static {
        strings = new String[]{decode(""), decode(""), decode(""), decode("")};
        // This branch runs once, at class initialization, after the field initializers. It only
        // affects state set before any other code can reach the class.
        if (BuildMode.isRelease()) {
            loggingEnabled = false;
            enabled = false;
            sampling = false;
            optedOut = false;
            upgraded = false;
            pendingUpdate = false;
            sticky = false;
            debugMode = false;
            verbose = false;
            throttled = false;
            forced = false;
            sessionToken = null;
            deviceId = null;
            appKey = null;
            dirty = false;
            deferred = false;
        }
    }

    public static void loadPublicKey() {
        try {
            ApptimizeLogger.info(TAG, strings[1]);
            // publicKey is assigned only when generatePublic returns. On either caught exception
            // it keeps its earlier value, which is null if it was never set.
            publicKey = KeyFactory.getInstance(strings[3]).generatePublic(new X509EncodedKeySpec(new byte[0]));
        } catch (InvalidKeySpecException ikse) {
            // Each failure logs its own message together with the throwable, and no exception
            // reaches the caller.
            ApptimizeLogger.errorThrowable(TAG, strings[2], ikse);
        } catch (NoSuchAlgorithmException nsae) {
            ApptimizeLogger.errorThrowable(TAG, strings[0], nsae);
        }
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key index cycles every five characters; for example, index 11 gives 11 % 5 = 1
            // and key 22.
            switch (index % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
