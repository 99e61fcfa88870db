/*
 * Shows a right-hand slide drawer that lists the login user's stakeholders from the local SQLite
 * employee master, and lets the user start a chat or a SIP free call with one of them. The
 * constructor builds the drawer and wires the search box. showStakeholderSelectList opens the
 * drawer, fills the list at once, then refreshes the master from the server on a worker thread and
 * reloads the list on the main looper. Every search keystroke also reloads the list through
 * setStakeholderSelectList, which keeps the live cursor and database until the next reload. The
 * inner adapter builds each row and routes its buttons to startChatMemberPair and freeCallEvent.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat

import com.navdrawer.SimpleSideDrawer

import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.DisplayManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.PermissionManager
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SipPhoneCallManager

/***
 *
 * Andoroid DrawerMenu Page
 *
 * サイド・ステークホルダー一覧
 * ステークホルダー一覧
 *
 *
 */
class SideStakeholderList(internal val _activity: Activity) : AdapterView.OnItemClickListener {

    //region VARIABLE

    internal val ctlName = "SideStakeholderList"


    /**
     * One intent to CtlChatWrite is reused for every chat start, and each start overwrites its two
     * extras before launching.
     */
    internal var iChat: Intent?

    //slide menu library
    var _slidingMenu: SimpleSideDrawer

    private var layout_side_stakeholder_button: LinearLayout? = null

    //検索テキスト
    private var _inputText = ""


    private var search_view_side_stakeholder: SearchView? = null

    //対象ステークホルダー一覧
    private var list_side_stakeholder: ListView? = null

    //表示中リストのカーソルとDB
    private var listCursor: Cursor? = null
    /**
     * This database helper stays open together with listCursor while the adapter reads from it;
     * both are closed only when a later successful reload replaces them.
     */
    private var listDb: Ras_db? = null

    /**
     * Holds the result of SipPhoneCallManager.isSipSupported, taken on each list reload; the
     * adapter reads it when building rows to decide whether call buttons show.
     */
    private var isSipSupport: Boolean = false
    //endregion

