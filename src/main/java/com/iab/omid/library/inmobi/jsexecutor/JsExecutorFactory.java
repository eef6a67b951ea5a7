/*
 * Supplies a single shared instance that chooses how JavaScript gets run. createExecutor reads the
 * context and the optional sandbox provider from SdkManager. It returns a sandboxed-engine
 * executor when a sandbox that supports promise return is available, and otherwise a WebView
 * executor with attestation support. createWebViewExecutor instead wraps a WebView the caller
 * already has.
 */
package com.iab.omid.library.inmobi.jsexecutor;

import android.content.Context;
import android.webkit.WebView;

import com.iab.omid.library.inmobi.attestation.AttestationClient;
import com.iab.omid.library.inmobi.attestation.AttestationStore;
import com.iab.omid.library.inmobi.internal.SdkManager;
import com.iab.omid.library.inmobi.jsexecutor.jsengine.JsEngineExecutor;
import com.iab.omid.library.inmobi.jsexecutor.jsengine.HttpConnectionFactory;
import com.iab.omid.library.inmobi.jsexecutor.jsengine.ResourceDownloader;
import com.iab.omid.library.inmobi.jsexecutor.jsengine.TimerScheduler;
import com.iab.omid.library.inmobi.jsexecutor.jsengine.wrapper.SandboxProviderWrapper;
import com.iab.omid.library.inmobi.jsexecutor.jsengine.wrapper.SandboxWrapper;
import com.iab.omid.library.inmobi.jsexecutor.webview.ExternalWebViewExecutor;
import com.iab.omid.library.inmobi.jsexecutor.webview.WebViewExecutor;
import com.iab.omid.library.inmobi.utils.Logger;

public class JsExecutorFactory {

    private static final JsExecutorFactory instance = new JsExecutorFactory();

    // Singleton
    private JsExecutorFactory() {
    }

    public static JsExecutorFactory getInstance() {
        return instance;
    }

    /**
     *  Decides which implementation to use and returns a new JsExecutor
     *  <ul>
     *   <li> JsEngineExecutor if a sandbox is provided and supports promise return;
     *   <li> WebViewExecutor otherwise.
     *  </ul>
      */
    public JsExecutor createExecutor() {
        Context context = SdkManager.getInstance().getContext();
        SandboxProviderWrapper sandboxProvider = SdkManager.getInstance().getSandboxProvider();
        SandboxWrapper sandbox =
                sandboxProvider != null ? sandboxProvider.getSandbox() : null;
        // Promise return is required because JsEngineExecutor's message loop evaluates a call that
        // returns a Promise and waits for its resolved value.
        if (sandbox != null && JsEngineExecutor.supportsPromiseReturn(sandbox)) {
            Logger.debug(
                    "JsExecutorFactory: using JsEngineExecutor (JavaScriptSandbox provided"
                            + " and supported)");
            // Each call builds a new downloader and timer scheduler, which the returned executor
            // stops in its own shutdown; the connection factory's response cache is flushed at
            // that point.
            return new JsEngineExecutor(sandbox, new ResourceDownloader(new HttpConnectionFactory(context)), new TimerScheduler());
        }

        return new WebViewExecutor(
                context,
                AttestationClient.create(context),
                AttestationStore.getInstance());
    }

    /**
     * Creates a new JsExecutor based on a WebView
     * */
    public JsExecutor createWebViewExecutor(WebView webView) {
        // A null WebView gives null rather than an executor, so callers must check the result.
        if (webView == null) {
            return null;
        }

        return new ExternalWebViewExecutor(webView);
    }
}
