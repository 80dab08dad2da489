/*
 * Two named phases, FETCH and UPDATE, that carry no data of their own.
 */
package com.apptimize;

enum ProviderPhase {
    FETCH, UPDATE
}
