/*
 * Fluent builder base that collects a set of ids and a list of timing records, then passes itself
 * to `EventListRequest`.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class IdSetBuilder<T extends IdSetBuilder<T>> extends BaseBuilder<T, EventListRequest> {
    private Set<Long> ids;
    private List<TimingRecord> tags;

    public IdSetBuilder(EventType config) {
        super(config);
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setTags(List<TimingRecord> tags) {
        this.tags = tags;
        return self();
    }

    // The map is accepted but not stored.
    public T withParams(Map<String, Object> params) {
        return self();
    }

    /**
     * Static, with a wildcard builder parameter, so request code can read the fields of any
     * concrete subtype.
     */
    static Set<Long> getIds(IdSetBuilder<?> b) { return b.ids; }
    static List<TimingRecord> getTags(IdSetBuilder<?> b) { return b.tags; }

    @Override
    public EventListRequest build() {
        // The request takes the builder itself; unset ids or tags are null.
        return new EventListRequest(this);
    }
}
