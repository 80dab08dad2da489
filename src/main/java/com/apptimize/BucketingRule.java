/*
 * Walk that carries the api key and session id BucketTracker needs to compute buckets.
 */
package com.apptimize;

// The main pipeline's walk: its two ids pick the traffic bucket (see BucketTracker).
class BucketingRule extends ComposedRule {
    final String apiKey;
    final String sessionId;

    BucketingRule(String apiKey, String sessionId, EntityVisitor target) {
        super(target);
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }
}
