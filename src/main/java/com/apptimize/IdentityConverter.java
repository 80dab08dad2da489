/*
 * Provides a converter whose encode and decode both return their argument unchanged, and which
 * reports the same class as both its source and target type.
 */
package com.apptimize;

/**
 * Identity converter
 */
public class IdentityConverter<T> implements BidirectionalConverter<T, T> {

    private Class<T> type;
    public static int controlFlag;

    private IdentityConverter(Class<T> type) {
        this.type = type;
    }

    /**
     * The constructor is private, so this factory is the only way to build one; each call makes a
     * new instance.
     */
    public static <T> IdentityConverter<T> of(final Class<T> type) {
        return new IdentityConverter<>(type);
    }

    @Override
    public T encode(T source) {
        return source;
    }

    @Override
    public T decode(T source) {
        return source;
    }

    @Override
    public Class<T> getSourceType() {
        return type;
    }

    @Override
    public Class<T> getTargetType() {
        return type;
    }

}
