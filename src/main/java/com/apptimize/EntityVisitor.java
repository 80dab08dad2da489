package com.apptimize;

public interface EntityVisitor
{
  boolean visit(CommandMessage commandMessage);
  boolean visit(RuleTypeA ruleTypeA);
  boolean visit(RuleSet ruleSet);
  boolean visit(Action action);
  boolean visit(Experiment experiment);
  boolean visit(Flags flag);
  boolean visit(RuleTypeB ruleTypeB);
  boolean visit(AudienceRule audienceRule);
}
