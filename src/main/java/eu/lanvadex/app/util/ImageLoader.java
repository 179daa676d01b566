/*
 * Subclasses supply processBitmap. loadImage first looks the key up in the optional LruCache; on a
 * miss it shows the loading bitmap and queues work on a two-thread pool that every loader shares.
 * Workers block while setPauseWork(true) is in effect, then decode, cache, and post the result
 * back through a main-thread Handler. Each ImageView's tag records the key it last asked for, and
 * that decides whether a late result is still wanted.
 */
package eu.lanvadex.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews off the main thread. Subclasses turn a key into a bitmap in
 * processBitmap; results are kept in a memory cache, and loading waits while paused (e.g. during a
 * fling).
 */
public abstract class ImageLoader {
    /**
     * Static, so all loaders in the process share these two threads.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);

    private final Context mContext;
    private final int mImageSize;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards mPauseWork; workers wait on it, and setPauseWork(false) wakes them all.
     */
    private final Object mPauseLock = new Object();
    private boolean mPauseWork = false;
    /**
     * Null until setLoadingImage is called; while it is null, a view that is loading is simply
     * cleared.
     */
    private Bitmap mLoadingBitmap;
    /**
     * Null until addImageCache is called, and nothing is cached without it.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    public ImageLoader(Context context, int imageSize) {
        mContext = context;
        mImageSize = imageSize;
    }

    protected abstract Bitmap processBitmap(Object data);

    public int getImageSize() {
        return mImageSize;
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
    }

    /**
     * Caches up to the given fraction of the heap, counted in kilobytes.
     */
    public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
        // E.g. 0.1 of a 64 MB heap gives round(0.1 × 67108864 / 1024) = 6554 kilobytes of
        // capacity.
        int kilobytes = Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
        mMemoryCache = new LruCache<String, Bitmap>(kilobytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are in kilobytes to match the capacity; the minimum of 1 stops bitmaps
                // under 1 KB from counting as free.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseLock) {
            mPauseWork = pauseWork;
            if (!pauseWork)
                mPauseLock.notifyAll();
        }
    }

    public void loadImage(final Object data, final ImageView imageView) {
        // Keys are the data's string form, so two data objects with equal strings share one cache
        // entry.
        final String key = String.valueOf(data);
        Bitmap cached = mMemoryCache == null ? null : mMemoryCache.get(key);
        // The tag is set even when the cache hits, so an older request still running for this view
        // won't overwrite the cached image.
        imageView.setTag(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageBitmap(mLoadingBitmap);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mPauseLock) {
                    // A loop rather than a single wait, so a worker woken while work is paused
                    // again goes back to waiting.
                    while (mPauseWork) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            // An interrupted worker drops its request, and the view keeps the
                            // loading bitmap.
                            return;
                        }
                    }
                }
                // Runs on the pool thread outside the lock, so decoding doesn't block
                // setPauseWork.
                final Bitmap bitmap = processBitmap(data);
                // A null result leaves the loading bitmap in place and caches nothing.
                if (bitmap == null)
                    return;
                if (mMemoryCache != null)
                    mMemoryCache.put(key, bitmap);
                // Views may only be touched on the main thread.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been recycled for another row meanwhile.
                        if (key.equals(imageView.getTag()))
                            imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
