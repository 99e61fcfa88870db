/*
 * Process-wide LRU cache of bitmaps keyed by string.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.graphics.Bitmap
import android.util.LruCache

object MemCache {
    // Memory
    private val cacheSize = 6 * 1024 // 6MB
    private val mMemoryCache = object : LruCache<String, Bitmap>(cacheSize) {
        override fun sizeOf(key: String, bitmap: Bitmap): Int {
            // Example: a 100×100 ARGB_8888 bitmap has 400 row bytes, so 400 × 100 / 1024 = 39 KB
            // after integer division.
            return bitmap.rowBytes * bitmap.height / 1024
        }
        override fun entryRemoved(evicted: Boolean, key: String, oldValue: Bitmap, newValue: Bitmap?) {
            if (oldValue.isRecycled) { }
        }
    }

    fun getImage(key: String): Bitmap? {
        val bitmap = mMemoryCache.get(key)
        // A recycled bitmap counts as absent, so setImage can store a replacement.
        if (bitmap != null && bitmap.isRecycled) {
            return null
        }
        return bitmap
    }

    fun setImage(key: String, bitmap: Bitmap?) {
        if (!hasImage(key) && bitmap != null) {
            mMemoryCache.put(key, bitmap)
        }
    }

    fun hasImage(key: String): Boolean {
        return getImage(key) != null
    }

    fun clear() {
        mMemoryCache.evictAll()
    }
}
