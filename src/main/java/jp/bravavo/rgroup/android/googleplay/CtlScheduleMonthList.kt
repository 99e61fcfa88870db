/*
 * Draws a six-week, 42-cell month grid inside an inflated layout and stacks each schedule entry
 * from the local database into the day cells it covers. setCalendar runs updateView, which labels
 * the weekday header and the cells and, through setMonthData, appends every cell's date and
 * container tag to the shared dayList and layoutList. A one-shot global-layout callback then
 * clears the cells, measures the usable cell height into layoutSizeH, runs setMonthScheduleList
 * and finally resetVariable, which empties those lists. Most state lives in the companion object
 * and in static fields of CtlScheduleList, so it is shared between instances and with that class.
 */
package jp.bravavo.rgroup.android.googleplay

import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale

import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.DetectableKeyboardEventLayout
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.ScheduleColorManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

/**
 * スケジュール（月）リスト制御クラス
 */
class CtlScheduleMonthList : LinearLayout {

    /**
     * Tag for the error logs written when a month query throws.
     */
    private val CTLNAME = "CtlScheduleMonthList"

    // スケジュール（一覧）制御クラス
    private val ctlScheduleList = CtlScheduleList()

    // 時間クラス
    private val timeManager = TimeManager()
    /**
     * Set by both constructors before any inflation; used for the inflater, color resources and
     * the database helper.
     */
    private lateinit var mContext: Context
    /**
     * Must be set through setMonthCalendarListener before an arrow or a day cell is tapped, since
     * those handlers dereference it with !!.
     */
    private var monthCalendarListener: MonthCalendarListener? = null
    /**
     * True while the soft keyboard is shown; it blocks re-measuring the cell height in
     * onGlobalLayout and resetLayoutH.
     */
    private var keyBoard: Boolean = false
    /**
     * Created in monthCalendarFindViews; both month queries read through it.
     */
    private var ras_db: Ras_db? = null
    /**
     * Passed to addView: when true, an overflowing entry adds nothing, not even a 'more' icon.
     * countHeight sets it once an offset reaches layoutSizeH, and the placement loops set it back
     * to false.
     */
    private var viewEnd: Boolean? = null

    // 月リスト用変数
    private var dayLayout: ViewGroup? = null
    /**
     * dayLayout, dayText and monthSetSchedule are reassigned for each cell while the grid is
     * built, so after a loop they point at the cell handled last.
     */
    private var dayText: TextView? = null
    private var rightButton: ImageView? = null
    private var leftButton: ImageView? = null
    /**
     * Shows the year and month; rewritten by updateView and by both arrow handlers.
     */
    private var dateTitle: TextView? = null
    /**
     * Its measured height, in dip, becomes layoutSizeH, the vertical room each cell gives to
     * schedule entries.
     */
    private var textViewList: LinearLayout? = null
    /**
     * Hidden while the keyboard is up and shown again when it closes.
     */
    private var date_Table: LinearLayout? = null
    private var monthViewCalendar: ViewGroup? = null

    /**
     * Static state shared by every instance; dayList and layoutList are filled in step while the
     * grid is built and cleared by resetVariable.
     */
    companion object {
        /**
         * The arrows and onCreateMonthView also store this object as
         * CtlScheduleList._targetShowMonth, so both names can point to one Calendar and a change
         * through either shows in both.
         */
        var currentMonthCalendar: Calendar? = null
        /**
         * Container that addView writes into; callers must point it at the right cell before
         * calling addView.
         */
        var monthSetSchedule: ViewGroup? = null
        /**
         * Root of the inflated layout; every tag lookup for cells and headers goes through it.
         */
        var _monthCalendarView: View? = null
        /**
         * Usable cell height in dip; an entry whose offset reaches it, or reaches 120, is not
         * drawn as a label.
         */
        var layoutSizeH: Float = 0.toFloat()
        // カレンダーリスト
        var dayList: MutableList<String> = ArrayList()
        // カレンダーリスト
        var layoutList: MutableList<String> = ArrayList()
        // スケジュール複数日リスト
        var dayStraddleList: MutableMap<String, String> = HashMap()
        /**
         * Maps a cell tag to how many entries countHeight has stacked in it, as a decimal string;
         * dayStraddleList maps the same tag to that count times 20, as a float string such as
         * "40.0".
         */
        var countDayStraddle: MutableMap<String, String> = HashMap()
    }

    /**
     * コンストラクタ
     */
    constructor(context: Context) : super(context) {
        // The code-only constructor always builds the grid.
        mContext = context
        onCreateMonthView()
    }

    /**
     * コンストラクタ
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mContext = context
        // Layout previews run with isInEditMode true; inflation, the database helper and the first
        // draw are skipped there.
        if (isInEditMode) return
        onCreateMonthView()
    }

    /**
     * 月リスト作成
     */
    private fun onCreateMonthView(): View? {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot true the month layout becomes a child of this LinearLayout and inflate
        // returns this view itself.
        _monthCalendarView = inflater.inflate(R.layout.schedule_month_view, this, true)
        // Views must be found before setCalendar, because updateView writes into dateTitle and the
        // tagged cells.
        monthCalendarFindViews(_monthCalendarView!!)
        // Starts on the month held in CtlScheduleList._targetShowMonth; that same Calendar object
        // becomes currentMonthCalendar.
        setCalendar(CtlScheduleList._targetShowMonth)
        return _monthCalendarView
    }

