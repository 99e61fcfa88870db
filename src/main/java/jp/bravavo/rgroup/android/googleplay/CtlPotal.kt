/*
 * Shows a portal timeline in a fragment. It runs a server query for up to ten timeline rows,
 * replaces the local SQLite TimeLine table with them, and has TimeLineManager build the list from
 * the database. The fetch runs on a worker thread and then hands back to the main looper, which
 * stops the pull-to-refresh indicator, decides whether more rows may be paged in, and rebuilds the
 * list. Paging goes through _listViewAddReadingManager, which keeps the last fetched row's
 * registDate as the key for the next query; a paged load adds rows without clearing the table.
 * onActivityCreated must run first, because it sets the intent, views, SIP id and database that
 * later methods dereference with !!.
 */
package jp.bravavo.rgroup.android.googleplay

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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageCache
import jp.bravavo.rgroup.android.googleplay.share.ListViewAddReadingManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.RActivityManager
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.SipPhoneCallManager
import jp.bravavo.rgroup.android.googleplay.share.TimeLineManager

/**
 * The fragment acts as its own scroll, click, pull-to-refresh and paging-callback listener.
 * findViews registers it with the paging manager, so the overrides below, such as
 * getSrvInsertSqliteAdditionalReading and showViewData, are what that registration exposes.
 */
