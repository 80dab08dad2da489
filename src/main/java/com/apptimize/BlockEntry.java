/*
 * Wraps a code block for a block-list setting; Block keeps its items as a fixed copy.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// One entry of a block-list setting: the code block whose items become variant elements.
class BlockEntry {
    static final class Block {
        final List<ExperimentItem> items;

        Block(List<ExperimentItem> items) {
            // Because the list is copied before it is wrapped, later changes to the caller's list
            // don't show here; a null list becomes an empty one.
            this.items = items == null ? Collections.<ExperimentItem>emptyList() : Collections.unmodifiableList(new ArrayList<>(items));
        }
    }

    final Block block;

    BlockEntry(Block block) {
        this.block = block;
    }
}
