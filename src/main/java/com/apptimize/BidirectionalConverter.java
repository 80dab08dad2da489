package com.apptimize;

public interface BidirectionalConverter<S, T> {

    S encode(T source);

    T decode(S source);

    Class<S> getSourceType();

    Class<? extends T> getTargetType();
}
