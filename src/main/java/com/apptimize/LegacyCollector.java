/*
 * Fills the caller's variant map and item list while the legacy tree is walked. The walk must
 * first pass the LegacyRule so that ruleTracker has a current rule, and both ruleTracker and
 * targetingFilter must be assigned before the walk starts. The maps and list are the caller's own,
 * so results show up there directly.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

// Legacy pipeline: collects the named elements and items of the targeted legacy rules.
class LegacyCollector extends ExperimentVisitor {
    private final Map<String, NamedElement> variants;
    private final Map<String, Long> personalization;
    private final List<ExperimentItem> items;
    private final AppConfig appConfig;
    LegacyRuleTracker ruleTracker;
    TargetingEvaluator targetingFilter;

    LegacyCollector(Map<String, NamedElement> variants, Map<String, Long> personalization, List<ExperimentItem> items, AppConfig appConfig) {
        this.variants = variants;
        this.personalization = personalization;
        this.items = items;
        this.appConfig = appConfig;
    }

    @Override
    public boolean visitElement(Flags element) {
        // Elements are collected only inside a current legacy rule whose targeting is visible, and
        // everything else is skipped.
        if (ruleTracker.getRule() != null && targetingFilter.isVisible()) {
            if (element instanceof NamedElement) {
                final String name = ((NamedElement) element).getName();
                // A name already present in either map is reported as a duplicate, but the newer
                // element is still stored and replaces any earlier variant.
                if (variants.containsKey(name) || personalization.containsKey(name)) {
                    appConfig.getErrorReporter().report(ErrorCodes.DUPLICATE_DECLARATION);
                }
                variants.put(name, (NamedElement) element);
            } else if (element instanceof BlockItem) {
                items.add(((BlockItem) element).getItem());
            }
        }
        return super.visitElement(element);
    }
}
