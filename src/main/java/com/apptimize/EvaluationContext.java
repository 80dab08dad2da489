/*
 * A value object for one evaluation pass. Every field is set in the private constructor, and each
 * with* method returns a copy with one field replaced, so earlier contexts stay as they were. Null
 * maps become empty maps and a null definition becomes one with no URLs, so those getters never
 * return null. Maps are stored as given, not copied.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Immutable snapshot that targeting reads: user, session and device attributes, options,
// config version, resolved dependencies, environment values and fetched remote responses.
public class EvaluationContext {
    // Remote-definition part: URL templates by key.
    public static class Definition {
        private final Map<String, Object> urls;

        Definition(Map<String, Object> urls) {
            // A null map is replaced by an empty one, so getUrls never returns null.
            this.urls = urls == null ? Collections.<String, Object>emptyMap() : urls;
        }

        public Map<String, Object> getUrls() {
            return urls;
        }
    }

    private final String userId;
    private final String aliasId;
    private final Map<String, Object> userAttributes;
    private final Map<String, Object> sessionData;
    private final Map<String, Object> deviceData;
    private final ConfigOptions options;
    private final int version;
    /**
     * Keyed by the object being resolved (a Criterion looks itself up) and checked before that
     * object evaluates; an empty map means nothing is precomputed.
     */
    private final Map<Object, Boolean> resolution;
    private final Map<String, Object> environment;
    private final Map<String, Object> responses;
    private final Definition definition;

    public EvaluationContext(String userId, String aliasId, Map<String, Object> userAttributes, Map<String, Object> sessionData,
                             Map<String, Object> deviceData, ConfigOptions options, int version) {
        // The public path starts with no resolution, environment, responses or definition;
        // withResolution and withEnvironment add the first two later.
        this(userId, aliasId, userAttributes, sessionData, deviceData, options, version, null, null, null, null);
    }

    private EvaluationContext(String userId, String aliasId, Map<String, Object> userAttributes, Map<String, Object> sessionData,
                              Map<String, Object> deviceData, ConfigOptions options, int version, Map<Object, Boolean> resolution,
                              Map<String, Object> environment, Map<String, Object> responses, Definition definition) {
        this.userId = userId;
        this.aliasId = aliasId;
        this.userAttributes = orEmpty(userAttributes);
        this.sessionData = orEmpty(sessionData);
        this.deviceData = orEmpty(deviceData);
        this.options = options;
        this.version = version;
        this.resolution = resolution == null ? Collections.<Object, Boolean>emptyMap() : resolution;
        this.environment = orEmpty(environment);
        this.responses = orEmpty(responses);
        this.definition = definition == null ? new Definition(null) : definition;
    }

    private static Map<String, Object> orEmpty(Map<String, Object> map) {
        return map == null ? Collections.<String, Object>emptyMap() : map;
    }

    /**
     * Every with* method keeps all other fields, sharing the same map instances with the source
     * context.
     */
    public EvaluationContext withVersion(int version) {
        return new EvaluationContext(userId, aliasId, userAttributes, sessionData, deviceData, options, version, resolution, environment, responses, definition);
    }

    public EvaluationContext withResolution(Map<Object, Boolean> resolution) {
        return new EvaluationContext(userId, aliasId, userAttributes, sessionData, deviceData, options, version, resolution, environment, responses, definition);
    }

    public EvaluationContext withEnvironment(Map<String, Object> environment) {
        return new EvaluationContext(userId, aliasId, userAttributes, sessionData, deviceData, options, version, resolution, environment, responses, definition);
    }

    public String getUserId() { return userId; }

    public String getAliasId() { return aliasId; }

    public ConfigOptions getOptions() { return options; }

    public int getVersion() { return version; }

    public Map<Object, Boolean> getResolution() { return resolution; }

    public Map<String, Object> getResponses() { return responses; }

    public Definition getDefinition() { return definition; }

    // Values a criterion can test: device, session and user attributes, then environment (later ones win).
    public Map<String, Object> getValues() {
        // Merge order decides conflicts. With device {tier=1}, session {tier=2} and user {tier=3},
        // tier ends as 3, and an environment key would override all three. Each call builds a new
        // HashMap, so callers may change the result.
        Map<String, Object> values = new HashMap<>(deviceData);
        values.putAll(sessionData);
        values.putAll(userAttributes);
        values.putAll(environment);
        return values;
    }

    /**
     * URL templates are filled from the same merged values that criteria test.
     */
    public Map<String, Object> getUrlContext() { return getValues(); }

    // No query parameters are added to response URLs.
    public Map<String, Object> getUrlParameters() { return Collections.emptyMap(); }
}
