/*
 * Shows the members of one chat group from the local chatMember table and lets the user rename the
 * group, add members picked in CtlSelectStakeholdersList, or remove the members whose rows are
 * checked. onCreate reads the group id from the launching intent and draws the stored list at
 * once. getSrvInsertSqlite then refreshes the table from the server on a background thread and
 * posts a redraw to the main thread. Add, delete and rename each send a batch of SQL statements to
 * the server on a worker thread and return to the UI through a main-looper Handler. The floating
 * button's tag switches between "add" and "del" as rows are checked, and that tag decides what a
 * tap on it does.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.ArrayList

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholder
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholderManager

class CtlChatMemberList : CtlChatBase(), View.OnClickListener, ControllerInterface {

    /**
     * Assigned in setIntent, which onCreate calls before any click can reach onClick, so the add
     * branch uses it without a check.
     */
    private lateinit var iSelectStakeholdersList :Intent

    /**
     * Cursor over the group's non-deleted members in registDate order; its row positions line up
     * with the indexes of _checkList.
     */
    private var mCursor : Cursor? = null

    private var list : ListView? = null
    internal var txt_chat_group_name : TextView? = null
    internal var txt_chat_member_count : TextView? = null
    /**
     * One flag per cursor row, true while that row's check icon is on; it is rebuilt all false on
     * every reload, so selections never survive a refresh.
     */
    internal var _checkList: BooleanArray? = null

    private var btn_add_chat_member :FloatingActionButton? = null

    private var txt_header_title : TextView? = null

    /**
     * Shared by srvChatMember and deleteSrvChatMember to rewrite the local chatMember rows.
     */
    internal val sqliteManager = SQLiteManager()
    private val httpConnect = HttpConnect()
    /**
     * Main-looper handler that onServerEmit uses to post UI work from its worker thread.
     */
    internal val _handler = Handler(Looper.getMainLooper())

    /**
     * The order in onCreate matters: setVariables must run before setChatMemberList and
     * getSrvInsertSqlite, whose queries bind _chatGroupId, and findViews must run before any call
     * that dereferences the views with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chat_member_list)

        // Tag used by every Log.e call in this class.
        CTLNAME = "CtlChatMemberList"
        // Must be set before findViews, which looks up the floating button through _activity.
        _activity = this

        setIntent()
        findViews()
        setVariables()
        setChatGroupInfo(txt_chat_group_name!!, txt_chat_member_count!!)
        setChatMemberList()
        getSrvInsertSqlite()
    }

    override fun onResume() {
        super.onResume()
        // Paired with disconnectSocketIO and stopRefreshTimer in onPause, so both run only while
        // the screen is in front.
        connectSocketIO()
        startRefreshTimer()
    }

    override fun onPause() {
        super.onPause()
        disconnectSocketIO()
        stopRefreshTimer()
    }

    override fun findViews() {
        super.setClickListenerCloseButton()

        txt_header_title = findViewById<TextView>(R.id.txt_header_title)
        txt_header_title!!.text = getString(R.string.s5123)

        list = findViewById<ListView>(android.R.id.list)
        txt_chat_group_name = findViewById(R.id.txt_chat_group_name)
        // A tap on the group name opens the rename dialog in onClick.
        txt_chat_group_name!!.setOnClickListener(this)
        txt_chat_member_count = findViewById(R.id.txt_chat_member_count)

        btn_add_chat_member = _activity!!.findViewById(R.id.btn_add_chat_member)
        // The button starts in add mode; changeToDeleteButton flips this tag when rows are
        // checked.
        btn_add_chat_member!!.tag = "add"
        btn_add_chat_member!!.setOnClickListener(this)
    }

    override fun setVariables() {
        val iFrom :Intent = intent
        // The returned value is discarded; only ExtraKeyParams is used.
        iFrom.getStringExtra("ExtraKeyType")

        // The launching intent must carry ExtraKeyParams, or the !! throws; element 0 is taken as
        // the chat group id.
        val params: Array<String> = iFrom.getStringArrayExtra("ExtraKeyParams")!!
        _chatGroupId = params[0]
    }

    override fun contentsFromView() {
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.txt_chat_group_name -> {
                // ダイアログの表示
                val context = this
                // The name currently on screen seeds the edit field.
                var oldName :String = txt_chat_group_name!!.text.toString()

                // 編集用EditTextを準備する
                val editView = EditText(context)
                editView.setText( oldName )
                editView.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.transparent, null))
                // Limits the new name to 200 characters.
                editView.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(200))
                // Places the caret after the existing text.
                editView.setSelection( oldName.length )

                // ダイアログ作成
                val builder = AlertDialog.Builder(context)
                builder.setTitle(getString(R.string.s5126))
                // Null listeners here, with real ones installed after show(): a listener passed to
                // the builder would dismiss the dialog on every tap, while these can keep it open.
                // getButton only returns the buttons once the dialog is shown.
                builder.setPositiveButton(getString(R.string.s5003), null)
                builder.setNegativeButton(getString(R.string.s5023), null)
                builder.setView(editView)
                val dialog = builder.show()
                // OKボタンのイベントハンドラ（更新をサーバーに投げる）
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // 変更後のグループ名
                            var newName :String = editView.text.toString()
                            // An empty name leaves the dialog open and sends nothing; a name of
                            // only spaces is not empty and is sent.
                            if( newName == "" ) return

                            // サーバーに投げる
                            updateSrvChatGroupName(newName)
                            dialog.dismiss()
                        }
                    })
                // Cancelボタンのイベントハンドラ（ダイアログを消すだけ）
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                        }
                    })

            }
            R.id.btn_add_chat_member -> {
                // Any tag other than "add" means at least one row is checked, so the tap deletes
                // instead of opening the picker.
                if(v.tag != "add") {

                    // checkboxのONチェック(rgIdを取得)
                    val sb_rgId = StringBuilder()
                    // Builds a comma-separated rgId list from the checked rows, e.g. rows 0 and 2
                    // with rgIds 101 and 205 give "101,205".
                    for (i in _checkList!!.indices) {
                        if (_checkList!![i]) {
                            // _checkList index i is the cursor position i, because both come from
                            // the same cursor in setChatMemberList.
                            mCursor!!.moveToPosition(i)
                            val rgId = mCursor!!.getString(mCursor!!.getColumnIndexOrThrow("rgId"))

                            if (sb_rgId.length > 0) sb_rgId.append(",")
                            sb_rgId.append(rgId)
                        }
                    }

                    // Returns so a delete tap never also opens the picker.
                    deleteSrvChatMember(sb_rgId.toString())
                    return
                }

                // Asks the picker for chat-member selection; its result arrives in
                // onActivityResult under request code 1.
                iSelectStakeholdersList.putExtra("ExtraKeyType", CtlMain.RgFunction.CHAT_MEMBER.text)
                iSelectStakeholdersList.putExtra(
                    "ExtraKeyParams",
                    arrayOf(getString(R.string.s5124))
                )

                startActivityForResult(iSelectStakeholdersList, 1)
            }
        }
    }

    /**
     * サーバーデータ取得処理
     * 　・サーバーから最新情報を取得
     *   ・ローカルDBを更新
     *   ・再表示（UI反映）
     */
    override fun getSrvInsertSqlite() {
        // Created on the main thread so the post below runs there.
        val handler: Handler = Handler(Looper.getMainLooper())
        val thread: Thread = Thread {
            try {

                // Members are fetched before the group; an exception in either skips the rest, but
                // the redraw below still runs with whatever the local tables hold.
                srvChatMember()
                srvChatGroup()
            } catch (e: Exception) {
                Log.e(CTLNAME, "##### エクセプション発生（サーバからデータ取得） ##### e=" + e)
            }
            // Views may only be touched on the main thread, so the redraw is posted there.
            handler.post {
                try {
                    setChatMemberList()
                    setChatGroupInfo(txt_chat_group_name!!, txt_chat_member_count!!)
                } catch (e: Exception) {
                    Log.e(CTLNAME, "##### エクセプション発生（データを画面に反映） ##### e=" + e)
                }
            }
        }
        thread.start()
    }

    /**
     * サーバー参加社員データ同期処理
     * 　・サーバーから取得
     *   ・ローカルDBに登録
     */
    internal fun srvChatMember() {
        // クエリー作成
        var query_code = " SELECT      chatGroupId      ,rgId             ,empName          ,profileImage     ,comID            ,comName          ,registDate       ,updateDate       ,deleted        FROM [dbo].[Chat_GetChatMember](@1) "
        // Binds the group id to @1 of the server function.
        var param_code = arrayOf(_chatGroupId)

        // サーバーにHTTPリクエスト
        val srvData =
            this.httpConnect.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, query_code, param_code)

        // Local rows are replaced only when the server reports OK; any other result leaves the
        // table as it was.
        var resultFlg = this.httpConnect.checkSqlResult(srvData)
        if (resultFlg == HttpConnect.SrvSqlReturn.OK) {
            // ローカルDBへデータ登録
            val db = Ras_db(this._activity)

            // chatMemberテーブルへ登録
            sqliteManager.deleteInsert(db,
                srvData,
                "DELETE FROM chatMember  WHERE chatGroupId = ?   ; ",
                " INSERT INTO [chatMember]     (_id    ,[chatGroupId]     ,[rgId]            ,[empName]         ,[profileImage]    ,[comID]           ,[comName]         ,[registDate]      ,[updateDate]      ,[deleted]         )  VALUES           (null          ,?           ,?           ,?           ,?           ,?           ,?           ,?           ,?           ,?           );        ",
                arrayOf(_chatGroupId!!))

            db.close()
        }
    }

    /**
     * ローカル参加社員データ取得
     * 　・ローカルDBから取得
     *   ・アダプタを設定
     */
    internal fun setChatMemberList() {
        // A fresh Ras_db is opened for each reload and closed at the end of this method.
        this.ras_db = Ras_db(this)

        // The old cursor is kept until the new adapter is attached, so the ListView never holds a
        // closed cursor.
        val oldCursor = mCursor
        // If the query throws, mCursor keeps its previous value; then oldCursor === mCursor and it
        // is not closed below.
        chatMemberList()

        // Empty from/to arrays: all binding is done by hand in getView.
        val adp : ChatMemberListAdapter = ChatMemberListAdapter(
            this,
            R.layout.chat_member_list_item, mCursor!!, arrayOf(), intArrayOf()
        )
        list!!.adapter = adp
        if (oldCursor !== mCursor) oldCursor?.close()

        ras_db!!.close()

        // A reload clears all checks, so the button goes back to add mode to match.
        changeToDeleteButton(false)

        if (mCursor != null) {
            _checkList = BooleanArray(mCursor!!.count)
        }
    }

    /**
     * Inner class so getView can read and change the activity's _checkList and call
     * changeToDeleteButton.
     */
    inner class ChatMemberListAdapter(
        mContext: Context,
        layout: Int,
        private val sCursor: Cursor,
        from: Array<String>,
        to: IntArray
    ) : SimpleCursorAdapter(mContext, layout, sCursor, from, to, 0) {
        private val inflater: LayoutInflater =
            mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // Inflates only when the ListView has no recycled row to reuse.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.chat_member_list_item, null)
            }
            // With an empty cursor the row is returned unbound.
            if (sCursor.count > 0) {
                sCursor.moveToPosition(position)

                val imgCheck: ImageView = convertView!!.findViewById(R.id.img_check)
                if (_checkList!![position] == true) {
                    imgCheck.setImageResource(R.drawable.ico_mail04)
                } else {
                    imgCheck.setImageResource(R.drawable.ico_mail05)
                }
                // A new listener is set on every bind and captures the current position, so a
                // recycled row toggles the entry it now shows, not the one it showed before.
                imgCheck.setOnClickListener(object :View.OnClickListener {
                    override fun onClick(v: View?) {
                        if(_checkList!![position]) {
                            (v as ImageView).setImageResource(R.drawable.ico_mail05)
                            _checkList!![position] = false
                        }
                        else {
                            (v as ImageView).setImageResource(R.drawable.ico_mail04)
                            _checkList!![position] = true
                        }

                        // Becomes true as soon as any row is checked; passing true switches the
                        // button to delete mode. Unchecking the last checked row leaves it false,
                        // and the button returns to add mode.
                        var allUnchecked :Boolean = false
                        for( i in _checkList!!.indices ) {
                            if (_checkList!![i]) {
                                allUnchecked = true
                                break
                            }
                        }

                        changeToDeleteButton( allUnchecked )
                    }
                })

                val imgProfile :ImageView = convertView!!.findViewById(R.id.img_profile)
                // The image path is built from ProfileImagePath, the trimmed comId and
                // profileImage; comId " 12 " and "a.png" give ProfileImagePath/12/a.png.
                val srv_path_param = sCursor.getString(sCursor.getColumnIndex("profileImage"))
                val imgURL = HttpConnect.ProfileImagePath + "/" + sCursor.getString(sCursor.getColumnIndex("comId")).trim() + "/" + srv_path_param
                if (srv_path_param.isNullOrEmpty() == false) {
                    try {
                        // The view's tag records which URL was requested for it before the load
                        // starts.
                        imgProfile.tag = imgURL
                        ImageManager().imageTasks(imgProfile, imgURL)
                    } catch (e: Exception) {
                        // If starting the load throws, the default profile picture is shown
                        // instead.
                        imgProfile.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.img_man01,
                                null
                            )
                        )
                    }
                } else {
                    // Members without a profile image get the default picture.
                    imgProfile.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.img_man01,
                            null
                        )
                    )
                }

                val txt_emp_name : TextView = convertView.findViewById(R.id.txt_emp_name)
                txt_emp_name.text = sCursor.getString(sCursor.getColumnIndex("empName"))

                val txt_com_name : TextView = convertView.findViewById(R.id.txt_com_name)
                txt_com_name.text = sCursor.getString(sCursor.getColumnIndex("comName"))


                return convertView
            }

            return convertView
        }
    }

    /**
     * ローカル参加社員データ取得
     */
    private fun chatMemberList() {
        // chatGroupId is aliased as _id because CursorAdapter requires an _id column; every row of
        // the group shares that value. Rows with deleted other than '0' are left out.
        var query_code = " SELECT     [chatGroupId] _id       ,[rgId]                  ,[empName]               ,[profileImage]          ,[comId]                 ,[comName]               ,[registDate]            ,[updateDate]            ,[deleted]             FROM chatMember          WHERE chatGroupId = ?    AND deleted = '0'   ORDER BY registDate  ; "

        var param_code = arrayOf(_chatGroupId)

        try {
            // On failure mCursor is not reassigned, and the error is only logged.
            mCursor = ras_db!!.readableDatabase.rawQuery(query_code, param_code)
        } catch ( e :Exception ) {
            Log.e(CTLNAME, "##### エクセプション発生 getChatMemberList() ##### e="+e)
        }
    }

    /**
     * Always 0; nothing extra is read for this screen.
     */
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }

    /**
     * 社員選択リストActivityからの戻り
     *
     * ・社員追加
     *
     *
     * @param   requestCode   リクエストコード
     * @param   resultCode    リザルトコード
     * @param   data          結果を受け取るIntent
     *
     * 　　社員リスト　リザルト　リストキー
     *
     * @return  なし
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 1 is the picker started from onClick.
        if(requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker must return an ArrayList<TargetStakeholder> under ResultValues; the
                // cast is unchecked.
                val list: ArrayList<TargetStakeholder> =
                    data!!.getSerializableExtra("ResultValues") as ArrayList<TargetStakeholder>
                // An empty selection sends nothing to the server.
                if (list.size > 0) {
                    addSrvChatMember(list)
                }
            }
        }
    }

    /**
     * チャットメンバー追加(サーバー&ローカル)処理
     * 　・サーバーへINSERT SQL送信
     *   ・ログイン者のrgIdを取得しサーバーへ送信
     *   ・サーバーからローカル用参加メンバーローカル用データを取得
     *   ・ローカルデータベースを最新化
     *   ・ローカルデータをアダプタにセット
     */
    private fun addSrvChatMember(tsList: ArrayList<TargetStakeholder>?) {
        val handler: Handler = Handler(Looper.getMainLooper())

        // 完了・エラーToast作成
        toastOk = Toast.makeText(this, getString(R.string.s5259), Toast.LENGTH_LONG)
        toastErr = Toast.makeText(this, getString(R.string.s5261), Toast.LENGTH_LONG)

        // 登録Entry形式へ変換
        val addList :String =
            TargetStakeholderManager.convertTargetStakeholderListToTargetStakeholderFormat( tsList!! )

        val thread: Thread = Thread {

            val httpConnect = HttpConnect()
            val csvManager = CsvManager()
            var isSuccess = false

            try {
                // サーバ登録用クエリー作成
                val query1: String = csvManager.createCsvCustom(
                    "EXECUTE [dbo].[upsert_chatMember] @1, @2 ",
                    _chatGroupId!!,
                    addList
                )

                // 取得SQL準備
                // ・クエリー作成
                val query2: String = csvManager.createCsv(
                    arrayOf(
                        " SELECT [dbo].[Chat_GetNewChatGroupId](@1) ",
                        LoginInfo.RgId!!
                    )
                ) + "\n"

                // ２つのSQLを連結
                val query: String = query1 + "\n" + query2

                // サーバーに登録 / チャットグループID取得
                var srvReturn = httpConnect.http2datas(
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword,
                    query
                )

                // エラーチェック
                if (httpConnect.checkSqlResult(srvReturn) == HttpConnect.SrvSqlReturn.OK) {
                    // 返ってきたchatGroupIdを取得
                    var srvReturnSets = httpConnect.httpResultSplit(srvReturn!!)
                    // The first column of the first row of the first result set is taken as the
                    // group id.
                    val new_chatgroupId = srvReturnSets[0]!![0]


                    // 戻ってきたchatgroupIdが違っていたら
                    if( _chatGroupId != new_chatgroupId ) {
                        // 別のchatgroupIdが返ってきたら、そのIDの新しく登録した（ひとりで）グループ
                        // 閉じて新しくKEYを渡して開き直し
                        val returnIntent = Intent()
                        returnIntent.putExtra( "ResultKey", arrayOf(new_chatgroupId) )

                        this.setResult(MEMBERLIST_RETURN_NEW_GROUP, returnIntent)
                        // finish() runs, then return@Thread leaves the lambda, skipping the
                        // refresh and the posted redraw below.
                        this.finish(). also { return@Thread }
                    }

                    // サーバーからグループ情報取得
                    this.srvChatGroup()

                    // サーバーからメンバー情報取得
                    this.srvChatMember()

                    // クライアントへイベント送信
                    sendEvent("clientemit")
                    isSuccess = true
                } else {
                    toastErr!!.show()
                }
            } catch (e: Exception) {
                Log.e(CTLNAME, "Runnable##### エクセプション発生 addSrvChatMember() ##### e=" + e)
            }

            // Reached after success, server error or exception; only the new-group case skips it.
            handler.post {
                // トースト表示（成功時のみ）
                if (isSuccess) toastOk!!.show()

                // チャットグループメンバー表示用データ取得
                setChatMemberList()
                setChatGroupInfo(txt_chat_group_name!!, txt_chat_member_count!!)
            }
        }
        thread.start()
    }

    /**
     * チャットメンバー削除処理（サーバーへ送信・最新情報を取得・画面に反映）
     */
    private fun deleteSrvChatMember( selectedRgIds :String ) {
        val handler: Handler = Handler(Looper.getMainLooper())

        // 削除完了Toast作成
        toastOk = Toast.makeText(this, getString(R.string.s5037), Toast.LENGTH_LONG)


        // Runs the delete off the main thread.
        val thread: Thread = Thread {

            val httpConnect = HttpConnect()
            val csvManager = CsvManager()
            var isSuccess = false

            try {
                // 削除SQL・取得SQL準備
                // ・クエリー作成
                val query1: String = csvManager.createCsvCustom(
                    "EXECUTE [dbo].[delete_chatMember] @1, @2 ",
                    _chatGroupId!!,
                    selectedRgIds
                )

                // Second statement re-reads the membership, so one round trip both deletes and
                // returns the fresh rows that deleteInsert then writes locally.
                val query2: String = csvManager.createCsv(
                    arrayOf(
                        " SELECT      chatGroupId      ,rgId             ,empName          ,profileImage     ,comID            ,comName          ,registDate       ,updateDate       ,deleted        FROM [dbo].[Chat_GetChatMember](@1) ",
                        _chatGroupId!!
                    )
                )+ "\n"

                // ２つのSQLを連結
                val query: String = query1 + "\n" + query2

                // サーバーから削除 / 最新メンバー取得
                var srvReturn = httpConnect.http2datas(
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword,
                    query
                )

                // エラーチェック
                if (httpConnect.checkSqlResult(srvReturn) == HttpConnect.SrvSqlReturn.OK) {
                    // chatMemberテーブルへ登録
                    val db = Ras_db(this._activity)
                    sqliteManager.deleteInsert(db,
                        srvReturn,
                        "DELETE FROM chatMember  WHERE chatGroupId = ?   ; ",
                        " INSERT INTO [chatMember]     (_id    ,[chatGroupId]     ,[rgId]            ,[empName]         ,[profileImage]    ,[comID]           ,[comName]         ,[registDate]      ,[updateDate]      ,[deleted]         )  VALUES           (null          ,?           ,?           ,?           ,?           ,?           ,?           ,?           ,?           ,?           );        ",
                        arrayOf(_chatGroupId!!))
                    db.close()
                    isSuccess = true
                }
                else {
                    toastErr!!.show()
                }

                // サーバーからグループ情報取得
                this.srvChatGroup()

                // クライアントへイベント送信
                sendEvent("clientemit")
            } catch (e: Exception) {
                Log.e(CTLNAME, "Runnable##### エクセプション発生（メンバー削除） ##### e=" + e)
            }

            handler.post {
                // トースト表示（成功時のみ）
                if (isSuccess) toastOk!!.show()
                // Both sides are wrapped in commas so only a whole id matches: selected "12,3"
                // becomes ",12,3,", which does not contain ",2," for RgId 2.
                if( isSuccess && ",$selectedRgIds,".contains(",${LoginInfo.RgId},") ) {
                    // ログイン者が削除された場合
                    setResult( MEMBERLIST_RETURN_DEL_MYSELF )
                    finish()
                }
                else {
                    // チャットグループメンバー表示用データ更新
                    setChatMemberList()
                    setChatGroupInfo(txt_chat_group_name!!, txt_chat_member_count!!)
                }
            }
        }
        thread.start()
    }

    /**
     * グループ名変更処理（サーバーへ送信・最新情報を取得・画面に反映）
     */
    private fun updateSrvChatGroupName(changeGroupName: String) {
        val handler: Handler = Handler(Looper.getMainLooper())

        // 更新完了Toast作成
        toastOk = Toast.makeText(this, getString(R.string.s5033), Toast.LENGTH_LONG)


        val thread: Thread = Thread {

            val httpConnect = HttpConnect()
            val sqliteTaskManager = SQLiteManager()
            val csvManager = CsvManager()

            try {
                // サーバ登録用クエリー作成
                val registSql: String = csvManager.createCsvCustom(
                    " EXECUTE [dbo].[update_chatGroup_groupName] @1, @2 ",
                    changeGroupName, _chatGroupId!!
                ) + "\n"

                // 登録
                var srvResult :String? =
                    httpConnect.http2datas(
                        LoginInfo.ComId,
                        LoginInfo.ClientId,
                        LoginInfo.SyncPassword,
                        registSql
                    )

                // With no response the thread ends early and the posted name change below never
                // runs.
                if (srvResult == null) {
                    // エラートースト表示
                    toastErrInternet!!.show()
                    return@Thread
                }

                // A non-OK result also ends the thread early, so the old name stays on screen.
                if (httpConnect.checkSqlResult(srvResult) != HttpConnect.SrvSqlReturn.OK ) {
                    toastErr!!.show()
                    return@Thread
                }

                // サーバーからグループ情報取得
                this.srvChatGroup()

                toastOk!!.show()
            } catch (e: Exception) {
            }
            // Posted once the try block completes or throws; only the early returns above skip it.
            // The label takes the requested name rather than one read back from the server.
            handler.post {
                // グループ名表示入れ替え
                txt_chat_group_name!!.text = changeGroupName
            }
        }
        thread.start()
    }

    /**
     * サーバーイベント受信後の処理
     * サーバーからメンバー・グループ情報を取得し画面に反映
     */
    override fun onServerEmit(isScrollKeep: Boolean){
        // Same fetch-then-redraw path as getSrvInsertSqlite, posted through the _handler field.
        val thread: Thread = Thread {

            try {
                // サーバーからメンバー・グループ情報取得
                this.srvChatMember()
                this.srvChatGroup()
            } catch (e: Exception) {
                Log.e(CTLNAME, "Runnable##### エクセプション発生 onServerEmit() ##### e=" + e)
            }

            // UI反映
            _handler.post{
                // チャットグループメンバー表示用データ取得
                setChatMemberList()
                setChatGroupInfo(txt_chat_group_name!!, txt_chat_member_count!!)
            }
        }
        thread.start()
    }

    override fun setIntent() {
        // Intent for CtlChatWrite, held in miChat.
        miChat = Intent(_activity, CtlChatWrite::class.java)
        // Target of the add-member flow in onClick.
        iSelectStakeholdersList = Intent(_activity, CtlSelectStakeholdersList::class.java)
    }

    /**
     * 追加/削除ボタンの切り替え
     */
    internal fun changeToDeleteButton( change :Boolean ) {
        // The white tint is reapplied on every switch.
        val iconColor =  ResourcesCompat.getColor(resources, R.color.white, null)
        btn_add_chat_member!!.setColorFilter(iconColor)
        if (change) {
            // "del" makes the next tap run the delete branch in onClick.
            btn_add_chat_member!!.tag = "del"
            btn_add_chat_member!!.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_clear_black_24dp,
                    null
                )
            )
        }
        else {
            // "add" makes the next tap open the member picker.
            btn_add_chat_member!!.tag = "add"
            btn_add_chat_member!!.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_add_black_24dp,
                    null
                )
            )
        }
    }
}
