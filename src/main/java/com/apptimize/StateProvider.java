/*
 * One callback-style method: implementations receive the phase, config and context, and answer
 * through the callback.
 */
package com.apptimize;

// A part that prepares its state for a config (e.g. downloads); it must always call the callback back.
interface StateProvider {
    void onStateChange(ProviderPhase phase, ConfigNode config, EvaluationContext context, ProviderCallback callback);
}
