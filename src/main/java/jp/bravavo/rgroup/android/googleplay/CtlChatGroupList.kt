/*
 * Shows the chat group list from the local SQLite table chatGroup and refreshes that table from
 * the server on a worker thread. On activity creation the fragment builds the chat intent, wires
 * swipe-to-refresh and row clicks, shows the cached rows at once, and then starts the server
 * fetch. When the fetch ends, the main thread stops the refresh spinner and rebuilds the adapter
 * from SQLite. The inherited cursor field is shared: showViewData replaces it, and onItemClick
 * reads the tapped row's group id from it to open CtlChatWrite.
 */
package jp.bravavo.rgroup.android.googleplay

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

//**********************************************************************
//* チャット　トーク一覧　コントローラクラス
//**********************************************************************
class CtlChatGroupList : CtlFragmentBase(), View.OnClickListener, AdapterView.OnItemClickListener, ControllerInterface, SwipeRefreshLayout.OnRefreshListener {

    //■　変数
    private var iChat: Intent? = null
    /**
     * Set in findViews; the worker thread's main-thread callback dereferences it with !!, so
     * findViews must run before getSrvInsertSqlite.
     */
    private var swipe_refresh_chat: SwipeRefreshLayout? = null

    /**
     * Views are looked up through the activity, not _rootView; this fragment receives both swipe
     * refreshes and list item clicks.
     */
    override fun findViews() {
        this.swipe_refresh_chat = _activity!!.findViewById(R.id.swipe_refresh_chat)
        this.swipe_refresh_chat!!.setColorSchemeColors(Color.GRAY)
        this.swipe_refresh_chat!!.setOnRefreshListener(this)
        val lv: ListView = this.listView
        lv.setOnItemClickListener(this)
    }

