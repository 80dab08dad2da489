package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SegmentRules {
  private final List<ViewElement> included;
  private final List<ViewElement> excluded;

  private final List<ViewElement> all;

  public static final SegmentRules EMPTY =
      new SegmentRules(Collections.<ViewElement>emptyList(), Collections.<ViewElement>emptyList());

  private SegmentRules(List<ViewElement> included, List<ViewElement> excluded) {
    this.included = Collections.unmodifiableList(new ArrayList<>(included));
    this.excluded = Collections.unmodifiableList(new ArrayList<>(excluded));

    List<ViewElement> all = new ArrayList<>(included);
    all.addAll(excluded);
    this.all = Collections.unmodifiableList(all);
  }

  static SegmentRules fromJson(JSONObject json, AppConfig config) {
    List<ViewElement> included = new ArrayList<>();
    JSONArray viewArray = json.optJSONArray("");
    if (viewArray != null) {
      for (int i = 0; i < viewArray.length(); i++) {
        included.add(ViewElement.fromJson(viewArray.getJSONObject(i), config));
      }
    }

    List<ViewElement> excluded = new ArrayList<>();
    viewArray = json.optJSONArray("");
    if (viewArray != null) {
      for (int i = 0; i < viewArray.length(); i++) {
        excluded.add(ViewElement.fromJson(viewArray.getJSONObject(i), config));
      }
    }

    return new SegmentRules(included, excluded);
  }

  void toJson(JSONObject json) {
    if (!included.isEmpty()) {
      JSONArray array = new JSONArray();
      for (ViewElement viewElement : included) {
        array.put(viewElement.toJson());
      }
      json.put("", array);
    }
    if (!excluded.isEmpty()) {
      JSONArray array = new JSONArray();
      for (ViewElement viewElement : excluded) {
        array.put(viewElement.toJson());
      }
      json.put("", array);
    }
  }

  List<ViewElement> getAll() {
    return all;
  }
}
