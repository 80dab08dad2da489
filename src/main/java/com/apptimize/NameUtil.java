/*
 * Replaces every '$' with '.', so "a.Outer$Inner" gives "a.Outer.Inner".
 */
package com.apptimize;

// Class names as written in view paths: nested classes joined with '.'.
final class NameUtil {
    private NameUtil() {
    }

    static String formatClassName(String className) {
        return className.replace('$', '.');
    }
}