    /**
     * Order matters: the intent must exist before any click, and the swipe view must be found
     * before the fetch callback uses it. Cached rows are shown before the slower server fetch
     * replaces them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        CTLNAME = "CtlChatGroupList"

        //■　変数初期化
        setIntent()

        //■　部品
        findViews()

        //■　変数初期化2
        setVariables()

        //■　画面表示
        showViewData()

        //■　サーバーからとってきてSQLiteに保存
        getSrvInsertSqlite()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        this._rootView = inflater.inflate(R.layout.chat_group_list, container, false)
        // Kept in the inherited field as well as returned.
        return _rootView
    }

    //■　変数　初期値入力
    override fun setVariables() {

    }

    //■　コンテントから部品
    override fun contentsFromView() {

    }

    //■　SQLiteからリスト表示
    fun showViewData() {
        // A new database helper is opened on each call; the cursor from the query below becomes
        // the shared cursor field.
        this.ras_db = Ras_db(_activity as Context)

        this.cursor = this.chatGroupList()

        // The from and to arrays are empty, so SimpleCursorAdapter binds nothing itself;
        // ChatGroupListAdapter.getView fills every row.
        this.listAdapter =
            ChatGroupListAdapter(_activity!! as Context, R.layout.chat_group_list_item, this.cursor!!, arrayOf(), intArrayOf())

        this.ras_db!!.close()
    }

    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }

    //SQLiteからチャットグループ一覧取得
    private fun chatGroupList(): Cursor? {
        var cursor : Cursor? = null
        try {
            val sqlite: SQLiteDatabase = this.ras_db!!.getReadableDatabase()

            // chatGroupId is aliased to _id because cursor adapters need an _id column;
            // onItemClick later reads that column as the group key. Newest updateDate comes first.
            var sqlStr = " SELECT       [chatGroupId] AS _id      ,[groupName]               ,[groupNameModified]       ,[chatMemberCount]         ,[lastWrite]               ,[lastWriteDate]           ,[dateNow]                 ,[chatNotSeenCount]      FROM chatGroup             ORDER BY updateDate DESC   ; "

            cursor = sqlite!!.rawQuery(sqlStr, arrayOf())

        } catch (e: Exception) {
            // On failure the error is logged and null is returned.
            Log.e(CTLNAME, "##### エクセプション発生 getChatGroupList() ##### e="+e)
        }
        return cursor
    }

    //■　サーバー→SQL INSERT
    override fun getSrvInsertSqlite() {
        //UI変更を実行するハンドラ
        val handler = Handler(Looper.getMainLooper())

        //ワーカースレッド
        val r = Thread(object : Runnable {
            //独自スレッドによる処理内容
            override fun run() {
                var s: String?
                try {
                    val sm = SQLiteManager()
                    val hc = HttpConnect()

                    // Runs on the server against Chat_GetChatGroupList, with @1 bound to the first
                    // entry of pr, the login's RgId.
                    val sqlStr: String = " SELECT          [chatGroupId]             ,[groupName]               ,[groupNameModified]       ,[registDate]              ,[updateDate]              ,[deleted]                 ,[chatMemberCount]         ,[lastWrite]               ,[lastWriteDate]           ,[dateNow]                 ,[chatNotSeenCount]      FROM [dbo].[Chat_GetChatGroupList](@1)  ORDER BY updateDate DESC "

                    val pr = arrayOf(LoginInfo.RgId)
                    // Sends the login credentials with the query and its parameters; s holds the
                    // raw response.
                    s = hc.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sqlStr, pr)

                    // Only an OK result replaces the local table; on an error the cached rows stay
                    // as they were.
                    if (hc.checkSqlResult(s) == HttpConnect.SrvSqlReturn.OK) {

                        val sqlDelete = "DELETE FROM chatGroup  ;"
                        // _id is null so SQLite assigns the row id; the 11 placeholders follow the
                        // 11 columns of the server query in the same order.
                        val sqlInsert = " INSERT INTO [chatGroup]     (_id                      ,[chatGroupId]             ,[groupName]               ,[groupNameModified]       ,[registDate]              ,[updateDate]              ,[deleted]                 ,[chatMemberCount]         ,[lastWrite]               ,[lastWriteDate]           ,[dateNow]                 ,[chatNotSeenCount]        )    VALUES       (null      ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         )        ; "

                        val con = _activity as Context
                        val ras_db = Ras_db(con)
                        sm.allDeleteInsertAllClear(ras_db, s, sqlDelete, sqlInsert)
                        ras_db.close()

                    } else {
                        Logger.e(CTLNAME, "##### サーバデータ取得エラー ##### "+s)
                    }
                }  catch (e: Exception) {
                    Logger.e(CTLNAME, "##### エクセプション発生 getSrvInsertSqlite() ##### e="+e)
                }

                //UIスレッド
                handler.post(object : Runnable {
                    //UIスレッドによる処理内容
                    override fun run() {
                        try {
                            if (swipe_refresh_chat!!.isRefreshing()) swipe_refresh_chat!!.isRefreshing = false
                            showViewData()
                        } catch (e: Exception) {
                            Logger.e(CTLNAME, "##### エクセプション発生 ##### e="+e)
                        }
                    }
                })
            }
        })
        // Each call starts a new thread, so a swipe during a running fetch starts a second one.
        r.start()
    }

    /**
     * Only the target class is set here; extras are added on each click.
     */
    override fun setIntent() {
        // 遷移先を設定する
        // 第１引数 : 今のActivityのContext
        // 第２引数 : 次のActivityのクラスオブジェクト
        this.iChat = Intent(this._activity as Context, CtlChatWrite::class.java)
    }

    /**
     * Redraws the cached rows at once, then fetches fresh data, which redraws the list again when
     * it arrives.
     */
    fun reloadList() {
        showViewData()
        getSrvInsertSqlite()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Only clicks on row views with this id are handled.
        if (view!!.getId() == R.id.layout_chat_group_list_item) {
            // Guards against an empty table before moving the cursor to the tapped position.
            if (this.cursor!!.getCount() == 0) return
            this.cursor!!.moveToPosition(position)
            // _id holds chatGroupId because of the alias in chatGroupList.
            val key: String = this.cursor!!.getString( this.cursor!!.getColumnIndex("_id"))

            // The receiving screen gets CHAT_GROUP's text as the type and a one-element String
            // array holding the group id; CHAT_GROUP's id is the request code.
            this.iChat!!.putExtra("ExtraKeyType", CtlMain.RgFunction.CHAT_GROUP.text)
            this.iChat!!.putExtra("ExtraKeyParams", arrayOf(key))
            _activity!!.startActivityForResult(this.iChat, CtlMain.RgFunction.CHAT_GROUP.id)
        }
    }

