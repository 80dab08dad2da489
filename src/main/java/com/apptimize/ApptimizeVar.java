/*
 * Holds a variable's name, type, nested type and default value, and registers itself with
 * VariableRegistry.
 */
package com.apptimize;

// A variable declared by the app, with its default value; registered by name on creation.
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final String nestedType;
    final T defaultValue;

    public ApptimizeVar(String name, String type, String nestedType, T defaultValue) {
        this.name = name;
        this.type = type;
        this.nestedType = nestedType;
        this.defaultValue = defaultValue;
        // Registration happens in the constructor, so creating a variable is enough to make it
        // known.
        VariableRegistry.add(this);
    }
}
