/*
 * A setting whose value is a list of block entries, plus the id and weight from BaseSetting.
 */
package com.apptimize;

import java.util.List;

public class BlockListSetting extends BaseSetting {
    private final List<BlockEntry> value;

    public BlockListSetting(long id, double weight, List<BlockEntry> value) {
        super(id, weight);
        this.value = value;
    }

    public List<BlockEntry> getValue() {
        return value;
    }
}
