/*
 * Blanks one entry of the "loginInfo" preferences by storing an empty string under the given key.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.Context

/**
 * ログイン情報のSharedPreferencesKeyを削除
 * Params:context,key
 * return:なし
 */
object PreferencesManager {
    const val LOCALFILE = "loginInfo"
    @JvmStatic
    fun ClearPreference(context: Context, key: String?) {
        // commit writes synchronously before returning.
        context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE)
                .edit()
                .putString(key, "")
                .commit()
    }
}
