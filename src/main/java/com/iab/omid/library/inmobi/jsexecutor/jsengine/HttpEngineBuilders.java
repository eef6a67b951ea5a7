/*
 * Returns a new builder on each call; HttpEngineConnector adds cache settings to it and builds the
 * one shared engine from it.
 */
package com.iab.omid.library.inmobi.jsexecutor.jsengine;

import android.content.Context;
import android.net.http.HttpEngine;

/**
 * Creates {@link HttpEngine.Builder} instances; only used after the runtime SDK
 * extension check in {@link HttpConnectionFactory}.
 */
public abstract class HttpEngineBuilders {

    public static HttpEngine.Builder createBuilder(Context context) {
        return new HttpEngine.Builder(context);
    }
}
