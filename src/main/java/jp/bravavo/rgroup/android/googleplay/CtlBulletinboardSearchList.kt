/*
 * Shows the bulletin board articles that match a search word. The word comes from the launching
 * intent or from the search box, and the results come from a SQL query sent to the server through
 * HttpConnect. Each result row becomes a SearchArticle, and a local ArrayAdapter binds those
 * objects to the ListView. onCreate must call findViews before setVariables, because setVariables
 * writes into the searchView that findViews looks up. The first page is fetched on a worker thread
 * and the list is redrawn on the main looper. _listViewAddReadingManager keeps the registDate of
 * the last row as the key for loading further pages while the user scrolls.
 */
package jp.bravavo.rgroup.android.googleplay

import android.content.Context
import android.content.Intent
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
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.util.ArrayList

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ListViewAddReadingManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

/**
 * Acts as its own scroll listener, pull-to-refresh listener and reading-manager callback, so every
 * list event is routed back into this screen.
 */
class CtlBulletinboardSearchList : CtlActivityBase(),
    AbsListView.OnScrollListener,
    ControllerInterface,
    ListViewAddReadingManager.ListViewAddReadingManagerCallbacks,
    SwipeRefreshLayout.OnRefreshListener
{
    // The caller must put a String under this key, because setVariables reads it with !! and
    // throws when it is absent.
    companion object {
        const val ExtraKeySearchWord = "ExtraKeySearchWord"
    }

    // パラメータ
    private var iBulletinboardArticleList: Intent? = null

    // インスタンス
    var list: ListView? = null
    private var searchView: SearchView? = null
    var swipe_refresh_bulletinboard_search: SwipeRefreshLayout? = null

    // Holds one result row; setSearchArticles fills the fields from columns 0 to 6 of that row.
    inner class SearchArticle {
        var threadId: String? = null
        var rgId: String? = null
        var threadName: String? = null
        var articleId: String? = null
        var article: String? = null
        var empName: String? = null
        var registDate: String? = null
    }

    // データクラス型
    val _listViewAddReadingManager = ListViewAddReadingManager(ListViewAddReadingManager.LISTVIEW_READING_COUNT) // リスト追加読込
    var _searchWord = ""
    // A new search replaces this list with a new one, while additional reading appends to it;
    // showViewData builds its adapter on whichever list is current.
    var _searchArticles = ArrayList<SearchArticle>()

    // The order matters: the intent must exist before a row is tapped, and the views must exist
    // before setVariables and the first fetch use them.
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bulletinboard_search_list)
        CTLNAME = "CtlBulletinboardSearchList"
        _activity = this

        // 変数のセット
        setIntent()
        // インスタンス取得
        findViews()
        setVariables()
        getSrvInsertSqlite()
    }

    // 変数のセット
    override fun setVariables() {
        // The word is also shown in the search box without submitting, so the only server call at
        // startup is the explicit getSrvInsertSqlite below.
        _searchWord = intent.getStringExtra(ExtraKeySearchWord)!!
        searchView!!.setQuery(_searchWord, false)
    }

    override fun contentsFromView() {
    }

    // インスタンス取得
    override fun findViews() {
        super.setClickListenerCloseButton()

        list = _activity!!.findViewById(android.R.id.list)
        _listViewAddReadingManager.setCallbacks(this)
        // The footer is attached here, before showViewData sets any adapter.
        _listViewAddReadingManager.setListViewFooter(this, list!!)
        swipe_refresh_bulletinboard_search = _activity!!.findViewById<View>(R.id.swipe_refresh_bulletinboard_search) as SwipeRefreshLayout
        swipe_refresh_bulletinboard_search!!.setColorSchemeColors(Color.GRAY)
        swipe_refresh_bulletinboard_search!!.setOnRefreshListener(this) //リスナーをセット

        list!!.setTextFilterEnabled(true)
        list!!.setOnScrollListener(this)
        list!!.emptyView = findViewById(R.id.txt_empty)
        // Tapping a row opens the article list for that row's thread through the single intent
        // made in setIntent.
        list!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val item = (adapterView as ListView).getItemAtPosition(position)
                // The array is passed in the order thread id, article id, thread name.
                val keyParams = arrayOf(
                    (item as SearchArticle).threadId
                    ,item.articleId
                    ,item.threadName
                )
                // The same Intent object is reused, so each tap overwrites the extras left by the
                // previous tap.
                iBulletinboardArticleList!!.putExtra("ExtraKeyType", CtlMain.RgFunction.BULLETINBOARD_SEARCH.text)
                iBulletinboardArticleList!!.putExtra("ExtraKeyParams", keyParams)
                _activity!!.startActivityForResult(iBulletinboardArticleList, CtlMain.RgFunction.BULLETINBOARD_SEARCH.id)
            }
        }
        // 検索
        searchView = _activity!!.findViewById<SearchView>(R.id.searchView)
        searchView!!.queryHint = getString(R.string.s5031)
        // アイコン化せず検索欄を表示する
        searchView!!.setIconifiedByDefault(false)
        // SearchViewの下線を消す
        searchView!!.findViewById<View>(androidx.appcompat.R.id.search_plate).setBackgroundColor(ResourcesCompat.getColor(resources, R.color.transparent, null))
        // アイコンを1度押すと半開きになるのを対処
        searchView!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                searchView!!.onActionViewExpanded()
            }
        })
        // 入力された文字を処理する
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting a query resets the saved scroll position and fetches the first page
            // again; returning false keeps SearchView's default submit handling.
            override fun onQueryTextSubmit(query: String): Boolean {
                _searchWord = query
                _listViewAddReadingManager.clearListViewPosition()
                getSrvInsertSqlite() // サーバー処理
                return false
            }
            // Typing alone never starts a search; only a submit does.
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
    }

    // インテント
    override fun setIntent() {
        iBulletinboardArticleList = Intent(_activity as Context, CtlBulletinboardArticleList::class.java)
    }

    // サーバからデータを取得してListViewに反映させる
    override fun getSrvInsertSqlite() {
        // 画面のオブジェクトを操作するためにGUIスレッドが必要なのでここで咲に設定しておく
        val handler = Handler(Looper.getMainLooper())

        // スレッド開始
        Thread {
            // 各マネージャ準備
            val sm = SQLiteManager()

            try {
                // SQLの準備
                val procName = " SELECT TOP 10" +
                        "               [threadID]" +
                        "            ,[rgId]" +
                        "                ,[threadName]" +
                        "          ,[articleId]" +
                        "           ,[article]" +
                        "             ,[empName]" +
                        "             ,[registDate]" +
                        "          ,[updateDate]" +
                        "          ,[deleted]" +
                        "        FROM [dbo].[BulletinBoard_GetSearchList](@1, @2, @3, @4)" +
                        "  ORDER BY registDate DESC, threadID DESC; "
                // The four values fill @1 to @4 in order: ComId, RgId, the paging key and the
                // search word. The key is empty here because this is always the first page.
                val procParam = sm.makeArgumentArray(arrayOfNulls<String>(4), LoginInfo.ComId, LoginInfo.RgId, "", _searchWord)

                // HTTP接続
                val hc = HttpConnect()
                var json = hc.http2data(
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword,
                    procName,
                    procParam
                )

                // When the result is not OK, the error toast is shown and _searchArticles keeps
                // its old contents.
                if(hc.checkSqlResult(json) == HttpConnect.SrvSqlReturn.OK){
                    // httpを配列に分割
                    val sqlAry = hc.httpResultSplit(json!!)
                    if (sqlAry.size > 0) {
                        // Column 6 is registDate, and the last row is the oldest one. With 10
                        // rows, row 9's registDate becomes the key for the next page.
                        _listViewAddReadingManager.setAddReadingkeyRegistDate(sqlAry.get(sqlAry.size -1)!![6])
                    }
                    // This count is read in the posted block to decide whether the list may load
                    // more rows.
                    _listViewAddReadingManager.setReadRecordCount(sqlAry.size)

                    // 配列をデータクラスへセット得て再表示
                    _searchArticles = ArrayList<SearchArticle>()
                    setSearchArticles(sqlAry)
                }else{
                    toastErrInternet!!.show()
                }
            }catch(e: Exception){
            }

            // The posted block runs after every attempt, including failed ones, so the refresh
            // spinner always stops.
            handler.post {
                try {
                    // 引っ張り更新中ならインジケータを止める
                    if (swipe_refresh_bulletinboard_search!!.isRefreshing()) {
                        swipe_refresh_bulletinboard_search!!.isRefreshing = false
                    }
                    _listViewAddReadingManager.setListViewAddReadingPossible(
                        _listViewAddReadingManager.getReadRecordCount(),
                        list!!
                    )
                    // The position is cleared before showViewData, whose setListViewPrePosition
                    // call then restores a cleared position, so a new result set starts at its
                    // top.
                    _listViewAddReadingManager.clearListViewPosition()
                    // 再表示
                    showViewData()
                }catch (e: Exception){
                    Log.e(CTLNAME,"handler.post ##### エクセプション発生(SQLiteからデータを取得してListViewにバインド)  ##### e=$e")
                }
            }
        }.start()
    }

    // Appends one SearchArticle per row to the current _searchArticles, using columns 0 to 6.
    // Columns 7 and 8 (updateDate, deleted) are ignored, and a null row throws.
    fun setSearchArticles(sqlRecords: Array<out Array<out String?>?>){
        for (i in sqlRecords.indices) {
            val oneArticle = SearchArticle()
            oneArticle.threadId = sqlRecords[i]!![0]
            oneArticle.rgId = sqlRecords[i]!![1]
            oneArticle.threadName = sqlRecords[i]!![2]
            oneArticle.articleId = sqlRecords[i]!![3]
            oneArticle.article = sqlRecords[i]!![4]
            oneArticle.empName = sqlRecords[i]!![5]
            oneArticle.registDate = sqlRecords[i]!![6]
            _searchArticles.add(oneArticle)
        }
    }

    // サーバからデータを追加で取得する
    // ＠return 追加読込の件数
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        val sm = SQLiteManager() // SQLite
        val hc = HttpConnect() // HTTP接続
        var nretrun = 0

        // A null key means that no page has loaded rows yet, so there is nothing to continue from.
        if (_listViewAddReadingManager.getAddReadingkeyRegistDate() == null) {
            // ゼロを返し抜ける
            return nretrun
        }
        try {
            // SQLの準備
            val procName: String = " SELECT TOP 10" +
                    "               [threadID]" +
                    "            ,[rgId]" +
                    "                ,[threadName]" +
                    "          ,[articleId]" +
                    "           ,[article]" +
                    "             ,[empName]" +
                    "             ,[registDate]" +
                    "          ,[updateDate]" +
                    "          ,[deleted]" +
                    "        FROM [dbo].[BulletinBoard_GetSearchList](@1, @2, @3, @4)" +
                    "  ORDER BY registDate DESC, threadID DESC; "
            // Unlike the first-page query, @3 here carries the registDate of the last row already
            // shown.
            val procParam = sm.makeArgumentArray(
                arrayOfNulls<String>(4),
                LoginInfo.ComId,
                LoginInfo.RgId,
                _listViewAddReadingManager.getAddReadingkeyRegistDate(), // 挿入の識別子
                _searchWord
            )

            // HTTP接続
            var json = hc.http2data(
                LoginInfo.ComId,
                LoginInfo.ClientId,
                LoginInfo.SyncPassword,
                procName,
                procParam
            )

            if(hc.checkSqlResult(json) == HttpConnect.SrvSqlReturn.OK) {
                // httpを配列に分割
                var sqlAry = hc.httpResultSplit(json!!)

                if (sqlAry.size > 0) {
                    _listViewAddReadingManager.setAddReadingkeyRegistDate(sqlAry.get(sqlAry.size -1)!![6])
                }

                // The method returns this row count, which is 0 after a failed check or an
                // exception, and up to 10 for a full page.
                nretrun = sqlAry.size

                // 配列をデータクラスへセット得て再表示
                setSearchArticles(sqlAry)
            }else{
                toastErrInternet!!.show()
            }
        } catch (e: Exception) {
            Log.e(CTLNAME, "Runnable##### DBのエクセプション発生（サーバから掲示板スレッド取得） ##### e=$e")
        }
        return nretrun
    }

    override fun showViewData() {
        // Built on each redraw over _searchArticles; getView inflates its own row layout, so the
        // resource id passed to the superclass goes unused.
        class SearchArticleAdapter(context: Context, rsrId: Int, searchArticles: ArrayList<SearchArticle>) : ArrayAdapter<SearchArticle>(context, rsrId, searchArticles)
        {
            private val innerContext: Context = context
            private val layoutInflater: LayoutInflater

            init {
                layoutInflater = innerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // A recycled row view is reused when given, and a new one is inflated only
                    // when convertView is null.
                    val itemView = convertView ?: layoutInflater.inflate(R.layout.bulletinboard_search_list_item, parent, false)
                    val item = getItem(position)
                    val view1 = itemView.findViewById<View>(R.id.txt_thread_title) as TextView
                    view1.text = item!!.threadName
                    val view2 = itemView.findViewById<View>(R.id._id) as TextView
                    view2.text = item!!.articleId
                    val view3 = itemView.findViewById<View>(R.id.txt_emp_name) as TextView
                    view3.text = item!!.empName
                    val tm = TimeManager()
                    // registDate must not be null, because it is forced with !! and converted to a
                    // Calendar for locale-specific formatting.
                    val cal = tm.stringToCalendar(item!!.registDate!!) // サーバの登録日を変換
                    val dateTimeStr = TimeManager.getDateTimeCountryFormat(applicationContext, cal.time)
                    val view4 = itemView.findViewById<View>(R.id.txt_post_date) as TextView
                    view4.text = dateTimeStr
                    val view5 = itemView.findViewById<View>(R.id.txt_article) as TextView
                    val decodedHtml: String = ConvertManager.htmlDecode(item!!.article)!! // 「&」などをデコード
                    val strippedHtml: String = ConvertManager.htmlTagRemover(decodedHtml) // htmlを除去
                    val singleLineHtml = strippedHtml.replace("\r\n", " ").replace("\n", " ") // 改行を半角スペースにする
                    view5.text = singleLineHtml

                    return itemView
            }
        }

        val adapter: ArrayAdapter<SearchArticle>

        // Passing 0 as the resource id is harmless, because getView never asks the superclass to
        // inflate a view.
        adapter = SearchArticleAdapter(this, 0, _searchArticles)
        list!!.adapter = adapter
        // Reapplies the position the reading manager saved, so that appending rows does not jump
        // the list back to the top.
        _listViewAddReadingManager.setListViewPrePosition(list!!)
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

    // On every scroll, the manager decides from the visible range and the total count whether to
    // start loading another page.
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (_listViewAddReadingManager.isAddlReadingPossible(firstVisibleItem, visibleItemCount, totalItemCount)) {
            _listViewAddReadingManager.additionalReading(list!!)
        }
    }

    // Pull-to-refresh repeats the first-page fetch with the last submitted _searchWord, not with
    // unsubmitted text in the box.
    override fun onRefresh() {
        getSrvInsertSqlite()
    }
}
