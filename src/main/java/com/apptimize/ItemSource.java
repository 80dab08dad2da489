/*
 * Returns the current items each time getItems is called.
 */
package com.apptimize;

import java.util.List;

// A live source of items for an ItemSet.
interface ItemSource {
    List<Item> getItems();
}
