/*
 * Shows a person's schedule or a facility's bookings as a one-day or seven-day time grid (a
 * WeekView under a RobotoCalendarView picker) or as a month grid (CtlScheduleMonthList). Data
 * moves from the server to local SQLite to the view. Background threads call getSrvScheduleMonth
 * or getSrvSchedule to replace a date window of cached rows, then post a runnable to the main
 * looper. showViewData reads the cache and turns rows into WeekViewEvent objects or picker marks.
 * Calendar type, picker collapse state and the current target live in shared preferences and
 * companion fields, so they outlast view rebuilds.
 */
package jp.bravavo.rgroup.android.googleplay

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.alamkanak.weekview.DateTimeInterpreter
import com.alamkanak.weekview.MonthLoader
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewEvent
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.marcohc.robotocalendar.RobotoCalendarView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.ListViewAddReadingManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.ScheduleColorManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

/* 自分のスケジュール一覧画面 */
class CtlScheduleList :
    CtlFragmentBase(),
    View.OnClickListener,
    ControllerInterface,
    ListViewAddReadingManager.ListViewAddReadingManagerCallbacks,
    RobotoCalendarView.RobotoCalendarListener,
    WeekView.EventClickListener,
    MonthLoader.MonthChangeListener,
    WeekView.EventLongPressListener,
    WeekView.EmptyViewLongPressListener,
    CtlScheduleMonthList.MonthCalendarListener {

    /**
     * Only inflates the layout and stores it in _rootView. Every later lookup that goes through
     * _rootView, in findViews and findDayViews, depends on this having run first.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        _rootView = inflater.inflate(R.layout.schedule_list, container, false)
        return _rootView
    }

    /**
     * The order of these calls matters. findViews must fill img_profile and txt_emp_name before
     * setVariables calls setScheduleViewStakeholder. setVariables must create ras_db, load
     * holidays and read the saved calendar type before changeCalendar builds that layout. The
     * server sync starts last, so the screen already shows cached rows while the network call
     * runs.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // CTLNAME is the tag used by every Log.e call in this class. It is set before any database
        // or network method can run.
        CTLNAME = "CtlScheduleList"	// クラスの名前
        setIntent()
        findViews()
        setVariables()
        changeCalendar()
        getSrvInsertSqlite()    // SQLiteにINSERT
    }

    /**
     * Each Intent is built once and reused by the click handlers, which only add extras. putExtra
     * with the same key overwrites the earlier value, so a repeated launch sends the newest
     * parameters.
     */
    override fun setIntent() {
        // 次画面表示変数の準備
        iSelectStakeholder = Intent(_activity, CtlSelectStakeholderList::class.java)
        iScheduleCreate = Intent(_activity, CtlScheduleCreate::class.java)
        iScheduleDetails = Intent(_activity, CtlScheduleDetails::class.java)
        iTaskList = Intent(_activity, CtlTaskList::class.java)
    }

    /**
     * img_profile, txt_emp_name, the create button and the calendar-type icon come from this
     * fragment's root view. The day and month containers are looked up on the hosting activity, so
     * those two ids must exist in the activity's view tree, not only in schedule_list.
     */
    override fun findViews() {
        img_profile = _rootView!!.findViewById<View>(R.id.img_profile) as ImageView
        txt_emp_name = _rootView!!.findViewById<View>(R.id.txt_emp_name) as TextView
        txt_emp_name!!.setOnClickListener(this)

        btn_schedule_create = _rootView!!.findViewById<View>(R.id.btn_schedule_create) as FloatingActionButton
        btn_schedule_create!!.setOnClickListener(this)

        select_View_Calendar = _rootView!!.findViewById<View>(R.id.select_View_Calendar) as ImageView
        select_View_Calendar!!.setOnClickListener(this)

        // デイ、ウイークカレンダー表示の部品
        schedule_day_view = _activity!!.findViewById<View>(R.id.schedule_day_view) as LinearLayout
        // マンスカレンダー表示の部品
        schedule_month_view = _activity!!.findViewById<View>(R.id.monthCalendarPicker) as LinearLayout
    }

    /**
     * Resets per-screen state. Most of what it sets is a companion field, so it also overwrites
     * whatever an earlier instance of this screen left there.
     */
    override fun setVariables() {
        ras_db = Ras_db(_activity)
        // _targetShowMonth starts at the current moment. It is the shared anchor date that
        // setOneDay, showMonth, onDayClick and the picker's month handlers all rewrite.
        _targetShowMonth = Calendar.getInstance()

        // 2回目以降の処理の可否 true:未処理 false:処理済み
        _firstShowView = true
        // 表示カレンダーの設定
        _calendarView = _activity!!.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("targetCalendar", "")
        // An empty value means no calendar type was ever saved. The default "day" is written back
        // with commit(), which stores synchronously, so reloadList and reloadSchedule read it back
        // at once.
        if (_calendarView == "") {
            // カレンダーの表示設定がSPに無かったらデイカレンダーにする
            _calendarView = "day"
            _activity!!.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit().putString("targetCalendar", _calendarView).commit()
        }
        // マンスカレンダーの初回処理の可否 off:未処理 on:処理済み
        _firstViewMonth = "off"

        // キーボードを閉じる
        hideKeyBoard()
        // 週の始まり判定
        setStartWeekHoliday()
        // ドロワーメニュー・プロフィール表示
        setScheduleViewStakeholder(LoginInfo.RgId,LoginInfo.ComId,LoginInfo.EmpName,LoginInfo.ProfileImage, "1", "rgId")
        // 表示カレンダーを初期化（マンスカレンダーも表示月から）
        _calendarYyyymmdd = ConvertManager.CalendarToStringDate(_targetShowMonth)
        // Both date strings start at the same day. _calendarYyyymmdd drives the month-wide queries
        // and fetches; _scheduleDayYyyymmdd drives the single-day queries and the create screen.
        _scheduleDayYyyymmdd = ConvertManager.CalendarToStringDate(_targetShowMonth)
        // The month grid gets a clone, so at this point it holds its own Calendar object. In-place
        // changes that setOneDay later makes to _targetShowMonth do not reach it through this
        // assignment.
        CtlScheduleMonthList.currentMonthCalendar = _targetShowMonth.clone() as Calendar

        // キャッシュリストをクリア
        CtlScheduleMonthList.dayList.clear()
        // These cached lists are reached through the CtlScheduleMonthList class, not through an
        // instance. Clearing them here keeps entries from a previous visit to this screen out of
        // the new month grid.
        CtlScheduleMonthList.layoutList.clear()
        CtlScheduleMonthList.dayStraddleList.clear()
        CtlScheduleMonthList.countDayStraddle.clear()
    }

    // デイ・ウィーク画面表示
    private fun findDayViews() {
        /*** カレンダーセット：親Activityにあるため、このActivity(Fragment)から参照する場合には
         * getActivity()された後にViewを取得 ***/
        robotoCalendarView = _activity!!.findViewById<View>(R.id.robotoCalendarPicker) as RobotoCalendarView
        // The picker is kept in a companion field and reports back to this fragment: day taps
        // arrive in onDayClick, month arrows in onRightButtonClick and onLeftButtonClick.
        robotoCalendarView!!.setRobotoCalendarListener(this)
        // 月セット
        layout_monthText = _activity!!.findViewById<View>(R.id.layout_monthText) as LinearLayout
        layout_monthText!!.setOnClickListener(this)
        img_up_down = _activity!!.findViewById<View>(R.id.img_up_down) as ImageView
        _imageUpDown = _activity!!.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("imageUpDown", "")
        // Only the stored value "down" collapses the picker to a 42 dp strip. An empty or "up"
        // value leaves the height as inflated. The same check is repeated in changeCalendar and in
        // the layout_monthText click.
        if (_imageUpDown == "down") {
            val params = robotoCalendarView!!.layoutParams
            img_up_down!!.setBackgroundResource(R.drawable.ic_arrow_drop_down_black_24dp)
            params.height = ConvertManager.convertDipToPixel(_activity!! as Context, 42f)
        }

        /*** カレンダー：親Activityにあるため、このActivity(Fragment)から参照する場合には
         * getActivity()された後にViewを取得 ***/
        mWeekView = _activity!!.findViewById<View>(R.id.weekView) as WeekView
        // スケジュールイベントの処理 click ,long ,empty など
        mWeekView!!.setOnEventClickListener(this)
        // WeekView gets its events only through onMonthChange, which reads the events list built
        // by showScheduleView. Registering this listener is what connects the grid to that list.
        mWeekView!!.setMonthChangeListener(this)
        mWeekView!!.setEventLongPressListener(this)
        mWeekView!!.setEmptyViewLongPressListener(this)
        // カレンダービューのタイトルとタイムの表示形式のセット
        setupDateTimeInterpreter(false)
        // オールデイイベントの高さを設定
        val mAllDayEventHeight = ConvertManager.convertDipToPixel(_activity!! as Context, 28f)
        // All-day and multi-day events are drawn in a strip at the top of the grid. Its height is
        // given in dp and converted to pixels for the current screen density.
        mWeekView!!.setAllDayEventHeight(mAllDayEventHeight)
        // 7時の位置から表示
        mWeekView!!.goToHour(7.0)
        // month day week
        txv_day = _rootView!!.findViewById<View>(R.id.txv_day) as TextView
        txv_week = _rootView!!.findViewById<View>(R.id.txv_week) as TextView
    }

    // デイ・ウィークの変数
    private fun setDayVariables() {
        // month day week
        txv_day!!.text = DAY.toString()
        // Fills the day-number and weekday labels, then gives the picker the holiday list hl and
        // the week-start value targetStartWeek. Both come from setStartWeekHoliday, so that method
        // must have run before the first call here.
        val monthString = TimeManager.getWeekFromCalendar(_activity!!.applicationContext, CALENDAR)
        txv_week!!.text = monthString
        // 祝日設定
        robotoCalendarView!!.setHolidayList(hl)

        // 週のはじまりを設定
        robotoCalendarView!!.setFirstDayOfWeek(targetStartWeek)
        // 現在選択日を表示
        robotoCalendarView!!.markDayAsSelectedDay(_targetShowMonth)
        // The picker is moved to the month of _targetShowMonth after that day is marked as
        // selected, so it opens on the currently selected date.
        robotoCalendarView!!.setCalendar(_targetShowMonth)
    }

    // マンスカレンダー
    private fun findMonthViews() {
        // スケジュールカレンダーセット
        ctlScheduleMonthList = _activity!!.findViewById<View>(R.id.monthCalendarPicker) as CtlScheduleMonthList
        // The view found by the monthCalendarPicker id is cast to CtlScheduleMonthList here and to
        // LinearLayout in findViews. Both casts succeed only because that view type is a
        // LinearLayout. This fragment then receives the month grid's arrow and day callbacks.
        ctlScheduleMonthList!!.setMonthCalendarListener(this)
    }

    // マンスカレンダーの変数
    private fun setMonthVariables() {
        // Both date strings follow the month grid's own Calendar. The next month fetch and the
        // next cached query therefore use the month the grid shows. getCalendar must not return
        // null here, or the !! throws.
        _calendarYyyymmdd = ConvertManager.CalendarToStringDate(ctlScheduleMonthList!!.getCalendar()!!)
        _scheduleDayYyyymmdd = ConvertManager.CalendarToStringDate(ctlScheduleMonthList!!.getCalendar()!!)
    }

    // 祝日リストの取得
    private fun holidayListMonth(): Cursor? {
        // Reads every row of holidayList, with holidayDate aliased as _id. A database exception is
        // logged and null is returned, so the caller receives null instead of a cursor.
        var c: Cursor? = null
        try {
            val db = ras_db!!.readableDatabase
            c = db.rawQuery(
                " SELECT     holidayDate AS _id" +
                        "      ,languageId" +
                        "              ,holidayTitle" +
                        "          FROM holidayList" +
                        "         ; "
                , arrayOf()
            )
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生 getHolidayListMonth() ##### e=$e")
        }
        return c
    }

    /**
     * Looks up the comMaster row whose comID equals LoginInfo.ComId. Only calendarDisplayWeekly is
     * read, by setStartWeekHoliday. The result is an empty cursor when no row matches and null on
     * a database exception.
     */
    private fun company(): Cursor? {
        var c: Cursor? = null
        // SQLite用のWhere文用引数
        val ss: Array<String?> = arrayOf(LoginInfo.ComId)
        try {
            val db = ras_db!!.readableDatabase
            c = db.rawQuery(
                "SELECT         comID AS _id" +
                        "                    ,comName" +
                        "                         ,comAbbreviation" +
                        "                 ,representative" +
                        "                  ,comManagerName" +
                        "                  ,mailAddress" +
                        "                     ,phoneNo" +
                        "                         ,zipNo" +
                        "                           ,comAddress" +
                        "                      ,comAddress2" +
                        "                     ,note" +
                        "                            ,salaryCloseDate" +
                        "                 ,salaryPayDay" +
                        "                    ,demonstrate" +
                        "                     ,shiftMinute" +
                        "                     ,fileSharingMegaSizeByCom" +
                        "        ,fileSharingMegaSizeByEmp" +
                        "        ,IPAddressAllow" +
                        "                  ,IPAddressAllowKind" +
                        "              ,comImage" +
                        "                        ,calendarDisplayWeekly" +
                        "           ,registDate" +
                        "                      ,updateDate" +
                        "                      ,deleted" +
                        "                   FROM comMaster" +
                        "   WHERE comID = ?" +
                        "   ; "
                , ss
            )
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生 getCompany() ##### e=$e")
        }
        return c
    }

    /* SQLiteへデータの挿入 */
    override fun getSrvInsertSqlite() {
        // The sync runs on a new Thread so the network call stays off the main thread. A Handler
        // bound to the main looper is passed along so that work on that thread can hand results
        // back to the UI thread.
        val mainHandler = Handler(Looper.getMainLooper())
        Thread(GetSrvInsertSqliteRunnable(this, mainHandler)).start()
    }

    /* 表示月(前後14日を含む)のスケジュールをサーバーから取得してSQLiteへ格納 */
    fun getSrvScheduleMonth(calendarYyyymmdd: String?) {
        // HTTP通信クラスのインスタンス
        val connect = HttpConnect()
        // 取得中に表示対象が変わっても、取得した対象のキャッシュを入れ替える
        val scheduleTargetId = _scheduleTargetId
        try {
            // _targetType picks the branch. "rgId" fetches a person's schedule into
            // scheduleParsonal; any other value fetches facility bookings into facilitySchedule.
            // The server query calls a function with positional parameters @1..@n, bound in the
            // order of ss2srv. Its 33 SELECT columns map by position onto the 33 named INSERT
            // columns after _id, so the two lists must be changed together.
            if (_targetType == "rgId") {
                // HTTP通信でスケジュール取得
                // SQLサーバー用のWhere文用引数
                val ss2srv: Array<String?> =
                    arrayOf(LoginInfo.RgId, scheduleTargetId, calendarYyyymmdd)
                // SQL文(サーバー)
                val sqlSrv: String =
                    " SELECT" +
                            "                          [rgId]" +
                            "                          ,[scheduleID]" +
                            "                    ,[scheduleSkewerID]" +
                            "              ,[organizerID]" +
                            "                   ,[organizerComId]" +
                            "                ,[organizerName]" +
                            "                 ,[organizerProfileName]" +
                            "          ,[facilityID]" +
                            "                    ,[facilityName]" +
                            "                  ,[participants]" +
                            "                  ,[participantsName]" +
                            "              ,[stampTime]" +
                            "                     ,[startTime]" +
                            "                     ,[endTime]" +
                            "                       ,[allDay]" +
                            "                        ,[dayAfterDay]" +
                            "                   ,[title]" +
                            "                         ,[contents]" +
                            "                      ,[scheduleColorID]" +
                            "               ,[cookieSendMail]" +
                            "                ,[startNotice]" +
                            "                   ,[startNoticeMinute]" +
                            "             ,[startNoticeTo]" +
                            "                 ,[repeatSchedule]" +
                            "                ,[repeatStartDate]" +
                            "               ,[repeatEndDate]" +
                            "                 ,[repeatLimitOn]" +
                            "                 ,[repeatWeek]" +
                            "                    ,[agreement]" +
                            "                     ,[useSchedule]" +
                            "                   ,[registDate]" +
                            "                    ,[updateDate]" +
                            "                    ,[deleted]" +
                            "                   FROM [dbo].[Schedule_GetScheduleListMonth](@1, @2, @3)" +
                            "  ORDER BY [sortColumn]" +
                            "           "
                //通信結果
                val res: String? = connect.http2data(
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword,
                    sqlSrv,
                    ss2srv
                )
                // A null response is treated as no connection. The toast is shown and SQLite is
                // not touched, so the cached rows for this window stay as they were.
                if (res == null) {
                    toastErrInternet!!.show()
                    return
                }
                // Only an OK result rewrites the cache. The DELETE takes four arguments in
                // placeholder order: target id, then the day string three times. Its window starts
                // one second before the 14th day before the first of that day's month and ends at
                // the 14th day after the first of the next month; for a 30-day month that is about
                // 58 days. Multi-day rows (dayAfterDay '1') ending after the 14th day before the
                // month start are also removed, so long events that began earlier get replaced
                // too.
                if (connect.checkSqlResult(res) == HttpConnect.SrvSqlReturn.OK) {
                    // 通信結果を端末のSQLiteへ格納する処理
                    // SQLAndroid用の準備
                    val ss2lite: Array<String?> = arrayOf(
                        scheduleTargetId,
                        calendarYyyymmdd,
                        calendarYyyymmdd,
                        calendarYyyymmdd
                    )
                    // SQLiteオブジェクトの取得
                    val db_ras = Ras_db(_activity)
                    // SQLAndroid用のSQL(INSERT)文
                    // ②通信結果をSQLAndroidに格納
                    sqliteManager.deleteInsert(
                        db_ras,
                        res,
                        "DELETE FROM scheduleParsonal" +
                                "  WHERE rgId = ?" +
                                "    AND ((stampTime > datetime(?, 'start of month', '-1 seconds', '-14 days') AND stampTime < datetime(?, 'start of month', '+1 months', '+14 days'))" +
                                "     OR (dayAfterDay = '1' AND endTime > datetime(?, 'start of month', '-14 days')))" +
                                "  ;",
                        "INSERT INTO scheduleParsonal" +
                                "  (_id" +
                                "     ,[rgId]" +
                                "     ,[scheduleID]" +
                                "    ,[scheduleSkewerID]" +
                                "    ,[organizerID]" +
                                "    ,[organizerComId]" +
                                "    ,[organizerName]" +
                                "    ,[organizerProfileName]" +
                                "    ,[facilityID]" +
                                "    ,[facilityName]" +
                                "    ,[participants]" +
                                "    ,[participantsName]" +
                                "    ,[stampTime]" +
                                "    ,[startTime]" +
                                "    ,[endTime]" +
                                "    ,[allDay]" +
                                "    ,[dayAfterDay]" +
                                "    ,[title]" +
                                "    ,[contents]" +
                                "    ,[scheduleColorID]" +
                                "    ,[cookieSendMail]" +
                                "    ,[startNotice]" +
                                "    ,[startNoticeMinute]" +
                                "    ,[startNoticeTo]" +
                                "    ,[repeatSchedule]" +
                                "    ,[repeatStartDate]" +
                                "    ,[repeatEndDate]" +
                                "    ,[repeatLimitOn]" +
                                "    ,[repeatWeek]" +
                                "    ,[agreement]" +
                                "    ,[useSchedule]" +
                                "    ,[registDate]" +
                                "    ,[updateDate]" +
                                "    ,[deleted]" +
                                "    )" +
                                "  VALUES" +
                                "     (null" +
                                "   ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "     ); ",
                        ss2lite.requireNoNulls()
                    )
                    // requireNoNulls throws IllegalArgumentException if the target id or the day
                    // string is null. It runs before deleteInsert is called, so in that case the
                    // catch at the end logs the error and nothing is deleted.
                    db_ras.close()
                }
            } else {
                // HTTP通信で設備予約取得
                // SQLサーバー用のWhere文用引数
                val ss2srv: Array<String?> =
                    arrayOf(LoginInfo.RgId, LoginInfo.ComId, scheduleTargetId, calendarYyyymmdd)
                // SQL文(サーバー)
                val sqlSrv: String =
                    " SELECT" +
                            "                          [comId]" +
                            "                         ,[scheduleFacilityId]" +
                            "            ,[scheduleID]" +
                            "                    ,[scheduleSkewerID]" +
                            "              ,[organizerID]" +
                            "                   ,[organizerComId]" +
                            "                ,[organizerName]" +
                            "                 ,[organizerProfileName]" +
                            "          ,[facilityID]" +
                            "                    ,[facilityName]" +
                            "                  ,[participants]" +
                            "                  ,[participantsName]" +
                            "              ,[stampTime]" +
                            "                     ,[startTime]" +
                            "                     ,[endTime]" +
                            "                       ,[allDay]" +
                            "                        ,[dayAfterDay]" +
                            "                   ,[title]" +
                            "                         ,[contents]" +
                            "                      ,[scheduleColorID]" +
                            "               ,[cookieSendMail]" +
                            "                ,[startNotice]" +
                            "                   ,[startNoticeMinute]" +
                            "             ,[startNoticeTo]" +
                            "                 ,[repeatSchedule]" +
                            "                ,[repeatStartDate]" +
                            "               ,[repeatEndDate]" +
                            "                 ,[repeatLimitOn]" +
                            "                 ,[repeatWeek]" +
                            "                    ,[agreement]" +
                            "                     ,[useSchedule]" +
                            "                   ,[registDate]" +
                            "                    ,[updateDate]" +
                            "                    ,[deleted]" +
                            "                   FROM [dbo].[Schedule_GetFacilityScheduleListMonth](@1, @2, @3, @4)" +
                            "  ORDER BY [sortColumn]" +
                            "           "
                //通信結果
                val res: String? = connect.http2data(
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword,
                    sqlSrv,
                    ss2srv
                )
                // Same no-connection handling as in the personal branch: toast, return, and the
                // cache is left unchanged.
                if (res == null) {
                    toastErrInternet!!.show()
                    return
                }
                // The facility cache is keyed by company and facility, so its DELETE takes five
                // arguments: company id, facility id, then the day string three times. The date
                // window matches the personal branch. The server function takes four parameters,
                // including the company, and its 34 columns begin with comId and
                // scheduleFacilityId instead of rgId.
                if (connect.checkSqlResult(res) == HttpConnect.SrvSqlReturn.OK) {
                    // 通信結果を端末のSQLiteへ格納する処理
                    // SQLAndroid用の準備
                    val ss2lite: Array<String?> = arrayOf(
                        LoginInfo.ComId,
                        scheduleTargetId,
                        calendarYyyymmdd,
                        calendarYyyymmdd,
                        calendarYyyymmdd
                    )
                    // SQLiteオブジェクトの取得
                    val db_ras = Ras_db(_activity)
                    // SQLAndroid用のSQL(INSERT)文
                    // ②通信結果をSQLAndroidに格納
                    sqliteManager.deleteInsert(
                        db_ras,
                        res,
                        "DELETE FROM facilitySchedule" +
                                "  WHERE comId = ?" +
                                "    AND scheduleFacilityId = ?" +
                                "    AND ((stampTime > datetime(?, 'start of month', '-1 seconds', '-14 days') AND stampTime < datetime(?, 'start of month', '+1 months', '+14 days'))" +
                                "     OR (dayAfterDay = '1' AND endTime > datetime(?, 'start of month', '-14 days')))" +
                                "  ;",
                        "INSERT INTO facilitySchedule" +
                                "          (_id" +
                                "                             ,[comId]" +
                                "                         ,[scheduleFacilityId]" +
                                "            ,[scheduleID]" +
                                "                    ,[scheduleSkewerID]" +
                                "              ,[organizerID]" +
                                "                   ,[organizerComId]" +
                                "                ,[organizerName]" +
                                "                 ,[organizerProfileName]" +
                                "          ,[facilityID]" +
                                "                    ,[facilityName]" +
                                "                  ,[participants]" +
                                "                  ,[participantsName]" +
                                "              ,[stampTime]" +
                                "                     ,[startTime]" +
                                "                     ,[endTime]" +
                                "                       ,[allDay]" +
                                "                        ,[dayAfterDay]" +
                                "                   ,[title]" +
                                "                         ,[contents]" +
                                "                      ,[scheduleColorID]" +
                                "               ,[cookieSendMail]" +
                                "                ,[startNotice]" +
                                "                   ,[startNoticeMinute]" +
                                "             ,[startNoticeTo]" +
                                "                 ,[repeatSchedule]" +
                                "                ,[repeatStartDate]" +
                                "               ,[repeatEndDate]" +
                                "                 ,[repeatLimitOn]" +
                                "                 ,[repeatWeek]" +
                                "                    ,[agreement]" +
                                "                     ,[useSchedule]" +
                                "                   ,[registDate]" +
                                "                    ,[updateDate]" +
                                "                    ,[deleted]" +
                                "                       )" +
                                "  VALUES" +
                                "             (null" +
                                "          ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "     ); ",
                        ss2lite.requireNoNulls()
                    )
                    db_ras.close()
                }
            }
        } catch (e: Exception) {
            // Every failure inside the fetch, including the null check in requireNoNulls and
            // errors from deleteInsert, ends here and is only logged. The method still returns
            // normally, so calendarThread goes on to post its runnable.
            Log.e(CTLNAME, "##### エクセプション発生 getSrvScheduleMonth() ##### e=$e")
        }
    }

    /* カレンダーの1日分のスケジュールをサーバーから取得してSQLiteへ格納 */
    private fun getSrvSchedule(ymd: String) {
        // HTTP通信クラスのインスタンス
        val connect = HttpConnect()
        // 取得中に表示対象が変わっても、取得した対象のキャッシュを入れ替える
        val scheduleTargetId = _scheduleTargetId
        // Same flow as getSrvScheduleMonth, but for the single day ymd, using the server's one-day
        // functions and a one-day DELETE window.
        try {
            if (_targetType == "rgId") {
                // HTTP通信でスケジュール取得
                // SQLサーバー用のWhere文用引数
                val ss2srv: Array<String?> = arrayOf(LoginInfo.RgId, scheduleTargetId, ymd)
                // SQL文(サーバー)
                val sqlSrv: String =
                    " SELECT" +
                            "                           [rgId]" +
                            "                          ,[scheduleID]" +
                            "                    ,[scheduleSkewerID]" +
                            "              ,[organizerID]" +
                            "                   ,[organizerComId]" +
                            "                ,[organizerName]" +
                            "                 ,[organizerProfileName]" +
                            "          ,[facilityID]" +
                            "                    ,[facilityName]" +
                            "                  ,[participants]" +
                            "                  ,[participantsName]" +
                            "              ,[stampTime]" +
                            "                     ,[startTime]" +
                            "                     ,[endTime]" +
                            "                       ,[allDay]" +
                            "                        ,[dayAfterDay]" +
                            "                   ,[title]" +
                            "                         ,[contents]" +
                            "                      ,[scheduleColorID]" +
                            "               ,[cookieSendMail]" +
                            "                ,[startNotice]" +
                            "                   ,[startNoticeMinute]" +
                            "             ,[startNoticeTo]" +
                            "                 ,[repeatSchedule]" +
                            "                ,[repeatStartDate]" +
                            "               ,[repeatEndDate]" +
                            "                 ,[repeatLimitOn]" +
                            "                 ,[repeatWeek]" +
                            "                    ,[agreement]" +
                            "                     ,[useSchedule]" +
                            "                   ,[registDate]" +
                            "                    ,[updateDate]" +
                            "                    ,[deleted]" +
                            "                   FROM [dbo].[Schedule_GetScheduleList](@1, @2, @3)" +
                            "  ORDER BY [sortColumn]" +
                            "           "
                //通信結果
                val res: String? = connect.http2data(
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword,
                    sqlSrv,
                    ss2srv
                )
                // The one-day DELETE removes a cached row when it overlaps ymd: it starts before
                // the next midnight and ends after ymd, or it is all-day and the first ten
                // characters of its endTime equal ymd. Example: a row running from 23:00 the night
                // before into the early hours of ymd overlaps and is replaced. Its four arguments
                // are target id, then ymd three times.
                if (connect.checkSqlResult(res) == HttpConnect.SrvSqlReturn.OK) {
                    // 通信結果を端末のSQLiteへ格納する処理
                    // SQLAndroid用の準備
                    val ss2lite: Array<String?> =
                        arrayOf(scheduleTargetId, ymd, ymd, ymd)
                    // SQLiteオブジェクトの取得
                    val db_ras = Ras_db(_activity)
                    // SQLAndroid用のSQL(INSERT)文
                    // ②通信結果をSQLAndroidに格納
                    sqliteManager.deleteInsert(
                        db_ras,
                        res,
                        "DELETE FROM scheduleParsonal" +
                                "  WHERE rgId = ?" +
                                "    AND ((startTime < datetime(?, '+1 days') AND endTime > ?)" +
                                "     OR  (allDay = '1' AND SUBSTR(endTime, 1, 10) = ?))" +
                                "  ;",
                        "INSERT INTO scheduleParsonal" +
                                "  (_id" +
                                "     ,[rgId]" +
                                "     ,[scheduleID]" +
                                "    ,[scheduleSkewerID]" +
                                "    ,[organizerID]" +
                                "    ,[organizerComId]" +
                                "    ,[organizerName]" +
                                "    ,[organizerProfileName]" +
                                "    ,[facilityID]" +
                                "    ,[facilityName]" +
                                "    ,[participants]" +
                                "    ,[participantsName]" +
                                "    ,[stampTime]" +
                                "    ,[startTime]" +
                                "    ,[endTime]" +
                                "    ,[allDay]" +
                                "    ,[dayAfterDay]" +
                                "    ,[title]" +
                                "    ,[contents]" +
                                "    ,[scheduleColorID]" +
                                "    ,[cookieSendMail]" +
                                "    ,[startNotice]" +
                                "    ,[startNoticeMinute]" +
                                "    ,[startNoticeTo]" +
                                "    ,[repeatSchedule]" +
                                "    ,[repeatStartDate]" +
                                "    ,[repeatEndDate]" +
                                "    ,[repeatLimitOn]" +
                                "    ,[repeatWeek]" +
                                "    ,[agreement]" +
                                "    ,[useSchedule]" +
                                "    ,[registDate]" +
                                "    ,[updateDate]" +
                                "    ,[deleted]" +
                                "    )" +
                                "  VALUES" +
                                "     (null" +
                                "   ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "      ,?" +
                                "     ); ",
                        ss2lite.requireNoNulls()
                    )
                    db_ras.close()
                }
            } else {
                // HTTP通信で設備予約取得
                // SQLサーバー用のWhere文用引数
                val ss2srv: Array<String?> =
                    arrayOf(LoginInfo.RgId, LoginInfo.ComId, scheduleTargetId, ymd)
                // SQL文(サーバー)
                val sqlSrv: String =
                    " SELECT" +
                            "                          [comId]" +
                            "                         ,[scheduleFacilityId]" +
                            "            ,[scheduleID]" +
                            "                    ,[scheduleSkewerID]" +
                            "              ,[organizerID]" +
                            "                   ,[organizerComId]" +
                            "                ,[organizerName]" +
                            "                 ,[organizerProfileName]" +
                            "          ,[facilityID]" +
                            "                    ,[facilityName]" +
                            "                  ,[participants]" +
                            "                  ,[participantsName]" +
                            "              ,[stampTime]" +
                            "                     ,[startTime]" +
                            "                     ,[endTime]" +
                            "                       ,[allDay]" +
                            "                        ,[dayAfterDay]" +
                            "                   ,[title]" +
                            "                         ,[contents]" +
                            "                      ,[scheduleColorID]" +
                            "               ,[cookieSendMail]" +
                            "                ,[startNotice]" +
                            "                   ,[startNoticeMinute]" +
                            "             ,[startNoticeTo]" +
                            "                 ,[repeatSchedule]" +
                            "                ,[repeatStartDate]" +
                            "               ,[repeatEndDate]" +
                            "                 ,[repeatLimitOn]" +
                            "                 ,[repeatWeek]" +
                            "                    ,[agreement]" +
                            "                     ,[useSchedule]" +
                            "                   ,[registDate]" +
                            "                    ,[updateDate]" +
                            "                    ,[deleted]" +
                            "                   FROM [dbo].[Schedule_GetFacilityScheduleList](@1, @2, @3, @4)" +
                            "  ORDER BY [sortColumn]" +
                            "           "
                //通信結果
                val res: String? = connect.http2data(
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword,
                    sqlSrv,
                    ss2srv
                )
                // Facility version of the one-day replacement. The five arguments are company id,
                // facility id and ymd three times, in the order the placeholders appear.
                if (connect.checkSqlResult(res) == HttpConnect.SrvSqlReturn.OK) {
                    // 通信結果を端末のSQLiteへ格納する処理
                    // SQLAndroid用の準備
                    val ss2lite: Array<String?> = arrayOf(
                        LoginInfo.ComId,
                        scheduleTargetId,
                        ymd,
                        ymd,
                        ymd
                    )
                    // SQLiteオブジェクトの取得
                    val db_ras = Ras_db(_activity)
                    // SQLAndroid用のSQL(INSERT)文
                    // ②通信結果をSQLAndroidに格納
                    sqliteManager.deleteInsert(
                        db_ras,
                        res,
                        "DELETE FROM facilitySchedule" +
                                "  WHERE comId = ?" +
                                "    AND scheduleFacilityId = ?" +
                                "    AND ((startTime < datetime(?, '+1 days') AND endTime > ?)" +
                                "     OR  (allDay = '1' AND SUBSTR(endTime, 1, 10) = ?))" +
                                "  ;",
                        "INSERT INTO facilitySchedule" +
                                "          (_id" +
                                "                             ,[comId]" +
                                "                         ,[scheduleFacilityId]" +
                                "            ,[scheduleID]" +
                                "                    ,[scheduleSkewerID]" +
                                "              ,[organizerID]" +
                                "                   ,[organizerComId]" +
                                "                ,[organizerName]" +
                                "                 ,[organizerProfileName]" +
                                "          ,[facilityID]" +
                                "                    ,[facilityName]" +
                                "                  ,[participants]" +
                                "                  ,[participantsName]" +
                                "              ,[stampTime]" +
                                "                     ,[startTime]" +
                                "                     ,[endTime]" +
                                "                       ,[allDay]" +
                                "                        ,[dayAfterDay]" +
                                "                   ,[title]" +
                                "                         ,[contents]" +
                                "                      ,[scheduleColorID]" +
                                "               ,[cookieSendMail]" +
                                "                ,[startNotice]" +
                                "                   ,[startNoticeMinute]" +
                                "             ,[startNoticeTo]" +
                                "                 ,[repeatSchedule]" +
                                "                ,[repeatStartDate]" +
                                "               ,[repeatEndDate]" +
                                "                 ,[repeatLimitOn]" +
                                "                 ,[repeatWeek]" +
                                "                    ,[agreement]" +
                                "                     ,[useSchedule]" +
                                "                   ,[registDate]" +
                                "                    ,[updateDate]" +
                                "                    ,[deleted]" +
                                "                       )" +
                                "  VALUES" +
                                "             (null" +
                                "          ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "             ,?" +
                                "     ); ",
                        ss2lite.requireNoNulls()
                    )
                    db_ras.close()
                }
            }
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### エクセプション発生 getSrvSchedule() ##### e=$e")
        }
    }

    // スケジュール取得
    private fun getScheduleList(isMonth: Boolean): Cursor? {
        val ss: Array<String?>
        // isMonth picks which CtlScheduleBase helper builds the arguments. The month helper works
        // from _calendarYyyymmdd and the day helper from _scheduleDayYyyymmdd. Whichever is used
        // must return four values in placeholder order: rgId, the date for the next-midnight
        // bound, the date for the start bound, and the date for the all-day end match.
        ss = if(isMonth) {
            CtlScheduleBase.getScheduleMonthArgument(_scheduleTargetId, _calendarYyyymmdd!!)
        } else {
            CtlScheduleBase.getScheduleDayArgument(_scheduleTargetId, _scheduleDayYyyymmdd)
        }
        var c: Cursor? = null
        try {
            // Returns only rows not flagged deleted, ordered by startTime then scheduleID, with
            // rgId aliased as _id. showScheduleView reads that _id column into organizerComId, and
            // showCalendarView relies on the startTime order to skip repeated marks.
            val db = ras_db!!.readableDatabase
            c = db.rawQuery(
                "SELECT" +
                        "     rgId AS _id" +
                        "              ,scheduleID" +
                        "               ,scheduleSkewerID" +
                        "         ,stampTime" +
                        "                ,startTime" +
                        "                ,endTime" +
                        "                  ,allDay" +
                        "                   ,dayAfterDay" +
                        "              ,title" +
                        "                    ,organizerID" +
                        "              ,agreement" +
                        "                ,scheduleColorID" +
                        "          ,participants" +
                        "           FROM scheduleParsonal" +
                        "     WHERE rgId = ?" +
                        "              AND deleted = '0'" +
                        "         AND ((startTime < datetime(?, '+1 days') AND endTime > ?)" +
                        "     OR  (allDay = '1' AND SUBSTR(endTime, 1, 10) = ?))" +
                        "  ORDER BY startTime,scheduleID" +
                        "        ;"
                , ss
            )
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生 getScheduleList() ##### e=$e")
        }
        return c
    }

    // 設備予約イベント取得
    private fun getFacilityScheduleList(isMonth: Boolean): Cursor? {
        var c: Cursor? = null
        val ss: Array<String?>
        // The facility query needs five arguments: comId, scheduleFacilityId, then the date three
        // times. It aliases comId as _id, so _id carries a company id here rather than an rgId.
        ss = if (isMonth) {
            CtlScheduleBase.getFacilityMonthArgument(_scheduleTargetId, _calendarYyyymmdd!!)
        } else {
            CtlScheduleBase.getFacilityDayArgument(_scheduleTargetId!!, _scheduleDayYyyymmdd!!)
        }
        try {
            val db = ras_db!!.readableDatabase
            c = db.rawQuery(
                "SELECT" +
                        "     comId AS _id" +
                        "             ,scheduleID" +
                        "               ,scheduleSkewerID" +
                        "         ,stampTime" +
                        "                ,startTime" +
                        "                ,endTime" +
                        "                  ,allDay" +
                        "                   ,dayAfterDay" +
                        "              ,title" +
                        "                    ,organizerID" +
                        "              ,agreement" +
                        "                ,scheduleColorID" +
                        "          ,participants" +
                        "             ,scheduleFacilityId" +
                        "     FROM facilitySchedule" +
                        "     WHERE comId = ?" +
                        "             AND scheduleFacilityId = ?" +
                        "    AND deleted = '0'" +
                        "         AND ((startTime < datetime(?, '+1 days') AND endTime > ?)" +
                        "     OR  (allDay = '1' AND SUBSTR(endTime, 1, 10) = ?))" +
                        "  ORDER BY startTime,scheduleID" +
                        "        ;"
                , ss
            )
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生 getScheduleList() ##### e=$e")
        }
        return c
    }

    // スケジュール取得
    fun getScheduleWeekList(isMonth: Boolean): Cursor? {
        // Week version of getScheduleList. A row matches when it starts before the date plus seven
        // days and ends after one second before the date, or when it is multi-day and its end date
        // equals the date plus seven days. Grouped, the filter reads: rgId AND ((start AND end) OR
        // multi-day end) AND not deleted. For a date with no time part, the window covers seven
        // calendar columns starting at that date.
        var c: Cursor? = null
        val ss: Array<String?>
        ss = if(isMonth) {
            CtlScheduleBase.getScheduleMonthArgument(_scheduleTargetId, _calendarYyyymmdd!!)
        } else {
            CtlScheduleBase.getScheduleWeekArgument(_scheduleTargetId!!, _scheduleDayYyyymmdd!!)
        }
        try {
            val db = ras_db!!.readableDatabase
            c = db.rawQuery(
                " SELECT" +
                        "     rgId AS _id" +
                        "              ,scheduleID" +
                        "               ,scheduleSkewerID" +
                        "         ,stampTime" +
                        "                ,startTime" +
                        "                ,endTime" +
                        "                  ,allDay" +
                        "                   ,dayAfterDay" +
                        "              ,title" +
                        "                    ,organizerID" +
                        "              ,agreement" +
                        "                ,scheduleColorID" +
                        "          ,participants" +
                        "           FROM scheduleParsonal" +
                        "   WHERE rgId = ?" +
                        "    AND (startTime < datetime(?,  '+7 days') AND (endTime > datetime(?, '-1 seconds') ) " +
                        "    OR (dayAfterDay = '1' AND SUBSTR(endTime, 1, 10) = date(?,  '+7 days')) )" +
                        "   AND deleted = '0'" +
                        "  ORDER BY startTime, scheduleID" +
                        "  ; "
                , ss
            )
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生 getScheduleList() ##### e=$e")
        }
        return c
    }

    // 設備予約イベント取得
    fun getFacilityScheduleWeekList(isMonth: Boolean): Cursor? {
        // Facility version of getScheduleWeekList: the same seven-day window plus the comId and
        // scheduleFacilityId conditions. Its helper must therefore supply five arguments.
        var c: Cursor? = null
        val ss: Array<String?>
        ss = if(isMonth) {
            CtlScheduleBase.getFacilityMonthArgument(_scheduleTargetId, _calendarYyyymmdd!!)
        } else {
            CtlScheduleBase.getFacilityWeekArgument(_scheduleTargetId!!, _scheduleDayYyyymmdd!!)
        }
        try {
            val db = ras_db!!.readableDatabase
            c = db.rawQuery(
                "SELECT" +
                        "     comId AS _id" +
                        "             ,scheduleID" +
                        "               ,scheduleSkewerID" +
                        "         ,stampTime" +
                        "                ,startTime" +
                        "                ,endTime" +
                        "                  ,allDay" +
                        "                   ,dayAfterDay" +
                        "              ,title" +
                        "                    ,organizerID" +
                        "              ,agreement" +
                        "                ,scheduleColorID" +
                        "          ,participants" +
                        "             ,scheduleFacilityId" +
                        "     FROM facilitySchedule" +
                        "     WHERE comId = ?" +
                        "             AND scheduleFacilityId = ?" +
                        "    AND deleted = '0'" +
                        "         AND ( ( startTime < datetime(?,  '+7 days') AND endTime > datetime(?, '-1 seconds'))" +
                        "     OR (dayAfterDay = '1' AND SUBSTR(endTime, 1, 10) = date(?,  '+7 days')) )" +
                        " ORDER BY startTime, scheduleID" +
                        "  ;"
                , ss
            )
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生 getScheduleList() ##### e=$e")
        }
        return c
    }

    // ターゲットIDをセットして、ドロワーメニューに表示
    fun setScheduleViewStakeholder(
        rgId: String?,
        comId: String?,
        empName: String?,
        profileImage: String?,
        isSameCom: String,
        targetType: String,
    ) {
        // Stores the chosen target in companion fields that every query and fetch reads, so
        // calling this redirects the next showViewData and the next server fetch. isSameCom equal
        // to SAMECOM marks a target in the user's own company. targetType "rgId" means a person;
        // any other value means a facility.
        _scheduleTargetId = rgId
        _scheduleComId = comId
        _scheduleEmpName = empName
        _scheduleProfileImage = profileImage
        _isSameCom = isSameCom
        _targetType = targetType
        val defaultImage: Int
        val url: String
        // The default picture and the URL base both follow the target type. The URL is built as
        // base + "/" + company id + "/" + image name.
        if (targetType == "rgId") {
            defaultImage = R.drawable.img_man01
            url = HttpConnect.ProfileImagePath + "/" + _scheduleComId + "/" +
                    _scheduleProfileImage
        } else {
            defaultImage = R.drawable.img_noimage02
            url = HttpConnect.FacilityImagePath + "/" + _scheduleComId + "/" +
                    _scheduleProfileImage
        }
        // プロフィール画像の有無で表示を切り替える
        if (_scheduleProfileImage != null) {
            // A null or empty image name shows only the default picture. Otherwise the default is
            // set first, the URL is stored in the view's tag, and ImageManager.imageTasks is given
            // the view and URL. If starting that load throws, the default picture is set again.
            if (_scheduleProfileImage.isNullOrEmpty() == false) {
                try {
                    // ターゲットイメージセット
                    img_profile!!.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            defaultImage,
                            null
                        )
                    )
                    img_profile!!.tag = url // tagにurl指定
                    // イメージ表示
                    val task = ImageManager()
                    task.imageTasks(img_profile!!, url)
                } catch (e: Exception) {
                    // ターゲットイメージセット
                    img_profile!!.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            defaultImage,
                            null
                        )
                    )
                }
            } else {
                img_profile!!.setImageDrawable(ResourcesCompat.getDrawable(resources, defaultImage, null))
            }
        } else {
            img_profile!!.setImageDrawable(ResourcesCompat.getDrawable(resources, defaultImage, null))
        }
        // テキストセット
        txt_emp_name!!.setTextSize(16f)
        // Names longer than 30 characters drop to 14 sp. The size is set back to 16 first, so a
        // short name shown after a long one returns to the normal size. empName must not be null,
        // or the !! throws.
        if (_scheduleEmpName!!.length > 30) {
            txt_emp_name!!.setTextSize(14f)
        }
        txt_emp_name!!.text = _scheduleEmpName
    }

    // 他社判定
    private fun isAnotherComSchedule(participants: String): Boolean {
        // A schedule counts as another company's only when the target is outside the user's
        // company and the login RgId is not among the comma-separated participants. Both sides are
        // wrapped in commas so ids match whole. With participants "12,34", RgId "3" looks for
        // ",3," in ",12,34," and finds nothing, while RgId "34" finds ",34,".
        return _isSameCom != SAMECOM && !participants.run { ",$this," }.contains(
            ("," + LoginInfo.RgId) + ","
        )
    }

    // スケジュール表示と設定
    override fun showViewData() {
        // デイウイークカレンダー
        showViewData(false)
        // マンスカレンダー
        showViewData(true)
    }

    /**
     * Opens a fresh Ras_db and picks one of four queries by calendar type (week or not) and target
     * type (person or facility). With isMonth true it marks days on the picker; with false it
     * fills the day/week grid. The no-argument showViewData runs false and then true, so the grid
     * is rebuilt before the picker marks. Each render method closes the cursor it reads.
     */
    fun showViewData(isMonth: Boolean) {
        ras_db = Ras_db(_activity)
        // cursor is a shared field, not a local, so the render method called next reads the cursor
        // opened here. A null cursor from a failed query makes that method return at once.
        cursor = if(_calendarView == "week") {
            if(_targetType == "rgId") {
                getScheduleWeekList(isMonth)
            } else {
                getFacilityScheduleWeekList(isMonth)
            }
        } else {
            if(_targetType == "rgId") {
                getScheduleList(isMonth)
            } else {
                getFacilityScheduleList(isMonth)
            }
        }
        // スケジュール背景色あり：マンスカレンダー
        if(isMonth) {
            showCalendarView()
        } else {
            // デイ・ウィークカレンダー
            showScheduleView()
        }
        // The database is closed only after rendering, because the cursor reads from it.
        ras_db!!.close()
    }

    // カレンダーのスケジュールをセットするメソッド
    private fun showScheduleView() {
        // A failed query returns here before events is cleared, so the previous events stay on
        // screen. Otherwise events is rebuilt, and WeekView receives the new list only through
        // onMonthChange after notifyDatasetChanged.
        if (cursor == null) return
        // 既存の予定をクリアしてから新しい予定をセットする
        events.clear()
        // SQLiteのデータを配列化
        var hasRow = cursor!!.moveToFirst()
        // Each row produces one main WeekViewEvent. In the week layout, a row that crosses a month
        // boundary can first add one or two extra events that fill the crossing week's remaining
        // columns.
        while (hasRow) {
            // データ取得
            val scheduleId: Int = cursor!!.getInt(cursor!!.getColumnIndex("scheduleID"))
            // scheduleID is both the event id and, as text, the event's name. onEventClick reads
            // scheduleId back from the tapped event to open its details.
            val scheduleName: String = scheduleId.toString()
            // _id holds rgId for personal rows and comId for facility rows, as aliased in the
            // queries.
            val organizerComId =
                cursor!!.getString(cursor!!.getColumnIndex("_id"))
            val scheduleSkewerId =
                cursor!!.getString(cursor!!.getColumnIndex("scheduleSkewerID"))
            val startTime =
                cursor!!.getString(cursor!!.getColumnIndex("startTime"))
            val endTime =
                cursor!!.getString(cursor!!.getColumnIndex("endTime"))
            val title =
                cursor!!.getString(cursor!!.getColumnIndex("title"))
            // イベントに表示するタイトル
            var scheduleTitle: String?
            var allDay =
                cursor!!.getString(cursor!!.getColumnIndex("allDay"))
            var dayAfterDay =
                cursor!!.getString(cursor!!.getColumnIndex("dayAfterDay"))
            val agreement =
                cursor!!.getString(cursor!!.getColumnIndex("agreement"))
            val scheduleColorId =
                cursor!!.getString(cursor!!.getColumnIndex("scheduleColorID"))
            val participants =
                cursor!!.getString(cursor!!.getColumnIndex("participants"))
            // 開始日
            val startDateTime: Calendar = timeManager.stringToCalendar(startTime)
            // 終了日
            val endDateTime: Calendar = timeManager.stringToCalendar(endTime)
            // 表示カレンダー年
            val getYear: Int = _targetShowMonth[Calendar.YEAR]
            // 表示カレンダー月
            val getMonth: Int = _targetShowMonth[Calendar.MONTH] + 1
            // 表示カレンダー日
            val getDay: Int = _targetShowMonth[Calendar.DATE]
            // 開始月
            val startDateMonth: Int = startDateTime.get(Calendar.MONTH) + 1
            // 終了月
            val endDateMonth: Int = endDateTime.get(Calendar.MONTH) + 1
            // 開始年
            val startDateYear: Int = startDateTime.get(Calendar.YEAR)
            // 終了年
            val endDateYear: Int = endDateTime.get(Calendar.YEAR)
            // イベント月の最終日
            val endMonthDay = startDateTime.getActualMaximum(Calendar.DAY_OF_MONTH)
            // 月跨ぎ連続日イベントの表示方法
            // 開始月 == 表示月
            val startIsMonth: Boolean = TimeManager.isSameMonth(_targetShowMonth, startDateTime)
            // 終了月 == 表示月
            val endIsMonth: Boolean = TimeManager.isSameMonth(_targetShowMonth, endDateTime)
            // 終日かつ連日の場合は連日として扱う
            if (allDay == "1" && dayAfterDay == "1") {
                // A row flagged both all-day and multi-day is treated as multi-day. isAllDay below
                // is still true, because dayAfterDay stays "1".
                allDay = "0"
            }
            // 終日　シフト通知：終日：true(1:0),(0:1)
            val isAllDay: Boolean = allDay == "1" || dayAfterDay == "1"
            // The color key "001" is the fallback when scheduleColorID is empty. The string looked
            // up in backColor goes to Color.parseColor, which accepts forms such as #RRGGBB and
            // throws IllegalArgumentException on text it cannot parse.
            var color = ScheduleColorManager.backColor["001"]
            if (scheduleColorId != "") {
                color = ScheduleColorManager.backColor[scheduleColorId]
            }
            // Rows judged to belong to another company keep their time slot and color but get an
            // empty title.
            if (isAnotherComSchedule(participants)) {
                scheduleTitle = ""
            } else {
                scheduleTitle = title
            }
            // Month-crossing rows are cut so that each event's start or end falls in the month
            // that onMonthChange is asked for. In this case the row starts in the displayed month
            // and ends later. The main event's end moves to the last day of its start month at
            // hour 23, keeping the original minutes. Year and month are set together with day 1
            // before the day is raised to endMonthDay, so the end cannot roll into another month.
            if (startIsMonth && !endIsMonth) {
                if(_calendarView == "week") {
                    // 月末のLayout用Position
                    val startWeekTime = getWeekEndTime(startDateTime)
                    // startWeekTime is the last day of the start month, keeping the start's time
                    // of day. Its column position is read as 1 for a week's first column and 7 for
                    // its last, the same way onDayClick uses it. At 7 the month ends on the last
                    // column and no extra event is needed.
                    val startDayLayout: Int =
                        CtlScheduleBase.getCalendarWeekPosition(startWeekTime)
                    // Example: if the month ends in column 5, getCalWeekEndTime gives month end
                    // plus 2 days, or the row's own end if that is earlier, set to hour 23. The
                    // start moves to month end plus 1 day, so the extra event fills columns 6 and
                    // 7 of that week.
                    if (startDayLayout != 7) {
                        // 終了日のLayout用時間
                        val startWeekEndTime = getCalWeekEndTime(
                            startWeekTime,
                            endDateTime,
                            startDayLayout
                        )
                        // startWeekTime is advanced only after getCalWeekEndTime has cloned it, so
                        // the limit is still measured from the month end. Setting hour 23 on the
                        // returned clone leaves endDateTime untouched.
                        startWeekEndTime.set(Calendar.HOUR_OF_DAY, 23)
                        // 次の日が開始日
                        startWeekTime.add(Calendar.DATE, 1)
                        // 終日　シフト通知：終日：true(1:0),(0:1)
                        val startWeekAllDay: Boolean = isAllDay
                        // イベントの作成と設定
                        val startWeekEvent = WeekViewEvent(
                            scheduleId,
                            scheduleTitle,
                            agreement,
                            startWeekTime,
                            startWeekEndTime,
                            startWeekAllDay,
                            organizerComId,
                            scheduleName,
                            scheduleSkewerId
                        )
                        startWeekEvent.color = Color.parseColor(color)
                        // セットしたイベントをリストに追加
                        events.add(startWeekEvent)
                    }
                }
                // 終了日を開始月の月初に変更する
                endDateTime[startDateYear, startDateMonth - 1] = 1
                // イベント月の最終日に変更する
                endDateTime.set(Calendar.DATE,endMonthDay)
                // 終了時 23:00
                endDateTime.set(Calendar.HOUR_OF_DAY, 23)
            } else if (!startIsMonth && endIsMonth) {
                // Case: the row began in an earlier month and ends in the displayed one. The main
                // event's start moves to day 1 of its end month, keeping the original time of day.
                // In the week layout, an extra event covers the days before that month start that
                // share its week.
                if(_calendarView == "week") {
                    // 月初のLayout用Position
                    val endWeekTime = getWeekStartTime(endDateTime)
                    val endDayLayout: Int = CtlScheduleBase.getCalendarWeekPosition(endWeekTime)
                    // Example: if day 1 is in column 4, getCalWeekStartTime returns day 1 minus 3
                    // days, or the row's start if that is later. The extra event ends the day
                    // before day 1 at hour 23, so it fills columns 1 to 3. Position 1 needs no
                    // extra event.
                    if (endDayLayout != 1) {
                        // 開始日のLayout用時間
                        val endWeekStartTime = getCalWeekStartTime(
                            endWeekTime,
                            startDateTime,
                            endDayLayout
                        )
                        // 前の日が終了日
                        endWeekTime.add(Calendar.DATE, -1)
                        endWeekTime.set(Calendar.HOUR_OF_DAY, 23)
                        // 終日　シフト通知：終日：true(1:0),(0:1)
                        val endWeekAllDay: Boolean = isAllDay
                        // イベントの作成と設定
                        val endWeekEvent = WeekViewEvent(
                            scheduleId,
                            scheduleTitle,
                            agreement,
                            endWeekStartTime,
                            endWeekTime,
                            endWeekAllDay,
                            organizerComId,
                            scheduleName,
                            scheduleSkewerId
                        )
                        endWeekEvent.color = Color.parseColor(color)
                        // セットしたイベントをリストに追加
                        events.add(endWeekEvent)
                    }
                }
                // 開始日を終了月の月初に変更する
                startDateTime[endDateYear, endDateMonth - 1] = 1
            } else if (!startIsMonth && !endIsMonth) {
                // Case: neither end is in the displayed month. coexistence is true when the row's
                // span contains the moment held in _targetShowMonth; Calendar comparison is by
                // millisecond.
                val coexistence = startDateTime <= _targetShowMonth && endDateTime >= _targetShowMonth
                // In the week layout, a row that spans the displayed month gets two extra events
                // built from day 1 of that month. One covers the days after the month's end in its
                // last week, clipped to the row's end. The other covers the days before the
                // month's start in its first week, clipped to the row's start.
                if(_calendarView == "week" && coexistence) {
                    // 表示用カレンダー作成
                    val overDate = Calendar.getInstance()
                    // overDate is the current moment moved to day 1 of the displayed month, so its
                    // time of day is whenever this code runs.
                    overDate[getYear, getMonth - 1] = 1
                    // 月途中のWeekView部分
                    // 前月跨ぎイベントの開始のLayoutを作成
                    val endWeekTime =
                        getWeekEndTime(overDate)
                    val endDayLayout: Int = CtlScheduleBase.getCalendarWeekPosition(
                        endWeekTime
                    )
                    // Same rule as the first case: no trailing extra event when the displayed
                    // month ends in column 7.
                    if (endDayLayout != 7) {
                        // 終了日のLayout用時間
                        val startWeekEndTime = getCalWeekEndTime(
                            endWeekTime,
                            endDateTime,
                            endDayLayout
                        )
                        startWeekEndTime.set(Calendar.HOUR_OF_DAY, 23)
                        // 次の日が開始日
                        endWeekTime.add(Calendar.DATE, 1)
                        // 終日　シフト通知：終日：true(1:0),(0:1)
                        val startWeekAllDay: Boolean = isAllDay
                        // イベントの作成と設定
                        val startWeekEvent = WeekViewEvent(
                            scheduleId,
                            scheduleTitle,
                            agreement,
                            endWeekTime,
                            startWeekEndTime,
                            startWeekAllDay,
                            organizerComId,
                            scheduleName,
                            scheduleSkewerId
                        )
                        startWeekEvent.color = Color.parseColor(color)
                        // セットしたイベントをリストに追加
                        events.add(startWeekEvent)
                    }
                    // 翌月跨ぎイベントの終了のLayoutを作成
                    // 月初のLayout用Position
                    val startWeekTime =
                        getWeekStartTime(overDate)
                    val startDayLayout: Int = CtlScheduleBase.getCalendarWeekPosition(
                        startWeekTime
                    )
                    // No leading extra event when the displayed month starts in column 1.
                    if (startDayLayout != 1) {

                        // 開始日のLayout用時間
                        val endWeekStartTime = getCalWeekStartTime(
                            startWeekTime,
                            startDateTime,
                            startDayLayout
                        )
                        startWeekTime.add(Calendar.DATE, -1)
                        startWeekTime.set(Calendar.HOUR_OF_DAY, 23)
                        // 終日　シフト通知：終日：true(1:0),(0:1)
                        val endWeekAllDay: Boolean = isAllDay
                        // イベントの作成と設定
                        val endWeekEvent = WeekViewEvent(
                            scheduleId,
                            scheduleTitle,
                            agreement,
                            endWeekStartTime,
                            startWeekTime,
                            endWeekAllDay,
                            organizerComId,
                            scheduleName,
                            scheduleSkewerId
                        )
                        endWeekEvent.color = Color.parseColor(color)
                        // セットしたイベントをリストに追加
                        events.add(endWeekEvent)
                    }
                }
                // Outside the week layout, or when the row does not span _targetShowMonth, both
                // ends are clamped to the displayed month: the start to day 1 and the end to the
                // month's last day at hour 23, keeping the other time fields. In the spanning week
                // case, the main event keeps its real start and end.
                if (_calendarView != "week" || !coexistence) {
                    // 開始日を表示月月初に変更する
                    startDateTime[getYear, getMonth - 1] = 1
                    // 終了日を表示月月初に変更する
                    endDateTime[getYear, getMonth - 1] = 1
                    // 表示月の最終日に変更する
                    endDateTime.set(Calendar.DATE, _targetShowMonth.getActualMaximum(Calendar.DAY_OF_MONTH))
                    // 終了時 23:00
                    endDateTime.set(Calendar.HOUR_OF_DAY, 23)
                }
            }else{
                if (getMonth == startDateMonth && getDay == endMonthDay){
                    if(allDay == "1" && dayAfterDay == "0") {
                        allDay = "0"
                        dayAfterDay = "1"
                    }
                }
            }
            // イベントの作成と設定
            val event = WeekViewEvent(
                scheduleId,
                scheduleTitle,
                agreement,
                startDateTime,
                endDateTime,
                isAllDay,
                organizerComId,
                scheduleName,
                scheduleSkewerId
            )
            // The main event is added on every pass, whichever case ran. A month-crossing row in
            // the week layout can therefore yield up to three events that share one scheduleId.
            event.color = Color.parseColor(color)
            events.add(event)
            hasRow = cursor!!.moveToNext()
        }
        // The cursor is closed once all rows are read. notifyDatasetChanged then makes the grid
        // reload its events, which reaches the rebuilt list through onMonthChange.
        cursor!!.close()
        // カレンダーの再読み込みを促す
        mWeekView!!.notifyDatasetChanged()
    }

    // 月初
    private fun getWeekStartTime(calMonthTime : Calendar): Calendar {
        // Returns a copy moved to day 1 of the same month, with the time of day unchanged. The
        // argument itself is not modified, which callers rely on because they keep using
        // startDateTime and endDateTime afterwards.
        val addCalMonthTime = calMonthTime.clone() as Calendar
        addCalMonthTime.set(Calendar.DATE, 1)
        return addCalMonthTime
    }

    // 月初を含む週の開始日時
    private fun getCalWeekStartTime(calMonthStartTime : Calendar, calStartTime : Calendar, startDayLayout : Int): Calendar {
        // Backs up from the month start by startDayLayout − 1 days to the first column of its
        // week, then returns the later of that and the event start. Example: position 3 backs up 2
        // days. An event that began 5 days before the month start is clipped to the week start;
        // one that began 1 day before keeps its own start. Both candidates are clones.
        val addCalMonthStartTime = calMonthStartTime.clone() as Calendar
        addCalMonthStartTime.add(Calendar.DATE, -(startDayLayout - 1))
        val addCalStartTime = calStartTime.clone() as Calendar
        return if(addCalStartTime >= addCalMonthStartTime) {
            addCalStartTime
        } else {
            addCalMonthStartTime
        }
    }

    // 月末
    private fun getWeekEndTime(calMonthTime : Calendar): Calendar {
        // Day 1 is set before adding a month. Adding one month then lands on day 1 of the next
        // month, and subtracting one day gives this month's last day, such as 30 or 31. Starting
        // from a late day number instead, the month add can clamp to a shorter month and the
        // result would land in the wrong month.
        val addCalMonthTime = calMonthTime.clone() as Calendar
        addCalMonthTime.set(Calendar.DATE, 1)
        addCalMonthTime.add(Calendar.MONTH, 1)
        addCalMonthTime.add(Calendar.DATE, -1)
        return addCalMonthTime
    }

    // 月末を含む週の終了日時
    private fun getCalWeekEndTime(calMonthEndTime : Calendar, calEndTime : Calendar, startDayLayout : Int): Calendar {
        // Moves forward 7 − startDayLayout days from the month end to the last column of its week,
        // then returns the earlier of that and the event end. Example: position 5 moves 2 days. An
        // event ending 1 day after the month end keeps its end; one ending 4 days after is clipped
        // to the week's last column.
        val addCalMonthEndTime = calMonthEndTime.clone() as Calendar
        addCalMonthEndTime.add(Calendar.DATE, 7 - startDayLayout)
        val addCalEndTime = calEndTime.clone() as Calendar
        return if(addCalEndTime <= addCalMonthEndTime) {
            addCalEndTime
        } else {
            addCalMonthEndTime
        }
    }

    // スケジュール背景色あり：マンスカレンダー
    private fun showCalendarView() {
        // Clears the picker's old marks, then marks each day of the picker's current month that
        // has a cached row. Months are compared by 1-based month number only, without the year.
        if (cursor == null) return
        robotoCalendarView!!.clearMarkCircleImage()
        val getMonth = TimeManager.showMonthNumber(robotoCalendarView!!.calendar)
        var hasRow = cursor!!.moveToFirst()
        // i remembers the last startTime (or date) that was marked. Rows arrive ordered by
        // startTime, so consecutive single-day rows with the same startTime produce one mark.
        var i = ""
        while (hasRow) {
            val startTime = cursor!!.getString(cursor!!.getColumnIndex("startTime"))
            val startDateTime: Calendar = timeManager.stringToCalendar(startTime)
            val endTime = cursor!!.getString(cursor!!.getColumnIndex("endTime"))
            val endDateTime: Calendar = timeManager.stringToCalendar(endTime)
            val dayAfterDay =
                cursor!!.getString(cursor!!.getColumnIndex("dayAfterDay"))
            // 開始月
            val startDateMonth: Int = Integer.parseInt(startDateTime[Calendar.MONTH].toString()) + 1
            val endDateMonth: Int = Integer.parseInt(endDateTime[Calendar.MONTH].toString()) + 1
            // A single-day row (dayAfterDay "0") starting in the picker's month gets one mark, on
            // its start day.
            if (i != startTime && getMonth == startDateMonth && dayAfterDay == "0") {
                //スケジュールマークセット（丸マーク）
                val setDay = timeManager.stringToCalendar(startTime)
                robotoCalendarView!!.markCircleImage1(setDay)
                i = startTime
            } else if (getMonth == startDateMonth && dayAfterDay == "1" || getMonth != startDateMonth && getMonth == endDateMonth || startDateMonth != getMonth && getMonth != endDateMonth) {
                val startTimeDate = TimeManager.parseCalToDate(startDateTime)
                val endTimeDate = TimeManager.parseCalToDate(endDateTime)
                // dateDiff comes from differenceDays(end, start) and is used as the number of days
                // after the start to cover. A negative value marks nothing.
                val dateDiff: Int = TimeManager.differenceDays(endTimeDate!!, startTimeDate!!)
                if (dateDiff >= 0) {
                    var s = 0
                    // Each pass shifts startDateTime forward by s days, marks it if it falls in
                    // the picker's month, then shifts it back, so the Calendar returns to the
                    // start every time. Example: dateDiff 2 marks the start, start + 1 and start +
                    // 2, and stops when s reaches dateDiff.
                    while (true) {
                        if (startDateTime <= endDateTime) {
                            if (s == 0) {
                                if (getMonth == Integer.parseInt(
                                        startDateTime[Calendar.MONTH].toString()
                                    ) + 1
                                ) {
                                    //スケジュールマークセット（丸マーク）
                                    robotoCalendarView!!.markCircleImage1(startDateTime)
                                }
                                i = ConvertManager.CalendarToStringDate(startDateTime)
                            } else {
                                startDateTime.add(Calendar.DATE, s)
                                if (getMonth == Integer.parseInt(
                                        startDateTime[Calendar.MONTH].toString()
                                    ) + 1
                                ) {
                                    //スケジュールマークセット（丸マーク）
                                    robotoCalendarView!!.markCircleImage1(startDateTime)
                                }
                                startDateTime.add(Calendar.DATE, -s)
                                i = ConvertManager.CalendarToStringDate(startDateTime)
                            }
                        }
                        if (s == dateDiff) {
                            break
                        }
                        s++
                    }
                }
            }
            hasRow = cursor!!.moveToNext()
        }
        cursor!!.close()
    }

    override fun onClick(v: View) {
        val id = v.id
        when(id) {
            // Opens the stakeholder picker for a result. SCHEDULE_LIST's id is the request code,
            // and its text goes along as ExtraKeyType.
            R.id.txt_emp_name -> {
                // 次画面に表示変数の内容と表示タイプを追加
                iSelectStakeholder!!.putExtra("ExtraKeyType", CtlMain.RgFunction.SCHEDULE_LIST.text)
                // 社員選択画面起動
                _activity!!.startActivityForResult(
                    iSelectStakeholder,
                    CtlMain.RgFunction.SCHEDULE_LIST.id
                )
            }
            // The create screen receives a two-element array under ExtraKeyParams: the selected
            // day string and the current target id.
            R.id.btn_schedule_create -> {
                // スケジュール作成画面に表示変数の内容と表示タイプを追加
                val iParams = arrayOf(_scheduleDayYyyymmdd, _scheduleTargetId)
                iScheduleCreate!!.putExtra("ExtraKeyType", CtlMain.RgFunction.SCHEDULE_LIST.text)
                iScheduleCreate!!.putExtra("ExtraKeyParams", iParams)
                // CtlMain.RgFunction.SCHEDULE_LIST:作成画面起動
                _activity!!.startActivityForResult(
                    iScheduleCreate,
                    CtlMain.RgFunction.SCHEDULE_LIST.id
                )
            }
            // Builds a four-item popup, 120 dp wide and anchored to the calendar-type icon.
            // Positions 0, 1 and 2 switch to the day, week and month layouts; 3 opens the task
            // list.
            R.id.select_View_Calendar -> {
                // カレンダー選択メニューの表示Arrayを作成
                str_items = arrayOf(
                    getString(R.string.s5311),
                    getString(R.string.s5312),
                    getString(R.string.s5313),
                    getString(R.string.s5305)
                )
                // Keyboardを隠す
                hideKeyBoard()
                // listの表示用ArrayAdapterの作成
                val adapter: ArrayAdapter<*> = ArrayAdapter(
                    _activity!! as Context,
                    R.layout.rg_list_item,
                    str_items!!
                )
                // リスト選択ダイアログ作成
                val lpw = ListPopupWindow(_activity!! as Context)
                lpw.setWidth(ConvertManager.convertDipToPixel(_activity!! as Context, 120f))
                lpw.setAdapter(adapter)
                lpw.setOnItemClickListener { parent, view, position, id ->
                    when (position) {
                        // Switch order: save the type, rebuild the layout with changeCalendar,
                        // move focus to the root, reset the selected day, refresh through
                        // onDayClick, then start the server sync. onDayClick needs the views that
                        // changeCalendar has just looked up.
                        0 -> {
                            _calendarEvent = false
                            _selectCalendar = true
                            setViewCalendar("day")
                            changeCalendar()
                            _rootView!!.isFocusableInTouchMode = true
                            _rootView!!.requestFocus()
                            setOneDay()
                            onDayClick(_targetShowMonth)
                            getSrvInsertSqlite()
                            lpw.dismiss()
                        }
                        1 -> {
                            _calendarEvent = false
                            _selectCalendar = true
                            setViewCalendar("week")
                            changeCalendar()
                            _rootView!!.isFocusableInTouchMode = true
                            _rootView!!.requestFocus()
                            // 本日に設定
                            setOneDay()
                            onDayClick(_targetShowMonth)
                            getSrvInsertSqlite()
                            lpw.dismiss()
                        }
                        // The month switch makes no day refresh. _firstShowView is set to true
                        // before the sync starts.
                        2 -> {
                            _calendarEvent = false
                            _selectCalendar = true
                            setViewCalendar("month")
                            changeCalendar()
                            _firstShowView = true
                            getSrvInsertSqlite()
                            lpw.dismiss()
                        }
                        3 -> {
                            // タスク一覧画面へ遷移
                            startActivity(iTaskList)
                            lpw.dismiss()
                        }
                        else -> Unit
                    }
                }
                // ダイアログ表示
                lpw.setAnchorView(select_View_Calendar)
                lpw.show()
            }
            // Toggles the picker between a collapsed 42 dp strip ("down") and its full
            // wrap-content height ("up"); a missing preference counts as expanded. The state is
            // committed, so findDayViews and changeCalendar restore it on the next build.
            R.id.layout_monthText -> {
                // レイアウト取得
                val layoutParams = robotoCalendarView!!.layoutParams
                // カレンダーの開閉状態をSPから取得
                _imageUpDown = _activity!!.getSharedPreferences(
                    "loginInfo",
                    Context.MODE_PRIVATE
                ).getString("imageUpDown", "")
                // 開いている場合（未設定も開いている）は閉じる
                if (_imageUpDown != "down") {
                    _imageUpDown = "down"
                    _activity!!.getSharedPreferences(
                        "loginInfo",
                        Context.MODE_PRIVATE
                    ).edit().putString("imageUpDown", _imageUpDown)
                        .commit()
                    img_up_down!!.setBackgroundResource(R.drawable.ic_arrow_drop_down_black_24dp)
                    layoutParams.height = ConvertManager.convertDipToPixel(_activity!! as Context, 42f)
                } else {
                    _imageUpDown = "up"
                    _activity!!.getSharedPreferences(
                        "loginInfo",
                        Context.MODE_PRIVATE
                    ).edit().putString("imageUpDown", _imageUpDown)
                        .commit()
                    img_up_down!!.setBackgroundResource(R.drawable.ic_arrow_drop_up_black_24dp)
                    img_up_down!!.setBackgroundResource(R.drawable.ic_arrow_drop_up_black_24dp)
                    layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                }
                // Assigning the changed layoutParams back to the view is what applies the new
                // height.
                robotoCalendarView!!.layoutParams = layoutParams
            }
            else -> {
            }
        }
    }

    // マンスカレンダー表示に切り替え
    fun setOnKeyListener() {
        // 表示を切り替える
        schedule_day_view!!.visibility = View.GONE
        // Switches the screen to the month grid. It shows the month container, moves
        // _targetShowMonth to day 1 of the grid's month, resets the selected day, refreshes the
        // grid unless _calendarEvent is set, and saves "month" as the calendar type.
        schedule_month_view!!.visibility = View.VISIBLE
        // 表示カレンダーを表示月月初に設定
        showMonth()
        // 選択日を本日に設定
        setOneDay()
        // showMonth has just set _calendarEvent to false, so this refresh always runs when reached
        // from here.
        if (_calendarEvent == false) {
            // マンスカレンダーの更新
            updateMonthView()
        }
        // カレンダーのタイプを保持
        _calendarView = "month"
        _activity!!.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit().putString("targetCalendar", _calendarView)
            .commit()
    }

    /**
     * Called by the picker after it moves to the next month; the picker's Calendar becomes the
     * displayed month and its day string. Cached rows are shown at once through showViewData.
     * calendarThread then fetches that month from the server and posts CalendarThreadRunnable to
     * the main thread. The only difference from onLeftButtonClick is the left flag given to the
     * thread.
     */
    override fun onRightButtonClick() {
        // 表示カレンダーを次月に設定
        _calendarYyyymmdd = ConvertManager.CalendarToStringDate(robotoCalendarView!!.calendar)
        _targetShowMonth = robotoCalendarView!!.calendar
        // 選択日を表示月月初に設定
        setOneDay()
        // 表示カレンダーを更新
        robotoCalendarView!!.setCalendar(_targetShowMonth)
        // 現在選択日を表示
        robotoCalendarView!!.markDayAsSelectedDay(_targetShowMonth)
        // マンスカレンダーの表示月を保持
        CtlScheduleMonthList.currentMonthCalendar = _targetShowMonth
        // デイウィークカレンダー
        updateDateView(_targetShowMonth)
        showViewData()
        // スレッド処理
        calendarThread(_calendarYyyymmdd, false).start()
    }

    /**
     * Mirror of onRightButtonClick for the previous month; calendarThread receives left = true.
     */
    override fun onLeftButtonClick() {
        // 表示カレンダーを前月に設定
        _calendarYyyymmdd = ConvertManager.CalendarToStringDate(robotoCalendarView!!.calendar)
        _targetShowMonth = robotoCalendarView!!.calendar
        // 選択日を前月の月初に設定
        setOneDay()
        // 表示カレンダーを更新
        robotoCalendarView!!.setCalendar(_targetShowMonth)
        // 現在選択日を表示
        robotoCalendarView!!.markDayAsSelectedDay(_targetShowMonth)
        // マンスカレンダーの表示月を保持
        CtlScheduleMonthList.currentMonthCalendar = _targetShowMonth
        // デイウィークカレンダー
        updateDateView(_targetShowMonth)
        showViewData()
        // スレッド処理
        calendarThread(_calendarYyyymmdd, true).start()
    }

    /**
     * Handles a day tapped in the picker; the layout-switch code also calls it directly. It clears
     * events, points both date strings and _targetShowMonth at the chosen day, and scrolls
     * WeekView. It then shows cached rows for the grid only and starts dayThread to fetch that one
     * day from the server.
     */
    override fun onDayClick(daySelectedCalendar: Calendar) {
        // 既存の予定をクリア
        events.clear()
        _calendarYyyymmdd = ConvertManager.CalendarToStringDate(daySelectedCalendar)
        _scheduleDayYyyymmdd = ConvertManager.CalendarToStringDate(daySelectedCalendar)
        _targetShowMonth = daySelectedCalendar
        // In the week layout, the grid scrolls to the first column of the tapped day's week:
        // position 4 backs up 3 days, position 1 stays put. The day labels are hidden.
        if (_calendarView == "week") {
            val addCalDate = Calendar.getInstance()
            val calendar = daySelectedCalendar.clone() as Calendar
            val startDayLayout = CtlScheduleBase.getCalendarWeekPosition(daySelectedCalendar)
            if (startDayLayout != 1) {
                calendar.add(Calendar.DATE, -(startDayLayout - 1))
            }
            mWeekView!!.goToDate(calendar)
            txv_day!!.visibility = View.GONE // month day week
            txv_week!!.visibility = View.GONE
        } else {
            // In the day layout, the header labels show the day number and weekday. Both are reset
            // to the default color, then passed to RobotoCalendarView.setSunSatTextColor with the
            // chosen day.
            mWeekView!!.goToDate(daySelectedCalendar)
            txv_day!!.visibility = View.VISIBLE // month day week
            txv_week!!.visibility = View.VISIBLE
            txv_day!!.text = daySelectedCalendar[Calendar.DATE].toString()
            val monthString =
                TimeManager.getWeekFromCalendar(_activity!!.applicationContext, daySelectedCalendar)
            txv_week!!.text = monthString
            // デフォルト
            txv_day!!.setTextColor(
                ContextCompat.getColor(
                    _activity!! as Context,
                    R.color.roboto_calendar_day_of_the_month_font
                )
            )
            txv_week!!.setTextColor(
                ContextCompat.getColor(
                    _activity!! as Context,
                    R.color.roboto_calendar_day_of_the_month_font
                )
            )
            // 日曜と土曜のテキストの色
            RobotoCalendarView.setSunSatTextColor(daySelectedCalendar, txv_day)
            RobotoCalendarView.setSunSatTextColor(daySelectedCalendar, txv_week)
        }
        selectDate = true
        // スケジュール表示
        showViewData(false)
        // 日付選択
        robotoCalendarView!!.markDayAsSelectedDay(daySelectedCalendar)
        // 1日のスケジュール更新
        dayThread(daySelectedCalendar).start()
    }

    /**
     * Taps are ignored unless the target is in the user's company (_isSameCom equals SAMECOM). The
     * details screen gets the target id, the event's scheduleId and the target type under
     * ExtraKeyParams.
     */
    override fun onEventClick(event: WeekViewEvent, eventRect: RectF) {
        if (_isSameCom != SAMECOM) {
            return
        }
        // 詳細画面へ渡すパラメータ
        val iParams = arrayOf(_scheduleTargetId, event.run { scheduleId }, _targetType)
        // スケジュール詳細画面に表示変数の内容を追加
        iScheduleDetails!!.putExtra("ExtraKeyParams", iParams)
        // CtlMain.RgFunction.SCHEDULE_LIST:詳細画面起動
        _activity!!.startActivityForResult(
            iScheduleDetails,
            CtlMain.RgFunction.SCHEDULE_LIST.id
        )
    }

    /**
     * Installs the formatting WeekView uses for its headers and time axis. A date header is the
     * locale's abbreviated weekday in upper case, followed by " M/d" with no zero padding.
     * shortDate keeps only the first character of the weekday; this class passes false.
     */
    private fun setupDateTimeInterpreter(shortDate: Boolean) {
        mWeekView!!.dateTimeInterpreter = object : DateTimeInterpreter {
            override fun interpretDate(date: Calendar): String {
                var weekday = SimpleDateFormat("EEE", Locale.getDefault()).format(date.time)
                val format = SimpleDateFormat(" M/d", Locale.getDefault())
                if (shortDate) {
                    weekday = weekday[0].toString()
                }
                return weekday.uppercase(Locale.getDefault()) + format.format(date.time)
            }

            // 曜日の表記変更のメソッドのオーバーライド
            override fun interpretWeek(date: Calendar): String {
                return TimeManager.getWeekFromCalendar(_activity!!.applicationContext, date)
            }

            // Header colors: in the "ja" locale, Sundays (DAY_OF_WEEK 1) and dates listed in hl
            // use the sunday color, and Saturdays (7) use the selected-day color. In other locales
            // only Sunday is colored and holidays are not checked. hl entries must be in
            // yyyy-MM-dd form to match.
            override fun interpretWeekColor(calendar: Calendar): Int {
                var color = Color.BLACK
                if (Locale.getDefault().language == "ja") {
                    if (calendar[Calendar.DAY_OF_WEEK] == 1) {
                        color = ContextCompat.getColor(
                            _activity!! as Context,
                            R.color.roboto_calendar_sunday_font
                        )
                    } else if (calendar[Calendar.DAY_OF_WEEK] == 7) {
                        color = ContextCompat.getColor(
                            _activity!! as Context,
                            R.color.roboto_calendar_selected_day_font
                        )
                    }
                    val holiday = ConvertManager.CalendarToString(calendar, "yyyy-MM-dd")
                    if (hl.contains(holiday)) color =
                        ContextCompat.getColor(
                            _activity!! as Context,
                            R.color.roboto_calendar_sunday_font
                        )
                } else {
                    if (calendar[Calendar.DAY_OF_WEEK] == 1) {
                        color = ContextCompat.getColor(
                            _activity!! as Context,
                            R.color.roboto_calendar_sunday_font
                        )
                    }
                }
                return color
            }

            override fun interpretTime(hour: Int): String {
                // Hour labels are the plain hour number followed by ":00", so 7 gives "7:00" and
                // 13 gives "13:00".
                return hour.toString() + ":00"
            }
        }
    }

    //スケジュールイベントセット
    override fun onMonthChange(newYear: Int, newMonth: Int): List<WeekViewEvent> {
        // WeekView asks for one month at a time, using a 1-based month. An event is returned when
        // its start or its end lies in that month. An event that spans a whole month without
        // starting or ending in it is not returned for that month; showScheduleView clamps or
        // splits month-crossing rows so they still appear.
        val matchedEvents: MutableList<WeekViewEvent> = ArrayList()
        for (event in events) {
            if (eventMatches(event, newYear, newMonth)) {
                matchedEvents.add(event)
            }
        }
        return matchedEvents
    }

    override fun onEmptyViewLongPress(time: Calendar) {
    }

    override fun onEventLongPress(event: WeekViewEvent, eventRect: RectF) {
    }

    /**
     * Calendar.MONTH is 0-based and the requested month is 1-based, hence month − 1. Both year and
     * month must match for either end.
     */
    private fun eventMatches(event: WeekViewEvent, year: Int, month: Int): Boolean {
        return (event.run { startTime }[Calendar.YEAR] == year &&
                event.run { startTime }[Calendar.MONTH] == month - 1) ||
                (event.run { endTime }[Calendar.YEAR] == year &&
                        event.run { endTime }[Calendar.MONTH] == month - 1)
    }

    /**
     * Called by the month grid after its forward arrow. All 42 tagged cells, monthSetSchedule1 to
     * monthSetSchedule42, are emptied before calendarThread fetches the month. findViewWithTag
     * must find every tag, because a null result cast to ViewGroup throws.
     */
    override fun onMonthRightButton() {
        hideKeyBoard()
        for (j in 1..42) {
            // マンスカレンダーイベントクリア
            CtlScheduleMonthList.monthSetSchedule =
                CtlScheduleMonthList._monthCalendarView!!.findViewWithTag<View>("monthSetSchedule$j") as ViewGroup
            val monthSetSchedule = CtlScheduleMonthList.monthSetSchedule
            monthSetSchedule!!.removeAllViews()
        }
        // スレッド処理
        calendarThread(_calendarYyyymmdd, false).start()
    }

    /**
     * Mirror of onMonthRightButton; the thread receives left = true.
     */
    override fun onMonthLeftButton() {
        hideKeyBoard()
        for (j in 1..42) {
            // マンスカレンダーイベントクリア
            CtlScheduleMonthList.monthSetSchedule =
                CtlScheduleMonthList._monthCalendarView!!.findViewWithTag<View>("monthSetSchedule$j") as ViewGroup
            val monthSetSchedule = CtlScheduleMonthList.monthSetSchedule
            monthSetSchedule!!.removeAllViews()
        }
        // スレッド処理
        calendarThread(_calendarYyyymmdd, true).start()
    }

    /**
     * A day tapped in the month grid switches to the day layout with the picker collapsed; "down"
     * is committed before changeCalendar reads it. A sync starts, the picker is pointed at
     * _targetShowMonth, and onDayClick runs for that date.
     */
    override fun onMonthDayClick(daySelectedCalendar: Calendar) {
        // 日カレンダー表示に切り替え
        setViewCalendar("day")
        _imageUpDown = "down"
        _activity!!.getSharedPreferences(
            "loginInfo",
            Context.MODE_PRIVATE
        ).edit().putString("imageUpDown", _imageUpDown)
            .commit()
        changeCalendar()
        // SQLiteにINSERT
        getSrvInsertSqlite()
        // 表示カレンダーを選択日にセット
        robotoCalendarView!!.setCalendar(_targetShowMonth)
        // 現在選択日をセット
        robotoCalendarView!!.markDayAsSelectedDay(_targetShowMonth)
        onDayClick(_targetShowMonth)
        robotoCalendarView!!.setFocus()
    }

    override fun onDayLongClick(daySelectedCalendar: Calendar) {
    }

    /**
     * Re-reads the calendar type from preferences, redraws from the cache, then sets _reloadEvent
     * and starts a sync. Because the flag is set after calendarShowViewData, it affects only later
     * calls. There it makes calendarShowViewData rebuild the month layout and makes changeCalendar
     * skip its own redraw.
     */
    fun reloadList() {
        _calendarView = _activity!!.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("targetCalendar", "")
        // 表示カレンダーに合わせてスケジュールを表示
        calendarShowViewData()
        // リロード処理を実行
        _reloadEvent = true
        // SQLiteにINSERT
        getSrvInsertSqlite()
    }

    /**
     * Same as reloadList, but first switches the target through setScheduleViewStakeholder, so the
     * redraw and the sync both use the new target.
     */
    fun reloadSchedule(rgId : String?, comId: String?, empName: String?, profileImage: String?, isSameCom: String, targetType: String) {
        // 設備を選択してscheduleProfileを更新
        setScheduleViewStakeholder(rgId,comId,empName,profileImage,isSameCom, targetType)
        _calendarView = _activity!!.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("targetCalendar", "")
        // 表示カレンダーに合わせてスケジュールを表示
        calendarShowViewData()
        // リロード処理を実行
        _reloadEvent = true
        // SQLiteにINSERT
        getSrvInsertSqlite()
    }

    // 週の始まりを設定
    private fun setStartWeekHoliday() {
        // A company setting of "SUN", which is also the default when no company row exists, gives
        // targetStartWeek 1; any other value gives 2. The picker, the week layout and
        // interpretWeekColor's caller chain read this value.
        val cThis = company()
        val monthStart: String
        if (cThis!!.moveToFirst()) {
            monthStart =
                cThis.getString(cThis.getColumnIndex("calendarDisplayWeekly"))
        } else {
            monthStart = "SUN"
        }
        if (monthStart == "SUN") {
            targetStartWeek = 1
        } else {
            targetStartWeek = 2
        }

        // 祝日のセット
        val c: Cursor? = holidayListMonth()
        // Each holiday's _id is split on a space and only the first part is kept, so a value with
        // a time part becomes just its date for the hl lookups. hl is a companion list that is not
        // cleared here, so repeated calls add repeated entries; lookups use contains, so results
        // stay the same.
        while (c!!.moveToNext()) {
            val holidayDate: String =
                c.getString(c.getColumnIndex("_id"))
            val holiday: Array<String> = holidayDate.split(" ").toTypedArray()
            hl.add(holiday[0])
        }
    }

    // カレンダーごとの処理
    private fun changeCalendar() {
        // Shows one of the two containers and configures it. Day and week share one WeekView: the
        // day layout shows 1 column, the week layout 7 columns with the week's first day placed
        // first.
        if (_calendarView == "day" || _calendarView == "week") {
            // Monthカレンダーを非表示
            schedule_month_view!!.visibility = View.GONE
            // Dayカレンダーを表示
            schedule_day_view!!.visibility = View.VISIBLE
            // デイ・ウィークビューの取得
            findDayViews()
            // 必要な変数のセット
            setDayVariables()
            if (_calendarView == "day") {
                mWeekView!!.numberOfVisibleDays = 1
                mWeekView!!.setShowFirstDayOfWeekFirst(false)
                txv_day!!.visibility = View.VISIBLE // month day week
                txv_week!!.visibility = View.VISIBLE
            } else {
                mWeekView!!.numberOfVisibleDays = 7
                mWeekView!!.setShowFirstDayOfWeekFirst(true)
                txv_day!!.visibility = View.GONE // month day week
                txv_week!!.visibility = View.GONE
                val dayCalendar = Calendar.getInstance()
                // The week layout opens on today, moved back one day when weeks start on Sunday
                // (targetStartWeek 1).
                if (targetStartWeek == 1) dayCalendar.add(Calendar.DATE, -1)
                // 設定した日付へ飛ぶ
                mWeekView!!.goToDate(dayCalendar)
            }
            _activity!!.also {
                // カレンダーサイズの自動設定
                _imageUpDown = it.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("imageUpDown", "")
                // The collapsed state is applied again on every rebuild, because findDayViews has
                // just run and rechecked it as well.
                if(_imageUpDown == "down") {
                    // レイアウト取得
                    val layoutParams = robotoCalendarView!!.layoutParams
                    img_up_down!!.setBackgroundResource(R.drawable.ic_arrow_drop_down_black_24dp)
                    layoutParams.height = ConvertManager.convertDipToPixel(_activity!! as Context, 42f)
                }
            }
            // スケジュール表示
            if (_reloadEvent == true) {
            } else {
                // スケジュールカレンダー表示
                calendarShowViewData()
            }
        } else {
            // カレンダーを表示
            schedule_month_view!!.visibility = View.VISIBLE
            // デイ・ウィークカレンダーを非表示
            schedule_day_view!!.visibility = View.GONE
            // マンスカレンダー
            findMonthViews()
            // マンスカレンダー：必要な変数のセット
            setMonthVariables()
            // The first month build after start-up only changes _firstViewMonth to "on" and draws
            // nothing. Later builds draw, unless a reload is in progress.
            if (_firstViewMonth == "off") {
                // 初回は表示処理を行わない
                _firstViewMonth = "on"
            } else {
                // When _reloadEvent is true, the month branch can be reached from
                // calendarShowViewData, which is already redrawing. Calling back into it would
                // loop between the two methods, so the redraw is skipped here.
                if (_reloadEvent == true) {
                } else {
                    // カレンダーの処理を行う表示
                    calendarShowViewData()
                }
            }
        }
    }

    // デイ・ウィークカレンダーの表示日を更新
    private fun updateDateView(cal: Calendar?) {
        // 既存の予定をクリア
        events.clear()
        // デイ・ウィークレイアウトのタイトルを設定する
        if (_calendarView == "week") {
            // Does the layout part of onDayClick without loading data. In the week layout the grid
            // moves to the first column of cal's week; otherwise the day labels are refilled. cal
            // must be non-null in both branches.
            val addCalDate = cal!!.clone() as Calendar
            val startDayLayout = CtlScheduleBase.getCalendarWeekPosition(cal)
            if (startDayLayout != 1) {
                addCalDate.add(Calendar.DATE, -(startDayLayout - 1))
            }
            mWeekView!!.goToDate(addCalDate)
            txv_day!!.visibility = View.GONE // month day week
            txv_week!!.visibility = View.GONE
        } else {
            mWeekView!!.goToDate(cal)
            txv_day!!.visibility = View.VISIBLE // month day week
            txv_week!!.visibility = View.VISIBLE
            txv_day!!.text = cal!![Calendar.DATE].toString()
            // 曜日の表記変更
            val monthString = TimeManager.getWeekFromCalendar(_activity!!.applicationContext, cal)
            txv_week!!.text = monthString
            // デフォルト
            txv_day!!.setTextColor(
                ContextCompat.getColor(
                    _activity!! as Context,
                    R.color.roboto_calendar_day_of_the_month_font
                )
            )
            txv_week!!.setTextColor(
                ContextCompat.getColor(
                    _activity!! as Context,
                    R.color.roboto_calendar_day_of_the_month_font
                )
            )
            // 日曜と土曜の表示色を変更
            RobotoCalendarView.setSunSatTextColor(cal, txv_day)
            RobotoCalendarView.setSunSatTextColor(cal, txv_week)
        }
        selectDate = true
    }

    // マンスカレンダーの更新
    private fun updateMonthView() {
        // Empties the 42 tagged cells, then setCalendar redraws the grid for _targetShowMonth, and
        // _sizeCheck is cleared afterwards. Each tag must exist or the cast throws.
        for (j in 1..42) {
            // マンスカレンダーイベントクリア
            CtlScheduleMonthList.monthSetSchedule =
                CtlScheduleMonthList._monthCalendarView!!.findViewWithTag<View>("monthSetSchedule$j") as ViewGroup
            val monthSetSchedule = CtlScheduleMonthList.monthSetSchedule
            monthSetSchedule!!.removeAllViews()
        }
        // カレンダーを更新
        ctlScheduleMonthList!!.setCalendar(_targetShowMonth)
        _sizeCheck = false
    }

    /***         フィールド変数          ***/
    // 選択されたスケジュールタイプ day week month
    internal var _calendarView: String? = null
    // リロードボタン対応
    private var _reloadEvent: Boolean? = null
    private var btn_schedule_create: FloatingActionButton? = null
    private var iScheduleCreate: Intent? = null
    private var iScheduleDetails: Intent? = null
    private var iSelectStakeholder: Intent? = null
    private var iTaskList: Intent? = null
    private var img_profile: ImageView? = null
    private var img_up_down: ImageView? = null
    private var layout_monthText: LinearLayout? = null
    private var mWeekView: WeekView? = null
    private var schedule_day_view: LinearLayout? = null
    private var schedule_month_view: LinearLayout? = null
    internal var selectDate: Boolean? = null
    private var select_View_Calendar: ImageView? = null
    private var str_items: Array<String>? = null
    private var txt_emp_name: TextView? = null
    private var txv_day: TextView? = null
    private var txv_week: TextView? = null
    /**
     * Parses each cursor's startTime and endTime strings into Calendar objects for both render
     * methods.
     */
    private val timeManager = TimeManager()
    /**
     * Both fetch methods pass it the open database, the server response and the DELETE and INSERT
     * statements with their arguments.
     */
    private val sqliteManager = SQLiteManager()
    private var _scheduleEmpName: String? = ""
    private var _scheduleProfileImage: String? = ""
    /**
     * Holds the isSameCom value of the current target. isAnotherComSchedule and onEventClick
     * compare it with SAMECOM.
     */
    private var _isSameCom = ""
    /**
     * Filled by showScheduleView and cleared by onDayClick, updateDateView, calendarShowViewData
     * and showScheduleView. onMonthChange filters it whenever WeekView asks for a month.
     */
    internal val events: MutableList<WeekViewEvent> = ArrayList()

    override fun contentsFromView() {
    }

    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }

    /**
     * Uses the root view's window token, so it works only after onCreateView. HIDE_NOT_ALWAYS
     * leaves the keyboard open if it was shown with SHOW_FORCED.
     */
    private fun hideKeyBoard() {
        val imm = _activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(_rootView!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    // 表示月が今月なら本日、それ以外は表示月の月初に設定
    internal fun setOneDay(){
        // Picks the selected day. When _targetShowMonth is in the current year and month, it
        // becomes today at the current moment; otherwise it becomes day 1 of the displayed month.
        // The second case changes the shared _targetShowMonth object in place, so anything holding
        // that same Calendar sees the new day.
        val todayCal = Calendar.getInstance()
        val todayCalYear = todayCal[Calendar.YEAR]
        val todayCalMonth = todayCal[Calendar.MONTH]
        val targetCalYear = _targetShowMonth[Calendar.YEAR]
        val targetCalMonth = _targetShowMonth[Calendar.MONTH]
        if ((todayCalYear == targetCalYear) && (todayCalMonth == targetCalMonth)) {
            _targetShowMonth = todayCal
            _scheduleDayYyyymmdd = ConvertManager.CalendarToStringDate(todayCal)
        }else{
            _targetShowMonth[Calendar.DATE] = 1
            _scheduleDayYyyymmdd = ConvertManager.CalendarToStringDate(_targetShowMonth)
        }
    }

    /**
     * Changes the calendar type in memory and in preferences together. Callers then run
     * changeCalendar to rebuild the views for it.
     */
    private fun setViewCalendar(calendarType: String) {
        _calendarView = calendarType
        _activity!!.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit().putString("targetCalendar", _calendarView)
            .commit()
    }

    // カレンダーを表示月月初に変更する
    fun showMonth() {
        // Builds day 1 of the month grid's current month from a fresh Calendar, so the time of day
        // is whenever this runs. Setting day 1 keeps a day number such as 31 from overflowing into
        // the next month when the target month is shorter. currentMonthCalendar must be non-null.
        val targetCal = Calendar.getInstance()
        targetCal[Calendar.DATE] = 1
        val saveCal = CtlScheduleMonthList.currentMonthCalendar
        targetCal[Calendar.YEAR] = saveCal!![Calendar.YEAR]
        targetCal[Calendar.MONTH] = saveCal[Calendar.MONTH]
        _targetShowMonth = targetCal
        // カレンダーイベントフラグ
        _calendarEvent = false
    }

    // 表示カレンダーに合わせてスケジュールを表示
    internal fun calendarShowViewData(){
        // Redraws the active layout from the cache. Day/week: clear events and run both renders.
        // Month: move to day 1 of the grid's month, then either rebuild the layout for a reload or
        // reset the selected day, and finally refresh the grid cells.
        if (_calendarView == "day" || _calendarView == "week"){
            // イベントを削除
            events.clear()
            // スケジュール表示
            showViewData()
        }else{
            // 表示カレンダーを表示月月初に設定
            showMonth()
            // リロード時はカレンダーを再設定
            if (_reloadEvent == true){
                // changeCalendar still sees _reloadEvent as true here, so it does not call back
                // into this method. The flag is cleared only afterwards.
                changeCalendar()
                // リロード処理を実行
                _reloadEvent = false
            }else{
                setOneDay()
            }
            // マンスカレンダーの更新
            updateMonthView()
        }
    }

    /***         スレッド処理        ***/
    inner class calendarThread(val ymd: String?, val left : Boolean) : Thread() {
        /**
         * Runs getSrvScheduleMonth for ymd off the main thread, then posts a
         * CalendarThreadRunnable built from this thread object to the main looper. list and
         * handler are public so that runnable can reach them. getSrvScheduleMonth catches its own
         * exceptions, so the post happens even when the fetch fails.
         */
        val list = this@CtlScheduleList
        val handler = Handler(Looper.getMainLooper())
        override fun run() {
            // SQLiteに検索結果をINSERT
            getSrvScheduleMonth(ymd)
            handler.post(CalendarThreadRunnable(this))
        }
    }

    inner class dayThread(calYMD : Calendar) : Thread() {
        val list = this@CtlScheduleList
        val handler = Handler(Looper.getMainLooper())
        /**
         * ymd is formatted when the thread object is created on the caller's thread. Later
         * in-place changes to the Calendar passed in, such as setOneDay moving _targetShowMonth,
         * do not change which day is fetched.
         */
        val ymd = ConvertManager.CalendarToStringDate(calYMD)
        override fun run() {
            // SQLiteに検索結果をINSERT
            getSrvSchedule(ymd)
            // The runnable is posted after getSrvSchedule returns, whether or not the fetch
            // succeeded, since that method logs its own exceptions.
            handler.post(DayThreadRunnable(this))
        }
    }

    /**
     * Companion fields are shared by every instance of this screen and are read from other
     * classes. Whoever sets _scheduleTargetId, _targetType, _targetShowMonth or the date strings
     * changes what the next query and fetch use here.
     */
    companion object {
        // 他社判定
        const val SAMECOM = "1"		  	        // true:自社の社員
        // プロフィールTBL_ID
        var _scheduleTargetId: String? = ""
        // 会社ID
        var _scheduleComId: String? = ""
        // タイプ
        var _targetType = "rgId"
        // 1：日・月曜始まり(2)
        @JvmField
        var targetStartWeek = 0
        // 表示カレンダー設定用
        var _targetShowMonth = Calendar.getInstance()
        // 表示カレンダーの日付
        var _calendarYyyymmdd: String? = null
        // 選択日
        var _scheduleDayYyyymmdd: String? = null
        // RobotoViewManagerに使用変数
        // 表示カレンダー
        var robotoCalendarView: RobotoCalendarView? = null

        // 土日祝日を設定
        var hl: MutableList<String> = ArrayList()

        // 表示画像画像上げ下げCount
        var _imageUpDown: String? = null

        // スケジュールカレンダー
        // スケジュールManager
        var ctlScheduleMonthList: CtlScheduleMonthList? = null

        // 前月・次月切り変え時にスケジュール取得
        var _calendarEvent = false
        // マンスカレンダーの初回処理の可否
        var _firstViewMonth: String? = null
        // スケジュール、マンス切り替え
        var _selectCalendar = false
        //リサイズCheck
        var _resizeCheck = false
        // カレンダーサイズ変更停止:Check
        var _sizeCheck = false
        // 2回目以降のスレッド処理
        var _firstShowView = false
    }
}
