/*
 * Reports the default display's width in physical pixels or in density-independent pixels.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * 画面サイズ取得
 */
object DisplayManager {

    @JvmStatic
    fun getDisplayWidthPixel(windowManager: WindowManager, context: Context): Int {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    @JvmStatic
    fun getDisplayWidthDip(windowManager: WindowManager, context: Context): Float {
        // The pixel width is divided by the density scale; for example, 1080 px at density 3.0
        // gives 360 dip.
        return getDisplayWidthPixel(windowManager, context) / context.resources.displayMetrics.density
    }
}
