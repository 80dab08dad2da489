/*
 * Fluent builder base that holds one text value and passes itself to `KeyEventFactory`.
 */
package com.apptimize;

public abstract class TextBuilder<T extends TextBuilder<T>> extends BaseBuilder<T, KeyEventFactory> {
    private String text;

    public TextBuilder(EventType config) {
        super(config);
    }

    public T setText(String text) {
        this.text = text;
        return self();
    }

    /**
     * Null unless `setText` ran before `build`.
     */
    String getText() { return text; }

    @Override
    public KeyEventFactory build() {
        return new KeyEventFactory(this);
    }
}
