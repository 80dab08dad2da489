/*
 * Resolves a class by name once, in the constructor, along with two of its methods: one taking a
 * String and a Map, and one taking a String and a String array. A finally block sets the
 * availability flag from whether both lookups succeeded. Each invoke method then calls its method
 * with a null receiver. Reflection failures are logged rather than rethrown.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Looks up two static methods of a class reflectively and forwards calls to them when both were found.
 */
public class ReflectiveDispatcher implements Invoker {

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Used as the log tag for every message this class writes.
     */
    private static final String simpleName = ReflectiveDispatcher.class.getSimpleName();

    private Method mapMethod;
    private Method arrayMethod;
    /**
     * Written only in the constructor's finally block. It stays false if the class or either
     * method could not be found.
     */
    private boolean available;

    // Restores a masked string literal by XOR-ing it with a repeating five-value mask.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 11;
                    break;
                case 1:
                    mask = 84;
                    break;
                case 2:
                    mask = 106;
                    break;
                case 3:
                    mask = 55;
                    break;
                default:
                    mask = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public ReflectiveDispatcher() {
        int count = SharedCounter.count;
        try {
            Class dispatchable = Class.forName(STRINGS[3]);
            mapMethod = dispatchable.getDeclaredMethod(STRINGS[4], String.class, Map.class);
            arrayMethod = dispatchable.getDeclaredMethod(STRINGS[2], String.class, String[].class);
            ApptimizeLogger.infoRemote(simpleName, STRINGS[5]);
        } catch (ClassNotFoundException e) {
            // A missing class is logged only at info level, while a class that lacks either method
            // is logged as an error.
            ApptimizeLogger.infoRemote(simpleName, STRINGS[6]);
        } catch (NoSuchMethodException exception) {
            ApptimizeLogger.errorRemote(simpleName, STRINGS[1]);
        } finally {
            // If the first lookup succeeds and the second throws, mapMethod is set but arrayMethod
            // is null, so available is false and neither call is dispatched.
            available = mapMethod != null && arrayMethod != null;
        }
        if (CounterSwitch.mode != 0) {
            count++;
            SharedCounter.count = count;
        }
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public String getName() {
        return STRINGS[0];
    }

    @Override
    public void invokeWithMap(String event, Map<String, String> properties) {
        try {
            if (available) {
                // The null receiver works only for static methods. An exception thrown inside the
                // target arrives wrapped in InvocationTargetException and is logged, not
                // propagated.
                mapMethod.invoke(null, event, properties);
            }
        } catch (IllegalAccessException ex) {
            ApptimizeLogger.errorRemote(simpleName, STRINGS[10]);
        } catch (InvocationTargetException ex) {
            ApptimizeLogger.errorRemote(simpleName, STRINGS[9]);
        }
    }

    @Override
    public void invokeWithArray(String event, String[] keysAndValues) {
        try {
            // When the methods are unavailable, the call does nothing and logs nothing.
            if (available) {
                arrayMethod.invoke(null, event, keysAndValues);
            }
        } catch (IllegalAccessException ex) {
            ApptimizeLogger.errorRemote(simpleName, STRINGS[7]);
        } catch (InvocationTargetException ex) {
            ApptimizeLogger.errorRemote(simpleName, STRINGS[8]);
        }
    }
}
