/*
 * The side of a node its neighbours use: its snapshot, its properties, its JSON form and a
 * recursive refresh.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

// A view-tree node as seen by its parent and children.
public interface NodeState {
    TreeSnapshot getSnapshot();

    List<ValueMap> getPropertyList();

    JSONObject toJson() throws JSONException;

    void refreshWith(boolean force, Set<NodeState> nodes);
}
