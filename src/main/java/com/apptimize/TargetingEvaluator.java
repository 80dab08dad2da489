/*
 * An Evaluator that checks an ElementListProvider against an EvaluationContext and returns a
 * TargetingResult with three states. Alternate criteria pass if any one of them matches; base
 * criteria pass only if all of them match. The visible state starts from the current result. It is
 * forced to hidden when an alternate matches, or when no alternate matches and not every base
 * criterion does. The accessors read fields of the result kept by the Evaluator superclass, which
 * starts from TargetingResult.initial().
 */
package com.apptimize;

import java.util.List;

public class TargetingEvaluator extends Evaluator<ElementListProvider, TargetingResult> {
    private final EvaluationContext state;

    public TargetingEvaluator(EvaluationContext state) {
        super(ElementListProvider.class, TargetingResult.initial());
        this.state = state;
    }

    @Override
    protected TargetingResult evaluate(ElementListProvider provider) {
        int flag = Evaluator.flag;
        boolean hasAlternate = anyTrue(provider.getAlternateElements(), state);
        boolean hasBase = allTrue(provider.getElements(), state);
        // Visibility carries over from the previous result only when no alternate matched and
        // every base criterion did. For example, alternate false, base true and previously visible
        // gives VISIBLE; alternate true gives HIDDEN regardless of the other two.
        boolean isVisible = isVisible();
        if (hasAlternate) {
            isVisible = false;
        }
        if (!hasAlternate) {
            if (!hasBase) {
                isVisible = false;
            }
        }
        TargetingResult result = new TargetingResult(isVisible ? VisibilityState.VISIBLE : VisibilityState.HIDDEN, hasAlternate ? AlternateState.MATCHED : AlternateState.UNMATCHED, hasBase ? BaseState.MATCHED : BaseState.UNMATCHED);
        if (flag != 0) {
            int count = EvaluationStats.count;
            count++;
            EvaluationStats.count = count;
        }
        return result;
    }

    /**
     * A null result from a criterion counts as false, and an empty list gives false. Unlike
     * allTrue, this method does not accept a null list.
     */
    private static boolean anyTrue(List<Criterion> list, EvaluationContext state) {
        int flag = Evaluator.flag;
        for (Criterion element : list) {
            Boolean result = element.evaluate(state);
            if (result != null && result.booleanValue()) {
                return true;
            }
            if (flag != 0) {
                break;
            }
        }
        return false;
    }

    /**
     * A null or empty list counts as all matching, while a null result from any criterion counts
     * as a failure.
     */
    private static boolean allTrue(List<Criterion> list, EvaluationContext state) {
        int flag = Evaluator.flag;
        if (list == null) {
            return true;
        }
        for (Criterion element : list) {
            Boolean result = element.evaluate(state);
            if (result == null || !result.booleanValue()) {
                return false;
            }
            if (flag != 0) {
                break;
            }
        }
        return true;
    }

    public boolean isVisible() {
        return getResult().visible;
    }

    public boolean isActive() {
        return getResult().active;
    }

    public boolean isAllowed() {
        return getResult().allowed;
    }
}
