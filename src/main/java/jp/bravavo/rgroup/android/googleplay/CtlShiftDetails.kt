/*
 * Shows one member's stored shift for one day, read from the local shiftMonth table, and offers a
 * header menu to open the shift create screen or to delete the shift. onCreate runs setIntent,
 * findViews, setVariables and showViewData in that order. The views are found and blanked, the
 * member, organisation and date are taken from the ExtraKeyParams string array, and then the first
 * matching row fills the views. Deleting sends a delete call and a month reload query to the
 * server in one request on an IO coroutine. The local rows are replaced from the reply, and the
 * coroutine then returns to the main thread to refresh, report and close the screen.
 */
package jp.bravavo.rgroup.android.googleplay

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListPopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * シフト詳細画面を実装したアクティビティです。
 */
class CtlShiftDetails : CtlActivityBase(), ControllerInterface {

    /**
     * Used only to turn the built year/month/day text into a Calendar; the weekday lookup goes
     * through the TimeManager type itself.
     */
    private val timeManager = TimeManager()

    /**
     * Member and organisation ids taken from ExtraKeyParams positions 0 and 1; they key the local
     * query and are passed on to the create and delete paths.
     */
    private var _rgId: String? = null
    private var _comId: String? = null
    /**
     * Year, month and day strings from positions 2, 3 and 4, used exactly as given; any zero
     * padding comes from the caller, and they must match the shiftMonth text columns for the query
     * to find a row.
     */
    private var _txt_year: String? = null
    private var _txt_month: String? = null
    private var _txt_day: String? = null
    /**
     * Weekday text, set in setCursorToView only when a row is found.
     */
    private var _txt_week: String? = null
    /**
     * Year, month and day joined with hyphens in setVariables; sent as the date to the delete
     * procedure and handed to the create screen as the third value.
     */
    private var _hyphenYyyyMmDd: String? = null
    /**
     * Stays null until setCursorToView reads a row. The menu compares it with an empty string, so
     * null (no row read) and any non-empty id both lead to the two-item menu.
     */
    private var shiftPattern_id: String? = null

    /**
     * Header views; txt_create is always hidden on this screen and img_header_menu opens the popup
     * menu.
     */
    private lateinit var txt_header_title: TextView
    private lateinit var txt_create: TextView
    private lateinit var img_header_menu: ImageView

    // 共通
    private lateinit var txt_date: TextView
    /**
     * Label views whose text is fixed from string resources in findViews.
     */
    private lateinit var txt_shift_id: TextView
    private lateinit var txt_shiftName: TextView
    private lateinit var txt_shift_color: TextView
    private lateinit var txt_date_switch_time: TextView
    private lateinit var txt_regular_time: TextView
    private lateinit var txt_break_1: TextView
    private lateinit var txt_break_2: TextView

    // 変数
    private lateinit var txt_target_shift_date: TextView
    /**
     * Value views, blanked in findViews and filled from the first row in setCursorToView. Each
     * _char view beside a time shows a label chosen from that time's SelectDay code.
     */
    private lateinit var txt_shift_pattern: TextView
    private lateinit var txt_shift_Name: TextView
    private lateinit var img_shift_color: ImageView
    private lateinit var txt_date_switch_time_setting: TextView
    private lateinit var txt_date_switch_time_char: TextView
    private lateinit var txt_start_regular_time: TextView
    private lateinit var txt_start_regular_time_char: TextView
    private lateinit var txt_end_regular_time: TextView
    private lateinit var txt_end_regular_time_char: TextView
    private lateinit var txt_break_1_start_time: TextView
    private lateinit var txt_break_1_start_time_char: TextView
    private lateinit var txt_break_1_end_time: TextView
    private lateinit var txt_break_1_end_time_char: TextView
    private lateinit var txt_break_2_start_time: TextView
    private lateinit var txt_break_2_start_time_char: TextView
    private lateinit var txt_break_2_end_time: TextView
    private lateinit var txt_break_2_end_time_char: TextView

    /**
     * Separators between a start and an end time. They are looked up only in the branch where the
     * matching start time is empty, so they stay unassigned otherwise and must not be read
     * elsewhere without a findViewById first.
     */
    private lateinit var txt_between_timeRegular: TextView
    private lateinit var txt_between_timeBreak1: TextView
    private lateinit var txt_between_timeBreak2: TextView

    /**
     * Built once in setIntent; moveShiftCreate adds its extras and a flag before starting it.
     */
    private lateinit var iShiftCreate: Intent

