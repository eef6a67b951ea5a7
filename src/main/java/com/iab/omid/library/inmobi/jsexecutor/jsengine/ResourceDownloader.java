/*
 * Sends GET requests on a thread pool and reports each outcome through the given success and
 * failure callbacks, which run on the pool thread. fetchUrlAsync reads the whole response as UTF-8
 * text, while pingUrlAsync only waits for the status code and passes null on success. Connections
 * come from the HttpConnectionFactory passed in. After shutdown, new requests are dropped without
 * any callback.
 */
package com.iab.omid.library.inmobi.jsexecutor.jsengine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import pool.b_2;

public class ResourceDownloader {

    /**
     * A cached pool gives each request its own worker, so a slow download does not hold up other
     * requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final HttpConnectionFactory connectionFactory;

    public ResourceDownloader(HttpConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    void shutdown() {
        if (!released.compareAndSet(false, true)) {
            return; // already released
        }
        // Any second call returns at once. The flush is queued before shutdown so it still runs,
        // and requests already queued also finish.
        executor.execute(connectionFactory::flushResponseCache);
        executor.shutdown();
    }


    void fetchUrlAsync(String url, b_2 onSuccess, b_2 onFailure) {
        executeIfActive(
                () -> fetchUrlSafely(
                        onSuccess,
                        url,
                        onFailure),
                onFailure);
    }

    void pingUrlAsync(String url, final b_2 onSuccess, b_2 onFailure) {
        executeIfActive(
                () -> pingUrlSafely(
                        url,
                        onSuccess,
                        onFailure),
                onFailure);
    }

    /**
     * A rejected submission reports the exception to onFailure on the caller's thread rather than
     * on the pool.
     */
    private void executeIfActive(Runnable runnable, b_2 onFailure) {
        if (released.get()) {
            return;
        }
        try {
            executor.execute(runnable);
        } catch (RejectedExecutionException e) {
            onFailure.accept(e);
        }
    }

    private void fetchUrlSafely(
            b_2 onSuccess,
            String url,
            b_2 onFailure) {
        // A malformed URL throws MalformedURLException, which is an IOException, so it also
        // reaches onFailure.
        try {
            String content = readUrlContent(url);
            onSuccess.accept(content);
        } catch (IOException exception) {
            onFailure.accept(exception);
        }
    }

    private void pingUrlSafely(String url, b_2 onSuccess, b_2 onFailure) {
        try {
            pingUrl(url);
            onSuccess.accept(null);
        } catch (IOException exception) {
            onFailure.accept(exception);
        }
    }

    /**
     * Sends an uncached GET request to the URL and discards the response.
     */
    private void pingUrl(String url) throws IOException {
        URL resourceUrl = new URL(url);
        HttpURLConnection connection = connectionFactory.openConnection(resourceUrl);
        try {
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            // Reading the status code sends the request; the body is never read, and with caching
            // off the ping is not answered from the cache.
            connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private String readUrlContent(String url) throws IOException {
        URL resourceUrl = new URL(url);
        HttpURLConnection connection = connectionFactory.openConnection(resourceUrl);

        try {
            connection.setRequestMethod("GET");
            try (InputStream inputStream = connection.getInputStream()) {
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int bytesRead;
                // The whole body is collected in memory in 4096-byte chunks before being decoded
                // as UTF-8.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, bytesRead);
                }
                return byteBuffer.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
