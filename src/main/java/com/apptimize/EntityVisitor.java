/*
 * Visitor over the entity kinds, with one visit overload per kind, each returning a boolean to its
 * caller.
 */
package com.apptimize;

public interface EntityVisitor
{
  boolean visit(CommandMessage commandMessage);
  boolean visit(LegacyRule legacyRule);
  boolean visit(RuleSet ruleSet);
  boolean visit(Action action);
  boolean visit(Experiment experiment);
  boolean visit(Flags flag);
  boolean visit(EntityGroup entityGroup);
  boolean visit(AudienceRule audienceRule);
}
