/*
 * Two-valued outcome of a match check: either matched or unmatched.
 */
package com.apptimize;

public enum AlternateState { MATCHED, UNMATCHED }
