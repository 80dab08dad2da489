/*
 * Non-instantiable holder of the shared NumberSource for Integer attributes.
 */
package com.apptimize;

// Value sources of numeric view attributes.
final class AttributeType {
    static final NumberSource INTEGER = new NumberSource(Integer.class);

    private AttributeType() {
    }
}
