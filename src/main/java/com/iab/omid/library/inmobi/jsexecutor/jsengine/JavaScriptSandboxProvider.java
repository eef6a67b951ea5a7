package com.iab.omid.library.inmobi.jsexecutor.jsengine;

import F0.B_2;

/**
 * Application hook that allows the integration to supply a JavaScript sandbox.
 */
public interface JavaScriptSandboxProvider {

    /** @return a sandbox, or {@code null}. */
    B_2 getSandbox();
}
