/*
 * Creates or edits one task for the group and schedule ids passed in the launching intent.
 * onCreate runs setIntent, findViews, setVariables and showViewData in that order, so the form
 * first shows locally stored data. It then calls getSrvInsertSqlite, which fetches the task from
 * the server on a worker thread, replaces the local SQLite rows and posts showViewData back to the
 * main thread to refresh the form. The check and no-limit toggles, the date picker and the colour
 * screen only change fields in memory. CreateTask sends them to the server, stores the returned
 * rows locally, hands the key values back to the caller and closes the screen.
 */
package jp.bravavo.rgroup.android.googleplay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import java.util.Calendar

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
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

/**
 * Acts as the single click listener for every view registered in findViews, and supplies the
 * controller hooks that onCreate calls in a fixed order.
 */
class CtlTaskCreate : CtlActivityBase(), ControllerInterface, View.OnClickListener {

    /**
     * Built once in setIntent and reused. Each colour click adds the current colour id as an extra
     * before the intent is launched.
     */
    private lateinit var iTaskColorSettings: Intent

    private lateinit var edit_task_title: EditText
    private lateinit var edit_content: EditText
    private lateinit var txt_background_color: TextView
    private lateinit var txt_header_title: TextView
    private lateinit var txt_create: TextView
    private lateinit var txt_limit_date: TextView
    private lateinit var img_color: ImageView
    private lateinit var img_taskCheck: ImageView
    private lateinit var img_limit_Check: ImageView

    /**
     * When true, the check icon shows ico_mail04 and CreateTask sends "1" as the task check value.
     * When false it sends an empty string.
     */
    private var _isComplete: Boolean = false
    /**
     * When true, the limit date is disabled, its field is drawn gray and CreateTask sends an empty
     * limit time.
     */
    private var _isNoLimit: Boolean = false
    /**
     * Set only in setVariables. It decides whether local data is read at all and which read-back
     * query CreateTask appends.
     */
    var _isUpdate: Boolean = false
    private val timeManager = TimeManager()

    /**
     * Taken from params[0] of the launching intent and bound as the first argument of every local
     * and server query.
     */
    var _targetRgId: String? = null
    var _scheduleId: String? = null
    /**
     * Colour key shown for a new task. It is replaced by the stored colour when that value is
     * non-empty, or by the id returned from the colour settings screen.
     */
    var _scheduleColorID: String? = "001"
    /**
     * Filled by CreateTask from column 7 of the last server row, which is taskCheckDate in that
     * SELECT list.
     */
    var _checkDate: String = "" // タスクチェック日