    /**
     * クラスを生成
     *
     * @param savedInstanceState bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout must be set before findViews, since every findViewById here resolves against
        // it.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shift_details)

        // CTLNAME is the log tag used by shiftDetails; _activity is the context the popups,
        // dialogs and toasts are built with.
        CTLNAME = "CtlShiftDetails"
        _activity = this@CtlShiftDetails

        // Order matters: findViews makes the menu visible, setVariables may then hide it, and
        // showViewData needs the ids and date from setVariables for its query.
        setIntent()
        findViews()
        setVariables()
        showViewData()
    }

    /**
     * 次画面のintent作成
     */
    override fun setIntent() {
        // Only the target class is set here; the extras and the forward-result flag are added when
        // the user picks create.
        iShiftCreate = Intent(_activity, CtlShiftCreate::class.java)
    }


    /**
     * layoutパーツを変数と結合
     */
    override fun findViews() {

        // Close-button handling comes from the base class.
        super.setClickListenerCloseButton()

        //ヘッダー
        //画面ヘッダー
        txt_header_title = findViewById(R.id.txt_header_title)
        txt_header_title.text = getString(R.string.s5303)
        //新規ボタン
        txt_create = findViewById(R.id.txt_create)
        // The new button in the shared header is not used on this screen.
        txt_create.visibility = View.GONE
        //メニューボタン
        img_header_menu = findViewById(R.id.img_header_menu)
        // Made visible here unconditionally; setVariables, which runs after this, hides it again
        // when the user may not edit.
        img_header_menu.visibility = View.VISIBLE
        img_header_menu.setOnClickListener {

            // Checked at click time, so it reflects the row shown by the last showViewData. A
            // stored id of any non-empty text, or null when no row was read, gets create and
            // delete; an empty string gets create only.
            if (shiftPattern_id != "") {
                //シフト済の場合
                existShiftDetails()
            } else {
                //シフト未済の場合
                notExistShiftDetails()
            }
        }

        //固定
        txt_date = findViewById(R.id.txt_date)
        // Fixed labels in bold; only their text comes from resources.
        txt_date.text = getString(R.string.s5290)
        txt_date.typeface = Typeface.DEFAULT_BOLD
        txt_shift_id = findViewById(R.id.txt_shift_id)
        txt_shift_id.text = getString(R.string.s5297)
        txt_shift_id.typeface = Typeface.DEFAULT_BOLD
        txt_shiftName = findViewById(R.id.txt_shiftName)
        txt_shiftName.text = getString(R.string.s5295)
        txt_shiftName.typeface = Typeface.DEFAULT_BOLD
        txt_shift_color = findViewById(R.id.txt_shift_color)
        txt_shift_color.text = getString(R.string.s5298)
        txt_shift_color.typeface = Typeface.DEFAULT_BOLD
        txt_date_switch_time = findViewById(R.id.txt_date_switch_time)
        txt_date_switch_time.text = getString(R.string.s5294)
        txt_date_switch_time.typeface = Typeface.DEFAULT_BOLD
        txt_regular_time = findViewById(R.id.txt_regular_time)
        txt_regular_time.text = getString(R.string.s5299)
        txt_regular_time.typeface = Typeface.DEFAULT_BOLD
        txt_break_1 = findViewById(R.id.txt_break_1)
        txt_break_1.text = getString(R.string.s5300)
        txt_break_1.typeface = Typeface.DEFAULT_BOLD
        txt_break_2 = findViewById(R.id.txt_break_2)
        txt_break_2.text = getString(R.string.s5301)
        txt_break_2.typeface = Typeface.DEFAULT_BOLD
        //変数
        txt_target_shift_date = findViewById(R.id.txt_target_shift_date)
        // Value fields start blank, so a missing row leaves an empty screen rather than any text
        // set in the layout.
        txt_target_shift_date.text = ""
        txt_shift_pattern = findViewById(R.id.txt_shift_pattern)
        txt_shift_pattern.text = ""
        txt_shift_Name = findViewById(R.id.txt_shift_Name)
        txt_shift_Name.text = ""
        img_shift_color = findViewById(R.id.img_shift_color)
        txt_date_switch_time_setting = findViewById(R.id.txt_date_switch_time_setting)
        txt_date_switch_time_setting.text = ""
        txt_date_switch_time_char = findViewById(R.id.txt_date_switch_time_char)
        txt_date_switch_time_char.text = ""
        txt_start_regular_time = findViewById(R.id.txt_start_regular_time)
        txt_start_regular_time.text = ""
        txt_start_regular_time_char = findViewById(R.id.txt_start_regular_time_char)
        txt_start_regular_time_char.text = ""
        txt_end_regular_time = findViewById(R.id.txt_end_regular_time)
        txt_end_regular_time.text = ""
        txt_end_regular_time_char = findViewById(R.id.txt_end_regular_time_char)
        txt_end_regular_time_char.text = ""
        txt_break_1_start_time = findViewById(R.id.txt_break_1_start_time)
        txt_break_1_start_time.text = ""
        txt_break_1_start_time_char = findViewById(R.id.txt_break_1_start_time_char)
        txt_break_1_start_time_char.text = ""
        txt_break_1_end_time = findViewById(R.id.txt_break_1_end_time)
        txt_break_1_end_time.text = ""
        txt_break_1_end_time_char = findViewById(R.id.txt_break_1_end_time_char)
        txt_break_1_end_time_char.text = ""
        txt_break_2_start_time = findViewById(R.id.txt_break_2_start_time)
        txt_break_2_start_time.text = ""
        txt_break_2_start_time_char = findViewById(R.id.txt_break_2_start_time_char)
        txt_break_2_start_time_char.text = ""
        txt_break_2_end_time = findViewById(R.id.txt_break_2_end_time)
        txt_break_2_end_time.text = ""
        txt_break_2_end_time_char = findViewById(R.id.txt_break_2_end_time_char)
        txt_break_2_end_time_char.text = ""
    }

