/*
 * Callbacks for an experiment's enrollment, and for its unenrollment with a reason.
 */
package com.apptimize;

public interface EnrollmentListener {

    void onEnrolled(Experiment experiment);

    void onUnenrolled(Experiment experiment, Apptimize.UnenrollmentReason reason);
}
