/*
 * Assigns one shift pattern to one or more days for a target company and group: it lists the
 * company's shift patterns in a spinner, shows the selected pattern's times, and sends the choice
 * to the server when the create button is tapped. Startup runs in a fixed order. setVariables
 * parses the intent's company id, group id and comma-separated dates, showViewData fills the
 * spinner and detail views from the local shiftPattern table, and getSrvInsertSqlite then
 * refreshes that table from the server on a background thread and calls showViewData again on the
 * main thread. The spinner, setShiftPatternList and setShiftPattern all share the one cursor
 * field, and a spinner selection moves that cursor before setShiftPattern reads it. CreateShift
 * runs the server upsert with the selected shiftPatternId, replaces the matching local shiftMonth
 * rows with the server's reply, and on success returns RESULT_OK and closes.
 */
package jp.bravavo.rgroup.android.googleplay

import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

/**
 * Of the ControllerInterface hooks, onCreate calls setIntent, findViews, setVariables and
 * getSrvInsertSqlite. Here setIntent and contentsFromView are empty and
 * getSrvInsertSqliteAdditionalReading returns a constant.
 */
class CtlShiftCreate : CtlActivityBase(), ControllerInterface {
    /**
     * Item positions match cursor row positions, because setShiftPatternList adds one label per
     * row in cursor order and the listener moves the cursor by that position.
     */
    private  lateinit  var spi_shift_id_target         : Spinner
    private  lateinit  var txt_create                  : TextView
    /**
     * Heading labels with fixed strings and bold type, set once in findViews.
     */
    private  lateinit  var txt_date                    : TextView
    private  lateinit  var txt_shift_id                : TextView
    private  lateinit  var txt_shiftName               : TextView
    private  lateinit  var txt_shift_color             : TextView
    private  lateinit  var txt_date_switch_time        : TextView
    private  lateinit  var txt_regular_time            : TextView
    private  lateinit  var txt_break_1                 : TextView
    private  lateinit  var txt_break_2                 : TextView
    private  lateinit  var txt_shift_pattern           : TextView
    private  lateinit  var txt_shift_Name              : TextView
    /**
     * Swatch filled with the selected pattern's colour, or hidden when the colour is empty.
     */
    private  lateinit  var img_shift_color             : ImageView
    /**
     * Value views start blank in findViews and are filled from the current cursor row by
     * setShiftPattern.
     */
    private  lateinit  var txt_date_switch_time_setting: TextView
    /**
     * Each *_char view shows the day marker for the time beside it: s5286 for "-1", s5288 for "1",
     * and blank for "0" or an empty value.
     */
    private  lateinit  var txt_date_switch_time_char   : TextView
    private  lateinit  var txt_start_regular_time      : TextView
    private  lateinit  var txt_start_regular_time_char : TextView
    private  lateinit  var txt_end_regular_time        : TextView
    private  lateinit  var txt_end_regular_time_char   : TextView
    private  lateinit  var txt_break_1_start_time      : TextView
    private  lateinit  var txt_break_1_start_time_char : TextView
    private  lateinit  var txt_break_1_end_time        : TextView
    private  lateinit  var txt_break_1_end_time_char   : TextView
    private  lateinit  var txt_break_2_start_time      : TextView
    private  lateinit  var txt_break_2_start_time_char : TextView
    private  lateinit  var txt_break_2_end_time        : TextView
    private  lateinit  var txt_break_2_end_time_char   : TextView
    /**
     * Separators between a start and an end time, shown only when the matching start time is
     * non-empty.
     */
    private  lateinit  var txt_between_timeRegular     : TextView
    private  lateinit  var txt_between_timeBreak1      : TextView
    private  lateinit  var txt_between_timeBreak2      : TextView
    private  lateinit  var txt_header_title            : TextView
    /**
     * With several dates, the year-month and the day list go in these two separate views; with one
     * date both are joined in txt_target_shift_ymd and these two are hidden.
     */
    private  lateinit  var txt_target_shift_yearMonth  : TextView
    private  lateinit  var txt_target_shift_date       : TextView
    private  lateinit  var txt_target_shift_ymd        : TextView

