/*
 * Builds the app's menu from per-company tab settings and sizes the menu grid. getValidMenu reads
 * the company's visible rows from the byComTabControl table. It checks each row against a
 * per-screen permission string that getAuthScreenArray splits into two-character slots. For each
 * permitted row it appends a title, a fragment and two icon IDs to four caller-owned lists that
 * stay aligned by index. getMenuColumnCount picks a column count from a width in dp and an item
 * count, and getByComTabControl runs the same query but hands the open cursor to the caller.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import androidx.fragment.app.Fragment

import jp.bravavo.rgroup.android.googleplay.CtlBulletinboardThreadList
import jp.bravavo.rgroup.android.googleplay.CtlChatGroupList
import jp.bravavo.rgroup.android.googleplay.CtlCustomerList
import jp.bravavo.rgroup.android.googleplay.CtlFileSharingList
import jp.bravavo.rgroup.android.googleplay.CtlMailList
import jp.bravavo.rgroup.android.googleplay.CtlMain
import jp.bravavo.rgroup.android.googleplay.CtlPotal
import jp.bravavo.rgroup.android.googleplay.CtlScheduleList
import jp.bravavo.rgroup.android.googleplay.CtlShiftList
import jp.bravavo.rgroup.android.googleplay.CtlStakeholderList
import jp.bravavo.rgroup.android.googleplay.CtlTimecardList
import jp.bravavo.rgroup.android.googleplay.R

/**
 * メニュー制御
 */
class MenuManager {
    // 権限設定画面の種類
    enum class AuthScreenType {
        /**
         * The order of these values sets the permission format. getAuthScreenArray gives ordinal N
         * the characters at 2N and 2N+1, so Schedule (ordinal 2) reads characters 4–5 and
         * FileSharing (ordinal 30) reads 60–61. Inserting, removing or reordering values shifts
         * every later screen's permission. The 37 values need a 74-character string to cover them
         * all.
         */
        MasterManagement,
        RGroupTop,
        Schedule,
        BulletinBoard,
        CompanyMail,
        TimeCard,
        EmployeeInfoManagement,
        SettingComInfo,
        SettingSection,
        SettingFacility,
        TimeCardOutPut,
        RegistCalendar,
        SyuukeiHouhouMaster,
        PayrollEmpMaster,
        ShiftPattern,
        Shift,
        AttendanceBook,
        AttendanceDetermine,
        MonthlyDataTotal,
        AttendanceTally,
        AttendanceTallyDetermine,
        AttendancePrint,
        PayrollCalculate,
        Payroll,
        PayrollPrint,
        BonusCalculate,
        Bonus,
        BonusPrint,
        EntryExitView,
        PayrollCSVUpload,
        FileSharing,
        SettingBioSpeed,
        SettingMenuDisplay,
        TimeCardClockManagement,
        AttendanceBookList,
        CustomMaster,
        SettingProfileImage
    }

    companion object {
        // タブID
        const val TABID_TOP: String             = "lbtnTop"                 // TOP画面
        /**
         * getValidMenu compares these IDs with the tabID column. A row matching none of them adds
         * nothing, and that includes TABID_TOP, because TOP is added unconditionally.
         */
        const val TABID_SCHEDULE: String        = "lbtnSchedule"            // カレンダー画面
        const val TABID_BULLETINBOARD: String   = "lbtnBulletinBoard"       // 掲示板画面
        const val TABID_MAIL: String            = "lbtnComMail"             // 社内メール画面
        const val TABID_FileSharing: String     = "lbtnFileSharing"         // ファイル共有画面
        const val TABID_TIMECARD: String        = "lbtnTimeCard"            // タイムカード
        const val TABID_SHIFT: String           = "lbtnShift"               // シフト
        const val TABID_CUSTOMER: String        = "lbtnCustomerMaster"      // 顧客マスター
        /**
         * Rows with this tabID add the stakeholder list entry, which is gated by the
         * EmployeeInfoManagement permission slot (ordinal 6).
         */
        const val TABID_STAKEHOLDER         = "lbtnEmpSearch"           // 取引先一覧

        /**
         * 表示カラム数取得
         * @param displayWidthDp ディスプレイ横幅
         * @param menuCount 表示するメニュー数
         */
        fun getMenuColumnCount(displayWidthDp: Float, menuCount: Int):Int
        {
            // ディスプレイ横幅（dp）に対する表示カラム数
            val layoutColMax : Int = when {
                // 360.0dpより小さい、5列
                displayWidthDp < 360.0f -> 5
                // 360.0dpと同じ、7列
                displayWidthDp == 360.0f -> 7
                // 360.0dpより大きい、8列
                displayWidthDp > 360.0f -> 8
                else -> 0
            }

            // The count starts as the item count, giving a single row when the items fit; at
            // exactly 360dp, 6 items give 6 columns. A count above the width's maximum is halved
            // once, rounding up: 9 items under 360dp exceed 5 and give 5, and 11 items above 360dp
            // give 6. The halving happens only once, so 12 items under 360dp give 6. A NaN width
            // reaches the else branch with a maximum of 0, so any positive count is halved.
            var columnCount = menuCount
            // 表示カラム数を超えるか
            if (columnCount > layoutColMax) {
                // 表示カラム数が奇数か
                if ((columnCount % 2) > 0) {
                    // 数値を1切り上げた値
                    columnCount = (columnCount / 2) + 1
                }
                else {
                    columnCount /= 2
                }
            }

            return columnCount
        }

        /**
         * 権限設定を配列に取得
         * @param authScreenString 権限設定文字列
         */
        fun getAuthScreenArray(authScreenString: String) : Array<String?> {
            // There is one slot per AuthScreenType value, indexed by ordinal.
            val authScreenArray : Array<String?> = Array(AuthScreenType.values().size) { null }

            // 権限設定が無い場合は不許可とする
            for(v in authScreenArray.indices) {
                // Slot v takes the two characters starting at index 2v. Slots beyond the string's
                // end become "z0", which getValidMenu treats as denied. For example, "a1b2" gives
                // slot 0 "a1", slot 1 "b2" and "z0" for the other 35. An empty string makes every
                // slot "z0".
                authScreenArray[v] = if((v*2) < authScreenString.length){
                    authScreenString.substring(v*2,v*2+2)
                } else {
                    "z0"
                }
            }

            return authScreenArray
        }
    }

