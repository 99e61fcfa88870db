/*
 * Groups small device helpers. The static ones hide the soft keyboard and test whether the default
 * locale's language is Japanese. The instance ones read the first non-loopback IPv4 address and a
 * system description string. The instance methods keep no state, so any SystemManager instance
 * gives the same results.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.inputmethod.InputMethodManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Locale

/**
 * <h1></h1>
 * 端末機能に関するアプリ用ツールクラス<br />
 */
class SystemManager {

    companion object {

        /**
         * <h1></h1>
         * 画面上のSoftキーボードを無効化する<br />
         */
        @JvmStatic
        fun disableSoftKeyboard(activity: Activity) {
            // With no focused view there is no window token to pass, so nothing is hidden; flags 0
            // asks for the keyboard to be hidden even if it was shown explicitly.
            if (activity.currentFocus != null) {
                //キーボードを非表示にする
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                    activity.currentFocus!!.windowToken,
                    0
                )
            }
        }

        /**
         * 端末の設定が日本語か否かを判定
         *
         * @return true：日本語　false：日本語以外
         */
        fun isJapanese(): Boolean {
            // Checks only the language code, so ja_JP and any other region with language ja return
            // true; the default locale is read on every call.
            val locale = Locale.getDefault()
            return if (locale.language == "ja") true else false
        }
    }

    /**
     * ネットワークのIPv4アドレスの取得
     */
    fun getLocalIpv4Address():String{

        try {
            val enumIpAddr = NetworkInterface.getNetworkInterfaces()
            while (enumIpAddr.hasMoreElements()) {
                val intf = enumIpAddr.nextElement()
                val enumIpAddr2 = intf.inetAddresses
                while (enumIpAddr2.hasMoreElements()) {
                    val inetAddress = enumIpAddr2.nextElement()
                    // Returns the first match in enumeration order, so with several active
                    // interfaces the order they are listed in decides which address is returned.
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        return  inetAddress.hostAddress
                    }
                }
            }
        } catch (se: SocketException) {
            Log.e("getLocalIpv4Address", "" + se)
        }

        // Reached when no non-loopback IPv4 address exists or a SocketException is caught; callers
        // get an empty string, never null.
        return ""
    }

    /**
     * 現在のシステム情報の取得
     */
    fun getSystemInfo():String{
        // Build.FINGERPRINT is fixed for the installed build, so repeated calls return the same
        // text.
        return "Android/" + Build.FINGERPRINT
    }
}
