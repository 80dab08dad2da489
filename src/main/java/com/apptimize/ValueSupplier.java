/*
 * Supplies a `CacheStore` on demand.
 */
package com.apptimize;

public interface ValueSupplier {
    CacheStore getValue();
}
