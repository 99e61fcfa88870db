/*
 * Shows one day's timecard from the local timecardMonth table and lets the user save that day's
 * note to the server. onCreate takes the day and month from the launching intent, binds the views,
 * then reads the row and fills them. The start, end, outing and return stamps are each shown with
 * a device icon, a day label, and any correction time next to the original. Tapping the save label
 * sends the note upsert and a month re-read in one request, replaces the matching local rows with
 * the reply, and then closes the screen with RESULT_OK.
 */
package jp.bravavo.rgroup.android.googleplay

import android.annotation.SuppressLint
import android.database.Cursor
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

/**
 * Relies on inherited state from CtlActivityBase: ras_db, cursor, _activity, CTLNAME and the
 * toasts toastOk, toastErr and toastErrInternet, which are read and written here without being
 * declared.
 */
class CtlTimecardDetails : CtlActivityBase(), ControllerInterface {
    /**
     * Day part of the record key, from element 0 of the "ExtraKeyParams" intent array. It is
     * appended to _yyyyMM both for the displayed date and for the upsert key.
     */
    var _day: String? = null
    /**
     * Month key, from element 1 of the intent array. It is bound as yyyyMM in the local query and
     * passed alone as the month argument of the server re-read.
     */
    var _yyyyMM: String? = null

    /**
     * Every lateinit view below is assigned in findViews. Touching one before findViews runs
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var txt_create: TextView
    private lateinit var txt_start: TextView
    private lateinit var txt_end: TextView
    private lateinit var txt_out: TextView
    private lateinit var txt_return: TextView
    private lateinit var txt_remarks: TextView
    private lateinit var editText: EditText
    /**
     * Parses the stored timestamps and the concatenated date string into Calendar values for
     * display.
     */
    var timeManager = TimeManager()

    /**
     * Each of the four stamps has a pair of views: a plain view for the original value and a
     * *_modify view for the correction.
     */
    private lateinit var txt_timecard_date : TextView
    private lateinit var txt_start_time : TextView
    private lateinit var txt_start_time_modify : TextView
    private lateinit var txt_end_time : TextView
    private lateinit var txt_end_time_modify : TextView
    private lateinit var txt_outing_time : TextView
    private lateinit var txt_outing_time_modify : TextView
    private lateinit var txt_return_time : TextView
    private lateinit var txt_return_time_modify : TextView
    private lateinit var txt_start_day : TextView
    private lateinit var txt_start_day_modify: TextView
    private lateinit var txt_end_day: TextView
    private lateinit var txt_end_day_modify:TextView
    private lateinit var txt_outing_day : TextView
    private lateinit var txt_outing_day_modify: TextView
    private lateinit var txt_return_day : TextView
    private lateinit var txt_return_day_modify: TextView
    private lateinit var img_start_icon:ImageView
    private lateinit var img_start_modify_icon:ImageView
    private lateinit var img_end_icon:ImageView
    private lateinit var img_end_modify_icon:ImageView
    private lateinit var img_outing_icon:ImageView
    private lateinit var img_outing_modify_icon:ImageView
    private lateinit var img_return_icon:ImageView
    private lateinit var img_return_modify_icon:ImageView

