/*
 * Holds a list of items that comes either from a live ItemSource or from a fixed list given at
 * creation. When a source is present, getItems asks it afresh on every call and ignores any stored
 * list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ItemSet {
    private final ItemSource source;
    private final List<Item> items;

    public ItemSet(ItemSource source, List<Item> items) {
        this.source = source;
        // The list is copied so that later changes to the caller's list do not show here; a null
        // list stays null.
        this.items = items == null ? null : new ArrayList<Item>(items);
    }

    public static ItemSet ofSource(ItemSource source) {
        return new ItemSet(source, null);
    }

    public static ItemSet ofItems(List<Item> items) {
        return new ItemSet(null, items);
    }

    public ItemSource getSource() {
        return source;
    }

    public List<Item> getItems() {
        // A set made with ofItems has no source and returns the stored copy; one made with
        // ofSource returns whatever the source holds now.
        return source != null ? source.getItems() : items;
    }
}