    /**
     * _targetComId, _targetRgId and _updateDays come from the intent's ExtraKeyParams array at
     * indices 0, 1 and 2.
     */
    private var  _targetComId         : String? = null
    private var  _targetRgId          : String? = null
    /**
     * Kept as received, dashes and commas included, and passed unchanged as the fourth server
     * parameter in CreateShift.
     */
    private var  _updateDays          : String? = null
    /**
     * Comma-joined day labels built by shiftCreateView, each in the form dd日(week); two dates give
     * two labels separated by one comma.
     */
    private var  _targetShift         : String? = null
    /**
     * yyyy年mm月 text taken from the first date only, so later dates in the list do not change it.
     */
    private var  _targetYearManth     : String? = null
    /**
     * Dash-free date strings from _updateDays; shiftCreateView reads the first eight characters of
     * each as yyyymmdd.
     */
    private lateinit var  _yyyymmddList        : Array<String>
    /**
     * The fields from shiftPatternId through breakTime2EndSelectDay mirror the selected cursor row
     * and are rewritten by setShiftPattern on each selection; CreateShift sends shiftPatternId to
     * the server.
     */
    private var  shiftPatternId       : String? = null
    private var  shiftPatternOrder    : String? = null
    private var  comId                : String? = null
    private var  shiftName            : String? = null
    private var  shiftColor           : String? = null
    private var  dayChangeTime           : String? = null
    private var  dayChangeTimeSelectDay  : String? = null
    private var  txt_start_time          : String? = null
    private var  startTimeSelectDay      : String? = null
    private var  txt_end_time            : String? = null
    private var  endTimeSelectDay        : String? = null
    private var  txt_breakTime1Start     : String? = null
    private var  breakTime1StartSelectDay: String? = null
    private var  txt_breakTime1End       : String? = null
    private var  breakTime1EndSelectDay  : String? = null
    private var  txt_breakTime2Start     : String? = null
    private var  breakTime2StartSelectDay: String? = null
    private var  txt_breakTime2End       : String? = null
    private var  breakTime2EndSelectDay  : String? = null