    /**
     * 前出面の変数を取得
     */
    override fun setVariables() {

        //ExtraKeyParamsから変数を取得
        val extarasValueStringArray = intent.getStringArrayExtra("ExtraKeyParams") !!
        // The array order is rgId, comId, year, month, day. The non-null assertion above throws
        // when the extra is absent, and an array shorter than five throws on indexing.
        _rgId = extarasValueStringArray[0]
        _comId = extarasValueStringArray[1]
        _txt_year = extarasValueStringArray[2]
        _txt_month = extarasValueStringArray[3]
        _txt_day = extarasValueStringArray[4]

        //編集権がない場合はメニューを非表示
        if (LoginInfo.RgId != _rgId || CtlShiftList._ShiftOpenClose != "open") {
            // Hidden with its space kept unless the logged-in user is the member shown and the
            // shift list's open/close state is the string "open".
            findViewById<ImageView>(R.id.img_header_menu).visibility = View.INVISIBLE
        }

        // For example year "YYYY", month "MM" and day "DD" become "YYYY-MM-DD"; the parts are not
        // padded or checked here.
        _hyphenYyyyMmDd = "$_txt_year-$_txt_month-$_txt_day"

        // Success toast created once here and shown by clearShift after a delete has been stored.
        toast = Toast.makeText(_activity, getString(R.string.s5037), Toast.LENGTH_LONG)
    }

    /**********
     * シフト詳細をDBから取得表示
     */
    @SuppressLint("SetTextI18n")
    fun showViewData(){

        // A fresh Ras_db is opened on each call, also when clearShift refreshes the screen; the
        // ras_db field is replaced, and clearShift later reuses it for its local write.
        ras_db = Ras_db(this)

        // cursor is null when the query threw; setCursorToView then changes nothing.
        cursor = shiftDetails()

        setCursorToView()

        // The helper is closed once the views are filled; the cursor itself stays in the cursor
        // field.
        ras_db!!.close()
    }

