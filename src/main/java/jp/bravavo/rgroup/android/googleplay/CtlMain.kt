package jp.bravavo.rgroup.android.googleplay

import android.content.Context
import android.content.Intent
import android.os.Bundle
import jp.bravavo.rgroup.android.googleplay.model.MdlEmpMaster
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.NoticeManager
import jp.bravavo.rgroup.android.googleplay.share.PreferencesManager
import jp.bravavo.rgroup.android.googleplay.share.RActivityManager
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SipPhoneCallManager

/**
 * メイン画面（タブメニュー、左右のドロワー）
 */
class CtlMain : CtlActivityBase() {

    /**
     * 機能：text は ExtraKeyType とタブ名、id はリクエストコード
     */
    enum class RgFunction(val text: String, val id: Int) {
        POTAL("ポータル", 0x101),
        PUSH("プッシュ通知", 0x102),
        SIDE_MENU_LIST("メニュー", 0x103),
        SIDE_STAKEHOLDER_LIST("社員一覧", 0x104),
        SETTING("設定", 0x105),
        SCHEDULE_LIST("スケジュール", 0x106),
        SCHEDULE_DETAILS("スケジュール詳細", 0x107),
        TASK_LIST("タスク", 0x108),
        BULLETINBOARD_THREAD("掲示板", 0x109),
        BULLETINBOARD_ARTICLE("掲示板記事", 0x10A),
        BULLETINBOARD_SEARCH("掲示板検索", 0x10B),
        MAIL_LIST("社内メール", 0x10C),
        MAIL_DETAILS("メール詳細", 0x10D),
        NOTIFY_TO_ALL_DETAILS("一斉通知詳細", 0x10E),
        FILESHARING_LIST("ファイル共有", 0x10F),
        TIMECARD("タイムカード", 0x110),
        SHIFT_LIST("シフト", 0x111),
        CUSTOMER_LIST("顧客", 0x112),
        CUSTOMER_DETAILS("顧客詳細", 0x113),
        STAKEHOLDER_LIST("社員名簿", 0x114),
        STAKEHOLDER_DETAILS("プロフィール", 0x115),
        CHAT_GROUP("チャット", 0x116),
        CHAT_MEMBER("チャットメンバー", 0x117),
        OTHER("その他", 0x118);

        @JvmName("textOf") fun getText() = text
        @JvmName("idOf") fun getId() = id
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CTLNAME = "CtlMain"
    }

    /**
     * ログアウト：ログイン情報とローカルデータを消し、ログイン画面へ
     */
    fun Logout() {
        val context: Context = applicationContext
        val rgId = LoginInfo.RgId
        val comId = LoginInfo.ComId
        val clientId = LoginInfo.ClientId
        val syncPassword = LoginInfo.SyncPassword
        Thread {
            HttpConnect().http2data(comId, clientId, syncPassword, MdlEmpMaster.srvRemovePushInfo, arrayOf(rgId))
        }.start()
        SipPhoneCallManager.closeSip()
        NoticeManager.cancelAllNotification(context)
        for (key in arrayOf("rgId", "comId", "clientId", "syncPassword", "sectionId", "empName", "authScreen", "profileImage")) {
            PreferencesManager.ClearPreference(context, key)
        }
        Ras_db(context).deleteAllData()
        RActivityManager.startActivityAndCloseCurrentActivity(this, Intent(this, CtlLogin::class.java))
    }
}
