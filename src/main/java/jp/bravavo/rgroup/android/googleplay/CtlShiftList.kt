/*
 * Shows one month of shifts for one employee as a list, first from the local shiftMonth table and
 * then again after a background thread replaces that month's rows with the server's copy. Each
 * server fetch is followed by a second request that reads whether the month is open, stores the
 * answer in the shared _ShiftOpenClose, and rebuilds the list from SQLite. The shown employee
 * (_shiftRgId, _shiftComId) and the month string _viewMonthYyyyMmDd drive every query, and an
 * empty id falls back to the logged-in user's. When the shown employee is the logged-in user and
 * the month is open, each row gets a check icon. Any check reveals two buttons: one passes the
 * checked dates to the create screen, the other deletes them on the server after a confirmation.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import android.widget.Toast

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
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.ListViewAddReadingManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own click, pull-to-refresh and scroll listener, and draws rows through the inner
 * cursor adapter. Its methods share cursor, ras_db, _rootView and _activity, which are not
 * declared in this class.
 */
class CtlShiftList : CtlFragmentBase(),
    View.OnClickListener,
    ControllerInterface,
    ListViewAddReadingManager.ListViewAddReadingManagerCallbacks,
    AbsListView.OnScrollListener,
    SwipeRefreshLayout.OnRefreshListener
{
    // Holds one flag per row of the current cursor, indexed by list position. checkReset replaces
    // it with an all-false array of cursor!!.count entries, so it must be reset whenever the
    // cursor changes, or indexes would point at the wrong days.
    lateinit var _checkShiftList: BooleanArray
    // Holds the shown month as an eight-character yyyyMMdd string. Characters 0–5 (yyyyMM) go to
    // server calls, and characters 0–3 and 4–5 go to the local year and month filters. After month
    // navigation the day part is always 01.
    var _viewMonthYyyyMmDd: String? = null
    // Set by targetShiftDates to the comma-joined year-month-day values of the checked rows; it is
    // an empty string when nothing is checked.
    private var _shiftDates: String? = null

    // Identifies the employee whose shifts are shown; an empty string makes the queries use
    // LoginInfo.RgId and ComId instead. Row check icons appear only when this equals
    // LoginInfo.RgId.
    var _shiftRgId: String = ""
    var _shiftComId: String = ""
    // Name and profile image file name shown in the header; the picture is fetched only when the
    // file name is non-empty.
    private var _shiftEmpName: String = ""
    private var _shiftProfileImage: String = ""

    // Stays hidden until at least one row is checked; the buttons are only ever shown or hidden as
    // a pair.
    lateinit var btn_shift_create:  FloatingActionButton
    lateinit var btn_shift_delete:  FloatingActionButton
    // Pull-to-refresh container; its spinner is turned off on the main thread after each server
    // fetch, whether the fetch succeeded or not.
    lateinit var swipe_refresh_shift: SwipeRefreshLayout

    // チェックが入っている日があるか
    var isChecked: Boolean = false
        get()  { return field }
        // Written only by the row icon listener, after a full scan of _checkShiftList.
        private set(isChecked) { field = isChecked }

    // Only readable from outside; the parameters named position in getView and its listener shadow
    // it, so they never write this property.
    var position = 0
        get()  { return field }
        private set(position) { field = position }

    // Views
    private lateinit var img_profile: ImageView
    private lateinit var txt_emp_name: TextView
    private lateinit var txt_month: TextView
    private lateinit var img_month_before:ImageView
    private lateinit var img_month_after: ImageView

    // Intents
    private lateinit var iSelectStakeholder: Intent
    private lateinit var iShiftCreate: Intent
    private lateinit var iShiftDetails: Intent

    // 祝日リスト
    val holidayList = mutableListOf<String>()

    // Used by both the server fetch and the delete path to replace local shiftMonth rows with the
    // rows in a server reply.
    val sqliteManager = SQLiteManager()
    // Turns strings built from _viewMonthYyyyMmDd into Calendar values for the weekday, colour and
    // time display.
    val timeManager = TimeManager()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated root is kept in _rootView because findViews looks up the header views in
        // it.
        _rootView = inflater.inflate(R.layout.shift_list, container, false)
        return _rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Tag used by every Log.e call in this class.
        CTLNAME = "CtlShiftList"
        // Order matters here. Views must be found before setVariables writes the header and month
        // text, and setVariables must set _viewMonthYyyyMmDd and fill holidayList before
        // showViewData queries and draws rows. Local data is shown first and then refreshed from
        // the server.
        setIntent()
        findViews()
        setVariables()
        showViewData()
        getSrvInsertSqlite()
    }

    override fun setIntent() {
        // Each intent is built once and reused; its extras are overwritten every time it is
        // started.
        iSelectStakeholder = Intent(_activity, CtlSelectStakeholderList::class.java)
        iShiftCreate = Intent(_activity, CtlShiftCreate::class.java)
        iShiftDetails = Intent(_activity, CtlShiftDetails::class.java)
    }

    override fun findViews() {

        // Header views come from this fragment's own inflated root.
        img_profile = _rootView!!.findViewById<View>(R.id.img_profile) as ImageView

        txt_emp_name = _rootView!!.findViewById<View>(R.id.txt_emp_name) as TextView
        txt_emp_name.setOnClickListener(this)

        txt_month = _rootView!!.findViewById<View>(R.id.txt_month) as TextView

        img_month_before = _rootView!!.findViewById<View>(R.id.img_month_before) as ImageView
        img_month_before.setOnClickListener(this)

        img_month_after = _rootView!!.findViewById<View>(R.id.img_month_after) as ImageView
        img_month_after.setOnClickListener(this)

        // These buttons are looked up through the activity, so they must exist in the activity's
        // layout rather than in shift_list.
        btn_shift_create = _activity!!.findViewById<View>(R.id.btn_shift_create) as FloatingActionButton
        btn_shift_create.setOnClickListener(this)
        btn_shift_delete = _activity!!.findViewById<View>(R.id.btn_shift_delete) as FloatingActionButton
        btn_shift_delete.setOnClickListener(this)
        btn_shift_create.hide()
        btn_shift_delete.hide()

        // Also found in the activity. A pull calls onRefresh, which re-runs the server fetch.
        swipe_refresh_shift = _activity!!.findViewById<View>(R.id.swipe_refresh_shift) as SwipeRefreshLayout
        swipe_refresh_shift.setColorSchemeColors(Color.GRAY)
        swipe_refresh_shift.setOnRefreshListener(this)

        // リストの各項目を選択したときの処理。
        val listView = listView
        // Tapping a row (not its check icon) opens the details screen for that day. The shared
        // cursor is moved to the tapped position first, because year, month and day are read from
        // its current row.
        listView.setOnItemClickListener { liz, vie, iPos, lid ->
            if(vie.getId() == R.id.layout_shift_list_item) {
                cursor!!.moveToPosition(iPos)
                // The params are rgId, comId, year, month and day, in that order. The stored ids
                // are passed as they are, without the login fallback that the queries use.
                val ss = arrayOf(
                    _shiftRgId,
                    _shiftComId,
                    cursor!!.getString(cursor!!.getColumnIndex("txt_year")),
                    cursor!!.getString(cursor!!.getColumnIndex("txt_month")),
                    cursor!!.getString(cursor!!.getColumnIndex("txt_day"))
                )

                iShiftDetails.putExtra(
                    "ExtraKeyType",
                    CtlMain.RgFunction.SHIFT_LIST.text
                )
                iShiftDetails.putExtra("ExtraKeyParams", ss)
                // Started from the activity, so the result goes to the activity under request code
                // SHIFT_LIST.id.
                _activity!!.startActivityForResult(iShiftDetails, CtlMain.RgFunction.SHIFT_LIST.id)
            }
        }
    }

    override fun setVariables() {
        // Starts on the logged-in user. The !! calls throw if any of these login fields is null.
        setShiftViewStakeholder(LoginInfo.RgId!!, LoginInfo.ComId!!, LoginInfo.EmpName!!, LoginInfo.ProfileImage!!)
        // CALENDAR sets the first shown month and fills _viewMonthYyyyMmDd.
        setViewMonthText(CALENDAR)

        // Each holiday _id is split on spaces and only the first part is kept, so a value with a
        // time part still compares as a plain date string in getView. holidayList is appended to,
        // not cleared, each time this runs.
        val holidayCursor = holidayListMonth()
        while (holidayCursor!!.moveToNext()) {
            val setItem = holidayCursor!!.getString(holidayCursor!!.getColumnIndex("_id"))
            val items = setItem.split(" ")
            holidayList.add(items[0])
        }

        // Built once here and shown only after a successful delete in clearShift.
        toast = Toast.makeText(_activity, getString(R.string.s5037), Toast.LENGTH_LONG)
    }

    override fun contentsFromView() {
    }

    override fun showViewData() {
        // A fresh Ras_db is opened for each load and closed right after the adapter is set.
        ras_db = Ras_db(_activity)
        // Replaces the shared cursor. showShift then rebinds the list and resizes the check flags
        // to the new row count.
        cursor = shiftList()
        showShift()
        ras_db!!.close()
    }

    override fun getSrvInsertSqlite() {
        // Network work runs on a plain thread; only the final UI step is posted to the main looper
        // through this handler.
        val handler = Handler(Looper.getMainLooper())
        Thread {
            try {
                val connect = HttpConnect()

                // Empty stored ids mean no employee was chosen, so the logged-in user's ids are
                // used.
                val postShiftRgId = if (_shiftRgId=="") LoginInfo.RgId else _shiftRgId
                val postShiftComId = if (_shiftComId=="") LoginInfo.ComId else _shiftComId

                // Server parameters @1 to @4 are the login RgId, the shown RgId, the shown ComId
                // and the month. The month is the first six characters, so yyyyMM01 becomes
                // yyyyMM.
                val postValue = arrayOf(
                    LoginInfo.RgId,
                    postShiftRgId,
                    postShiftComId,
                    _viewMonthYyyyMmDd!!.substring(0, 6)
                )
                // The table function returns the month's rows with 24 columns, including deleted.
                // The local copy therefore also receives rows that shiftList later filters out
                // with deleted = '0'.
                val srvResults = connect.http2data(
                   LoginInfo.ComId,
                   LoginInfo.ClientId,
                   LoginInfo.SyncPassword,
                    " SELECT                      rgId                              ,comId                             ,txt_year                          ,txt_month                         ,txt_day                           ,txt_week                          ,txt_shift_id                      ,shiftName                         ,shiftColor                        ,dayChangeTime                     ,dayChangeTimeSelectDay            ,txt_start_time                    ,startTimeSelectDay                ,txt_end_time                      ,endTimeSelectDay                  ,txt_breakTime1Start               ,breakTime1StartSelectDay          ,txt_breakTime1End                 ,breakTime1EndSelectDay            ,txt_breakTime2Start               ,breakTime2StartSelectDay          ,txt_breakTime2End                 ,breakTime2EndSelectDay            ,deleted                      FROM [dbo].[Shift_GetShiftPatternMonth](@1, @2, @3, @4) ",
                    postValue
                )

                // A null reply is treated as no connection, and a reply that checkSqlResult does
                // not report as OK shows the generic error toast. In both cases the local table is
                // left as it was.
                if (srvResults == null) {
                    toastErrInternet!!.show()
                }
                else if (connect.checkSqlResult(srvResults) == HttpConnect.SrvSqlReturn.OK) {
                    val dbObj = Ras_db(_activity)
                    // The delete matches a row on rgId, comID, year, month and day. The remaining
                    // placeholders only require each bound value to be non-null, so a null there
                    // leaves the old row in place. The insert passes null for _id and binds the
                    // other 24 columns.
                    sqliteManager.allDeleteInsert(
                        dbObj,
                        srvResults,
                        "DELETE FROM shiftMonth  WHERE rgId      = ?      AND comID     = ?      AND txt_year  = ?      AND txt_month = ?      AND txt_day   = ?      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL    ; ",
                        "INSERT INTO [shiftMonth]            (_id                                   ,[rgId]                                ,[comID]                               ,[txt_year]                            ,[txt_month]                           ,[txt_day]                             ,[txt_week]                            ,[txt_shift_id]                        ,[shiftName]                           ,[shiftColor]                          ,[dayChangeTime]                       ,[dayChangeTimeSelectDay]              ,[txt_start_time]                      ,[startTimeSelectDay]                  ,[txt_end_time]                        ,[endTimeSelectDay]                    ,[txt_breakTime1Start]                 ,[breakTime1StartSelectDay]            ,[txt_breakTime1End]                   ,[breakTime1EndSelectDay]              ,[txt_breakTime2Start]                 ,[breakTime2StartSelectDay]            ,[txt_breakTime2End]                   ,[breakTime2EndSelectDay]              ,[deleted])                      VALUES                  (null             ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                );     "
                        )
                    // The database is opened and closed only on the OK path.
                    dbObj.close()
                }
                else toastErr!!.show()

            } catch (e: Exception) {
                // Any exception in the fetch or the local write is only logged; the main-thread
                // block below still runs.
                Log.e(CTLNAME, "##### DBのエクセプション発生（サーバから取得） ##### e=$e")
            }
            // Runs on the main thread whatever the outcome.
            handler.post {
                try {
                    // Stops the spinner only if a pull started it, then chains the open/close
                    // check, so the list is redrawn after both requests.
                    if (swipe_refresh_shift.isRefreshing) swipe_refresh_shift.isRefreshing = false
                    shiftOpenClose()
                } catch (e: Exception) {
                    Log.e(CTLNAME, "##### エクセプション発生(SQLiteからデータを取得してListViewにバインド)  ##### e=$e")
                }
            }
        }.start()
    }

    // Reads the shown month from the local table for the shown employee, or for the login ids when
    // none is set. Returns null when the query throws; the error is only logged.
    private fun shiftList(): Cursor? {
        val sql: String
        var cursor: Cursor? = null

        val postShiftRgId = if (_shiftRgId=="") LoginInfo.RgId else _shiftRgId
        val postShiftComId = if (_shiftComId=="") LoginInfo.ComId else _shiftComId
        // Year and month are compared as separate strings: characters 0–3 and 4–5 of the yyyyMMdd
        // value.
        val ss = arrayOf(
            postShiftRgId,
            postShiftComId,
            _viewMonthYyyyMmDd!!.substring(0, 4),
            _viewMonthYyyyMmDd!!.substring(4, 6)
        )

        try {
            // Uses the ras_db opened by showViewData. If it is null, the !! throws inside the try,
            // and this method returns null.
            val db = ras_db!!.readableDatabase
            // rgId is aliased to _id because a cursor adapter needs an _id column. Rows marked
            // deleted are skipped, and the rest are sorted by txt_day.
            sql = "SELECT                       rgId as _id                       ,comId                             ,txt_year                          ,txt_month                         ,txt_day                           ,txt_week                          ,txt_shift_id                      ,shiftName                         ,shiftColor                        ,dayChangeTime                     ,dayChangeTimeSelectDay            ,txt_start_time                    ,startTimeSelectDay                ,txt_end_time                      ,endTimeSelectDay                  ,txt_breakTime1Start               ,breakTime1StartSelectDay          ,txt_breakTime1End                 ,breakTime1EndSelectDay            ,txt_breakTime2Start               ,breakTime2StartSelectDay          ,txt_breakTime2End                 ,breakTime2EndSelectDay       FROM shiftMonth        WHERE rgId = ?           AND comId = ?          AND txt_year = ?       AND txt_month = ?      AND deleted = '0'    ORDER BY txt_day         ;    "
            cursor = db.rawQuery(sql, ss)
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生 ##### e=$e")
        } finally {
        }
        return cursor
    }

    // **************************************************************************************************************************
    // *** シフト一覧のアダプタ
    // **************************************************************************************************************************
    inner class SimpleCursorAdapterShiftList(
        private val mContext: Context,
        i: Int,
        cursor: Cursor?,
        ss: Array<String>,
        is_: IntArray
    ) :
        SimpleCursorAdapter(mContext, i, cursor, ss, is_, 0) {
        private val _inflater: LayoutInflater =
            mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // リストビューの各行を表示する
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The parent first binds the FROM columns to the TO views. The code below then
            // overwrites the day, weekday, shift id and both times, so txt_year, which is bound to
            // the weekday view, never stays visible.
            val view = super.getView(position, convertView, parent)

            // day
            val str_day = getCursor().getString(getCursor().getColumnIndex("txt_day"))
            val txt_day = view.findViewById<View>(R.id.txt_day) as TextView
            txt_day.text = str_day

            // month, day
            // Cursorから年月日を取り出してCalendarに変換
            val postDate = _viewMonthYyyyMmDd!!.substring(0, 6) + str_day
            // Example: a month yyyyMM with txt_day "07" gives yyyyMM07. The same cal serves the
            // frame, colour and weekday checks below, and is later reassigned for the time
            // strings.
            var cal = timeManager.stringToCalendar(postDate)
            val str_week = TimeManager.getWeekFromCalendar(_activity!!.applicationContext, cal)
            val txt_week = view.findViewById<View>(R.id.txt_week) as TextView
            // Weekday name from TimeManager, wrapped in parentheses.
            txt_week.text = "($str_week)"

            val txtDay = view.findViewById<View>(R.id.txt_day) as TextView
            val txtWeek = view.findViewById<View>(R.id.txt_week) as TextView
            val locale = Locale.getDefault()
            val language = locale.language
            // Builds the yyyy-MM-dd form used for both the today comparison and the holidayList
            // lookup.
            val parseDate = RobotoCalendarView.CalendarToString(cal, "yyyy-MM-dd")
            val dayFrame = view.findViewById<View>(R.id.layout_frame) as LinearLayout

            // 当日のみ枠線をつける
            if (parseDate == ConvertManager.CalendarToStringDate(Calendar.getInstance())) {
                dayFrame.setBackgroundResource(R.drawable.frame_stroke)
            }else{
                // Recycled row views keep their old background, so every day other than today must
                // set the transparent frame explicitly.
                dayFrame.setBackgroundResource(R.drawable.frame_stroke_transparent)
            }

            //日曜日の場合
            //日本語で表示の時
            if (language == "ja") {
                // Under a Japanese locale, Sundays and dates in holidayList get the Sunday colour,
                // and Saturdays get roboto_calendar_selected_day_font. All other days use the
                // normal colour. Each branch colours both text views, because recycled rows keep
                // their earlier colours.
                if (cal[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY || holidayList.contains(
                        parseDate
                    )
                ) {
                    txtDay.setTextColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.roboto_calendar_sunday_font
                        )
                    )
                    txtWeek.setTextColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.roboto_calendar_sunday_font
                        )
                    )
                } else if (cal[Calendar.DAY_OF_WEEK] == Calendar.SATURDAY) {
                    txtDay.setTextColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.roboto_calendar_selected_day_font
                        )
                    )
                    txtWeek.setTextColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.roboto_calendar_selected_day_font
                        )
                    )
                } else {
                    txtDay.setTextColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.roboto_calendar_day_of_the_month_font
                        )
                    )
                    txtWeek.setTextColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.roboto_calendar_day_of_the_month_font
                        )
                    )
                }
            }

            //日本語以外で表示の時
            if (language != "ja") {
                // Other locales mark only Sundays; holidays and Saturdays use the normal day
                // colour.
                if (cal[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY) {
                    txtDay.setTextColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.roboto_calendar_sunday_font
                        )
                    )
                    txtWeek.setTextColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.roboto_calendar_sunday_font
                        )
                    )
                } else {
                    txtDay.setTextColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.roboto_calendar_day_of_the_month_font
                        )
                    )
                    txtWeek.setTextColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.roboto_calendar_day_of_the_month_font
                        )
                    )
                }
            }

            // シフトID TimeZone
            val shiftId = getCursor().getString(getCursor().getColumnIndex("txt_shift_id"))
            val txt_shift_id = view.findViewById<View>(R.id.txt_shift_id) as TextView
            txt_shift_id.text = shiftId
            var str_start_time: String
            var str_end_time: String
            val startTime = getCursor().getString(getCursor().getColumnIndex("txt_start_time"))
            // The separator between the two times is hidden on every bind and shown only when a
            // start time is displayed, because a recycled row may still show it.
            view.findViewById<View>(R.id.txt_time_span).visibility = View.INVISIBLE
            // A row shows blank times if its shift id is either of the two marker strings or its
            // start time is empty.
            if (shiftId != "－" && shiftId != "※" && startTime.length > 0) {
                // OK
                str_start_time = startTime
                // The stored time is joined to the month string with a space, turned into a
                // Calendar and then formatted by TimeManager for display.
                cal = timeManager.stringToCalendar(_viewMonthYyyyMmDd + " " + str_start_time)
                str_start_time =
                    TimeManager.getTimeCountryFormat(_activity, cal.time)
                view.findViewById<View>(R.id.txt_time_span).visibility = View.VISIBLE
            } else {
                str_start_time = ""
            }

            // 開始時間
            val txt_start_time = view.findViewById<View>(R.id.txt_start_time) as TextView
            txt_start_time.text = str_start_time

            // 終了時間
            val endTime = getCursor().getString(getCursor().getColumnIndex("txt_end_time"))
            // Uses the start time's emptiness, not the end time's, so an end time appears only
            // together with a start time.
            if (shiftId != "－" && shiftId != "※" && startTime.length > 0) {
                // OK
                str_end_time = endTime
                cal = timeManager.stringToCalendar(_viewMonthYyyyMmDd + " " + str_end_time)
                str_end_time =
                    TimeManager.getTimeCountryFormat(_activity, cal.time)
            } else {
                str_end_time = ""
            }
            val txt_end_time = view.findViewById<View>(R.id.txt_end_time) as TextView
            txt_end_time.text = str_end_time

            // チェックボタン
            val img_shiftcheck = view.findViewById<View>(R.id.img_shiftcheck) as ImageView
            // Check icons are offered only when the shown employee is the logged-in user and the
            // last open/close check returned "open". Otherwise the icon is removed and both
            // buttons are hidden.
            if (_shiftRgId == LoginInfo.RgId && _ShiftOpenClose == "open") {
                // チェックが入っている時
                if (_checkShiftList!![position]) {
                    img_shiftcheck.setImageResource(R.drawable.ico_shift01)
                }
                // チェックが入っていない時
                else {
                    img_shiftcheck.setImageResource(R.drawable.ico_shift02)
                }
                // The listener captures this row's position. A tap flips that flag and swaps the
                // icon, then rescans every flag so the buttons stay shown while any day is
                // checked. Example: flags [false, true] become [false, false] after tapping row 1,
                // so isChecked ends false and both buttons hide.
                img_shiftcheck.setOnClickListener { v ->
                    val flag = _checkShiftList.get(position)
                    if (flag == true) {
                        (v as ImageView).setImageResource(R.drawable.ico_shift02)
                        _checkShiftList!![position] = false
                    } else {
                        (v as ImageView).setImageResource(R.drawable.ico_shift01)
                        _checkShiftList[position] = true
                    }
                    isChecked = false
                    val checkLength = _checkShiftList.size
                    outer@ for (i in 0 until checkLength) {
                        if (_checkShiftList[i]) {
                            isChecked = true
                            break@outer
                        }
                    }
                    changeToViewButton(isChecked)
                }
            }
            // 非表示
            else {
                // The buttons are hidden here as well, since without check icons no day can be
                // checked.
                img_shiftcheck.visibility = View.GONE
                btn_shift_create.hide()
                btn_shift_delete.hide()
            }
            return view
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Sends comId, rgId and the comma-joined checked dates, in that order, to the create
            // screen.
            R.id.btn_shift_create -> {
                targetShiftDates() // チェックが入ってるシフトの日付リストを取得
                val ss = arrayOf(_shiftComId, _shiftRgId, _shiftDates)
                iShiftCreate.putExtra(
                    "ExtraKeyType",
                    CtlMain.RgFunction.SHIFT_LIST.text
                )
                iShiftCreate.putExtra("ExtraKeyParams", ss)
                _activity!!.startActivityForResult(iShiftCreate, CtlMain.RgFunction.SHIFT_LIST.id)
            }
            // Collects the checked dates before the dialog opens. The positive button deletes them
            // on the server; the negative one clears all checks and reloads the month locally and
            // from the server.
            R.id.btn_shift_delete -> {
                targetShiftDates() // チェックが入ってるシフトの日付リストを取得
                val alertDialog = AlertDialog.Builder(_activity)
                alertDialog.setTitle(getString(R.string.s5133))
                // The shown employee's ids and the yyyyMM month are passed so that the month can
                // be re-read after the delete.
                alertDialog.setPositiveButton(getString(R.string.s5003)) { dialog, which ->
                    clearShift(
                        _shiftDates!!,
                        _shiftRgId,
                        _shiftComId,
                        _viewMonthYyyyMmDd!!.substring(0, 6)
                    )
                }
                alertDialog.setNegativeButton(getString(R.string.s5023)) { dialog, which ->
                    checkReset()
                    changeToViewButton(false)
                    showViewData()
                    getSrvInsertSqlite()
                }
                alertDialog.show()
            }
            R.id.img_month_after -> {
                // The next month is computed from day 01 of the shown month, so adding a month
                // never has to clamp the day. The list is then reloaded locally and from the
                // server, and the checks and buttons are cleared.
                val cal_after = timeManager.stringToCalendar(
                    _viewMonthYyyyMmDd!!.substring(0, 6) + "01"
                )
                cal_after.add(Calendar.MONTH, 1)
                setViewMonthText(cal_after)
                showViewData()
                getSrvInsertSqlite()
                checkReset()
                changeToViewButton(false)
            }
            // Same as the next-month branch but with -1. Calendar.add rolls the year back when
            // stepping back from January.
            R.id.img_month_before -> {
                val cal_before = timeManager.stringToCalendar(
                    _viewMonthYyyyMmDd!!.substring(0, 6) + "01"
                )
                cal_before.add(Calendar.MONTH, -1)
                setViewMonthText(cal_before)
                showViewData()
                getSrvInsertSqlite()
                checkReset()
                changeToViewButton(false)
            }
            // Opens the employee picker through the activity, using the same request code as the
            // other screens.
            R.id.txt_emp_name -> {
                iSelectStakeholder.putExtra(
                    "ExtraKeyType",
                    CtlMain.RgFunction.SHIFT_LIST.text
                )
                _activity!!.startActivityForResult(iSelectStakeholder, CtlMain.RgFunction.SHIFT_LIST.id)
            }
            else -> {
            }
        }
    }

    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }

    private fun showShift() {
        // Row layout for each day; FROM and TO pair columns with view ids by index.
        val mapping = R.layout.shift_list_item

        setListAdapter(
            SimpleCursorAdapterShiftList(
                _activity!!,
                mapping,
                cursor,
                FROM,
                TO
            )
        )
        // A new adapter means a new cursor, so the check flags are resized to its count and the
        // buttons are hidden.
        checkReset()
        changeToViewButton(false)
    }

    private fun setShiftViewStakeholder(rgId: String, comId: String, empName: String, profileImage: String) {
        // The fields are set first, because the image URL below is built from _shiftComId and
        // _shiftProfileImage.
        _shiftRgId = rgId
        _shiftComId = comId
        _shiftEmpName = empName
        _shiftProfileImage = profileImage
        // The default picture replaces the previous employee's picture at once. It stays when the
        // file name is empty or the load throws.
        img_profile!!.setImageDrawable(
                ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null)
                )
        // The URL has the form ProfileImagePath/comId/fileName.
        val img_url = HttpConnect.ProfileImagePath + "/" + _shiftComId + "/" + _shiftProfileImage
        if (_shiftProfileImage!!.length > 0) {
            try {
                // The URL is stored as the view's tag before the load starts.
                img_profile!!.tag = img_url
                val manager = ImageManager()
                manager.imageTasks(img_profile, img_url)
            } catch (e: Exception) {
                img_profile!!.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null)
                )
            }
        } else img_profile!!.setImageDrawable(
            ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null)
        )
        // Names longer than 30 characters use 14sp instead of 16sp. The size is reset to 16 first,
        // so a short name after a long one returns to normal.
        txt_emp_name.textSize = 16f
        if (_shiftEmpName.length > 30) {
            txt_emp_name.textSize = 14f
        }
        txt_emp_name.text = _shiftEmpName
    }

    // 祝日一覧を取得する
    private fun holidayListMonth(): Cursor? {
        // Reads every holidayList row with holidayDate aliased to _id, without any month or
        // languageId filter. Returns null if the query throws.
        val db = Ras_db(_activity)
        val sql: String
        var cursor: Cursor? = null
        val ss = arrayOf<String>()
        try {
            sql = " SELECT     holidayDate AS _id      ,languageId              ,holidayTitle          FROM holidayList         ; "
            cursor = db.readableDatabase.rawQuery(sql, ss)
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生 getHolidayListMonth() ##### e=$e")
        } finally {
        }
        return cursor
    }

    // *****************************************************************************************
    // 表示月のテキストをセットする
    // *****************************************************************************************
    private fun setViewMonthText(cal: Calendar) {
        // A Calendar for the first of a month gives yyyyMM01. The header shows TimeManager's
        // year-month text for the same Calendar.
        _viewMonthYyyyMmDd = ConvertManager.CalendarToString(cal, "yyyyMMdd")
        val yearMonth = TimeManager.getYearMonth(cal)
        txt_month!!.text = yearMonth
    }

    // *****************************************************************************************
    // チェック状態を初期化する
    // *****************************************************************************************
    fun checkReset() {
        // With a null cursor the previous array is kept.
        if (cursor != null) _checkShiftList = BooleanArray(cursor!!.count)
    }

    // *****************************************************************************************
    // ボタンを表示する
    // *****************************************************************************************
    fun changeToViewButton(changeFlag: Boolean) {
        // true shows both buttons, false hides both.
        if (changeFlag) {
            btn_shift_create!!.show()
            btn_shift_delete!!.show()
        } else {
            btn_shift_create!!.hide()
            btn_shift_delete!!.hide()
        }
    }

    // *****************************************************************************************
    // チェックが入った日を取得する
    // *****************************************************************************************
    fun targetShiftDates() {
        // Walks the flags in order and reads year, month and day from the cursor row of each
        // checked index. Example: flags set at rows 0 and 2 give "y-m-d,y-m-d" for those two rows,
        // and with none set the result is an empty string. This moves the shared cursor position.
        val sb = StringBuilder()
        val checkLength = _checkShiftList.size
        for (i in 0 until checkLength) {
            if (_checkShiftList[i]) {
                cursor!!.moveToPosition(i)
                val numCol = cursor!!.getColumnIndexOrThrow("txt_year")
                val year = cursor!!.getString(numCol)
                val monthColm = cursor!!.getColumnIndexOrThrow("txt_month")
                val month = cursor!!.getString(monthColm)
                val dayColm = cursor!!.getColumnIndexOrThrow("txt_day")
                val day = cursor!!.getString(dayColm)
                val date = "$year-$month-$day"
                if (sb.length > 0) sb.append(",") // 区切り文字を追加
                sb.append(date)
            }
        }
        _shiftDates = sb.toString()
    }

    // *****************************************************************************************
    // シフトの公開状態を確認
    // *****************************************************************************************
    fun shiftOpenClose() {
        // Asks the server whether the shown month is open, then rebuilds the list so the check
        // icons reflect the answer.
        val handler = Handler(Looper.getMainLooper())
        Thread {
            try {
                val connect = HttpConnect()

                val postShiftComId = if (_shiftComId=="") LoginInfo.ComId else _shiftComId

                // ComId, RgId, yyyymm
                val ss = arrayOf(postShiftComId, LoginInfo.RgId, _viewMonthYyyyMmDd!!.substring(0, 6))
                val results = connect.http2data(
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword,
                    "SELECT [dbo].[ShiftClosing_GetShiftOpenClose](@1, @2, @3)",
                    ss
                )
                if (results == null) {
                    toastErrInternet!!.show()
                }
                else if (connect.checkSqlResult(results) == HttpConnect.SrvSqlReturn.OK) {
                    val resultArray = connect.httpResultSplit(results)
                    // The first field of the first result row becomes the new state. On no reply,
                    // an error reply or an exception, the previous value stays.
                    _ShiftOpenClose = resultArray[0]!![0].toString()
                }
                else toastErr!!.show()
            } catch (e: Exception) {
                Log.e(CTLNAME, "##### DBのエクセプション発生（サーバから取得） ##### e=$e")
            }
            handler.post {
                // showViewData runs even when the check failed, rebinding with whatever state is
                // current.
                showViewData()
            }
        }.start()
    }
    // *****************************************************************************************
    // シフトを削除する
    // *****************************************************************************************
    private fun clearShift(shiftDates: String, rgId: String, comId: String, yearMonth: String) {
        // Builds one batch of two statement lines with CsvManager and sends it in a single
        // http2datas call.
        val csvText = StringBuilder()
        val connect = HttpConnect()
        val csvManager = CsvManager()

        CoroutineScope(Dispatchers.IO).launch {
            var isAuthenticity = false

            try {
                // The delete uses the logged-in RgId and ComId with the comma-joined dates; the
                // rgId and comId parameters feed only the re-read below.
                csvText.append(
                        csvManager.createCsvCustom(
                        "EXECUTE [dbo].[delete_shift] @1, @2, @3 ",
                        LoginInfo.RgId!!,
                        LoginInfo.ComId!!,
                        shiftDates)).append("\n")

                // The second statement re-reads the whole month, so the same reply can refresh the
                // local rows without another request.
                csvText.append(
                    csvManager.createCsv(
                        " SELECT                      rgId                              ,comId                             ,txt_year                          ,txt_month                         ,txt_day                           ,txt_week                          ,txt_shift_id                      ,shiftName                         ,shiftColor                        ,dayChangeTime                     ,dayChangeTimeSelectDay            ,txt_start_time                    ,startTimeSelectDay                ,txt_end_time                      ,endTimeSelectDay                  ,txt_breakTime1Start               ,breakTime1StartSelectDay          ,txt_breakTime1End                 ,breakTime1EndSelectDay            ,txt_breakTime2Start               ,breakTime2StartSelectDay          ,txt_breakTime2End                 ,breakTime2EndSelectDay            ,deleted                      FROM [dbo].[Shift_GetShiftPatternMonth](@1, @2, @3, @4) ",
                        LoginInfo.RgId!!,
                        rgId,
                        comId,
                        yearMonth
                    )
                ).append("\n")

                val srvResults = connect.http2datas(
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword,
                    csvText.toString())

                if (srvResults == null) {
                    toastErrInternet!!.show()
                    isAuthenticity = false
                }
                else if (connect.checkSqlResult(srvResults) != HttpConnect.SrvSqlReturn.OK) {
                    toastErr!!.show()
                    isAuthenticity = false
                }
                else {
                    val dbObj = Ras_db(_activity)
                    // The same row replacement as in getSrvInsertSqlite, applied to the batch
                    // reply.
                    sqliteManager.allDeleteInsert(
                        dbObj,
                        srvResults,
                        "DELETE FROM shiftMonth  WHERE rgId      = ?      AND comID     = ?      AND txt_year  = ?      AND txt_month = ?      AND txt_day   = ?      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL      AND ? IS NOT NULL    ; ",
                        "INSERT INTO [shiftMonth]            (_id                                   ,[rgId]                                ,[comID]                               ,[txt_year]                            ,[txt_month]                           ,[txt_day]                             ,[txt_week]                            ,[txt_shift_id]                        ,[shiftName]                           ,[shiftColor]                          ,[dayChangeTime]                       ,[dayChangeTimeSelectDay]              ,[txt_start_time]                      ,[startTimeSelectDay]                  ,[txt_end_time]                        ,[endTimeSelectDay]                    ,[txt_breakTime1Start]                 ,[breakTime1StartSelectDay]            ,[txt_breakTime1End]                   ,[breakTime1EndSelectDay]              ,[txt_breakTime2Start]                 ,[breakTime2StartSelectDay]            ,[txt_breakTime2End]                   ,[breakTime2EndSelectDay]              ,[deleted])                      VALUES                  (null             ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                ,?                );     ")

                    isAuthenticity = true
                }
            } catch (e: Exception) {
                toastErr!!.show()
                e.printStackTrace()
                isAuthenticity = false
            }
            // On success, the list is reloaded, checks and buttons are reset, and the s5037 toast
            // is shown. No reply, a reply that is not OK or any exception closes the activity
            // instead.
            withContext(Dispatchers.Main) {
                if (isAuthenticity) {
                    // The local rows are shown at once; the server fetch then refreshes them and
                    // chains the open/close check.
                    showViewData()
                    getSrvInsertSqlite()
                    checkReset()
                    changeToViewButton(false)
                    toast!!.show()
                } else _activity!!.finish()
            }
        }
    }

    // Also clears the list position saved by _listViewAddReadingManager before the usual reload.
    fun reloadList() {
        _listViewAddReadingManager.clearListViewPosition()
        showViewData()
        getSrvInsertSqlite()
        checkReset()
        changeToViewButton(false)
    }

    // Switches the header and every query to another employee, then reloads; the shown month is
    // kept.
    fun reloadShift(rgId: String, comId: String,empName: String, profileImage: String) {
        setShiftViewStakeholder(rgId, comId, empName, profileImage)
        showViewData()
        getSrvInsertSqlite()
        checkReset()
        changeToViewButton(false)
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
    // A pull only re-runs the server fetch; the spinner is stopped in that fetch's main-thread
    // block.
    override fun onRefresh() {
        getSrvInsertSqlite()
    }

    companion object {
        private const val pullCalendar = -1
        private const val addCalendar = 1
        /**
         * Shared by all instances; it is created in setVariables.
         */
        var toast: Toast? = null

        /**
         * Lives in the companion, so it outlives this fragment instance. It starts as "close",
         * which keeps check icons hidden until a check returns "open".
         */
        var _ShiftOpenClose: String = "close"

        /**
         * FROM[i] is bound to TO[i], so txt_year goes to the weekday view, whose text getView then
         * replaces.
         */
        private val FROM = arrayOf(
                "txt_day",
                "txt_year",
                "txt_shift_id",
                "txt_start_time",
                "txt_end_time"
        )

        private val TO = intArrayOf(
                R.id.txt_day,
                R.id.txt_week,
                R.id.txt_shift_id,
                R.id.txt_start_time,
                R.id.txt_end_time
        )
    }
}