    /**
     * Starts at the current moment. The date picker receives this same Calendar and sets it in
     * place, so CreateTask reads the picked date without any callback. showTaskView replaces it
     * with a parsed instance when a limit is stored.
     */
    private var _limitDate = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.task_create)
        setIntent()
        findViews()
        setVariables()
        showViewData()

        // Runs after the local display, so cached data shows at once and is then refreshed by the
        // server sync.
        getSrvInsertSqlite()
    }

    override fun setIntent() {
        iTaskColorSettings = Intent(this, CtlScheduleColorSettings::class.java)
    }

    override fun findViews() {
        super.setClickListenerCloseButton()
        txt_header_title = findViewById(R.id.txt_header_title)
        txt_header_title.text = getString(R.string.s5306)

        txt_create = findViewById(R.id.txt_create)
        txt_create.setOnClickListener(this)

        img_taskCheck = findViewById(R.id.img_taskCheck)
        img_taskCheck.setOnClickListener(this)

        edit_task_title = findViewById(R.id.edit_task_title)
        txt_limit_date = findViewById(R.id.txt_limit_date)
        txt_limit_date.setOnClickListener(this)

        img_limit_Check = findViewById(R.id.img_limit_Check)
        img_limit_Check.setOnClickListener(this)

        edit_content = findViewById(R.id.edit_content)
        img_color = findViewById(R.id.img_color)

        txt_background_color = findViewById(R.id.txt_background_color)
        txt_background_color.setOnClickListener(this)
    }

    override fun setVariables() {
        // The extra must be a non-null array with at least two elements; the !! and the indexing
        // throw otherwise. params[1] being an empty string marks a new task.
        val params = intent.getStringArrayExtra("ExtraKeyParams")!!
        _targetRgId = params[0]
        _scheduleId = params[1]
        val bravavoBackColor: Map<String, String>

        // Only an exact empty string counts as a new task; any other value switches the screen to
        // update mode.
        if (_scheduleId != "")
            _isUpdate = true

        // Shows today's date for now. showTaskView overwrites it when the stored task has a limit
        // time.
        txt_limit_date.text = TimeManager.getDateCountryFormat(this, _limitDate.time)

        // For a new task, the swatch gets colour "001" and the date field is styled as enabled,
        // because _isNoLimit is still false. In update mode showTaskView does both from stored
        // data.
        if (!_isUpdate) {
            // 背景色初期表示
            val shape = ResourcesCompat.getDrawable(resources, R.drawable.frame_blue, null) as GradientDrawable

            bravavoBackColor = ScheduleColorManager.getBackColor()
            shape.setColor(Color.parseColor(bravavoBackColor["001"]))
            img_color.background = shape
            setLimitDateBackground()

        }
    }

    /**
     * Called twice: once from onCreate with cached rows, and once on the main thread after the
     * server sync. It opens the database, fills the inherited cursor, renders it and closes the
     * database.
     */
    fun showViewData() {
        if(_isUpdate) {

            ras_db = Ras_db(this)
            cursor = taskDetails()
            showTaskView()
            ras_db!!.close()

        }
    }

    /**
     * Returns a cursor over the non-deleted task that matches both ids, with rgId aliased as _id.
     * If the query throws, the exception is only logged and null is returned.
     */
    fun taskDetails(): Cursor? {
        var cursor: Cursor? = null
        val selectArgs = arrayOf(_targetRgId, _scheduleId)

        try {
            cursor = ras_db!!.readableDatabase.rawQuery (
                    "SELECT        rgId as _id                     ,scheduleID                      ,scheduleSkewerID                ,title                           ,contents                        ,scheduleColorID                 ,orderOfPriority                 ,taskCheckDate                   ,taskLimitTime                   ,registDate                      ,updateDate                 FROM task                        WHERE rgID = ?     AND scheduleID = ?    AND deleted = '0'  ;",
                    selectArgs
            )
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生 ##### e=" + e)
        }

        return cursor
    }

    @SuppressLint("SetTextI18n")
    private fun showTaskView() {

        // With no cursor, or no matching row (for example, before the first sync), the form is
        // left as setVariables drew it.
        if (cursor == null)
            return

        if (!cursor!!.moveToFirst())
            return
        // The column names looked up here must match the aliases in the SELECT of taskDetails.
        val taskCheckDate = cursor!!.getString(cursor!!.getColumnIndex("taskCheckDate"))
        val title = cursor!!.getString(cursor!!.getColumnIndex("title"))
        val taskLimitTime = cursor!!.getString(cursor!!.getColumnIndex("taskLimitTime"))
        val content = cursor!!.getString(cursor!!.getColumnIndex("contents"))
        val scheduleColorID = cursor!!.getString(cursor!!.getColumnIndex("scheduleColorID"))
        val bravavoBackColor: Map<String, String>


        // An empty stored colour id keeps the current value, which is "001" unless it was changed
        // earlier.
        if(scheduleColorID.isNotEmpty()) _scheduleColorID = scheduleColorID
        edit_task_title.setText(title)

        // Completion is inferred from a non-empty taskCheckDate. ico_mail04 is the on icon for
        // both toggles on this screen.
        if(taskCheckDate != ""){
            _isComplete = true
            img_taskCheck.setImageResource(R.drawable.ico_mail04)
        }else{
            _isComplete = false
            img_taskCheck.setImageResource(R.drawable.ico_mail05)
        }

        if(taskLimitTime != ""){

            // Parses the stored string into a new Calendar, so later picker sessions work on this
            // instance.
            _limitDate = timeManager.stringToCalendar(taskLimitTime)
            txt_limit_date.text = TimeManager.getDateCountryFormat(this, _limitDate.time)

            _isNoLimit = false
            img_limit_Check.setImageResource(R.drawable.ico_mail05)
        }else{
            _isNoLimit = true
            img_limit_Check.setImageResource(R.drawable.ico_mail04)
        }
        // Must run after _isNoLimit is decided, so the field style matches the stored limit state.
        setLimitDateBackground()

        edit_content.setText(content)

        bravavoBackColor = ScheduleColorManager.getBackColor()
        val shape = ResourcesCompat.getDrawable(resources, R.drawable.frame_blue, null) as GradientDrawable
        shape.setColor(Color.parseColor(bravavoBackColor[_scheduleColorID]))
        img_color.background = shape

        // 色の名前(表示用)
        val bravavoColor = ScheduleColorManager().GetColorName(resources)
        // Uses the same colour id as the swatch above to pick the display name.
        txt_background_color.text = bravavoColor[_scheduleColorID]

    }

    /**
     * The handler is bound to the main looper, so showViewData touches views only on the UI thread
     * while the network and database work stays on the worker.
     */
    override fun getSrvInsertSqlite() {
        val handler: Handler = Handler(Looper.getMainLooper())

        val insertThread = Thread(Runnable {
            try {
                // CSVファイル取得開始
                val connect = HttpConnect()
                val dbCsv = SQLiteManager()

                // Two-slot array that makeArgumentArray fills, together with the two ids, into the
                // argument set sent for @1 and @2.
                val procCall = arrayOfNulls<String>(2)
                val argument = dbCsv.makeArgumentArray(procCall, _targetRgId, _scheduleId)

                // The column order must match the twelve placeholders of the INSERT below, from
                // rgId through deleted.
                val sql =
                    " SELECT                      " +
                            "rgId                    " +
                            ",scheduleID              " +
                            ",scheduleSkewerID        " +
                            ",title                   " +
                            ",contents                " +
                            ",scheduleColorID         " +
                            ",orderOfPriority         " +
                            ",taskCheckDate           " +
                            ",taskLimitTime           " +
                            ",registDate              " +
                            ",updateDate              " +
                            ",deleted            " +
                            "FROM [dbo].[Task_GetTask](@1, @2) "


                val responseData =
                    connect.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sql, argument)

                //返信結果が取れなかった場合
                if (responseData == null) {
                    // With no response at all, it returns before the post at the end, so the form
                    // keeps the cached data.
                    toastErrInternet!!.show()
                    return@Runnable
                }

                val connectncode = connect.checkSqlResult(responseData)
                // Only an OK result rewrites the local rows. Other result codes fall through to
                // the refresh post unchanged.
                if (connectncode == HttpConnect.SrvSqlReturn.OK) {
                    val ras_db = Ras_db(_activity)
                    // Each row binds all twelve columns to the DELETE, which has twelve
                    // placeholders. The first two match rgId and scheduleID; the other ten are
                    // consumed by the IS NOT NULL checks. The same row is then bound to the
                    // INSERT, whose _id is null so SQLite assigns it.
                    dbCsv.allDeleteInsert(
                        ras_db,
                        responseData,
                        "DELETE FROM task WHERE rgId = ?                            AND scheduleID = ?                        AND ? IS NOT NULL                         AND ? IS NOT NULL                         AND ? IS NOT NULL                         AND ? IS NOT NULL                         AND ? IS NOT NULL                         AND ? IS NOT NULL                         AND ? IS NOT NULL                         AND ? IS NOT NULL                         AND ? IS NOT NULL                         AND ? IS NOT NULL                         ;",
                        "INSERT INTO task" +
                                "  (_id     " +
                                ",[rgId]                  " +
                                ",[scheduleID]            " +
                                ",[scheduleSkewerID]      " +
                                ",[title]                 " +
                                ",[contents]              " +
                                ",[scheduleColorID]       " +
                                ",[orderOfPriority]       " +
                                ",[taskCheckDate]         " +
                                ",[taskLimitTime]         " +
                                ",[registDate]            " +
                                ",[updateDate]            " +
                                ",[deleted]               " +
                                ")" +
                                "  VALUES     " +
                                "(null   " +
                                ",?      " +
                                ",?      " +
                                ",?      " +
                                ",?      " +
                                ",?      " +
                                ",?      " +
                                ",?      " +
                                ",?      " +
                                ",?      " +
                                ",?      " +
                                ",?      " +
                                ",?     " +
                                "); "
                    )

                    ras_db.close()
                }
            } catch (e: Exception) {
                Log.e(CTLNAME, "Runnable##### DBのエクセプション発生（サーバからタスク詳細を取得） ##### e=$e")
            }

            // Reached after success, a non-OK code or a caught exception, but not after a null
            // response.
            handler.post(Runnable {
                showViewData()
            })
        })
        // Start
        insertThread.start()
    }

    /**
     * The no-limit state uses a single gray shape for every state. Otherwise, a selector shows the
     * normal background and turns gray only while pressed. Each drawable is mutated, so setColor
     * does not alter the shared frame_edit_text used elsewhere.
     */
    private fun setLimitDateBackground(){
        if(_isNoLimit){
            //backgroundGray
            val pressedDrawable = ResourcesCompat.getDrawable(resources, R.drawable.frame_edit_text, null)!!.mutate() as GradientDrawable
            pressedDrawable.setColor(ResourcesCompat.getColor(resources, R.color.backgroundGray, null))
            txt_limit_date.background = pressedDrawable
        }else{
            val myCustomSelector = StateListDrawable()
            //background
            val shape = ResourcesCompat.getDrawable(resources, R.drawable.frame_edit_text, null)!!.mutate() as GradientDrawable
            shape.setColor(ResourcesCompat.getColor(resources, R.color.background, null))
            // The negated attribute matches any state that is not pressed, so the two entries
            // never overlap.
            myCustomSelector.addState(intArrayOf(-android.R.attr.state_pressed), shape)

            //backgroundGray
            val pressedDrawable = ResourcesCompat.getDrawable(resources, R.drawable.frame_edit_text, null)!!.mutate() as GradientDrawable
            pressedDrawable.setColor(ResourcesCompat.getColor(resources, R.color.backgroundGray, null))
            myCustomSelector.addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
            txt_limit_date.background = myCustomSelector
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onClick(v: View?) {
        // A null view throws here; every registered view has one of the ids below.
        when (v!!.id){
            R.id.txt_create -> {
                CreateTask()
            }

            R.id.img_taskCheck -> {
                // Only flips the flag and the icon; nothing is saved until CreateTask runs.
                if(!_isComplete){
                    img_taskCheck.setImageResource(R.drawable.ico_mail04)
                    _isComplete = true
                }else{
                    img_taskCheck.setImageResource(R.drawable.ico_mail05)
                    _isComplete = false
                }
            }

            R.id.img_limit_Check -> {
                if(_isNoLimit){
                    // Besides toggling clickability, the txt_limit_date branch below also checks
                    // _isNoLimit. The picker therefore stays blocked after showTaskView sets
                    // no-limit without touching isClickable.
                    txt_limit_date.isClickable = true
                    img_limit_Check.setImageResource(R.drawable.ico_mail05)
                    _isNoLimit = false
                }else{
                    txt_limit_date.isClickable = false
                    img_limit_Check.setImageResource(R.drawable.ico_mail04)
                    _isNoLimit = true
                }
                setLimitDateBackground()
            }

            R.id.txt_background_color -> {
                // Sends the current colour id as a one-element array. Request code 0 is what
                // onActivityResult checks for.
                iTaskColorSettings.putExtra("ExtraKeyParams", arrayOf(_scheduleColorID))
                startActivityForResult(iTaskColorSettings,0)
            }

            R.id.txt_limit_date -> {
                if (!_isNoLimit){
                    // Passes the live _limitDate, which onDateSet updates in place along with the
                    // field text.
                    val picker = DatePickerDialogFragmentNoWeek(txt_limit_date, _limitDate)
                    picker.show(getSupportFragmentManager(), null)
                }
            }
        }
    }

    /**
     * Only request code 0 with RESULT_OK and a non-null intent is handled. ResultKey1 is the
     * colour id, and ResultKey2 is a colour string given to parseColor.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if(requestCode == 0) {
            if(resultCode == Activity.RESULT_OK) {
                intent?: return

                // Intentを利用して送られてきたデータを受け取る
                val result1 = intent.extras!!.getString("ResultKey1")
                val result2 = intent.extras!!.getString("ResultKey2")

                // Kept so CreateTask sends the new colour and later lookups use it.
                _scheduleColorID = result1

                // 背景色
                val shape = ResourcesCompat.getDrawable(resources, R.drawable.frame_blue, null) as GradientDrawable
                shape.setColor(Color.parseColor(result2))
                img_color.background = shape

                // 色の名前(表示用)
                val bravavoColor = ScheduleColorManager().GetColorName(resources)
                txt_background_color.text = bravavoColor[result1]
            }
        }

    }

    /**
     * Does nothing; values are read straight from the views in CreateTask.
     */
    override fun contentsFromView() {
        return
    }

    /**
     * Reads all values on the UI thread before starting the worker, so the thread works from a
     * fixed snapshot.
     */
    private fun CreateTask(){

        // The title drops leading and trailing characters up to the space code, control characters
        // included. The content is sent as typed.
        val taskTitle = edit_task_title.text.toString().trim { it <= ' ' }
        val taskContent = edit_content.text.toString()
        val taskCheck = if(_isComplete) "1" else ""

        var taskLimitTime = ""
        if(!_isNoLimit){
            // Month and day are zero-padded, so the fifth day of the third month gives
            // ".../03/05".
            taskLimitTime = ConvertManager.CalendarToString(_limitDate, "yyyy/MM/dd")
        }

        val tScheduleColorID = _scheduleColorID

        // Shown before the thread starts and closed in the finally block, which also runs on every
        // early return.
        val loading = CtlLoading(this)
        val handler: Handler = Handler(Looper.getMainLooper())
        val thisContext: Activity = this

        loading.show()
        val sendThread = Thread(Runnable {
            // CSVファイル取得開始
            val connect = HttpConnect()
            val csvManager = CsvManager()
            val dbCsv = SQLiteManager()

            try {
                val sql = StringBuilder()
                // Seven values fill @1 to @7 in order. For a new task _scheduleId is the empty
                // string, and the !! calls throw if the ids or the colour are null.
                sql.append(
                    csvManager.createCsvCustom("EXECUTE [dbo].[upsert_task] @1, @2, @3, @4, @5, @6, @7 ", _targetRgId!!, _scheduleId!!, taskTitle, taskContent, taskLimitTime, taskCheck, tScheduleColorID!!)
                )
                // A newline separates the statements in the batch sent by http2datas.
                sql.append("\n")

                // An update reads back the single task. A new task reads the group's first ten
                // tasks by priority, then newest updateDate, with an empty schedule id.
                if(_isUpdate){
                    sql.append(
                        csvManager.createCsv(
                            " SELECT                      " +
                                    "rgId                    " +
                                    ",scheduleID              " +
                                    ",scheduleSkewerID        " +
                                    ",title                   " +
                                    ",contents                " +
                                    ",scheduleColorID         " +
                                    ",orderOfPriority         " +
                                    ",taskCheckDate           " +
                                    ",taskLimitTime           " +
                                    ",registDate              " +
                                    ",updateDate              " +
                                    ",deleted            " +
                                    "FROM [dbo].[Task_GetTask](@1, @2) ",
                            _targetRgId!!, _scheduleId!!
                        )
                    )
                }else {
                    sql.append(
                        csvManager.createCsv(
                            " SELECT TOP 10                     " +
                                    "rgId                    " +
                                    ",scheduleID              " +
                                    ",scheduleSkewerID        " +
                                    ",title                   " +
                                    ",contents                " +
                                    ",scheduleColorID         " +
                                    ",orderOfPriority         " +
                                    ",taskCheckDate           " +
                                    ",taskLimitTime           " +
                                    ",registDate              " +
                                    ",updateDate              " +
                                    ",deleted            " +
                                    "FROM [dbo].[Task_GetTaskList](@1, @2)  " +
                                    "ORDER BY orderOfPriority,updateDate DESC ",
                            _targetRgId!!, ""
                        )
                    )
                }

                sql.append("\n")

                // 実行するCSVコンテンツ
                val csvStr = sql.toString()

                // サーバへ送信
                val result =
                    connect.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, csvStr)

                //返信結果が取れなかった場合
                if (result == null) {
                    toastErrInternet!!.show()
                    return@Runnable
                }

                val connectncode = connect.checkSqlResult(result)
                if (connectncode == HttpConnect.SrvSqlReturn.OK) {
                    val selectServerCustomer = connect.httpResultSplit(result)
                    // The last split row holds taskCheckDate at index 7. An empty result makes
                    // last() throw, which the catch below logs.
                    _checkDate = selectServerCustomer.last()!![7]

                    val ras_db = Ras_db(thisContext)
                    // Replaces the matching local rows with the returned ones, using the same
                    // twelve-placeholder DELETE and INSERT as getSrvInsertSqlite.
                    dbCsv.allDeleteInsert(
                        ras_db,
                        result,
                        "DELETE FROM task WHERE rgId = ?                            AND scheduleID = ?                        AND ? IS NOT NULL                         AND ? IS NOT NULL                         AND ? IS NOT NULL                         AND ? IS NOT NULL                         AND ? IS NOT NULL                         AND ? IS NOT NULL                         AND ? IS NOT NULL                         AND ? IS NOT NULL                         AND ? IS NOT NULL                         AND ? IS NOT NULL                         ;",
                        "INSERT INTO task  (_id     ,[rgId]                  ,[scheduleID]            ,[scheduleSkewerID]      ,[title]                 ,[contents]              ,[scheduleColorID]       ,[orderOfPriority]       ,[taskCheckDate]         ,[taskLimitTime]         ,[registDate]            ,[updateDate]            ,[deleted]               )  VALUES     (null   ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?     ); "
                    )
                    ras_db.close()

                } else {
                    // サーバ側でエラー
                    toastErr!!.show()
                    // A server-side error shows a toast and keeps the screen open for another try.
                    return@Runnable
                }
            } catch (e: Exception) {
                // システムエラー
                Log.e(CTLNAME, "#### CreateTask() エラー発生 ##### e=" + e)
                return@Runnable     // エラー発生したら送信完了後画面遷移しない
            } finally {
                loading.close()
            }

            // Runs only after an OK result has been stored locally.
            handler.post(Runnable {
                // キーボード閉じる
                SystemManager.disableSoftKeyboard(thisContext)
                // 送信toast表示
                toastSend!!.show()
                // 自画面閉じる
                val intent = Intent()
                // These extras hand the saved values back to the caller along with RESULT_OK.
                intent.putExtra("title", taskTitle)
                intent.putExtra("scheduleColorID", _scheduleColorID)
                intent.putExtra("taskCheck", taskCheck)
                intent.putExtra("taskLimitTime", taskLimitTime)
                setResult(Activity.RESULT_OK, intent)
                finish()
            })
        })
        // Start
        sendThread.start()
    }

    /**
     * Always returns 0.
     */
    override fun getSrvInsertSqliteAdditionalReading(): Int = 0

    /**
     * Date picker that writes the chosen date into the shared Calendar and shows it in the given
     * text view with getDateCountryFormat.
     */
    class DatePickerDialogFragmentNoWeek : DatePickerDialogFragment {
        var _textView: TextView? = null
        lateinit var _calendar: Calendar

        /** The system's constructor, when it recreates the fragment; the parent then closes it. */
        constructor() : super()

        /**
         * A null text view throws here, before the parent constructor runs.
         */
        constructor(textView: TextView?, calendar: Calendar) : super(textView!!, calendar) {
            _textView = textView
            _calendar = calendar
        }

        override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            // set changes only the year, month and day, leaving the time fields. DatePicker months
            // are zero-based, matching Calendar.
            _calendar.set(year, monthOfYear , dayOfMonth)

            _textView!!.text = TimeManager.getDateCountryFormat(context, _calendar.time)
        }
    }

}
