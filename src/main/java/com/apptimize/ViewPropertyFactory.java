/*
 * Static factory that infers both type parameters and returns a new ViewProperty on every call.
 */
package com.apptimize;

// Builds the ViewProperty for a named property of a view class.
final class ViewPropertyFactory {
    private ViewPropertyFactory() {
    }

    static <T, V> ViewProperty<T, V> create(Class<V> viewClass, Class<T> valueType, String propertyName) {
        return new ViewProperty<T, V>(viewClass, valueType, propertyName);
    }
}
