/*
 * Empty abstract class with no members and no behavior of its own.
 */
package com.iab.omid.library.inmobi.jsexecutor.jsengine;

public abstract class JsSandboxCompat {
}
