package com.apptimize;

public abstract class TimingBuilder<T extends TimingBuilder<T>> extends BaseBuilder<T, ResponseEventFactory> {
    private long connectTimeout;
    private long readTimeout;
    private long writeTimeout;

    public TimingBuilder(EventType config) {
        super(config);
    }

    public T setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
        return self();
    }

    public T setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
        return self();
    }

    public T setWriteTimeout(long writeTimeout) {
        this.writeTimeout = writeTimeout;
        return self();
    }

    long getConnectTimeout() { return connectTimeout; }
    long getReadTimeout() { return readTimeout; }
    long getWriteTimeout() { return writeTimeout; }

    @Override
    public ResponseEventFactory build() {
        return new ResponseEventFactory(this);
    }
}