    /**
     * Rows are filled by reading columns by name from the cursor given at construction, not
     * through SimpleCursorAdapter's from/to binding.
     */
    @SuppressLint("InflateParams")
    private inner class ChatGroupListAdapter(con:Context, layout: Int, c: Cursor, from: Array<out String>?, to: IntArray?) : SimpleCursorAdapter(con, layout, c, from, to, 0) {

        private var context: Context? = null
        private val mCursor: Cursor = c

        private val inflater: LayoutInflater

        init {
            inflater = con.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        /**
         * Reuses convertView when given; if the cursor is empty, the inflated row is returned
         * unfilled.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var v: View? = convertView
            if (v == null) {
                v = inflater.inflate(R.layout.chat_group_list_item, null)
            }

            if ((mCursor.count > 0 )) {
                mCursor.moveToPosition(position)

                v!!.findViewById<TextView>(R.id.txt_chat_group_name).text = (mCursor!!.getString(mCursor.getColumnIndex("groupName")))

                v.findViewById<TextView>(R.id.txt_chat_member_count).text = mCursor!!.getString(mCursor.getColumnIndex("chatMemberCount"))
                //GRADIENT_BALL
                val gd: GradientDrawable = ResourcesCompat.getDrawable(resources,R.drawable.frame_blue, null) as GradientDrawable
                // This fill color is set on the drawable from the resource before it becomes the
                // member-count background.
                gd.setColor(Color.parseColor("#0074bd"))
                v.findViewById<TextView>(R.id.txt_chat_member_count).background = gd

                var lastWriteDate = ""
                // A null or empty lastWriteDate leaves the date text empty.
                val wkstr = mCursor.getString( mCursor.getColumnIndex("lastWriteDate"))
                if ((wkstr != null) && (wkstr.length > 0)) {
                    val tm = TimeManager()
                    val lastWrite = tm.stringToCalendar(wkstr)
                    val now = tm.stringToCalendar(mCursor.getString( mCursor.getColumnIndex("dateNow")))

                    lastWriteDate = TimeManager.getDateCountryFormat(_activity!!.applicationContext, lastWrite.time)
                    // The comparison uses the row's dateNow from the server, not the device clock.
                    // For example, if both values format to the same date, only the time of the
                    // last write is shown; on any other day the date is shown.
                    if (lastWriteDate == TimeManager.getDateCountryFormat(_activity!!.applicationContext, now.time)) {
                        lastWriteDate = TimeManager.getTimeCountryFormat(_activity!!.applicationContext, lastWrite.time)
                    }
                }
                v.findViewById<TextView>(R.id.txt_last_write_date).text = lastWriteDate

                val br = "<br>"
                // Removes <br> tags and newlines so the last message preview shows as one line.
                v.findViewById<TextView>(R.id.txt_last_write).text = (mCursor.getString( mCursor.getColumnIndex("lastWrite"))).replace(br,"").replace("\n","")

                val row_item = v.findViewById<LinearLayout>(R.id.layout_chat_group_list_item)
                // An empty count is treated as 0; for example "3" gives 3 and selects the notice
                // background.
                var notSeen = if(mCursor.getString(mCursor.getColumnIndex("chatNotSeenCount"))=="") 0 else mCursor.getString(mCursor.getColumnIndex("chatNotSeenCount")).toInt()
                if (notSeen > 0) {
                    row_item.setBackgroundResource(R.drawable.list_item_notice)
                } else {
                    row_item.setBackgroundResource(R.drawable.list_item)
                }
            }
            return v
        }
    }
    companion object {
        private const val BR_TAG = "<br>"
    }
    /**
     * Swipe refresh runs the same fetch, and its callback clears the spinner.
     */
    override fun onRefresh() {
        getSrvInsertSqlite()
    }
    override fun onClick(v: View) {

    }

}