    /**
     * シフト明細画面用のシフトパターンデータをDBから取得
     * @param 特になし
     * @return　カーソルを返す
     */
    private fun shiftDetails(): Cursor? {

        // Stays null if rawQuery throws, which the caller treats as no data.
        var cursorShiftDetails: Cursor? = null
        // Bound in this order to the five placeholders: rgId, comId, txt_year, txt_month, txt_day.
        val selectionArgs = arrayOf(_rgId, _comId, _txt_year, _txt_month, _txt_day)

        try{
            // Only rows with deleted = '0' are returned. rgId is aliased to _id. Only the first
            // row is read by setCursorToView, so with several matching rows the rest are ignored.
            cursorShiftDetails = ras_db!!.readableDatabase.rawQuery(
                    "SELECT " +
                            "                        rgId as _id " +
                            "                      ,comId " +
                            "                      ,txt_year " +
                            "                      ,txt_month " +
                            "                      ,txt_day " +
                            "                      ,txt_week " +
                            "                      ,txt_shift_id " +
                            "                      ,shiftName " +
                            "                      ,shiftColor " +
                            "                      ,dayChangeTime " +
                            "                      ,dayChangeTimeSelectDay " +
                            "                      ,txt_start_time " +
                            "                      ,startTimeSelectDay " +
                            "                      ,txt_end_time " +
                            "                      ,endTimeSelectDay " +
                            "                      ,txt_breakTime1Start " +
                            "                      ,breakTime1StartSelectDay " +
                            "                      ,txt_breakTime1End " +
                            "                      ,breakTime1EndSelectDay " +
                            "                      ,txt_breakTime2Start " +
                            "                      ,breakTime2StartSelectDay " +
                            "                      ,txt_breakTime2End " +
                            "                      ,breakTime2EndSelectDay " +
                            "                   FROM shiftMonth " +
                            "                    WHERE rgId = ? " +
                            "                      AND comId = ? " +
                            "                      AND txt_year = ? " +
                            "                      AND txt_month = ? " +
                            "                      AND txt_day = ? " +
                            "                      AND deleted = '0' " +
                            "                   ORDER BY txt_day " +
                            "                        ; " +
                            "   ", selectionArgs)
        } catch (e: Exception){
            // The exception is logged and swallowed, so the screen still opens with blank fields.
            Log.e(CTLNAME,"##### DBのエクセプション発生（対象のシフト日を指定してシフト詳細のデータを取得する） ##### e=" +e)
        }

        return cursorShiftDetails
    }

