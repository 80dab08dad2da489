package com.apptimize;

public abstract class NameBuilder<T extends NameBuilder<T>> extends BaseBuilder<T, StateEventFactory> {
    private String name2;

    public NameBuilder(EventType config) {
        super(config);
    }

    public T setName2(String name2) {
        this.name2 = name2;
        return self();
    }

    String getName2() { return name2; }

    @Override
    public StateEventFactory build() {
        return new StateEventFactory(this);
    }
}
