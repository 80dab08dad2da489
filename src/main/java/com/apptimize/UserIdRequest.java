/*
 * Immutable one-field holder for a customer user id string; null is accepted.
 */
package com.apptimize;

// Argument of the public setCustomerUserId call (SetUserIdTask).
class UserIdRequest {
    final String customerUserId;

    UserIdRequest(String customerUserId) {
        this.customerUserId = customerUserId;
    }
}
