/*
 * Interface exposing a main list and an alternate list of Criterion objects.
 */
package com.apptimize;

import java.util.List;

public interface ElementListProvider
{
    List<Criterion> getAlternateElements();

    List<Criterion> getElements();
}