    /**
     * Log tag for the database error messages below.
     */
    private val CTLNAME = "MenuManager"

    /**
     * メニューを取得
     * @param ras_db データベーステーブル
     * @param comId 会社ID
     * @param authScreenString 権限設定
     * @param functionNameList 機能タイトルリスト
     * @param fragmentList フラグメントリスト
     * @param imageList アイコン画像リスト
     * @param imageUnselectedList アイコン画像（非選択　用）リスト
     */
    fun getValidMenu(ras_db: Ras_db,
                     comId : String?,
                     authScreenString : String,
                     functionNameList: ArrayList<String>,
                     fragmentList: ArrayList<Fragment>,
                     imageList: ArrayList<Int>,
                     imageUnselectedList: ArrayList<Int>): Boolean {

        // This becomes true only when the query returns at least one row. A failed query or no
        // visible rows still yields a menu of TOP and chat, but the method returns false.
        var ret = false

        // TOP画面は常に有効とする
        functionNameList.add(CtlMain.RgFunction.POTAL.getText())
        // TOP always sits at index 0. Every entry appends to all four lists together, so one index
        // selects the title, fragment and both icons.
        fragmentList.add(CtlPotal())
        imageList.add(R.drawable.menu_timeline)
        imageUnselectedList.add(R.drawable.menu_timeline_unselected)

        // Only this company's rows with visible = '1' are read. With no ORDER BY, entries follow
        // the order the rows come back, and a repeated tabID adds a repeated entry.
        val sql = " SELECT" +
                "      [comID]" +
                "        ,[tabID]" +
                "       ,[visible]" +
                "   FROM [byComTabControl]" +
                "     WHERE comID = ? " +
                "   AND visible = '1' " + // 表示フラグON
                "   ;   "
        val param = arrayOf(comId)

        // 取得処理
        var c: Cursor? = null
        var db : SQLiteDatabase? = null
        try {
            // Any exception while opening or querying is logged and leaves c null, which skips
            // both the loop and the closing below.
            db = ras_db.readableDatabase
            c = db.rawQuery(sql, param)

        } catch (e: Exception) {
            Log.e(CTLNAME,"##### DBのエクセプション発生（byComTabControlから画面表示設定を取得する） ##### e=$e")
        }

        if (c != null && c.count > 0) {
            ret = true

            // 権限設定
            val authScreenArray : Array<String?> = getAuthScreenArray(authScreenString)

            // 取得データ分ループ
            c.moveToFirst()
            while (!c.isAfterLast) {
                val loop_tabId: String?       = c.getString(1)
                // The cursor advances here, before the checks, so the `continue` statements for
                // denied tabs move on to the next row. If this call moved to the end of the loop,
                // a denied tab would be re-read forever.
                c.moveToNext()

                // Each branch looks up its screen's permission slot, skips the row when that slot
                // is "z0", and otherwise appends one entry.
                if (loop_tabId == TABID_SCHEDULE) {// カレンダー

                    // 権限チェック
                    val authScreen = authScreenArray[AuthScreenType.Schedule.ordinal]
                    if ("z0" == authScreen) {
                        continue
                    }

                    functionNameList.add(CtlMain.RgFunction.SCHEDULE_LIST.getText())
                    fragmentList.add(CtlScheduleList())
                    imageList.add(R.drawable.menu_schedule)
                    imageUnselectedList.add(R.drawable.menu_schedule_unselected)
                }
                else if (loop_tabId == TABID_BULLETINBOARD) { // 掲示板

                    // 権限チェック
                    val authScreen = authScreenArray[AuthScreenType.BulletinBoard.ordinal]
                    if ("z0" == authScreen) {
                        continue
                    }

                    functionNameList.add(CtlMain.RgFunction.BULLETINBOARD_THREAD.getText())
                    fragmentList.add(CtlBulletinboardThreadList())
                    imageList.add(R.drawable.menu_bulletinboard)
                    imageUnselectedList.add(R.drawable.menu_bulletinboard_unselected)
                }
                else if (loop_tabId == TABID_MAIL) { // 社内メール

                    // 権限チェック
                    val authScreen = authScreenArray[AuthScreenType.CompanyMail.ordinal]
                    if ("z0" == authScreen) {
                        continue
                    }

                    functionNameList.add(CtlMain.RgFunction.MAIL_LIST.getText())
                    fragmentList.add(CtlMailList())
                    imageList.add(R.drawable.menu_mail)
                    imageUnselectedList.add(R.drawable.menu_mail_unselected)
                }
                else if(loop_tabId == TABID_FileSharing) { // ファイル共有

                    // 権限チェック
                    val authScreen = authScreenArray[AuthScreenType.FileSharing.ordinal]
                    if ("z0" == authScreen) {
                        continue
                    }

                    functionNameList.add(CtlMain.RgFunction.FILESHARING_LIST.getText())
                    fragmentList.add(CtlFileSharingList())
                    imageList.add(R.drawable.menu_filesharing)
                    imageUnselectedList.add(R.drawable.menu_filesharing_unselected)
                }
                else if(loop_tabId == TABID_TIMECARD) { // タイムカード

                    // 権限チェック
                    val authScreen = authScreenArray[AuthScreenType.TimeCard.ordinal]
                    if ("z0" == authScreen) {
                        continue
                    }

                    functionNameList.add(CtlMain.RgFunction.TIMECARD.getText())
                    fragmentList.add(CtlTimecardList())
                    imageList.add(R.drawable.menu_timecard)
                    imageUnselectedList.add(R.drawable.menu_timecard_unselected)
                }
                else if(loop_tabId == TABID_SHIFT) { // シフト

                    // 権限チェック
                    val authScreen = authScreenArray[AuthScreenType.Shift.ordinal]
                    if ("z0" == authScreen) {
                        continue
                    }

                    functionNameList.add(CtlMain.RgFunction.SHIFT_LIST.getText())
                    fragmentList.add(CtlShiftList())
                    imageList.add(R.drawable.menu_shift)
                    imageUnselectedList.add(R.drawable.menu_shift_unselected)
                }
                else if(loop_tabId == TABID_CUSTOMER) { // 顧客マスタ

                    // 権限チェック
                    val authScreen = authScreenArray[AuthScreenType.CustomMaster.ordinal]
                    // The customer tab is gated by the CustomMaster slot (ordinal 35).
                    if ("z0" == authScreen) {
                        continue
                    }

                    functionNameList.add(CtlMain.RgFunction.CUSTOMER_LIST.getText())
                    fragmentList.add(CtlCustomerList())
                    imageList.add(R.drawable.menu_customer)
                    imageUnselectedList.add(R.drawable.menu_customer_unselected)
                }
                else if(loop_tabId == TABID_STAKEHOLDER) { // 取引先一覧

                    // 権限チェック
                    val authScreen = authScreenArray[AuthScreenType.EmployeeInfoManagement.ordinal]
                    if ("z0" == authScreen) {
                        continue
                    }

                    functionNameList.add(CtlMain.RgFunction.STAKEHOLDER_LIST.getText())
                    fragmentList.add(CtlStakeholderList())
                    imageList.add(R.drawable.menu_stakeholder)
                    imageUnselectedList.add(R.drawable.menu_stakeholder_unselected)
                }
            }
        }

        // The cursor and database are closed only when a cursor was produced. In that case db was
        // assigned before rawQuery, so the !! holds.
        if (c != null) {
            c.close()
            db!!.close()
        }

        // チャットグループは最後に設定,常に表示
        functionNameList.add(CtlMain.RgFunction.CHAT_GROUP.getText())
        // Chat always comes after every permitted tab, so its index is the list size minus one.
        fragmentList.add(CtlChatGroupList())
        imageList.add(R.drawable.menu_chat)
        imageUnselectedList.add(R.drawable.menu_chat_unselected)

        return ret
    }

    /**
     * テーブルあ画面表示設定の取得
     * @param ras_db データベーステーブル
     * @param comId 会社ID
     */
    fun getByComTabControl(ras_db: Ras_db, comId : String?) : Cursor? {

        // This is the same query as getValidMenu, returning only this company's visible rows.
        val sql = " SELECT" +
                "      [comID]" +
                "        ,[tabID]" +
                "       ,[visible]" +
                "   FROM [byComTabControl]" +
                "     WHERE comID = ? " +
                "   AND visible = '1' " + // 表示フラグON
                "   ;   "
        val param = arrayOf(comId)

        // 取得処理
        var  c: Cursor? = null
        try {
            val db = ras_db.readableDatabase
            c = db.rawQuery(sql, param)

        }catch(e: Exception){
            Log.e(CTLNAME,"##### DBのエクセプション発生（byComTabControlから画面表示設定を取得する） ##### e=$e")
        }
        finally {

        }

        // Returns the open cursor, or null when the query threw. The database stays open because
        // the cursor reads from it, so the caller must close the cursor.
        return c
    }
}