    /**
     * DBのデータをビューに表示
     * @param 特になし
     * @return 特になし
     */
    @SuppressLint("SetTextI18n")
    private fun setCursorToView(){

        // Every field below is read from the first row only.
        if (cursor != null) {

            // If the cursor is empty, moveToFirst returns false and the views are left as they
            // are.
            if (!cursor!!.moveToFirst()) return

            //対象のシフト日付を変数に格納
            val _targetDate = "${_txt_year}年$_txt_month" + "月" + "$_txt_day" + "日"
            // The 年/月/日 text built above is parsed back into a Calendar so the weekday can be
            // looked up and shown in parentheses after the date.
            val calendar = timeManager.stringToCalendar(_targetDate)
            // The weekday text is resolved with the application context.
            _txt_week = TimeManager.getWeekFromCalendar(_activity!!.applicationContext, calendar)
            findViewById<TextView>(R.id.txt_target_shift_date).text = _targetDate + "(" + _txt_week + ")"

            //シフトパターンid
            shiftPattern_id = cursor!!.getString(cursor!!.getColumnIndex("txt_shift_id"))
            // The id is stored in the field before being shown, so the header menu choice follows
            // this row.
            if (shiftPattern_id != "") {
                txt_shift_pattern.text = shiftPattern_id
            } else {
                txt_shift_pattern.text = ""
            }

            //シフト名
            var shiftName = cursor!!.getString(cursor!!.getColumnIndex("shiftName"))
            // When the id equals the escaped character, the stored name is replaced by a fixed
            // string resource before the empty check below.
            if (shiftPattern_id == "\uff0d") {
                shiftName = getString(R.string.s5342)
            }
            if (shiftName != "") {
                txt_shift_Name.text = shiftName
            } else {
                txt_shift_Name.text = ""
            }

            //シフト色
            val shiftColor = cursor!!.getString(cursor!!.getColumnIndex("shiftColor"))
            if (shiftColor != "") {
                // The frame_blue drawable is cast to GradientDrawable so its fill can be set to
                // the stored color. Color.parseColor accepts text such as "#RRGGBB" or "#AARRGGBB"
                // and throws IllegalArgumentException for other text, which is not caught here.
                val xml = ResourcesCompat.getDrawable(resources, R.drawable.frame_blue, null) as GradientDrawable
                xml.setColor(Color.parseColor(shiftColor))
                img_shift_color.background = xml
            } else {
                // An empty color hides the swatch but keeps its space.
                img_shift_color.visibility = View.INVISIBLE
            }

            //日付変更時刻
            val dayChangeTime = cursor!!.getString(cursor!!.getColumnIndex("dayChangeTime"))
            if (dayChangeTime != "") {
                txt_date_switch_time_setting.text = dayChangeTime
            } else {
                txt_date_switch_time_setting.text = ""
            }
            //日付変更時刻の選択した日
            val dayChangeTimeSelectDay = cursor!!.getString(cursor!!.getColumnIndex("dayChangeTimeSelectDay"))
            // SelectDay codes: "-1" and "1" each show their own string resource, "0" clears the
            // label, and any other non-empty value leaves the label as blanked in findViews. The
            // same mapping is repeated for every time below.
            if (dayChangeTimeSelectDay != "") {
                when (dayChangeTimeSelectDay) {
                    "-1" -> {
                        txt_date_switch_time_char.text = getString(R.string.s5286)
                    }
                    "0" -> {
                        txt_date_switch_time_char.text = ""
                    }
                    "1" -> {
                        txt_date_switch_time_char.text = getString(R.string.s5288)
                    }
                }
            } else {
                txt_date_switch_time_char.text = ""
            }

            //勤務開始時刻
            val startTime = cursor!!.getString(cursor!!.getColumnIndex("txt_start_time"))
            // Only an empty start time hides the separator. An empty end time just leaves its own
            // field blank, so the regular range keeps its separator when only the end is missing.
            if (startTime != "") {
                txt_start_regular_time.text = startTime
            } else {
                txt_start_regular_time.text = ""
                txt_between_timeRegular = findViewById(R.id.txt_between_timeRegular)
                txt_between_timeRegular.visibility = View.INVISIBLE
            }

            //勤務開始時刻の選択した日
            val startTimeSelectDay = cursor!!.getString(cursor!!.getColumnIndex("startTimeSelectDay"))
            if (startTimeSelectDay != "") {
                when (startTimeSelectDay) {
                    "-1" -> {
                        txt_start_regular_time_char.text = getString(R.string.s5286)
                    }
                    "0" -> {
                        txt_start_regular_time_char.text = ""
                    }
                    "1" -> {
                        txt_start_regular_time_char.text = getString(R.string.s5288)
                    }
                }
            } else {
                txt_start_regular_time_char.text = ""
            }

            //勤務終了時刻
            val endTime = cursor!!.getString(cursor!!.getColumnIndex("txt_end_time"))
            // The end time has no effect on the separator; it only fills or blanks its own field.
            if (endTime != "") {
                txt_end_regular_time.text = endTime
            } else {
                txt_end_regular_time.text = ""
            }

            //勤務終了時刻の選択した日
            val endTimeSelectDay = cursor!!.getString(cursor!!.getColumnIndex("endTimeSelectDay"))
            if (endTimeSelectDay != "") {
                when (endTimeSelectDay) {
                    "-1" -> {
                        txt_end_regular_time_char.text = getString(R.string.s5286)
                    }
                    "0" -> {
                        txt_end_regular_time_char.text = ""
                    }
                    "1" -> {
                        txt_end_regular_time_char.text = getString(R.string.s5288)
                    }
                }
            } else {
                txt_end_regular_time_char.text = ""
            }

            //休憩1開始時刻
            val breakTime1Start = cursor!!.getString(cursor!!.getColumnIndex("txt_breakTime1Start"))
            // Same rule as the regular time: an empty break-1 start hides the break-1 separator,
            // and an empty break-1 end does not.
            if (breakTime1Start != "") {
                txt_break_1_start_time.text = breakTime1Start
            } else {
                txt_break_1_start_time.text = ""
                txt_between_timeBreak1 = findViewById(R.id.txt_between_timeBreak1)
                txt_between_timeBreak1.visibility = View.INVISIBLE
            }

            //休憩1開始時刻の選択した日
            val breakTime1StartSelectDay = cursor!!.getString(cursor!!.getColumnIndex("breakTime1StartSelectDay"))
            if (breakTime1StartSelectDay != "") {
                when (breakTime1StartSelectDay) {
                    "-1" -> {
                        txt_break_1_start_time_char.text = getString(R.string.s5286)
                    }
                    "0" -> {
                        txt_break_1_start_time_char.text = ""
                    }
                    "1" -> {
                        txt_break_1_start_time_char.text = getString(R.string.s5288)
                    }
                }
            } else {
                txt_break_1_start_time_char.text = ""
            }

            //休憩1終了時刻
            val breakTime1End = cursor!!.getString(cursor!!.getColumnIndex("txt_breakTime1End"))
            if (breakTime1End != "") {
                txt_break_1_end_time.text = breakTime1End
            } else {
                txt_break_1_end_time.text = ""
            }

            //休憩1終了時刻の選択した日
            val breakTime1EndSelectDay = cursor!!.getString(cursor!!.getColumnIndex("breakTime1EndSelectDay"))
            if (breakTime1EndSelectDay != "") {
                when (breakTime1EndSelectDay) {
                    "-1" -> {
                        txt_break_1_end_time_char.text = getString(R.string.s5286)
                    }
                    "0" -> {
                        txt_break_1_end_time_char.text = ""
                    }
                    "1" -> {
                        txt_break_1_end_time_char.text = getString(R.string.s5288)
                    }
                }
            } else {
                txt_break_1_end_time_char.text = ""
            }

            //休憩2開始時刻
            val breakTime2Start = cursor!!.getString(cursor!!.getColumnIndex("txt_breakTime2Start"))
            if (breakTime2Start != "") {
                // Break 2 follows the same pattern, and an empty start hides the break-2
                // separator.
                findViewById<TextView>(R.id.txt_break_2_start_time).text = breakTime2Start
            } else {
                txt_break_2_start_time.text = ""
                txt_between_timeBreak2 = findViewById(R.id.txt_between_timeBreak2)
                txt_between_timeBreak2.visibility = View.INVISIBLE
            }

            //休憩2開始時刻の選択した日
            val breakTime2StartSelectDay = cursor!!.getString(cursor!!.getColumnIndex("breakTime2StartSelectDay"))
            if (breakTime2StartSelectDay != "") {
                when (breakTime2StartSelectDay) {
                    "-1" -> {
                        txt_break_2_start_time_char.text = getString(R.string.s5286)
                    }
                    "0" -> {
                        txt_break_2_start_time_char.text = ""
                    }
                    "1" -> {
                        txt_break_2_start_time_char.text = getString(R.string.s5288)
                    }
                }
            } else {
                txt_break_2_start_time_char.text = ""
            }

            //休憩2終了時刻
            val breakTime2End = cursor!!.getString(cursor!!.getColumnIndex("txt_breakTime2End"))
            if (breakTime2End != "") {
                txt_break_2_end_time.text = breakTime2End
            } else {
                txt_break_2_end_time.text = ""
            }

            //休憩2終了時刻の選択した日
            val breakTime2EndSelectDay = cursor!!.getString(cursor!!.getColumnIndex("breakTime2EndSelectDay"))
            if (breakTime2EndSelectDay != "") {
                when (breakTime2EndSelectDay) {
                    "-1" -> {
                        txt_break_2_end_time_char.text = getString(R.string.s5286)
                    }
                    "0" -> {
                        txt_break_2_end_time_char.text = ""
                    }
                    "1" -> {
                        txt_break_2_end_time_char.text = getString(R.string.s5288)
                    }
                }
            } else {
                txt_break_2_end_time_char.text = ""
            }
        }
    }

