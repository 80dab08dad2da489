/*
 * Converts between String and CharSequence: encode calls toString on the sequence, decode returns
 * the String unchanged since every String is a CharSequence, and the getters report the pair.
 */
package com.apptimize;

public class StringCharSequenceConverter implements BidirectionalConverter<String, CharSequence> {
    @Override
    public String encode(CharSequence from) {
        return from.toString();
    }

    @Override
    public CharSequence decode(String from) {
        return from;
    }

    @Override
    public Class<String> getSourceType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getTargetType() {
        return CharSequence.class;
    }
}
