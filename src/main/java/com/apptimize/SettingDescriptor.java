/*
 * Plain holder of three final fields, set once by its constructor; it has no behaviour of its own.
 */
package com.apptimize;

// A local setting under its variable key, with the source tag its Value carries.
public class SettingDescriptor {
    final BaseSetting setting;
    final String key;
    final String source;

    public SettingDescriptor(BaseSetting setting, String key, String source) {
        this.setting = setting;
        this.key = key;
        this.source = source;
    }
}
