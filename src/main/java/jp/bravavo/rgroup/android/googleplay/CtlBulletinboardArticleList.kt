/*
 * Shows one bulletin-board thread's posts, or a single post, as a list backed by a local SQLite
 * cache. Each server read runs on a worker thread, rewrites rows of the bulletinBoardArticle table
 * and then posts a redraw to the main thread, where showViewData re-queries SQLite and binds a
 * fresh SimpleCursorAdapterWithButton. The first page is the newest 10 posts, and its last
 * registDate becomes the key that _listViewAddReadingManager uses for scroll-triggered paging
 * through getSrvInsertSqliteAdditionalReading. Posts that appear on screen and are not yet read
 * are marked read on the server after a 3000 ms delay, and each id is tracked in readList so it is
 * requested only once. Swipe-to-refresh and a RESULT_OK return from the post-create screen both
 * reload the list.
 */
package jp.bravavo.rgroup.android.googleplay

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.TextView

import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton

import jp.bravavo.rgroup.android.googleplay.CtlMain.RgFunction
import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.DisplayManager
import jp.bravavo.rgroup.android.googleplay.share.FileManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.ListViewAddReadingManager
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.RActivityManager
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

/**
 * 掲示板書き込み一覧画面
 *
 * 画面データの表示を行う
 *
 */
