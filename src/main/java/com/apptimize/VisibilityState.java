/*
 * Two-valued state, VISIBLE or HIDDEN, with no fields or methods.
 */
package com.apptimize;

public enum VisibilityState { VISIBLE, HIDDEN }
