/*
 * Runs the chat screen for one group. It takes the group from the launching intent or from the
 * push preference, shows the posts stored locally, and keeps that local copy in step with the
 * server. Server work always runs on a background Thread and returns to the main thread through
 * _handler, which reads the local table again with showViewData. The first load replaces the
 * group's stored posts with the newest page. Socket emits, the refresh timer, posting and
 * scrolling to the top only merge the rows they fetch. _isScrollKeep and _addedCount are shared by
 * these paths and decide where the list lands after each redraw.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import java.io.IOException
import java.util.Date

import jp.bravavo.rgroup.android.googleplay.model.MdlChatWrite
import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.FileManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.ListViewAddReadingManager
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.NoticeManager
import jp.bravavo.rgroup.android.googleplay.share.PreferencesManager
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

/**
 * チャット　会話画面
 *
 * 呼び出し元：チャットグループ一覧 (CHAT_GROUP)、社員ドロワー (SIDE_STAKEHOLDER_LIST)、プッシュ (PUSH)。
 * ExtraKeyParams は [chatGroupId]、PUSH のときはプリファレンス chatGroupIdPush のグループを開く。
 * 表示中のグループはプリファレンス lastChatGroupId に保存する（FCMService が同じグループのプッシュを出さない）。
 *
 * ・投稿を表示（自分／他人、名前、時刻、既読数）し、開いている間は既読にする
 * ・投稿（テキスト、画像）、他のメンバーへ "chat" プッシュ、clientemit
 * ・上へスクロールで過去の投稿を追加読込（30件ずつ）
 * ・serveremit と10秒毎に再取得
 * ・ヘッダーからメンバー画面 (CtlChatMemberList) を開き、戻り値 1(自分を削除)で閉じ、2(新しいグループ)で開き直す
 */
