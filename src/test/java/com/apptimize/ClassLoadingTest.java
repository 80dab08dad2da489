/*
 * Loads every class file in the directory that holds Apptimize.class, with static initialisation
 * forced, and collects each failure instead of stopping at the first one. It then asserts that
 * nothing failed and that more than 300 classes were loaded.
 */
package com.apptimize;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassLoadingTest {

    /** Every class of the package runs its static initialiser on the empty hidden strings without throwing. */
    @Test
    public void everyClassInitialises() throws Exception {
        // Builds a File from the resource URI, so this works only when the classes sit as plain
        // files on disk; a jar URI would be rejected.
        File dir = new File(getClass().getClassLoader().getResource("com/apptimize/Apptimize.class").toURI()).getParentFile();
        List<String> failed = new ArrayList<>();
        int loaded = 0;
        for (String name : dir.list()) {
            if (!name.endsWith(".class")) continue;
            String className = "com.apptimize." + name.substring(0, name.length() - 6);
            try {
                Class.forName(className, true, getClass().getClassLoader());
                loaded++;
            } catch (Throwable t) {
                failed.add(className + ": " + t);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
        assertTrue(loaded > 300);
    }
}
