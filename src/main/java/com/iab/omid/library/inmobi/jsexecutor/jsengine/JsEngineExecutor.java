/*
 * Runs JavaScript in a sandboxed engine and answers the script's timer, URL ping, download and
 * attestation requests from native code. The constructor queues engine setup, which registers
 * callbacks and injects an omidNative bridge object. Setup then starts a loop that awaits the
 * script's next queued message, handles it, and awaits again. Requests carry numeric ids, and
 * native results go back by evaluating omidNative.__onSuccess, __onFailure or __fireTimer with
 * that id. Engine work and all future callbacks run on one executor thread. shutdown runs once and
 * closes the engine behind work already queued.
 */
package com.iab.omid.library.inmobi.jsexecutor.jsengine;

import F0.F_2;
import F0.u_2;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.iab.omid.library.inmobi.attestation.AttestationHandler;
import com.iab.omid.library.inmobi.jsexecutor.JsExecutor;
import com.iab.omid.library.inmobi.jsexecutor.jsengine.wrapper.EngineWrapper;
import com.iab.omid.library.inmobi.jsexecutor.jsengine.wrapper.SandboxWrapper;
import com.iab.omid.library.inmobi.utils.Logger;

import pool.b_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class JsEngineExecutor implements JsExecutor {

    private final SandboxWrapper sandbox;
    /**
     * Kept as a field so the exact instance registered in injectBridge can be unregistered in
     * releaseEngine; any engine failure reported through it logs the failure and shuts this
     * executor down.
     */
    private final b_2 failureHandler =
            failure -> onExecutorFailure((F_2) failure);
    /**
     * This single thread creates the engine, runs every evaluation and receives every future,
     * failure and console callback, so the engine is never used concurrently. Because tasks run in
     * submission order, initialize finishes before any later task reads engine.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final TimerScheduler timers;
    private final ResourceDownloader resourceDownloader;
    private EngineWrapper engine;

    public JsEngineExecutor(
            SandboxWrapper sandbox,
            ResourceDownloader resourceDownloader,
            TimerScheduler timers) {
        this.timers = timers;
        this.resourceDownloader = resourceDownloader;
        this.sandbox = sandbox;

        executor.execute(() -> initialize(sandbox));
    }

    /**
     * Only sandboxes reporting this feature are chosen, because the bridge's receive loop needs an
     * evaluation that returns a Promise to resolve to its value.
     */
    public static boolean supportsPromiseReturn(
            SandboxWrapper sandbox) {
        return sandbox.isFeatureSupported("JS_FEATURE_PROMISE_RETURN");
    }

    /**
     * Arguments are appended as their plain string form without quoting, so string arguments must
     * already be JavaScript literals. For example, ("__onSuccess", 3, "\"ok\"") gives
     * omidNative.__onSuccess(3,"ok").
     */
    private static String buildNativeCall(String method, Object... args) {
        StringBuilder s = new StringBuilder("omidNative");
        s.append(".").append(method).append("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) s.append(",");
            s.append(args[i]);
        }
        return s.append(")").toString();
    }

    private void initialize(
            SandboxWrapper sandbox) {
        this.engine = sandbox.createEngine();
        injectBridge(sandbox, engine);
    }

    private void injectBridge(
            SandboxWrapper sandbox,
            EngineWrapper engine) {
        engine.addFailureCallback(executor, failureHandler);

        if (sandbox.isFeatureSupported("JS_FEATURE_CONSOLE_MESSAGING")) {
            engine.setConsoleCallback(executor, (u_2) message -> logConsoleMessage(message));
        }

        // The injected object keeps callbacks in cbs by id and numbers requests from 1. It sends
        // each request as a JSON string carrying method and id through enq, which resolves the
        // single pending waiter pr or else appends to queue q. +delay || 0 turns a missing or
        // non-numeric delay into 0. Attestation scripts post through omidJsAttestationListener
        // into the same queue.
        injectScript("this.omidNative = (function() {\n" +
                "var cbs = {}, nextId = 1, q = [], pr = null;\n" +
                "function enq(m) { if (pr) { pr(m); pr = null; } else { q.push(m); } }\n" +
                "function req(m, cb, msg) {\n" +
                "var id = msg.id = nextId++;\n" +
                "if (cb) cbs[id] = cb;\n" +
                "msg.method = m;\n" +
                "enq(JSON.stringify(msg));\n" +
                "return id;\n" +
                "}\n" +
                "function cancelTimer(id) {\n" +
                "delete cbs[id];\n" +
                "enq(JSON.stringify({method: 'cancelTimer', id: id}));\n" +
                "}\n" +
                "globalThis.omidJsAttestationListener = { postMessage: enq };\n" +
                "return {\n" +
                "__onSuccess: function(id, content) {\n" +
                "var c = cbs[id]; if (c && c.success) c.success(content); delete cbs[id];\n" +
                "},\n" +
                "__onFailure: function(id) {\n" +
                "var c = cbs[id]; if (c && c.failure) c.failure(); delete cbs[id];\n" +
                "},\n" +
                "__fireTimer: function(id) {\n" +
                "var t = cbs[id]; if (t) { t.fn(); if (!t.repeat) delete cbs[id]; }\n" +
                "},\n" +
                "__waitNextMessage: function() {\n" +
                "return new Promise(function(res) {\n" +
                "if (q.length > 0) res(q.shift()); else pr = res;\n" +
                "});\n" +
                "},\n" +
                "setTimeout: function(fn, delay) {\n" +
                "return req('setTimeout', {fn: fn, repeat: false}, {delay: (+delay || 0)});\n" +
                "},\n" +
                "setInterval: function(fn, delay) {\n" +
                "return req('setInterval', {fn: fn, repeat: true}, {delay: (+delay || 0)});\n" +
                "},\n" +
                "clearTimeout: cancelTimer,\n" +
                "clearInterval: cancelTimer,\n" +
                "sendUrl: function(url, sCb, fCb) {\n" +
                "req('sendUrl', {success: sCb, failure: fCb}, {url: url});\n" +
                "},\n" +
                "downloadJavaScriptResource: function(url, sCb, fCb) {\n" +
                "req('downloadJS', {success: sCb, failure: fCb}, {url: url});\n" +
                "}\n" +
                "};\n" +
                "})();");
        pollNextMessage();
    }

    /**
     * Handles one message and only then asks for the next, so messages are processed one at a time
     * in the order the script queued them.
     */
    private void dispatchMessage(String result) {
        handleMessage(result);
        pollNextMessage();
    }


    /**
     * The evaluation resolves once the script has a message; success dispatches it and failure
     * just polls again. At most one __waitNextMessage call is outstanding, matching the script's
     * single pr.
     */
    private void pollNextMessage() {
        String call = buildNativeCall("__waitNextMessage");
        addFutureCallback(
                call,
                result -> dispatchMessage((String) result),
                throwable -> onMessageFailure((Throwable) throwable));
    }

    @Override
    public void shutdown() {
        // compareAndSet makes any second call return at once. Timers and downloads stop on the
        // calling thread, while closing the engine is queued behind tasks already waiting on the
        // executor.
        if (!released.compareAndSet(false, true)) {
            return; // already released
        }
        timers.cancelAll();
        resourceDownloader.shutdown();
        executor.execute(this::shutdownExecutor);
    }

    @Override
    public void evaluate(String script) {
        // After release nothing new is queued; if the executor has already shut down, the
        // rejection is caught and only logged.
        if (released.get()) {
            return;
        }
        try {
            executor.execute(() -> evaluateScript(script));
        } catch (RejectedExecutionException e) {
            Logger.debug("JsEngineExecutor: executor was released before script could be evaluated");
        }
    }

    @Override
    public void injectResource(String url, String verificationParametersJson) {
        // The fetch and the wrapping run on a downloader thread, and evaluate then moves the
        // script onto the executor; a failed fetch is only logged and the script is never told.
        resourceDownloader.fetchUrlAsync(
                url,
                resourceContent -> wrapInjectedScript(verificationParametersJson, (String) resourceContent),
                throwable -> logInjectionFailure(url, (Exception) throwable));
    }

    private void wrapInjectedScript(String verificationParametersJson, String resourceContent) {
        // %1$s is the downloaded script and %2$s is the verification parameters JSON quoted as a
        // JavaScript string, passed in as injectionId. The script runs with globalThis, this and
        // omidVerificationProperties bound to proxies: reading injectionId yields that string, and
        // every other read falls through to the real object.
        evaluate(String.format("(function(injectionId) {\n" +
                        "var scopedProps = new Proxy(this.omidVerificationProperties || {}, {\n" +
                        "get: function(target, prop) {\n" +
                        "return prop === 'injectionId' ? injectionId : Reflect.get(target, prop);\n" +
                        "}\n" +
                        "});\n" +
                        "var scopedGlobal = new Proxy(this, {\n" +
                        "get: function(target, prop) {\n" +
                        "return prop === 'omidVerificationProperties' ? scopedProps : Reflect.get(target, prop);\n" +
                        "}\n" +
                        "});\n" +
                        "return (function(globalThis, omidVerificationProperties) {\n" +
                        "%1$s\n" +
                        "}).call(scopedGlobal, scopedGlobal, scopedProps);\n" +
                        "}).call(this, %2$s);",
                resourceContent, JSONObject.quote(verificationParametersJson)));
    }

    private void evaluateScript(String script) {
        injectScript(script);
    }

    private void injectScript(String script) {
        addFutureCallback(script, null, throwable -> logEvaluateFailure((Throwable) throwable));
    }

    private void addFutureCallback(
            String script,
            final b_2 onResult,
            final b_2 onFailure) {
        // Once released, the engine may already be closed, so nothing is evaluated and no callback
        // is registered.
        if (released.get()) return;
        ListenableFuture future = evaluateFuture(script);
        FutureCallback<String> callback = new FutureCallback<String>() {
            @Override
            public void onSuccess(String value) {
                if (onResult != null) {
                    onResult.accept(value);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (onFailure != null) {
                    onFailure.accept(throwable);
                }
            }
        };

        Futures.addCallback(
                future,
                callback,
                executor);
    }

    private ListenableFuture evaluateFuture(String script) {
        try {
            return engine.evaluate(script);
        } catch (IllegalStateException ilStateException) {
            return Futures.immediateFailedFuture(ilStateException);
        }
    }

    /**
     * Any parse error or handler exception is caught and logged, so one bad message never stops
     * the receive loop. A message without method yields the empty string and lands in the default
     * case.
     */
    private void handleMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String method = json.optString("method");
            switch (method) {
                case "sendUrl": {
                    // optInt gives 0 when id is missing, which matches no script callback, since
                    // script ids start at 1.
                    int id = json.optInt("id");
                    resourceDownloader.pingUrlAsync(
                            json.optString("url"),
                            result -> resolveUrlRequest(id, (String) result),
                            throwable -> rejectUrlRequest(id, (Exception) throwable));
                    break;
                }
                case "attest":
                    AttestationHandler.handleAttestation(json.getJSONObject("data"));
                    break;
                case "cancelTimer":
                    int cancelId = json.optInt("id");
                    timers.cancel(cancelId);
                    break;
                case "downloadJS": {
                    int id = json.optInt("id");
                    resourceDownloader.fetchUrlAsync(
                            json.optString("url"),
                            result -> resolveResourceRequest(id, (String) result),
                            throwable -> rejectResourceRequest(id, (Exception) throwable));
                    break;
                }
                case "setInterval": {
                    int id = json.optInt("id");
                    long delay = json.optLong("delay");
                    // The id is the one the script stored its callback under, so __fireTimer can
                    // find it; scheduling an id again replaces the earlier timer.
                    timers.schedule(id, delay, true, () -> onInterval(id));
                    break;
                }
                case "setTimeout": {
                    int id = json.optInt("id");
                    long delay = json.optLong("delay");
                    timers.schedule(id, delay, false, () -> onTimeout(id));
                    break;
                }
                default:
                    Logger.debug(
                            "JsEngineExecutor: unsupported method: " + method);
                    break;
            }
        } catch (Exception exception) {
            Logger.debug(
                    "JsEngineExecutor: handleMessage error: " + exception.getMessage(), exception);
        }
    }

    private void onTimeout(int id) {
        fireTimer(id);
    }

    private void onInterval(int id) {
        fireTimer(id);
    }

    private void resolveResourceRequest(int id, String content) {
        invokeSuccessCallback(id, content);
    }

    private void rejectResourceRequest(int id, Exception exception) {
        invokeFailureCallback(id);
    }

    /**
     * Called when a sendUrl request completes.
     *
     * @param id      id of callback
     * @param content result of the request (may be null)
     */
    private void resolveUrlRequest(int id, String content) {
        invokeSuccessCallback(id, content);
    }

    private void rejectUrlRequest(int id, Exception exception) {
        invokeFailureCallback(id);
    }

    /**
     * Null content, which a completed sendUrl ping always passes, becomes the literal null.
     * Otherwise the text is JSON-quoted, so content a"b with id 5 produces
     * omidNative.__onSuccess(5,"a\"b").
     */
    private void invokeSuccessCallback(int id, String content) {
        String quotedContent =
                content != null ? JSONObject.quote(content) : "null";
        evaluate(buildNativeCall("__onSuccess", id, quotedContent));
    }

    private void invokeFailureCallback(int id) {
        evaluate(buildNativeCall("__onFailure", id));
    }

    private void fireTimer(int id) {
        evaluate(buildNativeCall("__fireTimer", id));
    }

    private static void logEvaluateFailure(Throwable throwable) {
        Logger.debug("JsEngineExecutor: evaluate failure: " + throwable);
    }

    private static void logInjectionFailure(String url, Exception exception) {
        Logger.info(
                "JsEngineExecutor: failed to inject JS resource from: " + url + ", error: " + exception.getMessage());
    }

    /**
     * The cause is ignored; polling again keeps the loop alive until addFutureCallback sees
     * released and stops.
     */
    private void onMessageFailure(Throwable throwable) {
        pollNextMessage();
    }

    private void onExecutorFailure(F_2 failure) {
        Logger.error(
                "JsEngineExecutor: Executor failure: " + failure + "; releasing executor");
        shutdown();
    }

    private void logConsoleMessage(u_2.a_2 entry) {
        // The values 4, 8 and 16 go to info, error and warning logging; every other value is
        // logged as debug.
        switch (entry.a()) {
            case 4:
                Logger.info(entry.d());
                break;
            case 8:
                Logger.error(entry.d());
                break;
            case 16:
                Logger.warning(entry.d());
                break;
            default:
                Logger.debug(entry.d());
                break;
        }
    }

    private void releaseEngine() {
        engine.removeFailureCallback(failureHandler);
        if (sandbox.isFeatureSupported("JS_FEATURE_CONSOLE_MESSAGING")) {
            engine.clearConsoleCallback();
        }
        engine.close();
    }

    /**
     * This runs on the executor after the tasks queued before shutdown. executor.shutdown then
     * makes later execute calls throw RejectedExecutionException, which evaluate catches.
     */
    private void shutdownExecutor() {
        releaseEngine();
        executor.shutdown();
    }
}
