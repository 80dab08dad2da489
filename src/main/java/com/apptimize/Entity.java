/*
 * A tree node with visitor support: accept hands this node to the visitor, and getChildren gives
 * its subtree.
 */
package com.apptimize;

import java.util.List;

// A node of the config tree (CommandMessage root, RuleSet, Action, Experiment, Flags, LegacyRule/B, AudienceRule).
public interface Entity {
    boolean accept(EntityVisitor visitor);

    List<Entity> getChildren();
}
