/*
 * Hosts the main screen: a grid of tabs, each showing one fragment in main_container, plus a side
 * menu and a stakeholder drawer. onCreate fills four parallel lists through MenuManager, inserts
 * the settings tab before the last entry, builds the grid and selects tab 0. Child screens started
 * with RgFunction ids as request codes come back through onActivityResult, which finds the
 * attached tab fragment by type and asks it to reload. Logout clears the stored login,
 * notifications and the local database before opening the login screen.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import jp.bravavo.rgroup.android.googleplay.model.MdlEmpMaster
import jp.bravavo.rgroup.android.googleplay.share.DisplayManager
import jp.bravavo.rgroup.android.googleplay.share.FCMManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.MenuManager
import jp.bravavo.rgroup.android.googleplay.share.NoticeManager
import jp.bravavo.rgroup.android.googleplay.share.PermissionManager
import jp.bravavo.rgroup.android.googleplay.share.PreferencesManager
import jp.bravavo.rgroup.android.googleplay.share.RActivityManager
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SipPhoneCallManager
import jp.bravavo.rgroup.android.googleplay.share.VersionManager

/**
 * メイン画面（タブメニュー、左右のドロワー）
 */
class CtlMain : CtlActivityBase() {

    /**
     * 機能：text は ExtraKeyType とタブ名、id はリクエストコード
     */
    enum class RgFunction(val text: String, val id: Int) {
        /**
         * Ids run from 0x101 to 0x118 and are used as request codes; other screens compare
         * ExtraKeyType with text, so renaming a text changes which screen mode is chosen.
         */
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

        /**
         * Kotlin already makes getText() and getId() for the properties, so these functions are
         * renamed for the JVM as textOf and idOf to avoid the clash; Kotlin callers still write
         * getText().
         */
        @JvmName("textOf") fun getText() = text
        @JvmName("idOf") fun getId() = id
    }

    // タブメニュー（4つのリストは同じ添字で1つのメニュー）
    val functionNameList = ArrayList<String>()
    /**
     * Entry i of fragmentList belongs with functionNameList[i], imageList[i] and
     * imageUnselectedList[i]; any insert must use the same index in all four lists.
     */
    val fragmentList = ArrayList<Fragment>()
    private val imageList = ArrayList<Int>()
    private val imageUnselectedList = ArrayList<Int>()
    /**
     * Starts at -1 so the first selectMenu(0) always commits a fragment transaction.
     */
    private var selectedIndex = -1

    private var sideMenuList: SideMenuList? = null
    private var sideStakeholderList: SideStakeholderList? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CTLNAME = "CtlMain"
        setContentView(R.layout.main)
        ras_db = Ras_db(this)

        // メニュー（TOP、会社別タブ設定と画面権限で表示するタブ、設定、チャット）
        MenuManager().getValidMenu(ras_db!!, LoginInfo.ComId, LoginInfo.AuthScreen ?: "",
                functionNameList, fragmentList, imageList, imageUnselectedList)
        // Settings goes just before the last entry, which stays last; e.g. a list of 3 gives
        // settingIndex 2, so the old third tab becomes the fourth.
        val settingIndex = fragmentList.size - 1
        functionNameList.add(settingIndex, RgFunction.SETTING.getText())
        fragmentList.add(settingIndex, CtlSetting())
        imageList.add(settingIndex, R.drawable.ico_cmn10)
        imageUnselectedList.add(settingIndex, R.drawable.ico_cmn03)
        // showMenu must build the grid first because selectMenu walks the grid's children.
        showMenu()
        selectMenu(0)

        // 左：メニュー、右：ステークホルダー
        sideMenuList = SideMenuList(this)
        sideMenuList!!.clickListenerMenuList()
        sideStakeholderList = SideStakeholderList(this)
        findViewById<View>(R.id.img_stakeholderList).setOnClickListener { sideStakeholderList!!.showStakeholderSelectList() }

