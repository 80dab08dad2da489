/*
 * Immutable pair of included and excluded criterion lists, built from JSON by fromJson and written
 * back by toJson. The constructor copies both inputs, so later changes to the caller's lists do
 * not reach this object. It also precomputes all, which holds the included criteria followed by
 * the excluded ones.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SegmentRules {
  private final List<Criterion> included;
  private final List<Criterion> excluded;

  private final List<Criterion> all;

  public static final SegmentRules EMPTY =
      new SegmentRules(Collections.<Criterion>emptyList(), Collections.<Criterion>emptyList());

  private SegmentRules(List<Criterion> included, List<Criterion> excluded) {
    this.included = Collections.unmodifiableList(new ArrayList<>(included));
    this.excluded = Collections.unmodifiableList(new ArrayList<>(excluded));

    // Included criteria come first, then excluded, and getAll returns them in that order.
    List<Criterion> all = new ArrayList<>(included);
    all.addAll(excluded);
    this.all = Collections.unmodifiableList(all);
  }

  static SegmentRules fromJson(JSONObject json, AppConfig config) throws JSONException {
    List<Criterion> included = new ArrayList<>();
    // A missing or non-array value gives null here and leaves the list empty, while a non-object
    // element makes getJSONObject throw JSONException.
    JSONArray viewArray = json.optJSONArray("");
    if (viewArray != null) {
      for (int i = 0; i < viewArray.length(); i++) {
        included.add(Criterion.fromJson(viewArray.getJSONObject(i), config));
      }
    }

    List<Criterion> excluded = new ArrayList<>();
    viewArray = json.optJSONArray("");
    if (viewArray != null) {
      for (int i = 0; i < viewArray.length(); i++) {
        excluded.add(Criterion.fromJson(viewArray.getJSONObject(i), config));
      }
    }

    return new SegmentRules(included, excluded);
  }

  void toJson(JSONObject json) throws JSONException {
    // An empty list is left out of the output rather than written as an empty array.
    if (!included.isEmpty()) {
      JSONArray array = new JSONArray();
      for (Criterion viewElement : included) {
        array.put(viewElement.toJson());
      }
      json.put("", array);
    }
    if (!excluded.isEmpty()) {
      JSONArray array = new JSONArray();
      for (Criterion viewElement : excluded) {
        array.put(viewElement.toJson());
      }
      json.put("", array);
    }
  }

  List<Criterion> getAll() {
    return all;
  }
}
