/*
 * Fluent builder base for a count, a set of ids and a list of timing records; `IndexedSetRequest`
 * reads them back through the package-private getters.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class IndexedSetBuilder<T extends IndexedSetBuilder<T>> extends BaseBuilder<T, IndexedSetRequest> {
    /**
     * Defaults to 0; `ids` and `tags` stay null unless they are set.
     */
    private int count;
    private Set<Long> ids;
    private List<TimingRecord> tags;

    public IndexedSetBuilder(EventType config) {
        super(config);
    }

    public T setCount(int count) {
        this.count = count;
        return self();
    }

    /**
     * Keeps the caller's set by reference, so later changes to it are visible when `build` runs.
     */
    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setTags(List<TimingRecord> tags) {
        this.tags = tags;
        return self();
    }

    int getCount() { return count; }
    Set<Long> getIds() { return ids; }
    List<TimingRecord> getTags() { return tags; }

    @Override
    public IndexedSetRequest build() {
        return new IndexedSetRequest(this);
    }
}