class CtlBulletinboardArticleList : CtlActivityBase(), AbsListView.OnScrollListener,
    ControllerInterface, ListViewAddReadingManager.ListViewAddReadingManagerCallbacks, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Explicit intents built once in setIntent and reused by the click handlers; they must exist
     * before any click arrives.
     */
    private var iBulletinboardArticleCreate : Intent? = null
    private var iBulletinboardReadList : Intent? = null
    private var iScopeOfDisclosure : Intent? = null
    private var list: ListView? = null
    private var _threadTitle: String? = null

    /**
     * Compared with RgFunction.BULLETINBOARD_THREAD.text to choose between whole-thread mode and
     * single-post mode.
     */
    private var _viewType: String? = null// 画面種類

    private var _threadId: String? = null// スレッドid
    private var _articleId: String? = null// 記事id
    private var img_header_menu: ImageView? = null

    /**
     * Replaced with a new instance on every showArticleList call; updateRead swaps only its
     * cursor.
     */
    private var adapter : SimpleCursorAdapterWithButton? = null

    private var txt_header_title : TextView? = null
    private var txt_thread_title : TextView? = null
    private var txt_create : TextView? = null
    private var btn_add_article : FloatingActionButton? = null
    //追加取得manager
    private val _listViewAddReadingManager = ListViewAddReadingManager(ListViewAddReadingManager.LISTVIEW_READING_COUNT)

    private var swipe_refresh_article : SwipeRefreshLayout? = null

	/**
	 * The call order matters: setVariables writes into txt_thread_title, which findViews assigns,
	 * so swapping those two calls would throw on the null view.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bulletinboard_article_list)

        CTLNAME = "CtlBulletinboardArticleList"
        _activity = this

		//Intentの生成
		setIntent()
		//viewの取得
		findViews()
		//引数の設定
		setVariables()

        // Thread mode draws whatever is already cached at once and then fetches the newest page.
        // Any other type fetches only the one post and redraws after the fetch.
        if(_viewType==RgFunction.BULLETINBOARD_THREAD.text) {
            //データ表示
            showViewData()
            //ｻｰﾊﾞからﾃﾞｰﾀを取得しsqliteへ永続化
            getSrvInsertSqlite()
        }else{
            srvInsertSqliteOneArticle()
        }

        //「最終アクセス日時」upsert処理
        insertSrvUpdated()
	}
    /**
     * Back is consumed and routed through backToThreadList so the caller always gets result code 1
     * with the thread id. Other keys return false and are reported as unhandled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                backToThreadList()
                true
            }
            else -> {
                // KeyEvent登録されていないイベントはそのままシステムに返す
                false
            }
        }
    }

	//---------------------------------------------------
	/**
	 * 引数を設定する
	 *
	 */
	//---------------------------------------------------
	override fun setVariables() {
		// Intentインスタンス取得
		val intent = intent
		// 画面種類
		_viewType = intent.getStringExtra("ExtraKeyType")
		// 取得
		val args = intent.getStringArrayExtra("ExtraKeyParams")

		// 引数の設定
		// スレッドID
        if(_viewType==RgFunction.BULLETINBOARD_THREAD.text) {
            // Thread mode expects the params extra to be [threadId, title], and the other mode
            // expects [threadId, articleId, title]. The !! throws if the extra is absent.
            _threadId = args!![0]

            // 一覧でタップしたスレッドのタイトル
            _threadTitle = args[1]

        }else{
            //スレッドID
            _threadId = args!![0]
            // 記事ID
            _articleId = args[1]
            // 一覧でタップしたスレッドのタイトル
            _threadTitle = args[2]
        }

        // 当該スレッドのタイトルの表示
        txt_thread_title!!.text = _threadTitle
	}

    //srvから１件を取得してsqliteへ保存する
    private fun  srvInsertSqliteOneArticle(){
        // Created on the main looper so the post-fetch redraw runs on the UI thread even though
        // the fetch runs on a plain Thread.
        val handler = Handler(Looper.getMainLooper())
        // スレッドを並行処理---------------------------------------------------------------------
        Thread(object : Runnable {
            override fun run() {
                try {
                    //データベース処理-------------------------------------------
                    val mSQLiteManager = SQLiteManager()
                    val mHttpConnect = HttpConnect()
                    // Three slots are filled with RgId, thread id and article id, in the order of
                    // @1..@3 in the query.
                    val arg: Array<String?> = arrayOfNulls(3)
                    val a2dArg = mSQLiteManager.makeArgumentArray(arg, LoginInfo.RgId, _threadId, _articleId)
                    // SQL文＆パラメータ
                    val sql = "" +
                            " SELECT         [threadId]            ,[articleId]           ,[article]             ,[readCount]           ,[empName]             ,[comId]               ,[imageName]           ,[readResult]          ,[registDate]          ,[updateDate]          ,[deleted]        " +
                            "FROM [dbo].[BulletinBoard_GetArticleDetail](@1, @2, @3) "
                    //SQL文実行
                    val respons = mHttpConnect.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sql, a2dArg)

                    // Only an OK result touches the cache; on failure the local rows stay as they
                    // were and the redraw below still runs.
                    if (mHttpConnect.checkSqlResult(respons) == HttpConnect.SrvSqlReturn.OK) {
                        // DB初期化　＆Insert
                        val mras_db = Ras_db(_activity)
                        // The delete statement's single parameter is the thread id, so every
                        // cached row of the thread is removed before the fetched rows are
                        // inserted.
                        val uniqueKey = arrayOf(_threadId!!)
                        val sql_del = "DELETE FROM bulletinBoardArticle " +
                                " WHERE threadID = ? " +
                                " ; "
                        // The eleven ? placeholders follow the column order of the server SELECT:
                        // threadId, articleId, article, readCount, empName, comId, imageName,
                        // readResult, registDate, updateDate, deleted.
                        val sql_ins = "INSERT INTO [bulletinBoardArticle]            (_id                     ,[threadId]              ,[articleId]             ,[article]               ,[readCount]             ,[empName]               ,[comId]                 ,[imageName]             ,[readResult]            ,[registDate]            ,[updateDate]            ,[deleted]               )                  VALUES                         (null                    ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       );            "
                        //サーバ取得データをSqlite永続化します。(DELETE INSERT)
                        mSQLiteManager.deleteInsert(mras_db, respons, sql_del, sql_ins, uniqueKey)
                    } else {
                        toastErrInternet!!.show()
                    }
                } catch (e: Exception) {
                    // Exceptions are only logged; control still falls through to the UI post, so
                    // the list is redrawn from whatever the cache holds.
                    Log.e(CTLNAME, "Runnable##### DBのエクセプション発生（サーバから掲示板書き込み取得） ##### e=$e")
                }
                // スレッドのメインスレッド（UIスレッド）
                handler.post(object : Runnable {
                    override fun run() {
                        try {
                            //追加取得の設定
                            _listViewAddReadingManager.setListViewAddReadingPossible(1, list!!)
                            //データ表示
                            showViewData()
                        } catch (e: Exception) {
                            Logger.e(CTLNAME, "handler.post ##### エクセプション発生(SQLiteからデータを取得してListViewにバインド)  ##### e=$e")
                        }
                    }
                })
            }
        }).start()
    }

    //srvから取得をsqliteへ保存「addReadingkeyRegistDate」を設定する
    override fun  getSrvInsertSqlite(){
        // Handler bound to the main looper; the worker thread posts the spinner reset and the
        // redraw through it.
        val handler = Handler(Looper.getMainLooper())
        // スレッドを並行処理---------------------------------------------------------------------
        Thread(object : Runnable {
            override fun run() {
                try {
                    //データベース処理-------------------------------------------
                    val mSQLiteManager = SQLiteManager()
                    val mHttpConnect = HttpConnect()
                    val arg: Array<String?> = arrayOfNulls(3)
                    // An empty third argument asks for the newest page; paging calls pass a
                    // registDate key in this slot instead.
                    val a2dArg = mSQLiteManager.makeArgumentArray(arg, LoginInfo.RgId, _threadId,"")
                        // SQL文＆パラメータ
                        val v_getData = "" +
                                " SELECT TOP 10         [threadId]            ,[articleId]           ,[article]             ," +
                                "[readCount]           ,[empName]             ,[comId]               ,[imageName]           ," +
                                "[readResult]          ,[registDate]          ,[updateDate]          ,[deleted]       " +
                                "FROM [dbo].[BulletinBoard_GetArticleList](@1, @2, @3)  " +
                                "ORDER BY articleId DESC;  "
                        //SQL文実行
                        val respons = mHttpConnect.http2data(
                            LoginInfo.ComId,
                            LoginInfo.ClientId,
                            LoginInfo.SyncPassword,
                            v_getData,
                            a2dArg
                        )

                        // On a non-OK result, addReadingkeyRegistDate and readRecordCount keep
                        // their previous values.
                        if (mHttpConnect.checkSqlResult(respons) ==
                            HttpConnect.SrvSqlReturn.OK
                        ) {
                            //サーバ取得・追加取得タイミング制御の設定
                            val result_list = mHttpConnect.httpResultSplit(respons!!)
                            //取得結果の存在チェック
                            if (result_list.size>0) {
                                //取得結果の最終行の登録日時を追加読み込みのキーにする
                                _listViewAddReadingManager.addReadingkeyRegistDate =
                                    result_list[result_list.size - 1]!![8]
                            }
                            // Passed to setListViewAddReadingPossible on the UI thread; a count
                            // below a full page presumably marks the end of data for the manager.
                            _listViewAddReadingManager.readRecordCount = result_list.size//取得件数

                            // DB初期化　＆Insert
                            val mras_db = Ras_db(_activity)
                            // Single-element key that binds the thread id to sql_del, so the whole
                            // thread's cache is replaced by this first page.
                            val uniqueKey =
                                arrayOf(_threadId!!)
                            val sql_del = "DELETE FROM bulletinBoardArticle " +
                                    " WHERE threadID = ? " +
                                    " ; "
                            val sql_ins = "INSERT INTO [bulletinBoardArticle]            (_id                     ,[threadId]              ,[articleId]             ,[article]               ,[readCount]             ,[empName]               ,[comId]                 ,[imageName]             ,[readResult]            ,[registDate]            ,[updateDate]            ,[deleted]               )                  VALUES                         (null                    ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       );            "
                            //サーバ取得データをSqlite永続化します。(DELETE INSERT)
                            mSQLiteManager.deleteInsert(
                                mras_db,
                                respons,
                                sql_del,
                                sql_ins,
                                uniqueKey
                            )
                            // Closed here because this Ras_db is local to the worker thread;
                            // showViewData opens its own instance.
                            mras_db.close()
                        } else {
                            toastErrInternet!!.show()
                        }

                } catch (e: Exception) {
                    Log.e(CTLNAME, "Runnable##### DBのエクセプション発生（サーバから掲示板書き込み取得） ##### e=$e")
                }
                // スレッドのメインスレッド（UIスレッド）
                handler.post(object : Runnable {
                    override fun run() {
                        // The redraw runs after every fetch, successful or not, so the
                        // pull-to-refresh spinner is always cleared.
                        try {
                            //引っ張り更新中の表示を解除
                            if (swipe_refresh_article!!.isRefreshing) {
                                swipe_refresh_article!!.isRefreshing = false
                            }
                            // Records how many rows arrived before the list is redrawn, and
                            // clearListViewPosition drops the saved scroll position so the
                            // refreshed list starts at the top.
                            _listViewAddReadingManager.setListViewAddReadingPossible(_listViewAddReadingManager.readRecordCount, list!!)
                            _listViewAddReadingManager.clearListViewPosition()
                            //データ表示
                            showViewData()
                        } catch (e: Exception) {
                            Logger.e(CTLNAME, "handler.post ##### エクセプション発生(SQLiteからデータを取得してListViewにバインド)  ##### e=$e")
                        }
                    }
                })
            }
        }).start()
    }

    //srvから取得をsqliteへ保存「addReadingkeyRegistDate」を設定する——戻り値は追加取得のレコード数
    override fun  getSrvInsertSqliteAdditionalReading():Int{
        // Runs synchronously on whatever thread the paging manager calls it from; no thread or
        // handler is created here.
        val mSQLiteManager = SQLiteManager()
        val mHttpConnect = HttpConnect()
        // No key means no first page has loaded yet, so there is nothing to page from and 0 rows
        // are reported.
        if (_listViewAddReadingManager.addReadingkeyRegistDate == null){
            return 0
        }
        // Stays 0 on server failure or exception, so the caller sees no new rows in those cases.
        var copyR = 0//取得件数のコピーするローカル変数
        try {
            //データベース処理-------------------------------------------
            val arg: Array<String?> = arrayOfNulls(3)
            // The third argument is the last registDate seen, which the server function uses to
            // return the page after it.
            val a2dArg = mSQLiteManager.makeArgumentArray(arg, LoginInfo.RgId, _threadId ,_listViewAddReadingManager.addReadingkeyRegistDate)

            // SQL文＆パラメータ
            val v_getData = "" +
                    " SELECT TOP 10         [threadId]            ,[articleId]           ,[article]             ," +
                    "[readCount]           ,[empName]             ,[comId]               ,[imageName]           ," +
                    "[readResult]          ,[registDate]          ,[updateDate]          ,[deleted]       " +
                    "FROM [dbo].[BulletinBoard_GetArticleList](@1, @2, @3)  " +
                    "ORDER BY articleId DESC;  "
            //SQL文実行
            val respons = mHttpConnect.http2data(
                LoginInfo.ComId,
                LoginInfo.ClientId,
                LoginInfo.SyncPassword,
                v_getData,
                a2dArg
            )

            // On OK, the key advances to the last row of this page, so repeated calls walk further
            // back through the thread.
            if (mHttpConnect.checkSqlResult(respons) ==
                HttpConnect.SrvSqlReturn.OK
            ) {
                //サーバ取得・追加取得タイミング制御の設定
                val result_list = mHttpConnect.httpResultSplit(respons!!)!!
                //取得結果の存在チェック
                if (result_list.size>0) {
                    //取得結果の最終行の登録日時を追加読み込みのキーにする
                    _listViewAddReadingManager.addReadingkeyRegistDate =
                        result_list[result_list.size - 1]!![8]
                }
                //取得結果の"処理された件数"格納(AddReading用)
                copyR = result_list.size//取得件数

                // DB初期化　＆Insert
                val mras_db = Ras_db(_activity)
                // This statement has eleven placeholders, one per response column, so a whole
                // fetched row can be bound to it. Only threadID and articleID select the row; the
                // other nine only require non-null values. As a result, each fetched post replaces
                // its own cached row and the rest of the thread is kept.
                val sql_del = "DELETE FROM bulletinBoardArticle " +
                        " WHERE threadID = ? " +
                        "    AND articleID = ? " +
                        "   AND ? IS NOT NULL " +
                        "   AND ? IS NOT NULL " +
                        "   AND ? IS NOT NULL " +
                        "   AND ? IS NOT NULL " +
                        "   AND ? IS NOT NULL " +
                        "   AND ? IS NOT NULL " +
                        "   AND ? IS NOT NULL " +
                        "   AND ? IS NOT NULL " +
                        "   AND ? IS NOT NULL " +
                        " ; "
                // Same column order as the server SELECT; _id is left null so SQLite assigns it.
                val sql_ins = "INSERT INTO [bulletinBoardArticle]            (_id                     ,[threadId]              ,[articleId]             ,[article]               ,[readCount]             ,[empName]               ,[comId]                 ,[imageName]             ,[readResult]            ,[registDate]            ,[updateDate]            ,[deleted]               )                  VALUES                         (null                    ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       );            "
                //サーバ取得データをSqlite永続化します。(DELETE INSERT)
                mSQLiteManager.allDeleteInsert(
                    mras_db,
                    respons,
                    sql_del,
                    sql_ins
                )
                // Closed before returning; the redraw for paged rows is left to the caller.
                mras_db.close()
            } else {
                toastErrInternet!!.show()
            }
        } catch (e: Exception) {
            // Logged and swallowed; copyR is still 0 if the failure happened before the size was
            // taken.
            Log.e(CTLNAME, "Runnable##### DBのエクセプション発生（サーバから掲示板スレッド取得） ##### e=$e")
        }
        // Number of rows on the fetched page, 0 to 10 because the query uses TOP 10.
        return copyR
    }

    /**
     * Returns the thread id under ResultKey with result code 1 and closes this screen; used by
     * both the back key and the close icon.
     */
    private fun backToThreadList() {
        // スレッド一覧画面に戻る時の処理
        val intent = Intent()
        // 戻すKey-Valueのセット
        intent.putExtra("ResultKey", _threadId)
        // 結果コード1とデータを返す
        setResult(1, intent)

        finish()
    }

	//---------------------------------------------------
	/**
	 * レイアウトの表示項目を取得する
	 *
	 */
	//---------------------------------------------------
	override fun findViews() {

		// The close icon takes the same exit path as the back key.
		findViewById<ImageView>(R.id.img_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                backToThreadList()
            }
        })

        // The header text comes from a string resource; the thread's own title goes to
        // txt_thread_title in setVariables.
        txt_header_title = findViewById<TextView>(R.id.txt_header_title).apply {
            //text を文字列リソースから設定
            setText(getString(R.string.s5256))
        }

        // Hidden on this screen; posts are created through the floating button instead.
        txt_create = findViewById<TextView>(R.id.txt_create).apply {
            //非表示にする
            visibility= View.GONE
        }

        // The header menu opens a popup with one entry, and position 0 opens the disclosure-scope
        // screen for this thread.
        img_header_menu = findViewById<ImageView>(R.id.img_header_menu).apply {
            //表示してメニューを設定
            visibility= View.VISIBLE
            setOnClickListener(object : View.OnClickListener{
                override  fun onClick(v: View?){
                    val br = arrayOf(getString(R.string.s5228))
                    val adapter = ArrayAdapter<String>(_activity!!, R.layout.rg_list_item,br)
                    val window: ListPopupWindow = ListPopupWindow(_activity!!)
                    // Popup width is fixed at 200 dp, converted to pixels for the current display
                    // density.
                    window.width = ConvertManager.convertDipToPixel(_activity!!,200f)
                    window.setAdapter(adapter)

                    window.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            when(position){
                                0 -> {
                                    //公開範囲画面
                                    iScopeOfDisclosure!!.putExtra(
                                        "ExtraKeyType",
                                        RgFunction.BULLETINBOARD_ARTICLE.text)
                                    // Passes only the thread id, unlike the create button, which
                                    // also sends the title.
                                    iScopeOfDisclosure!!.putExtra(
                                        "ExtraKeyParams",
                                        arrayOf(_threadId))
                                    _activity!!.startActivity(iScopeOfDisclosure)
                                    window.dismiss()
                                }
                            }
                        }
                    })
                    // Anchored to the menu icon so the popup drops down from it.
                    window.setAnchorView(img_header_menu)
                    window.show()
                }
            })
        }

		// The ListView that shows the posts; the scroll listener and the paging footer are
		// attached to it below.
		list = findViewById<ListView>(R.id.list_bulletinboard_kakikomi)

		//当該スレッドタイトル
		txt_thread_title = findViewById<TextView>(R.id.txt_thread_title)

        // 書き込み作成ボタン
		btn_add_article = _activity!!.findViewById<View>(R.id.btn_add_article) as FloatingActionButton
        // Launches the create screen for a result; onActivityResult redraws from SQLite when it
        // returns RESULT_OK.
        btn_add_article!!.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {

				val args = arrayOf(
                    _threadId,
                    _threadTitle)
                iBulletinboardArticleCreate!!.putExtra(
                    "ExtraKeyType",
                    RgFunction.BULLETINBOARD_ARTICLE.text)
                iBulletinboardArticleCreate!!.putExtra(
                    "ExtraKeyParams",
                    args)
				// The request code is BULLETINBOARD_ARTICLE.id, but onActivityResult checks only
				// the result code.
				_activity!!.startActivityForResult(iBulletinboardArticleCreate, RgFunction.BULLETINBOARD_ARTICLE.id)
			}
		})

        //ListView追加取得の「callbackリスン先」を設定
        _listViewAddReadingManager.setCallbacks(this)
        //ListViewフッター：読み込み中ですの表示
        _listViewAddReadingManager.setListViewFooter(this, list!!)

        // This activity is the refresh listener, so a pull runs onRefresh, which refetches the
        // first page.
        swipe_refresh_article = _activity!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_article).apply {
            //いったんグレーに設定
            setColorSchemeColors(Color.GRAY)
            //リスナー設定
            setOnRefreshListener(this@CtlBulletinboardArticleList)

        }
        // 検索リスト，リスナーの設定
		list!!.setTextFilterEnabled(true)
        // リスナーの設定
        list!!.setOnScrollListener(this)
	}

	/**
	 * Returns null if the query throws. It reads through the ras_db field, so that field must hold
	 * an open Ras_db when this is called.
	 */
	private fun articleList(): Cursor? {
		var c: Cursor? = null

		//スレッドIDをキーとして書込み一覧を取得するSQL
		val sql = "SELECT       articleId as _id      ,article               ,readCount             ,empName               ,comId                 ,imageName             ,readResult            ,registDate          FROM bulletinBoardArticle  WHERE threadId = ?    AND deleted = '0'  ORDER BY articleId DESC "

		//SQL引数
        val from = arrayOf(_threadId)
		// articleId is aliased to _id because SimpleCursorAdapter requires that column. The
		// resulting column order (_id 0, article 1, readCount 2, empName 3, comId 4, imageName 5,
		// readResult 6, registDate 7) is what getView and onScroll index by number. Rows flagged
		// deleted are excluded, and the newest articleId comes first.
		try {
			val sdb = ras_db!!.readableDatabase
			c = sdb.rawQuery(sql, from)
		} catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生（スレッドIDをキーとして書込み一覧を取得する） ##### e=$e")
        }

		return c
	}

	/**
	 * Builds a new adapter over the current cursor field and then restores the list position that
	 * the paging manager saved.
	 */
	fun showArticleList() {

		// FROM and TO give the default column-to-view mapping; getView fills every field itself
		// anyway.
		adapter = SimpleCursorAdapterWithButton(this, R.layout.bulletinboard_article_list_item, cursor, FROM, TO)

        list!!.setAdapter(adapter)
        _listViewAddReadingManager.setListViewPrePosition(list!!)
	}

	/**
	 * 掲示板記事を既読にする(サーバ更新)
	 *
	 * @param  articleId
	 * @param  parentView
	 */

    private fun updateRead(articleId: String, parentView: View?) {
        // Marks one post read on the server and refreshes that post's cached row. A loading dialog
        // stays up until the worker thread ends.
        Logger.d("updateRead", "" + articleId)
        //処理中ダイアログ表示
        val ctlLoading = CtlLoading(this)
        ctlLoading.show()
        // The no-argument Handler binds to the calling thread's looper; callers here run on the
        // main thread, so the cursor swap below lands on the UI thread.
        val handler = Handler()
        Thread(Runnable {
            val mSQLiteManager = SQLiteManager()
            val mHttpConnect = HttpConnect()
            // SQL文＆パラメータ＆URI/URL（共通部分）
            val mCsvManager = CsvManager()
            try {//finallyでローディングダイアログを閉じる
                //データベース処理-------------------------------------------
                val arg: Array<String?> = arrayOfNulls(3)
                // Separate argument arrays are used so each statement in the batch gets its own
                // RgId, thread id and article id triple.
                val arg2: Array<String?> = arrayOfNulls(3)

                // SQL------------各DBのデータUPDATE
                var argments = "EXECUTE [dbo].[update_bulletinBoardArticle_Read] @1, @2, @3 " +
                        mCsvManager.arrayToCsv(
                            mSQLiteManager.makeArgumentArray(
                                arg,
                                LoginInfo.RgId,
                                _threadId,
                                articleId))+ "\n"

                // The batch is newline-separated: the update procedure call with CSV args, then a
                // detail SELECT with its own args, so the response carries the post's new
                // readCount and readResult.
                argments += "\"" +" SELECT         [threadId]            ,[articleId]           ,[article]             ,[readCount]           ,[empName]             ,[comId]               ,[imageName]           ,[readResult]          ,[registDate]          ,[updateDate]          ,[deleted]        " +
                        "FROM [dbo].[BulletinBoard_GetArticleDetail](@1, @2, @3) "+
                        mCsvManager.arrayToCsv(mSQLiteManager.makeArgumentArray(arg2, LoginInfo.RgId, _threadId, articleId)) + "\n"
                // http2datas sends the whole multi-statement batch in one request, unlike
                // http2data, which takes one query and an argument array.
                val respons = mHttpConnect.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, argments)

                //結果：エラーの判定
                //成功の場合-----------------------------
                if (mHttpConnect.checkSqlResult(respons) == HttpConnect.SrvSqlReturn.OK) {
                    // The same per-row delete and insert as in paging, so only this post's cached
                    // row is replaced.
                    val mras_db = Ras_db(_activity)
                    //削除SQL文
                    val sql_d2 = "" +
                            "DELETE FROM bulletinBoardArticle " +
                            " WHERE threadID = ? " +
                            "    AND articleID = ? " +
                            "   AND ? IS NOT NULL " +
                            "   AND ? IS NOT NULL " +
                            "   AND ? IS NOT NULL " +
                            "   AND ? IS NOT NULL " +
                            "   AND ? IS NOT NULL " +
                            "   AND ? IS NOT NULL " +
                            "   AND ? IS NOT NULL " +
                            "   AND ? IS NOT NULL " +
                            "   AND ? IS NOT NULL " +
                            " ; "
                    //  Insert
                    val sql_ins = "INSERT INTO [bulletinBoardArticle]            (_id                     ,[threadId]              ,[articleId]             ,[article]               ,[readCount]             ,[empName]               ,[comId]                 ,[imageName]             ,[readResult]            ,[registDate]            ,[updateDate]            ,[deleted]               )                  VALUES                         (null                    ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       );            "
                    //サーバデータをローカルDBに永続化します。(DELETE INSERT)
                    mSQLiteManager.allDeleteInsert(mras_db, respons, sql_d2, sql_ins)
                } else {
                    // A non-OK result leaves the cache untouched and skips the list refresh; the
                    // finally block still closes the dialog.
                    return@Runnable
                }

            } catch (e: Exception) {
                Log.e(CTLNAME, "updateRead #### DBのエクセプション発生 ##### e=$e")
            } finally {
                // Runs for success, early return and exception alike, so the dialog cannot stay
                // open after the worker ends.
                ctlLoading.close()
            } // UI スレッドで実行
            // Posted after an exception as well, so the list is re-queried even when the server
            // write failed.
            handler.post(
                object : Runnable {
                    override fun run() {
                        // 一覧を取り直す。
                        cursor = articleList()
                        // changeCursor closes the previous cursor and keeps the existing adapter
                        // and scroll position.
                        adapter!!.changeCursor(cursor)
                    }
                })
        }).start()

	}

	//---------------------------------------------------
	/**
	 * データ保有クラスを生成して更新する
	 *
	 */
	//---------------------------------------------------
	override fun contentsFromView() {
       //nop
	}

	/**
	 * FROM and TO must stay the same length and in matching order, because the adapter pairs them
	 * by index.
	 */
	companion object {


		//ListViewの項目、レイアウト指定、ListViewのidを設定、カスタマイズ用なし
        private val FROM = arrayOf("_id", "article", "readCount", "empName", "registDate")
		/**
		 * View ids that receive the FROM columns index by index.
		 */
		private val TO = intArrayOf(R.id._id, R.id.txt_article, R.id.txt_read_count, R.id.txt_emp_name, R.id.txt_post_date)

		////既読表示完了の秒数
		private const val ReadDelayTime = 3000
	}

	//---------------------------------------------------------------------------------------------------------
	//スクロールにより、追加取得するメッソド---------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------

    //<!--画面上で既読とした記事ID-->
    private val readList = ArrayList<String>()

    /**
     * Does two jobs. It asks the paging manager whether the bottom of the list is reached and
     * loads more if so. Then, while the first row is visible, it schedules read-marking for unread
     * rows near the top.
     */
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        //スクロールにより、追加取得するメッソド--------------------------------------------------------
        //<!--追加取得可能状態判定-->

        if (_listViewAddReadingManager.isAddlReadingPossible(firstVisibleItem, visibleItemCount, totalItemCount)) {
            //<!--追加取得してsqliteへ保存の処理-->
            _listViewAddReadingManager.additionalReading(list!!)
        }

        //スクロールにより、追加取得するメッソド--------------------------------------------------------

        if (firstVisibleItem == 0) {
            // Scroll callbacks can arrive before the first showViewData has assigned a cursor.
            if (cursor == null) {
                return
            }

            val listView = list
            val c = cursor
            // Covers cursor rows 0 to visibleItemCount-2. For example, with 4 rows visible it
            // checks rows 0, 1 and 2.
            for (i in 0 until visibleItemCount - 1) {
                if (c!!.count > i) {
                    c.moveToPosition(i)
                    val articleId = c.getString(c.getColumnIndexOrThrow("_id"))
                    // Column 6 is readResult in articleList's column order, and "1" means already
                    // read.
                    val readResult = c.getString(6)
                    Logger.d("既読状態(onScroll)", "readResult=$readResult")
                    // readList keeps each id from being scheduled twice, whether the scroll path
                    // or the adapter's pre-draw path saw it first.
                    if (!readList.contains(articleId) && readResult != "1") {
                        readList.add(articleId)
                        val adapterPosition = i + 1
                        listView!!.getChildAt(adapterPosition)
                        val handler = Handler(Looper.getMainLooper())
                        // The server call is delayed by ReadDelayTime (3000 ms) after the post is
                        // first seen.
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                updateRead(articleId, listView.getChildAt(adapterPosition))
                            }
                        }

                            // 遅延させる
                            , ReadDelayTime.toLong())
                    }
                }
            }
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        // NOP
    }

	/**
	 * Opens ras_db, queries it into the cursor field, binds a new adapter, then closes the
	 * database again.
	 */
	override fun showViewData() {
        ras_db = Ras_db(this)
		cursor = articleList()
		showArticleList()
        ras_db!!.close()
	}

	/**
	 * Each of these targets is reached through its field from a click handler, so this runs in
	 * onCreate before findViews.
	 */
	override fun setIntent() {
        //明示的インテント
        iBulletinboardArticleCreate = Intent(_activity, CtlBulletinboardArticleCreate::class.java)
        iBulletinboardReadList = Intent(_activity, CtlReadList::class.java)
        iScopeOfDisclosure = Intent(_activity, CtlScopeOfDisclosure::class.java)
	}

	/**
	 * Any result other than RESULT_OK leaves the list as it is. On OK, the list is redrawn from
	 * SQLite without a new server fetch.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		if (resultCode == RESULT_OK) {
            //リスビュー「最終ポジション」クリア
            _listViewAddReadingManager.clearListViewPosition()
			showViewData()
		}

		return
	}

    //「最終アクセス日時」upsert処理
    private fun  insertSrvUpdated(){
        // Upserts this screen's last-access time on the server with RgId and a fixed screen key.
        // The result is not checked, exceptions are swallowed, and the posted UI step does
        // nothing.
        val handler = Handler(Looper.getMainLooper())
        // スレッドを並行処理---------------------------------------------------------------------
        Thread(object : Runnable {
            override fun run() {
                try {
                    //データベース処理-------------------------------------------
                    val mSQLiteManager = SQLiteManager()
                    val mHttpConnect = HttpConnect()
                    val arg: Array<String?> = arrayOfNulls(2)
                    val a2dArg = mSQLiteManager.makeArgumentArray(arg, LoginInfo.RgId ,"lbtnBulletinBoard")
                    // SQL文＆パラメータ
                    val sql = "EXECUTE [dbo].[upsert_screen_accessTime] @1, @2 "
                    //SQL文実行
                    mHttpConnect.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sql, a2dArg)
                } catch (e: Exception) {
                }
                // スレッドのメインスレッド（UIスレッド）
                handler.post(object : Runnable {
                    override fun run() {
                    }
                })
            }
        }).start()
    }

    //SwipeRefresh：書き込み一覧を再取得
    override  fun onRefresh(){
        // Refetches the newest page, which replaces the thread's cache and clears the spinner when
        // it finishes.
        getSrvInsertSqlite()
    }

	/**
	 * Inner class, so it reads the activity's thread id, intents and readList, and calls
	 * updateRead directly.
	 */
	inner class SimpleCursorAdapterWithButton(// getView用変数
		private val _context: Context, layout: Int, c: Cursor?, from: Array<String>?, to: IntArray?
	) :
        SimpleCursorAdapter(
            _context,
            layout,
            c,
            from,
            to,
            0
        ) {
        /**
         * Shadows the activity's CTLNAME inside this adapter.
         */
        var CTLNAME: String = "SimpleCursorAdapterWithButton"

		private val _inflater: LayoutInflater

		private val frameWidth: Int

		private var txt_article: TextView? = null
        private  var layout_read: LinearLayout?=null

		// コンストラクタ
        init {

			// Inflater used by getView to build each row.
			_inflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			frameWidth = DisplayManager.getDisplayWidthPixel(windowManager, applicationContext)
		}
        /**
         * Inflates a new row on every call rather than reusing convertView, then fills it from the
         * cursor row at position. If the cursor is empty, the blank inflated row is returned.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			var view: View

			view =_inflater.inflate(R.layout.bulletinboard_article_list_item, null)
             var articleId: String//articleId=_id
			//カーソル（listViewからダイレクトで取得する）
			val cursor = cursor
			// Inside the adapter, cursor means the adapter's own cursor, which getCursor() also
			// returns; it is shared by every row and moved to position here.
			if (cursor!!.count > 0) {
                //カーソルの位置を指定
                getCursor().moveToPosition(position)
                articleId = getCursor().getString(0)
                val readResult = getCursor().getString(6)

				//記事id
				val txt_article_id = view.findViewById<TextView>(R.id._id)
                txt_article_id.setText(articleId)

				//投稿者
				val txt_emp_name = view.findViewById<TextView>(R.id.txt_emp_name)
                txt_emp_name.setText(getCursor().getString(3))

				//投稿日時
				val txt_post_date = view.findViewById<TextView>(R.id.txt_post_date)

				val date_time = getCursor().getString(7)


				// registDate text is parsed into a Calendar and then formatted for the device's
				// locale by TimeManager.
				val a2dResultTime = TimeManager().stringToCalendar(date_time);

                txt_post_date.setText(TimeManager.getDateTimeCountryFormat(
                    applicationContext, a2dResultTime.getTime()))

				//既読数
				val txt_read_count = view.findViewById<TextView>(R.id.txt_read_count)
                txt_read_count.setText(getCursor().getString(2))

				//既読ボタン
				val txt_read = view.findViewById<TextView>(R.id.txt_read)
				val txt_readCount = view.findViewById<TextView>(R.id.txt_read_count);
                // Read-state styling: "1" is read (blue), "0" is unread (pale blue), and any other
                // value hides the read marker.
                if(readResult == "1"){
                    txt_read.setTextColor(ResourcesCompat.getColor(resources, R.color.text_blue, null))
                } else if(readResult == "0"){
                    txt_read.setTextColor(ResourcesCompat.getColor(resources, R.color.text_pale_blue, null))
                } else {
                    txt_read.setVisibility(View.GONE)
                }
                // Tapping the marker sends the read update at once, with no delay, for this row's
                // id.
                txt_read.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        updateRead(articleId, null)
                    }
                })

				//既読レイアウト：リスナ
				layout_read = view.findViewById<LinearLayout>(R.id.layout_read)
                // The cursor is moved back to this row because other getView calls may have moved
                // it since the row was built.
                layout_read!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        // article一覧はgetCursor()
                        val cursor = cursor
                        if (cursor!!.count > 0) {
                            //カーソルの位置を指定
                            getCursor().moveToPosition(position)
                        }

                        val index = getCursor().getColumnIndexOrThrow("_id")
                        val articleId = getCursor().getString(index)
                        val args = arrayOf(
                            _threadId,
                            articleId)

                        iBulletinboardReadList!!.putExtra(
                            "ReadListExtraKeyFuncType",
                            RgFunction.BULLETINBOARD_ARTICLE.text)
                        iBulletinboardReadList!!.putExtra(
                            "ReadListExtraKeyParams",
                            args)
                        // Opens the reader list for this post without keeping it in history; it
                        // receives the thread id and article id.
                        RActivityManager.startActivityNoHistory(_activity!!, iBulletinboardReadList!!)
                    }
                })

				//記事
				txt_article = view.findViewById<TextView>(R.id.txt_article)
				// LinkMovementMethod makes the link spans in the text respond to taps.
				txt_article!!.setMovementMethod(LinkMovementMethod.getInstance())//リンクをタップ可能にする
                // Column 1 holds the post body, which is rendered as compact HTML.
                txt_article!!.setText(HtmlCompat.fromHtml(
                    getCursor().getString(1),
                    HtmlCompat.FROM_HTML_MODE_COMPACT))
				Linkify.addLinks(txt_article!!, Linkify.ALL)

				// 描画前に既読状態を確認する
				val vtoArticle = txt_article!!.getViewTreeObserver()
                // One-shot listener that removes itself on the first pre-draw. It reads id and
                // read state from whatever row the shared cursor is on at that moment and
                // schedules the delayed read update when that id is unread and not yet in
                // readList.
                vtoArticle.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        val vto = txt_article!!.getViewTreeObserver()
                        vto.removeOnPreDrawListener(this)

                        val articleId = getCursor().getString(0)
                        val readResult = getCursor().getString(6)
                        Logger.d("既読状態", "articleId=$articleId readResult=$readResult")

                        if (!readList.contains(articleId) && readResult != "1") {
                            readList.add(articleId)

                            val handler = Handler()
                            handler.postDelayed(object : Runnable {
                                override fun run() {
                                    updateRead(articleId, null)
                                }
                                // 遅延させる
                            }, ReadDelayTime.toLong())
                        }
                        // Returning true lets the pending draw pass continue.
                        return true
                    }
                })

				//添付画像
				val imgAttachedImage = view.findViewById<ImageView>(R.id.img_attached_image)


				val imageName = getCursor().getString(5)
				// A null or blank image name hides the image. Trimming with <= ' ' drops spaces
				// and control characters.
				if (imageName == null||imageName.trim { it <= ' ' }.length <= 0) {
					imgAttachedImage.visibility = View.GONE
				} else {
                    imgAttachedImage.visibility = View.VISIBLE

                    //ファイル名をURLエンコードして画像URLを作成します
                    val encodedName = FileManager.convertFileNameURLEncode(imageName)
                    // The URL is the image base path, then the trimmed comId (column 4), then the
                    // URL-encoded file name.
                    val url: String = HttpConnect.BulletinboardImagePath + "/" + getCursor().getString(4).trim { it <= ' ' } +
                            "/" + encodedName

                        try {
                            // An empty encoded name, or any exception while starting the load,
                            // also hides the image.
                            if(encodedName.length > 0) {
                                // The URL is stored as the tag before the asynchronous load
                                // starts.
                                imgAttachedImage.setTag(url)
                                ImageManager().imageTasks(imgAttachedImage, url)
                            }else{
                                imgAttachedImage.visibility = View.GONE
                            }

                        } catch (e: Exception) {
                            imgAttachedImage.visibility = View.GONE
                        }

                    // Tapping opens the full-size viewer with the same URL and
                    // FLAG_ACTIVITY_NO_HISTORY, so the viewer is not kept on the back stack.
                    imgAttachedImage.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val intentEnlargeImage = Intent(applicationContext, CtlEnlargeImageView::class.java)
                            intentEnlargeImage.putExtra("imageUrl", url)
                            intentEnlargeImage.setFlags(android.content.Intent.FLAG_ACTIVITY_NO_HISTORY)
                            startActivity(intentEnlargeImage)
                        }
                    })
				}
			}
			return view
		}
	}
}
