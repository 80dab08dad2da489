/*
 * Supplies the current ConfigOptions each time it is asked.
 */
package com.apptimize;

// Source of the upload timing options (e.g. ConfigOptions::current).
interface OptionsProvider {
    ConfigOptions getOptions();
}
