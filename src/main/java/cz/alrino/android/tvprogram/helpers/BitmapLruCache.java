/*
 * Caches bitmaps with maxSize counted in bytes: each entry weighs row bytes times height, so 100
 * rows of 400 bytes count as 40000.
 */
package cz.alrino.android.tvprogram.helpers;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapLruCache<K> extends LruCache<K, Bitmap> {

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(K key, Bitmap bmp) {
        return bmp.getRowBytes() * bmp.getHeight();
    }

    @Override
    protected void entryRemoved(boolean evicted, K key, Bitmap oldBitmap, Bitmap newBitmap) {
        // evicted bitmaps are not recycled here
    }
}
