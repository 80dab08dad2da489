/*
 * Base of the local settings: an id and a weight that are fixed at construction, with getId
 * exposing the id.
 */
package com.apptimize;

// A locally declared setting (default or override of a dynamic variable or code block), turned into a Value by PropertyFactory.
public abstract class BaseSetting {
    static int counter;

    private final long id;
    private final double weight;

    protected BaseSetting(long id, double weight) {
        this.id = id;
        this.weight = weight;
    }

    public long getId() {
        return id;
    }
}
