/*
 * Shows a month of timecard rows for the logged-in registrant as a list, with buttons for the
 * previous and next month, pull-to-refresh and a floating button that sends a punch. Data always
 * flows one way. Server rows for the month are written into the local timecardMonth table, and
 * then showViewData reads that table into a cursor that TimeCardListAdapter renders.
 * _viewMonthYyyyMm is the shared key for every server query, local query and row date, so
 * setViewMonthText must run before any load. Network calls run on plain worker threads and hand
 * their view updates back through a main-looper Handler.
 */
package jp.bravavo.rgroup.android.googleplay

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.marcohc.robotocalendar.RobotoCalendarView

import java.util.Calendar
import java.util.Locale

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

//-----------------------------------------------------------------------------
/**
 * タイムカード入力一覧
 * コントローラ
 *
 */
//-----------------------------------------------------------------------------
class CtlTimecardList : CtlFragmentBase(), View.OnClickListener,
    ControllerInterface, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Flag for showing the punch button, set from the server reply in srvTimeCardAllowMaster. Only
     * "1" shows the button, so the default "0" keeps it hidden until a reply arrives.
     */
    private var timeCardButtonUse: String = "0"
    /**
     * Year and month being shown, in "yyyyMM" form as written by setViewMonthText. It is null
     * until setVariables runs.
     */
    private var _viewMonthYyyyMm: String? = null
    private lateinit var img_month_before: ImageView
    private lateinit var img_month_after: ImageView
    private lateinit var txt_month: TextView
    private lateinit var swipe_refresh_timecard: SwipeRefreshLayout
    private lateinit var btn_register_time_card: FloatingActionButton
    /**
     * Holiday dates taken from SQLite once per setVariables call. getView checks them by exact
     * string match against the row date in "yyyy-MM-dd" form.
     */
    private val holidayList: MutableList<String> = mutableListOf()
    private val sqliteManager: SQLiteManager = SQLiteManager()
    private val timeManager: TimeManager = TimeManager()
    private val ctlLogin = CtlLogin()
    private val csvManager: CsvManager = CsvManager()
    /**
     * Created once in setIntent and reused on every row click. Its extras are overwritten before
     * each start.
     */
    private lateinit var iTimecardDetails: Intent
    //-------------------------------------------------------------------------
    /**
     * 初期処理
     */
    //-------------------------------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        //リソースで指定したレイアウトからViewを作成
        _rootView = inflater.inflate(R.layout.timecard_list, container, false)
        //作成したルートViewを返す
        return _rootView
    }
    //-------------------------------------------------------------------------
    /**
     * タイムカード入力一覧画面　Activity 生成
     */
    //-------------------------------------------------------------------------
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Order matters here. setIntent must run before findViews, whose row-click handler uses
        // iTimecardDetails. findViews must run before setVariables, which writes into txt_month.
        // setVariables sets _viewMonthYyyyMm, which showViewData and both server calls read. The
        // local data is shown first, and the two server requests then run in parallel in the
        // background.
        super.onActivityCreated(savedInstanceState)
        // コントローラー名
        CTLNAME = "CtlTimecardList"
        // Intent 生成
        setIntent()
        // 部品選定
        findViews()
        // 変数初期化
        setVariables()
        // View へデータ表示
        showViewData()
        // タイムカード打刻ボタン使用可否
        srvTimeCardAllowMaster()
        // サーバからデータ取得、SQLite へ保存   時間がかかるのでサーバ通信は他のスレッドで実行
        getSrvInsertSqlite()
    }

    //-------------------------------------------------------------------------
    /**
     * 変数初期化
     */
    //-------------------------------------------------------------------------
    override fun setVariables() {
        // Sets the starting month from CALENDAR. This writes both _viewMonthYyyyMm and the month
        // label.
        setViewMonthText(CALENDAR)

        // 祝日取得
        val holidayCursor = holidayListMonth()
        // Keeps only the text before the first space of each holiday _id, which drops any time
        // part. A stored value shaped like "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd", the same
        // shape getView compares against. Entries are appended, so a repeated call adds the same
        // dates again, and contains() still gives the same answer.
        while (holidayCursor!!.moveToNext()) {
            holidayList.add(
                holidayCursor.getString(holidayCursor.getColumnIndex("_id")).split(" ".toRegex())
                    .toTypedArray()[0]
            )
        }
    }
    //-------------------------------------------------------------------------
    /**
     * 祝日データ取得 SQLite
     * @return Cursor
     */
    //-------------------------------------------------------------------------
    private fun holidayListMonth(): Cursor? {
        // Opens its own Ras_db just for this query. The cursor is returned to the caller, which
        // reads it to the end.
        val ras_db = Ras_db(_activity)
        var cursor: Cursor? = null

        // holidayDate is aliased to _id so the row key can be read by that column name. All
        // holidays are loaded, not only those of the shown month.
        try {
            cursor = ras_db.readableDatabase
                .rawQuery(
                    " SELECT     holidayDate AS _id      ,languageId              ,holidayTitle          FROM holidayList         ; ",
                    arrayOf<String>()
                )
        } catch (e: Exception) {
            // On a query failure the error is logged and null is returned.
            Log.e(CTLNAME, "##### DBのエクセプション発生 getHolidayListMonth() ##### e=$e")
        }
        // Returns null only when rawQuery threw.
        return cursor
    }
    //-------------------------------------------------------------------------
    /**
     * サーバーから勤怠データ取込 SQLite へ保存
     */
    //-------------------------------------------------------------------------
    override fun getSrvInsertSqlite() {
        // The Handler is bound to the main looper so that the spinner and list updates posted
        // below run on the UI thread.
        val mHandler = Handler(Looper.getMainLooper())
        // Runs the network request off the UI thread. _viewMonthYyyyMm is read when the worker
        // runs, so it uses the month that was current at that moment.
        Thread(Runnable {
            try {
                // Asks the server for the month's rows, parameterised by RgId, ComId and the shown
                // month. The column list is in the same order as the INSERT below.
                val connect = HttpConnect()
                val result: String? = connect.http2data(
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword,
                    " SELECT                                 [rgId]                              ,[yyyyMM]                            ,[day]                               ,[stampTime]                         ,[startTime]                         ,[startTimeSelectDay]                ,[startTimeEquipment]                ,[startTimeModifyEmpID]              ,[startTimeModify]                   ,[startTimeModifySelectDay]          ,[endTime]                           ,[endTimeSelectDay]                  ,[endTimeEquipment]                  ,[endTimeModifyEmpID]                ,[endTimeModify]                     ,[endTimeModifySelectDay]            ,[outingTime]                        ,[outingTimeSelectDay]               ,[outingTimeEquipment]               ,[outingTimeModifyEmpID]             ,[outingTimeModify]                  ,[outingTimeModifySelectDay]         ,[returnTime]                        ,[returnTimeSelectDay]               ,[returnTimeEquipment]               ,[returnTimeModifyEmpID]             ,[returnTimeModify]                  ,[returnTimeModifySelectDay]         ,[note]                              ,[shiftId]                           ,[registDate]                        ,[updateDate]                        ,[deleted]                       FROM [dbo].[Timecard_GetTimecardMonth](@1, @2, @3)  ORDER BY day ",
                    arrayOf(LoginInfo.RgId, LoginInfo.ComId, _viewMonthYyyyMm)
                )
                // A null reply means no connection. The toast is shown, but the code still goes on
                // to the result check, and the main-thread post below still runs.
                if (result == null) {
                    toastErrInternet!!.show()
                }
                // Local rows are replaced only on an OK result. The DELETE matches each row on
                // rgId, yyyyMM and day, and its other placeholders only test for non-null. The
                // INSERT passes null for _id and binds the rest of the columns in the server's
                // order.
                if (connect.checkSqlResult(result) == HttpConnect.SrvSqlReturn.OK) {
                    // A fresh Ras_db is opened for the write and closed right after, separate from
                    // the one showViewData uses.
                    val ras_db = Ras_db(_activity)
                    sqliteManager.allDeleteInsert(
                        ras_db,
                        result,
                        "DELETE FROM timecardMonth  WHERE rgId   = ?        AND yyyyMM = ?        AND day    = ?        AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL   ; ",
                        "INSERT INTO [timecardMonth]           (_id                                     ,[rgId]                                  ,[yyyyMM]                                ,[day]                                   ,[stampTime]                             ,[startTime]                             ,[startTimeSelectDay]                    ,[startTimeEquipment]                    ,[startTimeModifyEmpID]                  ,[startTimeModify]                       ,[startTimeModifySelectDay]              ,[endTime]                               ,[endTimeSelectDay]                      ,[endTimeEquipment]                      ,[endTimeModifyEmpID]                    ,[endTimeModify]                         ,[endTimeModifySelectDay]                ,[outingTime]                            ,[outingTimeSelectDay]                   ,[outingTimeEquipment]                   ,[outingTimeModifyEmpID]                 ,[outingTimeModify]                      ,[outingTimeModifySelectDay]             ,[returnTime]                            ,[returnTimeSelectDay]                   ,[returnTimeEquipment]                   ,[returnTimeModifyEmpID]                 ,[returnTimeModify]                      ,[returnTimeModifySelectDay]             ,[note]                                  ,[shiftId]                               ,[registDate]                            ,[updateDate]                            ,[deleted]                               )                                    VALUES                         (null                    ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?             );                      "
                    )
                    // DB クローズ
                    ras_db.close()
                }
            } catch (e: Exception) {
                // Any failure during fetch or write is only logged, and control still reaches the
                // post below.
                Log.e(CTLNAME, "##### エクセプション発生(getSrvInsertSqlite())  ##### e=$e")
            }
            // Posted whether or not the fetch succeeded, so the spinner always stops and the list
            // is reloaded from whatever SQLite now holds.
            mHandler.post(Runnable {
                try {
                    // The spinner runs only for a swipe. Loads started by the month buttons or on
                    // screen start leave it off, so this check skips them.
                    if (swipe_refresh_timecard.isRefreshing) {
                        // スワイプリフレッシュを止める
                        swipe_refresh_timecard.isRefreshing = false
                    }
                    // View へデータ表示
                    showViewData()
                } catch (e: Exception) {
                    // Exceptions from the UI update are logged so they do not crash the main
                    // thread.
                    Log.e(
                        CTLNAME,
                        "handler.post ##### エクセプション発生(SQLiteからデータを取得してListViewにバインド)  ##### e=$e"
                    )
                }
            })
        }).start()
    }

    /**
     * Nothing is read back from the views on this screen.
     */
    override fun contentsFromView() {
    }

    //-------------------------------------------------------------------------
    /**
     * View の部品選定
     */
    //-------------------------------------------------------------------------
    override fun findViews() {
        // Finds the month label and registers this controller as the click listener for the two
        // arrows and the punch button. onClick tells them apart by view id.
        txt_month = _rootView!!.findViewById(R.id.txt_month)
        img_month_before = _rootView!!.findViewById(R.id.img_month_before)
        img_month_before.setOnClickListener(this)
        img_month_after = _rootView!!.findViewById(R.id.img_month_after)
        img_month_after.setOnClickListener(this)
        btn_register_time_card = _rootView!!.findViewById(R.id.btn_register_time_card)
        btn_register_time_card.setOnClickListener(this)
        // Swiping calls onRefresh, which calls getSrvInsertSqlite, and that method stops the
        // spinner when it finishes.
        swipe_refresh_timecard = _rootView!!.findViewById(R.id.swipe_refresh_timecard)
        swipe_refresh_timecard.setColorSchemeColors(Color.GRAY)
        swipe_refresh_timecard.setOnRefreshListener(this)

        // Row clicks open the detail screen for the clicked day.
        listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, v: View, pos: Int, id: Long) {
                // Only reacts when the clicked row's root view has the list-item layout id.
                if (v.id == R.id.layout_time_card_list_item) {
                    // Moves the shared cursor to the clicked row before reading it. The same
                    // cursor also backs the adapter, so this changes its position.
                    cursor!!.moveToPosition(pos)
                    // The detail screen receives the key as a two-element array: the day first,
                    // then yyyyMM.
                    val keyParams = arrayOf(
                        cursor!!.getString(cursor!!.getColumnIndex("day")),
                        cursor!!.getString(cursor!!.getColumnIndex("yyyyMM"))
                    )
                    iTimecardDetails.putExtra("ExtraKeyType", CtlMain.RgFunction.OTHER.text)
                    iTimecardDetails.putExtra("ExtraKeyParams", keyParams)
                    // The launch is started from the host activity with the OTHER function id as
                    // request code, so the activity receives the result.
                    _activity!!.startActivityForResult(iTimecardDetails, CtlMain.RgFunction.OTHER.id)
                }

            }
        }
    }
    //--------------------------------------------------
    /**
     * サーバーからタイムカード打刻ボタンの使用可否を取得
     */
    //--------------------------------------------------
    private fun srvTimeCardAllowMaster() {
        // Main-looper Handler for applying the button state on the UI thread.
        val mHandler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            try {
                val connect = HttpConnect()
                val result: String? = connect.http2data(
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword,
                    " SELECT [dbo].[Timecard_GetTimecardClockMobileOn](@1) ",
                    arrayOf(LoginInfo.ComId)
                )
                // On a non-OK reply the worker returns before posting, so the button keeps its
                // current visibility.
                if (connect.checkSqlResult(result) != HttpConnect.SrvSqlReturn.OK) {
                    return@Runnable
                }
                // Takes the first element of the first element of the split reply as the flag. For
                // example, a reply whose first cell is "1" makes setTimecardButton show the
                // button.
                timeCardButtonUse = connect.httpResultSplit(result!!)[0]!![0]
            } catch (e: Exception) {
                // After an exception the flag keeps its old value, and the post below still
                // applies it.
                Log.e(CTLNAME, "##### エクセプション発生(getSrvTimeCardAllowMaster())  ##### e=$e")
            }
            mHandler.post(Runnable {
                setTimecardButton()
            })
        }).start()
    }
    /**
     * View へデータ表示
     */
    fun showViewData() {
        // Opens the shared ras_db, builds the month cursor from it and binds a new adapter, then
        // closes the database. This runs on screen start, on month change, after every server
        // fetch and after every punch.
        ras_db = Ras_db(_activity)
        cursor = timecardList()
        // タイムカード一覧表示
        showTimecard()
        ras_db!!.close()
    }
    /**
     * タイムカード登録
     * ボタンの表示、非表示
     */
    internal fun setTimecardButton() {
        // Only the exact string "1" shows the floating button. Every other value, including the
        // default, hides it.
        if (timeCardButtonUse == "1") {
            btn_register_time_card.show()
        }
        else {
            btn_register_time_card.hide()
        }
    }
    //--------------------------------------------------
    /**
     * 月のタイムカードデータ取得 SQLite
     * @return Cursor
     */
    //--------------------------------------------------
    private fun timecardList(): Cursor? {
        // Reads from the shared ras_db field, so showViewData must open it before calling this.
        var cursor: Cursor? = null
        // The local rows are filtered by the same registrant and month that the server query used.
        val selectionArgs = arrayOf(LoginInfo.RgId, _viewMonthYyyyMm)
        try {
            // rgId is aliased to _id because a CursorAdapter needs an _id column. Rows with
            // deleted other than '0' are left out. Rows are sorted by day.
            cursor = ras_db!!.readableDatabase.rawQuery(
                "SELECT                  [rgId] AS _id                       ,[yyyyMM]                            ,[day]                               ,[stampTime]                         ,[startTime]                         ,[startTimeSelectDay]                ,[startTimeEquipment]                ,[startTimeModifyEmpID]              ,[startTimeModify]                   ,[startTimeModifySelectDay]          ,[endTime]                           ,[endTimeSelectDay]                  ,[endTimeEquipment]                  ,[endTimeModifyEmpID]                ,[endTimeModify]                     ,[endTimeModifySelectDay]            ,[outingTime]                        ,[outingTimeSelectDay]               ,[outingTimeEquipment]               ,[outingTimeModifyEmpID]             ,[outingTimeModify]                  ,[outingTimeModifySelectDay]         ,[returnTime]                        ,[returnTimeSelectDay]               ,[returnTimeEquipment]               ,[returnTimeModifyEmpID]             ,[returnTimeModify]                  ,[returnTimeModifySelectDay]         ,[note]                              ,[shiftId]                       FROM timecardMonth   WHERE rgId = ?        AND yyyyMM = ?        AND deleted = '0'  ORDER BY day      ;   ",
                selectionArgs
            )
        } catch (e: Exception) {
            // On failure the error is logged and null is returned, and the adapter is then built
            // over a null cursor.
            Log.e(CTLNAME, "##### DBのエクセプション発生 getTimecardList() ##### e=$e")
        }
        return cursor
    }
    //--------------------------------------------------
    /**
     * タイムカード一覧表示
     * CursorAdapter
     */
    //--------------------------------------------------
    private fun showTimecard() {
        // Builds a new adapter over the current cursor each time, instead of swapping the cursor
        // in an existing adapter.
        setListAdapter(
            TimeCardListAdapter(
                _activity!!, R.layout.timecard_list_item, cursor, FROM, TO
            )
        )
    }
    //-------------------------------------------------------------------------
    /**
     * タイムカード一覧リスト専用 Adapter
     */
    //-------------------------------------------------------------------------
    private inner class TimeCardListAdapter(
        private val mContext: Context,
        layout: Int,
        c: Cursor?,
        from: Array<String>,
        to: IntArray
    ) : SimpleCursorAdapter(mContext, layout, c, from, to, 0) {
        /**
         * Not read anywhere in the adapter.
         */
        private var innerContext: Context? = null
        @SuppressLint("ResourceAsColor")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            // The base class binds the FROM columns onto the TO views at this row's position. The
            // lines below then overwrite the text and colours of those views.
            val view: View? = super.getView(position, convertView, parent)

            // 日
            val day = cursor.getString(cursor.getColumnIndex("day"))
            val txt_day = view!!.findViewById<View>(R.id.txt_day) as TextView
            txt_day.text = day
            // The row's date comes from the shown month with the row's day value appended, then
            // parsed by stringToCalendar. This one Calendar drives the weekday label, the today
            // frame and the holiday check.
            val cal = timeManager.stringToCalendar(_viewMonthYyyyMm + day)
            // 曜日文字
            val week = TimeManager.getWeekFromCalendar(
                _activity!!.applicationContext,
                cal
            )
            // 曜日
            val txt_week = view.findViewById<View>(R.id.txt_week) as TextView
            txt_week.text = "(${week})"

            // The colour branches below are applied through these two variables, which hold the
            // views found as txt_day and txt_week.
            val txt_start_time = view.findViewById<View>(R.id.txt_day) as TextView
            val txt_end_time = view.findViewById<View>(R.id.txt_week) as TextView
            val language = Locale.getDefault().language
            // Formatted as "yyyy-MM-dd" so it can be compared with the holidayList entries.
            val dateStr = RobotoCalendarView.CalendarToString(cal, "yyyy-MM-dd")

            // フレーム
            val layout_frame = view.findViewById<View>(R.id.layout_frame) as LinearLayout
            // The frame is drawn when the row's date string equals the string
            // ConvertManager.CalendarToStringDate gives for the current moment. Other rows get the
            // transparent frame, which also resets recycled views.
            if (dateStr == ConvertManager.CalendarToStringDate(Calendar.getInstance())) {
                layout_frame.setBackgroundResource(R.drawable.frame_stroke)
            }
            else {
                layout_frame.setBackgroundResource(R.drawable.frame_stroke_transparent)
            }
            // For a Japanese locale the checks run in this order: Sunday, then holiday, then
            // Saturday, then a normal day. So a holiday on a Saturday gets the Sunday colour.
            if (language == "ja") {
                // 日本語の場合の処理
                if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    txt_start_time.setTextColor(
                        ContextCompat.getColor(mContext, R.color.roboto_calendar_sunday_font)
                    )
                    txt_end_time.setTextColor(
                        ContextCompat.getColor(mContext, R.color.roboto_calendar_sunday_font)
                    )
                }
                else if (holidayList.contains(dateStr)) {
                    txt_start_time.setTextColor(
                        ContextCompat.getColor(mContext, R.color.roboto_calendar_sunday_font)
                    )
                    txt_end_time.setTextColor(
                        ContextCompat.getColor(mContext, R.color.roboto_calendar_sunday_font)
                    )
                }
                else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    txt_start_time.setTextColor(
                        ContextCompat.getColor(mContext, R.color.roboto_calendar_selected_day_font)
                    )
                    txt_end_time.setTextColor(
                        ContextCompat.getColor(mContext, R.color.roboto_calendar_selected_day_font)
                    )
                }
                else {
                    txt_start_time.setTextColor(
                        ContextCompat.getColor(mContext, R.color.roboto_calendar_day_of_the_month_font)
                    )
                    txt_end_time.setTextColor(
                        ContextCompat.getColor(mContext, R.color.roboto_calendar_day_of_the_month_font)
                    )
                }
            }
            else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                // For any other language only Sunday is coloured differently. Holidays and
                // Saturdays get the normal day colour.
                txt_start_time.setTextColor(
                    ContextCompat.getColor(mContext, R.color.roboto_calendar_sunday_font)
                )
                txt_end_time.setTextColor(
                    ContextCompat.getColor(mContext, R.color.roboto_calendar_sunday_font)
                )
            }
            else {
                txt_start_time.setTextColor(
                    ContextCompat.getColor(mContext, R.color.roboto_calendar_day_of_the_month_font)
                )
                txt_end_time.setTextColor(
                    ContextCompat.getColor(mContext, R.color.roboto_calendar_day_of_the_month_font)
                )
            }

            // シフト
            val shiftId = cursor.getString(cursor.getColumnIndex("shiftId"))
            // The shiftId value is shown as it is.
            val txt_shift_id = view.findViewById<View>(R.id.txt_shift_id) as TextView
            txt_shift_id.text = shiftId

            // 始業時刻修正
            var startTimeTime = ""
            // Both start fields start empty. If a row has no startTime and no startTimeModify, the
            // time and day labels stay blank.
            var startTimeSelectDay =
                ""
            var endTimeTime = ""
            var endTimeSelectDay =
                ""
            // The modified value is read before the stamped value because it may override the
            // stamped value below.
            val startTimeModify = cursor.getString(cursor.getColumnIndex("startTimeModify"))
            val startTime = cursor.getString(cursor.getColumnIndex("startTime"))

            // These views are what the FROM/TO binding filled with the raw startTime. This code
            // replaces that text with a formatted time.
            val txt_morning = view.findViewById<View>(R.id.txt_start_time) as TextView
            val txt_morning_day = view.findViewById<View>(R.id.txt_start_day) as TextView

            // 始業時刻
            if (startTime.isNotEmpty()) {
                // The stamped time is parsed and then formatted for the device's country via
                // TimeManager. Its day offset comes from the matching SelectDay column.
                val dateTime = timeManager.stringToCalendar(startTime)
                startTimeTime = TimeManager.getTimeCountryFormat(
                    _activity,
                    dateTime.time
                )
                startTimeSelectDay = cursor.getString(
                    cursor.getColumnIndex("startTimeSelectDay")
                )
            }
            // A non-empty modified value always turns the start time red. If it equals the
            // 1753-01-01 00:00:00 value, the stamped time stays shown with a strike-through. Any
            // other value replaces both the time and the day offset. Views are recycled, so the
            // strike from an earlier row is cleared first.
            txt_morning.paintFlags = txt_morning.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            if (startTimeModify.isNotEmpty()) {
                // 打刻時刻修正
                val dateTime =
                    timeManager.stringToCalendar(startTimeModify)
                if (dateTime.compareTo(
                        timeManager.stringToCalendar("1753-01-01 00:00:00")
                    ) != 0) {
                    startTimeTime = TimeManager.getTimeCountryFormat(
                        _activity,
                        dateTime.time
                    )
                    startTimeSelectDay = cursor.getString(
                        cursor.getColumnIndex("startTimeModifySelectDay")
                    )
                }
                else {
                    txt_morning.paintFlags = txt_morning.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                txt_morning.setTextColor(
                    ResourcesCompat.getColor(resources, R.color.text_red, null)
                )
                txt_morning_day.setTextColor(
                    ResourcesCompat.getColor(resources, R.color.text_red, null)
                )
            }
            else {
                txt_morning.setTextColor(
                    ResourcesCompat.getColor(resources, R.color.text_general, null)
                )
                txt_morning_day.setTextColor(
                    ResourcesCompat.getColor(resources, R.color.text_general, null)
                )
            }
            var startTimeDay = ""
            // Day offset codes match the companion constants. "-1" picks one label, "1" picks
            // another, and "0" or any other value leaves the day label empty.
            if (startTimeSelectDay == "-1") {
                startTimeDay = this@CtlTimecardList.getString(R.string.s5286)
            }
            else if (startTimeSelectDay == "1") {
                startTimeDay = this@CtlTimecardList.getString(R.string.s5288)
            }
            txt_morning.text = startTimeTime
            txt_morning_day.text = startTimeDay

            // 終業時刻
            val endTimeModify = cursor.getString(cursor.getColumnIndex("endTimeModify"))
            val endTime = cursor.getString(cursor.getColumnIndex("endTime"))

            val txt_evening = view.findViewById<View>(R.id.txt_end_time) as TextView
            val txt_evening_day = view.findViewById<View>(R.id.txt_end_day) as TextView

            // 終業時刻
            if (endTime.isNotEmpty()) {
                // End time follows the same steps as start time, using the endTime, endTimeModify
                // and matching SelectDay columns.
                val dateTime = timeManager.stringToCalendar(endTime)
                endTimeTime = TimeManager.getTimeCountryFormat(
                    _activity,
                    dateTime.time
                )
                endTimeSelectDay = cursor.getString(
                    cursor.getColumnIndex("endTimeSelectDay")
                )
            }
            // Clears any strike-through left on a recycled view before this row's end time decides
            // whether it needs one.
            txt_evening.paintFlags = txt_evening.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            if (endTimeModify.isNotEmpty()) {
                // 打刻時刻修正
                val dateTime =
                    timeManager.stringToCalendar(endTimeModify)
                // A match with the fixed timestamp strikes through the stamped end time. Any other
                // value replaces the end time and its offset, and the red colour applies in both
                // cases.
                if (dateTime.compareTo(timeManager.stringToCalendar("1753-01-01 00:00:00")) != 0) {
                    endTimeTime = TimeManager.getTimeCountryFormat(
                        _activity,
                        dateTime.time
                    )
                    endTimeSelectDay = cursor.getString(
                        cursor.getColumnIndex("endTimeModifySelectDay")
                    )
                }
                else {
                    txt_evening.paintFlags = txt_evening.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                txt_evening.setTextColor(
                    ResourcesCompat.getColor(resources, R.color.text_red, null))
                txt_evening_day.setTextColor(
                    ResourcesCompat.getColor(resources, R.color.text_red, null))
            }
            else {
                txt_evening.setTextColor(
                    ResourcesCompat.getColor(resources, R.color.text_general, null))
                txt_evening_day.setTextColor(
                    ResourcesCompat.getColor(resources, R.color.text_general, null))
            }
            var endTimeDay = ""
            // Uses the same offset-to-label mapping as the start time.
            if (endTimeSelectDay == "-1") {
                endTimeDay = this@CtlTimecardList.getString(R.string.s5286)
            }
            else if (endTimeSelectDay == "1") {
                endTimeDay = this@CtlTimecardList.getString(R.string.s5288)
            }
            txt_evening.text = endTimeTime
            txt_evening_day.text = endTimeDay

            // The returned view is the base view after all the overrides above.
            return view
        }
    }
    //-------------------------------------------------------------------------
    /**
     * Onclick Listener
     * @param v
     */
    //-------------------------------------------------------------------------
    override fun onClick(v: View) {
        // The arrows change the month, then show the local rows at once, then ask the server for
        // fresh ones. The punch button opens a menu instead.
        when (v.id) {
            R.id.btn_register_time_card -> {
                // ダイアログ ( 出勤 退勤 中抜け 中戻り )
                val menu = arrayOf(
                    getString(R.string.s5050),
                    getString(R.string.s5060),
                    getString(R.string.s5211),
                    getString(R.string.s5212),
                    getString(R.string.s5023)
                )
                // There are five menu items. Positions 0 to 3 send punch types "1" to "4". The
                // last item, or any other position, closes the menu without sending anything.
                AlertDialog.Builder(_activity!!)
                    .setItems(menu) { _, i ->
                        var result = ""
                        when (i) {
                            0 -> result = "1"
                            1 -> result = "2"
                            2 -> result = "3"
                            3 -> result = "4"
                            else -> return@setItems
                        }
                        registerTimeCard(result)
                    }.show()
            }
            R.id.img_month_after -> {
                // Parses the first day of the shown month and adds a month. Calendar.add carries
                // over the year, so moving forward from December gives January of the next year.
                val cal = timeManager.stringToCalendar(_viewMonthYyyyMm + "01")
                cal.add(Calendar.MONTH, 1)
                setViewMonthText(cal)
                // View へデータ表示
                showViewData()
                // サーバから取込 SQLite へ保存
                getSrvInsertSqlite()
            }
            R.id.img_month_before -> {
                // Subtracts a month from the first day of the shown month. Moving back from
                // January gives December of the previous year.
                val cal = timeManager.stringToCalendar(_viewMonthYyyyMm + "01")
                cal.add(Calendar.MONTH, -1)
                setViewMonthText(cal)
                // View へデータ表示
                showViewData()
                // サーバから取込 SQLite へ保存
                getSrvInsertSqlite()
            }
        }
    }
    //--------------------------------------------------
    /** タイムカード
     * @param type String
     */
    //--------------------------------------------------
    private fun registerTimeCard(type: String) {
        // Toasts are rebuilt on each punch, so the worker shows the ones created for this send.
        toastSend = Toast.makeText(
            _activity, getString(R.string.s5070), Toast.LENGTH_LONG
        )
        toastErr = Toast.makeText(
            _activity, getString(R.string.s5120), Toast.LENGTH_LONG
        )

        // プログレス
        val loading = CtlLoading(_activity!!)
        loading.show()

        // Main-looper Handler used only on the success path, to show the toast and reload the
        // list.
        val mainLooper = Looper.getMainLooper()
        val handler = Handler(mainLooper)

        // 打刻送信、勤怠データ取込 SQLite へ保存
        val runnable = Runnable {
            // sqlResult is declared outside the try so the catch block can log whatever reply was
            // received.
            val connect = HttpConnect()
            var sqlResult: String? = null
            try {
                // 送信データ設定
                val sendData = (csvManager.createCsvCustom(
                    "EXECUTE [dbo].[update_timeCard_punch_smartphone] @1, @2, @3",
                    LoginInfo.RgId!!, LoginInfo.ComId!!, type) + '\n'
                        + csvManager.createCsv(
                    arrayOf(
                        " SELECT                                 [rgId]                              ,[yyyyMM]                            ,[day]                               ,[stampTime]                         ,[startTime]                         ,[startTimeSelectDay]                ,[startTimeEquipment]                ,[startTimeModifyEmpID]              ,[startTimeModify]                   ,[startTimeModifySelectDay]          ,[endTime]                           ,[endTimeSelectDay]                  ,[endTimeEquipment]                  ,[endTimeModifyEmpID]                ,[endTimeModify]                     ,[endTimeModifySelectDay]            ,[outingTime]                        ,[outingTimeSelectDay]               ,[outingTimeEquipment]               ,[outingTimeModifyEmpID]             ,[outingTimeModify]                  ,[outingTimeModifySelectDay]         ,[returnTime]                        ,[returnTimeSelectDay]               ,[returnTimeEquipment]               ,[returnTimeModifyEmpID]             ,[returnTimeModify]                  ,[returnTimeModifySelectDay]         ,[note]                              ,[shiftId]                           ,[registDate]                        ,[updateDate]                        ,[deleted]                       FROM [dbo].[Timecard_GetTimecardMonth](@1, @2, @3)  ORDER BY day ",
                        LoginInfo.RgId!!, LoginInfo.ComId!!, _viewMonthYyyyMm!!))
                        + '\n')

                // Sends the combined payload in one request, using the same login values as the
                // other server calls.
                sqlResult = connect.http2datas(
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword,
                    sendData
                )
                // A null reply shows the connection toast and returns. The finally block still
                // closes the progress indicator, and no success toast or reload follows.
                if (sqlResult == null) {
                    toastErrInternet!!.show()
                    return@Runnable
                }
                // On OK the month rows in the reply replace the local rows, using the same DELETE
                // and INSERT pair as getSrvInsertSqlite.
                if (connect.checkSqlResult(sqlResult) == HttpConnect.SrvSqlReturn.OK) {
                    val ras_db = Ras_db(_activity)
                    sqliteManager.allDeleteInsert(
                        ras_db,
                        sqlResult,
                        "DELETE FROM timecardMonth  WHERE rgId   = ?        AND yyyyMM = ?        AND day    = ?        AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL   ; ",
                        "INSERT INTO [timecardMonth]           (_id                                     ,[rgId]                                  ,[yyyyMM]                                ,[day]                                   ,[stampTime]                             ,[startTime]                             ,[startTimeSelectDay]                    ,[startTimeEquipment]                    ,[startTimeModifyEmpID]                  ,[startTimeModify]                       ,[startTimeModifySelectDay]              ,[endTime]                               ,[endTimeSelectDay]                      ,[endTimeEquipment]                      ,[endTimeModifyEmpID]                    ,[endTimeModify]                         ,[endTimeModifySelectDay]                ,[outingTime]                            ,[outingTimeSelectDay]                   ,[outingTimeEquipment]                   ,[outingTimeModifyEmpID]                 ,[outingTimeModify]                      ,[outingTimeModifySelectDay]             ,[returnTime]                            ,[returnTimeSelectDay]                   ,[returnTimeEquipment]                   ,[returnTimeModifyEmpID]                 ,[returnTimeModify]                      ,[returnTimeModifySelectDay]             ,[note]                                  ,[shiftId]                               ,[registDate]                            ,[updateDate]                            ,[deleted]                               )                                    VALUES                         (null                    ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?             );                      "
                    )
                    // DB クローズ
                    ras_db.close()
                }
                else {
                    // Any other result shows the error toast and leaves SQLite unchanged.
                    toastErr!!.show()
                    return@Runnable
                }
            } catch (e: Exception) {
                // After an exception, the raw reply is logged as well, the error toast is shown and
                // the worker returns before the success toast.
                Log.e(CTLNAME, "#### エクセプション発生 ##### e=$e")
                // After an exception, the raw reply is logged as well, the error toast is shown
                // and the worker returns before the success toast.
                Log.e(CTLNAME, "#### エクセプション発生 ##### sqlResult=$sqlResult")
                toastErr!!.show()
                return@Runnable
            } finally {
                // Runs before the handler post below, so the indicator is closed by the time the
                // success toast appears.
                loading.close()
            }
            // View へデータ表示
            handler.post(
                Runnable {
                    // Reached only after a successful write. It shows the success toast and
                    // reloads the list from SQLite.
                    toastSend!!.show()
                    showViewData()
                })
        }
        Thread(runnable).start()
    }
    //-------------------------------------------------------------------------
    /**
     * タイムカード一覧表示中の年月設定
     * @param cal Calendar
     */
    //-------------------------------------------------------------------------
    private fun setViewMonthText(cal: Calendar) {
        // Stores the month key in "yyyyMM" form, which every query, the row dates and month
        // navigation read. The label text comes separately from TimeManager.getYearMonth.
        _viewMonthYyyyMm = ConvertManager.CalendarToString(cal, "yyyyMM")
        txt_month.text = TimeManager.getYearMonth(cal)
    }

    //-------------------------------------------------------------------------
    /**
     * Intent
     */
    //-------------------------------------------------------------------------
    override fun setIntent() {
        // Targets the detail screen. The row-click handler adds the key extras before each launch.
        iTimecardDetails=  Intent( _activity, CtlTimecardDetails::class.java)
    }
    /**
     * This screen reports 0.
     */
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }
    /**
     * Only the fetch is started here. getSrvInsertSqlite stops the spinner and reloads the list
     * when its worker finishes.
     */
    override fun onRefresh() {
        // サーバから取込 SQLite へ保存
        getSrvInsertSqlite()
    }
    /**
     * DayBefore, Day and NextDay have the same string values that getView compares against the
     * SelectDay columns.
     */
    companion object {
        const val DayBefore = "-1"
        const val Day = "0"
        const val NextDay = "1"
        /**
         * FROM and TO are paired by index: day goes to txt_day, yyyyMM to txt_week, startTime to
         * txt_start_time and endTime to txt_end_time. The two arrays must stay the same length and
         * order, and getView overwrites all four views after binding.
         */
        private val FROM = arrayOf(
            "day"
            , "yyyyMM"
            , "startTime"
            , "endTime")
        private val TO = intArrayOf(R.id.txt_day, R.id.txt_week
            , R.id.txt_start_time, R.id.txt_end_time)
    }
}
