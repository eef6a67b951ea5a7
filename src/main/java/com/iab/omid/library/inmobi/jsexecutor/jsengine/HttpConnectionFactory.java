/*
 * Opens the HttpURLConnection objects used for ResourceDownloader's requests. When the platform
 * check passes, connections come from a single HttpEngine held in a static volatile field, which
 * every factory in the process shares. That engine is built lazily under a class lock, with a disk
 * cache when a cache directory is usable. Otherwise the default URL handler is used, after reusing
 * or installing a process-wide response cache. The factory remembers that cache so
 * flushResponseCache can write it out.
 */
package com.iab.omid.library.inmobi.jsexecutor.jsengine;

import android.content.Context;
import android.net.http.HttpEngine;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.ext.SdkExtensions;

import com.iab.omid.library.inmobi.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Creates HTTP connections using the best available stack for the current platform.
 *
 * <p>On API 30+ with an S extension version of 7 or higher, routes
 * through {@link android.net.http.HttpEngine} via {@link HttpEngineConnector}.
 *
 * <p>Otherwise, delegates directly to {@link HttpURLConnection} and installs
 * an {@link HttpResponseCache} if none is installed yet.
 */
public class HttpConnectionFactory {

    private final Context context;
    private HttpResponseCache responseCache;

    public HttpConnectionFactory(Context context) {
        this.context = context;
    }

    public HttpURLConnection openConnection(URL url) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) >= 7) {
            return HttpEngineConnector.openConnection(context, url);
        }
        installResponseCache();
        return (HttpURLConnection) url.openConnection();
    }

    public void flushResponseCache() {
        if (responseCache != null) {
            responseCache.flush();
        }
    }

    private void installResponseCache() {
        // Runs before every fallback connection. When any response cache is already installed,
        // even one installed elsewhere in the process, it is reused, and it is the one
        // flushResponseCache flushes.
        responseCache = HttpResponseCache.getInstalled();
        if (responseCache != null) {
            return;
        }
        try {
            File cacheDir = new File(context.getCacheDir(), "omid_http_cache");
            // 10 * 1024 * 1024 is 10,485,760 bytes. If installing fails, the warning is logged and
            // responseCache stays null, so connections still open without a cache and
            // flushResponseCache does nothing.
            responseCache = HttpResponseCache.install(cacheDir, 10 * 1024 * 1024);
        } catch (IOException e) {
            Logger.warning("HttpConnectionFactory: HTTP response cache installation failed:" + e);
        }
    }

    private static abstract class HttpEngineConnector {
        private static volatile HttpEngine engine;

        private static HttpEngine.Builder configureCache(HttpEngine.Builder b, Context ctx) {
            File cacheDir = new File(ctx.getApplicationContext().getCacheDir(), "omid_http_cache");
            boolean dirReady = cacheDir.exists();
            // If the directory is missing and cannot be created, whether mkdirs returns false or
            // throws, the builder is returned unchanged and the engine is built without a cache.
            if (!dirReady) {
                try {
                    dirReady = cacheDir.mkdirs();
                } catch (SecurityException e) {
                    Logger.warning(
                            "HttpConnectionFactory: could not create cache dir: "
                                    + e.getMessage());
                }
            }
            if (dirReady && cacheDir.isDirectory()) {
                return b.setStoragePath(cacheDir.getAbsolutePath())
                        .setEnableHttpCache(HttpEngine.Builder.HTTP_CACHE_DISK, 10 * 1024 * 1024);
            }
            return b;
        }

        private static HttpEngine getEngine(Context ctx) {
            // Double-checked locking: the volatile read skips the lock once the engine is built,
            // and the second check under the lock stops two threads from both building it. Only
            // the first caller's application context is ever used.
            if (engine == null) {
                synchronized (HttpEngineConnector.class) {
                    if (engine == null) {
                        Context appCtx = ctx.getApplicationContext();
                        HttpEngineWarmup.warmUp();
                        HttpEngine.Builder builder = HttpEngineBuilders.createBuilder(appCtx);
                        engine = configureCache(builder, appCtx).build();
                    }
                }
            }
            return engine;
        }

        static HttpURLConnection openConnection(Context ctx, URL url)
                throws IOException {
            return (HttpURLConnection) getEngine(ctx).openConnection(url);
        }
    }
}
