/*
 * Parses a JSON document string into an org.json JSONObject, passing JSONException on to the
 * caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonObjectParser implements JsonParser<JSONObject> {

  @Override
  public JSONObject parse(String jsonDocument) throws JSONException {
    return new JSONObject(jsonDocument);
  }
}
