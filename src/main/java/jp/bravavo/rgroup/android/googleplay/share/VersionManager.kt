/*
 * Checks whether the server has a newer version of this app than the installed one and, if so,
 * shows an update dialog on the main thread. checkLastVersion fetches the server version and
 * compares it with the local version name on a background thread, storing the outcome in the
 * public fields. It then posts a Runnable to the main looper, which reads those fields, so they
 * are always set before the post. The "newReleaseMessage" entry in the "loginInfo" preferences
 * records that the user declined the prompt. An odd third number in the server version makes the
 * update forced.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import androidx.core.content.pm.PackageInfoCompat
import jp.bravavo.rgroup.android.googleplay.R

class VersionManager {

    private val CLSNAME = "VersionManager"
    /**
     * These four fields are written by the background thread in checkLastVersion and read by the
     * Runnable it posts to the main thread.
     */
    var versionServer: String? = null
    var versionLocal: String? = null
    var isShowMessage = false
    var isForceUpdate = false

    companion object {
        /**
         * Reads this app's own long version code through PackageInfoCompat, and returns 0 if the
         * package lookup throws.
         */
        fun getVersionCode(context: Context): Long {
            val packageManager = context.packageManager
            var versionCode: Long = 0
            try {
                val packageInfo = packageManager
                        .getPackageInfo(context.packageName, 0)
                versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return versionCode
        }

        @JvmStatic
        fun getVersionName(context: Context): String {
            val packageManager = context.packageManager
            // Stays empty if the package lookup throws, so callers get "" rather than an
            // exception.
            var versionName = ""
            try {
                val packageInfo = packageManager
                        .getPackageInfo(context.packageName, 0)
                versionName = packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return versionName
        }

        fun isKisu(`val`: Int) : Boolean {
            return `val` % 2 == 1
        }
    }

    fun checkLastVersion(_context: Context, _activity: Activity, _comId: String, _clientId: String, _syncPassword: String) {

        val handler = Handler(Looper.getMainLooper())
        // The network call runs off the main thread, and the Handler created above brings the
        // dialog step back onto it.
        val thread = Thread(object : Runnable {
            override fun run() {
                try {
                    // 最新バージョン取得
                    val connect = HttpConnect()
                    versionServer = connect.http2Version(_comId, _clientId, _syncPassword)
                    // Both flags are reset on every run, so a result from an earlier call cannot
                    // trigger a dialog.
                    isShowMessage = false
                    isForceUpdate = false

                    // 空で無かった時の処理
                    if(versionServer!!.isNotEmpty()) {
                        versionLocal = getVersionName(_context)

                        // 数値に変換
                        val ver_server = versionServer!!.split(Regex("\\."))
                        val ver_local = versionLocal!!.split(Regex("\\."))
                        if (ver_server[0].toInt() > ver_local[0].toInt()) {     // サーバーの方が大きい
                            isShowMessage = true
                        } else if (ver_server[0].toInt() == ver_local[0].toInt()) {
                            if (ver_server[1].toInt() > ver_local[1].toInt()) { // サーバーの方が大きい
                                isShowMessage = true
                            } else if (ver_server[1].toInt() == ver_local[1].toInt()) {
                                if (ver_server[2].toInt() > ver_local[2].toInt()) {
                                    isShowMessage = true
                                } else if (ver_server[2].toInt() == ver_local[2].toInt()) {
                                    // バージョンに変化が無い場合は前回キャンセルしたメッセージを初期化する。
                                    val pref = _context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
                                    // When the versions are equal, the declined marker is cleared,
                                    // so the next newer release prompts again. commit writes it
                                    // synchronously.
                                    pref.edit().putString("newReleaseMessage", "").commit()
                                }
                            }
                        }

                        // 奇数は強制アップデート
                        if(isShowMessage) {
                            // For example, server "3.0.5" gives a forced update and "3.0.4" an
                            // optional one.
                            isForceUpdate = isKisu(ver_server[2].toInt())
                        }
                    }
                } catch (e: Exception) {
                    // A failure is only logged. The UI step below is still posted and shows
                    // nothing unless isShowMessage was already set.
                    Logger.e(CLSNAME, "Exception = $e")
                }

                // ここからはUIスレッド扱い
                handler.post(object : Runnable {
                    override fun run() {
                        // バージョンアップのメッセージを表示
                        if (isShowMessage) {
                            val pref = _context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
                            val flag = pref.getString("newReleaseMessage", "")!!

                            // すでに現在のバージョンについてのメッセージを出している場合は表示しない。
                            if(flag.isNotEmpty() && !isForceUpdate) return

                            // カスタムレイアウト
                            val alert_view = LayoutInflater.from(_context).inflate(R.layout.new_release_message, null)
                            val checkBox = alert_view.findViewById<View>(R.id.chk_not_show) as CheckBox
                            // A forced update offers no opt-out checkbox.
                            if(isForceUpdate) checkBox.visibility = View.GONE

                            // ダイアログ
                            val title = _context.getString(R.string.s5264)
                            val message = (if(isForceUpdate) _context.getString(R.string.s5265) else _context.getString(R.string.s5165)) +
                                    "\n\n  " + _context.getString(R.string.s5161) + "：" + versionLocal +
                                    "\n  " + _context.getString(R.string.s5162) + "：" + versionServer
                            val builder = AlertDialog.Builder(_context)
                            builder.setTitle(title)
                            builder.setMessage(message)
                            builder.setView(alert_view)
                            // The dialog cannot be dismissed without a button, and a forced update
                            // leaves only the store button.
                            builder.setCancelable(false)
                            builder.setPositiveButton(_context.getString(R.string.s5164),
                                    DialogInterface.OnClickListener { _, _ ->
                                        val uri = Uri.parse("market://details?id=" + _context.packageName)
                                        val intent_web = Intent(Intent.ACTION_VIEW, uri)
                                        _context.startActivity(intent_web)

                                        // OKでアプリ終了
                                        _activity.finish()
                                    })
                            if(!isForceUpdate) {
                                builder.setNegativeButton(_context.getString(R.string.s5071),
                                        DialogInterface.OnClickListener { _, _ ->
                                            // チェックが入っていたら同じバージョンのメッセージを出さない。
                                            if(checkBox.isChecked) {
                                                val pref = _context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
                                                // Any non-empty value suppresses later optional
                                                // prompts until the versions match again.
                                                pref.edit().putString("newReleaseMessage", "notShow").commit()
                                            }
                                        })
                            }
                            builder.show()
                        }
                    }
                })
            }
        })
        thread.start()
    }

    fun getNewVersion(context: Context, packageName: String) {

    }
}
