/*
 * Shows the logged-in user's task list in a RecyclerView, filled from a local SQLite task table
 * that is refreshed from the server in pages of TASK_READING_COUNT rows. Each server call runs on
 * a new Thread and posts its list work back through a main-looper Handler, so adapter updates and
 * paging flags are applied only after the network and SQLite work has finished. On create, the
 * cached rows are shown first; then the first page is fetched, the local table is rewritten and
 * the list is reloaded. Scrolling to the bottom fetches the next page, keyed by the last row's
 * orderOfPriority, and appends the new rows. A header text toggles an edit mode with drag and
 * delete, and leaving edit mode sends the new order to the server; outside edit mode a row opens
 * CtlTaskCreate or toggles its check state.
 */
package jp.bravavo.rgroup.android.googleplay

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.Serializable

import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.ScheduleColorManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

/**
 * Besides the controller hooks that onCreate calls in a fixed order, the activity itself handles
 * clicks on the create button and the header text, and the pull-to-refresh gesture.
 */
class CtlTaskList : CtlActivityBase(),ControllerInterface , View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{

    // タスク取得件数
    companion object {
        /**
         * Page size. It is interpolated into the SELECT TOP of both paging queries and compared
         * with readTaskCount to decide whether another page may exist: a page of 10 rows allows
         * another fetch, a page of 7 ends paging.
         */
        private const val TASK_READING_COUNT: Int = 10
    }

    private lateinit var txt_header_title: TextView
    private lateinit var swipe_refresh_task: SwipeRefreshLayout
    private lateinit var txt_empty:TextView
    private lateinit var btn_task_create: FloatingActionButton
    private lateinit var txt_create: TextView
    private lateinit var list:RecyclerView

    /**
     * Kept as a field because the scroll listener asks it for the first visible position when
     * deciding to load the next page.
     */
    private lateinit var listLayoutManager: LinearLayoutManager
    // アダプタ
    internal lateinit var mAdapter: TaskAdapter
    // スケジュールリスト
    internal val _targetTaskList = ArrayList<TargetTask>()
    // スケジュール入力・更新Activity
    internal lateinit var iTaskCreate: Intent
    // ソートモード
    internal var _isEditMode = false

    /**
     * Long-press dragging is turned off, so the drag handle bound in onBindViewHolder starts drags
     * through this helper's startDrag.
     */
    internal lateinit var itemTouchHelper: ItemTouchHelper
    // 取得したタスク数
    internal var readTaskCount = 0
    // 追加読み込みの開始位置キー
    internal var addReadingkeyOrderOfPriority = ""
    // 追加読み込みの判定フラグ
    internal var _isAddReadingPossible = false
    /**
     * Set to true by the create button and to false by a row click; onActivityResult reads it to
     * choose between inserting a new row and patching the opened one.
     */
    internal var _isNewTask = true
    /**
     * Adapter position of the row opened for editing, captured at click time; onActivityResult
     * writes the returned values back into this position.
     */
    internal var targetTaskPosition = 0


