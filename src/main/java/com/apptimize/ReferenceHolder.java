package com.apptimize;

class ReferenceHolder<T> {
    private SettingCallback<T> valueHolder;
    private JsonParser<T> listenerHolder;

    private ReferenceHolder() {
    }
}
