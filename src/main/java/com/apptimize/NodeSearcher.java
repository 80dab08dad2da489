package com.apptimize;

/**
 * Visitor that stops at the first entity accepted by its target.
 *
 * The children of an entity are only visited when the target does not
 * accept the entity itself; each child is searched recursively.
 */
public class NodeSearcher extends Visitor {
    private final EntityVisitor target;

    public NodeSearcher(EntityVisitor target) {
        this.target = target;
    }

    @Override
    public boolean visit(Entity entity) {
        if (entity.accept(target)) {
            return true;
        } else {
            for (Entity child : entity.getChildren()) {
                if (child.accept(this)) {
                    return true;
                }
            }
        }
        return false;
    }
}
