/*
 * A view-tree node that can rebuild its children, take a new parent and position, update or
 * freeze, gather descendants and react to setter calls.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

public interface NodeProcessor extends NodeState {
    void refreshChildren();
    void updateState(NodeState parent, Integer position);
    void freeze();
    void update();
    void refresh();
    void collectDescendants(Set<NodeState> nodes);
    void onMethodInvoked(ViewPropertyBinding property, Method method);
    void applyFirstTypeRules();
    void applySecondTypeRules();
}
