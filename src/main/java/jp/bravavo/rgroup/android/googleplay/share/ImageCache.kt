/*
 * Keeps Bitmaps in a process-wide in-memory map keyed by string. Clearing swaps in a fresh empty
 * map rather than removing entries.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.graphics.Bitmap

object ImageCache {
    private var cache = HashMap<String, Bitmap>()
    @JvmStatic
    fun getImage(key: String): Bitmap? {
        return if (cache.containsKey(key)) {
            cache[key]
        } else null
    }
    @JvmStatic
    fun setImage(key: String, image: Bitmap) {
        cache[key] = image
    }
    @JvmStatic
    fun clearCache() {
        cache = HashMap()
    }
}
