/*
 * Holds one String-typed ValueSource constant; the private constructor prevents instances.
 */
package com.apptimize;

// Value sources of text view attributes.
final class TextValueSources {
    static final ValueSource<String> SEARCH_VIEW = new ValueSource<String>(String.class);

    private TextValueSources() {
    }
}