    /**
     * The call order matters. The layout must be set before findViews looks up ids, and
     * setVariables must fill _day and _yyyyMM before showViewData binds them into the query.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.timecard_details)
        // Used as the log tag in timecardDetails and createRemarks.
        CTLNAME = "CtlTimecardDetails"
        // Kept as the context for TimeManager.getTimeCountryFormat while the cursor is read.
        _activity = this
        setIntent()
        findViews()
        setVariables()
        showViewData()
    }

    /**
     * Nothing is read here. The intent extras are unpacked in setVariables.
     */
    override fun setIntent() {
    }
    override fun findViews() {
        // Wires the inherited close button before the remaining views are bound.
        super.setClickListenerCloseButton()
        txt_create = findViewById(R.id.txt_create)
        txt_create.text = getString(R.string.s5069)
        // The only action on this screen. It saves the current text of editText as the day's note.
        txt_create.setOnClickListener { createRemarks() }
        txt_start = findViewById(R.id.txt_start)
        txt_start.text = getString(R.string.s5050)
        txt_end = findViewById(R.id.txt_end)
        txt_end.text = getString(R.string.s5060)
        txt_out = findViewById(R.id.txt_out)
        txt_out.text = getString(R.string.s5211)
        txt_return = findViewById(R.id.txt_return)
        txt_return.text = getString(R.string.s5212)
        txt_remarks = findViewById(R.id.txt_remarks)
        txt_remarks.text = getString(R.string.s5075)
        // Date header, filled in setCursorToView from _yyyyMM + _day.
        txt_timecard_date = findViewById(R.id.txt_timecard_date)
        txt_start_time = findViewById(R.id.txt_start_time)
        txt_start_time_modify = findViewById(R.id.txt_start_time_modify)
        txt_end_time = findViewById(R.id.txt_end_time)
        txt_end_time_modify = findViewById(R.id.txt_end_time_modify)
        txt_outing_time = findViewById(R.id.txt_outing_time)
        txt_outing_time_modify = findViewById(R.id.txt_outing_time_modify)
        txt_return_time = findViewById(R.id.txt_return_time)
        txt_return_time_modify = findViewById(R.id.txt_return_time_modify)
        txt_start_day = findViewById(R.id.txt_start_day)
        txt_start_day_modify = findViewById(R.id.txt_start_day_modify)
        txt_end_day = findViewById(R.id.txt_end_day)
        txt_end_day_modify = findViewById(R.id.txt_end_day_modify)
        txt_outing_day = findViewById(R.id.txt_outing_day)
        txt_outing_day_modify = findViewById(R.id.txt_outing_day_modify)
        txt_return_day = findViewById(R.id.txt_return_day)
        txt_return_day_modify = findViewById(R.id.txt_return_day_modify)
        // The eight icons show the device of each stamp and whether it has a correction.
        // setCursorToView hides any icon whose value is absent.
        img_start_icon = findViewById(R.id.img_start_icon)
        img_start_modify_icon = findViewById(R.id.img_start_modify_icon)
        img_end_icon = findViewById(R.id.img_end_icon)
        img_end_modify_icon = findViewById(R.id.img_end_modify_icon)
        img_outing_icon = findViewById(R.id.img_outing_icon)
        img_outing_modify_icon = findViewById(R.id.img_outing_modify_icon)
        img_return_icon = findViewById(R.id.img_return_icon)
        img_return_modify_icon = findViewById(R.id.img_return_modify_icon)

        editText = findViewById(R.id.edit_timecard_text)
        // Top gravity makes the note text start at the top of the box instead of being centred
        // vertically.
        editText.gravity = Gravity.TOP
    }