        VersionManager().checkLastVersion(this, this, LoginInfo.ComId ?: "", LoginInfo.ClientId ?: "", LoginInfo.SyncPassword ?: "")
        FCMManager.setFCMToken(applicationContext)
        val rasDb = Ras_db(applicationContext)
        // Facility master and recommend data load on a worker thread; nothing waits for them.
        Thread {
            val initialManager = InitialManager()
            initialManager.insertSqliteFromSrvFacilityMaster(rasDb, LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, LoginInfo.RgId)
            initialManager.insertSqliteFromSrvRecommendDataAll(rasDb, LoginInfo.RgId, LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword)
        }.start()
        if (SipPhoneCallManager.isSipSupported(this)) {
            // Permission request code 2 is used only when SIP calls are supported.
            PermissionManager.checkPermission(this, 2)
        }
    }

    /**
     * タブメニューを並べる
     */
    private fun showMenu() {
        val grid = findViewById<GridLayout>(R.id.grid_menu)
        // Column count comes from the display width in dip and the number of tabs.
        grid.columnCount = MenuManager.getMenuColumnCount(DisplayManager.getDisplayWidthDip(windowManager, this), functionNameList.size)
        for (i in functionNameList.indices) {
            val item = layoutInflater.inflate(R.layout.menu_item, grid, false)
            item.findViewById<TextView>(R.id.txt_menu_title).text = functionNameList[i]
            // Column weight 1f makes the columns share the grid's width equally.
            item.layoutParams = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f))
            // Each click listener captures its own index i.
            item.setOnClickListener { selectMenu(i) }
            grid.addView(item)
        }
    }

    /**
     * タブ選択：アイコンを切り替え、そのタブの画面を表示
     */
    fun selectMenu(index: Int) {
        val grid = findViewById<GridLayout>(R.id.grid_menu)
        for (i in 0 until grid.childCount) {
            grid.getChildAt(i).findViewById<ImageView>(R.id.img_menu_icon)
                    .setImageResource(if (i == index) imageList[i] else imageUnselectedList[i])
        }
        findViewById<TextView>(R.id.txt_main_title).text = functionNameList[index]
        // Icons and title are refreshed even when the same tab is tapped again; only the fragment
        // replace is skipped.
        if (index == selectedIndex) return
        selectedIndex = index
        // The same fragment instances from fragmentList are reused on every switch.
        supportFragmentManager.beginTransaction().replace(R.id.main_container, fragmentList[index]).commit()
    }

    /**
     * Returns the first fragment of type T that is attached; tabs not currently shown return null,
     * so results meant for them are dropped.
     */
    private inline fun <reified T : Fragment> tab(): T? = fragmentList.firstOrNull { it is T && it.isAdded } as T?

    /**
     * 子画面の結果を、それを開いたタブへ渡す
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RgFunction.POTAL.id -> if (resultCode == Activity.RESULT_OK) tab<CtlPotal>()?.reloadList()
            RgFunction.MAIL_LIST.id -> {
                val mailIds = data?.getStringArrayExtra("ResultKey")
                // A returned mail id reloads just that mail whatever the result code; otherwise
                // the whole list reloads only on RESULT_OK.
                if (mailIds != null && mailIds.isNotEmpty() && mailIds[0] != null) tab<CtlMailList>()?.reloadMail(mailIds[0])
                else if (resultCode == Activity.RESULT_OK) tab<CtlMailList>()?.reloadList()
            }
            RgFunction.BULLETINBOARD_THREAD.id, RgFunction.BULLETINBOARD_SEARCH.id -> {
                val threadId = data?.getStringExtra("ResultKey")
                // A returned thread id reloads that thread; otherwise the list reloads only on
                // RESULT_OK.
                if (threadId != null) tab<CtlBulletinboardThreadList>()?.reloadThread(threadId)
                else if (resultCode == Activity.RESULT_OK) tab<CtlBulletinboardThreadList>()?.reloadList()
            }
            RgFunction.SCHEDULE_LIST.id, RgFunction.SCHEDULE_DETAILS.id -> {
                // The presence of ResultKey6 selects a single-schedule reload from ResultKey1 to
                // ResultKey6; ResultKey6 must then hold a non-null string because of the !!.
                if (data?.hasExtra("ResultKey6") == true) {
                    tab<CtlScheduleList>()?.reloadSchedule(data.getStringExtra("ResultKey1"), data.getStringExtra("ResultKey2"),
                            data.getStringExtra("ResultKey3"), data.getStringExtra("ResultKey4"),
                            data.getStringExtra("ResultKey5") ?: "", data.getStringExtra("ResultKey6")!!)
                } else if (resultCode == Activity.RESULT_OK) tab<CtlScheduleList>()?.reloadList()
            }
            RgFunction.SHIFT_LIST.id -> {
                if (data?.hasExtra("ResultKey1") == true) {
                    // The presence of ResultKey1 selects a single-shift reload; missing keys
                    // become "".
                    tab<CtlShiftList>()?.reloadShift(data.getStringExtra("ResultKey1") ?: "", data.getStringExtra("ResultKey2") ?: "",
                            data.getStringExtra("ResultKey3") ?: "", data.getStringExtra("ResultKey4") ?: "")
                } else if (resultCode == Activity.RESULT_OK) tab<CtlShiftList>()?.reloadList()
            }
            // Results under OTHER redraw CtlTimecardList when it is the attached tab.
            RgFunction.OTHER.id -> if (resultCode == Activity.RESULT_OK) tab<CtlTimecardList>()?.showViewData()
            RgFunction.FILESHARING_LIST.id -> if (resultCode == Activity.RESULT_OK) tab<CtlFileSharingList>()?.reloadList()
            // the details close with RESULT_CANCELED (img_close) even after an edit saved from them
            RgFunction.CUSTOMER_LIST.id -> tab<CtlCustomerList>()?.reloadList()
            RgFunction.CUSTOMER_DETAILS.id -> if (resultCode == Activity.RESULT_OK) tab<CtlCustomerList>()?.reloadList()
            // Chat and side stakeholder results reload the chat group list whatever the result
            // code.
            RgFunction.CHAT_GROUP.id, RgFunction.SIDE_STAKEHOLDER_LIST.id -> tab<CtlChatGroupList>()?.reloadList()
        }
    }

    /**
     * ログアウト：ログイン情報とローカルデータを消し、ログイン画面へ
     */
    fun Logout() {
        val context: Context = applicationContext
        // Login values are copied before the preferences are cleared, because the background
        // request may run after the clearing.
        val rgId = LoginInfo.RgId
        val comId = LoginInfo.ComId
        val clientId = LoginInfo.ClientId
        val syncPassword = LoginInfo.SyncPassword
        Thread {
            // The push-info removal is sent in the background and its result is ignored.
            HttpConnect().http2data(comId, clientId, syncPassword, MdlEmpMaster.srvRemovePushInfo, arrayOf(rgId))
        }.start()
        SipPhoneCallManager.closeSip()
        NoticeManager.cancelAllNotification(context)
        for (key in arrayOf("rgId", "comId", "clientId", "syncPassword", "sectionId", "empName", "authScreen", "profileImage")) {
            PreferencesManager.ClearPreference(context, key)
        }
        // All local data is deleted; then the login screen starts and this activity closes.
        Ras_db(context).deleteAllData()
        RActivityManager.startActivityAndCloseCurrentActivity(this, Intent(this, CtlLogin::class.java))
    }
}
