/*
 * A single-method source of a list of strings.
 */
package com.apptimize;

import java.util.List;

public interface StringListProvider {
    List<String> getValues();
}
