/*
 * Uses reflection to check whether a test mode is switched on. It loads a class by a name taken
 * from a decoded string table, calls a public static no-argument method on it, and reads the
 * result as a Boolean. checkReflectiveSetup reports TEST_MODE_ENABLED through the config's error
 * reporter when that result is true. Each of the four reflective exceptions is logged at debug
 * level and never rethrown. The string table and the log tag are built once in the static
 * initializer.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ClassLoaderCheck {

    private static final String TAG;
    private static final String[] STRINGS;

    public static Class<?> findTargetClass() throws ClassNotFoundException {
        // Class.forName resolves the name through the loader of this class and throws
        // ClassNotFoundException when the class can't be found there.
        return Class.forName(STRINGS[5]);
    }

    public static boolean isTestMode() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<?> clazz = findTargetClass();
        Method testMode = clazz.getMethod(STRINGS[4]);
        // Passing a null receiver works because the method is invoked as a static method.
        Boolean result = (Boolean) testMode.invoke(null);
        return result;
    }

    public static void checkReflectiveSetup(AppConfig appConfig) {
        try {
            if (isTestMode()) {
                appConfig.getErrorReporter().report(ErrorCodes.TEST_MODE_ENABLED);
            }
        } catch (ClassNotFoundException e) {
            ApptimizeLogger.debugLocalThrowable(TAG, STRINGS[3], e);
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.debugLocalThrowable(TAG, STRINGS[1], e);
        } catch (IllegalAccessException e) {
            ApptimizeLogger.debugLocalThrowable(TAG, STRINGS[0], e);
        } catch (InvocationTargetException e) {
            ApptimizeLogger.debugLocalThrowable(TAG, STRINGS[2], e);
        }
    }

    static {
        STRINGS = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
        // The tag is the simple class name, used for every debug log above.
        TAG = ClassLoaderCheck.class.getSimpleName();
    }

    // Decodes a masked string literal.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int key;
            // Same rotating five-key XOR scheme as the other decoders, with its own keys; for
            // example, index 3 uses 121.
            switch (index % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
