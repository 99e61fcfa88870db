/*
 * Creates or edits a personal schedule. setVariables picks the mode from ExtraKeyType: a new
 * schedule gets default times and targets, while an edit disables the register button until
 * getSrvInsertSqlite loads the row and setScheduleRow copies it into the fields. Those fields hold
 * the whole form state; pickers and settings screens change them, and each change ends in
 * showViewData redrawing from them. createSchedule validates input, then on a worker thread checks
 * the participant limit and facility overlap, sends the insert with a month re-fetch, and replaces
 * that month's local rows.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.res.ResourcesCompat

import java.util.Calendar

import jp.bravavo.rgroup.android.googleplay.model.MdlFacilitySchedule
import jp.bravavo.rgroup.android.googleplay.model.MdlScheduleParsonal
import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.DatePickerDialogFragment
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.ScheduleColorManager
import jp.bravavo.rgroup.android.googleplay.share.SystemManager
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholder
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholderManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager
import jp.bravavo.rgroup.android.googleplay.share.TimePickerDialogFragment

/**
 * スケジュール作成・編集画面
 *
 * 呼び出し元
 *  CtlScheduleList    : ExtraKeyType SCHEDULE_LIST,    ExtraKeyParams [選択日(yyyy-MM-dd), 表示中の対象ID]
 *  CtlScheduleDetails : ExtraKeyType SCHEDULE_DETAILS, ExtraKeyParams [scheduleID, scheduleSkewerID]
 * 登録できたら RESULT_OK を返して閉じる。
 *
 * サーバー
 *  Schedule_CheckParticipantsCount(@1 rgId) : 参加者数の上限
 *  Facility_CheckOverlapFacility(@1 comId, @2 facilityID, @3 除外するscheduleSkewerID, @4 startTime, @5 endTime,
 *      @6 allDay, @7 repeatSchedule, @8 repeatStartDate, @9 repeatEndDate, @10 repeatWeek) : 重なる予約の件数
 *  insert_scheduleParsonal @1..@23 : insertParams() の順
 */