    /**
     * シフト済の場合
     */
    private fun existShiftDetails() {

        // Position 0 is create and position 1 is delete; the click handler below depends on this
        // order.
        val itemList = arrayOf(getString(R.string.s5200), getString(R.string.s5036))
        val adapter = ArrayAdapter(_activity!!, R.layout.rg_list_item, itemList)

        val popupWindow = ListPopupWindow(_activity!!)
        // 200dp converted to pixels for the current screen density.
        popupWindow.width = ConvertManager.convertDipToPixel(this._activity!!, 200f)
        popupWindow.setAdapter(adapter)
        popupWindow.setOnItemClickListener { _, _, pos, _ ->
            when (pos) {
                0 -> {
                    //シフト作成
                    moveShiftCreate()
                }
                1 -> {
                    //シフト削除
                    deleteShift()
                }
            }
        }
        // Anchored to the menu icon so the list opens from the header button.
        popupWindow.anchorView = img_header_menu
        popupWindow.show()
    }

    /**
     * シフト未済の場合
     * 作成のみ実装
     */
    private fun notExistShiftDetails() {

        // A single item, so position 0 is the only one that can be clicked.
        val itemList = arrayOf(getString(R.string.s5200))
        val adapter = ArrayAdapter(_activity!!, R.layout.rg_list_item, itemList)

        val popupWindow = ListPopupWindow(_activity!!)
        popupWindow.width = ConvertManager.convertDipToPixel(this._activity!!, 200f)
        popupWindow.setAdapter(adapter)
        popupWindow.setOnItemClickListener { parent, view, pos, id ->
            Log.d("iii", "ここ$pos $parent $view $id")
            when (pos) {
                0 -> {
                    //シフト作成画面へ
                    moveShiftCreate()
                }
            }
        }
        popupWindow.anchorView = img_header_menu
        popupWindow.show()
    }


