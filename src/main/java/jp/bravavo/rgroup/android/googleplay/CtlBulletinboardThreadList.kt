/*
 * Shows the bulletin board's thread list, and always draws it from the local bulletinBoard SQLite
 * table rather than from server replies directly. onActivityCreated builds the intents and views,
 * draws whatever rows are already stored, then calls getSrvInsertSqlite. That method fetches the
 * newest ten threads on a worker thread, replaces the table with them and posts a redraw to the
 * main thread. Near the end of the list, the add-reading manager pages in ten older threads
 * through getSrvInsertSqliteAdditionalReading, and reloadThread re-fetches one thread's row. Each
 * redraw goes through showViewData, which reopens the shared ras_db and cursor fields.
 */
package jp.bravavo.rgroup.android.googleplay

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
import android.widget.LinearLayout
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import android.content.Intent

import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.Calendar

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ListViewAddReadingManager
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.RActivityManager
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

/**
 * The fragment itself is the scroll listener, the swipe refresh listener and the add-reading
 * callback target; findViews registers this instance for all three.
 */
class CtlBulletinboardThreadList : CtlFragmentBase(), AbsListView.OnScrollListener, ControllerInterface, ListViewAddReadingManager.ListViewAddReadingManagerCallbacks, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in findViews; a tap opens the thread creation screen for a result, using the
     * BULLETINBOARD_THREAD id as the request code.
     */
    private var btn_add_thread: FloatingActionButton? = null
    /**
     * Used only inside getView, to turn a row's registDate into a Calendar for choosing the
     * background; the elapsed-time text uses the static TimeManager call instead.
     */
    private val timeManager = TimeManager()
    /**
     * Search box; a submitted query opens the search list screen rather than filtering this list.
     */
    private var searchView: SearchView? = null

    /** 掲示板スレッド作成 **/
    private var iBulletinboardThreadCreate: Intent? = null

    /** 掲示板記事リスト **/
    private var iBulletinboardArticleList: Intent? = null

    /** 掲示板検索リスト **/
    private var iBulletinboardSearchList: Intent? = null

    /**
     * Set on each row tap from the cursor's _id column, which the local query aliases from
     * threadID, then sent as the first element of ExtraKeyParams.
     */
    protected var _threadId: String? = null

    /**
     * Set on each row tap from threadName and sent as the second element of ExtraKeyParams.
     */
    protected var _threadTitle: String? = null

    /**
     * Found in findViews; the main-thread block at the end of getSrvInsertSqlite turns its spinner
     * off again.
     */
    internal var swipe_refresh_thread: SwipeRefreshLayout? = null


    /**
     * 描画
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        _rootView = inflater.inflate(R.layout.bulletinboard_thread_list, container, false)
        return _rootView
    }

    /**
     * アクティビティーの生成
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Used as the log tag in every Logger.e and Log.e call in this class.
        CTLNAME = "CtlBulletinBoardThreadList"

        // インテント
        setIntent()

        // View の検索とリスナーの登録
        findViews()

        // 各種変数の初期化
        setVariables()

        // 画面表示：データの取得と一覧表示
        showViewData()

        // サーバーよりデータを取得
        getSrvInsertSqlite()
    }

    /**
     * サーバーよりデータを取得
     */
    override fun getSrvInsertSqlite() {
        // Bound to the main looper, so the block posted after the network work can touch the swipe
        // layout and the ListView.
        val handler = Handler(Looper.getMainLooper())
        // Network and database work runs on a plain worker thread, because Android throws
        // NetworkOnMainThreadException for network I/O on the UI thread.
        val thread = Thread(Runnable {
            val sqLiteManager = SQLiteManager()
            try {
                //
                // http_connect
                //
                val ags = sqLiteManager.makeArgumentArray(arrayOfNulls(3), LoginInfo.ComId, LoginInfo.RgId, "")
                val hc = HttpConnect()
                // Returns at most ten rows of twelve columns, newest registDate first, with
                // threadID breaking ties. In each split row, index 9 is registDate.
                val sql = (" SELECT TOP 10 "
                        + "       [threadID]      "
                        + "      ,[rgId]          "
                        + "      ,[threadName]    "
                        + "      ,[articleId]     "
                        + "      ,[article]       "
                        + "      ,[articleCount]  "
                        + "      ,[empName]       "
                        + "      ,[unreadCount]   "
                        + "      ,[intervalTime]  "
                        + "      ,[registDate]    "
                        + "      ,[updateDate]    "
                        + "      ,[deleted]        "
                        + "FROM [dbo].[BulletinBoard_GetThreadList](@1, @2, @3) "
                        + " ORDER BY registDate DESC, threadID DESC; ")
                val http_result_str = hc.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sql, ags)
                // The table is only rewritten when the server reports OK; otherwise a toast is
                // shown and the stored rows stay as they were.
                if (hc.checkSqlResult(http_result_str) === HttpConnect.SrvSqlReturn.OK) {
                    val dr = hc.httpResultSplit(http_result_str!!)

                    // 追加読込キー(メクラ加算用)
                    if (dr.size > 0) {
                        // Because rows come newest first, the last row holds the oldest registDate
                        // of the batch. For example, with ten rows, dr[9][9] becomes the key for
                        // the next page.
                        _listViewAddReadingManager.setAddReadingkeyRegistDate(dr[dr.size - 1]!![9])
                    }
                    // The row count is kept so the main-thread block can pass it to
                    // setListViewAddReadingPossible.
                    _listViewAddReadingManager.setReadRecordCount(dr.size)

                    //
                    // DB：ras_db editor
                    //
                    val db = Ras_db(_activity)

                    // The whole table is emptied before the new rows go in, so older threads that
                    // were paged in earlier disappear until they are scrolled to again. _id is
                    // inserted as null and the twelve placeholders take the twelve server columns
                    // in order.
                    sqLiteManager.allDeleteInsertAllClear(db, http_result_str, " DELETE FROM bulletinBoard  ;", " INSERT INTO [bulletinBoard] " + "           (" + "_id" + "                       ,[threadID]" + "                ,[rgId]" + "                    ,[threadName]" + "              ,[articleID]" + "               ,[article]" + "             ,[articleCount]" + "            ,[empName]" + "             ,[unreadCount]" + "             ,[intervalTime]" + "            ,[registDate]" + "              ,[updateDate]" + "              ,[deleted]" + "            )" + "      VALUES " + "              (" + "null" + "              ,?" + "             ,?" + "             ,?" + "             ,?" + "             ,?" + "             ,?" + "             ,?" + "             ,?" + "             ,?" + "             ,?" + "             ,?" + "             ,?" + "             );  ")
                    db.close()
                } else {
                    toastErrInternet!!.show()
                }
            } catch (e: Exception) {
                // Any failure, including the unchecked dr[...]!! access, is only logged; the
                // posted block below still runs and redraws from whatever the table holds.
                Logger.e(CTLNAME, e.toString())
            }
            // Runs whether the fetch succeeded or not, so the refresh spinner always gets a chance
            // to stop.
            handler.post {
                try {
                    // スワイプリフレッシュ解除
                    if (swipe_refresh_thread!!.isRefreshing) {
                        swipe_refresh_thread!!.isRefreshing = false
                    }

                    // 追加読込可能設定(フッターメッセージ表示)
                    _listViewAddReadingManager.setListViewAddReadingPossible(_listViewAddReadingManager.getReadRecordCount(), listView)
                    // The saved scroll position is cleared before redrawing, so a full reload
                    // shows the list from its top instead of the old offset.
                    _listViewAddReadingManager.clearListViewPosition()

                    // 座標復元
                    showViewData()
                } catch (ed: Exception) {
                    Log.e(CTLNAME, "handler.post ##### エクセプション発生(SQLiteからデータを取得してListViewにバインド)  ##### e=$ed")
                }
            }
        })
        thread.start()
    }

    /**
     * サーバーよりデータを取得(追加)：メクラ加算
     *
     * @return 追加取得件数
     */
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        // Stays 0 when there is no key, when the server result is not OK, or when an exception is
        // thrown.
        var retAddCount = 0

        // 引数
        var ags: Array<String?>?
        val addReadingkeyRegistDate = _listViewAddReadingManager.getAddReadingkeyRegistDate()
        // With no stored key, the first page has not been loaded, so nothing is fetched.
        if (addReadingkeyRegistDate == null) {
            return retAddCount
        }
        val sqLiteManager = SQLiteManager()
        try {
            //
            // http_connect
            //

            // 引数の組み立て
            ags = sqLiteManager.makeArgumentArray(arrayOfNulls<String>(3), LoginInfo.ComId, LoginInfo.RgId, _listViewAddReadingManager.getAddReadingkeyRegistDate())
            // This method does its network call on the calling thread and returns the count
            // directly. Unlike getSrvInsertSqlite, it creates no thread of its own.
            val hc = HttpConnect()
            val sql = " SELECT TOP 10 " +
                    "       [threadID]      " +
                    "      ,[rgId]          " +
                    "      ,[threadName]    " +
                    "      ,[articleId]     " +
                    "      ,[article]       " +
                    "      ,[articleCount]  " +
                    "      ,[empName]       " +
                    "      ,[unreadCount]   " +
                    "      ,[intervalTime]  " +
                    "      ,[registDate]    " +
                    "      ,[updateDate]    " +
                    "      ,[deleted]        " +
                    "FROM [dbo].[BulletinBoard_GetThreadList](@1, @2, @3) " +
                    " ORDER BY registDate DESC, threadID DESC; "
            val http_result_str = hc.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sql, ags)
            if (hc.checkSqlResult(http_result_str) === HttpConnect.SrvSqlReturn.OK) {
                val dr = hc.httpResultSplit(http_result_str!!)

                // 追加読込キー(メクラ加算用)
                if (dr.size > 0) {
                    // The key moves to the oldest row of this batch, so each call continues from
                    // where the previous one stopped.
                    _listViewAddReadingManager.setAddReadingkeyRegistDate(dr[dr.size - 1]!![9])
                }
                // A batch of fewer than ten rows gives a count below ten, which the caller
                // receives as the number of rows added.
                retAddCount = dr.size

                //
                // DB：ras_db editor
                //
                val db = Ras_db(_activity)
                // This is a per-row replace, not a table wipe. The delete has twelve placeholders,
                // like the insert, so it can take the same row values. The first is matched to
                // threadID and the other eleven only need to be non-null. A row that comes back
                // twice replaces its stored copy instead of being duplicated.
                sqLiteManager.allDeleteInsert(db, http_result_str, "DELETE FROM bulletinBoard " +
                        " WHERE threadID = ? " +
                        "    AND ? IS NOT NULL" +
                        "    AND ? IS NOT NULL" +
                        "    AND ? IS NOT NULL" +
                        "    AND ? IS NOT NULL" +
                        "    AND ? IS NOT NULL" +
                        "    AND ? IS NOT NULL" +
                        "    AND ? IS NOT NULL" +
                        "    AND ? IS NOT NULL" +
                        "    AND ? IS NOT NULL" +
                        "    AND ? IS NOT NULL" +
                        "    AND ? IS NOT NULL  ;",
                        " INSERT INTO [bulletinBoard] " +
                                "           (" +
                                "_id" +
                                "                       ,[threadID]" +
                                "                ,[rgId]" +
                                "                    ,[threadName]" +
                                "              ,[articleID]" +
                                "               ,[article]" +
                                "             ,[articleCount]" +
                                "            ,[empName]" +
                                "             ,[unreadCount]" +
                                "             ,[intervalTime]" +
                                "            ,[registDate]" +
                                "              ,[updateDate]" +
                                "              ,[deleted]" +
                                "            )" +
                                "      VALUES " +
                                "              (" +
                                "null" +
                                "              ,?" +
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
                                "             );  ")
                db.close()
            } else {
                toastErrInternet!!.show()
            }
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### getSrvInsertSqliteAdditionalReading() ##### e=$e")
        }
        return retAddCount
    }

    /**
     * コントロール定義
     */
    override fun findViews() {

        /** ListView追加読込設定  */

        // リスナー登録
        _listViewAddReadingManager.setCallbacks(this)
        // フッター
        _listViewAddReadingManager.setListViewFooter(_activity!!, listView)

        // スワイプ
        swipe_refresh_thread = _activity!!.findViewById(R.id.swipe_refresh_thread)

        // 色の設定
        swipe_refresh_thread!!.setColorSchemeColors(Color.GRAY)

        // リフレッシュリスナーを登録
        swipe_refresh_thread!!.setOnRefreshListener(this)

        /** ListView */

        // ListViewの参照を取得
        val listView = listView

        //ListView フィルタ文字列が入力された時に行う処理
        listView.isTextFilterEnabled = true

        // スクロールリスナー登録
        listView.setOnScrollListener(this)

        // ItemClickListener
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Holds the thread id and title as a two-element array for the article list
                // screen.
                var params: Array<String?>? = null

                // カーソルを指定位置に移動
                if (cursor!!.getCount() > 0) {
                    // The cursor is moved to the tapped row only when it has rows. Otherwise the
                    // reads below run at its current position.
                    cursor!!.moveToPosition(position)
                }
                _threadId = cursor!!.getString(cursor!!.getColumnIndexOrThrow("_id"))
                _threadTitle = cursor!!.getString(cursor!!.getColumnIndexOrThrow("threadName"))
                params = arrayOf(_threadId, _threadTitle)
                // ExtraKeyType marks the caller as the bulletin board thread function, and
                // ExtraKeyParams carries [threadId, threadName].
                iBulletinboardArticleList!!.putExtra("ExtraKeyType", CtlMain.RgFunction.BULLETINBOARD_THREAD.text)
                iBulletinboardArticleList!!.putExtra("ExtraKeyParams", params)


                // アクティビティーの起動
                _activity!!.startActivityForResult(iBulletinboardArticleList, CtlMain.RgFunction.BULLETINBOARD_THREAD.id)
            }
        }

        // スレッド作成ボタン
        btn_add_thread = _activity!!.findViewById(R.id.btn_add_thread)
        btn_add_thread!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // スレッド作成ボタン
                _activity!!.startActivityForResult(iBulletinboardThreadCreate, CtlMain.RgFunction.BULLETINBOARD_THREAD.id)
            }
        })

        // 検索
        searchView = _activity!!.findViewById(R.id.searchView)
        // Expanded by default, so the text box is visible without first tapping the search icon.
        searchView!!.queryHint = getString(R.string.s5031)
        searchView!!.setIconifiedByDefault(false)

        // 検索欄の背景を透明にする
        val search_edit = searchView!!.findViewById<View>(androidx.appcompat.R.id.search_plate)
        // The search_plate is the appcompat inner frame around the text field; making it
        // transparent leaves only the surrounding layout's background.
        search_edit.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.transparent, null))
        searchView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Tapping anywhere on the view expands it for input, not just the icon.
                searchView!!.onActionViewExpanded()
            }
        })

        // リスナー
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                var query = query

                // 100文字を超える場合はここでカット
                if (query.length > 100) {
                    query = query.substring(0, 100)
                }

                // 表題検索リストへ
                iBulletinboardSearchList!!.putExtra("ExtraKeySearchWord", query)

                RActivityManager.startActivity(_activity!!, iBulletinboardSearchList)
                // Returning false leaves the SearchView's own submit handling in place after the
                // search screen has been started.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Typing does nothing here; only a submitted query has an effect.
                return false
            }
        })
    }

    /**
     * 各種変数の初期設定
     */
    override fun setVariables() {}

    /**
     * DB クエリ
     */
    private fun thread(): Cursor {
        // Reads columns in the order _id, threadName, article, articleCount, empName, unreadCount,
        // intervalTime, registDate. getView reads indexes 2, 3, 5, 6 and 7 by this order, so a
        // column added or moved here must be matched there.
        val sb = StringBuilder()
        sb.append(" SELECT ")
                .append("    [threadID] as _id ")
                .append("   ,[threadName] ")
                .append("   ,[article] ")
                .append("   ,[articleCount] ")
                .append("   ,[empName] ")
                .append("   ,[unreadCount] ")
                .append("   ,[intervalTime] ")
                .append("   ,[registDate] ")
                .append(" FROM [bulletinBoard] ")
                .append(" WHERE deleted = '0' ")
                .append(" ORDER BY registDate desc, threadID desc ")
        try {
            // カーソルの取得
            cursor = ras_db!!.readableDatabase.rawQuery(sb.toString(), arrayOf<String>())
        } catch (ex: Exception) {
            // On failure the database is closed and the method returns the cursor field as it
            // stood before the query.
            ras_db!!.close()
        }
        return cursor!!
    }

    /**
     * ListViewの表示
     */
    private fun showThreadList() {
        // FROM and TO bind seven columns by default. getView then replaces the article, count,
        // time and unread texts, and picks a background for each row.
        val simpleCursorAdapter: SimpleCursorAdapter = object : SimpleCursorAdapter(_activity!!, R.layout.bulletinboard_thread_list_item, cursor, FROM, TO, 0) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // CursorAdapter moves its own cursor to position before binding. Inside this
                // adapter, cursor is the adapter's cursor, so the index reads below refer to the
                // row being drawn.
                val view = super.getView(position, convertView, parent)
                // 24時間以内のものは背景色変更
                val thread_list_item = view.findViewById<View>(R.id.thread_list_item) as LinearLayout

                // 最新記事
                val txt_latest_articles = view.findViewById<View>(R.id.txt_latest_articles) as TextView
                // HTML entities are decoded, tags are removed, and both CRLF and LF become spaces,
                // so the latest article fits on one line.
                var converted_article = ConvertManager.htmlDecode(cursor.getString(2))!!
                converted_article = ConvertManager.htmlTagRemover(converted_article)
                converted_article = converted_article.replace("\r\n", " ").replace("\n", " ")
                txt_latest_articles.text = converted_article

                // 記事数
                val txt_articleCount = view.findViewById<View>(R.id.txt_articleCount) as TextView
                // For example, an articleCount of 5 is shown as "(5)".
                txt_articleCount.text = "(" + cursor.getString(3) + ")"

                // 最終投稿日時
                val lastPostTimeString = cursor.getString(7)
                // yyyy/MM/dd に組みなおす
                val lastPostSlashString = lastPostTimeString.replace("-", "/")

                // 経過時間を文字列にする
                val intervalTime = cursor.getString(6)
                var strAgoHourString = TimeManager.getDiffTimeString(_activity!!, lastPostSlashString, intervalTime, true)

                val txt_time = view.findViewById<View>(R.id.txt_time) as TextView
                txt_time.text = strAgoHourString

                // 未読件数
                val txt_unread_count = view.findViewById<View>(R.id.txt_unread_count) as TextView
                val unread_count = cursor.getString(5)
                // The badge is hidden only for the exact string "0". Any other value, including an
                // empty one, is shown as text.
                if (unread_count == "0") {
                    txt_unread_count.visibility = View.GONE
                } else {
                    txt_unread_count.text = unread_count
                    txt_unread_count.visibility = View.VISIBLE
                }

                // 「yyyy/MM/dd」を Calender に変換
                val CREATE_DATE_LONG = timeManager.stringToCalendar(lastPostSlashString)
                // registDate is moved forward one day. If CALENDAR is still before that point, the
                // row gets the 24h background.
                CREATE_DATE_LONG.add(Calendar.DATE, 1)
                if (CALENDAR!!.compareTo(CREATE_DATE_LONG) < 0) {
                    thread_list_item.setBackgroundResource(R.drawable.list_item_bulletinboard_24h)
                    return view
                }
                // The second add makes two days in total. For example, a thread registered 30
                // hours before CALENDAR fails the one-day test, since it is six hours past, but
                // passes this one, so it gets the 48h background.
                CREATE_DATE_LONG.add(Calendar.DATE, 1)
                if (CALENDAR!!.compareTo(CREATE_DATE_LONG) < 0) {
                    thread_list_item.setBackgroundResource(R.drawable.list_item_bulletinboard_48h)
                    return view
                }
                // Rows two or more days older than CALENDAR fall back to the plain list_item
                // background.
                thread_list_item.setBackgroundResource(R.drawable.list_item)
                return view
            }
        }
        // A new adapter is set on each call, so the list scrolls back unless the position call
        // below restores it.
        this.listAdapter = simpleCursorAdapter

        // ListViewのタッチ座標復元
        _listViewAddReadingManager.setListViewPrePosition(listView)
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
    }

    /**
     * スクロールリスナー
     */
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // 追加読み込み
        if (_listViewAddReadingManager.isAddlReadingPossible(firstVisibleItem, visibleItemCount, totalItemCount)) {
            // The manager decides from the visible range whether the end is near, and then loads
            // more through the ListView.
            _listViewAddReadingManager.additionalReading(listView)
        }
    }

    /**
     * 画面表示：データの取得と一覧表示
     */
    override fun showViewData() {
        // A fresh Ras_db is opened on each redraw and closed at the end, after the cursor has been
        // handed to the adapter.
        ras_db = Ras_db(_activity)
        cursor = thread()
        showThreadList()
        ras_db!!.close()
    }

    /**
     * データの保存
     */
    override fun contentsFromView() {}

    /**
     * インテント
     */
    override fun setIntent() {
        // 掲示板記事リスト
        iBulletinboardArticleList = Intent(_activity, CtlBulletinboardArticleList::class.java)

        // 掲示板スレッド作成
        iBulletinboardThreadCreate = Intent(_activity, CtlBulletinboardThreadCreate::class.java)

        // 掲示板検索
        iBulletinboardSearchList = Intent(_activity, CtlBulletinboardSearchList::class.java)
    }

    /**
     * 掲示板リスト更新
     */
    fun reloadList() {
        // ListViewの座標クリア
        _listViewAddReadingManager.clearListViewPosition()
        // Redraws from SQLite only, with no network call, after clearing the saved position so the
        // list starts at the top.
        showViewData()
    }

    /**
     * 掲示板スレッド更新
     */
    fun reloadThread(threadId: String) {
        // Same pattern as getSrvInsertSqlite: server work on a worker thread, then the redraw
        // posted to the main looper.
        val handler = Handler(Looper.getMainLooper())
        val thread = Thread(Runnable {
            try {
                val sqLiteManager = SQLiteManager()
                //
                // http_connect
                //
                val hc = HttpConnect()
                // threadId fills @3, so the server function returns only that thread's row.
                val ags = sqLiteManager.makeArgumentArray(arrayOfNulls(3), LoginInfo.ComId, LoginInfo.RgId, threadId)
                val sql = (" SELECT " +
                        "       [threadID]      " +
                        "      ,[rgId]          " +
                        "      ,[threadName]    " +
                        "      ,[articleId]     " +
                        "      ,[article]       " +
                        "      ,[articleCount]  " +
                        "      ,[empName]       " +
                        "      ,[unreadCount]   " +
                        "      ,[intervalTime]  " +
                        "      ,[registDate]    " +
                        "      ,[updateDate]    " +
                        "      ,[deleted]        " +
                        "FROM [dbo].[BulletinBoard_GetThread](@1, @2, @3) " +
                        " ; ")
                val http_result_str = hc.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sql, ags)
                if (hc.checkSqlResult(http_result_str) === HttpConnect.SrvSqlReturn.OK) {

                    //
                    // DB：ras_db editor
                    //
                    val db = Ras_db(_activity)

                    // Uses the same per-row delete-then-insert as paging, so only this thread's
                    // stored row is replaced and the other cached rows are kept.
                    sqLiteManager.allDeleteInsert(db, http_result_str, "DELETE FROM bulletinBoard " +
                            " WHERE threadID = ? " +
                            "    AND ? IS NOT NULL" +
                            "    AND ? IS NOT NULL" +
                            "    AND ? IS NOT NULL" +
                            "    AND ? IS NOT NULL" +
                            "    AND ? IS NOT NULL" +
                            "    AND ? IS NOT NULL" +
                            "    AND ? IS NOT NULL" +
                            "    AND ? IS NOT NULL" +
                            "    AND ? IS NOT NULL" +
                            "    AND ? IS NOT NULL" +
                            "    AND ? IS NOT NULL  ;",
                            " INSERT INTO [bulletinBoard] " +
                                    "           (" +
                                    "_id" +
                                    "                       ,[threadID]" +
                                    "                ,[rgId]" +
                                    "                    ,[threadName]" +
                                    "              ,[articleID]" +
                                    "               ,[article]" +
                                    "             ,[articleCount]" +
                                    "            ,[empName]" +
                                    "             ,[unreadCount]" +
                                    "             ,[intervalTime]" +
                                    "            ,[registDate]" +
                                    "              ,[updateDate]" +
                                    "              ,[deleted]" +
                                    "            )" +
                                    "      VALUES " +
                                    "              (" +
                                    "null" +
                                    "              ,?" +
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
                                    "             );  ")
                } else {
                    // A result that is not OK shows the connection error toast; the redraw below
                    // still runs.
                    toastErrInternet!!.show()
                }
            } catch (e: Exception) {
                Logger.e(CTLNAME, "##### エクセプション発生（閉じるボタン） ##### e=$e")
            }
            // getListViewPosition runs before showViewData sets a new adapter, and showThreadList
            // ends with setListViewPrePosition. Together they keep the list near where the user
            // was, unlike the full reload, which clears the position.
            handler.post {
                // ListViewの座標取得
                _listViewAddReadingManager.getListViewPosition(listView)

                // 座標復元
                showViewData()
            }
        })
        thread.start()
    }

    /**
     * リフレッシュ
     */
    override fun onRefresh() {
        // The posted block at the end of getSrvInsertSqlite stops the spinner this gesture
        // started.
        getSrvInsertSqlite()
    }

    companion object {
        /** String配列の各要素をViewの各IDにバインドする  */
        private val FROM = arrayOf("_id", "threadName", "articleCount", "article",
                "empName", "intervalTime", "unreadCount")

        /** 各値を埋め込むViewのID  */
        private val TO = intArrayOf(R.id._id, R.id.txt_title, R.id.txt_articleCount,
                R.id.txt_latest_articles, R.id.txt_emp_name, R.id.txt_time, R.id.txt_unread_count)
    }
}
