/*
 * warmUp has an empty body; getEngine calls it under its lock before building.
 */
package com.iab.omid.library.inmobi.jsexecutor.jsengine;

/**
 * Hook invoked before the HTTP engine is first built; currently does nothing.
 */
public abstract class HttpEngineWarmup {

    public static void warmUp() {
    }
}