class CtlScheduleCreate : CtlScheduleBase(), ControllerInterface, View.OnClickListener,
    DatePickerDialogFragment.Callbacks, TimePickerDialogFragment.Callbacks {

    /**
     * The settings and selection intents are built once in setIntent; their extras are set again
     * on every click.
     */
    private lateinit var iRepeatSettings: Intent
    private lateinit var iNoticeSettings: Intent
    private lateinit var iColorSettings: Intent
    private lateinit var iSelectParticipants: Intent
    private lateinit var iSelectFacilities: Intent

    private lateinit var txt_header_title: TextView
    private lateinit var txt_create: TextView
    private lateinit var edit_title: EditText
    private lateinit var chk_all_day: AppCompatCheckBox
    private lateinit var txt_start_date: TextView
    private lateinit var txt_start_time: TextView
    private lateinit var txt_end_date: TextView
    private lateinit var txt_end_time: TextView
    private lateinit var txt_repeat_schedule: TextView
    private lateinit var txt_participant: TextView
    private lateinit var txt_facility: TextView
    private lateinit var txt_advance_notice: TextView
    private lateinit var img_color: ImageView
    private lateinit var txt_background_color: TextView
    private lateinit var edit_content: EditText

    /**
     * True only for the SCHEDULE_DETAILS caller; getSrvInsertSqlite returns at once when it is
     * false.
     */
    private var _isUpdate = false
    /**
     * Stays "" for a new schedule; the skewer id is also passed to the facility overlap check.
     */
    private var _scheduleId = ""
    private var _scheduleSkewerId = ""
    /**
     * Organizer is the logged-in user for a new schedule and comes from the loaded row when
     * editing.
     */
    private var _organizerID = ""
    private var _organizerComId = ""
    /**
     * The pickers receive these same Calendar objects and change them in place, so they are never
     * replaced, only set.
     */
    private val _startCal: Calendar = Calendar.getInstance()
    private val _endCal: Calendar = Calendar.getInstance()
    /**
     * REPEAT_NONE means no repeat; the end date and weekdays are then sent as "".
     */
    private var _repeatSchedule = MdlScheduleParsonal.REPEAT_NONE
    private var _repeatEndDate = ""
    private var _repeatWeek = ""
    /**
     * NOTICE_NONE turns into startNotice "0" in insertParams.
     */
    private var _startNoticeMinute = MdlScheduleParsonal.NOTICE_NONE
    private var _startNoticeTo = MdlScheduleParsonal.NOTICE_TARGET_MYSELF
    /**
     * Key looked up in ScheduleColorManager.backColor and in the GetColorName result.
     */
    private var _scheduleColorID = ScheduleColorManager.DefaultBackColorId
    private var _participantList = ArrayList<TargetStakeholder>()
    private var _facilityList = ArrayList<TargetStakeholder>()

    companion object {
        // 設定画面のリクエストコード
        private const val REQUEST_REPEAT = 1
        private const val REQUEST_NOTICE = 2
        private const val REQUEST_COLOR = 3
        private const val REQUEST_PARTICIPANTS = 4
        private const val REQUEST_FACILITIES = 5
        // Format for startTime and endTime sent to the server.
        private const val DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_create)
        CTLNAME = "CtlScheduleCreate"
        // findViews must come before setVariables, which writes the header and disables
        // txt_create, and both before showViewData.
        setIntent()
        findViews()
        setVariables()
        showViewData()
        // 編集時はサーバーから予定を読み込む
        getSrvInsertSqlite()
    }

    override fun setIntent() {
        iRepeatSettings = Intent(this, CtlScheduleRepeatSettings::class.java)
        iNoticeSettings = Intent(this, CtlScheduleNoticeSettings::class.java)
        iColorSettings = Intent(this, CtlScheduleColorSettings::class.java)
        iSelectParticipants = Intent(this, CtlSelectStakeholdersList::class.java)
        iSelectFacilities = Intent(this, CtlSelectFacilitiesList::class.java)
    }

    override fun findViews() {
        super.setClickListenerCloseButton()
        txt_header_title = findViewById(R.id.txt_header_title)
        txt_create = findViewById(R.id.txt_create)
        txt_create.setOnClickListener(this)
        edit_title = findViewById(R.id.edit_title)
        chk_all_day = findViewById(R.id.chk_all_day)
        chk_all_day.setOnClickListener(this)
        txt_start_date = findViewById(R.id.txt_start_date)
        txt_start_date.setOnClickListener(this)
        txt_start_time = findViewById(R.id.txt_start_time)
        txt_start_time.setOnClickListener(this)
        txt_end_date = findViewById(R.id.txt_end_date)
        txt_end_date.setOnClickListener(this)
        txt_end_time = findViewById(R.id.txt_end_time)
        txt_end_time.setOnClickListener(this)
        txt_repeat_schedule = findViewById(R.id.txt_repeat_schedule)
        txt_repeat_schedule.setOnClickListener(this)
        txt_participant = findViewById(R.id.txt_participant)
        txt_participant.setOnClickListener(this)
        txt_facility = findViewById(R.id.txt_facility)
        txt_facility.setOnClickListener(this)
        txt_advance_notice = findViewById(R.id.txt_advance_notice)
        txt_advance_notice.setOnClickListener(this)
        img_color = findViewById(R.id.img_color)
        txt_background_color = findViewById(R.id.txt_background_color)
        txt_background_color.setOnClickListener(this)
        edit_content = findViewById(R.id.edit_content)
    }

    override fun setVariables() {
        val params = intent.getStringArrayExtra("ExtraKeyParams")!!
        // Seconds and milliseconds are cleared so stored times carry no leftover seconds from
        // Calendar.getInstance.
        _startCal.set(Calendar.SECOND, 0)
        _startCal.set(Calendar.MILLISECOND, 0)
        if (intent.getStringExtra("ExtraKeyType") == CtlMain.RgFunction.SCHEDULE_DETAILS.text) {
            // 編集：読み込みが終わるまで登録させない
            _isUpdate = true
            _scheduleId = params[0] ?: ""
            _scheduleSkewerId = params[1] ?: ""
            txt_header_title.text = getString(R.string.s5054) + getString(R.string.s5200)
            // Registration stays blocked until the loaded row has filled the form.
            txt_create.isEnabled = false
        } else {
            txt_header_title.text = getString(R.string.s5054) + getString(R.string.s5235)
            _organizerID = LoginInfo.RgId ?: ""
            _organizerComId = LoginInfo.ComId ?: ""
            // 選択日の次の正時から1時間（終了は END_TIME:END_TIME_MINUTE まで）
            val day = TimeManager().stringToCalendar(params[0])
            // The start hour is HOUR + 1 capped at END_TIME - 1, so a late selection still leaves
            // an hour slot before END_TIME.
            val startHour = Math.min(HOUR + 1, MdlScheduleParsonal.END_TIME - 1)
            // Date comes from the selected day; minute and second are 0.
            _startCal.set(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DATE], startHour, 0, 0)
            _endCal.time = _startCal.time
            // The end defaults to one hour after the start.
            _endCal.add(Calendar.HOUR_OF_DAY, 1)
            val limit = _startCal.clone() as Calendar
            limit.set(Calendar.HOUR_OF_DAY, MdlScheduleParsonal.END_TIME)
            limit.set(Calendar.MINUTE, MdlScheduleParsonal.END_TIME_MINUTE)
            // The end never passes END_TIME:END_TIME_MINUTE on the start's date.
            if (_endCal.after(limit)) _endCal.time = limit.time
            // 他の社員・設備を表示中なら、その社員を参加者に、その設備を予約先にしておく
            val targetId = if (params.size > 1) params[1] else null
            if (!targetId.isNullOrEmpty() && targetId != LoginInfo.RgId) {
                // CtlScheduleList._targetType decides whether targetId is read as an rgId or a
                // facility id.
                if (CtlScheduleList._targetType == TargetStakeholderManager.TYPE_RGID) {
                    _participantList = TargetStakeholderManager.convertRgIdsToTargetStakeholderList(this, targetId)
                } else {
                    _facilityList = TargetStakeholderManager.convertFacilityIdToTargetStakeholderList(this, targetId)
                }
            }
        }
    }

    // 画面に値を表示
    fun showViewData() {
        // All-day only hides the time fields; the Calendars keep their times until createSchedule
        // zeros copies of them.
        val allDay = chk_all_day.isChecked
        txt_start_date.text = TimeManager.getDateWeekCountryFormat(this, _startCal)
        txt_end_date.text = TimeManager.getDateWeekCountryFormat(this, _endCal)
        txt_start_time.text = TimeManager.getTimeCountryFormat(this, _startCal.time)
        txt_end_time.text = TimeManager.getTimeCountryFormat(this, _endCal.time)
        txt_start_time.visibility = if (allDay) View.GONE else View.VISIBLE
        txt_end_time.visibility = if (allDay) View.GONE else View.VISIBLE

        // 繰り返し（開始日は予定の開始日）
        val repeatEnd = if (_repeatEndDate == "") _startCal else TimeManager().stringToCalendar(_repeatEndDate)
        txt_repeat_schedule.text = getRepeatText(_repeatSchedule, _startCal, repeatEnd, _repeatWeek)

        txt_participant.text = _participantList.joinToString(", ") { it.targetName }
        txt_facility.text = _facilityList.joinToString(", ") { it.targetName }
        txt_advance_notice.text = getStartNoticeText(_startNoticeMinute, _startNoticeTo)

        // 背景色
        val shape = ResourcesCompat.getDrawable(resources, R.drawable.frame_blue, null)!!.mutate() as GradientDrawable
        shape.setColor(Color.parseColor(ScheduleColorManager.backColor[_scheduleColorID]))
        img_color.background = shape
        txt_background_color.text = ScheduleColorManager().GetColorName(resources)[_scheduleColorID]
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.txt_create -> createSchedule()
            R.id.chk_all_day -> showViewData()
            // The pickers write the Calendar and the TextView directly, then call
            // interlockDatePiker or interlockTimePicker.
            R.id.txt_start_date -> showDatePicker(txt_start_date, _startCal)
            R.id.txt_end_date -> showDatePicker(txt_end_date, _endCal)
            R.id.txt_start_time -> showTimePicker(txt_start_time, _startCal)
            R.id.txt_end_time -> showTimePicker(txt_end_time, _endCal)
            R.id.txt_repeat_schedule -> {
                iRepeatSettings.putExtra(
                    "ExtraKeyParams",
                    arrayOf(_repeatSchedule, ConvertManager.CalendarToStringDate(_startCal), _repeatEndDate, _repeatWeek)
                )
                startActivityForResult(iRepeatSettings, REQUEST_REPEAT)
            }
            R.id.txt_advance_notice -> {
                iNoticeSettings.putExtra("ExtraKeyParams", arrayOf(_startNoticeMinute.toString(), _startNoticeTo))
                startActivityForResult(iNoticeSettings, REQUEST_NOTICE)
            }
            R.id.txt_background_color -> {
                iColorSettings.putExtra("ExtraKeyParams", arrayOf(_scheduleColorID))
                startActivityForResult(iColorSettings, REQUEST_COLOR)
            }
            R.id.txt_participant -> {
                iSelectParticipants.putExtra("ExtraKeyParams", arrayOf(getString(R.string.s5124)))
                // The current selection is passed so the list opens with it preselected.
                iSelectParticipants.putExtra(CtlSelectStakeholdersList.EXTRA_KEY_VALUES, _participantList)
                startActivityForResult(iSelectParticipants, REQUEST_PARTICIPANTS)
            }
            R.id.txt_facility -> {
                iSelectFacilities.putExtra("ExtraKeyParams", arrayOf(getString(R.string.s_schedule_select_facility)))
                iSelectFacilities.putExtra(CtlSelectStakeholdersList.EXTRA_KEY_VALUES, _facilityList)
                startActivityForResult(iSelectFacilities, REQUEST_FACILITIES)
            }
        }
    }

    private fun showDatePicker(textView: TextView, calendar: Calendar) {
        val dp = DatePickerDialogFragment(textView, calendar)
        dp.setCallbacks(this)
        dp.show(supportFragmentManager, null)
    }

    private fun showTimePicker(textView: TextView, calendar: Calendar) {
        val tp = TimePickerDialogFragment(textView, calendar)
        tp.setCallbacks(this)
        tp.show(supportFragmentManager, null)
    }

    // 開始が終了より後になったら、終了を開始の1時間後（終日は同じ日）にする
    override fun interlockDatePiker() {
        interlockStartEnd()
    }

    override fun interlockTimePicker() {
        interlockStartEnd()
    }

    private fun interlockStartEnd() {
        // Only an end before the start is corrected; e.g. a start moved to 15:00 with the end at
        // 11:00 gives an end of 16:00, or the same moment when all-day.
        if (_endCal.before(_startCal)) {
            _endCal.time = _startCal.time
            if (!chk_all_day.isChecked) _endCal.add(Calendar.HOUR_OF_DAY, 1)
        }
        showViewData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled screen or one without data changes nothing and skips the redraw.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            REQUEST_REPEAT -> {
                // ResultKey1:表示文言 ResultKey2:種別 ResultKey3:終了日 ResultKey4:曜日
                _repeatSchedule = data.getStringExtra("ResultKey2") ?: MdlScheduleParsonal.REPEAT_NONE
                _repeatEndDate = data.getStringExtra("ResultKey3") ?: ""
                _repeatWeek = data.getStringExtra("ResultKey4") ?: ""
                // Turning the repeat off also drops the end date.
                if (_repeatSchedule == MdlScheduleParsonal.REPEAT_NONE) _repeatEndDate = ""
            }
            REQUEST_NOTICE -> {
                // ResultKey2:通知分 ResultKey3:通知先
                _startNoticeMinute = (data.getStringExtra("ResultKey2") ?: "0").toInt()
                _startNoticeTo = data.getStringExtra("ResultKey3") ?: MdlScheduleParsonal.NOTICE_TARGET_MYSELF
            }
            REQUEST_COLOR -> {
                _scheduleColorID = data.getStringExtra("ResultKey1") ?: ScheduleColorManager.DefaultBackColorId
            }
            REQUEST_PARTICIPANTS -> {
                val tsList = data.getSerializableExtra(CtlSelectStakeholdersList.RESULT_KEY_VALUES) as ArrayList<TargetStakeholder>?
                _participantList = toParticipants(tsList ?: ArrayList())
            }
            REQUEST_FACILITIES -> {
                val tsList = data.getSerializableExtra(CtlSelectStakeholdersList.RESULT_KEY_VALUES) as ArrayList<TargetStakeholder>?
                _facilityList = tsList ?: ArrayList()
            }
        }
        // Every accepted result redraws the form from the fields.
        showViewData()
    }

    // 参加者は社員のみ：組織が選ばれたらその組織の社員にする
    private fun toParticipants(tsList: ArrayList<TargetStakeholder>): ArrayList<TargetStakeholder> {
        // Ids are collected first and deduplicated at the end.
        val rgIds = ArrayList<String>()
        val db = Ras_db(this)
        try {
            for (t in tsList) {
                // A section adds every non-deleted employee of that company and section; target
                // types other than section and rgId are skipped.
                if (t.targetType == TargetStakeholderManager.TYPE_SECTIONID) {
                    val c = db.readableDatabase.rawQuery(
                        "SELECT rgId FROM empMaster WHERE comID = ? AND sectionID = ? AND deleted = '0' ;",
                        arrayOf(t.targetComId, t.targetId)
                    )
                    while (c.moveToNext()) rgIds.add(c.getString(0))
                    c.close()
                } else if (t.targetType == TargetStakeholderManager.TYPE_RGID) {
                    rgIds.add(t.targetId)
                }
            }
        } catch (e: Exception) {
            // On a database error the ids collected so far are still used.
            Log.e(CTLNAME, "##### DBのエクセプション発生 toParticipants() ##### e=$e")
        } finally {
            db.close()
        }
        // distinct keeps the first occurrence; e.g. a section with A and B plus B chosen alone
        // gives "A,B".
        return TargetStakeholderManager.convertRgIdsToTargetStakeholderList(this, rgIds.distinct().joinToString(","))
    }

    /* 編集時：サーバーから予定を取得して画面に表示 */
    override fun getSrvInsertSqlite() {
        if (!_isUpdate) return
        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            val ras2http = HttpConnect()
            var row: Array<String>? = null
            // The default message is the general error; a null response switches it to the
            // connection error.
            var message: Toast? = toastErr
            try {
                val recvData = ras2http.http2data(
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword,
                    MdlScheduleParsonal.srvGetScheduleDetail,
                    arrayOf(LoginInfo.RgId, LoginInfo.RgId, _scheduleId)
                )
                if (recvData == null) message = toastErrInternet
                if (ras2http.checkSqlResult(recvData) == HttpConnect.SrvSqlReturn.OK) {
                    // Only the first row is used; no rows leaves row null.
                    row = ras2http.httpResultSplit(recvData!!).firstOrNull()
                }
            } catch (e: Exception) {
                Log.e(CTLNAME, "##### エクセプション発生 getSrvInsertSqlite() ##### e=$e")
            }
            handler.post {
                val r = row
                // No response, a server error, no row or an exception all close the editor.
                if (r == null) {
                    // 読み込めなければ編集できない
                    message?.show()
                    finish()
                    return@post
                }
                setScheduleRow(r)
                showViewData()
                // Enabled only now, so a save cannot send an unloaded form.
                txt_create.isEnabled = true
            }
        }).start()
    }

    // Schedule_GetScheduleDetail の1行を画面変数へ
    // 0:rgId 1:scheduleID 2:scheduleSkewerID 3:organizerID 4:organizerComId 7:facilityID 9:participants
    // 12:startTime 13:endTime 14:allDay 16:title 17:contents 18:scheduleColorID 20:startNotice
    // 21:startNoticeMinute 22:startNoticeTo 23:repeatSchedule 24:repeatStartDate 25:repeatEndDate 27:repeatWeek
    private fun setScheduleRow(row: Array<String>) {
        val timeManager = TimeManager()
        _scheduleSkewerId = row[2]
        _organizerID = row[3]
        _organizerComId = row[4]
        _facilityList = TargetStakeholderManager.convertFacilityIdToTargetStakeholderList(this, row[7])
        _participantList = TargetStakeholderManager.convertRgIdsToTargetStakeholderList(this, row[9])
        _startCal.time = timeManager.stringToCalendar(row[12]).time
        _endCal.time = timeManager.stringToCalendar(row[13]).time
        // All-day is on only when the column equals MdlScheduleParsonal.ALLDAY.
        chk_all_day.isChecked = row[14] == MdlScheduleParsonal.ALLDAY
        edit_title.setText(row[16])
        edit_content.setText(row[17])
        // An empty color keeps the default.
        if (row[18].isNotEmpty()) _scheduleColorID = row[18]
        // Notice values are taken only when startNotice is "1" and a minute value exists;
        // otherwise the defaults stay.
        if (row[20] == "1" && row[21].isNotEmpty()) {
            _startNoticeMinute = row[21].toInt()
            _startNoticeTo = row[22]
        }
        // An empty repeat column means no repeat.
        _repeatSchedule = if (row[23] == "") MdlScheduleParsonal.REPEAT_NONE else row[23]
        if (_repeatSchedule != MdlScheduleParsonal.REPEAT_NONE) {
            // The repeat end is normalized to date text through CalendarToStringDate.
            _repeatEndDate = ConvertManager.CalendarToStringDate(timeManager.stringToCalendar(row[25]))
            _repeatWeek = row[27]
            // 繰り返しは全体を編集するので、開始・終了を初回の日付に戻す
            if (row[24].isNotEmpty()) {
                val first = timeManager.stringToCalendar(row[24])
                // The day difference uses only the date part of startTime (its first 10
                // characters), so the time of day does not count; start and end shift by the same
                // days, keeping times and duration.
                val diff = TimeManager.differenceDays(first.time, timeManager.stringToCalendar(row[12].substring(0, 10)).time)
                _startCal.add(Calendar.DATE, diff)
                _endCal.add(Calendar.DATE, diff)
            }
        }
    }

    override fun contentsFromView() {
    }

    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }

    // 先頭がSQL、続いて insert_scheduleParsonal の23個のパラメータ
    // 1:rgId 2:scheduleID 3:scheduleSkewerID 4:organizerID 5:organizerComId 6:facilityID 7:participants
    // 8:startTime 9:endTime 10:allDay 11:dayAfterDay 12:title 13:contents 14:scheduleColorID 15:cookieSendMail
    // 16:startNotice 17:startNoticeMinute 18:startNoticeTo 19:repeatSchedule 20:repeatStartDate
    // 21:repeatEndDate 22:repeatLimitOn 23:repeatWeek
    private fun insertParams(
        facilityIds: String, participants: String, startTime: String, endTime: String, allDay: String,
        dayAfterDay: String, title: String, contents: String, repeatStartDate: String
    ): Array<String> {
        // The repeat fields are sent only when a repeat is set; otherwise they are blanks and
        // repeatLimitOn is "0".
        val isRepeat = _repeatSchedule != MdlScheduleParsonal.REPEAT_NONE
        // Element 0 is the SQL name, so each array index equals the parameter number;
        // createSchedule reads params[20], params[21] and params[23] for repeatStartDate,
        // repeatEndDate and repeatWeek.
        return arrayOf(
            MdlScheduleParsonal.srvInsertScheduleParsonal,
            LoginInfo.RgId!!,
            _scheduleId,
            _scheduleSkewerId,
            _organizerID,
            _organizerComId,
            facilityIds,
            participants,
            startTime,
            endTime,
            allDay,
            dayAfterDay,
            title,
            contents,
            _scheduleColorID,
            "0",
            if (_startNoticeMinute == MdlScheduleParsonal.NOTICE_NONE) "0" else "1",
            _startNoticeMinute.toString(),
            _startNoticeTo,
            _repeatSchedule,
            if (isRepeat) repeatStartDate else "",
            if (isRepeat) _repeatEndDate else "",
            if (isRepeat) "1" else "0",
            if (isRepeat) _repeatWeek else ""
        )
    }

    // 入力チェックの後、参加者数・設備の重複を確かめて登録する
    private fun createSchedule() {
        // Trimming with <= ' ' removes control characters as well as spaces; a blank title stops
        // here.
        val title = edit_title.text.toString().trim { it <= ' ' }
        if (title.isEmpty()) {
            Toast.makeText(this, getString(R.string.s5058), Toast.LENGTH_LONG).show()
            return
        }
        val allDay = chk_all_day.isChecked
        val start = _startCal.clone() as Calendar
        val end = _endCal.clone() as Calendar
        // Only the copies are zeroed; the on-screen Calendars keep their times.
        if (allDay) {
            // 終日は日付のみ
            for (cal in arrayOf(start, end)) {
                cal.set(Calendar.HOUR_OF_DAY, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)
            }
        }
        val startDate = ConvertManager.CalendarToStringDate(start)
        val endDate = ConvertManager.CalendarToStringDate(end)
        // Rejected when the end precedes the start, or when a repeat's end date text is less than
        // the start date text.
        if (end.before(start) ||
            (_repeatSchedule != MdlScheduleParsonal.REPEAT_NONE && _repeatEndDate < startDate)) {
            Toast.makeText(this, getString(R.string.s_schedule_date_err), Toast.LENGTH_LONG).show()
            return
        }
        val startTime = ConvertManager.CalendarToString(start, DATE_TIME_FORMAT)
        val endTime = ConvertManager.CalendarToString(end, DATE_TIME_FORMAT)
        val allDayValue = if (allDay) MdlScheduleParsonal.ALLDAY else MdlScheduleParsonal.NO_ALLDAY
        // A schedule spanning two or more dates is flagged as day-after-day.
        val dayAfterDay = if (startDate != endDate) MdlScheduleParsonal.DAYAFTERDAY else MdlScheduleParsonal.NO_DAYAFLTERDAY
        val participants = _participantList.joinToString(",") { it.targetId }
        val facilityIds = _facilityList.joinToString(",") { it.targetId }
        // Counted after section expansion, since _participantList holds employees only.
        val participantCount = _participantList.size
        val params = insertParams(facilityIds, participants, startTime, endTime, allDayValue, dayAfterDay,
            title, edit_content.text.toString(), startDate)
        // The {0} placeholder in s5254 is filled with the participants label.
        val toastLimit = Toast.makeText(
            this, getString(R.string.s5254).replace("{0}", getString(R.string.s_schedule_participants)), Toast.LENGTH_LONG)
        val toastOverlap = Toast.makeText(this, getString(R.string.s_schedule_facility_overlap), Toast.LENGTH_LONG)

        val loading = CtlLoading(this)
        loading.show()
        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            val rcsv = CsvManager()
            val ras2http = HttpConnect()
            val sqliteManager = SQLiteManager()
            var okFlg = false
            var message: Toast? = toastErr
            try {
                // 参加者数の上限チェック
                if (participantCount > 0) {
                    val res = ras2http.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                        MdlScheduleParsonal.srvCheckParticipantsCount, arrayOf(LoginInfo.RgId))
                    if (res == null) {
                        message = toastErrInternet
                        return@Runnable
                    }
                    // A server error keeps the default error toast.
                    if (ras2http.checkSqlResult(res) != HttpConnect.SrvSqlReturn.OK) return@Runnable
                    if (participantCount > ras2http.httpResultSplit(res)[0][0].trim().toInt()) {
                        message = toastLimit
                        return@Runnable
                    }
                }
                // 設備の重複チェック（編集中の予定自身は除く）
                if (facilityIds != "") {
                    val res = ras2http.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                        MdlFacilitySchedule.srvCheckOverlapFacility,
                        arrayOf(LoginInfo.ComId, facilityIds, _scheduleSkewerId, startTime, endTime, allDayValue,
                            _repeatSchedule, params[20], params[21], params[23]))
                    if (res == null) {
                        message = toastErrInternet
                        return@Runnable
                    }
                    if (ras2http.checkSqlResult(res) != HttpConnect.SrvSqlReturn.OK) return@Runnable
                    // Any overlapping reservation count above 0 stops the save.
                    if (ras2http.httpResultSplit(res)[0][0].trim().toInt() > 0) {
                        message = toastOverlap
                        return@Runnable
                    }
                }
                // 登録と、開始月のスケジュールの再取得
                val cntsData =
                    rcsv.createCsvCustom(*params) + "\n" +
                    rcsv.createCsv(MdlScheduleParsonal.srvGetScheduleListMonth, LoginInfo.RgId!!, LoginInfo.RgId!!, startDate) + "\n"
                val table = ras2http.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, cntsData)
                if (table == null) {
                    message = toastErrInternet
                    return@Runnable
                }
                if (ras2http.checkSqlResult(table) == HttpConnect.SrvSqlReturn.OK) {
                    val db = Ras_db(applicationContext)
                    // The start month's local rows are deleted with rgId and the start date three
                    // times, then replaced by the returned rows.
                    sqliteManager.deleteInsert(
                        db,
                        table,
                        MdlScheduleParsonal.deleteAllMonthScheduleParsonal,
                        MdlScheduleParsonal.insertScheduleParsonal,
                        arrayOf(LoginInfo.RgId!!, startDate, startDate, startDate)
                    )
                    db.close()
                    okFlg = true
                }
            } catch (e: Exception) {
                Log.e(CTLNAME, "#### createSchedule() エラー発生 ##### e=$e")
            } finally {
                // return@Runnable inside the try still runs this finally, so the loading dialog
                // closes and a result is posted on every path.
                loading.close()
                handler.post {
                    // Success hides the keyboard, shows the sent toast and returns RESULT_OK; any
                    // failure shows the chosen message and keeps the form open.
                    if (okFlg) {
                        SystemManager.disableSoftKeyboard(this)
                        toastSend!!.show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        message?.show()
                    }
                }
            }
        }).start()
    }
}