    // 画面生成
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.task_list)
        // CTLNAME is the tag for every Log.e call in this class, and _activity is both the context
        // the adapter inflates with and the activity that starts CtlTaskCreate, so both are set
        // before any view is built.
        CTLNAME = "CtlTaskList"
        _activity = this
        // Order matters: iTaskCreate and the views, including mAdapter, must exist before
        // showViewData and the server fetch use them. The cached local rows are shown before the
        // network fetch starts.
        setIntent()
        findViews()
        setVariables()
        showViewData()
        getSrvInsertSqlite()
    }

    // 遷移先Activityの設定
    override fun setIntent() {
        // One Intent is reused for both create and edit; its "ExtraKeyParams" extra is overwritten
        // before each start.
        iTaskCreate = Intent(this, CtlTaskCreate::class.java)
    }

    // 画面部品オブジェクトの設定
    override fun findViews() {
        setClickListenerCloseButton()
        txt_header_title = findViewById(R.id.txt_header_title)
        txt_header_title.text = getString(R.string.s5305)
        btn_task_create = findViewById(R.id.btn_task_create)
        btn_task_create.setOnClickListener(this)
        txt_create = findViewById(R.id.txt_create)
        txt_create.text = getString(R.string.s5200)
        // This text doubles as the edit-mode toggle; onClick swaps its label between s5200 and
        // s5291.
        txt_create.visibility = View.VISIBLE
        txt_create.setOnClickListener(this)

        // SwipeRefreshLayout
        swipe_refresh_task = findViewById(R.id.swipe_refresh_task)
        swipe_refresh_task.setColorSchemeColors(Color.GRAY)
        swipe_refresh_task.setOnRefreshListener(this)

        txt_empty = findViewById(R.id.txt_empty)

        // RecyclerView
        list= findViewById(R.id.task_RecyclerView)
        listLayoutManager = LinearLayoutManager(this)
        list.layoutManager=listLayoutManager
        // The divider uses the layout manager's orientation, which is vertical for a
        // LinearLayoutManager built with only a context.
        val dividerItemDecoration= DividerItemDecoration(_activity,listLayoutManager.orientation)
        list.addItemDecoration((dividerItemDecoration))
        // アダプタ生成
        mAdapter= TaskAdapter()
        // The adapter is attached before the touch helper and scroll listener are added, since
        // both read mAdapter.
        list.adapter=mAdapter

        // Drag is allowed up and down only; the swipe flags are 0, so rows cannot be swiped and
        // onSwiped is not reached.
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN ,
            0) {

            // ドラッグの移動の処理のオーバーライド
            override fun onMove(recyclerView: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                // Moves the row in the adapter's own list only; _targetTaskList and the server are
                // untouched until edit mode ends and updateTaskPosition sends the new order.
                // Example: dragging from 3 to 1 removes index 3 and inserts it at 1, so the old
                // rows 1 and 2 shift down to 2 and 3.
                val fromPosition = from.adapterPosition
                val toPosition = to.adapterPosition
                val taskDate=mAdapter.removeData(fromPosition)
                mAdapter.addData(toPosition,taskDate)
                mAdapter.notifyItemMoved(fromPosition,toPosition)
                return true
            }


            // The drag state is reported here when a drag starts, so the dragged row is dimmed;
            // clearView restores it when the drag ends.
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                // ドラッグ開始時
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    // ビューを半透明に
                    viewHolder!!.itemView.alpha = 0.5f
                }
            }

            // Called when the drag or animation ends, so the full alpha is restored even when the
            // row did not move.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // ドラッグ解放時
                viewHolder.itemView.alpha = 1.0f
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

            // With long press disabled, a drag starts only when the img_move handle gets
            // ACTION_DOWN and calls startDrag.
            override fun isLongPressDragEnabled(): Boolean {
                return false
            }
        }

        // ItemTouchHelperに上記で設定したCallbackを割り当てる
        itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(list)

        // スクロールリスナーの設定
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            /**
             * スクロール中処理
             * @param recyclerView RecyclerView
             * @param dx Int
             * @param dy Int
             */
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Paging is suppressed in edit mode, and also while _isAddReadingPossible is
                // false, which covers a fetch in flight and the last page already loaded.
                if (!_isEditMode){
                    //取得ロジック
                    if (_isAddReadingPossible) {
                        // RecyclerViewの表示アイテム数
                        val visibleItemCount: Int = recyclerView.childCount
                        // RecyclerView全アイテム数
                        val totalItemCount = recyclerView.adapter!!.itemCount

                        // Example: 20 items in total, first visible position 14 and 6 attached
                        // children gives 6 + 14 = 20, so the end counts as reached. childCount
                        // counts the attached row views, partly visible ones included.
                        val currentScrollPosi = listLayoutManager.findFirstVisibleItemPosition()

                        // 表示アイテムを最後までスクロールした場合
                        if (totalItemCount == visibleItemCount + currentScrollPosi) {
                            // The flag is cleared before the request so that further scroll events
                            // do not start a second fetch; the runnable posted by
                            // getSrvInsertSqliteAdd sets it again from the page size.
                            _isAddReadingPossible = false
                            getSrvInsertSqliteAdd()
                        }
                    }
                }
            }
        })
    }

    // タスク一覧を表示
    fun showViewData() {
        // The returned cursor is kept in the inherited cursor field; the rows themselves reach the
        // adapter through _targetTaskList in showTaskList.
        cursor = taskList()
        showTaskList()
        setEmptyVisibility()
    }


    // SQLiteからデータ取得
    @SuppressLint("Recycle")
    internal fun taskList():Cursor?{
        // SQLiteマネージャ
        this.ras_db = Ras_db(this)
        // Reads every non-deleted row of LoginInfo.RgId from the local task table, ordered by
        // orderOfPriority and then newest updateDate first, and rebuilds _targetTaskList from it.
        // The adapter is not changed here; callers push the list into it. A new Ras_db is created
        // on each call and stored in the ras_db field.
        var cursor: Cursor?=null
        // rgIdを指定
        val ss1 = arrayOf(LoginInfo.RgId)
        try{
            // ＳＱＬ文取得(rgIdで一致、削除以外)
			var sqlSelect = arrayOfNulls<String?>(1)
			// rgId is aliased to _id, so targetRgId below is read from the _id column. Of the
			// twelve selected columns, only six are copied into TargetTask.
			sqlSelect[0] = " SELECT " +
					"           rgId as _id " +
					"          ,scheduleID " +
					"          ,scheduleSkewerID " +
					"          ,title " +
					"          ,contents " +
					"          ,scheduleColorID " +
					"          ,orderOfPriority " +
					"          ,taskCheckDate " +
					"          ,taskLimitTime " +
					"          ,registDate " +
					"          ,updateDate " +
					"          ,deleted " +
					"   FROM task " +
					"   WHERE rgId = ? " +
					"    AND deleted = '0' " +
					" ORDER BY orderOfPriority " +
					" ,updateDate DESC " +
					" ;"
            // On success the cursor is left open and returned to the caller.
            cursor = ras_db!!.readableDatabase.rawQuery(sqlSelect[0],ss1)
            // 一覧のArrayListクリア
            _targetTaskList.clear()
            // カーソルから配列に移し変え
            while(cursor.moveToNext()){
                // taskCheckDate is stored as taskCheck; later, only whether this value is empty
                // decides if a row shows as checked.
                val targetTask = TargetTask()
                targetTask.title = cursor.getString(cursor.getColumnIndex("title"))
                targetTask.scheduleColorID = cursor.getString(cursor.getColumnIndex("scheduleColorID"))
                targetTask.targetRgId = cursor.getString(cursor.getColumnIndex("_id"))
                targetTask.targetScheduleID = cursor.getString(cursor.getColumnIndex("scheduleID"))
                targetTask.taskCheck = cursor.getString(cursor.getColumnIndex("taskCheckDate"))
                targetTask.taskLimitTime = cursor.getString(cursor.getColumnIndex("taskLimitTime"))
                _targetTaskList.add(targetTask)
            }
        }
        catch(e: Exception){
            // If rawQuery itself throws, the clear has not run and _targetTaskList keeps its
            // previous rows; a failure inside the loop leaves only the rows read so far.
            Log.e(CTLNAME, "##### DBのエクセプション発生（タスク一覧のデータを取得する） ##### e=" + e)
            ras_db!!.close()
            cursor?.close()
        }
        return cursor
    }



    // タスク一覧を RecyclerViewにセット
    private fun showTaskList() {
        // setData copies the list, so the next taskList call, which clears _targetTaskList, does
        // not empty the adapter.
        mAdapter.setData(_targetTaskList)
    }

    // 追加リストBox表示のための タスクデータを取得し、SQLiteを再作成
    override fun getSrvInsertSqlite() {
        // UIスレッドの処理を実行
        val handler = Handler(Looper.getMainLooper())

        // 取得処理は、サーバーとのやり取りがあるので別スレッドとする
        val th = Thread(Runnable{

            // Worker-thread part of the first-page load: it asks the server for the first
            // TASK_READING_COUNT rows, records the paging key and row count, and rewrites the
            // local table. Any exception is only logged, and the list refresh below is posted in
            // every case.
            try {
                // SQLiteマネージャ
                val db = SQLiteManager()
                // サーバ問い合わせ
                val httpConnect = HttpConnect()
                // 問い合わせパラメータ（ログインしたRgId）
                var args = arrayOfNulls<String?>(2)
                // For the first page the second query parameter is an empty string;
                // getSrvInsertSqliteAdd passes the saved paging key in its place.
                args = db.makeArgumentArray(args, LoginInfo.RgId, "")


                // Postするファンクション
                val httpSelect = " SELECT TOP ${TASK_READING_COUNT} " +
                        "                    rgId                    " +
                        "                   ,scheduleID              " +
                        "                   ,scheduleSkewerID        " +
                        "                   ,title                   " +
                        "                   ,contents                " +
                        "                   ,scheduleColorID         " +
                        "                   ,orderOfPriority         " +
                        "                   ,taskCheckDate           " +
                        "                   ,taskLimitTime           " +
                        "                   ,registDate              " +
                        "                   ,updateDate              " +
                        "                   ,deleted             " +
                        "           FROM [dbo].[Task_GetTaskList](@1 , @2) " +
                        " ORDER BY orderOfPriority " +
                        ",updateDate DESC "

                // The null test comes first: a null result shows the internet error toast, a
                // non-OK check shows the generic error toast, and only an OK result touches the
                // local table.
                val strIns = httpConnect.http2data(LoginInfo.ComId,LoginInfo.ClientId,LoginInfo.SyncPassword,httpSelect, args)
                // サーバＳＱＬ結果チェック
                val chk = httpConnect.checkSqlResult(strIns)

                if (strIns == null) {
                    toastErrInternet!!.show()
                } else if (chk === HttpConnect.SrvSqlReturn.OK) {
                    // 結果を行ごとに分割
                    val list1 = httpConnect.httpResultSplit(strIns)
                    // 追加取得のキーを取得
                    if (list1.size > 0) {
                        // Field 6 of the last row is orderOfPriority in this SELECT's column order
                        // (rgId 0, scheduleID 1, scheduleSkewerID 2, title 3, contents 4,
                        // scheduleColorID 5), and it becomes the start key for the next page.
                        val lastRow = list1[list1.size - 1]!!
                        addReadingkeyOrderOfPriority = lastRow[6]
                    }

                    // 取得したタスク数
                    readTaskCount = list1.size

                    // SQLiteマネージャ
                    val ras_db = Ras_db(_activity)
                    // delete-insert-select
                    db.allDeleteInsertAllClear(ras_db, strIns,
							"DELETE FROM task ",
							"INSERT INTO task " +
									" (_id " +
									",[rgId] " +
									",[scheduleID] " +
									",[scheduleSkewerID] " +
									",[title] " +
									",[contents] " +
									",[scheduleColorID] " +
									",[orderOfPriority] " +
									",[taskCheckDate] "  +
									",[taskLimitTime] " +
									",[registDate] " +
									",[updateDate] " +
									",[deleted] " +
									") "+
									"values " +
									" (null " +
									"  ,? " +  // rgId
									"  ,? " +  // scheduleID
									"  ,? " +  // scheduleSkewerID
									"  ,? " +  // title
									"  ,? " +  // contents
									"  ,? " +  // scheduleColorID
									"  ,? " +  // orderOfPriority
									"  ,? " +  // taskCheckDate
									"  ,? " +  // taskLimitTime
									"  ,? " +  // registDate
									"  ,? " +  // updateDate
									"  ,? " +  // deleted
									" ); ")

                    // This helper is closed here; the posted showViewData opens its own helper
                    // through taskList.
                    ras_db.close()
                }
                else
                {
                    toastErr!!.show()

                }
            }
            catch(e: Exception){
                // A failed fetch leaves readTaskCount and the paging key at their previous values,
                // and the refresh below still runs.
                Log.e(CTLNAME, "Runnable##### DBのエクセプション発生（サーバからタスク一覧取得） ##### e=" + e)
            }

            // タスク取得制御用
            val runnable = Runnable {
                // Runs on the main thread after every attempt, successful or not. It ends the
                // pull-to-refresh spinner, re-enables paging only if a full page came back, and
                // redraws the list from the local table.
                try {
                    // RecyclerViewを更新
                    // SwipeRefresh状態の場合、戻す
                    if (swipe_refresh_task.isRefreshing) {
                        swipe_refresh_task.isRefreshing = false
                    }
                    // スクロールリスナー制御用
                    _isAddReadingPossible = readTaskCount >= TASK_READING_COUNT

                    // 一覧表示
                    showViewData()
                } catch (e: Exception) {
                    Log.e(CTLNAME, "handler.post ##### エクセプション発生(SQLiteからデータを取得してRecyclerViewにバインド)  ##### e=" + e)
                }
            }
            // The Handler wraps the main looper, so the runnable runs on the UI thread regardless
            // of which thread posts it.
            handler.post(runnable)
        })
        // スレッドを開始する
        th.start()
    }

    // クリックイベント
    override fun onClick(v: View) {
        when(v.id)
        {
            R.id.btn_task_create -> {
                // スケジュール新規作成画面へ
                _isNewTask = true
                // A new task is marked by an empty second element, where a row click passes the
                // row's scheduleID.
                val bundle = arrayOf<String?>(LoginInfo.RgId,"")
                iTaskCreate.putExtra("ExtraKeyParams", bundle)
                // The result returns to onActivityResult; _isNewTask, set just above, tells it
                // this was a create.
                _activity!!.startActivityForResult(iTaskCreate, CtlMain.RgFunction.TASK_LIST.getId())

            }
            R.id.txt_create -> {
                if(_isEditMode == false) {
                    // 編集モードに切り替え
                    _isEditMode = true
                    // Entering edit mode: the label changes, the create button is hidden and all
                    // rows are rebound so onBindViewHolder shows the drag and delete icons.
                    txt_create.setText(getString(R.string.s5291))
                    btn_task_create.hide()
                    // 編集モードになるのでリストを更新
                    mAdapter.notifyDataSetChanged()
                    // Pull-to-refresh is off in edit mode, so a refresh cannot reload the list
                    // while rows are being reordered.
                    swipe_refresh_task.isEnabled = false
                }else{
                    _isEditMode = false
                    // 位置更新
                    if(mAdapter.itemCount > 0){
                        // updateTaskPosition reads data[0] for the rgId, so it is called only when
                        // at least one row exists.
                        updateTaskPosition()
                    }
                    txt_create.setText(getString(R.string.s5200))
                    btn_task_create.show()
                    swipe_refresh_task.isEnabled = true
                    // Deletes made in edit mode may have emptied the list, so the empty message is
                    // re-evaluated on leaving it.
                    setEmptyVisibility()
                }
            }

            else -> {
            }
        }
    }

    // 結果を受け取る
    override fun onActivityResult(requestCode:Int, resultCode:Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 結果
        if(resultCode == Activity.RESULT_OK){
            // Only RESULT_OK changes the list; any other result leaves it as it is.
            if (_isNewTask) {
                // 新規タスク追加の場合
                taskList()
                // taskList reloads the local table and the first row in its orderOfPriority,
                // updateDate DESC order is inserted at the top of the adapter. This expects the
                // local table to hold at least one row at this point.
                mAdapter.addData(0,_targetTaskList[0])
                mAdapter.notifyDataSetChanged()
                setEmptyVisibility()
            } else {
                // 既存タスク変更の場合
                val data2 = mAdapter.getData(targetTaskPosition)
                // The edit path requires a result Intent with extras; title, scheduleColorID,
                // taskCheck and taskLimitTime are copied into the opened row and the other fields
                // keep their values.
                val bundle = data!!.extras
                val title = bundle!!.getString("title")

                val iTaskSch = bundle.getString("scheduleColorID")
                val btnFlag = bundle.getString("taskCheck")
                val taskLimitTime = bundle.getString("taskLimitTime")
                data2.title = title
                data2.scheduleColorID = iTaskSch
                data2.taskCheck = btnFlag
                data2.taskLimitTime = taskLimitTime
                // This setData overload does not notify, so the notifyDataSetChanged call below is
                // what redraws the row.
                mAdapter.setData(targetTaskPosition,data2)
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    //タスク更新チェックステータス
    internal fun updateTaskCheck(holder: TaskViewHolder, position : Int){
        // トーストを設定
        toastOk = Toast.makeText(this, this.getString(R.string.s5308), Toast.LENGTH_SHORT)
        // Both toasts are built before the thread starts, so the posted runnable can show the one
        // that matches the new state.
        toast = Toast.makeText(this, this.getString(R.string.s5309), Toast.LENGTH_SHORT)

        // The ids are read from the holder now, on the main thread, before the holder can be
        // rebound to another row.
        val targetRgId = holder.targetRgId
        val targetScheduleID = holder.targetScheduleID
        var newCheckFlag = ""
        // Flips the state: an empty value becomes "1", and any other value, null included, becomes
        // an empty string.
        if (holder.taskCheck =="") {
            newCheckFlag = "1"
        }

        // UIスレッドの処理を実行
        val handler = Handler(Looper.getMainLooper())
        // Threadの処理では、サーバーとのデータのやり取り、SQLiteへの取得データを保存する処理を行う。
        // サーバーとのデータのやり取りは別スレッドとしないと画面が固まる。
        val th = Thread(Runnable {

            // chk starts as NG, so an exception swallowed below is treated as a failure by the
            // posted runnable.
            val httpConnect = HttpConnect()
            val db = SQLiteManager()
            val csvManager = CsvManager()
            var chk = HttpConnect.SrvSqlReturn.NG
            try {
                // Postするファンクション
                val httpInsert = "EXECUTE [dbo].[update_task_checkFlag] @1, @2, @3 "

                // 実行ファンクションとパラメータのCSVを作成
                val strValues = csvManager.createCsvCustom(httpInsert, targetRgId!!, targetScheduleID!!, newCheckFlag)

                // 送信文
				var args = arrayOfNulls<String?>(3)
				// After the update, the same request re-reads that single task through
				// Task_GetTask, bound to args[1] and args[2], so the local copy can be replaced
				// with the server's row.
				args[0] =
					" SELECT " +
							"                     rgId " +
							"                    ,scheduleID " +
							"                    ,scheduleSkewerID " +
							"                    ,title " +
							"                    ,contents " +
							"                    ,scheduleColorID " +
							"                    ,orderOfPriority " +
							"                    ,taskCheckDate " +
							"                    ,taskLimitTime " +
							"                    ,registDate " +
							"                    ,updateDate " +
							"                    ,deleted " +
							"            FROM [dbo].[Task_GetTask](@1, @2) "


                // The ids are non-null-asserted, because requireNoNulls below rejects any null
                // element.
                args[1] = targetRgId!!
                args[2] = targetScheduleID!!

                // 送信用文字列作成（値）
                val csvValues = csvManager.createCsv(args.requireNoNulls())


                // The request body is two newline-terminated lines: first the EXECUTE line with
                // its values, then the SELECT line with its values.
                val httpValues = strValues + "\n" + csvValues + "\n"

                // サーバからデータを取得
                val resultString = httpConnect.http2datas(LoginInfo.ComId,LoginInfo.ClientId,LoginInfo.SyncPassword,httpValues)

                // サーバＳＱＬ結果チェック
                chk = httpConnect.checkSqlResult(resultString)

                // サーバＳＱＬ結果がＯＫなら、ＳＱＬＩＴＥにインサート
                if (chk === HttpConnect.SrvSqlReturn.OK) {
                    // SQLiteマネージャ
                    val ras_db = Ras_db(this)
					// _id is passed as null, so SQLite assigns a new row id; the twelve
					// placeholders follow the column order of the server SELECT.
					val sqlInsert = "INSERT INTO task " +
							" (_id " +
							",[rgId] " +
							",[scheduleID] " +
							",[scheduleSkewerID] " +
							",[title] " +
							",[contents] " +
							",[scheduleColorID] " +
							",[orderOfPriority] " +
							",[taskCheckDate] "  +
							",[taskLimitTime] " +
							",[registDate] " +
							",[updateDate] " +
							",[deleted] " +
							") "+
							"values " +
							" (null " +
							"  ,? " +  // rgId
							"  ,? " +  // scheduleID
							"  ,? " +  // scheduleSkewerID
							"  ,? " +  // title
							"  ,? " +  // contents
							"  ,? " +  // scheduleColorID
							"  ,? " +  // orderOfPriority
							"  ,? " +  // taskCheckDate
							"  ,? " +  // taskLimitTime
							"  ,? " +  // registDate
							"  ,? " +  // updateDate
							"  ,? " +  // deleted
							"); "

                    // delete-insert-select
                    val sqlDelete = "DELETE FROM task WHERE rgId = ? " +
                                           "                           AND scheduleID = ? " +
                                           "                       AND ? IS NOT NULL " +
                                           "                        AND ? IS NOT NULL " +
                                           "                        AND ? IS NOT NULL " +
                                           "                        AND ? IS NOT NULL " +
                                           "                        AND ? IS NOT NULL " +
                                           "                        AND ? IS NOT NULL " +
                                           "                        AND ? IS NOT NULL " +
                                           "                        AND ? IS NOT NULL " +
                                           "                        AND ? IS NOT NULL " +
                                           "                        AND ? IS NOT NULL " +
                                        ";"
                    // The delete has twelve placeholders, like the insert, so one row of twelve
                    // values fits both statements. Only the first two restrict rgId and
                    // scheduleID; the other ten only require each value to be non-null.
                    db.allDeleteInsert(ras_db, resultString, sqlDelete , sqlInsert)
                    ras_db.close()
                }

            } catch (e: java.lang.Exception) {
            }

            // postのためのRunnbaleクラス
            val runnable = Runnable {
                // The check value changes only when the server stored it. The toast shown depends
                // on the new state.
                if (chk !== HttpConnect.SrvSqlReturn.OK) {
                    // When the server call failed, the row keeps its old state and only the error
                    // toast is shown.
                    toastErr!!.show()
                } else if(newCheckFlag !=""){
                    toastOk!!.show()
                    // The adapter row is updated in place at the position captured when the row
                    // was bound, and the notify below redraws it with or without the
                    // strike-through.
                    mAdapter.getData(position).taskCheck = newCheckFlag
                }else{
                    toast!!.show()
                    mAdapter.getData(position).taskCheck = newCheckFlag
                }
                mAdapter.notifyDataSetChanged()
            }
            handler.post(runnable)
        })
        th.start()
    }

    // タスクの位置取得
    private fun updateTaskPosition(){
        // data() is the adapter's live list, already in the dragged order. The rgId for the
        // request is taken from its first row.
        val data = mAdapter.data()
        val targetRgId = data[0].targetRgId
        val size = mAdapter.itemCount
        //ScheduleIDをカンマ区切りで作成
        val sb = StringBuilder()
        // Joins the scheduleIDs in display order; for rows A, B, C the string is "A,B,C".
        for(i in 0 until size) {
            if(i > 0) sb.append(",")
            sb.append(data[i].targetScheduleID)
        }
        val strScheduleIDs = sb.toString()

        // 進捗ダイアログ表示
        val prog = CtlLoading(this)
        // The loading dialog opens on the main thread before the worker starts, and the finally
        // block closes it whether the request succeeded or not.
        prog.show()

        // UIスレッドの処理を実行
        val handler = Handler(Looper.getMainLooper())
        // Threadの処理では、サーバーとのデータのやり取り、SQLiteへの取得データを保存する処理を行う。
        // サーバーとのデータのやり取りは別スレッドとしないと画面が固まる。
        val th = Thread(Runnable {

            val httpConnect = HttpConnect()
            val db = SQLiteManager()
            val csvManager = CsvManager()
            var chk = HttpConnect.SrvSqlReturn.NG
            try {
                // Postするファンクション
                val httpInsert = "EXECUTE [dbo].[update_task_swapPosition] @1, @2 "

                // 実行ファンクションとパラメータのCSVを作成
                val strValues = csvManager.createCsvCustom(httpInsert, targetRgId!!, strScheduleIDs)

                // 送信文
				var args = arrayOfNulls<String?>(3)
				// The follow-up SELECT reads back the first ten rows of the reordered list, with
				// an empty second parameter, and these rows replace their local copies.
				args[0] =
					" SELECT TOP 10 " +
							"                     rgId " +
							"                    ,scheduleID " +
							"                    ,scheduleSkewerID " +
							"                    ,title " +
							"                    ,contents " +
							"                    ,scheduleColorID " +
							"                    ,orderOfPriority " +
							"                    ,taskCheckDate " +
							"                    ,taskLimitTime " +
							"                    ,registDate " +
							"                    ,updateDate " +
							"                    ,deleted " +
							"            FROM [dbo].[Task_GetTaskList](@1, @2) " +
							" ORDER BY orderOfPriority " +
							",updateDate DESC "

                args[1] = targetRgId!!
                args[2] = ""

                // 送信用文字列作成（値）
                val csvValues = csvManager.createCsv(args.requireNoNulls())

                // Same two-line request layout as in updateTaskCheck: the EXECUTE line, then the
                // SELECT line.
                val httpValues = strValues + "\n" + csvValues + "\n"

                // サーバからデータを取得
                val resultString = httpConnect.http2datas(LoginInfo.ComId,LoginInfo.ClientId,LoginInfo.SyncPassword,httpValues)

                // サーバＳＱＬ結果チェック
                chk = httpConnect.checkSqlResult(resultString)

                // サーバＳＱＬ結果がＯＫなら、ＳＱＬＩＴＥにインサート
                if (chk === HttpConnect.SrvSqlReturn.OK) {
                    // SQLiteマネージャ
                    val ras_db = Ras_db(this)
					val sqlInsert = "INSERT INTO task " +
							" (_id " +
							",[rgId] " +
							",[scheduleID] " +
							",[scheduleSkewerID] " +
							",[title] " +
							",[contents] " +
							",[scheduleColorID] " +
							",[orderOfPriority] " +
							",[taskCheckDate] "  +
							",[taskLimitTime] " +
							",[registDate] " +
							",[updateDate] " +
							",[deleted] " +
							") "+
							"values " +
							" (null " +
							"  ,? " +  // rgId
							"  ,? " +  // scheduleID
							"  ,? " +  // scheduleSkewerID
							"  ,? " +  // title
							"  ,? " +  // contents
							"  ,? " +  // scheduleColorID
							"  ,? " +  // orderOfPriority
							"  ,? " +  // taskCheckDate
							"  ,? " +  // taskLimitTime
							"  ,? " +  // registDate
							"  ,? " +  // updateDate
							"  ,? " +  // deleted
							"); "

                    // delete-insert-select
                    val sqlDelete = "DELETE FROM task WHERE rgId = ? " +
                            "                           AND scheduleID = ? " +
                            "                       AND ? IS NOT NULL " +
                            "                        AND ? IS NOT NULL " +
                            "                        AND ? IS NOT NULL " +
                            "                        AND ? IS NOT NULL " +
                            "                        AND ? IS NOT NULL " +
                            "                        AND ? IS NOT NULL " +
                            "                        AND ? IS NOT NULL " +
                            "                        AND ? IS NOT NULL " +
                            "                        AND ? IS NOT NULL " +
                            "                        AND ? IS NOT NULL " +
                            ";"
                    // Each returned row replaces the local row with the same rgId and scheduleID;
                    // rows beyond the first ten keep their old local values.
                    db.allDeleteInsert(ras_db, resultString, sqlDelete , sqlInsert)
                    ras_db.close()
                }

            } catch (e: java.lang.Exception) {
            }
            finally {
                // 進捗ダイアログ非表示
                prog.close()
            }

            // postのためのRunnbaleクラス
            val runnable = Runnable {
                // On success nothing more is needed here, because the adapter already holds the
                // dragged order.
                if (chk !== HttpConnect.SrvSqlReturn.OK) {
                    toastErr!!.show()
                }
                mAdapter.notifyDataSetChanged()
            }
            handler.post(runnable)
        })
        th.start()
    }

    //タスク削除
    internal fun deleteTask(holder:TaskViewHolder) {
        // Toast(トースト)を設定 成功例
        this.toast = Toast.makeText(_activity, getString(R.string.s5037),Toast.LENGTH_LONG)

         // Captured on the main thread, before the holder can be recycled for another row.
         val targetRgId = holder.targetRgId
         val targetScheduleID = holder.targetScheduleID

        // UIスレッドの処理を実行
        val handler = Handler(Looper.getMainLooper())
        // Threadの処理では、サーバーとのデータのやり取り、SQLiteへの取得データを保存する処理を行う。
        // サーバーとのデータのやり取りは別スレッドとしないと画面が固まる。
        val th = Thread(Runnable {

            val httpConnect = HttpConnect()
            val csvManager = CsvManager()
            val db = SQLiteManager()
            var chk = HttpConnect.SrvSqlReturn.NG
            // chk starts as NG, so any exception in this block leaves the posted runnable showing
            // no toast and removing no row.
            try {
                // Postするファンクション
                val httpInsert = "EXECUTE [dbo].[delete_task] @1, @2 "

                // 送信文
				var args = arrayOf<String?>(
					targetRgId,
					targetScheduleID
				)

                // サーバからデータを取得
                val resultString = httpConnect.http2data(LoginInfo.ComId,LoginInfo.ClientId,LoginInfo.SyncPassword,httpInsert, args)

                // サーバＳＱＬ結果チェック
                chk = httpConnect.checkSqlResult(resultString)

                // サーバＳＱＬ結果がＯＫなら、ＳＱＬＩＴＥから削除
                if (chk === HttpConnect.SrvSqlReturn.OK) {
                    // SQLiteマネージャ
                    val ras_db = Ras_db(_activity)
					// The local row is deleted only after the server reports OK, and it is matched
					// by rgId and scheduleID.
					val sqlDelete =
						"DELETE FROM task WHERE rgId = ? " +
								"                           AND scheduleID = ? " +
								";"

                    val ss2=arrayOf(targetRgId!!, targetScheduleID!!)

                    //取得ステートメントを実行
                    db.delete(ras_db,sqlDelete,ss2)
                    ras_db.close()
                }else {
                    // エラートースト表示
                    toastErr!!.show()
                }

            } catch (e: java.lang.Exception) {
            }
            // postのためのRunnbaleクラス
            val runnable = Runnable {
                // The row is removed only when the server deleted the task.
                if (chk === HttpConnect.SrvSqlReturn.OK) {
                    toast!!.show()
                    // The position is looked up when the post runs, because earlier removals may
                    // have shifted this row.
                    val prev = mAdapter.data().indexOfFirst { it.targetScheduleID == targetScheduleID }
                    // The task may already be gone from the adapter, for example after a refresh;
                    // then indexOfFirst returns -1 and nothing is removed.
                    if (prev >= 0) {
                        mAdapter.removeData(prev)
                        mAdapter.notifyItemRemoved(prev)
                    }
                }
            }
            // Posted in every case; the runnable itself checks chk before touching the adapter.
            handler.post(runnable)
        })
        th.start()
    }


    /**
     * Returns 0 and does nothing; paging in this screen is done by getSrvInsertSqliteAdd.
     */
    override fun getSrvInsertSqliteAdditionalReading():Int {
        return 0
    }

    /**
     * Loads the next page after the saved orderOfPriority key, replaces those rows in the local
     * table one by one, and appends to the adapter only the rows beyond its current count. Called
     * only from the scroll listener, after it has cleared _isAddReadingPossible.
     */
    fun getSrvInsertSqliteAdd() {
        // UIスレッドの処理を実行
        val handler = Handler(Looper.getMainLooper());

        // 取得処理は、サーバーとのやり取りがあるので別スレッドとする
        val th = Thread(Runnable{

            try {
                // SQLiteマネージャ
                val db = SQLiteManager()
                // サーバ問い合わせ
                val httpConnect = HttpConnect()
                // 問い合わせパラメータ（ログインしたRgId）
                var args = arrayOfNulls<String?>(2)
                // The second parameter is the orderOfPriority of the last row of the previous
                // page.
                args = db.makeArgumentArray(args, LoginInfo.RgId, addReadingkeyOrderOfPriority)


                // Postするファンクション
                val httpSelect = " SELECT TOP ${TASK_READING_COUNT} " +
                        "                    rgId                    " +
                        "                   ,scheduleID              " +
                        "                   ,scheduleSkewerID        " +
                        "                   ,title                   " +
                        "                   ,contents                " +
                        "                   ,scheduleColorID         " +
                        "                   ,orderOfPriority         " +
                        "                   ,taskCheckDate           " +
                        "                   ,taskLimitTime           " +
                        "                   ,registDate              " +
                        "                   ,updateDate              " +
                        "                   ,deleted             " +
                        "           FROM [dbo].[Task_GetTaskList](@1 , @2) " +
                        " ORDER BY orderOfPriority " +
                        ",updateDate DESC "

                val strIns = httpConnect.http2data(LoginInfo.ComId,LoginInfo.ClientId,LoginInfo.SyncPassword,httpSelect, args)

                if (strIns == null) {
                    toastErrInternet!!.show()
                    // Returning here skips the posted runnable, so _isAddReadingPossible stays
                    // false and no more pages load until getSrvInsertSqlite's runnable sets the
                    // flag again, for example after a pull-to-refresh.
                    return@Runnable
                }

                // サーバＳＱＬ結果チェック
                val chk = httpConnect.checkSqlResult(strIns)

                // サーバＳＱＬ結果がＯＫなら、ＳＱＬＩＴＥにインサート
                if (chk === HttpConnect.SrvSqlReturn.OK) {
                    // 結果を行ごとに分割
                    val list1 = httpConnect.httpResultSplit(strIns)
                    // 追加取得のキーを取得
                    if (list1.size > 0) {
                        // Same position-6 orderOfPriority key as in getSrvInsertSqlite; it moves
                        // forward only when the page is not empty.
                        val lastRow = list1[list1.size - 1]!!
                        addReadingkeyOrderOfPriority = lastRow[6]
                    }

                    // 取得したスケジュール数
                    readTaskCount = list1.size

                    // SQLiteマネージャ
                    val ras_db = Ras_db(_activity)
					// Same insert as the first-page load, but paired with a per-row delete instead
					// of a full-table delete.
					val sqlInsert = "INSERT INTO task " +
							" (_id " +
							",[rgId] " +
							",[scheduleID] " +
							",[scheduleSkewerID] " +
							",[title] " +
							",[contents] " +
							",[scheduleColorID] " +
							",[orderOfPriority] " +
							",[taskCheckDate] "  +
							",[taskLimitTime] " +
							",[registDate] " +
							",[updateDate] " +
							",[deleted] " +
							") "+
							"values " +
							" (null " +
							"  ,? " +  // rgId
							"  ,? " +  // scheduleID
							"  ,? " +  // scheduleSkewerID
							"  ,? " +  // title
							"  ,? " +  // contents
							"  ,? " +  // scheduleColorID
							"  ,? " +  // orderOfPriority
							"  ,? " +  // taskCheckDate
							"  ,? " +  // taskLimitTime
							"  ,? " +  // registDate
							"  ,? " +  // updateDate
							"  ,? " +  // deleted
							"); "

					// delete-insert-select
					val sqlDelete = "DELETE FROM task WHERE rgId = ? " +
							"                           AND scheduleID = ? " +
							"                       AND ? IS NOT NULL " +
							"                        AND ? IS NOT NULL " +
							"                        AND ? IS NOT NULL " +
							"                        AND ? IS NOT NULL " +
							"                        AND ? IS NOT NULL " +
							"                        AND ? IS NOT NULL " +
							"                        AND ? IS NOT NULL " +
							"                        AND ? IS NOT NULL " +
							"                        AND ? IS NOT NULL " +
							"                        AND ? IS NOT NULL " +
							";"

					// Rows are replaced one at a time by rgId and scheduleID, so the pages already
					// in the local table are kept, unlike the first-page load, which clears the
					// whole table.
					db.allDeleteInsert(ras_db, strIns, sqlDelete , sqlInsert)
					ras_db.close()
                }

            }
            catch(e: Exception){
                Log.e(CTLNAME, "Runnable##### DBのエクセプション発生（サーバからタスク一覧追加取得） ##### e=" + e)
                // After this, the runnable below is still posted and re-enables paging based on
                // the previous readTaskCount.
                toastErrInternet!!.show()
            }

            // スケジュール取得制御用
            val runnable = Runnable {
                // 取得される前のリストの数を取得
                var start = mAdapter.itemCount
                // Example: the adapter holds 10 rows and the reloaded local table holds 20, so
                // indices 10 to 19 are appended. If the reload returns no more rows than the
                // adapter holds, nothing is added.
                taskList()
                // 取得された後のリストの数を取得
                val end = _targetTaskList.size
                //Scheduleリストスタート位置からアダプタに追加
                while (start < end) {
                    // Rows are appended by index, so this relies on the local sort placing the new
                    // rows after the ones already shown.
                    mAdapter.addLastData(_targetTaskList[start])
                    start ++
                }

                // RecyclerViewを更新
                mAdapter.notifyDataSetChanged()
                // Paging stays on only if this page was full; a short page marks the end of the
                // list.
                _isAddReadingPossible = readTaskCount >= TASK_READING_COUNT
            }
            handler.post(runnable)
        })
        // スレッドを開始する
        th.start()
    }

    // 一覧が空の場合はメッセージを表示
    private fun setEmptyVisibility() {
        // When the adapter is empty, the message replaces the list. INVISIBLE keeps the list's
        // layout space while hiding it.
        if (mAdapter.itemCount == 0) {
            txt_empty.visibility = View.VISIBLE
            list.visibility = View.INVISIBLE
        } else {
            txt_empty.visibility = View.GONE
            list.visibility = View.VISIBLE
        }
    }

    // 下スワイプで再取得
    override fun onRefresh() {
        // A pull reloads from the first page; the runnable posted by getSrvInsertSqlite stops the
        // spinner.
        getSrvInsertSqlite()
    }

    override fun contentsFromView() {
    }

    override fun setVariables() {
    }


    // スケジュールの内容をセットする Viewを格納するコンポーネントの集合
    inner class TaskViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        // ホルダーが保持するViewを設定
        val txt_title: TextView = itemView.findViewById(R.id.txt_title)
        val txt_limit_time: TextView = itemView.findViewById(R.id.txt_limit_time)
        val img_color: ImageView = itemView.findViewById(R.id.task_color)
        val img_taskCheck: ImageView = itemView.findViewById(R.id.img_taskCheck)
        val img_move: ImageView = itemView.findViewById(R.id.img_move)
        val img_taskDelete: ImageView = itemView.findViewById(R.id.img_taskDelete)

        /**
         * Copies of the bound row's values, held so that click listeners and deleteTask read them
         * from the holder rather than from the list.
         */
        var title: String? = null
        var scheduleColorID: String? = null
        var targetRgId:String? = null
        var targetScheduleID:String? = null
        var taskCheck:String? = null
        var taskLimitTime:String? = null
    }

    // フロントの内容をセットする保持データのオブジェクト
    inner class TargetTask: Serializable {
        /**
         * taskCheck holds the taskCheckDate text: an empty value is shown as unchecked, and any
         * other value is shown checked with the title struck through.
         */
        var title: String? = null
        var scheduleColorID: String? = null
        var targetRgId:String? = null
        var targetScheduleID:String? = null
        var taskCheck:String? = null
        var taskLimitTime:String? = null
    }

    // 画面に表示するデータとViewを結びつけるクラス
    inner class TaskAdapter: RecyclerView.Adapter<TaskViewHolder>(){

        /**
         * The adapter's own list, separate from _targetTaskList; drags, appends and removals
         * change only this list.
         */
        private var taskList: MutableList<TargetTask> = ArrayList()

         // データをセット
        fun setData(list: ArrayList<TargetTask>){
            // The copy keeps the adapter unaffected when taskList later clears and refills
            // _targetTaskList.
            taskList = ArrayList(list)
            notifyDataSetChanged()
        }

        // データをセット専用
        fun setData(position: Int,taskData: TargetTask) {
            // Replaces the element without notifying; the caller calls notifyDataSetChanged.
            taskList[position] = taskData
        }
        /**
         * Returns the live backing list, not a copy; updateTaskPosition and deleteTask read the
         * current order from it.
         */
        fun data():List<TargetTask> {
            return taskList
        }

        // 1件データ取得
        fun getData(position: Int):TargetTask{
            return taskList[position]
        }

        // 1件データ追加
        fun addData(position: Int, taskData: TargetTask){
            // Like the other mutators here, this does not notify; callers choose the matching
            // notify call.
            taskList.add(position,taskData)
        }

        // 末尾にデータを追加
        fun addLastData(taskData: TargetTask){
            val p = taskList.size
            taskList.add(p,taskData)
        }

        // 1件データ削除
        fun removeData(position: Int): TargetTask {
            // Returns the removed task so onMove can insert it again at the drop position.
            return taskList.removeAt(position)
        }

        // 　スケジュール１件分のViewを生成
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder{

            // Inflates through _activity, which onCreate sets before the adapter is created.
            val inflater= LayoutInflater.from(_activity!!)

            return TaskViewHolder(inflater.inflate(R.layout.task_list_item,parent,false))
        }

        // 1件分のタスクをViewにバインド
        override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
            // Guards against a bind request arriving while the backing list is empty.
            if(taskList.size == 0) return
            val taskData = taskList[position]

            // The holder keeps its own copy of the row's values for its listeners.
            holder.targetRgId = taskData.targetRgId
            holder.targetScheduleID = taskData.targetScheduleID
            holder.title = taskData.title
            holder.scheduleColorID = taskData.scheduleColorID
            holder.taskCheck = taskData.taskCheck
            holder.taskLimitTime = taskData.taskLimitTime

            val img = holder.img_taskCheck
            // Any non-empty check value means checked: the checked icon is shown and the title is
            // struck through.
            if(holder.taskCheck!="") {
                img.setImageResource(R.drawable.ico_mail04)
                // 取り消し線を引く
                val paint = holder.txt_title.paint
                // The strike flag is set on the TextView's own paint, and anti-aliasing is
                // switched on alongside it.
                paint.flags = (holder.txt_title.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG)
                paint.isAntiAlias = true
            }else{
                // Holders are recycled, so the strike flag must be cleared explicitly, or an
                // unchecked row could inherit it from a checked one.
                img.setImageResource(R.drawable.ico_mail05)
                // 中心線を消す
                holder.txt_title.paintFlags = (holder.txt_title.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv())
            }

            // スケジュール色の設定
            if (holder.scheduleColorID!!.isEmpty()) {
                // An empty color id falls back to "001" before the lookup.
                holder.scheduleColorID ="001"
            }

            val backColor = ScheduleColorManager.backColor[holder.scheduleColorID]
            // The id must be a key in ScheduleColorManager.backColor so that parseColor receives a
            // color string.
            holder.img_color.setBackgroundColor(Color.parseColor(backColor))

            //テキスト（タスク期限）の設定
            if (holder.taskLimitTime!=""){
                // A non-empty limit is parsed into a Calendar and shown as a locale-specific date
                // with weekday; an empty limit shows the s5307 text instead.
                val timeManager= TimeManager()
                val dateTime = timeManager.stringToCalendar(holder.taskLimitTime!!)
                val dateWeekFormat =TimeManager.getDateWeekCountryFormat(applicationContext, dateTime)
                holder.txt_limit_time.text = dateWeekFormat
            }else{
                holder.txt_limit_time.text = getString(R.string.s5307)
            }

            // テキスト（タスク タイトル）の設定
            holder.txt_title.text = taskData.title

            // 編集モード
            if(this@CtlTaskList._isEditMode) {
                // Edit mode shows the drag handle and delete icon and hides the check icon, so
                // checks cannot be toggled while reordering.
                holder.img_move.visibility = View.VISIBLE
                holder.img_taskDelete.visibility = View.VISIBLE
                holder.img_taskCheck.visibility = View.GONE
                // タスク削除アイコン表示
                holder.img_taskDelete.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // タスク削除ボタンのイベントリスナ
                            // タスク削除のダイヤログ表示
                            val dialog = AlertDialog.Builder(this@CtlTaskList._activity)
                            dialog.setTitle(this@CtlTaskList.getString(R.string.s5133))
                            // Deletion happens only after the user confirms; the OK button calls
                            // deleteTask with this holder.
                            dialog.setPositiveButton(this@CtlTaskList.getString(R.string.s5003),
                                DialogInterface.OnClickListener { dialog, which -> // ＯＫボタン押下
                                    this@CtlTaskList.deleteTask(holder)
                                })
                            dialog.setNegativeButton(this@CtlTaskList.getString(R.string.s5023),
                                DialogInterface.OnClickListener { dialog, which ->
                                    // キャンセルボタン押下
                                })
                            dialog.show()
                        }
                })

                // ドラッグ&ドロップ
                holder.img_move.setOnTouchListener(object : View.OnTouchListener{
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                            // Starts the drag as soon as the handle is pressed, because the
                            // helper's long-press drag is disabled.
                            itemTouchHelper.startDrag(holder)
                        }
                        // Returning false leaves the touch event unconsumed, so the view's normal
                        // handling still runs.
                        return false
                    }
                })
            }else{
                // 編集モード以外
                holder.img_move.visibility = View.GONE
                holder.img_taskDelete.visibility = View.GONE
                holder.img_taskCheck.visibility = View.VISIBLE

                //タイトルクリック時は、タスク詳細へ
                holder.itemView.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // Listeners set outside edit mode stay on recycled views, so the mode is
                        // checked again when the click happens.
                        if (!this@CtlTaskList._isEditMode){
                            // スケジュール更新画面へ
                            _isNewTask =false
                            // The adapter position at click time is saved so onActivityResult can
                            // patch this row.
                            targetTaskPosition = holder.adapterPosition
                            val bundle = arrayOf(holder.targetRgId,holder.targetScheduleID)
                            iTaskCreate.putExtra("ExtraKeyParams", bundle)
                            _activity!!.startActivityForResult(iTaskCreate, CtlMain.RgFunction.TASK_LIST.getId())
                        }
                    }
                })

                //表示アイコンクリック時は、チェック状態を反転する
                // タスク状態更新処理
                holder.img_taskCheck.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // Passes the position captured when the row was bound; updateTaskCheck
                        // writes the new check value to that adapter index.
                        this@CtlTaskList.updateTaskCheck(holder,position)
                    }
                })
            }
        }



        // リストアイテム数を返す
        override fun getItemCount():Int{
            // Counts the adapter's own list, which can differ from _targetTaskList after drags,
            // deletions and appends.
            return taskList.size
        }
    }
}
