/*
 * Routes screen starts through static helpers that Java callers reach via @JvmStatic, each handing
 * the intent to startActivity or startActivityForResult, sometimes after adding a flag or
 * finishing the caller. Nullable parameters are forced with !!, so a null context or activity, or
 * a null intent that needs a flag, throws NullPointerException before anything starts.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * 画面遷移管理
 */
object RActivityManager {

    @JvmStatic
    fun startActivity(context: Context?, intent: Intent?) {
        context!!.startActivity(intent)
    }

    /**
     * 遷移先を開き、現在の画面を閉じる
     */
    @JvmStatic
    fun startActivityAndCloseCurrentActivity(activity: Activity, intent: Intent?) {
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * 履歴に残さずに開く（戻ると元の画面）
     */
    @JvmStatic
    fun startActivityNoHistory(context: Context?, intent: Intent?) {
        // The flag is added to the caller's own Intent object.
        intent!!.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        context!!.startActivity(intent)
    }

    @JvmStatic
    fun startActivityForResult(activity: Activity?, intent: Intent?, requestCode: Int) {
        activity!!.startActivityForResult(intent, requestCode)
    }

    @JvmStatic
    fun startBrowser(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // browser.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
