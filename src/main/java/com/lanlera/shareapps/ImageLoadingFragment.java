/*
 * Base fragment that loads images into ImageViews off the main thread, one background task per
 * view, and keeps decoded bitmaps in a cache bounded by memory. A load call first asks
 * cancelPotentialWork whether the view already has a task for the same URL. If not, it puts an
 * AsyncDrawable showing the placeholder into the view; that drawable holds a weak link to the new
 * task, which is how later calls and the task itself find out which task currently owns the view.
 * The task calls the subclass's loadDrawable in the background, sets the result only if it still
 * owns the view, then caches the bitmap. onCreate must run before any load, since it builds the
 * cache and the placeholder.
 */
package com.lanlera.shareapps;

import app.share.DebugLog;
import app.share.ThreadPoolTask;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class ImageLoadingFragment extends com.lanlera.shareapps.ShareFragment {
    /**
     * Bitmaps evicted from memoryCache while the fragment is alive, held by weak reference under
     * their URL key; cleared in onDestroy.
     */
    protected HashMap<String, WeakReference<Bitmap>> recycledBitmaps = new HashMap<>();
    protected LruCache<String, Bitmap> memoryCache = null;
    protected Bitmap placeholder;
    protected boolean destroyed = false;

    /**
     * Implemented by subclasses; it runs on a worker thread inside BitmapLoaderTask, so it must
     * not touch views.
     */
    public abstract Drawable loadDrawable(String url);
    /**
     * Placeholder drawable that marks an ImageView as owned by a pending task. The task is held
     * weakly so the view does not keep a finished task alive, and getTask returns null once the
     * task is collected.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference taskRef;
        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapLoaderTask task) {
            super(res, bitmap);
            taskRef = new WeakReference(task);
        }
        public BitmapLoaderTask getTask() {
            return (BitmapLoaderTask)taskRef.get();
        }
    }

    /**
     * Returns true when a new load should start. An owning task with a different URL is cancelled,
     * and one with the same URL gives false so the work is not repeated. A task whose currentUrl
     * is still null has not reached its background step, so it is left running but replaced; its
     * applyDrawable later finds it no longer owns the view and drops its result.
     */
    public static boolean cancelPotentialWork(String url, ImageView imageView) {
        BitmapLoaderTask bitmapTask = getBitmapTask(imageView);
        if (bitmapTask != null) {
            String taskUrl = bitmapTask.currentUrl;
            if (taskUrl == null)
                return true;
            if (!taskUrl.equals(url)) {
                bitmapTask.cancel(true);
            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled.
        return true;
    }

    private static BitmapLoaderTask getBitmapTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        placeholder = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_picture)).getBitmap();
        // The cache budget is one eighth of the heap limit in kilobytes; for example, a 256 MB
        // limit gives 262144 KB and a 32768 KB cache. sizeOf measures entries in the same unit.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        DebugLog.logErrorWithTag("LruCache", "cacheSize="+cacheSize);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }

            // Runs for evictions, removals and replacements; once onDestroy has set destroyed,
            // evictAll no longer fills recycledBitmaps.
            protected void entryRemoved(boolean evicted, String key,
                                        Bitmap oldValue, Bitmap newValue) {
                DebugLog.logErrorWithTag("LruCache", "entryRemoved key="+key+" oldVaue="+oldValue.getByteCount() / 1024);
                if(!destroyed)
                    recycledBitmaps.put(key, new WeakReference<Bitmap>(oldValue));
            }

        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the clear and evictAll so the eviction callbacks skip recycledBitmaps.
        destroyed = true;
        recycledBitmaps.clear();
        memoryCache.evictAll();
    }
    /**
     * Not static, so it can call the fragment's loadDrawable and reach memoryCache.
     */
    class BitmapLoaderTask extends ThreadPoolTask {
        private final WeakReference imageViewRef;
        private String currentUrl;
        public BitmapLoaderTask(ImageView imageView) {
            imageViewRef = new WeakReference(imageView);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadDrawableInBackground((String) params[0]);
        }

        protected Drawable loadDrawableInBackground(String... urls) {
            // currentUrl is set on the worker thread; cancelPotentialWork reads it from the
            // caller's thread to compare URLs.
            currentUrl = urls[0];
            return loadDrawable(currentUrl);
        }

        @Override
        protected void onPostExecute(Object drawable) {
            applyDrawable((Drawable) drawable);
        }

        protected void applyDrawable(Drawable drawable) {
            // A cancelled task drops its result so a stale image never replaces a newer one.
            if (isCancelled()) {
                drawable = null;
            }

            if (imageViewRef != null && drawable != null) {
                ImageView imageView = (ImageView) imageViewRef.get();
                BitmapLoaderTask bitmapTask = getBitmapTask(imageView);

                // Only the task that the view's AsyncDrawable still points at may set the image; a
                // task replaced by a later load call is ignored.
                if (this == bitmapTask && imageView != null) {
                    imageView.setImageDrawable(drawable);
                    // Cache writes are synchronized on memoryCache; only BitmapDrawable results
                    // are cached, keyed by URL.
                    synchronized (memoryCache) {
                        if (drawable instanceof BitmapDrawable)
                            memoryCache.put(currentUrl, ((BitmapDrawable) drawable).getBitmap());
                    }
                }
            }
        }
    }

    /**
     * Same flow as loadImageAsync, but the task runs through executeOnThreadPool instead of
     * execute.
     */
    public void loadImageSerial(final String filename, ImageView imageView) {
        if (cancelPotentialWork(filename, imageView)) {
            final BitmapLoaderTask task = new BitmapLoaderTask(imageView);
            final AsyncDrawable newDrawable = new AsyncDrawable(getResources(),
                    placeholder, task);
            imageView.setImageDrawable(newDrawable);

            task.executeOnThreadPool(filename);
        }
    }

    /**
     * The given placeholder is used for this view only; the fragment's default is left unchanged.
     */
    public void loadImageWithPlaceholder(final String filename, ImageView imageView, final Bitmap placeholder) {
        if (cancelPotentialWork(filename, imageView)) {
            final BitmapLoaderTask task = new BitmapLoaderTask(imageView);
            final AsyncDrawable newDrawable = new AsyncDrawable(getResources(),
                    placeholder, task);
            imageView.setImageDrawable(newDrawable);

            task.execute(filename);
        }
    }

    public void loadImageAsync(final String url, ImageView imageView) {
        if (cancelPotentialWork(url, imageView)) {
            final BitmapLoaderTask task = new BitmapLoaderTask(imageView);
            final AsyncDrawable newDrawable = new AsyncDrawable(getResources(),
                    placeholder, task);
            imageView.setImageDrawable(newDrawable);
            task.execute(url);
        }
    }

    // Replaces the default placeholder bitmap.
    public void setPlaceholder(Bitmap bitmap) {
        placeholder = bitmap;
    }
}
