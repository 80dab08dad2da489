/*
 * Walks an entity tree depth-first, running the evaluators' before hooks, passing the entity to
 * the target visitor, recursing into children, then running after hooks; the static
 * Evaluator.flowCounter can cut these loops short.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class ComposedRule extends BaseRule {

    private final EntityVisitor target;
    private final List<Evaluator<?, ?>> children = new ArrayList<>();

    public ComposedRule(EntityVisitor target) {
        this.target = target;
    }

    public ComposedRule add(Evaluator<?, ?> child) {
        this.children.add(child);
        return this;
    }

    @Override
    public void visit(Entity entity) {
        // Read once; if nonzero, each loop below stops after its first item.
        int flowCounter = Evaluator.flowCounter;
        for (Evaluator<?, ?> evaluator : this.children) {
            evaluator.before(entity);
            if (flowCounter != 0) {
                break;
            }
        }
        entity.accept(this.target);
        for (Entity child : entity.getChildren()) {
            child.accept(this);
            if (flowCounter != 0) {
                break;
            }
        }
        for (Evaluator<?, ?> evaluator : this.children) {
            evaluator.after(entity);
            if (flowCounter != 0) {
                break;
            }
        }
        // Writes the entry value plus one, replacing any change nested visits made.
        if (FlowState.counter != 0) {
            flowCounter++;
            Evaluator.flowCounter = flowCounter;
        }
    }
}
