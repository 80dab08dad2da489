/*
 * Declares the base for handlers that run, take JSON configuration and process an evaluation
 * context; by default accepts declines every context.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AbstractHandler {

    AbstractHandler(Object unused) {
    }

    abstract public void execute();

    public boolean accepts(EvaluationContext context) {return false;}

    abstract public Object process(EvaluationContext context);

    abstract public void applyJson(JSONObject data) throws JSONException;

}
