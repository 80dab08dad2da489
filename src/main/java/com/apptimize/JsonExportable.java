/*
 * Declares an ElementListProvider subtype exposing a nullable origin ID and two context-driven
 * JSONArray builders.
 */
package com.apptimize;

import org.json.JSONArray;

public interface JsonExportable extends ElementListProvider {
    Long getOriginId();

    JSONArray toJsonList(EvaluationContext context);

    JSONArray toJsonArray(EvaluationContext context);
}
