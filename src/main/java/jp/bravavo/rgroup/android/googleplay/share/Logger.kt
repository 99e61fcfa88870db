/*
 * Wraps android.util.Log so that every call writes only in debug builds, where BuildConfig.DEBUG
 * is true, and release builds log nothing. Overloads without a tag use the shared tag rgroup, and
 * heap dumps native and Java memory figures in whole megabytes.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.os.Debug
import android.util.Log
import jp.bravavo.rgroup.android.googleplay.BuildConfig
import kotlin.jvm.JvmStatic

object Logger {
    private const val TAG: String = "rgroup"
    /**
     * JvmStatic lets Java call these three as static methods on Logger.
     */
    @JvmStatic
    fun d(tag: String, msg: String) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg)
        }
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, msg)
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, msg)
        }
    }

    fun d(msg: String) {
        if (BuildConfig.DEBUG) {
            if (BuildConfig.DEBUG) android.util.Log.d(TAG, msg);
        }
    }

    fun e(msg: String) {
        if (BuildConfig.DEBUG) {
            if (BuildConfig.DEBUG) android.util.Log.e(TAG, msg);
        }
    }

    fun v(msg: String) {
        if (BuildConfig.DEBUG) {
            if (BuildConfig.DEBUG) android.util.Log.v(TAG, msg);
        }
    }

    fun v(tag:String, msg: String) {
        if (BuildConfig.DEBUG) {
            if (BuildConfig.DEBUG) android.util.Log.v(tag, msg);
        }
    }

    fun i(msg: String) {
        if (BuildConfig.DEBUG) {
            if (BuildConfig.DEBUG) android.util.Log.i(TAG, msg);
        }
    }

    fun w(msg: String) {
        if (BuildConfig.DEBUG) {
            if (BuildConfig.DEBUG) android.util.Log.w(TAG, msg);
        }
    }
    fun w(tag:String, msg: String) {
        if (BuildConfig.DEBUG) {
            if (BuildConfig.DEBUG) android.util.Log.w(tag, msg);
        }
    }


    //ヒープの状態出力
    fun heap() {
        // Calls the one-argument overload with the shared tag.
        heap(Logger.TAG)
    }
    fun heap(tag:String = Logger.TAG) {
        if (BuildConfig.DEBUG) {
            // Divisor of one mebibyte; integer division drops the remainder, so 1.9 MB prints as
            // 1.
            val n = (1024 * 1024).toLong()
            val nf = Debug.getNativeHeapSize() / n
            val na = Debug.getNativeHeapAllocatedSize() / n
            val nr = Debug.getNativeHeapFreeSize() / n
            // Java heap figures: free, used as total minus free, and the maximum the runtime may
            // grow to.
            val df = Runtime.getRuntime().freeMemory() / n
            val da = (Runtime.getRuntime().totalMemory()
                    - Runtime.getRuntime().freeMemory()) / n
            val dr = Runtime.getRuntime().maxMemory() / n
            // Written at error level, so it shows even when the log view filters out lower levels.
            Log.e(tag, "m=$n : nf=$nf : na=$na : nr=$nr : df=$df : da=$da : dr=$dr")
        }
    }
}
