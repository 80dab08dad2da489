package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class RolloutManager
{
    private static final String logTag;
    private static final String[] strings;
    private static ConnectionState currentState = ConnectionState.UNSET;
    private static ConnectionState remoteState = ConnectionState.UNSET;

    public static void init(Context context, ConnectionState connectionState, String installId, RolloutConditions conditions)
    {
        currentState = connectionState;
        loadState(context);
        UUID uuid;
        try {
            uuid = UUID.fromString(installId);
        } catch (Exception e) {
            return;
        }
        if (conditions.isForced()) {
            if (remoteState != ConnectionState.UNSET) {
                RolloutManager.currentState = RolloutManager.remoteState;
            }
            else if (conditions.isEligible()) {
                RolloutManager.currentState = ConnectionState.ACTIVE;
            }
            else {
                RolloutManager.currentState = connectionState;
            }
        }
        else if (remoteState != ConnectionState.UNSET) {
            RolloutManager.currentState = RolloutManager.remoteState;
        }
        else if (connectionState != ConnectionState.UNSET) {
            RolloutManager.currentState = connectionState;
        }
        else if (conditions.isEligible()) {
            ConnectionState resolved;
            if (isInBucket(uuid, ConnectionState.ACTIVE)) {
                resolved = ConnectionState.ACTIVE;
            }
            else {
                resolved = ConnectionState.INACTIVE;
            }
            RolloutManager.currentState = resolved;
            if (currentState == ConnectionState.ACTIVE) {
                if (isInBucket(uuid, ConnectionState.ENABLED)) {
                    RolloutManager.currentState = ConnectionState.ENABLED;
                }
            }
        }
        else if (isInBucket(uuid, ConnectionState.LIMITED)) {
            RolloutManager.currentState = ConnectionState.LIMITED;
        }
        else if (isInBucket(uuid, ConnectionState.ENABLED)) {
            RolloutManager.currentState = ConnectionState.ENABLED;
        }
        if (RolloutManager.currentState == ConnectionState.UNSET) {
            RolloutManager.currentState = ConnectionState.DEFAULT;
        }
        ApptimizeLogger.debugLocal(RolloutManager.logTag, strings[5] + RolloutManager.currentState.getValue());
    }

    public static int getStateValue() {
        return currentState.getValue();
    }

    public static boolean isActive() {
        return (currentState == ConnectionState.ACTIVE || currentState == ConnectionState.ENABLED);
    }

    public static boolean isLimited() {
        return (currentState == ConnectionState.LIMITED);
    }

    public static boolean isEnabled() {
        return currentState == ConnectionState.ENABLED;
    }

    // A remote state always matches; otherwise the UUID's low bits map to a fraction in [0, 1]
    private static boolean isInBucket(UUID uuid, ConnectionState connectionState) {
        return remoteState == connectionState || ((uuid.getLeastSignificantBits() & 0xfffffffL) / 2.68435455E8) < connectionState.getFraction();
    }

    private static void loadState(Context context) {
        if (SdkConstants.connectionState != ConnectionState.UNSET) {
            RolloutManager.remoteState = SdkConstants.connectionState;
            ApptimizeLogger.debugLocal(RolloutManager.logTag, strings[2] + RolloutManager.remoteState.getValue());
            return;
        }
        RolloutManager.remoteState = ConnectionState.UNSET;

        long cachedValue = RolloutManager.remoteState.getValue();

        String cached = FileUtil.readFile(new File(strings[3], strings[1]));

        if (cached != null) {
            try {
                cachedValue = Long.parseLong(cached);
            } catch (Exception e) {
                ApptimizeLogger.debugLocalThrowable(RolloutManager.logTag, strings[0] + cached, e);
            }
        }

        ConnectionState[] states = ConnectionState.values();
        int count = states.length;
        int i = 0;

        while (i < count) {
            ConnectionState connectionState = states[i];
            if (connectionState.getValue() == cachedValue) {
                RolloutManager.remoteState = connectionState;
                break;
            }
            ++i;
        }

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
        String[] encoded = { "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        logTag = RolloutManager.class.getSimpleName();
    }
}