class CtlPotal : CtlFragmentBase(), AbsListView.OnScrollListener, View.OnClickListener, ControllerInterface, ListViewAddReadingManager.ListViewAddReadingManagerCallbacks, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in findViews; onClick reacts to it by opening the notify-to-all screen.
     */
    private var btn_add_notify_to_all: FloatingActionButton? = null
    /**
     * Set in findViews, and read on the main thread after each fetch to switch the refreshing
     * indicator off.
     */
    var swipe_refresh_timeline: SwipeRefreshLayout? = null

    private var _sipId: String? = null

    /**
     * Built once in setIntent; onClick adds extras to this same instance each time, so the later
     * putExtra calls overwrite the earlier values.
     */
    private var iNotifyToAllCreate: Intent? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated with attachToRoot false, so the container attaches the view; the
        // base-class field keeps it.
        _rootView = inflater.inflate(R.layout.potal, container, false)

        return _rootView
    }

    /**
     * The call order matters. setIntent must precede any click. setVariables must precede the
     * fetch that sends _sipId. ras_db must exist before setTimeLine dereferences it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // クラス名を代入
        CTLNAME = "CtlPotal"

        //遷移先を格納
        setIntent()
        //画面表示
        findViews()
        //変数の設定
        setVariables()
        //画像キャッシュ削除
        ImageCache.clearCache()

        // This instance is used only for building the list; the insert methods open and close
        // their own Ras_db.
        ras_db = Ras_db(_activity)

        //タイムラインの表示
        setTimeLine()

        //サーバからデータを取得してSQLiteにインサート
        getSrvInsertSqlite()
    }

    /**
     * タイムラインの作成
     */
    fun setTimeLine() {
        // Every LoginInfo value is dereferenced with !!, so this throws if login data is missing.
        // A fresh manager is built on each call instead of being reused.
        val timeLineManager = TimeLineManager(_activity!!,
                                                      listView,
                                                      ras_db!!,
                                                      LoginInfo.RgId!!,
                                                      LoginInfo.ComId!!,
                                                      LoginInfo.ClientId!!,
                                                      LoginInfo.SyncPassword!!,
                                                      LoginInfo.EmpName!!,
                                                      "")

        // Runs once here before the server fetch, and again in the main-thread step after each
        // fetch, so the list shows the database as it is at each point.
        timeLineManager.createTimeLine()
    }

    /**
     * 変数の設定
     */
    override fun setVariables() {
        // SIPのID
        _sipId = SipPhoneCallManager.getSipIdFromPreferences(_activity!!)
    }

    /**
     * Viewを表示する
     */
    override fun findViews() {
        // onScroll below is the trigger for paging in more rows.
        listView.setOnScrollListener(this)                     //List画面のスクロール

        //ListView追加読み込みの準備
        _listViewAddReadingManager.setCallbacks(this)
        // The manager gets the activity and listView here to fit its footer, before any paging can
        // start.
        _listViewAddReadingManager.setListViewFooter(_activity!!, listView)

        // The view is looked up on the activity, not on _rootView, so it must be in the activity's
        // view tree by the time this runs.
        swipe_refresh_timeline = _activity!!.findViewById(R.id.swipe_refresh_timeline)
        swipe_refresh_timeline!!.setColorSchemeColors(Color.GRAY)
        swipe_refresh_timeline!!.setOnRefreshListener(this)

        // Clicks are routed to onClick, which tells views apart by id.
        btn_add_notify_to_all = _activity!!.findViewById(R.id.btn_add_notify_to_all)
        btn_add_notify_to_all!!.setOnClickListener(this)
    }

    /**
     * サーバからデータを取得してSQLiteにインサートして、タイムライン画面の表示
     */
    override fun getSrvInsertSqlite() {
        // 新しいスレッドオブジェクトを作成して開始します。
        val handler = Handler(Looper.getMainLooper())
        // The network call and database writes run off the main thread; any exception is only
        // logged, and the main-thread step still follows.
        val thread  = Thread(Runnable {
            try {
                //サーバからデータを取得してSQLiteにインサート
                insertSqliteFromSrvTimeLine()
            } catch (e: Exception) {
                // Failures, including an NPE from a !! inside the insert, end up here, and the
                // list is still rebuilt from whatever the table holds.
                Log.e(CTLNAME, "#####サーバからデータを取得してSQLiteにインサート DBのエクセプション発生 getSrvInsertSqlite()#####"
                        + " e=" + e)
            }
            // View work is posted to the main looper because the worker thread must not touch the
            // views.
            handler.post {
                try {
                    //(引っ張って)更新中ProgressBar終了
                    if (swipe_refresh_timeline!!.isRefreshing) {
                        swipe_refresh_timeline!!.isRefreshing = false
                    }
                    //追加読み込み可否
                    _listViewAddReadingManager.setListViewAddReadingPossible(_listViewAddReadingManager.getReadRecordCount(), listView)
                    //リストポジション消去
                    _listViewAddReadingManager.clearListViewPosition()

                    //タイムラインの表示
                    setTimeLine()
                } catch (e: Exception) {
                    Log.e(CTLNAME, "#####getSrvInsertSqlite() handler.post #####"
                            + " e=" + e)
                }
            }
        })
        thread.start()
    }

    /**
     * サーバからデータを取得してSQLiteにインサート
     */
    fun insertSqliteFromSrvTimeLine() {
        val sqliteManager = SQLiteManager()

        // Five slots line up with the query's @1 to @5. An empty fifth value asks for the first
        // page rather than a page after a key.
        val arrSrvData1: Array<String?> = arrayOfNulls(5)
        val arrSrvData = sqliteManager.makeArgumentArray(arrSrvData1, LoginInfo.ComId,
                                                                        LoginInfo.RgId,
                                                                        _sipId,
                                                                        "",
                                                                        "")
        //サーバからデータを取得
        val httpConnect = HttpConnect()
        // The SELECT lists 21 columns with registDate at 0-based index 19, ordered newest first,
        // so the last row of a result is its oldest.
        val sqlResult = httpConnect.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                "SELECT TOP 10                   [pageName]              ,[rgId]                  ,[comId]                 ,[comName]               ,[empName]               ,[profileImage]          ,[generalIdLong]         ,[generalIdStr]          ,[generalName]           ,[dateTimeStart]         ,[dateTimeEnd]           ,[outingTime]            ,[returnTime]            ,[allDay]                ,[dayAfterDay]           ,[generalText]           ,[textTitle]             ,[generalContents]       ,[empNamesRead]          ,[registDate]            ,[updateDate]        FROM [dbo].[TimeLine_GetData](@1, @2, @3, @4, @5)  ORDER BY [registDate] DESC ",
                arrSrvData)
        // Any result other than OK returns before the key, the count or the table are touched. The
        // count therefore keeps its previous value for the main-thread step.
        val sqlReturn = httpConnect.checkSqlResult(sqlResult)
        if (sqlReturn != HttpConnect.SrvSqlReturn.OK) {
            Log.e(CTLNAME, "insertSqliteFromSrvTimeLine #### サーバからタイムラインデータを取得してSQLiteにインサート #####"
                        + " sqlResult=" + sqlResult
            )
            // On RG_UPDATE the maintenance page is opened from this worker thread before
            // returning.
            if (sqlReturn === HttpConnect.SrvSqlReturn.RG_UPDATE) {
                //ブラウザを開く
                RActivityManager.startBrowser(_activity!!.applicationContext, HttpConnect.MaintenanceURL)
            }
            return
        }

        //getDataListの更新
        val getData = httpConnect.httpResultSplit(sqlResult!!)
        // The guard avoids indexing row -1. With ten rows the key becomes row 9's registDate
        // (column 19). With zero rows the old key stays, and only the count drops to 0.
        if (getData.count() > 0) {
            //最後のレコードを取得
            _listViewAddReadingManager.setAddReadingkeyRegistDate(getData[getData.count() - 1]!![19])
        }
        //取得データ件数
        _listViewAddReadingManager.setReadRecordCount(getData.count())

        //SQLiteにインサート
        val ras_db = Ras_db(_activity)
        // The whole TimeLine table is deleted first, so after a refresh it holds only this page.
        // The INSERT has 21 placeholders after the null _id, one per SELECT column in the same
        // order.
        sqliteManager.allDeleteInsertAllClear(ras_db, sqlResult,
                                                        "DELETE FROM TimeLine ;",
                                                        "INSERT INTO [TimeLine]                 (_id                           ,[pageName]                    ,[rgId]                        ,[comID]                       ,[comName]                     ,[empName]                     ,[profileImage]                ,[generalIdLong]               ,[generalIdStr]                ,[generalName]                 ,[dateTimeStart]               ,[dateTimeEnd]                 ,[outingTime]                  ,[returnTime]                  ,[allDay]                      ,[dayAfterDay]                 ,[generalText]                 ,[textTitle]                   ,[generalContents]             ,[empNamesRead]                ,[registDate]                  ,[updateDate]                 )                        VALUES                   (null              ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?       ); ")
        // Only this local instance is closed; the field ras_db used by setTimeLine stays open.
        ras_db.close()
    }

    /**
     *  サーバからデータを取得してSQLiteに追加インサート
     */
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        // 0 is returned when there is no key, on a server error, and on an exception raised before
        // the count is set.
        var readRecordCount = 0

        val sqliteManager = SQLiteManager()

        //追加読み込みキー登録日時
        if (_listViewAddReadingManager.getAddReadingkeyRegistDate() == null) {
            // A null key means no first page set one. It can also mean the last paged row was
            // null, so paging stops here without a request.
            return readRecordCount
        }

        // Unlike the first load, this method catches its own exceptions, so the caller always gets
        // a count.
        try {
            val arrSrvData1: Array<String?> = arrayOfNulls(5)
            // The stored key becomes the fifth argument. In the first load that slot is an empty
            // string, and this is the only difference between the two queries.
            val arrSrvData = sqliteManager.makeArgumentArray(arrSrvData1, LoginInfo.ComId,
                                                                            LoginInfo.RgId,
                                                                            _sipId,
                                                                            "",
                                                                       _listViewAddReadingManager.getAddReadingkeyRegistDate())
            //サーバからデータを取得
            val httpConnect = HttpConnect()
            // Same query as the first load, so rows have the same 21 columns and registDate sits
            // at index 19.
            val sqlResult = httpConnect.http2data(LoginInfo.ComId,
                                                  LoginInfo.ClientId,
                                                  LoginInfo.SyncPassword,
                                                  "SELECT TOP 10                   [pageName]              ,[rgId]                  ,[comId]                 ,[comName]               ,[empName]               ,[profileImage]          ,[generalIdLong]         ,[generalIdStr]          ,[generalName]           ,[dateTimeStart]         ,[dateTimeEnd]           ,[outingTime]            ,[returnTime]            ,[allDay]                ,[dayAfterDay]           ,[generalText]           ,[textTitle]             ,[generalContents]       ,[empNamesRead]          ,[registDate]            ,[updateDate]        FROM [dbo].[TimeLine_GetData](@1, @2, @3, @4, @5)  ORDER BY [registDate] DESC ",
                                                  arrSrvData)
            val sqlReturn = httpConnect.checkSqlResult(sqlResult)
            if (sqlReturn != HttpConnect.SrvSqlReturn.OK) {
                Log.e(CTLNAME, "getSrvInsertSqliteAdditionalReading #### サーバからタイムラインデータを取得してSQLiteにインサート #####"
                                            + " sqlResult=" + sqlResult
                )
                // Returns 0 without touching the key, so a later scroll sends the same key again.
                return 0
            }

            //getDataListの更新
            val getData = httpConnect.httpResultSplit(sqlResult!!)
            //（レコード追加後）の最後のレコードを取得
            if (getData.count() > 0) {
                // ?.get lets a null last row set the key to null, which makes the next call return
                // 0 at the key check above.
                _listViewAddReadingManager.setAddReadingkeyRegistDate(getData[getData.count() - 1]?.get(19))
            }
            //取得データ件数
            readRecordCount = getData.count()

            //SQLiteにインサート
            val ras_db = Ras_db(_activity)
            // Rows are added without clearing the table. The DELETE has 21 placeholders matching
            // the 21 SELECT columns in order. The five "? IS NOT NULL" slots only take their value
            // and compare no column, and a null bound there makes the whole condition false.
            sqliteManager.allDeleteInsert(ras_db, sqlResult,
                                                    "DELETE FROM timeLine "
                                                            + " WHERE pageName = ?"
                                                            + "         AND   rgId = ?"
                                                            + "         AND   comID = ?"
                                                            + "         AND   comName = ?"
                                                            + "         AND   empName = ?"
                                                            + "         AND   profileImage = ?"
                                                            + "         AND   generalIdLong = ?"
                                                            + "         AND   generalIdStr = ?"
                                                            + "         AND   generalName = ?"
                                                            + "         AND   dateTimeStart = ?"
                                                            + "         AND   dateTimeEnd = ?"
                                                            + "         AND   outingTime = ?"
                                                            + "         AND   ? IS NOT NULL"  // returnTime
                                                            + "         AND   allDay = ?"
                                                            + "         AND   ? IS NOT NULL"  // dayAfterDay
                                                            + "         AND   ? IS NOT NULL"  // generalText
                                                            + "         AND   textTitle = ?"
                                                            + "         AND   generalContents = ?"
                                                            + "         AND   ? IS NOT NULL"  // empNamesRead
                                                            + "         AND   registDate = ?"
                                                            + "         AND   ? IS NOT NULL  ; ",
                                                    "INSERT INTO [TimeLine]                 (_id                           ,[pageName]                    ,[rgId]                        ,[comID]                       ,[comName]                     ,[empName]                     ,[profileImage]                ,[generalIdLong]               ,[generalIdStr]                ,[generalName]                 ,[dateTimeStart]               ,[dateTimeEnd]                 ,[outingTime]                  ,[returnTime]                  ,[allDay]                      ,[dayAfterDay]                 ,[generalText]                 ,[textTitle]                   ,[generalContents]             ,[empNamesRead]                ,[registDate]                  ,[updateDate]                 )                        VALUES                   (null              ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?       ); ")
            // Closed only on success; an exception thrown before this line skips the close.
            ras_db.close()
        } catch (e: Exception) {
            // readRecordCount keeps whatever it held when the exception was caught, so a failure
            // during the insert still returns the fetched count.
            Log.e(CTLNAME, "#####サーバからデータを取得してSQLiteにインサート DBのエクセプション発生 getSrvInsertSqliteAdditionalReading()#####"
                    + " e=" + e)
        }

        // The count tells the caller how many rows this page brought in.
        return readRecordCount
    }

    /**
     * On click.
     *
     * @param v the View object that was clicked.
     */
    override fun onClick(v: View) {
        // This fragment is the listener only for btn_add_notify_to_all, so other ids do nothing.
        when (v.id) {
            R.id.btn_add_notify_to_all -> {
                // The POTAL text and an empty parameter array tell the opened screen which
                // function launched it.
                iNotifyToAllCreate!!.putExtra("ExtraKeyType", CtlMain.RgFunction.POTAL.getText())
                iNotifyToAllCreate!!.putExtra("ExtraKeyParams", arrayOf<String>())
                //結果を取得するためのActivityを表示
                _activity!!.startActivityForResult(iNotifyToAllCreate, CtlMain.RgFunction.POTAL.getId())
            }
        }
    }

    /**
     * The body is empty; only onScroll drives paging.
     */
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // もっと読むを押す
        if (_listViewAddReadingManager.isAddlReadingPossible(firstVisibleItem, visibleItemCount, totalItemCount)) {
            // Paging is switched off before the load starts, so later scroll events do not start
            // a second load while this one runs; the load's result switches it back on.
            _listViewAddReadingManager.isAddReadingPossible = false
            // The manager gets the list to load into, and loads through the callbacks registered
            // in findViews.
            _listViewAddReadingManager.additionalReading(listView)
        }
    }

     /**
     * Show listView's Data.
     */
    override fun showViewData() {
        // ListViewの表示を更新します。
        //タイムラインの表示
        setTimeLine()
    }

    /**
     * 遷移先を格納
     */
    override fun setIntent() {
        // 私のタイムラインに通知画面インテント
        iNotifyToAllCreate = Intent(_activity, CtlNotifyToAllCreate::class.java)
    }

    /**
     * Reload list.
     */
    fun reloadList() {
        //リストポジション消去
        _listViewAddReadingManager.clearListViewPosition()

        // The full refresh path is used, so the table is cleared and the paging key is reset to
        // the newest page's last row.
        getSrvInsertSqlite()
    }

    // 引っ張って更新
    override fun onRefresh() {
        // The indicator the user pulled stays on until the main-thread step after the fetch
        // switches it off.
        getSrvInsertSqlite()
    }

    /**
     * The body is empty; nothing is read from the views.
     */
    override fun contentsFromView() {
    }
}
