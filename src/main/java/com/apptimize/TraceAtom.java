/*
 * A fixed set of five constants, with no fields or behaviour.
 */
package com.apptimize;

enum TraceAtom {
    METHOD,
    VALUE,
    CALLBACK,
    EVENT,
    RESULT
}
