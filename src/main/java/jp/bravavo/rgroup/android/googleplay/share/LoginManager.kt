/*
 * Handles login: getSrvLoginInfo passes the credentials to a new HttpConnect and returns its
 * reply, and isAutoLogin checks whether the stored identifiers are all present.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.Context
import kotlin.jvm.JvmStatic

class LoginManager {
    fun getSrvLoginInfo(userId: String?, loginPw: String?, clientId: String?, syncPassword: String?): String? {
        val httpConnect = HttpConnect()
        return httpConnect.http2login(userId, loginPw, clientId, syncPassword)
    }
    companion object {
        @JvmStatic
        fun isAutoLogin(context: Context): Boolean {
            // Side effect: loads these three into LoginInfo, overwriting earlier values, with the
            // empty string for a missing key.
            LoginInfo.RgId = context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString(
                "rgId",
                ""
            )
            LoginInfo.ComId = context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString(
                "comId",
                ""
            )
            LoginInfo.ClientId = context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString(
                "clientId",
                ""
            )

            // True only when CheckManager.isNullString is false for all three values.
            return !CheckManager.isNullString(LoginInfo.RgId)
                    && !CheckManager.isNullString(LoginInfo.ComId)
                    && !CheckManager.isNullString(LoginInfo.ClientId)
        }
    }
}
