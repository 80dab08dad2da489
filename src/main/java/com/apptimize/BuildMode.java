/*
 * Constant answer for code that branches on release builds.
 */
package com.apptimize;

class BuildMode {
    // This SDK is always built as a release build.
    static boolean isRelease() {
        return true;
    }
}
