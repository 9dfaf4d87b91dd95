/*
 * Keeps decoded bitmaps in memory for Volley's image loader and evicts the least recently used
 * ones once their total size passes the limit. Both the limit and each bitmap's cost are counted
 * in kilobytes.
 */
package com.valtarel.sdk.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return getBitmapSize(key, bitmap);
    }

    public static int defaultCacheSize() {
        // For example, a 256 MB heap is 262144 KB, which gives a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        return maxMemory / 8;
    }

    public BitmapCache() {
        this(defaultCacheSize());
    }

    public BitmapCache(int size) {
        super(size);
    }

    protected int getBitmapSize(String key, Bitmap bitmap) {
        // Integer division rounds down, so a bitmap under 1 KB costs zero toward the limit.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String key) {
        return get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        put(key, bitmap);
    }
}