    /**
     * シフト作成画面へ遷移
     */
    private fun moveShiftCreate() {

        // The order here is comId, rgId, date, which differs from the rgId, comId order this
        // screen receives; the date is the hyphenated form.
        val extarasValueStringArray = arrayOf(_comId, _rgId, _hyphenYyyyMmDd)
        // The SHIFT_LIST function text is sent as ExtraKeyType alongside the parameter array.
        iShiftCreate.putExtra("ExtraKeyType", CtlMain.RgFunction.SHIFT_LIST.text)
        iShiftCreate.putExtra("ExtraKeyParams", extarasValueStringArray)

        // This screen is closed after starting the create screen, so the create screen's result
        // is forwarded to the screen that opened this one (the shift list, under SHIFT_LIST).
        iShiftCreate.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        _activity!!.startActivity(iShiftCreate)

        // Finished right after starting, so going back from the create screen does not return to
        // this one.
        this@CtlShiftDetails.finish()

    }

    /**
     * シフトを削除します。
     */
    fun deleteShift() {
        // Nothing is deleted until the positive button is pressed; the negative button only closes
        // the dialog.
        val builder = AlertDialog.Builder(_activity)
        builder.setTitle(getString(R.string.s5133))
        builder.setPositiveButton(getString(R.string.s5003)) { _, _ ->
            val shiftYyyyMm = _txt_year + _txt_month
            // The month is year and month joined with no separator, so "YYYY" and "MM" give
            // "YYYYMM", the form the yyyyMM month parameter expects.
            clearShift(_hyphenYyyyMmDd, _rgId, _comId, shiftYyyyMm)
        }
        builder.setNegativeButton(getString(R.string.s5023)) { _, _ ->
            //CANCELの処理
        }
        builder.show()
    }


