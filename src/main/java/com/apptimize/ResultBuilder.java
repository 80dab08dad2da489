package com.apptimize;

public abstract class ResultBuilder<T extends ResultBuilder<T>> extends BaseBuilder<T, SimpleRequest> {

    public ResultBuilder(Config config) {
        super(config);
    }

    @Override
    public SimpleRequest build() {
        return new SimpleRequest(this);
    }
}
