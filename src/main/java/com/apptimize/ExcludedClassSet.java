/*
 * Raw set seeded with the error reporter's class name at construction.
 */
package com.apptimize;

import java.util.HashSet;

final class ExcludedClassSet extends HashSet {
	ExcludedClassSet() {
		this.add(ErrorReporter.class.getName());
	}
}
