/*
 * The two outcomes of a base match: MATCHED or UNMATCHED.
 */
package com.apptimize;

public enum BaseState { MATCHED, UNMATCHED }