    /**
     * 月リスト画面部品作成
     */
    private fun monthCalendarFindViews(view: View) {
        // The helper is opened here, so both month queries depend on this method having run.
        ras_db = Ras_db(mContext)
        // Clears the resize flag so the first layout pass may measure the cell height.
        CtlScheduleList._resizeCheck = false
        _monthCalendarView!!.isFocusableInTouchMode = true
        _monthCalendarView!!.requestFocus()
        monthViewCalendar = view.findViewById<ViewGroup>(R.id.mTitleLayout)
        rightButton = view.findViewById(R.id.rightButton) as ImageView
        // Next-month arrow: setting day 1 before adding a month gives the 1st of the next month
        // rather than the old day number clamped to a shorter month. The date is written back to
        // CtlScheduleList and the listener is told; the grid is not redrawn here.
        rightButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                currentMonthCalendar!!.set(Calendar.DATE, 1)
                currentMonthCalendar!!.add(Calendar.MONTH, 1)
                CtlScheduleList._calendarYyyymmdd = ConvertManager.CalendarToStringDate(currentMonthCalendar!!)
                // Assigns the same Calendar object, not a copy.
                CtlScheduleList._targetShowMonth = currentMonthCalendar
                dateTitle!!.text = TimeManager.getYearMonth(currentMonthCalendar!!)
                monthCalendarListener!!.onMonthRightButton()
            }
        })
        leftButton = view.findViewById(R.id.leftButton) as ImageView
        // Previous-month arrow; the same steps as the right arrow with -1 month.
        leftButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                currentMonthCalendar!!.set(Calendar.DATE, 1)
                currentMonthCalendar!!.add(Calendar.MONTH, -1)
                CtlScheduleList._calendarYyyymmdd = ConvertManager.CalendarToStringDate(
                    currentMonthCalendar!!
                )
                CtlScheduleList._targetShowMonth = currentMonthCalendar
                dateTitle!!.text = TimeManager.getYearMonth(currentMonthCalendar!!)
                monthCalendarListener!!.onMonthLeftButton()
            }
        })
        dateTitle = view.findViewById(R.id.monthDateTitle) as TextView
        textViewList = view.findViewById(R.id.textViewList) as LinearLayout
        date_Table = view.findViewById(R.id.date_Table) as LinearLayout
        val mDecectableCONTActivity = view.findViewById(R.id.schedule_month_view) as
                DetectableKeyboardEventLayout
        // Hides the date table while the keyboard is up and, once it closes, runs the
        // measure-and-place cycle again through resetLayoutH.
        mDecectableCONTActivity.setKeyboardListener(object : DetectableKeyboardEventLayout.KeyboardListener {
            override fun onKeyboardShown() {
                keyBoard = true
                date_Table!!.visibility = View.INVISIBLE
            }

            override fun onKeyboardHidden() {
                keyBoard = false
                date_Table!!.visibility = View.VISIBLE
                resetLayoutH()
            }
        })
        // Runs on every layout pass, but the _sizeCheck guard lets only the first pass after the
        // flag is cleared do any work; setting it at once makes the relayout caused by the added
        // entry views return early.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (CtlScheduleList._sizeCheck) return
                CtlScheduleList._sizeCheck = true
                // Empties all 42 cell containers so entries from an earlier placement are not
                // doubled.
                for (i in 1..42) {
                    monthSetSchedule = _monthCalendarView!!.findViewWithTag<View>("monthSetSchedule" + i) as ViewGroup
                    monthSetSchedule!!.removeAllViews()
                }
                // Measured height in dip; 0 means the list has not been laid out yet, and then the
                // old layoutSizeH is kept.
                val dahendH = ConvertManager.convertPixelToDip(mContext, textViewList!!.height).toFloat()

                // Both branches store the same value and differ only in _firstShowView, so the
                // height is re-measured whenever _resizeCheck, keyBoard and _selectCalendar are
                // all false and the height is non-zero.
                if (!CtlScheduleList._firstShowView && CtlScheduleList._sizeCheck
                    && !CtlScheduleList._resizeCheck && !keyBoard && !CtlScheduleList._selectCalendar && dahendH != 0f
                ) {
                    layoutSizeH = ConvertManager.convertPixelToDip(mContext, textViewList!!.height).toFloat()
                } else if (CtlScheduleList._firstShowView && CtlScheduleList._sizeCheck && !CtlScheduleList._resizeCheck
                    && !keyBoard && !CtlScheduleList._selectCalendar && dahendH != 0f
                ) {
                    layoutSizeH = ConvertManager.convertPixelToDip(mContext, textViewList!!.height).toFloat()
                }

                // Places entries using the dayList filled by updateView; resetVariable then clears
                // it, so a later placement does nothing until the grid is built again.
                setMonthScheduleList()
                resetVariable()
            }
        })
    }

    //カレンダーを更新する
    fun updateView() {
        // Redraws header and cells for currentMonthCalendar, which must be non-null here.
        dateTitle!!.text = TimeManager.getYearMonth(currentMonthCalendar!!)
        //先に、色のセットだけしちゃう
        val days = DateFormatSymbols(Locale.getDefault()).shortWeekdays //曜日表示
        for (i in 1 until days.size) {
            // With a Monday-first week getStartWeekIndex puts Monday (2) in weekText1 and Sunday
            // (1) in weekText7; with a Sunday-first week the index is unchanged.
            val weekText = _monthCalendarView!!.findViewWithTag<View>(
                "weekText" + getStartWeekIndex(
                    i,
                    currentMonthCalendar
                )
            ) as TextView
            weekText.text = days[i]
            weekText.setTextColor(ContextCompat.getColor(mContext, R.color.roboto_calendar_day_of_the_week_font))
        }
        setUpDaysInCalendar()
    }

    /**
     * Fills the 42 cells: cells before the 1st show the end of the previous month, then come the
     * month's days, then the next month counting from 1. Each cell's date goes to dayList and its
     * container tag to layoutList in cell order, so index i in both lists is cell i+1.
     */
    private fun setUpDaysInCalendar() {
        val calendar1 = Calendar.getInstance(Locale.getDefault())
        calendar1.time = currentMonthCalendar!!.time
        calendar1.set(Calendar.DAY_OF_MONTH, 1)
        val calendar2 = Calendar.getInstance(Locale.getDefault())
        calendar2.time = currentMonthCalendar!!.time
        calendar2.set(Calendar.DAY_OF_MONTH, 1)
        calendar2.add(Calendar.MONTH, -1)
        // Day count of the previous month, used to number the leading cells.
        val prevMonthMax = calendar2.getActualMaximum(Calendar.DAY_OF_MONTH) //前月の最終日
        // Weekday of the 1st; through getStartWeekIndex it gives startDayLayout, the cell that
        // shows day 1.
        val dayofWeek = calendar1.get(Calendar.DAY_OF_WEEK) //当月1日の曜日
        var nextMonthDay = 1

        for (i in 1..42) {
            dayLayout = _monthCalendarView!!.findViewWithTag<View>("dayLayout" + i) as ViewGroup
            dayText = _monthCalendarView!!.findViewWithTag<View>("dayText" + i) as TextView
            monthSetSchedule = _monthCalendarView!!.findViewWithTag<View>("monthSetSchedule" + i) as ViewGroup
            // Drops the old click listener and resets the text color before the cell is reused for
            // the new month.
            dayLayout!!.setOnClickListener(null)
            dayText!!.setTextColor(ContextCompat.getColor(mContext, R.color.roboto_calendar_day_of_the_month_font))
            if (dayText == null) {
                break
            }
            // Example: a month whose 1st is a Wednesday (4) puts day 1 in cell 4 with a
            // Sunday-first week, and in cell 3 with a Monday-first week.
            val startDayLayout = getStartWeekIndex(dayofWeek, calendar1)

            val currentMonthDay = calendar1.getActualMaximum(Calendar.DAY_OF_MONTH)
            val selectTargetDay = dayLayout

            // The handler recomputes the cell number from its tag and compares it with the shown
            // day to find which month the tapped cell belongs to.
            dayLayout!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val tag: String = selectTargetDay!!.tag as String
                    // Drops the 9-character "dayLayout" prefix, leaving the cell number.
                    val tagId = tag.substring(9, tag.length)
                    // Day number this cell would have in the current month; leading cells give 0
                    // or less and trailing cells give more than the month's length.
                    val day = tagId.toInt() - (startDayLayout - 1)
                    val dayTextId = _monthCalendarView!!.findViewWithTag<View>("dayText$tagId") as TextView
                    // ctlScheduleList.showMonth() runs before _targetShowMonth is adjusted, here
                    // and for every cell below.
                    ctlScheduleList.showMonth()
                    // Equal numbers mean a current-month cell. Example with day 1 in cell 4 and a
                    // 31-day previous month: cell 2 computes -1 but shows 30, so the target goes
                    // back a month; in a 30-day month cell 35 computes 32 but shows 2, so it goes
                    // forward a month.
                    if (Integer.valueOf(dayTextId.text.toString()) == day) {
                        CtlScheduleList._targetShowMonth.set(Calendar.DATE, Integer.valueOf(dayTextId.text.toString()))
                    } else {
                        if (Integer.valueOf(dayTextId.text.toString()).toInt() > day) {
                            CtlScheduleList._targetShowMonth.add(Calendar.MONTH, -1)
                            CtlScheduleList._targetShowMonth.set(Calendar.DATE, Integer.valueOf(dayTextId.text.toString()))
                        } else if (Integer.valueOf(dayTextId.text.toString()).toInt() < day) {
                            CtlScheduleList._targetShowMonth.add(Calendar.MONTH, 1)
                            CtlScheduleList._targetShowMonth.set(Calendar.DATE, Integer.valueOf(dayTextId.text.toString()))
                        }
                    }
                    // Marks the date as tapped, which stops resetVariable from replacing the date
                    // strings with today while the current month is shown.
                    CtlScheduleList._calendarEvent = true
                    monthCalendarListener!!.onMonthDayClick(CtlScheduleList._targetShowMonth)
                }
            })
            dayText!!.visibility = View.VISIBLE
            if (i < startDayLayout) {
                // Example: with day 1 in cell 4 and a 31-day previous month, cells 1 to 3 show
                // 31-4+2 = 29, then 30 and 31.
                dayText!!.text = (prevMonthMax - startDayLayout + (i + 1)).toString()
                dayText!!.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray))
                dayLayout!!.setBackgroundResource(android.R.color.transparent)
                ctlScheduleList.showMonth()
                // Leading cells move the target back one month before the day is set, so dayList
                // receives a previous-month date.
                CtlScheduleList._targetShowMonth.add(Calendar.MONTH, -1)
                CtlScheduleList._targetShowMonth.set(Calendar.DATE, Integer.valueOf(dayText!!.text.toString()))
                setMonthData(CtlScheduleList._targetShowMonth, monthSetSchedule!!.tag.toString())
                // The last argument picks the color rule: 1 for current-month cells, 0 and 2 for
                // faded adjacent-month cells.
                setDateTextColor(CtlScheduleList._targetShowMonth, dayText!!, 0)
            } else if (i - (startDayLayout - 1) <= currentMonthDay) {
                val currentDay = i - (startDayLayout - 1)
                dayText!!.text = currentDay.toString()
                dayLayout!!.setBackgroundResource(android.R.color.transparent)
                ctlScheduleList.showMonth()
                CtlScheduleList._targetShowMonth.set(Calendar.DATE, Integer.valueOf(dayText!!.text.toString()))
                // Today's cell gets a framed background; the dates are compared as ConvertManager
                // strings.
                if (ConvertManager.CalendarToStringDate(CtlScheduleList._targetShowMonth) == ConvertManager.CalendarToStringDate(Calendar.getInstance())) {
                    dayLayout!!.setBackgroundResource(R.drawable.frame_stroke)
                }
                setMonthData(CtlScheduleList._targetShowMonth, monthSetSchedule!!.tag.toString())
                setDateTextColor(CtlScheduleList._targetShowMonth, dayText!!, 1)
            } else {
                // Trailing cells count up from 1; a 28-day month starting in cell 1 leaves 14 of
                // them, the same reach as the queries' 14-day margin.
                dayText!!.text = nextMonthDay.toString()
                nextMonthDay++
                dayText!!.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray))
                dayLayout!!.setBackgroundResource(android.R.color.transparent)
                ctlScheduleList.showMonth()
                CtlScheduleList._targetShowMonth.add(Calendar.MONTH, 1)
                CtlScheduleList._targetShowMonth.set(Calendar.DATE, Integer.valueOf(dayText!!.text.toString()))
                setMonthData(CtlScheduleList._targetShowMonth, monthSetSchedule!!.tag.toString())
                setDateTextColor(CtlScheduleList._targetShowMonth, dayText!!, 2)
                ctlScheduleList.showMonth()
            }
        }
    }

    /**
     * Opens a cursor over the personal entries of CtlScheduleList._scheduleTargetId around the
     * month of _calendarYyyymmdd, or returns null if the query throws; the caller closes it.
     */
    fun scheduleMonthList(): Cursor? {
        var c: Cursor? = null
        val target = CtlScheduleList._scheduleTargetId
        val startTime = CtlScheduleList._calendarYyyymmdd
        // The array must hold four values, one for each ? placeholder, in the order they appear.
        val argument = CtlScheduleBase.getScheduleSelectMonthArgument(target, startTime!!)
        try {
            val sb = StringBuilder()

            //SQLの組み立て
            sb.append(" SELECT ")
                .append("    rgId AS _id ")
                .append("   ,scheduleID ")
                .append("   ,scheduleSkewerID ")
                .append("   ,stampTime ")
                .append("   ,startTime ")
                .append("   ,endTime ")
                .append("   ,allDay ")
                .append("   ,dayAfterDay ")
                .append("   ,title ")
                .append("   ,organizerID ")
                .append("   ,agreement ")
                .append("   ,scheduleColorID ")
                .append("   ,participants ") //出席者チェック
                .append(" FROM scheduleParsonal ")
                .append("  WHERE rgId = ? ")
                .append("    AND ((stampTime > datetime(?, 'start of month', '-1 seconds', '-14 days') AND stampTime < datetime(?, 'start of month', '+1 months', '+14 days')) ") //単日スケジュール
                .append("    OR (dayAfterDay = '1' AND endTime > datetime(?, 'start of month', '-14 days'))) ") //複数日スケジュール
                .append("   AND deleted = '0' ")
                .append(" ORDER BY startTime, scheduleID ")
                .append(" ; ")
            // Single-day rows count when stampTime lies between 14 days before the month's first
            // day and 14 days after the next month's first day, which covers the up to 6 leading
            // and 14 trailing cells; multi-day rows (dayAfterDay '1') count whenever they end
            // after 14 days before the month.
            c = ras_db!!.readableDatabase.rawQuery(sb.toString(), argument)
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生 getScheduleList() ##### e=$e")
        }
        // A null result makes setMonthScheduleList place nothing.
        return c
    }

    /**
     * Same as scheduleMonthList but for facilitySchedule rows of one facility, keyed by comId.
     */
    fun facilityScheduleMonthList(): Cursor? {
        var c: Cursor? = null
        val target = CtlScheduleList._scheduleTargetId
        val startTime = CtlScheduleList._calendarYyyymmdd
        // Five values are needed here, one for each ? placeholder in order.
        val argument = CtlScheduleBase.getFacilitySelectMonthArgument(target, startTime!!)
        try {
            val sb = StringBuilder()

            //SQLの組み立て
            sb.append("SELECT ")
                .append("    comId AS _id ")
                .append("   ,scheduleID ")
                .append("   ,scheduleSkewerID ")
                .append("   ,stampTime ")
                .append("   ,startTime ")
                .append("   ,endTime ")
                .append("   ,allDay ")
                .append("   ,dayAfterDay ")
                .append("   ,title ")
                .append("   ,organizerID ")
                .append("   ,agreement ")
                .append("   ,scheduleColorID ")
                .append("   ,participants ")
                .append("   ,scheduleFacilityId ")
                .append(" FROM facilitySchedule ")
                .append("  WHERE comId = ? ")
                .append("          AND scheduleFacilityId = ? ") //施設ID
                .append("   AND deleted = '0' ")
                .append("   AND ((stampTime > datetime(?, 'start of month', '-1 seconds', '-14 days') AND stampTime < datetime(?, 'start of month', '+1 months', '+14 days')) ")
                .append("   OR (dayAfterDay = '1' AND endTime > datetime(?, 'start of month', '-14 days'))) ") //複数日スケジュール
                .append("   AND deleted = '0' ")
                .append(" ORDER BY startTime, scheduleID ")
                .append(" ; ")
            // The date window matches the personal query, so adjacent-month cells get facility
            // entries too.
            c = ras_db!!.readableDatabase.rawQuery(sb.toString(), argument)
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生 getScheduleList() ##### e=$e")
        }
        return c
    }

    /**
     * スケジュールをリストに流す
     */
    fun setMonthScheduleList() {
        // Nothing to place until updateView has filled dayList; resetVariable empties it after
        // each placement.
        if (dayList!!.size == 0) return
        // The query anchor is the shown month's calendar, so both queries look around that month.
        CtlScheduleList._calendarYyyymmdd = ConvertManager.CalendarToStringDate(CtlScheduleList._targetShowMonth)
        var c: Cursor? = null
        // _targetType "rgId" selects personal entries; any other value selects the facility table.
        if (CtlScheduleList._targetType == "rgId") {
            c = scheduleMonthList()
        } else {
            c = facilityScheduleMonthList()
        }
        viewEnd = false
        // topH is the first entry's offset in a cell; each entry already stacked there adds 20
        // through countHeight.
        var topH = 20f
        var localLayoutH = topH
        if (c == null) return
        var befDate = ""
        // befDate holds the previous row's start date; when a row starts on another date, viewEnd
        // and the offset are reset.
        while (c.moveToNext()) {
            //スケジュール情報仮セット
            val startTime = c.getString(c.getColumnIndex("startTime"))
            val calSTime = timeManager.stringToCalendar(startTime)
            val startDate = ConvertManager.CalendarToStringDate(calSTime)
            val endTime = c.getString(c.getColumnIndex("endTime"))
            val calETime = timeManager.stringToCalendar(endTime)
            val stringEndTime = c.getString(c.getColumnIndex("dayAfterDay"))
            val title = c.getString(c.getColumnIndex("title"))
            val colorNo = c.getString(c.getColumnIndex("scheduleColorID"))
            val agreement = c.getString(c.getColumnIndex("agreement"))
            val participants = c.getString(c.getColumnIndex("participants"))
            // Month number 1-12 of the shown month, compared with each cell's month to fade
            // adjacent-month entries.
            val targetMonth = CtlScheduleList._targetShowMonth.get(Calendar.MONTH) + 1
            // Set once the row is placed, so each row is placed at most once, by the first cell
            // that matches.
            var layoutPointSet = false
            if (startDate != befDate) {
                /*スケジュールをセットした日付をクリアする*/
                viewEnd = false
                localLayoutH = topH
            }
            //スケジュールを各日付を参照して当たるかどうか
            for (i in dayList!!.indices) {
                val calStartDay = timeManager.stringToCalendar(dayList!![i])
                val calEndDay = timeManager.stringToCalendar(dayList!![i])
                calEndDay.add(Calendar.DATE, 1)
                var startCompar = 0
                var endCompar = 0
                //開始日時が対象日の範囲内(対象日以上かつ翌日未満)にある複数日スケジュールかどうか
                var startDay = false
                // startDay: a multi-day row whose start lies on this cell's date, at or after its
                // start and before the next day.
                startCompar = calSTime.compareTo(calStartDay)
                endCompar = calSTime.compareTo(calEndDay)
                if (startDate == dayList!![i] && stringEndTime == "1" && startCompar >= 0 && endCompar < 0) {
                    startDay = true
                } else {
                    startDay = false
                }
                //終了日時が対象日の範囲内にある複数日スケジュールかどうか
                var endDay = false
                // endDay: a multi-day row that starts on another date but ends within this cell's
                // day.
                endCompar = calETime.compareTo(calStartDay)
                startCompar = calETime.compareTo(calEndDay)
                if (startDate != dayList!![i] && stringEndTime == "1" && endCompar >= 0 && startCompar < 0) {
                    endDay = true
                } else {
                    endDay = false
                }
                //開始日がリストの0日目より前、かつ終了日がリストの最終日より後、つまりリスト全体にまたがる
                var pastDay = false
                // pastDay: a multi-day row starting before the first cell's date and ending after
                // the last cell's date, so it spans the whole grid.
                startCompar = calSTime.compareTo(timeManager.stringToCalendar(dayList!![0]))
                endCompar = calETime.compareTo(timeManager.stringToCalendar(dayList!![dayList!!.size - 1]))
                if (startDate != dayList!![i] && stringEndTime == "1" && startCompar < 0 && endCompar > 0) {
                    pastDay = true
                } else {
                    pastDay = false
                }
                //スケジュール情報をレイアウトへ追加
                if (!layoutPointSet && (startDate == dayList!![i] || startDay)) {
                    if (stringEndTime == "1") {
                        //スケジュールの繰り返し
                        val sDate = TimeManager.parseCalToDate(calSTime)
                        val eDate = TimeManager.parseCalToDate(calETime)
                        // k runs from 0 through span, so span 2 draws the row on cells i, i+1 and
                        // i+2.
                        val span = TimeManager.differenceDays(eDate!!, sDate!!).toInt() //何回スケジュールを追加するか
                        if (span >= 0) {
                            var k = 0
                            while (k <= span) {
                                viewEnd = false
                                // Cells past the 42nd are dropped and the loop stops at the grid's
                                // end.
                                if (i + k < 42) {
                                    val layoutPoint = layoutList!![i]
                                    val rep = layoutPoint.replace("monthSetSchedule".toRegex(), "")
                                    // The target container number is cell i's tag number plus k.
                                    val nextLayoutPoint = Integer.parseInt(rep) + k
                                    val targetLayoutString = "monthSetSchedule" + nextLayoutPoint
                                    monthSetSchedule = _monthCalendarView!!.findViewWithTag<View>(targetLayoutString) as ViewGroup
                                    //表示させるスケジュールが有る日付
                                    val monthDay = dayList!![i + k]
                                    // The characters at index 5 and 6 of the date string are
                                    // parsed as the month number.
                                    val setDay = monthDay.substring(5, 7)
                                    val setMonth = Integer.parseInt(setDay) //日付から月だけを取得
                                    // A cell that already holds entries puts the next one below
                                    // them: with two entries stored as "40.0", the new one gets
                                    // offset 60.
                                    if (dayStraddleList.containsKey(targetLayoutString)) {
                                        val countUp = dayStraddleList[targetLayoutString]!!
                                        localLayoutH = countUp.toFloat() + topH
                                    } else {
                                        localLayoutH = topH
                                    }
                                    addView(
                                        localLayoutH,
                                        title,
                                        agreement,
                                        colorNo,
                                        participants,
                                        setMonth,
                                        targetMonth,
                                        viewEnd
                                    )
                                    // Records the entry in this cell so later rows stack below it,
                                    // or sets viewEnd once the offset reaches layoutSizeH.
                                    countHeight(localLayoutH, targetLayoutString)
                                } else {
                                    localLayoutH = topH
                                    break
                                }
                                if (k == span) {
                                    //スケジュールの繰り返しがこれ以上ない
                                    break
                                }
                                k++
                            }

                        }
                    } else {
                        //スケジュールの繰り返しはありません
                        val targetLayoutString = layoutList!![i]
                        // Single-day rows go only into cell i.
                        monthSetSchedule = _monthCalendarView!!.findViewWithTag<View>(targetLayoutString) as ViewGroup
                        //表示させるスケジュールが有る日付
                        val monthDay = dayList!![i]
                        //日付から月だけを取得
                        val setDay = monthDay.substring(5, 7)
                        val setMonth = Integer.parseInt(setDay)
                        // スケジュールが重複した時の距離を空ける
                        val currentLayoutString = layoutList!![i]
                        // Without a stored offset the current localLayoutH is kept, which is topH
                        // after a start-date change.
                        if (dayStraddleList.containsKey(currentLayoutString)) {
                            val countUp = dayStraddleList[currentLayoutString]!!
                            localLayoutH = topH + countUp.toFloat()
                        }
                        addView(localLayoutH, title, agreement, colorNo, participants, setMonth, targetMonth, viewEnd)
                        countHeight(localLayoutH, currentLayoutString)
                    }
                    layoutPointSet = true
                } else if (!layoutPointSet && endDay) {
                    // A multi-day row that began before the grid and ends on cell i is drawn on
                    // every cell from the first through cell i.
                    val endLayoutPoint = i
                    var k = 0
                    while (k <= endLayoutPoint) {
                        viewEnd = false
                        val descentStrring = layoutList!![k]
                        monthSetSchedule = _monthCalendarView!!.findViewWithTag<View>(descentStrring) as ViewGroup
                        //表示させるスケジュールが有る日付
                        val monthDay = dayList!![k]
                        //日付から月だけを取得
                        val setDay = monthDay.substring(5, 7)
                        val setMonth = Integer.parseInt(setDay)
                        val currentHeight = layoutList!![k]
                        if (dayStraddleList.containsKey(currentHeight)) {
                            val countUp = dayStraddleList[currentHeight]!!
                            localLayoutH = topH + countUp.toFloat()
                        } else {
                            localLayoutH = topH
                        }
                        addView(localLayoutH, title, agreement, colorNo, participants, setMonth, targetMonth, viewEnd)
                        countHeight(localLayoutH, currentHeight)
                        if (k == endLayoutPoint) {
                            break
                        }
                        k++
                    }
                    layoutPointSet = true
                } else if (!layoutPointSet && pastDay) {
                    // A row spanning the whole grid is drawn on every cell in dayList.
                    var k = 0
                    while (k < dayList!!.size) {
                        viewEnd = false
                        val descentStrring = layoutList!![k]
                        monthSetSchedule = _monthCalendarView!!.findViewWithTag<View>(descentStrring) as ViewGroup
                        //表示させるスケジュールが有る日付
                        val monthDay = dayList!![k]
                        //日付から月だけを取得
                        val setDay = monthDay.substring(5, 7)
                        val setMonth = Integer.parseInt(setDay)
                        val currentHeight = layoutList!![k]
                        if (dayStraddleList.containsKey(currentHeight)) {
                            val countUp = dayStraddleList[currentHeight]!!
                            localLayoutH = topH + countUp.toFloat()
                        } else {
                            localLayoutH = topH
                        }
                        addView(localLayoutH, title, agreement, colorNo, participants, setMonth, targetMonth, viewEnd)
                        countHeight(localLayoutH, currentHeight)
                        k++
                    }
                    layoutPointSet = true
                }
                // Stops the scan once the row is placed.
                if (layoutPointSet) {    //スケジュールをセットしたら次のレコードへ
                    break
                }
            }
            befDate = startDate
        }
        c.close()
    }

    /**
     * Adds one entry to monthSetSchedule: a text label when viewH is below both layoutSizeH and
     * 120 and layoutSizeH exceeds 20, otherwise a 'more' icon unless setViewEnd is true. startDate
     * receives the cell's month and calendarDate the shown month; when they differ the entry is
     * faded.
     */
    fun addView(
        viewH: Float,
        title: String?,
        agreement: String,
        scheduleColorID: String,
        participants: String,
        startDate: Int,
        calendarDate: Int,
        setViewEnd: Boolean?
    ) {
        //出席者チェック
        var attendanceCheck = false
        // participants is a comma-separated id list; the entry counts as attended when one id
        // equals LoginInfo.RgId exactly.
        val ary = participants.split(",".toRegex()).toTypedArray()
        for (i in ary.indices) {
            if (ary[i] == LoginInfo.RgId) {
                attendanceCheck = true
                break
            } else {
                attendanceCheck = false
            }
        }
        // Example: with layoutSizeH 90, entries at offsets 20, 40, 60 and 80 get labels and the
        // next at 100 falls through to the 'more' branch.
        if (viewH < layoutSizeH && viewH < 120 && 20 < layoutSizeH) {
            val scheduleText = TextView(_monthCalendarView!!.context)
            // The title is blanked when the viewed company id differs from the signed-in one and
            // the user is not a participant; the colored bar still shows.
            if (CtlScheduleList._scheduleComId != LoginInfo.ComId && !attendanceCheck) {
                scheduleText.text = ""
            } else {
                scheduleText.text = title
            }
            scheduleText.isSingleLine = true
            // Cells lower than 60 dip get 10sp text, others 12sp.
            if (layoutSizeH < 60)
                scheduleText.textSize = 10f
            else
                scheduleText.textSize = 12f
            //承認状態によって文字色を変える
            if (agreement == "0") {
                    // agreement "0" draws red, "1" blue, any other value the general text color.
                    scheduleText.setTextColor(ContextCompat.getColor(mContext, R.color.text_red)) //赤
            } else if (agreement == "1") {
                    scheduleText.setTextColor(ContextCompat.getColor(mContext, R.color.text_blue)) //青
            } else
                    scheduleText.setTextColor(ContextCompat.getColor(mContext, R.color.text_general))
            //スケジュールの背景色設定
            var defalutColor: String? = ScheduleColorManager.backColor["001"]
            // An empty color id falls back to the "001" background.
            if (scheduleColorID == "") {
                scheduleText.setBackgroundColor(Color.parseColor(defalutColor))
            } else {
                defalutColor = ScheduleColorManager.backColor[scheduleColorID]
                scheduleText.setBackgroundColor(Color.parseColor(defalutColor))
            }
            if (calendarDate != startDate) {
                scheduleText.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray))
                // Adjacent-month entries: inserting C8 after '#' turns a #RRGGBB color into
                // #AARRGGBB with alpha 0xC8 (200 of 255), which needs a 7-character #RRGGBB value.
                scheduleText.setBackgroundColor(Color.parseColor(defalutColor!!.substring(0, 1) + "C8" + defalutColor.substring(1, 7)))
                if (agreement == "0") {
                        scheduleText.setTextColor(ContextCompat.getColor(mContext, R.color.transparent_text_red))
                } else if (agreement == "1") {
                        scheduleText.setTextColor(ContextCompat.getColor(mContext, R.color.transparent_text_blue))
                }else{
                        scheduleText.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray))
                }
            }
            // A 4-pixel white view under each label separates stacked entries.
            val line = View(_monthCalendarView!!.context)
            line.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white))
            monthSetSchedule!!.addView(scheduleText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            monthSetSchedule!!.addView(line, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 4))
        } else if (!setViewEnd!!) {
            //スケジュールがこれ以上設定できない件数、あるいはカレンダーの枠をこえた場合
            val end = ImageView(_monthCalendarView!!.context)
            end.setImageResource(R.drawable.ic_more_horiz_black_24dp)
            end.scaleType = ImageView.ScaleType.FIT_START
            if (calendarDate == startDate) {
                end.setColorFilter(ContextCompat.getColor(mContext, R.color.iconDarkGray))
            } else{
                end.setColorFilter(ContextCompat.getColor(mContext, R.color.disabled))
            }
            end.setBackgroundColor(Color.TRANSPARENT)
            monthSetSchedule!!.addView(end, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * カレンダーの高さを動的に配置する
     * @param viewCountH
     * @param targetLayoutString
     */
    private fun countHeight(viewCountH: Float, targetLayoutString: String) {
        // Counts one more entry for the cell and stores its next offset as 20 times the count: the
        // first call stores 20, the second 40, the third 60. Once viewCountH reaches layoutSizeH
        // nothing is counted and viewEnd is set.
        if (viewCountH < layoutSizeH) {
            var viewTopH = viewCountH
            viewTopH = viewTopH + 20
            val countUpValueString = countDayStraddle!![targetLayoutString]
            var countUpValue = 0
            // A missing or empty count is read as 0.
            if (countUpValueString != null && countUpValueString != "") {
                countUpValue = Integer.parseInt(countUpValueString)
            }
            // For the first entry the count is stored as 1 but countUpValue stays 0, so the 20
            // fallback below gives the offset.
            if (countUpValue == 0) {
                countDayStraddle.put(targetLayoutString, (countUpValue + 1).toString())
            } else {
                //重複回数+1
                countUpValue++
                countDayStraddle.put(targetLayoutString, (countUpValue).toString())
            }
            //0の時は重複無し
            var rangeMultiple = 0
            //重複時のスケジュールの距離
            if (countUpValue != 0) {
                rangeMultiple = 20 * countUpValue
            } else rangeMultiple = 20
            viewTopH = rangeMultiple.toFloat()
            dayStraddleList.put(targetLayoutString, viewTopH.toString())
        } else {
            viewEnd = true
        }
    }

    /**
     * 月ごとのスケジュールデータを
     * カレンダーリストに設定する
     * @param cal
     * @param targetLayout
     */
    private fun setMonthData(cal: Calendar, targetLayout: String) {
        // Appends in step with layoutList, so index i in both lists is the same cell; both must be
        // cleared together, as resetVariable does.
        val calString = ConvertManager.CalendarToStringDate(cal)
        dayList!!.add(calString)
        layoutList!!.add(targetLayout)
    }

    /**
     * 土日の色のセットをする
     * @param calendar
     */
    private fun setSunSatTextColor(calendar: Calendar, txv: TextView) {
        //日本語圏のみ土曜日が青く
        val locale = Locale.getDefault()
        // Only a Japanese locale colors Saturdays and listed holidays; other locales color Sundays
        // only.
        val language = locale.language
        if (language == "ja") {
            // 1 and 7 are Calendar.SUNDAY and Calendar.SATURDAY.
            if (calendar.get(Calendar.DAY_OF_WEEK) == 1) {
                txv.setTextColor(ContextCompat.getColor(mContext, R.color.roboto_calendar_sunday_font))
            } else if (calendar.get(Calendar.DAY_OF_WEEK) == 7) {
                txv.setTextColor(ContextCompat.getColor(mContext, R.color.roboto_calendar_selected_day_font))
            }
            val calendarStringFormat = ConvertManager.CalendarToString(calendar, "yyyy-MM-dd")
            // CtlScheduleList.hl is checked with a yyyy-MM-dd string, and a match overrides the
            // weekday color.
            if (CtlScheduleList.hl.contains(calendarStringFormat)) {
                txv.setTextColor(ContextCompat.getColor(mContext, R.color.roboto_calendar_sunday_font))
            }
        } else {
            if (calendar.get(Calendar.DAY_OF_WEEK) == 1) {
                txv.setTextColor(ContextCompat.getColor(mContext, R.color.roboto_calendar_sunday_font))
            }
        }
    }

    /**
     * weekColor 1 applies the current-month colors; any other value applies the faded red and blue
     * variants under the same locale and holiday rules.
     */
    private fun setDateTextColor(calendar: Calendar, txv: TextView, weekColor: Int) {
        //当月は土日の色、前後の月は薄い色をセットする
        if (weekColor == 1) {
            setSunSatTextColor(calendar, txv)
        } else {
            val locale = Locale.getDefault()
            val language = locale.language
            val calendarStringFormat = ConvertManager.CalendarToString(calendar, "yyyy-MM-dd")
            if (language == "ja") {
                if (calendar.get(Calendar.DAY_OF_WEEK) == 1) {
                    txv.setTextColor(ContextCompat.getColor(mContext, R.color.transparent_text_red))
                } else if (calendar.get(Calendar.DAY_OF_WEEK) == 7) {
                    txv.setTextColor(ContextCompat.getColor(mContext, R.color.transparent_text_blue))
                }

                if (CtlScheduleList.hl.contains(calendarStringFormat)) {
                    txv.setTextColor(ContextCompat.getColor(mContext, R.color.transparent_text_red))
                }
            } else {
                if (calendar.get(Calendar.DAY_OF_WEEK) == 1) {
                    txv.setTextColor(ContextCompat.getColor(mContext, R.color.transparent_text_red))
                }
            }
        }
    }

    /**
     * Maps a Calendar weekday (1 = Sunday to 7 = Saturday) to a grid column. For a Sunday-first
     * week it is unchanged; otherwise Sunday moves to column 7 and the rest shift left, so Monday
     * 2 becomes 1 and Saturday 7 becomes 6.
     */
    private fun getStartWeekIndex(weekIndex: Int, currentMonthCalendar: Calendar?): Int {
        if (CtlScheduleList.targetStartWeek != Calendar.SUNDAY) {
            if (weekIndex == Calendar.SUNDAY) {
                return Calendar.SATURDAY
            } else {
                return weekIndex - 1
            }
        } else {
            return weekIndex
        }
    }

    /**
     * Rebuilds the grid after the keyboard closes, re-measures the cell height and places the
     * entries again.
     */
    private fun resetLayoutH() {
        // && binds tighter than ||, so the rebuild also runs whenever layoutSizeH is still 0,
        // whatever the other flags.
        if (!CtlScheduleList._firstShowView && CtlScheduleList._sizeCheck
            && !keyBoard || layoutSizeH == 0f
        ) {
            for (i in 1..42) {
                monthSetSchedule = _monthCalendarView!!.findViewWithTag<View>("monthSetSchedule" + i) as ViewGroup
                monthSetSchedule!!.removeAllViews()
            }
            // updateView refills dayList, which setMonthScheduleList needs; the height is read
            // after it.
            updateView()
            layoutSizeH = ConvertManager.convertPixelToDip(mContext, textViewList!!.height).toFloat()
            setMonthScheduleList()
            resetVariable()
            // Stops later layout passes from overwriting the height measured here.
            CtlScheduleList._resizeCheck = true
        }
    }

    /**
     * Realigns the shared date strings after placement and empties the four shared collections.
     * For a month other than the current one the target moves to its 1st and both strings take
     * that date; for the current month they take today unless a day tap set _calendarEvent.
     */
    fun resetVariable() {
        if (!TimeManager.isSameMonth(Calendar.getInstance(), CtlScheduleList._targetShowMonth)) {
            CtlScheduleList._targetShowMonth.set(Calendar.DATE, 1)
            CtlScheduleList._calendarYyyymmdd = ConvertManager.CalendarToStringDate(CtlScheduleList._targetShowMonth)
            CtlScheduleList._scheduleDayYyyymmdd = ConvertManager.CalendarToStringDate(CtlScheduleList._targetShowMonth)
        } else if (!CtlScheduleList._calendarEvent) {
            val today = ConvertManager.CalendarToStringDate(Calendar.getInstance())
            CtlScheduleList._calendarYyyymmdd = today
            CtlScheduleList._scheduleDayYyyymmdd = today
        }
        // After this, setMonthScheduleList returns early until updateView rebuilds the lists.
        dayList.clear()
        layoutList.clear()
        dayStraddleList.clear()
        countDayStraddle.clear()
    }

    /**
     * Returns the shared Calendar object itself, not a copy.
     */
    fun getCalendar(): Calendar? {
        return currentMonthCalendar
    }

    /**
     * Redraws the grid for calendar at once, so it must be non-null; entries are placed later, by
     * the layout callback or by resetLayoutH.
     */
    fun setCalendar(calendar: Calendar?) {
        currentMonthCalendar = calendar
        updateView()
    }

    /**
     * Monthカレンダーとやりとりするリスナー
     */
    interface MonthCalendarListener {
        /**
         * Receives the tapped cell's date, already moved to the adjacent month for faded cells.
         */
        fun onMonthDayClick(daySelectedCalendar: Calendar)

        /**
         * Called after the right arrow has moved currentMonthCalendar to the 1st of the next
         * month.
         */
        fun onMonthRightButton()

        /**
         * Called after the left arrow has moved currentMonthCalendar to the 1st of the previous
         * month.
         */
        fun onMonthLeftButton()
    }

    fun setMonthCalendarListener(monthCalendarListener: MonthCalendarListener?) {
        this.monthCalendarListener = monthCalendarListener
    }

}