    /**
     * Expects a String array of at least two elements under "ExtraKeyParams". A missing array
     * fails on the !!, and a shorter array throws ArrayIndexOutOfBoundsException.
     */
    override fun setVariables() {
        val extra = intent.getStringArrayExtra("ExtraKeyParams")
        _day = extra!![0]
        _yyyyMM = extra[1]
    }
    /**
     * Empty overrides: this screen reads its data in showViewData and writes it only through
     * createRemarks.
     */
    override fun contentsFromView() {
    }
    override fun getSrvInsertSqlite() {
    }
    /**
     * Returns 0 because this screen does no extra server reading through this hook.
     */
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }

    @SuppressLint("SetTextI18n")
    fun showViewData() {
        // Opens the local database, queries the row and fills the views. It closes the database
        // only after setCursorToView has read every column, because the cursor reads through that
        // connection.
        ras_db = Ras_db(this)
        // Stored in the inherited cursor field, which setCursorToView reads. A null result leaves
        // every view at its layout default.
        cursor = timecardDetails()
        setCursorToView()
        ras_db!!.close()
    }

    /**
     * Returns at most the rows matching the current user (LoginInfo.RgId), month and day that are
     * not marked deleted. rgId is aliased to _id, as cursor-backed Android adapters expect.
     */
    private fun timecardDetails(): Cursor? {
        var c: Cursor? = null
        val sql = "SELECT " + " " +
                "                 [rgId] AS _id " +
                "                      ,[yyyyMM]           " +
                "                           ,[day]         " +
                "                              ,[stampTime]              " +
                "                            ,[startTime]               " +
                "                           ,[startTimeSelectDay]           " +
                "                 ,[startTimeEquipment]               " +
                "                 ,[startTimeModifyEmpID]             " +
                "                  ,[startTimeModify] " +
                "                    ,[startTimeModifySelectDay]     " +
                "                         ,[endTime] " +
                "                           ,[endTimeSelectDay]   " +
                "                         ,[endTimeEquipment]  " +
                "                  ,[endTimeModifyEmpID]               " +
                "                ,[endTimeModify] " +
                "                    ,[endTimeModifySelectDay]     " +
                "                         ,[outingTime] " +
                "                          ,[outingTimeSelectDay] " +
                "                            ,[outingTimeEquipment]       " +
                "                   ,[outingTimeModifyEmpID]      " +
                "                       ,[outingTimeModify] " +
                "                        ,[outingTimeModifySelectDay]  " +
                "                           ,[returnTime] " +
                "                          ,[returnTimeSelectDay]       " +
                "                     ,[returnTimeEquipment]          " +
                "              ,[returnTimeModifyEmpID]    " +
                "                         ,[returnTimeModify]   " +
                "                      ,[returnTimeModifySelectDay]" +
                "                   ,[note] " +
                "                      ,[shiftId] " +
                "                  FROM timecardMonth  " +
                " WHERE rgId = ? " +
                "        AND yyyyMM = ? " +
                "      AND day = ? " +
                "         AND deleted = '0' " +
                " ORDER BY day  " +
                "         ;   "

        try {
            // Values are bound through placeholders in the same order as the WHERE clause: rgId,
            // yyyyMM, day.
            c = ras_db!!.readableDatabase.rawQuery(sql, arrayOf(LoginInfo.RgId, _yyyyMM, _day))

        } catch (e: Exception) {
            // On failure the error is only logged, and the null c is returned, so the screen opens
            // with empty fields.
            Log.e(CTLNAME,"##### DBのエクセプション発生（customerIDをキーとして名刺を取得する） ##### e=$e")
        }
        return c
    }

    /**
     * Lint flags getColumnIndex because it can return -1. Every column name used here appears in
     * the SELECT of timecardDetails.
     */
    @SuppressLint("Range")
    private fun setCursorToView() {
        cursor?.apply {
            // Only the first row is used. The query filters to one day, so at most that day's rows
            // are returned.
            moveToFirst()

            // The header date is built by string concatenation. A six-character month key followed
            // by a two-character day gives an eight-character string, which TimeManager parses.
            val date = timeManager.stringToCalendar(_yyyyMM + _day)
            val strDate = TimeManager.getDateWeekCountryFormat(applicationContext, date)
            txt_timecard_date.text = strDate

            // 出勤時間
                    val startTime = getString(getColumnIndex("startTime"))
                    // var because it is replaced by either an empty string or the formatted
                    // correction time before being shown.
                    var modifyStartTime = getString(getColumnIndex("startTimeModify"))
                    // The device recorded for the original start stamp picks one of three icons
                    // below.
                    val modifyEquipment = getString(getColumnIndex("startTimeEquipment"))
                    // The labels start empty, so a select-day value other than "-1" or "1" leaves
                    // the label blank.
                    var firstSectionTime: String; var firstSectionHoliday = ""; var firstSectionHolidayName = ""; var modifyFirstSectionHolidayName = "";
                    // An empty startTime means no stamp: the text stays empty and the device icon
                    // is hidden.
                    if (startTime.isNotEmpty()) {
                        val calendar = timeManager.stringToCalendar(startTime)
                        firstSectionTime = TimeManager.getTimeCountryFormat(_activity, calendar.time)
                        firstSectionHoliday = getString(getColumnIndex("startTimeSelectDay"))
                        // 出勤時間の真下のデバイス情報
                        if (modifyEquipment == "PC") {
                            // Only the exact values "PC" and "携帯" get specific icons. Any other
                            // value, including an empty string, shows the generic icon.
                            img_start_icon.setImageResource(R.drawable.icon_timecard_pc)
                        } else if (modifyEquipment == "携帯") {
                            img_start_icon.setImageResource(R.drawable.icon_timecard_mobile)
                        } else {
                            img_start_icon.setImageResource(R.drawable.icon_timecard_other)
                        }
                        // 出勤時間横の休日
                        when (firstSectionHoliday) {
                            "-1" -> firstSectionHolidayName = this@CtlTimecardDetails.getString(R.string.s5286)
                            "1" -> firstSectionHolidayName = this@CtlTimecardDetails.getString(R.string.s5288)
                        }
                    } else {
                        // Hidden with INVISIBLE, not GONE, so the icon keeps its space and the row
                        // layout does not shift.
                        firstSectionTime = ""
                        img_start_icon.visibility = View.INVISIBLE
                    }
                // A correction column can be empty or hold the fixed timestamp literal below. Per
                // the code comments, both cases mean "no correction", but only the literal case
                // also hides the correction text.
                if (modifyStartTime.isNotEmpty()) {
                val modifyCalendar = timeManager.stringToCalendar(modifyStartTime)
                // An exact compare against the parsed literal. A correction equal to it has its
                // text and icon hidden and is cleared, so nothing is shown at 260.
                if (modifyCalendar.compareTo(timeManager.stringToCalendar("1753-01-01 00:00:00")) == 0) {
                    // 出勤時間修正がない場合
                    img_start_modify_icon.visibility = View.INVISIBLE // 修正アイコンの非表示
                    txt_start_time_modify.visibility = View.INVISIBLE // 出勤時間修正テキストの非表示
                    modifyStartTime = ""
                } else {
                    modifyStartTime = TimeManager.getTimeCountryFormat(_activity, modifyCalendar.time) // 出勤修正時間のテキスト
                    // The variable is reused for the correction's select-day. The original's label
                    // was already resolved into firstSectionHolidayName, so overwriting the
                    // variable here only affects the correction label.
                    firstSectionHoliday = getString(getColumnIndex("startTimeModifySelectDay")) // 出勤修正時間横の休日
                    img_start_modify_icon.setImageResource(R.drawable.icon_timecard_edit)
                }

                        // Whenever the correction column is non-empty, the original time and its
                        // day label are drawn in text_red.
                        txt_start_time.setTextColor(ResourcesCompat.getColor(resources, R.color.text_red, null))
                        txt_start_day.setTextColor(ResourcesCompat.getColor(resources, R.color.text_red, null))
                        // OR-ing STRIKE_THRU_TEXT_FLAG into the existing paintFlags adds the
                        // strike-through without clearing any flags already set.
                        txt_start_time.paintFlags = txt_start_time.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    // Mapping example: startTimeModifySelectDay "1" gives the s5288 text; "-1"
                    // gives s5286; any other value keeps the label empty.
                    when (firstSectionHoliday) {
                        "-1" -> modifyFirstSectionHolidayName = this@CtlTimecardDetails.getString(R.string.s5286)
                        "1" -> modifyFirstSectionHolidayName = this@CtlTimecardDetails.getString(R.string.s5288)
                    }
            } else {
                // 出勤時間修正がない場合
                img_start_modify_icon.visibility = View.INVISIBLE // 修正アイコンの非表示
            }

            // All four texts are assigned after both branches, so every path sets them, even to an
            // empty string.
            txt_start_time.text = firstSectionTime // 出勤時間のテキスト
            txt_start_day.text = firstSectionHolidayName // 出勤時間横の休日

            txt_start_time_modify.text = modifyStartTime // 出勤修正時間のテキスト
            txt_start_day_modify.text = modifyFirstSectionHolidayName // 出勤修正時間横の休日名

            // 退勤時間
            val endTime = getString(getColumnIndex("endTime"))
            // The end stamp repeats the start-stamp steps with the endTime* columns and the end
            // views.
            var modifyEndTime = getString(getColumnIndex("endTimeModify"))
            // Same rule as the start stamp: "PC", "携帯" or the generic icon.
            val endLastEquipment = getString(getColumnIndex("endTimeEquipment"))
            var lastSectionTime: String; var lastSectionHoliday = ""; var lastSectionHolidayName = ""; var modifyLastSectionHolidayName = "";
            // An empty endTime hides the end device icon and leaves the end time text empty.
            if (endTime.isNotEmpty()) {
                val calendar = timeManager.stringToCalendar(endTime)
                lastSectionTime = TimeManager.getTimeCountryFormat(_activity, calendar.time) // 退勤時間のテキスト
                lastSectionHoliday = getString(getColumnIndex("endTimeSelectDay")) // 退勤時間横の休日
                if (endLastEquipment == "PC") {
                    img_end_icon.setImageResource(R.drawable.icon_timecard_pc)
                } else if (endLastEquipment == "携帯") {
                    img_end_icon.setImageResource(R.drawable.icon_timecard_mobile)
                } else {
                    img_end_icon.setImageResource(R.drawable.icon_timecard_other)
                }
                when (lastSectionHoliday) {
                    "-1" -> lastSectionHolidayName = this@CtlTimecardDetails.getString(R.string.s5286)
                    "1" -> lastSectionHolidayName = this@CtlTimecardDetails.getString(R.string.s5288)
                }
            } else {
                lastSectionTime = ""
                img_end_icon.visibility = View.INVISIBLE
            }
            // Literal match hides the correction; otherwise the correction time and
            // endTimeModifySelectDay drive the modify views.
            if (modifyEndTime.isNotEmpty()) {
                val modifyCalendar = timeManager.stringToCalendar(modifyEndTime)
                if (modifyCalendar.compareTo(timeManager.stringToCalendar("1753-01-01 00:00:00")) == 0) {
                    // 退勤時間修正がない場合
                    img_end_modify_icon.visibility = View.INVISIBLE // 修正アイコンの非表示
                    txt_end_time_modify.visibility = View.INVISIBLE // 退勤時間修正テキストの非表示
                    modifyEndTime = ""
                } else {
                    modifyEndTime = TimeManager.getTimeCountryFormat(_activity, modifyCalendar.time) // 退勤修正時間のテキスト
                    // Overwrites lastSectionHoliday after lastSectionHolidayName was already set,
                    // so the original end label is unaffected.
                    lastSectionHoliday = getString(getColumnIndex("endTimeModifySelectDay")) // 退勤修正時間横の休日
                    img_end_modify_icon.setImageResource(R.drawable.icon_timecard_edit)
                }

                        // The original end time and its day label go red with strike-through
                        // whenever endTimeModify is non-empty.
                        txt_end_time.setTextColor(ResourcesCompat.getColor(resources, R.color.text_red, null))
                        txt_end_day.setTextColor(ResourcesCompat.getColor(resources, R.color.text_red, null))
                        txt_end_time.paintFlags = txt_end_time.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    when (lastSectionHoliday) {
                        "-1" -> modifyLastSectionHolidayName = this@CtlTimecardDetails.getString(R.string.s5286)
                        "1" -> modifyLastSectionHolidayName = this@CtlTimecardDetails.getString(R.string.s5288)
                    }
            } else {
                img_end_modify_icon.visibility = View.INVISIBLE
            }
            // Written after both branches, so each end view always receives a value, possibly
            // empty.
            txt_end_time.text = lastSectionTime
            txt_end_day.text = lastSectionHolidayName
            txt_end_time_modify.text = modifyEndTime
            txt_end_day_modify.text = modifyLastSectionHolidayName

            // 外出時間

            val out = getString(getColumnIndex("outingTime"))
            // The outing stamp follows the same steps with the outingTime* columns.
            var modifyOut = getString(getColumnIndex("outingTimeModify"))
            val modifyOutEquipment = getString(getColumnIndex("outingTimeEquipment"))

            // The outing labels start empty, so unknown select-day values show nothing.
            var outFirstSectionTime: String; var outFirstSectionHoliday = ""; var outFirstSectionHolidayName = ""; var outModifyFirstSectionHolidayName = "";
                    // With no outing time, the device icon is hidden and the time text stays
                    // empty.
                    if (out.isNotEmpty()) {
                        val outingStartInsertList = timeManager.stringToCalendar(out)
                        outFirstSectionTime = TimeManager.getTimeCountryFormat(_activity, outingStartInsertList.time)
                        outFirstSectionHoliday = getString(getColumnIndex("outingTimeSelectDay")) // 外出時間横の休日
                        if (modifyOutEquipment == "PC") {
                            img_outing_icon.setImageResource(R.drawable.icon_timecard_pc)
                        } else if (modifyOutEquipment == "携帯") {
                            img_outing_icon.setImageResource(R.drawable.icon_timecard_mobile)
                        } else {
                            img_outing_icon.setImageResource(R.drawable.icon_timecard_other)
                        }
                        when (outFirstSectionHoliday) {
                            "-1" -> outFirstSectionHolidayName = this@CtlTimecardDetails.getString(R.string.s5286)
                            "1" -> outFirstSectionHolidayName = this@CtlTimecardDetails.getString(R.string.s5288)
                        }
                    } else {
                        outFirstSectionTime = ""
                        img_outing_icon.visibility = View.INVISIBLE
                    }

                // The same correction handling: an empty value hides only the icon, the literal
                // hides the text and icon, and any other value is formatted and marked with the
                // edit icon.
                if (modifyOut.isNotEmpty()) {
                val modifyCalendar = timeManager.stringToCalendar(modifyOut)
                if (modifyCalendar.compareTo(timeManager.stringToCalendar("1753-01-01 00:00:00")) == 0) {
                    // 外出時間修正がない場合
                    txt_outing_time_modify.visibility = View.INVISIBLE // 外出時間修正テキストの非表示
                    img_outing_modify_icon.visibility = View.INVISIBLE // 修正アイコンの非表示
                    modifyOut = ""
                } else {
                    modifyOut = TimeManager.getTimeCountryFormat(_activity, modifyCalendar.time) // 外出修正時間のテキスト
                    // Reuses outFirstSectionHoliday. outFirstSectionHolidayName was already
                    // resolved from the original value.
                    outFirstSectionHoliday = getString(getColumnIndex("outingTimeModifySelectDay")) // 外出修正時間横の休日
                    img_outing_modify_icon.setImageResource(R.drawable.icon_timecard_edit)
                }

                        txt_outing_time.setTextColor(ResourcesCompat.getColor(resources, R.color.text_red, null))
                        txt_outing_day.setTextColor(ResourcesCompat.getColor(resources, R.color.text_red, null))
                        txt_outing_time.paintFlags = txt_outing_time.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    when (outFirstSectionHoliday) {
                        "-1" -> outModifyFirstSectionHolidayName = this@CtlTimecardDetails.getString(R.string.s5286)
                        "1" -> outModifyFirstSectionHolidayName = this@CtlTimecardDetails.getString(R.string.s5288)
                    }
            } else {
                img_outing_modify_icon.visibility = View.INVISIBLE
            }
            // Pushes the four outing values to their views in one place after both branches.
            txt_outing_time.text = outFirstSectionTime
            txt_outing_day.text = outFirstSectionHolidayName
            txt_outing_time_modify.text = modifyOut
            txt_outing_day_modify.text = outModifyFirstSectionHolidayName

            // 戻り時間
            val returnTime = getString(getColumnIndex("returnTime"))
            // The return stamp follows the same steps with the returnTime* columns.
            var modifyReturnTime = getString(getColumnIndex("returnTimeModify"))
            val modifyReturnEquipment = getString(getColumnIndex("returnTimeEquipment"))

            // The return labels stay empty unless the select-day is "-1" or "1".
            var returnFirstSectionTime: String; var returnFirstSectionHoliday = ""; var returnFirstSectionHolidayName = ""; var returnModifyFirstSectionHolidayName = "";

                    // With no return time, its device icon is hidden and the text is left empty.
                    if (returnTime.isNotEmpty()) {
                        val retunStartInsertList = timeManager.stringToCalendar(returnTime)
                        returnFirstSectionTime = TimeManager.getTimeCountryFormat(_activity, retunStartInsertList.time)
                        returnFirstSectionHoliday = getString(getColumnIndex("returnTimeSelectDay"))
                        if (modifyReturnEquipment == "PC") {
                            img_return_icon.setImageResource(R.drawable.icon_timecard_pc)
                        } else if (modifyReturnEquipment == "携帯") {
                            img_return_icon.setImageResource(R.drawable.icon_timecard_mobile)
                        } else {
                            img_return_icon.setImageResource(R.drawable.icon_timecard_other)
                        }
                        // 休日の確認
                        when (returnFirstSectionHoliday) {
                            "-1" -> returnFirstSectionHolidayName = this@CtlTimecardDetails.getString(R.string.s5286)
                            "1" -> returnFirstSectionHolidayName = this@CtlTimecardDetails.getString(R.string.s5288)
                        }
                    } else {
                        returnFirstSectionTime = ""
                        img_return_icon.visibility = View.INVISIBLE
                    }
                // The literal correction hides the return correction views. Any other non-empty
                // value is shown with the edit icon and returnTimeModifySelectDay.
                if (modifyReturnTime.isNotEmpty()) {
                val modifyCalendar = timeManager.stringToCalendar(modifyReturnTime)
                if (modifyCalendar.compareTo(timeManager.stringToCalendar("1753-01-01 00:00:00")) == 0) {
                    // 戻り時間修正がない場合
                    txt_return_time_modify.visibility = View.INVISIBLE // 戻り時間修正テキストの非表示
                    img_return_modify_icon.visibility = View.INVISIBLE // 修正アイコンの非表示
                    modifyReturnTime = ""
                } else {
                    modifyReturnTime = TimeManager.getTimeCountryFormat(_activity, modifyCalendar.time) // 戻り修正時間のテキスト
                    returnFirstSectionHoliday = getString(getColumnIndex("returnTimeModifySelectDay")) // 戻り修正時間横の休日
                    img_return_modify_icon.setImageResource(R.drawable.icon_timecard_edit)
                }

                        txt_return_time.setTextColor(ResourcesCompat.getColor(resources, R.color.text_red, null))
                        txt_return_day.setTextColor(ResourcesCompat.getColor(resources, R.color.text_red, null))
                        txt_return_time.paintFlags = txt_return_time.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    when (returnFirstSectionHoliday) {
                        "-1" -> returnModifyFirstSectionHolidayName = this@CtlTimecardDetails.getString(R.string.s5286)
                        "1" -> returnModifyFirstSectionHolidayName = this@CtlTimecardDetails.getString(R.string.s5288)
                    }
            } else {
                img_return_modify_icon.visibility = View.INVISIBLE
            }
            // Writes the return values after both branches, as for the other three stamps.
            txt_return_time.text = returnFirstSectionTime
            txt_return_day.text = returnFirstSectionHolidayName
            txt_return_time_modify.text = modifyReturnTime
            txt_return_day_modify.text = returnModifyFirstSectionHolidayName

            // 備考欄
            editText.setText(getString(getColumnIndex("note")))
        }
    }

    /**
     * The toast and the note are taken on the UI thread before the worker starts. The network call
     * and local rewrite run on a plain Thread, and only the success steps are posted back to the
     * main looper.
     */
    private fun createRemarks() {
        // Built here on the UI thread because Toast.makeText needs a Looper. The worker only calls
        // show on it later through handler.post.
        toastOk = Toast.makeText(this, getString(R.string.s5070), Toast.LENGTH_LONG)
        // Read once up front, so edits made while the request runs are not sent.
        val note = editText.text.toString()
        // The loading dialog is closed in the finally block below, so it closes on success, error
        // and early return.
        val ctlLoading = CtlLoading(this)
        ctlLoading.show()

        // Bound to the main looper so the success block at 613 runs on the UI thread.
        val handler = Handler(Looper.getMainLooper())
        val thread = Thread {
            val httpConnect = HttpConnect()
            val csvManager = CsvManager()
            val sqlite = SQLiteManager()
            try {
                // Stored procedure call with three positional parameters. createCsvCustom fills
                // them with the user id, the concatenated month+day key and the note text.
                val sql1 = "EXECUTE [dbo].[upsert_timecard_note] @1, @2, @3 "
                // var because the month re-read is appended to this same payload, so both
                // statements go in one request.
                var adds = csvManager.createCsvCustom(sql1, LoginInfo.RgId!!, _yyyyMM + _day, note)

                // The second statement re-reads the month (yyyyMM) through
                // Timecard_GetTimecardMonth. The reply therefore holds the day's row as stored after
                // the upsert, with the 33 columns the local insert below expects.
                val sql2 = " SELECT " +
                        " " +
                        "                                [rgId] " +
                        "                             ,[yyyyMM]           " +
                        "                                  ,[day]         " +
                        "                                     ,[stampTime]              " +
                        "                                   ,[startTime]               " +
                        "                                  ,[startTimeSelectDay]           " +
                        "                        ,[startTimeEquipment]               " +
                        "                        ,[startTimeModifyEmpID]             " +
                        "                         ,[startTimeModify] " +
                        "                           ,[startTimeModifySelectDay]     " +
                        "                                ,[endTime] " +
                        "                                  ,[endTimeSelectDay]   " +
                        "                                ,[endTimeEquipment]  " +
                        "                         ,[endTimeModifyEmpID]               " +
                        "                       ,[endTimeModify] " +
                        "                           ,[endTimeModifySelectDay]     " +
                        "                                ,[outingTime] " +
                        "                                 ,[outingTimeSelectDay] " +
                        "                                   ,[outingTimeEquipment]       " +
                        "                          ,[outingTimeModifyEmpID]      " +
                        "                              ,[outingTimeModify] " +
                        "                               ,[outingTimeModifySelectDay]  " +
                        "                                  ,[returnTime] " +
                        "                                 ,[returnTimeSelectDay]       " +
                        "                            ,[returnTimeEquipment]          " +
                        "                     ,[returnTimeModifyEmpID]    " +
                        "                                ,[returnTimeModify]   " +
                        "                             ,[returnTimeModifySelectDay]" +
                        "                          ,[note] " +
                        "                             ,[shiftId] " +
                        "                  ,[registDate] " +
                        "                             ,[updateDate] " +
                         "                ,[deleted] " +
                         "           FROM [dbo].[Timecard_GetTimecardMonth](@1, @2, @3)  ORDER BY day "
                // Its parameters, in order, are the user id, LoginInfo.ComId and the month alone
                // (no day). The !! calls throw if any is null, and that lands in the catch at 606.
                adds += "\n" + csvManager.createCsv(sql2, LoginInfo.RgId!!, LoginInfo.ComId!!, _yyyyMM!!) + "\n"

                // Sends the combined payload with the company, client and sync credentials from
                // LoginInfo. The reply is kept as the CSV used for the local rewrite.
                val create = httpConnect.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, adds)

                // Anything other than SrvSqlReturn.OK stops the save before the local table is
                // touched.
                val result = httpConnect.checkSqlResult(create)
                if (result != HttpConnect.SrvSqlReturn.OK) {
                    toastErrInternet!!.show()
                    // Returning from inside try still runs the finally block, so the loading
                    // dialog closes. The success block is never posted, so the screen stays open.
                    return@Thread
                }
                // The server reply itself is the data for the local replace.
                val csv_new = create

                // Besides rgId, yyyyMM and day, the 30 "? IS NOT NULL" terms bring the
                // placeholders to 33. That matches the 33 columns of sql2 and the 33 placeholders
                // of the insert. If any bound value is SQL NULL, the WHERE fails and that row is
                // not deleted.
                val d = "DELETE FROM timecardMonth " +
                        " WHERE rgId   = ? " +
                        "       AND yyyyMM = ? " +
                        "       AND day    = ? " +
                        "       AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        " " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        " " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        " " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        " " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "    AND ?  IS NOT NULL " +
                        "  ;"
                // The 33 placeholders follow the column order of sql2, from rgId through deleted.
                // _id is given as null, so its value is left to the table definition.
                val i = "INSERT INTO [timecardMonth] " +
                        "          (_id                                     " +
                        "                                    ,[rgId]                                   " +
                        "                                   ,[yyyyMM]                                 " +
                        "                                   ,[day]                                   " +
                        "                               ,[stampTime]                             " +
                        "                              ,[startTime]                             " +
                        "                             ,[startTimeSelectDay]                     " +
                        "                         ,[startTimeEquipment]                     " +
                        "                          ,[startTimeModifyEmpID]                   " +
                        "                            ,[startTimeModify]                       " +
                        "                        ,[startTimeModifySelectDay]               " +
                        "                              ,[endTime]                               " +
                        "                               ,[endTimeSelectDay]                      " +
                        "                               ,[endTimeEquipment]                      " +
                        "                           ,[endTimeModifyEmpID]                    " +
                        "                                 ,[endTimeModify]                         " +
                        "                   ,[endTimeModifySelectDay]                 " +
                        "                             ,[outingTime]                            " +
                        "                               ,[outingTimeSelectDay]                  " +
                        "                      ,[outingTimeEquipment]                    " +
                        "                       ,[outingTimeModifyEmpID]                 " +
                        "                       ,[outingTimeModify]                      " +
                        "                       ,[outingTimeModifySelectDay]              " +
                        "                              ,[returnTime]                            " +
                        "                             ,[returnTimeSelectDay]                   " +
                        "                       ,[returnTimeEquipment]                   " +
                        "                    ,[returnTimeModifyEmpID]                 " +
                        "                       ,[returnTimeModify]                      " +
                        "                      ,[returnTimeModifySelectDay]              " +
                        "                                 ,[note]                                  " +
                        "                               ,[shiftId]                              " +
                        "                              ,[registDate]                            " +
                        "                              ,[updateDate]                            " +
                        "                              ,[deleted]                               ) " +
                        "                                    VALUES " +
                        "                        (null                    " +
                        "                      ,?  " +
                        "                      ,?   " +
                        "                     ,?    " +
                        "                        ,?  " +
                        "                          ,?     " +
                        "                        ,?      " +
                        "                      ,?       " +
                        "                    ,?      " +
                        "                    ,?      " +
                        "                     ,?      " +
                        "                             ,?     " +
                        "                             ,?      " +
                        "                          ,?      " +
                        "                        ,?     " +
                        "                      ,?     " +
                        "                      ,?       " +
                        "                               ,? " +
                        "                              ,? " +
                        "                              ,? " +
                        "                           ,?   " +
                        "                     ,?   " +
                        "                        ,?   " +
                        "                                 ,?    " +
                        "                             ,?           " +
                        "                           ,?             " +
                        "             ,?               " +
                        "                       ,?               " +
                        "                         ,?          " +
                        "                         ,?          " +
                        "                         ,?          " +
                        "                         ,?          " +
                        "                         ,?          " +
                        "                         ,?             );                      "
                // Hands the reply, the delete and the insert to SQLiteManager against the screen's
                // ras_db, which rewrites the local timecardMonth rows from the server data.
                sqlite.allDeleteInsert(ras_db!!, csv_new, d, i)
            } catch (e: Exception) {
                // Any exception from building, sending or storing is logged and reported with the
                // generic error toast. Like the failed-result path, it returns before the success
                // block.
                Logger.e(CTLNAME, "#### エクセプション発生 ##### e=$e")
                toastErr!!.show()
                return@Thread
            } finally {
                // Runs on every exit from the try, including both return@Thread paths, so the
                // dialog never stays up.
                ctlLoading.close()
            }

            // Reached only after a successful server result and local rewrite. It shows the saved
            // toast and closes the screen.
            handler.post {
                // 戻る
                toastOk!!.show()
                // RESULT_OK tells the caller that the note was saved and the local table updated.
                setResult(RESULT_OK)
                finish()
            }
        }
        // Starts the worker. createRemarks returns at once, and the UI stays on the loading dialog
        // until the worker finishes.
        thread.start()
    }


}
