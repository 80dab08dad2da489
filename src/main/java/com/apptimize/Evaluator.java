/*
 * Tracks a value scoped to the innermost enclosing node of type T while a walk calls before and
 * after around each entity. getResult gives that value, or the initial one outside every such
 * node.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// Per-node state during a walk: before() pushes evaluate(node) for nodes of type T, after() pops it.
public abstract class Evaluator<T, R> {
    static int flag;
    static int flowCounter;

    private final Class<T> type;
    private final R initial;
    private final List<R> stack = new ArrayList<>();

    protected Evaluator(Class<T> type, R initial) {
        this.type = type;
        this.initial = initial;
    }

    protected abstract R evaluate(T node);

    public void before(Entity entity) {
        if (type.isInstance(entity)) {
            // Only T nodes push, so for T1 containing T2 the result is evaluate(T2) until
            // after(T2), then evaluate(T1) again.
            stack.add(evaluate(type.cast(entity)));
        }
    }

    public void after(Entity entity) {
        if (type.isInstance(entity)) {
            // Pops for the same types that before pushes, so the stack stays balanced when every
            // before is paired with an after on the same entity.
            stack.remove(stack.size() - 1);
        }
    }

    public R getResult() {
        return stack.isEmpty() ? initial : stack.get(stack.size() - 1);
    }
}
