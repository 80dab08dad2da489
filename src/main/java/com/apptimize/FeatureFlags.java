/*
 * Declares the single yes/no check that a collector asks of the node currently being walked.
 */
package com.apptimize;

// Gate read by the collectors: whether the node being walked is enabled.
interface FeatureFlags {
    boolean isEnabled();
}
