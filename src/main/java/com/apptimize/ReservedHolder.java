/*
 * Empty package-private class with no fields or methods.
 */
package com.apptimize;

class ReservedHolder {
}