    /**
     * Used by shiftCreateView to turn each yyyymmdd string into a calendar value for the week
     * label.
     */
    private val timeManager = TimeManager()
    /**
     * The steps below depend on their order: views must be bound before any step writes to them,
     * and the intent must be parsed before the local query binds _targetComId.
     */
    override fun onCreate(savedInstanceState : Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shift_create)
        CTLNAME = "CtlShiftCreate"
        _activity = this
        setIntent()
        // findViews comes first because setVariables writes the date labels and showViewData fills
        // the spinner.
        findViews()
        setVariables()
        // Shows the locally cached patterns at once, before the server refresh below finishes.
        showViewData()
        // Starts the background server sync, which re-runs showViewData when it finishes, except
        // when the server gives no reply.
        getSrvInsertSqlite()
    }
    /**
     * Binds every view, sets the heading strings, and wires the create button and spinner
     * listener.
     */
    override fun findViews(){
        super.setClickListenerCloseButton()

        txt_header_title             = findViewById(R.id.txt_header_title) as TextView
        txt_header_title.text      = getString(R.string.s5296)

        txt_create = findViewById(R.id.txt_create) as TextView
        txt_create.text = getString(R.string.s5069)
        // A tap starts the server upsert for the currently selected pattern and all target dates.
        txt_create.setOnClickListener {
            CreateShift()
        }
        spi_shift_id_target  = findViewById(R.id.spi_shift_id_target) as Spinner
        spi_shift_id_target.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // position is the spinner index, which equals the cursor row index because the spinner
            // list was built row by row.
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                //  選択された位置にカーソルを移動する
                this@CtlShiftCreate.cursor!!.moveToPosition(position)
                // setShiftPattern reads whatever row the cursor is on, so the move above must come
                // first.
                setShiftPattern()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Headings get fixed strings and bold type; the value views further down are cleared until
        // a row is shown.
        txt_date                     = findViewById(R.id.txt_date) as TextView
        txt_date.text              = getString(R.string.s5290)
        txt_date.setTypeface(Typeface.DEFAULT_BOLD)

        txt_shift_id                 = findViewById(R.id.txt_shift_id) as TextView
        txt_shift_id.text          = getString(R.string.s5297)
        txt_shift_id.setTypeface(Typeface.DEFAULT_BOLD)

        txt_shiftName                = findViewById(R.id.txt_shiftName) as TextView
        txt_shiftName.text         = getString(R.string.s5295)
        txt_shiftName.setTypeface(Typeface.DEFAULT_BOLD)

        txt_shift_color              = findViewById(R.id.txt_shift_color) as TextView
        txt_shift_color.text       = getString(R.string.s5298)
        txt_shift_color.setTypeface(Typeface.DEFAULT_BOLD)

        txt_date_switch_time         = findViewById(R.id.txt_date_switch_time) as TextView
        txt_date_switch_time.text  = getString(R.string.s5294)
        txt_date_switch_time.setTypeface(Typeface.DEFAULT_BOLD)

        txt_regular_time             = findViewById(R.id.txt_regular_time) as TextView
        txt_regular_time.text      = getString(R.string.s5299) // 　標準勤務時間
        txt_regular_time.setTypeface(Typeface.DEFAULT_BOLD)

        txt_break_1                  = findViewById(R.id.txt_break_1) as TextView
        txt_break_1.text           = getString(R.string.s5300) //　　　休憩時間(1)
        txt_break_1.setTypeface(Typeface.DEFAULT_BOLD)

        txt_break_2                  = findViewById(R.id.txt_break_2) as TextView
        txt_break_2.text           = getString(R.string.s5301) // 　休憩時間(2)
        txt_break_2.setTypeface(Typeface.DEFAULT_BOLD)

        // Targets for the date text written by setVariables once shiftCreateView has built
        // _targetShift.
        txt_target_shift_yearMonth       = findViewById(R.id.txt_target_shift_yearMonth) as TextView
        txt_target_shift_date            = findViewById(R.id.txt_target_shift_date) as TextView
        txt_target_shift_ymd = findViewById(R.id.txt_target_shift_ymd) as TextView

        txt_shift_pattern            = findViewById(R.id.txt_shift_pattern) as TextView
        txt_shift_Name               = findViewById(R.id.txt_shift_Name) as TextView
        txt_shift_Name.text        = ""
        img_shift_color              = findViewById(R.id.img_shift_color) as ImageView
        txt_date_switch_time_setting = findViewById(R.id.txt_date_switch_time_setting) as TextView
        txt_date_switch_time_setting.text = ""
        txt_date_switch_time_char    = findViewById(R.id.txt_date_switch_time_char) as TextView
        txt_date_switch_time_char.text = ""
        txt_start_regular_time       = findViewById(R.id.txt_start_regular_time) as TextView
        txt_start_regular_time.text = ""
        txt_start_regular_time_char  = findViewById(R.id.txt_start_regular_time_char) as TextView
        txt_start_regular_time_char.text = ""
        txt_end_regular_time         = findViewById(R.id.txt_end_regular_time) as TextView
        txt_end_regular_time.text = ""
        txt_end_regular_time_char    = findViewById(R.id.txt_end_regular_time_char) as TextView
        txt_end_regular_time_char.text = ""
        txt_break_1_start_time       = findViewById(R.id.txt_break_1_start_time) as TextView
        txt_break_1_start_time.text = ""
        txt_break_1_start_time_char  = findViewById(R.id.txt_break_1_start_time_char) as TextView
        txt_break_1_start_time_char.text = ""
        txt_break_1_end_time         = findViewById(R.id.txt_break_1_end_time) as TextView
        txt_break_1_end_time.text = ""
        txt_break_1_end_time_char    = findViewById(R.id.txt_break_1_end_time_char) as TextView
        txt_break_1_end_time_char.text = ""
        txt_break_2_start_time       = findViewById(R.id.txt_break_2_start_time) as TextView
        txt_break_2_start_time.text = ""
        txt_break_2_start_time_char  = findViewById(R.id.txt_break_2_start_time_char) as TextView
        txt_break_2_start_time_char.text = ""
        txt_break_2_end_time         = findViewById(R.id.txt_break_2_end_time) as TextView
        txt_break_2_end_time.text = ""
        txt_break_2_end_time_char    = findViewById(R.id.txt_break_2_end_time_char) as TextView
        txt_break_2_end_time_char.text = ""

        // Separators start hidden; setShiftPattern shows each one only when its start time is
        // non-empty.
        txt_between_timeRegular      = findViewById(R.id.txt_between_timeRegular) as TextView
        txt_between_timeRegular.visibility = INVISIBLE
        txt_between_timeBreak1       = findViewById(R.id.txt_between_timeBreak1) as TextView
        txt_between_timeBreak1.visibility  = INVISIBLE
        txt_between_timeBreak2       = findViewById(R.id.txt_between_timeBreak2) as TextView
        txt_between_timeBreak2.visibility  = INVISIBLE
    }
    /**
     * Nothing is read back from the views; CreateShift uses the fields set from the intent and the
     * cursor.
     */
    override fun contentsFromView(){
    }


    /**
     * Reads the ExtraKeyParams string array, builds the year-month heading and the per-day labels,
     * and picks a one-date or many-date layout. ExtraKeyType is read but does not affect the
     * result.
     */
    override fun setVariables(){
        val intent         = getIntent()
        val extraKeyName   = "ExtraKeyType"
        val extraKeyType   = intent.getStringExtra(extraKeyName)
        val extraKeyParams = "ExtraKeyParams"
        // params must be non-null with at least three entries, or the !! and indexing below throw.
        val params = intent.getStringArrayExtra(extraKeyParams)
        _targetComId = params!![0]
        _targetRgId  = params!![1]
        _updateDays = params!![2]
        // Removing dashes turns yyyy-mm-dd,yyyy-mm-dd into yyyymmdd,yyyymmdd; the commas survive
        // for the split below.
        val targetYear = _updateDays!!.replace("-".toRegex(),"")

        // The year-month heading comes from characters 0 to 4 and 4 to 6 of the first date, so the
        // input needs at least six characters.
        val str = StringBuilder()

        str
        .append(targetYear!!.substring(0, 4))
        .append("年")
        .append(targetYear!!.substring(4, 6))
        .append("月")

        _targetYearManth =  str.toString()

        // dropLastWhile removes trailing empty pieces, so a trailing comma adds no empty entry,
        // which shiftCreateView would fail to slice.
        val _list = targetYear.split(",")
        _yyyymmddList = _list.dropLastWhile { it.isEmpty() }.toTypedArray()
        val yyyymmddSize: Int = _yyyymmddList.size

        // Must run after _yyyymmddList is set and before _targetShift is read below.
        shiftCreateView()

        // Exactly one date gives one combined yyyy年mm月dd日(week) line; two or more dates keep the
        // year-month and day list apart.
        if (yyyymmddSize == 1){
            txt_target_shift_date.visibility = INVISIBLE
            txt_target_shift_yearMonth.visibility = INVISIBLE
            txt_target_shift_ymd.text  = _targetYearManth  + _targetShift
        }else{
            txt_target_shift_yearMonth.text  = _targetYearManth
            txt_target_shift_date.text  = _targetShift
        }
    }
    /**
     * Opens a fresh Ras_db, queries the company's patterns into the shared cursor, rebuilds the
     * spinner, shows the first row, then closes the helper. Runs at startup and again after each
     * server refresh.
     */
    fun showViewData() {
        ras_db = Ras_db(_activity)
        cursor = shiftPattern()
        // setShiftPatternList walks rows with moveToNext from the fresh cursor's position before
        // the first row, so it must run before moveToFirst.
        setShiftPatternList()
        // Rewinds to the first row for the detail views; with no rows the views keep the text they
        // already had.
        if (cursor!!.moveToFirst()) {
            setShiftPattern()
        }
        ras_db!!.close()
    }
    /**
     * サーバーからデータを取得して、SQLiteへ書き込む
     */
    override fun getSrvInsertSqlite() {
        // Created on the calling thread, the UI thread from onCreate, so the posted refresh runs
        // there and may touch views.
        val handler = Handler()
        val thread = Thread {
            try {
                val httpConnect = HttpConnect()
                val sqLiteManager = SQLiteManager()
                var resultHttp: String? = null
                // The server query takes LoginInfo.RgId as its single @1 parameter, while the
                // local delete below is keyed on _targetComId.
                val arg = arrayOf(LoginInfo.RgId)
                resultHttp = httpConnect.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, " SELECT  " +
                        "         comId " +
                        "        ,shiftPatternId " +
                        "        ,shiftPatternOrder " +
                        "        ,shiftName " +
                        "        ,shiftColor " +
                        "        ,dayChangeTime " +
                        "        ,dayChangeTimeSelectDay " +
                        "        ,txt_start_time " +
                        "        ,startTimeSelectDay " +
                        "        ,txt_end_time " +
                        "        ,endTimeSelectDay " +
                        "        ,txt_breakTime1Start " +
                        "        ,breakTime1StartSelectDay " +
                        "        ,txt_breakTime1End " +
                        "        ,breakTime1EndSelectDay " +
                        "        ,txt_breakTime2Start " +
                        "        ,breakTime2StartSelectDay " +
                        "        ,txt_breakTime2End " +
                        "        ,breakTime2EndSelectDay " +
                        "        ,registDate " +
                        "        ,updateDate " +
                        "        ,deleted " +
                        "FROM [dbo].[ShiftPattern_GetShiftPatternListByTimeZone](@1)  " +
                        "ORDER BY shiftPatternOrder " +
                        "       ", arg
                                                         )
                // A null reply means the request got no response.
                if (resultHttp == null) {                                                            // インターネット接続されていない
                    toastErrInternet!!.show()
                    // Returning skips the refresh post, so the screen keeps showing the cached
                    // rows.
                    return@Thread
                }
                if (httpConnect.checkSqlResult(resultHttp) === HttpConnect.SrvSqlReturn.OK) {
                    val RAS_DB = Ras_db(_activity)
                    // Replaces the cached shiftPattern rows for _targetComId with the server rows.
                    // The INSERT column list follows the server SELECT's column order, with _id
                    // passed as null.
                    sqLiteManager.deleteInsert(RAS_DB, resultHttp,
                            "DELETE FROM [shiftPattern]  WHERE comId = ? ",
                            "INSERT INTO [shiftPattern]             (" +
                                    "_id" +
                                    "                                        ,[comId] " +
                                    "                                        ,[shiftPatternId] " +
                                    "                                        ,[shiftPatternOrder] " +
                                    "                                        ,[shiftName] " +
                                    "                                        ,[shiftColor] " +
                                    "                                        ,[dayChangeTime] " +
                                    "                                        ,[dayChangeTimeSelectDay] " +
                                    "                                        ,[txt_start_time] " +
                                    "                                        ,[startTimeSelectDay] " +
                                    "                                        ,[txt_end_time] " +
                                    "                                        ,[endTimeSelectDay] " +
                                    "                                        ,[txt_breakTime1Start] " +
                                    "                                        ,[breakTime1StartSelectDay] " +
                                    "                                        ,[txt_breakTime1End] " +
                                    "                                        ,[breakTime1EndSelectDay] " +
                                    "                                        ,[txt_breakTime2Start] " +
                                    "                                        ,[breakTime2StartSelectDay] " +
                                    "                                        ,[txt_breakTime2End] " +
                                    "                                        ,[breakTime2EndSelectDay] " +
                                    "                                        ,[registDate] " +
                                    "                                        ,[updateDate] " +
                                    "                                        ,[deleted])" +
                                    "                         VALUES" +
                                    "                         (null" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?" +
                                    "                 ,?);" +
                                    "        ", arrayOf(_targetComId!!))
                    RAS_DB.close()
                } else {
                    // A failed server result still falls through to the refresh post, which
                    // re-reads the unchanged cache.
                    toastErr!!.show()
                }
            } catch (e: Exception) {
                // After logging, control also falls through to the refresh post.
                Log.e(CTLNAME, "##### DBのエクセプション発生（サーバから取得） ##### e=$e")
            }
            // Re-reads the local table on the UI thread after a stored result, a failed server
            // result or a caught exception.
            handler.post {
                showViewData()
            }
        }
        thread.start()
    }

    /**
     * Builds the spinner list from the cursor, one label per row in cursor order, so label
     * positions match row positions.
     */
    private fun setShiftPatternList() {
        // shift_create_item is the closed spinner layout and shift_create_item2 the drop-down row
        // layout.
        val arrayAdapter        = ArrayAdapter<String>(this, R.layout.shift_create_item)
        arrayAdapter.setDropDownViewResource(R.layout.shift_create_item2)
        arrayAdapter.clear()

        // Needs the cursor before its first row; if it were already on row 0, that row would get
        // no label and positions would shift by one.
        while (cursor!!.moveToNext()) {
            val shiftPatternId1  = cursor!!.getString(cursor!!.getColumnIndex(      "shiftPatternId"))
            val shiftName1  = cursor!!.getString(cursor!!.getColumnIndex(      "shiftName"))

            // The full-width dash id marks a special pattern whose label comes from s5342 instead
            // of the stored name.
            val shiftNameValue = if (shiftPatternId1 == "－") {
                getString(R.string.s5342)
            } else {
                shiftName1
            }
            // Only the first space-separated token of the id and the name is shown: id "A1" with
            // name "Day shift" gives "A1(Day)", while an empty name, or one starting with a space,
            // gives just "A1".
            val shiftPatternId_array      = shiftPatternId1.split(" ".toRegex()).toTypedArray()
            val shiftName_array  = shiftNameValue.split(" ".toRegex()).toTypedArray()

            if (shiftName_array[0] == ""){
                arrayAdapter.add(shiftPatternId_array[0])
            }else{
                arrayAdapter.add(shiftPatternId_array[0] + "(" + shiftName_array[0] + ")")
            }
        }
        // Setting the adapter replaces the whole list, so each showViewData call rebuilds it from
        // the latest rows.
        spi_shift_id_target.adapter = arrayAdapter
    }
    /**
     * Copies each column of the current cursor row into its field and view. The cursor must sit on
     * a valid row, which showViewData and the spinner listener ensure before calling.
     */
    private fun setShiftPattern() {
        // シフトIDをセットする
        shiftPatternId   = cursor!!.getString(cursor!!.getColumnIndex("shiftPatternId"))
        txt_shift_pattern.text = shiftPatternId
        // シフト名をセットする
        shiftName   = cursor!!.getString(cursor!!.getColumnIndex(      "shiftName"))
        // Same full-width dash rule as the spinner label, so the detail view and the list show the
        // same name.
        if (shiftPatternId == "－"){
            shiftName = getString(R.string.s5342)
        }
        txt_shift_Name.text = shiftName
        // シフト色をセットする
        shiftColor   = cursor!!.getString(cursor!!.getColumnIndex(      "shiftColor"))
        // 丸数フレームの背景色を変更する
        if (shiftColor != "") {
            // frame_blue is loaded as a GradientDrawable so only its fill colour changes while its
            // shape stays.
            val  drawable = ResourcesCompat.getDrawable(resources,R.drawable.frame_blue,null) as GradientDrawable
            // Color.parseColor accepts forms like #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException for text it cannot parse.
            drawable.setColor(Color.parseColor(shiftColor))
            img_shift_color.setBackground(drawable)
            img_shift_color.visibility = VISIBLE
        } else {
            img_shift_color.visibility = INVISIBLE
        }
        dayChangeTime   = cursor!!.getString( cursor!!.getColumnIndex( "dayChangeTime"))
        txt_date_switch_time_setting.text = dayChangeTime
        // 日付切替時間のカレンダー日付をセットする
        dayChangeTimeSelectDay   = cursor!!.getString( cursor!!.getColumnIndex( "dayChangeTimeSelectDay"))
        // "-1" and "1" pick the s5286 and s5288 markers, while "0" and empty clear the marker. Any
        // other value leaves the marker from the previously shown row in place. The same mapping
        // repeats for every time field below.
        if (dayChangeTimeSelectDay != "") {
            if (dayChangeTimeSelectDay == "-1") {
                txt_date_switch_time_char.text = getString(R.string.s5286)
            }
            if (dayChangeTimeSelectDay == "0") {
                txt_date_switch_time_char.text = ""
            }
            if (dayChangeTimeSelectDay == "1") {
                txt_date_switch_time_char.text = getString(R.string.s5288)
            }
        } else {
            txt_date_switch_time_char.text =""
        }
        txt_start_time   = cursor!!.getString( cursor!!.getColumnIndex( "txt_start_time"))
        txt_start_regular_time.text = txt_start_time
        // A null start time is not equal to "", so it also makes the separator visible.
        if (txt_start_time != ""){
            txt_between_timeRegular.visibility = VISIBLE
        } else {
            txt_between_timeRegular.visibility = INVISIBLE
        }
        // 標準勤務時間(開始時間)のカレンダー日付をセットする
        startTimeSelectDay   = cursor!!.getString( cursor!!.getColumnIndex( "startTimeSelectDay"))
        if (startTimeSelectDay != "") {
            if (startTimeSelectDay == "-1") {
                txt_start_regular_time_char.text = getString(R.string.s5286)
            }
            if (startTimeSelectDay == "0") {
                txt_start_regular_time_char.text = ""
            }
            if (startTimeSelectDay == "1") {
                txt_start_regular_time_char.text = getString(R.string.s5288)
            }
        } else {
            txt_start_regular_time_char.text = ""
        }
        // End times need no separator check; the separator's visibility follows the start time
        // only.
        txt_end_time   = cursor!!.getString( cursor!!.getColumnIndex( "txt_end_time"))
        txt_end_regular_time.text =  txt_end_time
        // 標準勤務時間(終了時間)のカレンダー日付をセットする
        endTimeSelectDay   = cursor!!.getString( cursor!!.getColumnIndex( "endTimeSelectDay"))
        if (endTimeSelectDay != "") {
            if (endTimeSelectDay == "-1") {
                txt_end_regular_time_char.text = getString(R.string.s5286)
            }
            if (endTimeSelectDay == "0") {
                txt_end_regular_time_char.text = ""
            }
            if (endTimeSelectDay == "1") {
                txt_end_regular_time_char.text = getString(R.string.s5288)
            }
        } else {
            txt_end_regular_time_char.text = ""
        }
        // Break 1 repeats the regular-time pattern: the start time controls txt_between_timeBreak1
        // and each time gets its own day marker.
        txt_breakTime1Start   = cursor!!.getString( cursor!!.getColumnIndex( "txt_breakTime1Start"))
        txt_break_1_start_time.text = txt_breakTime1Start
        if (txt_breakTime1Start != ""){
            txt_between_timeBreak1.visibility = VISIBLE
        } else {
            txt_between_timeBreak1.visibility = INVISIBLE
        }
        // 休憩時間(1)
        // 休憩時間(開始時間)のカレンダー日付をセットする
        breakTime1StartSelectDay   = cursor!!.getString( cursor!!.getColumnIndex( "breakTime1StartSelectDay"))
        if (breakTime1StartSelectDay != "") {
            if (breakTime1StartSelectDay == "-1") {
                txt_break_1_start_time_char.text = getString(R.string.s5286)
            }
            if (breakTime1StartSelectDay == "0") {
                txt_break_1_start_time_char.text = ""
            }
            if (breakTime1StartSelectDay == "1") {
                txt_break_1_start_time_char.text = getString(R.string.s5288)
            }
        } else {
            txt_break_1_start_time_char.text = ""
        }
        // The end marker follows the same "-1", "0", "1" or empty mapping as the start marker.
        txt_breakTime1End   = cursor!!.getString( cursor!!.getColumnIndex( "txt_breakTime1End"))
        txt_break_1_end_time.text = txt_breakTime1End
        // 休憩時間(終了時間)のカレンダー日付をセットする
        breakTime1EndSelectDay   = cursor!!.getString( cursor!!.getColumnIndex( "breakTime1EndSelectDay"))
        if (breakTime1EndSelectDay != "") {
            if (breakTime1EndSelectDay == "-1") {
                txt_break_1_end_time_char.text = getString(R.string.s5286)
            }
            if (breakTime1EndSelectDay == "0") {
                txt_break_1_end_time_char.text = ""
            }
            if (breakTime1EndSelectDay == "1") {
                txt_break_1_end_time_char.text = getString(R.string.s5288)
            }
        } else {
            txt_break_1_end_time_char.text = ""
        }
        // Break 2 repeats the same pattern, with its start time controlling
        // txt_between_timeBreak2.
        txt_breakTime2Start   = cursor!!.getString( cursor!!.getColumnIndex( "txt_breakTime2Start"))
        txt_break_2_start_time.text = txt_breakTime2Start
        if (txt_breakTime2Start != ""){
            txt_between_timeBreak2.visibility = VISIBLE
        } else {
            txt_between_timeBreak2.visibility = INVISIBLE
        }
        // 休憩時間(2)
        // 休憩時間(開始時間)のカレンダー日付をセットする
        breakTime2StartSelectDay   = cursor!!.getString( cursor!!.getColumnIndex( "breakTime2StartSelectDay"))
        if (breakTime2StartSelectDay != "") {
            if (breakTime2StartSelectDay == "-1") {
                txt_break_2_start_time_char.text = getString(R.string.s5286)
            }
            if (breakTime2StartSelectDay == "0") {
                txt_break_2_start_time_char.text = ""
            }
            if (breakTime2StartSelectDay == "1") {
                txt_break_2_start_time_char.text = getString(R.string.s5288)
            }
        } else {
            txt_break_2_start_time_char.text = ""
        }
        // Last field of the row; after this every detail view reflects the current cursor
        // position.
        txt_breakTime2End   = cursor!!.getString( cursor!!.getColumnIndex( "txt_breakTime2End"))
        txt_break_2_end_time.text = txt_breakTime2End
        // 休憩時間(終了時間)のカレンダー日付をセットする
        breakTime2EndSelectDay   = cursor!!.getString( cursor!!.getColumnIndex( "breakTime2EndSelectDay"))
        if (breakTime2EndSelectDay != "") {
            if (breakTime2EndSelectDay == "-1") {
                txt_break_2_end_time_char.text = getString(R.string.s5286)
            }
            if (breakTime2EndSelectDay == "0") {
                txt_break_2_end_time_char.text = ""
            }
            if (breakTime2EndSelectDay == "1") {
                txt_break_2_end_time_char.text = getString(R.string.s5288)
            }
        } else {
            txt_break_2_end_time_char.text = ""
        }
    }

    /**
     * Builds _targetShift from _yyyymmddList: each entry is sliced into yyyy, mm and dd, turned
     * into a calendar value and rendered as dd日(week). For example, two entries give
     * "dd日(week),dd日(week)".
     */
    private fun shiftCreateView() {
        val _targetShiftStrb = StringBuilder()

        for (ymd in _yyyymmddList.indices){
            val yyyymmdd = _yyyymmddList[ymd]
            // Each entry needs at least eight characters, or substring throws
            // StringIndexOutOfBoundsException.
            val yyyy    = yyyymmdd.substring(0,4)
            val mm      = yyyymmdd.substring(4,6)
            val dd      = yyyymmdd.substring(6,8)
            val calDate =  timeManager.stringToCalendar(yyyy + mm + dd)
            // The week text comes from TimeManager.getWeekFromCalendar, which needs _activity, set
            // in onCreate before setVariables runs.
            val ymdWeek = dd+"日("+ TimeManager.getWeekFromCalendar(_activity!!.applicationContext,calDate)+")"
            // A comma goes only between entries, so a single date yields no comma.
            if (_targetShiftStrb.isNotEmpty()) {
                _targetShiftStrb.append(",")
            }
            _targetShiftStrb.append(ymdWeek)
        }
        _targetShift = _targetShiftStrb.toString()
    }

    /**
     * 対象会社のシフトパターン一覧を取得する
     *
     * @return　Cursor   Cursorオブジェクト
     */
    private fun shiftPattern(): Cursor? {
        // Queries the local shiftPattern table for _targetComId, keeping only rows whose deleted
        // flag is '0', sorted by shiftPatternOrder so the spinner follows that order. Returns null
        // if the query throws; the exception is only logged.
        var cur: Cursor? = null
        val sql: String
        // Binds the one ? in the WHERE clause to the company id from the intent.
        val args = arrayOf(_targetComId)
        try {
            sql = " SELECT " +
                    "        comId " +
                    "       ,shiftPatternId " +
                    "       ,shiftPatternOrder " +
                    "       ,shiftName " +
                    "       ,shiftColor " +
                    "       ,dayChangeTime " +
                    "       ,dayChangeTimeSelectDay " +
                    "       ,txt_start_time " +
                    "       ,startTimeSelectDay " +
                    "       ,txt_end_time " +
                    "       ,endTimeSelectDay " +
                    "       ,txt_breakTime1Start " +
                    "       ,breakTime1StartSelectDay " +
                    "       ,txt_breakTime1End " +
                    "       ,breakTime1EndSelectDay " +
                    "       ,txt_breakTime2Start " +
                    "       ,breakTime2StartSelectDay " +
                    "       ,txt_breakTime2End " +
                    "       ,breakTime2EndSelectDay " +
                    "       ,registDate " +
                    "       ,updateDate " +
                    "   FROM shiftPattern " +
                    "                 " +
                    "  WHERE comId = ? " +
                    "      AND deleted = '0'               " +
                    " ORDER BY shiftPatternOrder " +

                    "    ;     "
            // Needs ras_db to be open, which showViewData ensures by creating it just before the
            // call.
            cur = ras_db!!.readableDatabase.rawQuery(sql, args)
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生 ##### e=$e")
        }

        return cur
    }

    /**
     * Sends comId, rgId, the selected shiftPatternId and the raw date string to the server upsert
     * on a background thread, then rebuilds the matching local shiftMonth rows from the reply.
     */
    private fun CreateShift() {
        // Both toasts are built here on the UI thread so the background thread only has to show
        // them.
        toastOk = Toast.makeText(this, getString(R.string.s5070), Toast.LENGTH_SHORT)     // 登録しました
        toastErr = Toast.makeText(this, getString(R.string.s5120), Toast.LENGTH_SHORT)     // 登録に失敗しました
        // Bound to the UI thread so the success block can call setResult and finish there.
        val handler = Handler()
        val thread = Thread {
            try {
                val httpConnect = HttpConnect()
                val sqLiteManager = SQLiteManager()
                var resultHttp: String? = null
                // Parameter order fills @1 to @4 in the EXECUTE text: company, group, selected
                // pattern id, then the comma-separated date string as received.
                val arg = arrayOf(_targetComId,_targetRgId,shiftPatternId,_updateDays)

                val sql = "EXECUTE [dbo].[upsert_shift] @1, @2, @3, @4"


                resultHttp = httpConnect.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sql,arg)

                if (resultHttp == null) {                                                          // インターネット接続されていない
                    toastErrInternet!!.show()
                    return@Thread
                }
                // Only an OK server result updates the local shiftMonth table.
                if (httpConnect.checkSqlResult(resultHttp) === HttpConnect.SrvSqlReturn.OK) {
                    val RAS_DB = Ras_db(_activity)
                    // In the DELETE only the first five placeholders filter rows, on rgId, comID,
                    // txt_year, txt_month and txt_day; every later placeholder only requires its
                    // bound value to be non-null. Those five key columns also come first in the
                    // INSERT column list.
                    sqLiteManager.allDeleteInsert(RAS_DB, resultHttp,
                            "DELETE FROM shiftMonth  " +
                                    "WHERE rgId      = ? " +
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
                                    "     AND ? IS NOT NULL; " ,

                            "INSERT INTO [shiftMonth]            (_id " +
                                    "                                   ,[rgId] " +
                                    "                                   ,[comID] " +
                                    "                                   ,[txt_year] " +
                                    "                                   ,[txt_month] " +
                                    "                                   ,[txt_day] " +
                                    "                                   ,[txt_week] " +
                                    "                                   ,[txt_shift_id] " +
                                    "                                   ,[shiftName] " +
                                    "                                   ,[shiftColor] " +
                                    "                                   ,[dayChangeTime] " +
                                    "                                   ,[dayChangeTimeSelectDay] " +
                                    "                                   ,[txt_start_time] " +
                                    "                                   ,[startTimeSelectDay] " +
                                    "                                   ,[txt_end_time] " +
                                    "                                   ,[endTimeSelectDay] " +
                                    "                                   ,[txt_breakTime1Start] " +
                                    "                                   ,[breakTime1StartSelectDay] " +
                                    "                                   ,[txt_breakTime1End] " +
                                    "                                   ,[breakTime1EndSelectDay] " +
                                    "                                   ,[txt_breakTime2Start] " +
                                    "                                   ,[breakTime2StartSelectDay] " +
                                    "                                   ,[txt_breakTime2End] " +
                                    "                                   ,[breakTime2EndSelectDay] " +
                                    "                                   ,[deleted])" +
                                    "                         VALUES" +
                                    "                                 (null" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?" +
                                    "                         ,?);    ")
                    // Closes this thread's own helper; the UI's ras_db is separate.
                    RAS_DB.close()
                } else {
                    toastErr!!.show()
                    return@Thread
                }
            } catch (e: Exception) {
                Log.e(CTLNAME, "##### DBのエクセプション発生（サーバから取得） ##### e=$e")
                toastErr!!.show()
                return@Thread
            }
            // This posted block runs only after the server stored the shift. No connection, a
            // failed server result and a caught exception return before it, and the screen stays
            // open. RESULT_OK tells the shift list to reload.
            handler.post {
                toastOk!!.show()
                setResult(RESULT_OK)
                finish()
            }
        }
        thread.start()
    }
    /**
     * Always returns 0 for this ControllerInterface hook.
     */
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }
    /**
     * Empty here; the intent is read in setVariables, which onCreate calls afterwards.
     */
    override fun setIntent() {
    }
}