    internal val toastErrInternet: Toast
    private var edit_search: EditText? = null
    /**
     * The list is re-queried on every text change rather than after editing ends, so it follows
     * the box as the user types.
     */
    private val watchHandler = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            var inText = charSequence.toString()
            // Caps the search term at 100 characters before it goes into the LIKE patterns; a
            // 130-character paste keeps only its first 100.
            if (inText.length > 100) {
                inText = inText.substring(0, 100)
            }
            _inputText = inText
            setStakeholderSelectList()
        }

        override fun afterTextChanged(editable: Editable) {}
    }
    private var empty: TextView? = null

    /**
     * The drawer is built with its right-side layout before findViews and setVariables look up the
     * search box, list, empty view and panel by id from the activity.
     */
    init {

        // write msg
        this.toastErrInternet = Toast.makeText(_activity,_activity.getString(R.string.s5014), Toast.LENGTH_LONG)
        this.iChat = Intent(_activity, CtlChatWrite::class.java)

        this._slidingMenu = SimpleSideDrawer(_activity)
        this._slidingMenu.setRightBehindContentView(R.layout.side_stakeholder_list)

        findViews()
        this.setVariables()

    }

    //region VIEW

    fun findViews() {
        // The search box starts unfocusable, so it cannot take focus until
        // showStakeholderSelectList makes it focusable again.
        edit_search = this._activity.findViewById<View>(R.id.edit_search) as EditText
        edit_search!!.setFocusable(false)

        this.list_side_stakeholder = this._activity.findViewById<View>(R.id.list_side_stakeholder) as ListView
        // 空の表示設定（検索で list がなにもない状態時）
        empty = this._activity.findViewById<View>(android.R.id.empty) as TextView

        // This uses the same id as edit_search, so the text watcher is attached to the same search
        // box.
        val edit_stakeholder_search = this._activity.findViewById<View>(R.id.edit_search) as EditText
        edit_stakeholder_search.addTextChangedListener(watchHandler)

    }

    //endregion

    //region METHOD
    fun setVariables() {

        // EditText フォーカス変更時のイベント処理
        edit_search!!.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, b: Boolean) {
                // フォーカスが外れたらキーボード非表示
                if (!b) {
                    // Hides the soft keyboard once the search box loses focus; gaining focus does
                    // nothing here.
                    val imm = _activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            }
        })


        //端末幅より広がらないようにする
        val deviceDisplayWidth = DisplayManager.getDisplayWidthDip(_activity.getWindowManager(), _activity.getApplicationContext())
        // Panel width is the display width minus 55 dip, converted to pixels; a 360 dip wide
        // display gives 305 dip before the conversion.
        val layoutWidth = ConvertManager.convertDipToPixel(_activity.getApplicationContext(), deviceDisplayWidth - 55)

        val layout_side_stakeholder = this._activity.findViewById<LinearLayout>(R.id.layout_side_stakeholder)
        // Replaces the panel's layout params with RelativeLayout params of that fixed width and a
        // content-wrapped height.
        layout_side_stakeholder.setLayoutParams(RelativeLayout.LayoutParams(layoutWidth, RelativeLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * ステークホルダー一覧表示
     */
    fun showStakeholderSelectList() {

        // Toggles the right drawer, then makes the search box focusable and requests focus for it,
        // so the user can type straight away.
        this._slidingMenu.toggleRightDrawer()
        // フォーカス設定
        edit_search!!.setFocusable(true)
        edit_search!!.setFocusableInTouchMode(true)
        edit_search!!.requestFocus()

        // ステークホルダーリスト
        this.setStakeholderSelectList()

        // ステークホルダーマスタ情報を再取得（別スレッドで処理させる）
        srvInsertSqliteStakeholder()

        // SIP is reopened only when the device supports SIP and call permission is already
        // granted; otherwise nothing is requested here.
        if (SipPhoneCallManager.isSipSupported(_activity)) {
            if (PermissionManager.checkCallPermission(_activity)) {
                SipPhoneCallManager.reOpenSip(_activity)
            }
        }

    }

    /**
     * ステークホルダーをサーバーから取得してSQLite に保存する
     */
    private fun srvInsertSqliteStakeholder() {
        //region 非同期インスタンス
        // 非同期インスタンス
        val handler = Handler(Looper.getMainLooper())
        // The worker opens its own Ras_db rather than sharing listDb, and closes it in finally
        // whether the sync succeeds or throws.
        val iManager = InitialManager()
        val insertSqliteStakeholder = Thread(Runnable {

            // SQLite インスタンス
            val ras_db = Ras_db(_activity)

            // The employee master is refreshed first and the profile preferences second, both with
            // the LoginInfo credentials; an exception in the first skips the second and is only
            // logged.
            try {
                // 従業員マスタ取得
                iManager.insertSqliteFromSrvEmpMaster(ras_db, LoginInfo.RgId, LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword)
                // プロファイル情報の再取得
                iManager.updatePreferencesEmpInfo(_activity, ras_db, LoginInfo.RgId)

            } catch (ex: Exception) {
                Log.e(ctlName, "Runnable##### " + "エクセプション発生（ステークホルダー一覧取得）" + " ##### e=" + ex)

            } finally {
                // DB クローズ
                ras_db.close()
            }

            // This is posted after the try/finally, so the list reloads on the main thread even
            // when the server sync failed, showing whatever SQLite already holds.
            handler.post { setStakeholderSelectList() }
        })
        insertSqliteStakeholder.start()
        //endregion
    }

    /**
     * ステークホルダー一覧を表示する
     */
    fun setStakeholderSelectList() {

        // The parameters bind, in order: the user's RgId for the recommendData subquery, the RgId
        // again to exclude the user's own row, a comID pattern of %% that matches any non-null
        // comID, and the search text wrapped in % for name and kana. Typing ta gives %ta%, which
        // matches any name containing ta; empty text gives %%.
        val params = arrayOf(LoginInfo.RgId, LoginInfo.RgId, "%%", "%$_inputText%", "%$_inputText%")


        // RAS SQLite
        //region 変数定義
        val ras_db = Ras_db(_activity)
        // Rows come from empMaster left-joined to the user's undeleted recommendData, so people
        // without a recommendation get a null recommendCount, which SQLite sorts after all counts
        // under DESC. Every row gets the same constant string as _id, the column
        // SimpleCursorAdapter requires.
        var sReverse: Cursor? = null
        var rdb: SQLiteDatabase? = null
        //endregion

        try {
            // DB接続
            rdb = ras_db.getReadableDatabase()
            // DB からデータ取得
            sReverse = rdb.rawQuery(" SELECT                                             'rgId'             AS _id        \t\t       ,em.rgId           AS targetId                ,em.comID          AS targetComId             ,em.comName        AS comName                 ,em.empName        AS targetName              ,em.profileImage   AS imageName               ,em.empNameKana    AS nameKana                ,rd.recommendCount AS recommendCount          ,em.accessTime     AS accessTime              ,em.sipId          AS sipId                   ,em.isSameCom      AS isSameCom           FROM empMaster AS em                          LEFT JOIN (SELECT targetId, recommendCount                 FROM recommendData                           WHERE rgId = ?                                  AND deleted = '0'                         ) AS rd ON rd.targetId = em.rgId    WHERE em.deleted = '0'                          AND em.rgId != ?                  AND em.comID LIKE ?               AND (                                   targetName LIKE ?            OR   nameKana   LIKE ?               )                          ORDER BY recommendCount DESC      ; ", params)

            //双方 SIP ID がある場合、無料着信ボタンを押せるようにする
            isSipSupport = SipPhoneCallManager.isSipSupported(_activity)


            //アダプタに読み込む
            val adapter = SideStakeholderListAdapter(_activity, R.layout.side_stakeholder_list_item, sReverse, arrayOf(), intArrayOf())

            // The adapter is given empty from and to arrays because getView binds every field
            // itself.
            list_side_stakeholder!!.setAdapter(adapter)

            // 前回のカーソルとDBを閉じる
            listCursor?.close()
            // The old cursor and database are closed only after the list holds the new adapter, so
            // the list never points at a closed cursor; the new pair then stays open for
            // scrolling.
            listDb?.close()
            listCursor = sReverse
            listDb = ras_db

            // Shows the empty view when the query returned no rows and hides it otherwise.
            empty!!.visibility = if (list_side_stakeholder!!.count != 0) View.GONE else View.VISIBLE

        } catch (e: Exception) {
            // On failure the new cursor and both database handles are closed, while the previous
            // cursor, database and adapter stay in place.
            Logger.e(ctlName, "loadTargetStakeholder e=" + e)

            if (sReverse != null) {
                sReverse.close()
            }
            if (rdb != null) {
                rdb.close()
            }
            ras_db.close()
        }

    }

    /**
     * リスト　タッチ時イベント
     */
    override fun onItemClick(adapterView: AdapterView<*>?, view: View, integer: Int, aLong: Long) {
        val id = view.id
        when (id) {
        }
    }

    //endregion

    //region METHOD

    /**
     * チャット ペア生成 イベント
     */
    protected fun startChatMemberPair(partnerRgId: String?) {
        //非同期処理
        val handler = Handler(Looper.getMainLooper())
        // Runs the server round trip off the main thread; the main-looper handler is used only to
        // close the drawer afterwards.
        val insertPair = Thread(Runnable {
            val http = HttpConnect()
            val csv = CsvManager()


            try {
                // Two statements go in one request: the procedure call built with createCsvCustom
                // and the group-id lookup built with createCsv. Each takes the user's RgId and the
                // partner's RgId, and each ends in a newline.
                val chatGroupId_sql = csv.createCsvCustom(" EXECUTE [dbo].[insert_chatGroup_Two] @1, @2 ",
                        LoginInfo.RgId!!, partnerRgId!!)

                //チャットグループ番号取得
                val pairId_sql = " SELECT [dbo].[Chat_GetNewChatGroupId_Two](@1, @2) "
                var postData = chatGroupId_sql + "\n" + csv.createCsv(pairId_sql, LoginInfo.RgId!!, partnerRgId!!) + "\n"
                val `in` = http.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, postData)
                val checkResult = http.checkSqlResult(`in`)

                // Any result other than OK shows the network error toast and returns from the
                // Runnable, which also skips closing the drawer.
                if (checkResult != HttpConnect.SrvSqlReturn.OK) {
                    //通信エラー
                    toastErrInternet.show()
                    return@Runnable
                }

                val charValues = http.httpResultSplit(`in`!!)
                //チャットグループ番号確認
                if (charValues.size < 1) {
                    toastErrInternet.show()
                    return@Runnable
                }
                // The first column of the first result row is taken as the chat group id.
                val chatGroupId = charValues[0]!![0]!!

                //チャットライト画面生成
                iChat!!.putExtra("ExtraKeyType", CtlMain.RgFunction.SIDE_STAKEHOLDER_LIST.getText())
                // The extras carry the drawer's function text as the type and a one-element array
                // holding the group id; the function's id becomes the request code.
                iChat!!.putExtra("ExtraKeyParams", arrayOf(chatGroupId))

                _activity.startActivityForResult(iChat, CtlMain.RgFunction.SIDE_STAKEHOLDER_LIST.getId())

            } catch (ex: Exception) {
                Log.e(ctlName, "Runnable##### " + "エクセプション発生 startChatMemberPair()" + " ##### e=" + ex)
            }

            // This is reached after a successful launch or a caught exception, so the drawer
            // closes in both cases but stays open after an error return.
            handler.post {
                // スライドメニューを閉じる
                _slidingMenu.closeRightSide()
            }
        })
        insertPair.start()
    }

    //region インナークラス
    inner class SideStakeholderListAdapter(
            private val mContext: Context,
            layout: Int,
            private val mCursor: Cursor?,
            from: Array<String>?,
            to: IntArray?
    ) : SimpleCursorAdapter(mContext, layout, mCursor, from, to, 0) {

        private val inflater: LayoutInflater

        init {
            this.inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        /**
         * Inflates a fresh row for every position without reusing convertView, and fills it only
         * when the cursor has rows.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {


            val view = inflater.inflate(R.layout.side_stakeholder_list_item, null)
            // The shared cursor is moved to the requested position before every column read, and
            // columns are read by their alias names from the query.
            if (mCursor!!.count > 0) {

                //moveToPositionのやり方
                mCursor.moveToPosition(position)

                //画像を読みだす position,row,detail

                val comId = mCursor.getString(mCursor.getColumnIndex("targetComId")).trim { it <= ' ' }

                val imageName = mCursor.getString(mCursor.getColumnIndex("imageName"))
                // The image URL joins ProfileImagePath, the company id and the image name with
                // slashes; the company id has leading and trailing whitespace and control
                // characters trimmed first.
                val imageURLString = HttpConnect.ProfileImagePath + "/$comId/$imageName"

                val img_side_stakeholder_profile = view.findViewById<ImageView>(R.id.img_side_stakeholder_profile)
                // A null or empty image name, or any exception from the image load call, falls
                // back to the img_man01 drawable.
                if (imageName == null  || imageName.length <= 0) {
                    img_side_stakeholder_profile.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.img_man01, null))
                } else {
                    try {
                        // The URL is stored as the view's tag before ImageManager.imageTasks
                        // receives the same view and URL.
                        img_side_stakeholder_profile.setTag(imageURLString)
                        ImageManager().imageTasks(img_side_stakeholder_profile, imageURLString)
                    } catch (ex: Exception) {
                        img_side_stakeholder_profile.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.img_man01, null))
                    }

                }

                //画像以外を読みだす
                val txt_side_stakeholder_com_name = view.findViewById<TextView>(R.id.txt_side_stakeholder_com_name)
                txt_side_stakeholder_com_name.setText(mCursor.getString(mCursor.getColumnIndex("comName")))

                val txt_side_stakeholder_emp_name = view.findViewById<TextView>(R.id.txt_side_stakeholder_emp_name)
                txt_side_stakeholder_emp_name.setText(mCursor.getString(mCursor.getColumnIndex("targetName")))

                //ボタン系の制御
                val img_chat_start = view.findViewById<View>(R.id.img_chat_start) as ImageView
                val img_call_start = view.findViewById<View>(R.id.img_call_start) as ImageView

                // The user's own row hides the button area with INVISIBLE, which keeps its space
                // in the row.
                if (mCursor.getString(mCursor.getColumnIndex("targetId")) == LoginInfo.RgId) {
                    //ログインユーザーなので、ボタン不要
                    val layout_side_stakeholder_button = view.findViewById<View>(R.id.layout_side_stakeholder_button)
                    layout_side_stakeholder_button.visibility = View.INVISIBLE
                } else {

                    val layout_side_stakeholder_button = view.findViewById<View>(R.id.layout_side_stakeholder_button)
                    layout_side_stakeholder_button.visibility = View.VISIBLE

                    //targetRgId
                    val targetRegId = mCursor.getString(mCursor.getColumnIndex("targetId"))

                    // The chat button reads the partner RgId back from its tag at click time, not
                    // from a captured variable.
                    img_chat_start.tag = targetRegId
                    img_chat_start.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            val targetRegId = view.tag.toString()
                            startChatMemberPair(targetRegId)
                        }
                    })


                    // An accessTime of "0" dims the chat icon to alpha 80 out of 255, while its
                    // click handler stays attached.
                    if (mCursor.getString(mCursor.getColumnIndex("accessTime")) == "0") {
                        //透明度を変更
                        img_chat_start.imageAlpha = 80

                    }


                    //フリーコールボタン
                    val sipIdString = mCursor.getString(mCursor.getColumnIndex("sipId"))
                    // isSipSupport was captured when the list was last reloaded, not when this row
                    // is drawn.
                    if (isSipSupport) {
                        //SIP 利用可能な場合
                        img_call_start.visibility = View.VISIBLE
                        // An empty SIP id dims the call button and attaches no listener, so
                        // tapping it does nothing.
                        if (sipIdString == "") {

                            //フリーコール不可
                            img_call_start.imageAlpha = 80
                        } else {
                            //　sip通信可能な場合

                            //相手のSIP番号をtagに入れておく
                            img_call_start.setTag(R.id.tagId1, sipIdString)
                            // These two tags carry the peer SIP id and RgId to freeCallEvent.
                            img_call_start.setTag(R.id.tagId2, targetRegId)

                            img_call_start.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View) {
                                    freeCallEvent(view)
                                }
                            })


                        }
                    } else {
                        //sipが利用できない場合はいったん非表示にする
                        img_call_start.visibility = View.GONE
                    }

                }

            }



            return view

        }

    }

    //endregion

    companion object {
        //region 定数
        private val CTLNAME = "SideStakeholderListAdapter"
        //endregion
    }

    //endregion

    /**
     *
     *無料着信ボタンイベント
     */

    //region 無料着信ボタンイベント
    internal fun freeCallEvent(v: View) {


        // SIP support and call permission are checked again at tap time rather than taken from
        // when the row was built.
        if (SipPhoneCallManager.isSipSupported(_activity) && PermissionManager.checkCallPermission(_activity)) {
            //フリーコールボタン

            //相手のSIP番号をtagから取り出す
            val peerSipId = v.getTag(R.id.tagId1).toString()
            val peerRgId = v.getTag(R.id.tagId2).toString()

            // The peer ids are written to the private loginInfo preferences in two separate edits
            // before SipPhoneCallManager.startCall is invoked.
            val pref = _activity.getSharedPreferences("loginInfo", Activity.MODE_PRIVATE)
            pref.edit().putString("peerSipId", peerSipId).apply()
            pref.edit().putString("peerRgId", peerRgId).apply()


            SipPhoneCallManager.startCall(_activity)

        } else {
            // When the check fails, PermissionManager.checkPermission is called only on API 23 and
            // later; older versions get no response here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                PermissionManager.checkPermission(_activity, 2)
            }
        }
    }
    //endregion
}
