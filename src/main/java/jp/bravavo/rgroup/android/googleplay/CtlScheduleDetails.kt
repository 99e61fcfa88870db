/*
 * Shows one schedule entry fetched from the server and lets the user who owns it delete it, edit
 * it in the create screen, or answer yes or no to attending. onCreate wires the views and reads
 * the owner rgId, schedule id and target type from the launching intent. getSrvInsertSqlite then
 * loads the row on a worker thread into the underscore fields and posts showViewData to the main
 * thread, which draws them and reveals the hidden root layout. Delete and agreement each send an
 * execute statement plus a list query in one request, pass the returned table to
 * SQLiteManager.deleteInsert for the scheduleParsonal table, and on success close the screen with
 * RESULT_OK. The edit button opens CtlScheduleCreate, and this screen closes with RESULT_OK as
 * soon as that screen returns it.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.res.ResourcesCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.ScheduleColorManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

/**
 * Handles clicks for its own views itself, and overrides the controller steps that onCreate runs
 * in a fixed order.
 */
class CtlScheduleDetails : CtlScheduleBase(), View.OnClickListener,
    ControllerInterface {
    /**
     * Intent for CtlScheduleCreate, built in setIntent. It is lateinit, so the edit button relies
     * on onCreate having run setIntent first; the same instance is reused on every click, and
     * putExtra overwrites the same keys each time.
     */
    private lateinit var iScheduleCreate: Intent
    
    /**
     * View references filled by findViews; all are lateinit, so any access before findViews throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var img_menu: ImageView
    private lateinit var img_close: ImageView
    private lateinit var layout_schedule_header: LinearLayout
    private lateinit var txt_title: TextView
    private lateinit var img_organizer: ImageView
    private lateinit var txt_organizer: TextView
    private lateinit var txt_schedule_date: TextView
    private lateinit var layout_repeat_schedule: LinearLayout
    private lateinit var txt_repeat_schedule: TextView
    private lateinit var layout_participant: LinearLayout
    private lateinit var txt_participant: TextView
    private lateinit var layout_facility: LinearLayout
    private lateinit var txt_facility: TextView
    private lateinit var layout_advance_notice: LinearLayout
    private lateinit var txt_advance_notice: TextView
    private lateinit var layout_content: LinearLayout
    private lateinit var txt_content: TextView
    /**
     * Floating edit button whose bottom margin showViewData sets depending on whether the
     * agreement footer is shown.
     */
    private lateinit var btn_edit_schedule: FloatingActionButton
    private lateinit var layout_footer: LinearLayout
    private lateinit var txt_agreement_yes: TextView
    private lateinit var txt_agreement_no: TextView
    
    /**
     * Owner rgId of the shown schedule, from the first intent parameter. When it differs from
     * LoginInfo.RgId the edit controls are hidden, and deleteSchedule sends it as the first
     * procedure argument.
     */
    private var _scheduleRgId = ""
    /**
     * Schedule id from the intent; used as a key in the detail query, the edit extras, the delete
     * call and the agreement update.
     */
    private var _scheduleId = ""
    /**
     * The nullable fields below start as empty strings and are overwritten from the single server
     * row in getSrvInsertSqlite. If that load throws part way, the remaining ones keep these empty
     * defaults, which showViewData treats as not set for the optional sections.
     */
    private var _scheduleSkewerId: String? = ""
    private var _organizerID: String? = ""
    private var _organizerComId: String? = ""
    private var _organizerName: String? = ""
    private var _organizerProfileName: String? = ""
    private var _facilityName: String? = ""
    private var _participantsName: String? = ""
    private var _stampTime: String? = ""
    /**
     * Timestamp of the entry as text. deleteSchedule passes it to the delete procedure and to the
     * month window, and setAgreement takes its first 10 characters as the day.
     */
    private var _startTime: String? = ""
    private var _endTime: String? = ""
    private var _allDay: String? = ""
    private var _dayAfterDay: String? = ""
    private var _title: String? = ""
    private var _contents: String? = ""
    private var _scheduleColorID: String? = ""
    private var _startNotice: String? = ""
    private var _startNoticeMinute: String? = ""
    private var _startNoticeTo: String? = ""
    private var _repeatSchedule: String? = ""
    private var _repeatStartDate: String? = ""
    private var _repeatEndDate: String? = ""
    private var _repeatLimitOn: String? = ""
    private var _repeatWeek: String? = ""
    private var _agreement: String? = ""
    
    /**
     * Delete scope sent as the last procedure argument. The menu dialogs set it to "0", "1" or "2"
     * just before deleteSchedule runs; the non-repeating path always uses "1".
     */
    private var _scheduleDeleteType = ""
    /**
     * Third intent parameter; exactly "rgId" selects the personal detail query, and any other
     * value selects the facility one.
     */
    private var _targetType = ""
    
    /**
     * The order matters. setIntent and findViews must come before setVariables, which touches
     * img_menu and btn_edit_schedule, and setVariables must come before getSrvInsertSqlite, which
     * reads the ids and target type it sets. getSrvInsertSqlite also creates the toast and
     * toastErr objects that the delete and agreement paths show later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_details)
        CTLNAME = "CtlScheduleDetails"
        _activity = this
        
        // 読み込み準備
        val layoutTransmission = findViewById<View>(R.id.first_coordinator_layout)
        // The root stays hidden until the server data has been drawn; the posted block in
        // getSrvInsertSqlite makes it visible again.
        layoutTransmission.visibility = View.INVISIBLE
        
        setIntent()
        findViews()
        setVariables()
        getSrvInsertSqlite()
    }
    
    override fun findViews() {
        // The close button listener comes from the base class; the menu, edit and two agreement
        // views are routed to onClick here.
        super.setClickListenerCloseButton()
        // toolbar
        img_menu = findViewById(R.id.img_menu)
        img_menu.setOnClickListener(this)
        
        layout_schedule_header = findViewById(R.id.layout_schedule_header)
        txt_title = findViewById(R.id.txt_title)
        
        img_organizer = findViewById(R.id.img_organizer)
        txt_organizer = findViewById(R.id.txt_organizer)
        
        txt_schedule_date = findViewById(R.id.txt_schedule_date)
        
        layout_repeat_schedule = findViewById(R.id.layout_repeat_schedule)
        txt_repeat_schedule = findViewById(R.id.txt_repeat_schedule)
        
        layout_participant = findViewById(R.id.layout_participant)
        txt_participant = findViewById(R.id.txt_participant)
        
        layout_facility = findViewById(R.id.layout_facility)
        txt_facility = findViewById(R.id.txt_facility)
        
        layout_advance_notice = findViewById(R.id.layout_advance_notice)
        txt_advance_notice = findViewById(R.id.txt_advance_notice)
        
        layout_content = findViewById(R.id.layout_content)
        txt_content = findViewById(R.id.txt_content)
        
        btn_edit_schedule = findViewById(R.id.btn_edit_schedule)
        btn_edit_schedule.setOnClickListener(this)
        
        layout_footer = findViewById(R.id.layout_footer)
        txt_agreement_yes = findViewById(R.id.txt_agreement_yes)
        txt_agreement_yes.setOnClickListener(this)
        txt_agreement_no = findViewById(R.id.txt_agreement_no)
        txt_agreement_no.setOnClickListener(this)
    }
    
    override fun setVariables() {
        // Expects an array of at least three strings: owner rgId, schedule id and target type. A
        // missing extra throws at the !!, and fewer than three entries throw
        // ArrayIndexOutOfBoundsException, both before any loading starts.
        val params = intent.getStringArrayExtra("ExtraKeyParams")
        _scheduleRgId = params!![0] //rgId
        _scheduleId = params[1] // scheduleID
        _targetType = params[2] // "rgId" or facility
        
        // A schedule owned by another rgId is read-only: the delete menu, the edit button and the
        // agreement footer are removed. showViewData never sets the footer back to visible, so it
        // stays hidden for such entries.
        if (_scheduleRgId != LoginInfo.RgId) {
            img_menu.visibility = View.INVISIBLE
            btn_edit_schedule.hide()
            layout_footer.visibility = View.GONE
        }
    }
    
    override fun onClick(v: View) {
        when (v.id) {
            R.id.img_menu -> { // header - メニューボタンをクリックした時の処理
                // The popup has a single entry, so position 0 is the only case handled below.
                val items = arrayOf<String>(
                    getString(R.string.s5036)// Delete
                )
                val adapter = ArrayAdapter<String>(this, R.layout.rg_list_item, items)
                // ListPopupWindowにアダプター(候補項目)を設定
                val window = ListPopupWindow(this).apply {
                    // 項目表示のためのポップアップ ウィンドウの幅をdp単位で設定
                    width = ConvertManager.convertDipToPixel(this@CtlScheduleDetails, 200F)
                    setAdapter(adapter)
                    // 項目がクリックされた時の処理を登録する
                    setOnItemClickListener { parent, view, position, id ->
                        val item = adapter.getItem(position) as String
                        when (position) {
                            0 -> { // Delete
                                // Non-repeating entries (repeatSchedule empty or "0") get a plain
                                // confirm dialog and are deleted with scope "1". Repeating entries
                                // get a scope picker instead.
                                if (_repeatSchedule == "" || _repeatSchedule == "0") {
                                    AlertDialog.Builder(parent.context)
                                        .setMessage(getString(R.string.s5133))
                                        .setPositiveButton(getString(R.string.s5003)) { _x, _ -> //削除
                                            this.dismiss()
                                            _scheduleDeleteType = "1" //Only this data
                                            deleteSchedule()
                                        }
                                        .setNegativeButton(getString(R.string.s5023)) { _x, _ -> //キャンセル
                                            this.dismiss()
                                        }.show()
                                } else {
                                    // Item order defines the scope: indexes 0, 1 and 2 map to "0",
                                    // "1" and "2". Index 3 is cancel, which leaves
                                    // _scheduleDeleteType unchanged and skips the call.
                                    val items = arrayOf<String>(
                                        getString(R.string.s5202), // All data
                                        getString(R.string.s5203), // After and this data
                                        getString(R.string.s5204), // Before and this data
                                        getString(R.string.s5023) // Cancel
                                    )
                                    AlertDialog.Builder(parent.context)
                                        .setTitle(getString(R.string.s5205))
                                        .setItems(items) { _x, which ->
                                            when (which) {
                                                0 -> { // All data
                                                    _scheduleDeleteType = "0"
                                                }
                                                1 -> { // After and this data
                                                    _scheduleDeleteType = "1"
                                                }
                                                2 -> { // Before and this data
                                                    _scheduleDeleteType = "2"
                                                }
                                            }
                                            // The popup closes for every choice, cancel included.
                                            this.dismiss()
                                            // Cancel (3) does not delete
                                            if(which < 3) {
                                                deleteSchedule()
                                            }
                                       }.show()
                                }
                            }
                        }
                    }
                }
                // Anchored to the menu icon so the list drops down from it.
                window.anchorView = img_menu
                window.show() // Popup

            }
            R.id.btn_edit_schedule -> {
                // Passes the function type and a two-element array (schedule id, skewer id) to the
                // create screen. The request code equals SCHEDULE_DETAILS.id so onActivityResult
                // can recognise its return.
                iScheduleCreate.putExtra("ExtraKeyType", CtlMain.RgFunction.SCHEDULE_DETAILS.text) // Function type
                iScheduleCreate.putExtra("ExtraKeyParams", arrayOf(_scheduleId, _scheduleSkewerId))
                startActivityForResult(iScheduleCreate, CtlMain.RgFunction.SCHEDULE_DETAILS.id)
            }
            // The answer buttons send "1" for yes and "0" for no to setAgreement.
            R.id.txt_agreement_yes -> setAgreement("1")
            R.id.txt_agreement_no -> setAgreement("0")
        }
    }
    
    /**
     * Sends the delete together with a month query for the personal schedule list in one request,
     * then replaces the matching local SQLite rows with the returned table. This screen closes
     * with the success toast only when the server call succeeded; otherwise it shows the
     * operation-error toast.
     */
    fun deleteSchedule() {
        // The success toast is built here on the main thread. The failure toast shown below is the
        // one created in getSrvInsertSqlite, so that method must have run first.
        toastOk = Toast.makeText(
            this,
            getString(R.string.s5037),
            Toast.LENGTH_LONG
        )
        // The loading dialog covers the whole request and is closed in finally whether the call
        // succeeds, fails or throws.
        val loading = CtlLoading(this)
        loading.show()
        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            val rcsv = CsvManager()
            val ras2http = HttpConnect()
            val sqliteManager = SQLiteManager()
            var okFlg = false
            // The delete procedure receives owner rgId, schedule id, skewer id, organizer id,
            // stamp time and scope. A null in any of the !! fields throws and ends in the error
            // toast.
            try {
                //削除
                val srvExecuteManager = rcsv.createCsvCustom(
                    "EXECUTE [dbo].[delete_scheduleParsonal] @1, @2, @3, @4, @5, @6 "
                    , _scheduleRgId
                    , _scheduleId
                    , _scheduleSkewerId!!
                    , _organizerID!!
                    , _stampTime!!
                    , _scheduleDeleteType
                )
                //srv to sqlite
                val strSQL =         // スケジュール情報(1ヶ月分) Schedule_GetScheduleListMonth
                    " SELECT                          [rgId]                          ,[scheduleID]                    ,[scheduleSkewerID]              ,[organizerID]                   ,[organizerComId]                ,[organizerName]                 ,[organizerProfileName]          ,[facilityID]                    ,[facilityName]                  ,[participants]                  ,[participantsName]              ,[stampTime]                     ,[startTime]                     ,[endTime]                       ,[allDay]                        ,[dayAfterDay]                   ,[title]                         ,[contents]                      ,[scheduleColorID]               ,[cookieSendMail]                ,[startNotice]                   ,[startNoticeMinute]             ,[startNoticeTo]                 ,[repeatSchedule]                ,[repeatStartDate]               ,[repeatEndDate]                 ,[repeatLimitOn]                 ,[repeatWeek]                    ,[agreement]                     ,[useSchedule]                   ,[registDate]                    ,[updateDate]                    ,[deleted]                   FROM [dbo].[Schedule_GetScheduleListMonth](@1, @2, @3)  ORDER BY [sortColumn]           "
                // クエリーとパラメータの作成
                val schedule = rcsv.createCsv(
                    strSQL,
                    LoginInfo.RgId!!,
                    LoginInfo.RgId!!,
                    _stampTime!!
                )
                // 取得SQLの作成
                val cntsData =
                    srvExecuteManager + "\n" +
                    schedule + "\n"
                // Both statements travel in one newline-joined request, so the delete result and
                // the month list come back together in table.
                val table =
                    ras2http.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, cntsData)
    
                // Only an OK result reaches SQLite; any other result leaves okFlg false and skips
                // deleteInsert.
                val ret = ras2http.checkSqlResult(table)
                if (ret == HttpConnect.SrvSqlReturn.OK) {
                    // Four values for the four ? in the DELETE: rgId, then the stamp three times.
                    // The matched rows are those stamped from 14 days before the start of the
                    // stamp's month up to, but not including, 14 days after its end, plus
                    // multi-day rows ending after 14 days before the month start. For a stamp in a
                    // 30-day month the stamp window spans 14 + 30 + 14 = 58 days.
                    val params2 = arrayOf(LoginInfo.RgId!!, _stampTime!!, _stampTime!!, _stampTime!!)
    
                    val db = Ras_db(applicationContext) // SQLite
                    // deleteInsert receives the returned table, the DELETE with params2 and the
                    // INSERT. The INSERT's 33 columns follow the month query's SELECT order, and
                    // _id is given as null.
                    sqliteManager.deleteInsert(
                        db,
                        table,
                        "DELETE FROM scheduleParsonal  WHERE rgId = ?    AND ((stampTime > datetime(?, 'start of month', '-1 seconds', '-14 days') AND stampTime < datetime(?, 'start of month', '+1 months', '+14 days'))     OR (dayAfterDay = '1' AND endTime > datetime(?, 'start of month', '-14 days')))  ;",
                        "INSERT INTO scheduleParsonal  (_id     ,[rgId]     ,[scheduleID]    ,[scheduleSkewerID]    ,[organizerID]    ,[organizerComId]    ,[organizerName]    ,[organizerProfileName]    ,[facilityID]    ,[facilityName]    ,[participants]    ,[participantsName]    ,[stampTime]    ,[startTime]    ,[endTime]    ,[allDay]    ,[dayAfterDay]    ,[title]    ,[contents]    ,[scheduleColorID]    ,[cookieSendMail]    ,[startNotice]    ,[startNoticeMinute]    ,[startNoticeTo]    ,[repeatSchedule]    ,[repeatStartDate]    ,[repeatEndDate]    ,[repeatLimitOn]    ,[repeatWeek]    ,[agreement]    ,[useSchedule]    ,[registDate]    ,[updateDate]    ,[deleted]    )  VALUES     (null   ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?     ); ",
                        params2
                    )
                    db.close() // SQLite
                    // okFlg is set last, so a throw anywhere above still ends in the error toast.
                    okFlg = true
                }
                
            } catch(e: Exception) {
                // Errors are only logged; the user sees the operation-error toast posted below.
                Log.e(CTLNAME, "#### エラー発生 deleteSchedule() ##### e=" + e)
            }
            finally { loading.close() }
            // After an exception or a non-OK result the error toast is shown and the screen stays
            // open.
            handler.post(Runnable {
                // On success toastOk is shown, RESULT_OK is reported to the caller and this screen
                // closes, all from the main looper.
                if (!okFlg) {
                    toast!!.show()
                    return@Runnable
                }
                toastOk!!.show()
                setResult(Activity.RESULT_OK)
                finish()
            })
        }).start()
    }
    
    /**
     * Draws the loaded fields. It runs on the main thread from getSrvInsertSqlite's post, whose
     * try block catches anything thrown here, in which case the root layout stays hidden.
     */
    fun showViewData() {
        // 背景色
        if (_scheduleColorID!!.isEmpty()) {
            // An empty color id falls back to "001". A non-null id missing from
            // ScheduleColorManager.backColor throws at the !!.
            _scheduleColorID = "001"
        }
        val viewBackColor = ScheduleColorManager.backColor[_scheduleColorID]!!
        layout_schedule_header.setBackgroundColor(Color.parseColor(viewBackColor))
        
        txt_title.text = _title
    
        // The profile image URL is built from the organizer's company id and profile file name.
        val imgUrl =
            HttpConnect.ProfileImagePath + "/" + _organizerComId + "/" + _organizerProfileName
        // A null or empty profile name shows the default img_man01 drawable. Otherwise the URL is
        // set as the view's tag and handed to ImageManager, and the default drawable is used if
        // starting that load throws.
        _organizerProfileName?.let {
            if (it.isNotEmpty()) {
                try {
                    img_organizer?.tag = imgUrl
                    val imageManager = ImageManager()
                    imageManager.imageTasks(img_organizer, imgUrl)
                } catch (e: Exception) {
                    img_organizer?.setImageDrawable(
                        ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null)
                    )
                }
            } else {
                img_organizer?.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.img_man01,
                        null
                    )
                )
            }
        } ?: run {
            img_organizer?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.img_man01,
                    null
                )
            )
        }
        txt_organizer.text = _organizerName

        // Date
        val managerTime = TimeManager()
        // Both times must be non-null strings that stringToCalendar accepts.
        val startTime = managerTime.stringToCalendar(_startTime!!)
        val endTime = managerTime.stringToCalendar(_endTime!!)
        
        // Four layouts: dayAfterDay "1" means a multi-day range, and allDay "1" drops the clock
        // times. Multi-day all-day gives start date ～ end date plus s5045. Multi-day timed gives
        // start date and time, a line break, then end date and time. Single-day all-day gives
        // start date plus s5045. Single-day timed gives the start date, then start time ～ end
        // time, without the end date.
        val txtDate = if(_dayAfterDay == "1") {
            if(_allDay == "1") {
                TimeManager.getDateWeekCountryFormat(applicationContext, startTime) + " ～ " +
                        TimeManager.getDateWeekCountryFormat(applicationContext, endTime) + " " + getString(R.string.s5045)
            } else {
                TimeManager.getDateWeekTimeCountryFormat(applicationContext, startTime) + " ～ \n" +
                        TimeManager.getDateWeekTimeCountryFormat(applicationContext, endTime)
            }
        } else {
            if(_allDay == "1") {
                TimeManager.getDateWeekCountryFormat(applicationContext, startTime) + " " + getString(R.string.s5045)
            } else {
                TimeManager.getDateWeekCountryFormat(applicationContext, startTime) + " " +
                        TimeManager.getTimeCountryFormat(applicationContext, startTime.time) + " ～ " +
                        TimeManager.getTimeCountryFormat(applicationContext, endTime.time)
            }
        }
        txt_schedule_date.text = txtDate
        
        // Repeat Data
        if(_repeatSchedule == "" || _repeatSchedule == "0") {
            // An empty or "0" repeat setting hides the section. Any other value has getRepeatText
            // build the text from the repeat kind, the repeat range and the week string.
            layout_repeat_schedule.visibility = View.GONE
        } else {
            // Both repeat dates and the week string are dereferenced with !!, so a repeating row
            // needs all three.
            val repeatStartDate = managerTime.stringToCalendar(_repeatStartDate!!)
            val repeatEndDate = managerTime.stringToCalendar(_repeatEndDate!!)
            txt_repeat_schedule.text = getRepeatText(_repeatSchedule!!, repeatStartDate, repeatEndDate, _repeatWeek!!)
        }
        
        // _participantsName
        if(_participantsName == "") {
            // The participants, facility and contents sections are each hidden when their text is
            // exactly empty.
            layout_participant.visibility = View.GONE
        } else {
            txt_participant.text =  _participantsName
        }
        
        // _facilityName
        if(_facilityName == "") {
            layout_facility.visibility = View.GONE
        } else {
            txt_facility.text =  _facilityName
        }
        
        // Advance notice is shown only when startNotice is "1". The minute text must parse as an
        // integer, or Integer.valueOf throws NumberFormatException; the caller's catch logs it and
        // the screen stays hidden.
        if(_startNotice == "1") {
            var minute_ = Integer.valueOf(_startNoticeMinute!!)
            // getStartNoticeText receives the parsed minute count and the startNoticeTo value and
            // returns the label text.
            val noticeText = getStartNoticeText(minute_, _startNoticeTo!!)
            txt_advance_notice.text = noticeText
        } else {
            layout_advance_notice.visibility = View.GONE
        }
        
        if(_contents == "") {
            layout_content.visibility = View.GONE
        } else {
            txt_content.text = _contents
        }
    
        // An empty agreement means no answer is requested: the footer is removed and the edit
        // button sits 16dp from the bottom. Otherwise the button is lifted to 64dp (4 × 16) to
        // clear the footer.
        if(_agreement == "") {
            layout_footer.visibility = View.GONE
            val bottomMarginPx = ConvertManager.convertDipToPixel(applicationContext, 16.0f)
            btn_edit_schedule?.let {
                val params = it.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMarginPx )
                it.layoutParams = params
            }
        } else {
            val blueColor = ResourcesCompat.getColor(resources, R.color.text_blue, null)
            val grayColor = ResourcesCompat.getColor(resources, R.color.text_gray, null)
            // Only the current answer is tinted blue: "1" marks yes, and any other non-empty value
            // marks no.
            if(_agreement == "1") {
                txt_agreement_yes.setTextColor(blueColor)
            } else {
                txt_agreement_no.setTextColor(blueColor)
            }

            val bottomMarginPx = ConvertManager.convertDipToPixel(applicationContext, 4f * 16.0f)
            btn_edit_schedule?.let {
                val params = it.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(
                    params.leftMargin,
                    params.topMargin,
                    params.rightMargin,
                    bottomMarginPx
                )
                it.layoutParams = params
            }
        }
    }

    /**
     * Sends the user's attendance answer for this schedule, passes the returned table to
     * deleteInsert and, on success, closes the screen with RESULT_OK. Unlike deleteSchedule,
     * failures post nothing to the handler and leave the screen open.
     */
    private fun setAgreement(agreement: String) { // 1: 参加する, 0:参加しない
        // 読み込み準備
        val loading = CtlLoading(this)
        loading.show()
        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            //최신정보 가져오기
            val rcsv = CsvManager() // ＣＳＶ形式に変換
            val ras2http = HttpConnect()
            val sqliteManager = SQLiteManager()
            var okFlg = false
            // The update procedure gets the logged-in rgId rather than _scheduleRgId, along with
            // the schedule id and the answer.
            try {
                //Agreement
                val srvExecuteManager = rcsv.createCsvCustom(
                    "EXECUTE [dbo].[update_scheduleParsonal_agreement] @1, @2, @3 "
                    , LoginInfo.RgId!! // UserRgId
                    , _scheduleId // ScheduleID
                    , agreement // 0: 参加しない, 1:参加する
                )
                //srv to sqlite
                val strSQL = // スケジュール情報 Schedule_GetScheduleList
                    " SELECT                           [rgId]                          ,[scheduleID]                    ,[scheduleSkewerID]              ,[organizerID]                   ,[organizerComId]                ,[organizerName]                 ,[organizerProfileName]          ,[facilityID]                    ,[facilityName]                  ,[participants]                  ,[participantsName]              ,[stampTime]                     ,[startTime]                     ,[endTime]                       ,[allDay]                        ,[dayAfterDay]                   ,[title]                         ,[contents]                      ,[scheduleColorID]               ,[cookieSendMail]                ,[startNotice]                   ,[startNoticeMinute]             ,[startNoticeTo]                 ,[repeatSchedule]                ,[repeatStartDate]               ,[repeatEndDate]                 ,[repeatLimitOn]                 ,[repeatWeek]                    ,[agreement]                     ,[useSchedule]                   ,[registDate]                    ,[updateDate]                    ,[deleted]                   FROM [dbo].[Schedule_GetScheduleList](@1, @2, @3)  ORDER BY [sortColumn]           "
                // クエリーとパラメータの作成
                val schedule = rcsv.createCsv(
                    strSQL,
                    LoginInfo.RgId!!,
                    LoginInfo.RgId!!,
                    _stampTime!!
                )
                // 取得SQLの作成
                val cntsData =
                    srvExecuteManager + "\n" +
                    schedule + "\n"
                // Both statements go in one request as in deleteSchedule, but the list comes from
                // Schedule_GetScheduleList, called with the logged-in rgId twice and the stamp.
                val table =
                    ras2http.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, cntsData)
                // A null reply shows the connection toast and ends the worker; finally still
                // closes the loading dialog.
                if(table == null) {
                    toastErrInternet!!.show()
                    return@Runnable
                }
                val ret = ras2http.checkSqlResult(table)
                if (ret == HttpConnect.SrvSqlReturn.OK) {
                    // The values fill the four ? placeholders in order. Removed rows are those
                    // overlapping the day of _stampTime, plus all-day rows whose endTime date
                    // (first 10 characters) equals that day (yyyy-MM-dd).
                    val stampDate = _stampTime!!.substring(0, 10)
                    // A stamp shorter than 10 characters throws in substring and ends in the catch
                    // below without touching SQLite.
                    val params2 = arrayOf(LoginInfo.RgId!!, stampDate, stampDate, stampDate)

                    val db = Ras_db(applicationContext) // SQLite
                    sqliteManager.deleteInsert(
                        db,
                        table,
                        "DELETE FROM scheduleParsonal  WHERE rgId = ?    AND ((startTime < datetime(?, '+1 days') AND endTime > ?)     OR  (allDay = '1' AND SUBSTR(endTime, 1, 10) = ?))  ;",
                        "INSERT INTO scheduleParsonal  (_id     ,[rgId]     ,[scheduleID]    ,[scheduleSkewerID]    ,[organizerID]    ,[organizerComId]    ,[organizerName]    ,[organizerProfileName]    ,[facilityID]    ,[facilityName]    ,[participants]    ,[participantsName]    ,[stampTime]    ,[startTime]    ,[endTime]    ,[allDay]    ,[dayAfterDay]    ,[title]    ,[contents]    ,[scheduleColorID]    ,[cookieSendMail]    ,[startNotice]    ,[startNoticeMinute]    ,[startNoticeTo]    ,[repeatSchedule]    ,[repeatStartDate]    ,[repeatEndDate]    ,[repeatLimitOn]    ,[repeatWeek]    ,[agreement]    ,[useSchedule]    ,[registDate]    ,[updateDate]    ,[deleted]    )  VALUES     (null   ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?     ); ",
                        params2
                    )
                    db.close() // SQLite
                    okFlg = true
                } else {
                    // A non-OK result shows toastErr. okFlg stays false, so nothing is posted and
                    // the screen stays open.
                    toastErr!!.show()
                }
            } catch (e: Exception) {
                // Logged only; the return skips the okFlg check, and finally still closes the
                // loading dialog.
                Log.e(CTLNAME, "#### CreateSchedule() エラー発生 ##### e=" + e)
                return@Runnable
            } finally {
                loading.close()
            }
            // Success is reported on the main thread: toastSend is shown, RESULT_OK is set and the
            // screen finishes.
            if (okFlg) {
                handler.post(Runnable {
                    toastSend!!.show()
                    setResult(Activity.RESULT_OK)
                    finish()
                })
            }
        }).start()
    }
    
    /**
     * Creates the two error toasts that deleteSchedule and setAgreement later reuse. It then
     * fetches the single schedule row on a worker thread, copies its columns into the fields and
     * posts showViewData to the main thread.
     */
    override fun getSrvInsertSqlite() {
        toastErr = Toast.makeText(
            this,
            getString(R.string.s5121),
            Toast.LENGTH_LONG
        )
        // 削除失敗
        toast = Toast.makeText(
            this,
            getString(R.string.s_ope_error),
            Toast.LENGTH_LONG
        )
        // handler
        val handler = Handler(Looper.getMainLooper())
        Thread(
            Runnable {
                // サーバー情報 取得
                val ras2http = HttpConnect()
                try {
                    // サーバーから現在の情報を取得
                    if(_targetType == "rgId") {
                        val params = arrayOf(
                            LoginInfo.RgId,
                            _scheduleRgId,
                            _scheduleId
                        )
                        val recvData = ras2http.http2data(
                            LoginInfo.ComId,
                            LoginInfo.ClientId,
                            LoginInfo.SyncPassword,
                            " SELECT                                 [rgId]                          ,[scheduleID]                    ,[scheduleSkewerID]              ,[organizerID]                   ,[organizerComId]                ,[organizerName]                 ,[organizerProfileName]          ,[facilityID]                    ,[facilityName]                  ,[participants]                  ,[participantsName]              ,[stampTime]                     ,[startTime]                     ,[endTime]                       ,[allDay]                        ,[dayAfterDay]                   ,[title]                         ,[contents]                      ,[scheduleColorID]               ,[cookieSendMail]                ,[startNotice]                   ,[startNoticeMinute]             ,[startNoticeTo]                 ,[repeatSchedule]                ,[repeatStartDate]               ,[repeatEndDate]                 ,[repeatLimitOn]                 ,[repeatWeek]                    ,[agreement]                     ,[useSchedule]                   ,[registDate]                    ,[updateDate]                    ,[deleted]                   FROM [dbo].[Schedule_GetScheduleDetail](@1, @2, @3) ",
                            params
                        )
                        // A null reply or a non-OK result shows a toast and finishes the screen.
                        // The return skips the post, so showViewData never runs.
                        if(recvData == null) {
                            toastErrInternet!!.show()
                            finish()
                            return@Runnable
                        }
                        val ret = ras2http.checkSqlResult(recvData)
                        if (ret != HttpConnect.SrvSqlReturn.OK) {
                            toastErr!!.show()
                            finish()
                            return@Runnable
                        }
                        // httpResultSplit turns the reply into rows of column strings. If there is
                        // no first row, the lookup below throws, and the catch logs it before the
                        // post still runs with the default fields.
                        val scheduleInfo = ras2http.httpResultSplit(recvData)

                        // 0: rgId,               1: scheduleID,          2: scheduleSkewerID,              3: organizerID,
                        // 4: organizerComId,     5: organizerName,       6: organizerProfileName,          7: facilityID,
                        // 8: facilityName,       9: participants,        10: participantsName,             11: stampTime,
                        // 12: startTime,         13: endTime,            14: allDay,                       15: dayAfterDay,
                        // 16: title,             17: contents,           18: scheduleColorID               19: cookieSendMail,
                        // 20: startNotice,       21: startNoticeMinute,  22: startNoticeTo                 23: repeatSchedule,
                        // 24: repeatStartDate,   25: repeatEndDate,      26: repeatLimitOn,                27: repeatWeek,
                        // 28: agreement,         29: useSchedule,        30: registDate,                   31: updateDate,
                        // 32: deleted,
                        val row = scheduleInfo[0]!!   // 1 レコードのみ
    
                        // 値をセット
                        _scheduleSkewerId = row[2]
                        // Indexes 0, 1, 7, 9, 19 and 29 to 32 are not copied into any field.
                        _organizerID = row[3]
                        _organizerComId = row[4]
                        _organizerName = row[5]
                        _organizerProfileName = row[6]
                        _facilityName = row[8]
                        _participantsName = row[10]
                        _stampTime = row[11]
                        _startTime = row[12]
                        _endTime = row[13]
                        _allDay = row[14]
                        _dayAfterDay = row[15]
                        _title = row[16]
                        _contents = row[17]
                        _scheduleColorID = row[18]
                        _startNotice = row[20]
                        _startNoticeMinute = row[21]
                        _startNoticeTo = row[22]
                        _repeatSchedule = row[23]
                        _repeatStartDate = row[24]
                        _repeatEndDate = row[25]
                        _repeatLimitOn = row[26]
                        _repeatWeek = row[27]
                        _agreement = row[28]
                    } else {
                        // SQL: 施設スケジュール詳細 Schedule_GetFacilityScheduleDetail
                        val params = arrayOf(
                            LoginInfo.RgId,
                            LoginInfo.ComId,
                            _scheduleRgId,
                            _scheduleId
                        )
                        // サーバー情報　取得
                        val table =
                            ras2http.http2data(
                                LoginInfo.ComId,
                                LoginInfo.ClientId,
                                LoginInfo.SyncPassword,
                                " SELECT                          [comId]                         ,[scheduleFacilityId]            ,[scheduleID]                    ,[scheduleSkewerID]              ,[organizerID]                   ,[organizerComId]                ,[organizerName]                 ,[organizerProfileName]          ,[facilityID]                    ,[facilityName]                  ,[participants]                  ,[participantsName]              ,[stampTime]                     ,[startTime]                     ,[endTime]                       ,[allDay]                        ,[dayAfterDay]                   ,[title]                         ,[contents]                      ,[scheduleColorID]               ,[cookieSendMail]                ,[startNotice]                   ,[startNoticeMinute]             ,[startNoticeTo]                 ,[repeatSchedule]                ,[repeatStartDate]               ,[repeatEndDate]                 ,[repeatLimitOn]                 ,[repeatWeek]                    ,[agreement]                     ,[useSchedule]                   ,[registDate]                    ,[updateDate]                    ,[deleted]                   FROM [dbo].[Schedule_GetFacilityScheduleDetail](@1, @2, @3, @4) ",
                                params
                            )
                        // Same failure handling as the personal branch: toast, finish, and no
                        // post.
                        if (table == null) {
                            toastErrInternet!!.show()
                            finish()
                            return@Runnable
                        }
                        val ret = ras2http.checkSqlResult(table)
                        if (ret != HttpConnect.SrvSqlReturn.OK) {
                            toastErr!!.show()
                            finish()
                            return@Runnable
                        }
    
                        // 0: comId,                  1: scheduleFacilityId,    2: scheduleID,                 3: scheduleSkewerID,
                        // 4: organizerID,            5: organizerComId,        6: organizerName,              7: organizerProfileName,
                        // 8: facilityID,             9: facilityName,          10: participants,              11: participantsName,
                        // 12: stampTime,             13: startTime,            14: endTime,                   15: allDay,
                        // 16: dayAfterDay,           17: title,                18: contents,                  19: scheduleColorID,
                        // 20: cookieSendMail,        21: startNotice,          22: startNoticeMinute,         23: startNoticeTo,
                        // 24: repeatSchedule,        25: repeatStartDate,      26: repeatEndDate,             27: repeatLimitOn,
                        // 28: repeatWeek,            29: agreement,            30: useSchedule,               31: registDate,
                        // 32: updateDate,            33: deleted
                        val scheduleInfo = ras2http.httpResultSplit(table)
                        
                        // The facility row has comId and scheduleFacilityId in front where the
                        // personal row has only rgId, so each shared column sits one index higher.
                        // For example, organizerID is row[4] here and row[3] above, and agreement
                        // is row[29] versus row[28].
                        val row = scheduleInfo[0]!!   // 1 レコードのみ
    
                        // 値をセット
                        _scheduleSkewerId = row[3]
                        _organizerID = row[4]
                        _organizerComId = row[5]
                        _organizerName = row[6]
                        _organizerProfileName = row[7]
                        _facilityName = row[9]
                        _participantsName = row[11]
                        _stampTime = row[12]
                        _startTime = row[13]
                        _endTime = row[14]
                        _allDay = row[15]
                        _dayAfterDay = row[16]
                        _title = row[17]
                        _contents = row[18]
                        _scheduleColorID = row[19]
                        _startNotice = row[21]
                        _startNoticeMinute = row[22]
                        _startNoticeTo = row[23]
                        _repeatSchedule = row[24]
                        _repeatStartDate = row[25]
                        _repeatEndDate = row[26]
                        _repeatLimitOn = row[27]
                        _repeatWeek = row[28]
                        _agreement = row[29]
                    }
                } catch (e: Exception) {
                    // Any exception is only logged. Control falls through to the post, so
                    // showViewData runs with whatever fields were set before the throw.
                    Logger.e(CTLNAME, "getSrvInsertSqlite() e=" + e)
                }
    
                // インターネットからデータを処理した後に呼び出される
                handler.post(Runnable {
                    try {
                        // If showViewData throws, the next lines are skipped and the root layout
                        // stays invisible.
                        showViewData() // View（画面）に反映
    
                        // 読み込みが終わったことを知らせる
                        val layoutTransmission = findViewById<View>(R.id.first_coordinator_layout)
                        layoutTransmission.visibility = View.VISIBLE
        
                    } catch (e: Exception) {
                        Logger.e(CTLNAME, "getSrvInsertSqlite() handler.post e=" + e)
                    }
                })
            }).start()
    }
    
    /**
     * No-op: the actions on this screen read the loaded fields, not view contents.
     */
    override fun contentsFromView() {
    }
    
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }
    
    /**
     * Called first in onCreate so iScheduleCreate exists before any click.
     */
    override fun setIntent() {
        iScheduleCreate = Intent(this, CtlScheduleCreate::class.java)
    }
    
    /**
     * When the create screen opened by the edit button returns RESULT_OK, this screen passes
     * RESULT_OK on to its own caller and closes. Other request codes or results keep it open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        if ((requestCode == CtlMain.RgFunction.SCHEDULE_DETAILS.id) && (resultCode == Activity.RESULT_OK)) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
