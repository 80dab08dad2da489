/*
 * Decides which rollout state this install falls in and keeps it in static fields read by the
 * query methods. init first loads a remote state, either from SdkConstants or from a number cached
 * in a file, then chooses among forced conditions, the remote state, the passed state and hash
 * buckets derived from the install id. An UNSET result after those rules becomes DEFAULT. The
 * queries report the outcome of the most recent init call.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class RolloutManager
{
    private static final String logTag;
    private static final String[] strings;
    /**
     * Starts as UNSET, so before init the query methods report UNSET and all three boolean checks
     * are false.
     */
    private static RolloutState currentState = RolloutState.UNSET;
    /**
     * Set by loadState; UNSET means no remote value was found.
     */
    private static RolloutState remoteState = RolloutState.UNSET;

    public static void init(Context context, RolloutState rolloutState, String installId, RolloutConditions conditions)
    {
        // Assigned before the id is parsed, so an invalid installId leaves currentState at the
        // passed state, which may be UNSET because the DEFAULT fallback below is skipped.
        currentState = rolloutState;
        // Must run before the branches below, all of which read remoteState.
        loadState(context);
        UUID uuid;
        try {
            uuid = UUID.fromString(installId);
        } catch (Exception e) {
            // Returns without logging and without applying the DEFAULT fallback.
            return;
        }
        // Under forced conditions the remote state wins, then eligibility gives ACTIVE with no
        // bucket test, otherwise the passed state is kept.
        if (conditions.isForced()) {
            if (remoteState != RolloutState.UNSET) {
                RolloutManager.currentState = RolloutManager.remoteState;
            }
            else if (conditions.isEligible()) {
                RolloutManager.currentState = RolloutState.ACTIVE;
            }
            else {
                RolloutManager.currentState = rolloutState;
            }
        }
        else if (remoteState != RolloutState.UNSET) {
            RolloutManager.currentState = RolloutManager.remoteState;
        }
        else if (rolloutState != RolloutState.UNSET) {
            RolloutManager.currentState = rolloutState;
        }
        else if (conditions.isEligible()) {
            RolloutState resolved;
            // Example: if the id maps to 0.3 and ACTIVE's fraction is 0.5, the result is ACTIVE,
            // and that same 0.3 becomes ENABLED only if ENABLED's fraction is above 0.3.
            if (isInBucket(uuid, RolloutState.ACTIVE)) {
                resolved = RolloutState.ACTIVE;
            }
            else {
                resolved = RolloutState.INACTIVE;
            }
            RolloutManager.currentState = resolved;
            if (currentState == RolloutState.ACTIVE) {
                if (isInBucket(uuid, RolloutState.ENABLED)) {
                    RolloutManager.currentState = RolloutState.ENABLED;
                }
            }
        }
        else if (isInBucket(uuid, RolloutState.LIMITED)) {
            RolloutManager.currentState = RolloutState.LIMITED;
        }
        else if (isInBucket(uuid, RolloutState.ENABLED)) {
            RolloutManager.currentState = RolloutState.ENABLED;
        }
        if (RolloutManager.currentState == RolloutState.UNSET) {
            RolloutManager.currentState = RolloutState.DEFAULT;
        }
        ApptimizeLogger.debugLocal(RolloutManager.logTag, strings[5] + RolloutManager.currentState.getValue());
    }

    public static int getStateValue() {
        return currentState.getValue();
    }

    public static boolean isActive() {
        // ENABLED also counts as active, so isActive is true for both states while isEnabled is
        // true only for ENABLED.
        return (currentState == RolloutState.ACTIVE || currentState == RolloutState.ENABLED);
    }

    public static boolean isLimited() {
        return (currentState == RolloutState.LIMITED);
    }

    public static boolean isEnabled() {
        return currentState == RolloutState.ENABLED;
    }

    // A remote state always matches; otherwise the UUID's low bits map to a fraction in [0, 1]
    private static boolean isInBucket(UUID uuid, RolloutState rolloutState) {
        // The mask keeps the low 28 bits, 0 to 268435455, and dividing by 268435455 maps them onto
        // [0, 1]; e.g. 0x8000000 gives about 0.5, which falls inside a fraction of 0.6 but not
        // 0.4.
        return remoteState == rolloutState || ((uuid.getLeastSignificantBits() & 0xfffffffL) / 2.68435455E8) < rolloutState.getFraction();
    }

    private static void loadState(Context context) {
        // A non-UNSET SdkConstants value takes priority, and the file is then not read.
        if (SdkConstants.rolloutState != RolloutState.UNSET) {
            RolloutManager.remoteState = SdkConstants.rolloutState;
            ApptimizeLogger.debugLocal(RolloutManager.logTag, strings[2] + RolloutManager.remoteState.getValue());
            return;
        }
        RolloutManager.remoteState = RolloutState.UNSET;

        // Starts at UNSET's value, so a missing or unparsable file looks up the same value that
        // UNSET has.
        long cachedValue = RolloutManager.remoteState.getValue();

        // A null result skips parsing and the log at the end.
        String cached = FileUtil.readFile(new File(strings[3], strings[1]));

        if (cached != null) {
            try {
                cachedValue = Long.parseLong(cached);
            } catch (Exception e) {
                ApptimizeLogger.debugLocalThrowable(RolloutManager.logTag, strings[0] + cached, e);
            }
        }

        RolloutState[] states = RolloutState.values();
        int count = states.length;
        int i = 0;

        // Scans all constants for the first whose value equals cachedValue; with no match
        // remoteState stays UNSET.
        while (i < count) {
            RolloutState rolloutState = states[i];
            if (rolloutState.getValue() == cachedValue) {
                RolloutManager.remoteState = rolloutState;
                break;
            }
            ++i;
        }

        // Logged only when the file gave text, even if that text matched no state.
        if (cached != null) {
            ApptimizeLogger.debugLocal(RolloutManager.logTag, strings[4] + RolloutManager.remoteState.getValue());
        }
    }

    // XOR-decodes an encoded string literal with a rolling 5-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Runs after currentState and remoteState receive their UNSET values, because static
        // initializers run in textual order; logTag becomes the class's simple name.
        String[] encoded = { "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        logTag = RolloutManager.class.getSimpleName();
    }
}
