/*
 * Mutable pair of a JsonParser and a SettingCallback for one type T, read and written only through
 * static accessors; the constructor argument is ignored and both fields start null.
 */
package com.apptimize;

class ReferenceHolder<T> {
    private JsonParser<T> valueHolder;
    private SettingCallback<T> listenerHolder;

    ReferenceHolder(Object unused) {
    }

    static <T> void setValueHolder(ReferenceHolder<T> holder, JsonParser<T> parser) {
        holder.valueHolder = parser;
    }

    static <T> void setListenerHolder(ReferenceHolder<T> holder, SettingCallback<T> callback) {
        holder.listenerHolder = callback;
    }

    static <T> JsonParser<T> getValueHolder(ReferenceHolder<T> holder) {
        return holder.valueHolder;
    }

    static <T> SettingCallback<T> getListenerHolder(ReferenceHolder<T> holder) {
        return holder.listenerHolder;
    }
}