    /**
     * シフトを削除し、画面に反映します。
     * @param shiftDates         シフトYYYY-MM-DD
     * @param rgId               入力ユーザのID
     * @param comId              組織のID
     * @param yearMonth          シフトを削除する月（yyyyMM）
     */
    private fun clearShift(shiftDates: String?, rgId: String?, comId : String?, yearMonth: String?) {
        //スレッドとhttp通信準備
        val httpConnect = HttpConnect()
        // Helpers are created on each call; the coroutine below captures them.
        val csvManager = CsvManager()
        val sqliteManager = SQLiteManager()

        // 独自の CoroutineScope を、Dispatchers.IO を指定して作成して使う
        CoroutineScope(Dispatchers.IO).launch {

            // True only after an OK reply has been stored locally; it picks the main-thread branch
            // at the end.
            var _visible = false

            try{
                /**     シフトを一旦初期化    **/
                //SQL文作成削除
                val emSqlCsvClear = csvManager.createCsvCustom(
                        "EXECUTE [dbo].[delete_shift] @1, @2, @3 ",
                        LoginInfo.RgId!!,
                        LoginInfo.ComId!!,
                        shiftDates!!)

                // The 24 columns, rgId through deleted, are in the same order as the insert's 24
                // value placeholders below. The query reads the month function with four
                // parameters: the logged-in user, the shown member, the organisation and the
                // yyyyMM month.
                val clearSelectSQL =  " SELECT " +
                        "                     rgId " +
                        "                     ,comId " +
                        "                     ,txt_year " +
                        "                     ,txt_month " +
                        "                     ,txt_day " +
                        "                     ,txt_week " +
                        "                     ,txt_shift_id " +
                        "                     ,shiftName " +
                        "                     ,shiftColor " +
                        "                     ,dayChangeTime " +
                        "                     ,dayChangeTimeSelectDay " +
                        "                     ,txt_start_time " +
                        "                     ,startTimeSelectDay " +
                        "                     ,txt_end_time " +
                        "                     ,endTimeSelectDay " +
                        "                     ,txt_breakTime1Start " +
                        "                     ,breakTime1StartSelectDay " +
                        "                     ,txt_breakTime1End " +
                        "                     ,breakTime1EndSelectDay " +
                        "                     ,txt_breakTime2Start " +
                        "                     ,breakTime2StartSelectDay " +
                        "                     ,txt_breakTime2End " +
                        "                     ,breakTime2EndSelectDay " +
                        "                     ,deleted " +
                        "                 FROM [dbo].[Shift_GetShiftPatternMonth](@1, @2, @3, @4) ";

                // createCsv is used here and createCsvCustom for the delete call; each yields one
                // command line.
                val clearSelectParams = csvManager.createCsv(
                        clearSelectSQL,
                        LoginInfo.RgId!!,
                        rgId!!,
                        comId!!,
                        yearMonth!!)

                // The delete line comes before the reload query, each ended by a newline, and both
                // go to the server in one request.
                val selectData = emSqlCsvClear + "\n" + clearSelectParams + "\n"

                //ＨＴＴＰ通信
                val datasClear = httpConnect.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, selectData)

                // The null reply is tested first, so a failed connection shows the connection
                // toast rather than the general error toast.
                val isOk = httpConnect.checkSqlResult(datasClear) == HttpConnect.SrvSqlReturn.OK
                //通信エラーの場合
                if (datasClear == null) {
                    toastErrInternet!!.show()
                    _visible = false
                }
                // A reply that is not OK shows the error toast, and the local table is left as it is.
                else if (!isOk) {
                    toastErr!!.show()
                }

                // Local rows are replaced only on an OK reply. The delete keys on rgId, comID,
                // year, month and day and is padded with 19 "? IS NOT NULL" terms, giving 24
                // placeholders, the same count as the insert's values and the select's columns.
                // _id is written as null.
                if (isOk) ras_db!!.let { sqliteManager.allDeleteInsert(it, datasClear, "DELETE FROM shiftMonth " +
                        " WHERE rgId      = ? " +
                        "     AND comID     = ? " +
                        "     AND txt_year  = ? " +
                        "     AND txt_month = ? " +
                        "     AND txt_day   = ? " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "     AND ? IS NOT NULL " +
                        "   ; ", "INSERT INTO [shiftMonth] " +
                        "           (_id " +
                        "           ,[rgId] " +
                        "           ,[comID] " +
                        "           ,[txt_year] " +
                        "           ,[txt_month] " +
                        "           ,[txt_day] " +
                        "           ,[txt_week] " +
                        "           ,[txt_shift_id] " +
                        "           ,[shiftName] " +
                        "           ,[shiftColor] " +
                        "           ,[dayChangeTime] " +
                        "           ,[dayChangeTimeSelectDay] " +
                        "           ,[txt_start_time] " +
                        "           ,[startTimeSelectDay] " +
                        "           ,[txt_end_time] " +
                        "           ,[endTimeSelectDay] " +
                        "           ,[txt_breakTime1Start] " +
                        "           ,[breakTime1StartSelectDay] " +
                        "           ,[txt_breakTime1End] " +
                        "           ,[breakTime1EndSelectDay] " +
                        "           ,[txt_breakTime2Start] " +
                        "           ,[breakTime2StartSelectDay] " +
                        "           ,[txt_breakTime2End] " +
                        "           ,[breakTime2EndSelectDay] " +
                        "           ,[deleted])" +
                        "                 VALUES" +
                        "               (null  " +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?" +
                        "           ,?);    ")
                }
                // The success flag is set only after an OK reply has been written to the local table
                // without an exception.
                _visible = isOk
            }catch (e: Exception) {
                // Any exception while building, sending or storing lands here: the error toast is
                // shown and the stack trace printed.
                toastErr!!.show()
                _visible = false
                e.printStackTrace()
            }

            // UI はメインスレッドで更新
            withContext(Dispatchers.Main) {

                // 成功失敗で分岐
                if (_visible) {
                    // On success the views are refreshed from the table, the success toast is
                    // shown and RESULT_OK is set before the screen finishes.
                    showViewData()
                    toast!!.show()
                    // RESULT_OK tells the shift list to reload.
                    setResult(RESULT_OK)
                } else {
                    // _activity is this screen, so on failure it is finished here and again below;
                    // both branches end with the screen closed.
                    _activity!!.finish()
                }
                this@CtlShiftDetails.finish()
            }
        }

    }

    /**
     * Interface members given no behaviour on this screen; nothing is read from its views for the
     * server.
     */
    override fun contentsFromView() {
    }

    /**
     * Returns 0, so no extra reading is reported.
     */
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }

    override fun getSrvInsertSqlite() {
    }


}
