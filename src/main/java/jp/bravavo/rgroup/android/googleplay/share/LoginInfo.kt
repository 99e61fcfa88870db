/*
 * Holds the signed-in user's identifiers as process-wide mutable fields that other code reads and
 * writes directly. getLocalIds fills eight of them from the private SharedPreferences file
 * loginInfo; ComName and SectionName are not loaded there and keep whatever was last assigned.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.app.Activity
import android.content.Context
import kotlin.jvm.JvmStatic

object LoginInfo {
    /**
     * JvmField exposes these as plain static fields to Java; SectionName lacks it and is reached
     * through accessors.
     */
    @JvmField var RgId: String? = null //RgId
    @JvmField var ComName: String? = null //会社名
    @JvmField var EmpName: String? = null //社員名
    var SectionName: String? = null //組織名
    @JvmField var ProfileImage: String? = null //ProfileImage

    @JvmField var ComId: String? = null //CompanyID
    @JvmField var ClientId: String? = null //ClientID
    @JvmField var SyncPassword: String? = null //SyncPassword
    @JvmField var SectionId: String? = null //SectionID
    @JvmField var AuthScreen: String? = null  // 本人認証終了時、状態を保存
    /**
     * JvmStatic lets Java call this as LoginInfo.getLocalIds(activity).
     */
    @JvmStatic
    fun getLocalIds(activity: Activity) {
        // Each missing key gives the empty string as default, so a missing key leaves the field
        // empty, not null.
        RgId = activity.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString(
            "rgId",
            ""
        )
        ComId = activity.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString(
            "comId",
            ""
        )
        EmpName = activity.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString(
            "empName",
            ""
        )
        ClientId = activity.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString(
            "clientId",
            ""
        )
        SyncPassword = activity.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString(
            "syncPassword",
            ""
        )
        SectionId = activity.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString(
            "sectionId",
            ""
        )
        AuthScreen = activity.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString(
            "authScreen",
            ""
        )
        ProfileImage = activity.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString(
            "profileImage",
            ""
        )

    }
}
