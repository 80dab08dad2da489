/*
 * Keeps a read-only copy of the given children, so the caller's list can change without affecting
 * the tree. accept passes itself to visitor.visit and returns its answer.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// A config node that only groups child entities.
public class EntityGroup implements Entity {
    private final List<Entity> children;

    public EntityGroup(List<? extends Entity> children) {
        this.children = Collections.unmodifiableList(new ArrayList<Entity>(children));
    }

    @Override
    public boolean accept(EntityVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Entity> getChildren() {
        return children;
    }
}
