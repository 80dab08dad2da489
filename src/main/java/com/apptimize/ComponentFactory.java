/*
 * Returns a new DefaultProvider on each call to create; nothing is cached.
 */
package com.apptimize;

public class ComponentFactory {
    public static Provider create() {
        return new DefaultProvider();
    }
}
