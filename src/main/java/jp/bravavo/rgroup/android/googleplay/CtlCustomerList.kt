/*
 * Shows a company's customer list from a local SQLite cache and keeps that cache filled from a
 * server query. On start the cached rows are drawn at once, then a background thread asks the
 * server for the first block and replaces the whole customerMaster table. It then redraws the list
 * on the main thread. Scrolling near the end hands control to the shared
 * ListViewAddReadingManager, which has this fragment as its callbacks; that path fetches the next
 * block by offset and merges it into the table row by row. The search word, the cursor and the
 * database handle are fields shared by these paths, and each redraw re-queries the table.
 */
package jp.bravavo.rgroup.android.googleplay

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
import android.widget.AdapterView
import android.widget.SimpleCursorAdapter
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ListViewAddReadingManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager

/**
 * Fragment that acts as its own listener for the search box, swipe refresh, list scrolling, item
 * clicks and the create button, and as the paging callbacks of the inherited list manager.
 */
class CtlCustomerList : CtlFragmentBase(), View.OnClickListener, AbsListView.OnScrollListener, ControllerInterface, ListViewAddReadingManager.ListViewAddReadingManagerCallbacks, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private var btn_customer_create: FloatingActionButton? = null
    private var iCustomerDetails: Intent? = null
    private var searchWord1: String? = null
    private var searchWord2: String? = null
    private var searchWord3: String? = null
    private var search_view_customer: SearchView? = null
    /**
     * Read on the background thread's main-looper post, so it must be set by findViews before any
     * server fetch completes.
     */
    var swipe_refresh_customer: SwipeRefreshLayout? = null
    /**
     * Set on the main thread by the search listeners and read by the server fetches when they
     * build their parameters; an empty string is sent as the search word when nothing is searched.
     */
    var _searchWord = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _rootView = inflater.inflate(R.layout.customer_list, container, false)
        return _rootView
    }

    /**
     * The order matters: CTLNAME is set before anything logs, and the intent exists before a row
     * can be clicked. findViews wires the list and its footer before showViewData binds data, and
     * the cached rows are shown before getSrvInsertSqlite starts the slower server refresh.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        CTLNAME = "CtlCustomerList"

        setIntent()

        findViews()

        setVariables()

        showViewData()

        getSrvInsertSqlite()
    }

    override fun setIntent() {
        iCustomerDetails = Intent(_activity, CtlCustomerDetails::class.java)
    }

    /**
     * Reaches views through the host activity rather than the fragment root, so the activity's
     * layout must already contain these ids when this runs.
     */
    override fun findViews() {
        //----- 共通部品 -----
        search_view_customer = _activity!!.findViewById<View>(R.id.search_view_customer) as SearchView
        search_view_customer!!.queryHint = getString(R.string.s5031)
        search_view_customer!!.setIconifiedByDefault(false)
        // Clears the background of the search view's inner plate so only the surrounding layout
        // shows through.
        val searchEditPlate = search_view_customer!!.findViewById<View>(R.id.search_plate)
        searchEditPlate.setBackgroundColor(
            ResourcesCompat.getColor(resources, R.color.transparent, null)
        )
        // Clicking anywhere on the search view expands it into its editable state.
        search_view_customer!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                search_view_customer!!.onActionViewExpanded()
            }
        })
        search_view_customer!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // A submitted query is cut to its first 100 characters before it is sent; for example,
            // a 130-character query sends only characters 0 to 99. Returning false leaves the
            // SearchView's default submit handling in place.
            override fun onQueryTextSubmit(query: String): Boolean {
                _searchWord = query
                if (_searchWord.length > 100) {
                    _searchWord = _searchWord.substring(0, 100)
                }
                getSrvInsertSqlite()
                return false
            }

            // Typing does not search; only clearing the box to an empty string resets the word and
            // reloads the unfiltered first block.
            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.length == 0) {
                    _searchWord = newText
                    getSrvInsertSqlite()
                }
                return false
            }
        })

        //----- 共通部品 新規登録ボタン -----
        btn_customer_create = _activity!!.findViewById<View>(R.id.btn_customer_create) as FloatingActionButton
        btn_customer_create!!.setOnClickListener(this)

        //----- 共通部品 ListView追加読み込み
        _listViewAddReadingManager.setCallbacks(this)
        // The footer must be attached to the list here, before the first adapter is set in
        // showViewData.
        _listViewAddReadingManager.setListViewFooter(_activity!!, listView)

        // SwipeRefreshLayout
        swipe_refresh_customer = _activity!!.findViewById<View>(R.id.swipe_refresh_customer) as SwipeRefreshLayout
        swipe_refresh_customer!!.setColorSchemeColors(Color.GRAY)
        // リスナーをセット
        swipe_refresh_customer!!.setOnRefreshListener(this)

        // リスナーをセット
        listView.setOnScrollListener(this)
        // Taps are handled in onItemClick, which acts only on rows whose view id is the customer
        // list item layout.
        listView.onItemClickListener = this
    }

    //----- サーバストアドの設定とデータのインサート -----
    override fun getSrvInsertSqlite() {
        // Captured on the calling thread but bound to the main looper, so the UI work posted at
        // the end runs on the main thread whichever thread called this.
        val handler = Handler(Looper.getMainLooper())
        Thread(object : Runnable {
            override fun run() {
                val sqliteManager = SQLiteManager()
                val srvPwProcSSData = HttpConnect()
                var sqlStr = ""

                try {
                    // 各パラメータを取得する
                    val _rgId = LoginInfo.RgId
                    // Offset 0 with one page requests the first block of records. They are bound in
                    // order to @1..@4 as rgId, search word, offset, pages.
                    val _offset = 0
                    val _pages = "1"
                    val sqlParaArray = arrayOf<String?>(
                        _rgId, _searchWord, _offset.toString(), _pages
                    )

                    //----- 前処理 -----
                    run {
                        sqlStr =
                            "SELECT           [comID]                            ,[customerID]                       ,[authorityRgIds]                   ,[authorityNames]                   ,[customerName]                     ,[customerNameKana]                 ,[customerEmpName]                  ,[customerEmpNameKana]              ,[sectionName]                      ,[positionName]                     ,[industryKindID]                   ,[industryName]                     ,[zipCode]                          ,[address1]                         ,[address2]                         ,[phoneNo]                          ,[phoneNoMobile]                    ,[faxNo]                            ,[mailAddress]                      ,[url]                              ,[employeeCount]                    ,[note]                             ,[mobileAllow]                      ,[ownerRgIds]                       ,[ownerNames]                       ,[registRgId]                       ,[registName]                       ,[registDate]                       ,[updateDate]                       ,[deleted]                     FROM [dbo].[Customer_GetCustomerMasterList](@1, @2, @3, @4) "
                    }

                    //----- 基本のブロック -----
                    run {

                        //----- サーバーからテーブルデータ取得 -----

                        // SRVからデータを取得する
                        val resultArray = srvPwProcSSData.http2data(
                            LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                            sqlStr, sqlParaArray
                        )
                        // On a failed check no local rows change and the internet-error toast is
                        // shown, but the main-thread post below still runs and redraws from the
                        // existing cache.
                        if (srvPwProcSSData.checkSqlResult(resultArray) == HttpConnect.SrvSqlReturn.OK) {
                            val rsArray =
                                srvPwProcSSData.httpResultSplit(resultArray!!)
                            // The number of rows received is stored so the main-thread step can
                            // decide whether more pages may be read; fewer rows than a full page
                            // would normally mean the end was reached.
                            _listViewAddReadingManager.setReadRecordCount(rsArray.size)
                            // sqliteをオープンする
                            val ras_db = Ras_db(_activity)
                            // sqliteを全削除してインサートする
                            val sqliteDeleteSqlStr = "DELETE FROM customerMaster\t\t;"
                            val sqliteSqlStr = "INSERT INTO customerMaster    (  _id                               ,comID                            ,customerID                       ,authorityRgIds                   ,authorityNames                   ,customerName                     ,customerNameKana                 ,customerEmpName                  ,customerEmpNameKana              ,sectionName                      ,positionName                     ,industryKindID                   ,industryName                     ,zipCode                          ,address1                         ,address2                         ,phoneNo                          ,phoneNoMobile                    ,faxNo                            ,mailAddress                      ,url                              ,employeeCount                    ,note                             ,mobileAllow                      ,ownerRgIds                       ,ownerNames                       ,registRgId                       ,registName                       ,registDate                       ,updateDate                       ,deleted                          )                            VALUES             (              null         ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            );      "
                            // Because the whole table is emptied first, rows merged in earlier by
                            // additional reading are dropped, and after a reload only this first
                            // block is cached.
                            sqliteManager.allDeleteInsertAllClear(
                                ras_db,
                                resultArray,
                                sqliteDeleteSqlStr,
                                sqliteSqlStr
                            )
                            // Closed as soon as the merge is done; showViewData opens its own
                            // handle to read the table back.
                            ras_db.close()
                        } else {
                            toastErrInternet!!.show()
                        }
                    }
                } catch (e: Exception) {
                    Log.e(CTLNAME, "Runnable##### DBのエクセプション発生（サーバから名刺データ取得） ##### e=$e")
                }
                // Posted whether the fetch succeeded, failed or threw, so the swipe-refresh
                // spinner is always stopped and the list is always redrawn.
                handler.post(object : Runnable {
                    override fun run() {
                        try {
                            // [↓]インサートが終わったら実行
                            if (swipe_refresh_customer!!.isRefreshing) {
                                swipe_refresh_customer!!.isRefreshing = false
                            }
                            // [↓]リストビュー下読み込みを設定
                            _listViewAddReadingManager.setListViewAddReadingPossible(
                                _listViewAddReadingManager.readRecordCount, listView
                            )
                            // The saved scroll position and the read count are discarded, so a full
                            // reload does not restore an older offset and paging starts after its rows.
                            _listViewAddReadingManager.clearListViewPosition()
                            _listViewAddReadingManager.addReadingCount = 0
                            // ----- render画面表示 -----
                            showViewData()
                        } catch (e: Exception) {
                            //----- エクセプション発生 -----
                            Log.e(
                                CTLNAME,
                                "handler.post ##### エクセプション発生(SQLiteからデータを取得してListViewにバインド)  ##### e=$e"
                            )
                        }
                    }
                })
            }
        }).start()
    }

    override fun contentsFromView() {
    }

    //********** 追加読み込み取得とインサート **********
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        val sqliteManager = SQLiteManager()
        val srvPwProcSSData = HttpConnect()
        var sqlStr = ""

        // 取得したレコード数
        var i = 0
        try {
            // 各パラメータを取得する
            val _rgid = LoginInfo.RgId
            val _pages = "1"
            // The offset skips every block already read: for example, with addReadingCount at 2
            // and a reading count of 20 per block, the server is asked for rows from offset 40.
            val _offset =
                (_listViewAddReadingManager.addReadingCount * ListViewAddReadingManager.LISTVIEW_READING_COUNT)
            val sqlParaArray = arrayOf<String?>(
                _rgid, _searchWord, _offset.toString(), _pages
            )

            //----- 前処理 -----
            run {
                sqlStr =
                    "SELECT           [comID]                            ,[customerID]                       ,[authorityRgIds]                   ,[authorityNames]                   ,[customerName]                     ,[customerNameKana]                 ,[customerEmpName]                  ,[customerEmpNameKana]              ,[sectionName]                      ,[positionName]                     ,[industryKindID]                   ,[industryName]                     ,[zipCode]                          ,[address1]                         ,[address2]                         ,[phoneNo]                          ,[phoneNoMobile]                    ,[faxNo]                            ,[mailAddress]                      ,[url]                              ,[employeeCount]                    ,[note]                             ,[mobileAllow]                      ,[ownerRgIds]                       ,[ownerNames]                       ,[registRgId]                       ,[registName]                       ,[registDate]                       ,[updateDate]                       ,[deleted]                     FROM [dbo].[Customer_GetCustomerMasterList](@1, @2, @3, @4) "
            }

            //----- 基本のブロック -----
            run {

                //----- サーバーからテーブルデータ取得 -----

                // SRVからデータを取得する
                val resultArray = srvPwProcSSData.http2data(
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword,
                    sqlStr,
                    sqlParaArray
                )

                if (srvPwProcSSData.checkSqlResult(resultArray) == HttpConnect.SrvSqlReturn.OK) {
                    // 受信データを処理する
                    val rsArray =
                        srvPwProcSSData.httpResultSplit(resultArray!!)
                    // Counted before the local write, so if the merge below throws, the caller
                    // still gets this count.
                    i = rsArray.size

                    // sqliteをオープンする
                    val ras_db = Ras_db(_activity)

                    // 取得したレコードを削除してインサートする
                    val sqliteDeleteSqlStr = "DELETE FROM customerMaster   WHERE comID = ?         AND customerID = ?    AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     AND ? IS NOT NULL     ; "
                    val sqliteSqlStr = "INSERT INTO customerMaster    (  _id                               ,comID                            ,customerID                       ,authorityRgIds                   ,authorityNames                   ,customerName                     ,customerNameKana                 ,customerEmpName                  ,customerEmpNameKana              ,sectionName                      ,positionName                     ,industryKindID                   ,industryName                     ,zipCode                          ,address1                         ,address2                         ,phoneNo                          ,phoneNoMobile                    ,faxNo                            ,mailAddress                      ,url                              ,employeeCount                    ,note                             ,mobileAllow                      ,ownerRgIds                       ,ownerNames                       ,registRgId                       ,registName                       ,registDate                       ,updateDate                       ,deleted                          )                            VALUES             (              null         ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            ,?            );      "
                    // Unlike the first load's call, this one does not empty the table, which is
                    // what lets the list grow page by page.
                    sqliteManager.allDeleteInsert(ras_db, resultArray, sqliteDeleteSqlStr, sqliteSqlStr)
                    ras_db.close()
                } else {
                    toastErrInternet!!.show()
                    // Returns early so the caller sees that no rows arrived.
                    return 0
                }
            }
        } catch (e: Exception) {
            Log.e(CTLNAME, "Runnable##### DBのエクセプション発生（サーバから名刺データ取得） ##### e=$e")
        }

        return i
    }

    //----- customerMasterからSQLiteのデータを取得してCursorに格納 -----
    private val customerList: Cursor?
        private get() {
            var cursor: Cursor? = null
            val sqlParaArray = arrayOf<String?>(LoginInfo.ComId)
            try {
                // customerID is aliased to _id because SimpleCursorAdapter requires a column with
                // that name. The select order fixes the column indexes used in getView, with
                // phoneNo at 3 and phoneNoMobile at 4.
                var customerSqlStr = ("SELECT        customerID as _id        "
                        + ",customerName             ,customerEmpName          ,phoneNo                  ,phoneNoMobile            ,mailAddress              ,positionName "
                        + "        FROM customerMaster  WHERE comID = ?         AND deleted = '0'   ORDER BY customerID   ; ")
                // The cursor outlives this getter and is handed to the adapter by showList.
                cursor = ras_db!!.getReadableDatabase().rawQuery(customerSqlStr, sqlParaArray)
            } catch (e: Exception) {
                Log.e(CTLNAME, "##### DBのエクセプション発生 getCustomerList() ##### e=$e")
            }
            return cursor
        }

    //描画メソッド***********************************************
    private fun showList() {
        // Binds the cursor field that showViewData has just assigned; the FROM and TO arrays
        // decide which column fills which text view.
        setListAdapter(
            SimpleCursorAdapterCustomerList(
                _activity!!,
                R.layout.customer_list_item,
                cursor,
                FROM,
                TO
            )
        )
        // Restores the scroll position saved by reloadList, or whatever the manager holds after a
        // server reload clears it.
        _listViewAddReadingManager.setListViewPrePosition(listView)
    }

    /**
     * Adapter that fills rows through the FROM/TO mapping and then overwrites the phone text with
     * a fallback rule.
     */
    inner class SimpleCursorAdapterCustomerList(
        con: Context,
        layout: Int,
        c: Cursor?,
        from: Array<String>,
        to: IntArray
    ) : SimpleCursorAdapter(con, layout, c, from, to, 0) {
        private val inflater: LayoutInflater
        /**
         * The parent binds all mapped columns first, so the phone view already holds phoneNoMobile
         * before the line below decides what to show.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            convertView = super.getView(position, convertView, parent)
                ?: inflater.inflate(R.layout.file_sharing_list_item, null)
            // Index 4 is phoneNoMobile in customerList's select order, despite the variable's
            // name.
            val positionName = cursor.getString(4) // 電話番号モバイル
            // 電話番号モバイルが空なら電話番号を表示する
            convertView.findViewById<TextView>(R.id.txt_customer_phone).text =
                if (positionName == "") cursor.getString(3) else positionName
            // The returned view is the one the parent bound, with only the phone text changed.
            return convertView!!
        }

        init {
            inflater = con.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }
    }

    //画面表示************************************************
    override fun showViewData() {
        // Each redraw opens a fresh handle, queries into the cursor field and closes the handle
        // after the adapter is set.
        ras_db = Ras_db(_activity)

        //****************************************
        //  showList    DBからリストを表示する
        //****************************************
        cursor = customerList
        // Replaces the adapter on every call, so every redraw re-queries the whole cached table.
        showList()
        // Closed right after binding; the adapter keeps using the cursor obtained before the
        // close.
        ras_db!!.close()
    }

    /*******************************************************************
     * データベースを再取得する
     */
    fun reloadList() {
        //------- スクロール位置を取得 -------
        _listViewAddReadingManager.getListViewPosition(listView)
        // The position is saved before redrawing so showList can put the list back where the user
        // was, unlike a server reload, which clears it.
        showViewData()
    }

    //Click*****************************************************
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Only taps whose view has the customer row layout id open the details screen; any other
        // view id is ignored.
        when (view.id) {
            R.id.layout_customer_list_item ->
                try {
                    //------- この中でカーソル移動して取得 -------
                    cursor!!.moveToPosition(position)
                    // Moving the shared cursor to the tapped row first means the _id read here is
                    // that row's customerID; the leading "2" is passed as it stands.
                    val sqlParaArray = arrayOf(
                        "2",
                        cursor!!.getString(cursor!!.getColumnIndexOrThrow("_id"))
                    ) // 顧客ID

                    // カスタマー詳細へインテント
                    iCustomerDetails!!.putExtra(
                        "ExtraKeyType",
                        CtlMain.RgFunction.CUSTOMER_LIST.text
                    )
                    // Both extras go onto the same Intent object created in setIntent, so each tap
                    // overwrites the previous tap's values.
                    iCustomerDetails!!.putExtra("ExtraKeyParams", sqlParaArray)
                    // Started through the activity with the CUSTOMER_LIST id as request code, so
                    // the result is delivered to the host activity rather than to this fragment.
                    _activity!!.startActivityForResult(
                        iCustomerDetails,
                        CtlMain.RgFunction.CUSTOMER_LIST.id
                    )
                } catch (e: Exception) {
                    Log.e(CTLNAME, "e=$e")
                }
        }
    }

    //----- リスナー（スクロールステートの変更） -----
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

    }

    //----- リスナー（スクロール） -----
    override fun onScroll(
        view: AbsListView,
        firstVisibleItem: Int,
        visibleItemCount: Int,
        totalItemCount: Int
    ) {
        // The manager decides from the visible range and the total count whether the end is near
        // and more rows are allowed. Only then is another block requested.
        if (_listViewAddReadingManager.isAddlReadingPossible(
                firstVisibleItem, visibleItemCount, totalItemCount
            )
        ) {
            // 追加読み込み
            _listViewAddReadingManager.additionalReading(listView)
        }
    }

    //----- リスナー（スワイプ） -----
    override fun onRefresh() {
        // A swipe runs the same full reload as startup and search, which stops the spinner when it
        // finishes.
        getSrvInsertSqlite()
    }

    //------- リスナー（FAB） -------
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_customer_create -> {
            }
        }
    }

    override fun setVariables() {}


    companion object {
        /**
         * Parallel to TO: the column at each index fills the view at the same index, so
         * customerEmpName goes to txt_customer_name and customerName to txt_customer_com_name.
         */
        private val FROM = arrayOf(
            "_id",
            "customerEmpName",
            "customerName",
            "positionName",
            "phoneNoMobile",
            "mailAddress"
        )
        /**
         * Must keep the same length and order as FROM; txt_customer_phone is later overwritten in
         * getView.
         */
        private val TO = intArrayOf(
            R.id._id,
            R.id.txt_customer_name,
            R.id.txt_customer_com_name,
            R.id.txt_customer_position,
            R.id.txt_customer_phone,
            R.id.txt_customer_email
        )
    }
}
