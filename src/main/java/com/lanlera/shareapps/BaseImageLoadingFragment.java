/*
 * Loads images into ImageViews through BitmapLoadTask, showing an AsyncDrawable with a placeholder
 * bitmap that points at its task until the result arrives. cancelPotentialWork keeps one task per
 * view: a task for another key is cancelled, and one for the same key is left running. A result is
 * shown and put into memoryCache only if its task is still the view's current one. memoryCache is
 * created in onCreate and sized in kilobytes, and entries removed from it are kept as weak references in
 * removedBitmaps until onDestroy. Subclasses supply loadBitmap, which maps a key to a Drawable.
 */
package com.lanlera.shareapps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import app.share.ThreadPoolTask;
import app.share.DebugLog;

/**
 * Holds the logic for loading bitmap according to file path.
 * Support memory and weak reference caching
 */
public abstract class BaseImageLoadingFragment extends BaseShareFragment {

    /**
     * Holds weak references of bitmaps evicted from the LruCache.
     */
    protected HashMap removedBitmaps = new HashMap<>();
    protected Bitmap placeholderBitmap;
    protected androidx.collection.LruCache memoryCache = null;
    /**
     * Set in onDestroy so cache removals during teardown are not saved into removedBitmaps, and reset in
     * onCreate.
     */
    protected boolean destroyed = false;

    @Override
    public void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        // The ic_image drawable must be a BitmapDrawable, or this cast throws.
        placeholderBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_image)).
                getBitmap();

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        DebugLog.logErrorWithTag("LruCache", "cacheSize=" + cacheSize);

        // Sizes are counted in kilobytes through h and sizeOfBitmap, the same unit as cacheSize: a
        // 256 MB max heap gives 262144 KB and a cacheSize of 32768, so a 1024x1024 ARGB_8888
        // bitmap of 4096 KB fills one eighth of it.
        memoryCache = new androidx.collection.LruCache(cacheSize) {

            @Override
            protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
                onEntryRemoved(evicted, (String) key, (Bitmap) oldValue, (Bitmap) newValue);
            }

            protected int sizeOfBitmap(String path, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }

            // Each removal reported through b lands here; while not destroyed, the old bitmap is
            // kept under its key as a weak reference.
            protected void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                DebugLog.logErrorWithTag("LruCache", "entryRemoved key=" + key + " oldVaue=" + oldValue.getByteCount() / 1024);
                if (!destroyed) {
                    removedBitmaps.put(key, new WeakReference<Bitmap>(oldValue));
                }
            }

            @Override
            protected int sizeOf(Object key, Object value) {
                return sizeOfBitmap((String) key, (Bitmap) value);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the map and cache are cleared, so removals reported while clearing skip
        // removedBitmaps.
        destroyed = true;
        removedBitmaps.clear();
        memoryCache.evictAll();
    }

    public abstract Drawable loadBitmap(String path);

    /**
     * The three loaders differ only in their starting bitmap and start call: loadImage uses
     * placeholderBitmap and executeOnPool, loadImageWithBitmap uses the given bitmap and execute,
     * and loadImageWithPlaceholder uses placeholderBitmap and execute. None of them starts a task
     * when the view already has one for the same key.
     */
    public void loadImage(String key, ImageView imageView) {
        if (cancelPotentialWork(key, imageView)) {
            final BitmapLoadTask task = new BitmapLoadTask(imageView);
            final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(getResources(), placeholderBitmap, task);
            // The drawable is set before the task starts, so getBitmapWorkerTask can find this
            // task both for later calls and for the result check.
            imageView.setImageDrawable(asyncDrawable);
            task.executeOnThreadPool(new String[]{key});
        }
    }

    public void loadImageWithBitmap(String key, ImageView imageView, Bitmap defaultBitmap) {
        if (cancelPotentialWork(key, imageView)) {
            final BitmapLoadTask task = new BitmapLoadTask(imageView);
            final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(getResources(), defaultBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(new String[]{key});
        }
    }

    public void loadImageWithPlaceholder(String key, ImageView imageView) {
        if (cancelPotentialWork(key, imageView)) {
            final BitmapLoadTask task = new BitmapLoadTask(imageView);
            final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(getResources(), placeholderBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(new String[]{key});
        }
    }

    public void setPlaceholder(Bitmap placeholder) {
        placeholderBitmap = placeholder;
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work
     * is in progress. Contains a reference to the actual worker task, so that
     * it can be stopped if a new binding is required, and makes sure that only
     * the last started worker task can bind its result.
     */
    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so getWorker returns null once the task is collected, which cancelPotentialWork
         * treats as no task.
         */
        private final WeakReference workerRef;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapLoadTask workerTask) {
            super(res, bitmap);
            workerRef =
                    new WeakReference(workerTask);
        }

        public BitmapLoadTask getWorker() {
            return (BitmapLoadTask) workerRef.get();
        }
    }

    /**
     * Returns true if the current download has been canceled or if there
     * was no download in progress on this image view.
     * Returns false if the download in progress deals with the same url.
     * The download is not stopped in that case.
     */
    public static boolean cancelPotentialWork(String bitmapKey, ImageView
            imageView) {
        final BitmapLoadTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String workerKey = bitmapWorkerTask.key;
            // key is set only when the task enters loadInBackground, so a task that has not
            // started yet is left alone and true is returned, letting the caller replace it on the
            // view.
            if (workerKey == null) {
                return true;
            } else if (!workerKey.equals(bitmapKey)) {
                // Once cancelled here, the old task's applyDrawable drops its result.
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated , cancel not needed
        return true;
    }

    /**
     * Retrieves the task associated with a particular ImageView.
     *
     * @return The worker task associated with an ImageView, or null if none.
     */
    private static BitmapLoadTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getWorker();
            }
        }
        return null;
    }

    class BitmapLoadTask
            extends ThreadPoolTask {
        private final WeakReference
                imageViewRef;
        /**
         * Set from path[0] in loadInBackground and reused as the memoryCache key.
         */
        private String key;

        public BitmapLoadTask(ImageView imageView) {
            imageViewRef = new
                    WeakReference(imageView);
        }

        protected Drawable loadInBackground(String... path) {
            key = path[0];
            return loadBitmap(key);
        }

        protected void applyDrawable( Drawable drawable) {
            if (isCancelled()) {
                drawable = null;
            }

            if (imageViewRef != null && drawable != null) {
                final ImageView targetView = (ImageView) imageViewRef.get();
                final BitmapLoadTask worker =
                        getBitmapWorkerTask(targetView);
                // Only the task referenced by the view's current AsyncDrawable may set the image,
                // so a slower earlier load cannot overwrite a newer one, and only then is the
                // bitmap cached.
                if (this == worker && targetView != null) {
                    targetView.setImageDrawable(drawable);
                    //put into LruCache
                    synchronized (memoryCache) {
                        if (drawable instanceof BitmapDrawable) {
                            memoryCache.put(key, ((BitmapDrawable) drawable).getBitmap());
                        }
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The load methods pass a one-element String array, which this cast expects.
            return loadInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyDrawable((Drawable) result);
        }
    }

}