class CtlChatWrite : CtlChatBase(), ControllerInterface, AbsListView.OnScrollListener,
        ListViewAddReadingManager.ListViewAddReadingManagerCallbacks {

    /**
     * Built once in setIntent and reused for every header tap, so new extras overwrite the ones
     * put there before.
     */
    private var iChatMemberList: Intent? = null

    /**
     * Kept so that reopening a new group from the member screen can pass on the same caller type,
     * with PUSH turned into CHAT_GROUP.
     */
    private var _viewType: String? = null  // 呼び出し元の機能

    /**
     * The views are bound in findViews, and the !! uses across the class rely on findViews having
     * run in onCreate before any click, scroll or handler callback.
     */
    private var list: ListView? = null
    private var txt_chat_group_name: TextView? = null
    private var txt_chat_member_count: TextView? = null
    private var edit_write: EditText? = null
    private var txt_send: TextView? = null
    private var imb_select_image: ImageButton? = null

    // 過去の投稿の追加読込（画面上端で30件ずつ）
    private val _listViewAddReadingManager = ListViewAddReadingManager(ListViewAddReadingManager.LISTVIEW_READING_COUNT_CHAT)
    /**
     * Written by getSrvInsertSqliteAdditionalReading on the loading thread; the next showViewData
     * reads it and resets it to 0.
     */
    private var _addedCount = 0  // 追加読込で増えた件数（表示位置の復元用）
    /**
     * Set to true before a paging read and by onServerEmit(true); a full reload and a successful
     * post set it back to false.
     */
    private var _isScrollKeep = false  // 再表示でスクロール位置を保つか（false なら最新へ）

    /**
     * Handler on the main looper; every worker Thread posts its view updates through it instead of
     * touching views itself.
     */
    private val _handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chat_write)

        // CTLNAME and _activity are set before setIntent, which builds its Intents from _activity.
        CTLNAME = CTLNAME_CHAT_WRITE
        _activity = this

        // The order matters: setVariables fills _chatGroupId, which the emptiness check below and
        // every later query need.
        setIntent()
        findViews()
        setVariables()

        // 開くグループがない（プッシュの情報が消えている）場合は閉じる
        if (_chatGroupId.isNullOrEmpty()) {
            finish()
            return
        }

        // The list is drawn first from what is already stored locally, then getSrvInsertSqlite
        // refreshes it from the server in the background.
        setChatGroupInfo(txt_chat_group_name!!, txt_chat_member_count!!)
        showViewData()
        getSrvInsertSqlite()
    }

    override fun onResume() {
        super.onResume()
        // 表示中のグループ（FCMService はこのグループのプッシュを通知しない）
        getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit().putString("lastChatGroupId", _chatGroupId).commit()
        // The socket and the refresh timer run only while the screen is in the foreground; onPause
        // stops both.
        connectSocketIO()
        startRefreshTimer()
    }

    override fun onPause() {
        super.onPause()
        disconnectSocketIO()
        stopRefreshTimer()
    }

    override fun setIntent() {
        // miChat is the Intent used later to reopen this screen for a new group.
        miChat = Intent(_activity, CtlChatWrite::class.java)
        iChatMemberList = Intent(_activity, CtlChatMemberList::class.java)
    }

    override fun findViews() {
        // The close button and the back key both go through backToCaller, so the caller always
        // gets RESULT_OK and the group id.
        findViewById<View>(R.id.img_close).setOnClickListener { backToCaller() }

        // ヘッダー（グループ名・人数）：メンバー画面へ
        txt_chat_group_name = findViewById(R.id.txt_chat_group_name)
        txt_chat_member_count = findViewById(R.id.txt_chat_member_count)
        findViewById<View>(R.id.layout_chat_group).setOnClickListener {
            iChatMemberList!!.putExtra("ExtraKeyType", CtlMain.RgFunction.CHAT_MEMBER.text)
            // Sent as a one-element array, the same shape setVariables reads from ExtraKeyParams.
            iChatMemberList!!.putExtra("ExtraKeyParams", arrayOf(_chatGroupId))
            // The request code CHAT_MEMBER.id is what onActivityResult matches to handle the
            // member screen's return codes.
            startActivityForResult(iChatMemberList, CtlMain.RgFunction.CHAT_MEMBER.id)
        }

        list = findViewById(android.R.id.list)
        // The callbacks are set before the header progress bar and the scroll listener, so the
        // first scroll to the top can already call back into this class.
        _listViewAddReadingManager.setCallbacks(this)
        _listViewAddReadingManager.setListViewHeaderProgressbar(this, list!!)
        list!!.setOnScrollListener(this)

        edit_write = findViewById(R.id.edit_write)
        txt_send = findViewById(R.id.txt_send)
        txt_send!!.setOnClickListener { sendWrite() }

        imb_select_image = findViewById(R.id.imb_select_image)
        imb_select_image!!.setOnClickListener {
            // 画像選択またはカメラ撮影を開始（結果は onActivityResult の 0/1）
            ImageManager().selectPictureAndCamera(_activity!!, true, -1)
        }
    }

    override fun setVariables() {
        // ExtraKeyType decides where the group id comes from. PUSH reads chatGroupIdPush. Any
        // other type takes the first element of ExtraKeyParams, which must be present or the !!
        // throws.
        _viewType = intent.getStringExtra("ExtraKeyType")
        val pref = getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
        if (_viewType == CtlMain.RgFunction.PUSH.text) {
            // プッシュ通知からはプリファレンスのグループ
            _chatGroupId = pref.getString("chatGroupIdPush", "")
        } else {
            _chatGroupId = intent.getStringArrayExtra("ExtraKeyParams")!![0]
        }

        // このグループのプッシュ通知を消す
        if (!_chatGroupId.isNullOrEmpty() && _chatGroupId == pref.getString("chatGroupIdPush", "")) {
            NoticeManager.cancelNotification(this, NoticeManager.NoticeIdChat)
            PreferencesManager.ClearPreference(applicationContext, "chatGroupIdPush")
        }
    }

    override fun contentsFromView() {
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is handled here so it always goes through backToCaller instead of the default
        // finish, which returns no result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToCaller()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * 呼び出し元へ戻る（一覧は既読・最終投稿が変わるので再表示させる）
     */
    private fun backToCaller() {
        val intent = Intent()
        // ResultKey carries the group id so the caller knows which group changed.
        intent.putExtra("ResultKey", _chatGroupId)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    //------------------------------------------------------------------------------------------
    // 表示
    //------------------------------------------------------------------------------------------

    /**
     * ローカルの chatWrite から表示する（古い順、最新が下）
     */
    override fun showViewData() {
        // The database helper is opened for each redraw and closed both on the early return and
        // after the adapter is set.
        ras_db = Ras_db(this)
        try {
            // If the query throws, cursor keeps whatever value it already had, which may be null.
            cursor = ras_db!!.readableDatabase.rawQuery(MdlChatWrite.getChatWrite, arrayOf(_chatGroupId))
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生（チャット投稿取得） ##### e=$e")
        }
        if (cursor == null) {
            ras_db!!.close()
            return
        }

        // A new adapter is created on every call, so the whole list is rebuilt and the position
        // has to be restored below.
        list!!.adapter = ChatWriteAdapter(this, R.layout.chat_write_item, cursor!!)
        ras_db!!.close()

        // 表示位置：追加読込なら読み込む前に見ていた投稿、スクロール維持なら前の位置、それ以外は最新
        when {
            _addedCount > 0 -> {
                // Example: if item 0 was at the top 12 px down and 30 older posts were inserted,
                // the selection moves to item 30 at 12 px, so the same post stays on screen.
                list!!.setSelectionFromTop(_listViewAddReadingManager._prePositionItem + _addedCount, _listViewAddReadingManager._prePositionY)
                _addedCount = 0
            }
            // Used after onServerEmit(true), which captured the position with getListViewPosition
            // just before this redraw.
            _isScrollKeep -> _listViewAddReadingManager.setListViewPrePosition(list!!)
            else -> list!!.setSelection(list!!.count - 1)
        }
    }

    /**
     * Builds each row by hand from the cursor; the empty from and to arrays mean
     * SimpleCursorAdapter binds nothing itself.
     */
    private inner class ChatWriteAdapter(context: Context, layout: Int, c: Cursor) :
            SimpleCursorAdapter(context, layout, c, arrayOf<String>(), intArrayOf(), 0) {

        private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * The cursor is kept separately so getView can move it to each position.
         */
        private val sCursor: Cursor = c

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled, so every branch below sets visibility, text and listeners again
            // to clear what the previous post left behind.
            val v = convertView ?: inflater.inflate(R.layout.chat_write_item, null)
            // With an empty cursor the bare inflated row is returned.
            if (sCursor.count == 0) return v
            sCursor.moveToPosition(position)

            val rgId = sCursor.getString(sCursor.getColumnIndexOrThrow("rgId"))
            val comId = sCursor.getString(sCursor.getColumnIndexOrThrow("comId")) ?: ""
            // A post counts as mine when its rgId equals LoginInfo.RgId; this decides alignment,
            // colours, the name, the photo and the read count.
            val isMine = rgId == LoginInfo.RgId

            val layout_item = v.findViewById<LinearLayout>(R.id.layout_chat_write_item)
            val img_profile = v.findViewById<ImageView>(R.id.img_profile)
            val txt_emp_name = v.findViewById<TextView>(R.id.txt_emp_name)
            val txt_write = v.findViewById<TextView>(R.id.txt_write)
            val img_write_image = v.findViewById<ImageView>(R.id.img_write_image)
            val txt_write_date = v.findViewById<TextView>(R.id.txt_write_date)
            val txt_seen_count = v.findViewById<TextView>(R.id.txt_seen_count)

            // 自分は右寄せ（名前・写真なし、既読数あり）、他人は左寄せ
            layout_item.gravity = if (isMine) android.view.Gravity.END else android.view.Gravity.START
            img_profile.visibility = if (isMine) View.GONE else View.VISIBLE
            txt_emp_name.visibility = if (isMine) View.GONE else View.VISIBLE
            txt_write.setBackgroundResource(if (isMine) R.drawable.frame_blue else R.drawable.frame_stroke)
            txt_write.setTextColor(ResourcesCompat.getColor(resources, if (isMine) R.color.white else R.color.text_general, null))

            if (!isMine) {
                txt_emp_name.text = sCursor.getString(sCursor.getColumnIndexOrThrow("empName"))
                val profileImage = sCursor.getString(sCursor.getColumnIndexOrThrow("profileImage"))
                if (profileImage.isNullOrEmpty()) {
                    img_profile.setImageResource(R.drawable.img_man01)
                } else {
                    // The photo URL is ProfileImagePath/comId/profileImage, with comId trimmed.
                    val url = HttpConnect.ProfileImagePath + "/" + comId.trim() + "/" + profileImage
                    try {
                        img_profile.tag = url
                        ImageManager().imageTasks(img_profile, url)
                    } catch (e: Exception) {
                        img_profile.setImageResource(R.drawable.img_man01)
                    }
                }
            }

            // 本文（改行は<br>で保存されている）
            val write = sCursor.getString(sCursor.getColumnIndexOrThrow("write")) ?: ""
            // Stored text uses BR_TAG for line breaks, which are turned back into newlines; an
            // image-only post has empty text, and its bubble is hidden.
            txt_write.text = write.replace(BR_TAG, "\n")
            txt_write.visibility = if (write.isEmpty()) View.GONE else View.VISIBLE

            // 画像
            val imageName = sCursor.getString(sCursor.getColumnIndexOrThrow("imageName"))
            if (imageName.isNullOrBlank()) {
                img_write_image.visibility = View.GONE
                img_write_image.setOnClickListener(null)
            } else {
                img_write_image.visibility = View.VISIBLE
                // The image name is URL-encoded before it goes into the path, unlike the profile
                // image name.
                val url = HttpConnect.ChatImagePath + "/" + comId.trim() + "/" + FileManager.convertFileNameURLEncode(imageName)
                // The old drawable is cleared only when the row last showed a different URL, so a
                // reused row does not show another post's image, and redrawing the same post keeps
                // its image.
                if (img_write_image.tag != url) img_write_image.setImageDrawable(null)
                try {
                    img_write_image.tag = url
                    ImageManager().imageTasks(img_write_image, url)
                } catch (e: Exception) {
                    img_write_image.visibility = View.GONE
                }
                // A tap opens the full-size view with the same URL; FLAG_ACTIVITY_NO_HISTORY keeps
                // that screen off the back stack.
                img_write_image.setOnClickListener {
                    val intentEnlargeImage = Intent(applicationContext, CtlEnlargeImageView::class.java)
                    intentEnlargeImage.putExtra("imageUrl", url)
                    intentEnlargeImage.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    startActivity(intentEnlargeImage)
                }
            }

            // 時刻（今日なら時刻、それ以外は日時）
            val registDate = sCursor.getString(sCursor.getColumnIndexOrThrow("registDate"))
            // A post from today shows only its time, and an older one shows date and time; "today"
            // is decided by comparing the two dates formatted for the device's locale.
            txt_write_date.text = if (registDate.isNullOrEmpty()) "" else {
                val date = TimeManager().stringToCalendar(registDate).time
                if (TimeManager.getDateCountryFormat(applicationContext, date) == TimeManager.getDateCountryFormat(applicationContext, Date()))
                    TimeManager.getTimeCountryFormat(applicationContext, date)
                else
                    TimeManager.getDateTimeCountryFormat(applicationContext, date)
            }

            // 既読数（自分の投稿のみ、書いた本人を除く）
            val seenCount = seenCount(sCursor.getString(sCursor.getColumnIndexOrThrow("rgIdsSeen")), rgId)
            // Shown only on my own posts that have at least one reader besides me.
            if (isMine && seenCount > 0) {
                txt_seen_count.text = getString(R.string.s_chat_seen).replace("{0}", seenCount.toString())
                txt_seen_count.visibility = View.VISIBLE
            } else {
                txt_seen_count.visibility = View.GONE
            }
            return v
        }
    }

    /** rgIdsSeen（カンマ区切りのrgId）のうち書いた本人以外の数 */
    private fun seenCount(rgIdsSeen: String?, writerRgId: String?): Int {
        if (rgIdsSeen.isNullOrEmpty()) return 0
        return rgIdsSeen.split(",").map { it.trim() }.filter { it.isNotEmpty() && it != writerRgId }.distinct().size
    }

    //------------------------------------------------------------------------------------------
    // サーバー
    //------------------------------------------------------------------------------------------

    /**
     * 既読にして最新の30件を取得し、ローカルの当該グループを入れ替える
     */
    override fun getSrvInsertSqlite() {
        // The network calls run off the main thread, and the UI step is posted even if they throw,
        // so the list is still redrawn from local data.
        Thread {
            try {
                srvChatWrite(true)
                srvChatGroup()
            } catch (e: Exception) {
                Log.e(CTLNAME, "##### エクセプション発生（サーバからチャット投稿取得） ##### e=$e")
            }
            _handler.post {
                try {
                    // readRecordCount set by srvChatWrite(true) decides whether older posts can be
                    // loaded; if that call failed, the previous count is used.
                    _listViewAddReadingManager.setListViewAddReadingPossible(_listViewAddReadingManager.readRecordCount, list!!)
                    setChatGroupInfo(txt_chat_group_name!!, txt_chat_member_count!!)
                    // A full load always jumps to the newest post.
                    _isScrollKeep = false
                    showViewData()
                } catch (e: Exception) {
                    Logger.e(CTLNAME, "handler.post ##### エクセプション発生(SQLiteからデータを取得してListViewにバインド) ##### e=$e")
                }
            }
        }.start()
    }

    /**
     * 既読更新と最新投稿の取得を1回の要求で行いローカルに保存する。
     * isReplace が true ならグループの投稿を全て入れ替え、false なら取得した投稿だけを更新する。
     */
    private fun srvChatWrite(isReplace: Boolean) {
        val httpConnect = HttpConnect()
        val csvManager = CsvManager()
        // Both statements go in one http2datas request, with the read update listed before the
        // fetch. The fetch gets an empty key here, while getSrvInsertSqliteAdditionalReading
        // passes a registDate to page back.
        val sql = csvManager.createCsvCustom(MdlChatWrite.srvUpdateRgIdsSeen, LoginInfo.RgId!!, _chatGroupId!!) + "\n" +
                csvManager.createCsv(MdlChatWrite.srvGetChatWrite, LoginInfo.RgId!!, _chatGroupId!!, "") + "\n"
        val result = httpConnect.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sql)
        // On a failed request nothing local changes, and the paging key and count keep their old
        // values.
        if (httpConnect.checkSqlResult(result) != HttpConnect.SrvSqlReturn.OK) {
            Logger.e(CTLNAME, "##### サーバデータ取得エラー ##### $result")
            return
        }
        val rows = httpConnect.httpResultSplit(result!!)
        if (isReplace) {
            // 追加読込のキー（最も古い投稿の登録日時）
            _listViewAddReadingManager.addReadingkeyRegistDate = if (rows.isNotEmpty()) rows[rows.size - 1][10] else null
            _listViewAddReadingManager.readRecordCount = rows.size
            // deleteInsert clears the group's stored posts before inserting, so older pages loaded
            // earlier are dropped.
            SQLiteManager().deleteInsert(Ras_db(_activity), result, MdlChatWrite.deleteAllChatWriteGroup, MdlChatWrite.insertChatWriteGroup, arrayOf(_chatGroupId!!))
        } else {
            // Older pages already stored stay in place, since only the fetched posts are
            // rewritten.
            SQLiteManager().allDeleteInsert(Ras_db(_activity), result, MdlChatWrite.deleteChatWriteGroup, MdlChatWrite.insertChatWriteGroup)
        }
    }

    /**
     * 過去の投稿を30件取得してローカルに追加する（ListViewAddReadingManager から別スレッドで呼ばれる）
     */
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        // A null key means there is nothing to page back from, so 0 is returned.
        val key = _listViewAddReadingManager.addReadingkeyRegistDate ?: return 0
        var count = 0
        try {
            val httpConnect = HttpConnect()
            val result = httpConnect.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                    MdlChatWrite.srvGetChatWrite, arrayOf(LoginInfo.RgId, _chatGroupId, key))
            if (httpConnect.checkSqlResult(result) == HttpConnect.SrvSqlReturn.OK) {
                val rows = httpConnect.httpResultSplit(result!!)
                if (rows.isNotEmpty()) {
                    // The key moves to the last row of this page, so the next call continues
                    // further back.
                    _listViewAddReadingManager.addReadingkeyRegistDate = rows[rows.size - 1][10]
                }
                // An empty page gives 0.
                count = rows.size
                SQLiteManager().allDeleteInsert(Ras_db(_activity), result, MdlChatWrite.deleteChatWriteGroup, MdlChatWrite.insertChatWriteGroup)
            } else {
                // On failure the network toast is shown and the count stays 0.
                toastErrInternet!!.show()
            }
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### エクセプション発生（過去のチャット投稿取得） ##### e=$e")
        }
        // Read by showViewData on the main thread to shift the selection by the number of inserted
        // rows.
        _addedCount = count
        return count
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // 上端（ヘッダー）が見えたら過去の投稿を読む。読込中は重ねて読まない
        if (firstVisibleItem == 0 && visibleItemCount > 0 && totalItemCount > visibleItemCount
                && _listViewAddReadingManager.isAddReadingPossible) {
            // Cleared at once, so a burst of scroll events at the top starts only one read.
            _listViewAddReadingManager.isAddReadingPossible = false
            // If the read adds nothing, _addedCount stays 0, and this flag makes the redraw keep
            // the position instead of jumping to the newest post.
            _isScrollKeep = true
            _listViewAddReadingManager.additionalReading(list!!)
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
    }

    /**
     * serveremit（他のメンバーの操作）と10秒毎の再取得。
     * isScrollKeep が true なら表示位置を保ち、false なら最新の投稿を表示する。
     */
    override fun onServerEmit(isScrollKeep: Boolean) {
        Thread {
            try {
                // Only the fetched posts are merged, so older pages already loaded stay in the
                // list.
                srvChatWrite(false)
                srvChatGroup()
            } catch (e: Exception) {
                Log.e(CTLNAME, "##### エクセプション発生 onServerEmit() ##### e=$e")
            }
            _handler.post {
                try {
                    // The screen may have closed while the thread ran; then nothing is drawn.
                    if (isFinishing) return@post
                    // The position is captured before the adapter is replaced, so showViewData can
                    // restore it.
                    if (isScrollKeep) _listViewAddReadingManager.getListViewPosition(list!!)
                    _isScrollKeep = isScrollKeep
                    setChatGroupInfo(txt_chat_group_name!!, txt_chat_member_count!!)
                    showViewData()
                } catch (e: Exception) {
                    Logger.e(CTLNAME, "handler.post ##### エクセプション発生 onServerEmit() ##### e=$e")
                }
            }
        }.start()
    }

    //------------------------------------------------------------------------------------------
    // 投稿
    //------------------------------------------------------------------------------------------

    /**
     * 「書き込み」：空のメッセージは送らない
     */
    private fun sendWrite() {
        val text = edit_write!!.text.toString()
        // Whitespace-only text is not sent; otherwise the untrimmed text is what goes out.
        if (text.trim().isEmpty()) {
            return
        }
        // 改行は<br>にして1行で送る
        val write = text.replace("\r\n", "\n").replace("\n", BR_TAG)
        postWrite(write, null, text.replace("\r\n", " ").replace("\n", " "))
    }

    /**
     * 投稿（画像があればアップロードしてから）→ 最新を取得 → clientemit → 他のメンバーへプッシュ
     */
    private fun postWrite(write: String, imagePath: String?, pushText: String) {
        // toastErr is created here on the main thread because the worker thread shows it later.
        toastErr = Toast.makeText(this, getString(R.string.s5119), Toast.LENGTH_LONG)

        // The send button stays disabled until the worker posts back, so a second tap cannot send
        // the post twice.
        txt_send!!.isEnabled = false
        val loading = CtlLoading(this)
        loading.show()
        // The group name is read before the thread starts and goes into the insert.
        val groupName = chatGroupName()
        Thread {
            var isSuccess = false
            try {
                val httpConnect = HttpConnect()
                val csvManager = CsvManager()

                // 画像：縮小保存 → アップロード
                var imageName = ""
                var imageSize = ""
                var imageType = ""
                if (imagePath != null) {
                    // A reduced copy of the image is saved first. An empty path or a null upload
                    // name throws, which skips the insert and shows toastErr.
                    val path = ImageManager.reduceSizeSave(applicationContext, imagePath)
                    if (path.isEmpty()) throw IOException("reduceSizeSave failed: $imagePath")
                    imageName = httpConnect.httpUploadFile(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, path, "chat")
                            ?: throw IOException("upload failed: $path")
                    // The size and MIME type are read from the reduced copy, which is then removed
                    // from the device.
                    val properties = ImageManager.getImageInfo(path)
                    imageSize = properties["length"] ?: ""
                    imageType = properties["mimetype"] ?: ""
                    ImageManager.removeFile(applicationContext, path)
                }

                // 投稿と最新の取得
                val sql = csvManager.createCsvCustom(MdlChatWrite.srvInsertChatWrite, _chatGroupId!!, LoginInfo.RgId!!, groupName, write, imageName, imageSize, imageType) + "\n" +
                        csvManager.createCsv(MdlChatWrite.srvGetChatWrite, LoginInfo.RgId!!, _chatGroupId!!, "") + "\n"
                val result = httpConnect.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sql)
                // A null result is treated as no connection; any other failure shows toastErr.
                if (result == null) {
                    toastErrInternet!!.show()
                } else if (httpConnect.checkSqlResult(result) == HttpConnect.SrvSqlReturn.OK) {
                    SQLiteManager().allDeleteInsert(Ras_db(_activity), result, MdlChatWrite.deleteChatWriteGroup, MdlChatWrite.insertChatWriteGroup)
                    srvChatGroup()
                    isSuccess = true

                    // 他のメンバーへ知らせる
                    sendEvent("clientemit")
                    pushToMembers(httpConnect, pushText)
                } else {
                    toastErr!!.show()
                    Log.e(CTLNAME, "#### postWrite() サーバ側でエラー発生 ##### result=$result")
                }
            } catch (e: Exception) {
                Logger.e(CTLNAME, "#### postWrite() エラー発生 ##### e=$e")
                toastErr!!.show()
            } finally {
                // finally closes the loading view on every path, including failures.
                loading.close()
            }
            _handler.post {
                txt_send!!.isEnabled = true
                if (isSuccess) {
                    // The input is cleared only after a text post; image posts send empty text, so
                    // a draft in the box is kept.
                    if (imagePath == null) edit_write!!.setText("")
                    setChatGroupInfo(txt_chat_group_name!!, txt_chat_member_count!!)
                    _isScrollKeep = false
                    showViewData()
                }
            }
        }.start()
    }

    /**
     * グループの自分以外のメンバーへ "chat" プッシュ（keys は "送信者rgId,chatGroupId"）
     */
    private fun pushToMembers(httpConnect: HttpConnect, text: String) {
        try {
            // Column 1 is rgId and column 8 is deleted, following the select list given here.
            val result = httpConnect.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                    " SELECT      chatGroupId      ,rgId             ,empName          ,profileImage     ,comID            ,comName          ,registDate       ,updateDate       ,deleted        FROM [dbo].[Chat_GetChatMember](@1) ",
                    arrayOf(_chatGroupId))
            if (httpConnect.checkSqlResult(result) != HttpConnect.SrvSqlReturn.OK) return
            val message = LoginInfo.EmpName + " : " + text
            val keys = LoginInfo.RgId + "," + _chatGroupId
            // Each member gets at most one push with the text "EmpName : text". Example: rows for
            // me, u2, u3 with deleted "1", and u2 again give one push, to u2.
            httpConnect.httpResultSplit(result!!)
                    .filter { it[1] != LoginInfo.RgId && it[8] != "1" }
                    .map { it[1] }
                    .distinct()
                    .forEach { httpConnect.http2Push(it, message, "chat", keys) }
        } catch (e: Exception) {
            // A push failure is only logged; the post itself is already saved.
            Logger.e(CTLNAME, "pushToMembers() e=$e")
        }
    }

    //------------------------------------------------------------------------------------------
    // 戻り
    //------------------------------------------------------------------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Results from the member screen, which findViews starts with CHAT_MEMBER.id.
            CtlMain.RgFunction.CHAT_MEMBER.id -> {
                when (resultCode) {
                    // 自分をメンバーから外した：閉じる
                    MEMBERLIST_RETURN_DEL_MYSELF -> {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    // 新しいグループになった：そのグループで開き直す
                    MEMBERLIST_RETURN_NEW_GROUP -> {
                        // Without ResultKey this screen simply stays open.
                        val newKey = data?.getStringArrayExtra("ResultKey") ?: return
                        // A screen opened from a push reopens as CHAT_GROUP: setVariables has
                        // already cleared chatGroupIdPush, so reading it again would give no
                        // group.
                        miChat!!.putExtra("ExtraKeyType", if (_viewType == CtlMain.RgFunction.PUSH.text) CtlMain.RgFunction.CHAT_GROUP.text else _viewType)
                        // The ResultKey array is passed on as it is, and setVariables takes its
                        // first element.
                        miChat!!.putExtra("ExtraKeyParams", newKey)
                        setResult(Activity.RESULT_OK)
                        // The new screen starts before this one finishes, and the caller gets
                        // RESULT_OK without a ResultKey.
                        startActivity(miChat)
                        finish()
                    }
                    // 名前・メンバーの変更を反映
                    else -> {
                        setChatGroupInfo(txt_chat_group_name!!, txt_chat_member_count!!)
                        // Any other result code refreshes the header and reloads while keeping the
                        // scroll position.
                        onServerEmit(true)
                    }
                }
            }
            // カメラ
            0 -> {
                if (resultCode != RESULT_OK) return
                // From API 29 the path comes from getCameraImagePath. Earlier versions decode the
                // file at cameraImagePath and save it again before posting.
                if (Build.VERSION.SDK_INT >= 29) {
                    val imgPath = ImageManager.getCameraImagePath(applicationContext)
                    if (imgPath.isEmpty()) return
                    // Image posts go out with empty text and an empty push preview.
                    postWrite("", imgPath, "")
                } else {
                    try {
                        val bmp = BitmapFactory.decodeFile(ImageManager.cameraImagePath)
                        ImageManager.saveFileCamera(applicationContext, bmp, ImageManager.cameraImageName!!)
                        postWrite("", ImageManager.cameraImagePath!!, "")
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
            // フォトライブラリ
            1 -> {
                if (resultCode != RESULT_OK || data == null) return
                try {
                    // The picked image is turned into a file path; an empty path means nothing is
                    // posted.
                    val imgPath = ImageManager.getSelectedFilePath(applicationContext, data)
                    if (imgPath.isEmpty()) return
                    postWrite("", imgPath, "")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
