/*
 * Keeps a local SQLite copy of the user's mail and binds it to a list, one tab at a time. Tab
 * buttons, the search box and swipe refresh set _sendRecivedKind, _sendRecivedKind2 and
 * _searchWord and then call getSrvInsertSqlite. That method fetches up to 10 rows on a worker
 * thread, replaces the matching local rows, and posts showViewData back to the main thread.
 * Scrolling loads later pages through _listViewAddReadingManager, keyed by the registDate of the
 * last row fetched. Rows checked in _checkList, indexed by cursor position, feed MoveMail, which
 * changes the mails on the server and re-fetches the list in the same request.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ListViewAddReadingManager
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

/**
 * Acts as its own scroll listener, refresh listener and paging callback target, so paging,
 * pull-to-refresh and tab switches all end in the same cycle: fetch from the server, write to
 * SQLite, then rebind from SQLite.
 */
class CtlMailList : CtlFragmentBase(), AbsListView.OnScrollListener, ControllerInterface
    , ListViewAddReadingManager.ListViewAddReadingManagerCallbacks, SwipeRefreshLayout.OnRefreshListener
{
    // The button of the current tab gets R.drawable.rg_button_rounded and the other three get the
    // translucent background, both in setVariables and in each tab click handler.
    private lateinit var imb_received_mail: ImageButton
    private lateinit var imb_send_mail: ImageButton
    private lateinit var imb_trash_box: ImageButton
    private lateinit var imb_draft_mail: ImageButton
    // Its tag switches between "add" (open mail creation) and "del" (delete or move the checked
    // mails); changeToDeleteButton sets the tag and the icon together, and the click handler reads
    // the tag.
    private lateinit var btn_mail_create: FloatingActionButton
    // Shown only while rows are checked in the trash tab; its click sends the checked mails to
    // MoveMail with mode "return".
    private lateinit var btn_mail_return: FloatingActionButton
    private lateinit var search_view_mail: SearchView
    // Its spinner is stopped on the main thread at the end of every getSrvInsertSqlite run.
    lateinit var swipe_refresh_mail: SwipeRefreshLayout

    // One flag per row of the current cursor, indexed by cursor position. showMailList creates a
    // fresh array on every rebind, so an index is valid only until the next rebind.
    lateinit var _checkList: BooleanArray
    // Both Intents are created once in setIntent; the click handlers overwrite their extras before
    // each start.
    private var iMailDetails: Intent? = null
    var iMailCreate: Intent? = null

    // Kind code of the current tab, one of the MailType strings; it is sent to the server and also
    // filters the local mail table.
    var _sendRecivedKind = MailType.Receive.string
    // Second kind code, fetched and shown together with the first. Only the trash tab sets it (to
    // TrashSend); every other tab resets it to an empty string.
    var _sendRecivedKind2 = ""
    val position = 0
    // Search text, at most 100 characters, sent as the fifth server argument; the tab handlers
    // leave it unchanged, so a search stays in effect across tab switches.
    var _searchWord = ""

    // Only inflates the layout and keeps it in _rootView; the views are looked up later in
    // findViews through _activity.
    override fun onCreateView(
        inflater: LayoutInflater
        , container: ViewGroup?
        , savedInstanceState: Bundle?
    ): View?
    {
        // attachToRoot is false because the fragment's host adds the returned view to the
        // container itself.
        _rootView = inflater.inflate(
            R.layout.mail_list // リソースID指定
            , container // ViewGroup
            , false // attachToRoot(通常false)
        )

        return _rootView
    }

    // The call order matters. setIntent fills the Intents the click handlers use, and findViews
    // binds the buttons that setVariables and showViewData style. showViewData then shows whatever
    // the local cache already holds until getSrvInsertSqlite replaces it with server data.
    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)

        CTLNAME = "CtlMailList"
        setIntent()
        findViews()
        setVariables()
        showViewData()
        /** 基本EmptyViewを表示しない、データがないときだけEmptyViewを表示する。 */
        listView.emptyView.visibility = View.GONE
        // Runs asynchronously; the cached rows stay on screen until the worker thread posts
        // showViewData.
        getSrvInsertSqlite()
    }// onActivityCreated

    // Prepares the success toast that MoveMail shows and highlights the button for
    // _sendRecivedKind. A kind that matches none of the four branches, such as TrashSend, changes
    // no background.
    override fun setVariables()
    {
        // トーストメッセージの設定
        toast = Toast.makeText(_activity, getString(R.string.s5037), Toast.LENGTH_LONG)

        if (_sendRecivedKind == MailType.Receive.string) {
            imb_received_mail.setBackgroundResource(R.drawable.rg_button_rounded)
            imb_send_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
            imb_trash_box.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
            imb_draft_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
        } else if (_sendRecivedKind == MailType.Send.string) {
            imb_received_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
            imb_send_mail.setBackgroundResource(R.drawable.rg_button_rounded)
            imb_trash_box.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
            imb_draft_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
        } else if (_sendRecivedKind == MailType.TrashReceive.string) {
            imb_received_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
            imb_send_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
            imb_trash_box.setBackgroundResource(R.drawable.rg_button_rounded)
            imb_draft_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
        } else if (_sendRecivedKind == MailType.Draft.string) {
            imb_received_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
            imb_send_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
            imb_trash_box.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
            imb_draft_mail.setBackgroundResource(R.drawable.rg_button_rounded)
        }
    }// setVariables

    // Loads the first page of the current tab from the server on a new thread, rewrites the local
    // rows of the tab's kinds, then rebinds on the main thread. Quick tab switches can leave
    // several of these threads running at once. Each thread compares the kind it captured with the
    // current one, so only the thread of the visible tab updates paging state and rebinds.
    override fun getSrvInsertSqlite()
    {
        // Handler on the main looper, so the view updates posted below run on the UI thread and
        // not on the worker thread.
        val handler_ = Handler(Looper.getMainLooper())

        // Copied before the thread starts, so the thread works on the tab that was active at the
        // call even if a tab click changes the fields meanwhile.
        val sendRecivedKind = _sendRecivedKind
        val sendRecivedKind2 = _sendRecivedKind2

        // --------------------------------------
        // サーバからMailDbに取得する
        // --------------------------------------
        Thread(
            Runnable {
                val sqLiteManager = SQLiteManager()
                val httpConnect = HttpConnect()

                // A failure anywhere in the fetch or the write is only logged; the posted block
                // below still runs and stops the refresh spinner.
                try {
                    // HTTPからデータ取得する
                    val arg = sqLiteManager.makeArgumentArray(
                        kotlin.arrayOfNulls<String>(5)
                        , LoginInfo.RgId
                        , sendRecivedKind
                        , sendRecivedKind2
                        , ""
                        , _searchWord
                       )

                    // The arguments map to @1..@5 as rgId, the two kinds, an empty paging key for
                    // the first page, and the search word. The column order of this SELECT is
                    // relied on: index 20 is registDate, read below as the paging key, and the 23
                    // columns line up with the 23 placeholders of the INSERT.
                    val rtn = httpConnect.http2data(
                        LoginInfo.ComId
                        , LoginInfo.ClientId
                        , LoginInfo.SyncPassword
                        , "SELECT TOP 10                        " +
                        "rgId                          " +
                        ",mailID                       " +
                        ",mailSkewerID                 " +
                        ",sendRecivedKind              " +
                        ",rgIdFrom                     " +
                        ",comIdFrom                    " +
                        ",empNameFrom                  " +
                        ",profileImageFrom             " +
                        ",rgIdTo                       " +
                        ",empNameTo                    " +
                        ",title                        " +
                        ",useTitle                     " +
                        ",contents                     " +
                        ",unread                       " +
                        ",sendDate                     " +
                        ",intervalTime                 " +
                        ",attachedFileId               " +
                        ",imageAttachCount             " +
                        ",readCount                    " +
                        ",attachedFileDeleted          " +
                        ",registDate                   " +
                        ",updateDate                   " +
                        ",deleted                " +
                        "FROM [dbo].[Mail_GetMailList](@1, @2, @3, @4, @5)  " +
                        "ORDER BY sortColumn ; "
                        , arg
                    )

                    // DBの取得結果チェック
                    if (httpConnect.checkSqlResult(rtn) === HttpConnect.SrvSqlReturn.OK) {

                        // Paging state belongs to the visible tab, so it is updated only if the
                        // tab is unchanged since the call. A stale thread still refreshes its own
                        // kinds in SQLite below.
                        if (sendRecivedKind == _sendRecivedKind) {
                            // Each row is indexed by SELECT column. For example, with 10 rows
                            // returned, results[9][20] is the registDate of the last row, which
                            // getSrvInsertSqliteAdditionalReading later sends as its fourth
                            // argument.
                            val results = httpConnect.httpResultSplit(rtn!!)
                            // With no rows the stored key keeps its old value, while the record
                            // count below becomes 0.
                            if (results.size > 0) {
                                val mailList = results[results.size - 1]!!
                                // 最後の行のregistDateを記憶する
                                _listViewAddReadingManager.setAddReadingkeyRegistDate(mailList[20])
                            }

                            // 取得したレコード数を記憶
                            _listViewAddReadingManager.setReadRecordCount(results.size)
                        }

                        // データベースオブジェクトを取得
                        val ras_db = Ras_db(_activity)
                        // カラムとインサートのSQL文を配列に設定する
                        sqLiteManager.deleteInsert(
                            ras_db, rtn
                            , "DELETE FROM mail " +
                            " WHERE sendRecivedKind = ? " +
                            "    OR sendRecivedKind = ? ;"
                            , "INSERT INTO mail " +
                            "   (_id                      " +
                            ",rgId                     " +
                            ",mailID                   " +
                            ",mailSkewerID             " +
                            ",sendRecivedKind          " +
                            ",rgIdFrom                 " +
                            ",comIdFrom                " +
                            ",empNameFrom              " +
                            ",profileImageFrom         " +
                            ",rgIdTo                   " +
                            ",empNameTo                " +
                            ",title                    " +
                            ",useTitle                 " +
                            ",contents                 " +
                            ",unread                   " +
                            ",sendDate                 " +
                            ",intervalTime             " +
                            ",attachedFileID           " +
                            ",imageAttachCount         " +
                            ",readCount                " +
                            ",attachedFileDeleted      " +
                            ",registDate               " +
                            ",updateDate               " +
                            ",deleted                  " +
                            ")        " +
                            "VALUES     " +
                            "(null        " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?       " +
                            ");        "
                            , arrayOf(sendRecivedKind, sendRecivedKind2)
                        )

                        // Before this close, deleteInsert has removed every local row whose
                        // sendRecivedKind equals either captured kind and inserted the fetched
                        // rows; in trash that is kinds "3" and "4". showViewData opens its own
                        // Ras_db on the main thread.
                        ras_db.close()
                    } else {
                        // On an error result the local rows and the paging state stay as they
                        // were; the list is still rebound below.
                        toastErrInternet!!.show()
                    }
                } catch (e: Exception) {
                    Log.e(
                        this@CtlMailList.CTLNAME
                        , "Runnable##### DBのエクセプション発生（サーバからメール一覧取得） ##### e=$e"
                    )
                }

                // メインスレッドで画面を更新する
                handler_.post(
                    Runnable {
                        // Runs after success, after an error result and after a caught exception
                        // alike, so a spinner started by a swipe is stopped in each case.
                        try {
                            // リフレッシュ中なら終了
                            if (swipe_refresh_mail.isRefreshing) {
                                // アニメーション終了
                                swipe_refresh_mail.isRefreshing = false
                            }

                            // If the tab changed meanwhile, nothing is rebound here; the fetch
                            // started by that tab click does its own rebind.
                            if (sendRecivedKind == _sendRecivedKind) {
                                // 「すでに読み込んでいるレコード」を使ってスクロールで追加読み込みするなら、初期化
                                _listViewAddReadingManager.setListViewAddReadingPossible(
                                    this@CtlMailList._listViewAddReadingManager.getReadRecordCount()
                                    , listView)
                                // Clears the saved list position before showMailList calls
                                // setListViewPrePosition; reloadMail saves the position instead.
                                _listViewAddReadingManager.clearListViewPosition()
                                showViewData()
                            }
                        } catch (e: Exception) {
                            Log.e(
                                this@CtlMailList.CTLNAME
                                , "handler.post ##### エクセプション発生(SQLiteからデータを取得してListViewにバインド)  ##### e=$e"
                            )
                        }

                    }
                )
            }
        ).start()

    }// getSrvInsertSqlite

    // Loads the next page for the current tab and merges it into SQLite. It returns the number of
    // rows the server sent, at most 10 because of TOP 10. It returns 0 when no paging key is
    // stored yet or the server check fails. It runs on the calling thread and does not rebind the
    // list itself. Unlike the first load it uses allDeleteInsert keyed on rgId and mailID, so rows
    // from earlier pages stay in the local table.
    override fun getSrvInsertSqliteAdditionalReading(): Int
    {
        // SQLiteオブジェクトの取得
        val sqLiteManager = SQLiteManager()

        // registDateを取得できていなければ、初期読み込みから動いていないので処理をしない。
        if (this._listViewAddReadingManager.getAddReadingkeyRegistDate() == null) {
            return 0
        }

        var countRecord = 0
        try {
            // These are the same five arguments as the first load, except the fourth: it is the
            // registDate of the last row fetched so far, not an empty string.
            val arg = sqLiteManager.makeArgumentArray(
                arrayOfNulls<String>(5)
                , LoginInfo.RgId
                , this._sendRecivedKind
                , this._sendRecivedKind2
                , this._listViewAddReadingManager.getAddReadingkeyRegistDate()
                , this._searchWord
               )

            val httpConnect = HttpConnect()
            // HTTPからデータ取得する
            val rtn = httpConnect.http2data(
                LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword
                ,
                "SELECT TOP 10                        " +
                    "rgId                          " +
                    ",mailID                       " +
                    ",mailSkewerID                 " +
                    ",sendRecivedKind              " +
                    ",rgIdFrom                     " +
                    ",comIdFrom                    " +
                    ",empNameFrom                  " +
                    ",profileImageFrom             " +
                    ",rgIdTo                       " +
                    ",empNameTo                    " +
                    ",title                        " +
                    ",useTitle                     " +
                    ",contents                     " +
                    ",unread                       " +
                    ",sendDate                     " +
                    ",intervalTime                 " +
                    ",attachedFileId               " +
                    ",imageAttachCount             " +
                    ",readCount                    " +
                    ",attachedFileDeleted          " +
                    ",registDate                   " +
                    ",updateDate                   " +
                    ",deleted                " +
                    "FROM [dbo].[Mail_GetMailList](@1, @2, @3, @4, @5)  " +
                    "ORDER BY sortColumn ; "
                , arg
               )
            // DBの取得結果チェック
            if (httpConnect.checkSqlResult(rtn) !== HttpConnect.SrvSqlReturn.OK) {
                // DBの取得結果エラー
                return 0
            }

            // httpの返り値を行ごとに分割する
            val results = httpConnect.httpResultSplit(rtn!!)
            // Moves the key forward to the last row of this page; a page of 4 rows, for example,
            // stores results[3][20]. An empty page keeps the old key.
            if (results.size > 0) {
                val mailList = results[results.size - 1]!!
                // 最後の行のregistDateを記憶する
                _listViewAddReadingManager.setAddReadingkeyRegistDate(mailList[20])
            }

            // Both statements below have 23 placeholders, matching the 23 fetched columns. The
            // DELETE matches a mail on rgId and mailID. Its 21 "? IS NOT NULL" terms only take up
            // the remaining values, and they make the DELETE match nothing when any of those
            // values is null. This count is what the method returns, also when the local write
            // throws.
            countRecord = results.size

            // データベースオブジェクトを取得
            val ras_db = Ras_db(_activity)

            // --------------------------------------
            // カラムとインサートのSQL文を配列に設定する
            // --------------------------------------
            sqLiteManager.allDeleteInsert(
                ras_db, rtn
                , "DELETE FROM mail " +
                "        " +
                "WHERE rgId         = ? " +
                "   AND mailID       = ? " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL    " +
                "   AND ? IS NOT NULL     " +
                "; "
                , "INSERT INTO mail " +
                "   (_id                      " +
                ",rgId                     " +
                ",mailID                   " +
                ",mailSkewerID             " +
                ",sendRecivedKind          " +
                ",rgIdFrom                 " +
                ",comIdFrom                " +
                ",empNameFrom              " +
                ",profileImageFrom         " +
                ",rgIdTo                   " +
                ",empNameTo                " +
                ",title                    " +
                ",useTitle                 " +
                ",contents                 " +
                ",unread                   " +
                ",sendDate                 " +
                ",intervalTime             " +
                ",attachedFileID           " +
                ",imageAttachCount         " +
                ",readCount                " +
                ",attachedFileDeleted      " +
                ",registDate               " +
                ",updateDate               " +
                ",deleted                  " +
                ")        " +
                "VALUES     " +
                "(null        " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?       " +
                ");        "
            )

        } catch (e: Exception) {
            Log.e(
                this@CtlMailList.CTLNAME, "Runnable##### DBのエクセプション発生（サーバからメール一覧取得） ##### e=$e"
            )
        }

        return countRecord
    }


    // Looks up views through _activity, so it needs the activity's layout to contain this
    // fragment's view. It wires the tab buttons, the search box, the two action buttons, the
    // paging footer, swipe refresh and row clicks.
    override fun findViews()
    {
        imb_received_mail = _activity!!.findViewById(R.id.imb_received_mail)
        imb_received_mail.setOnClickListener(object : View.OnClickListener
        {
            /**
             * 受信 押下 処理
             *
             * @param v
             */
            override fun onClick(v: View)
            {
                // Each tab handler sets both kind fields, repaints the four buttons, hides the
                // return button and refetches. Checked rows are dropped because showMailList
                // rebuilds _checkList for the new cursor.
                _sendRecivedKind = MailType.Receive.string
                _sendRecivedKind2 = ""
                imb_received_mail.setBackgroundResource(R.drawable.rg_button_rounded)
                imb_send_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
                imb_trash_box.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
                imb_draft_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
                btn_mail_return.hide()

                getSrvInsertSqlite()
            }
        })

        imb_send_mail = _activity!!.findViewById(R.id.imb_send_mail)
        imb_send_mail.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                _sendRecivedKind = MailType.Send.string
                _sendRecivedKind2 = ""
                imb_received_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
                imb_send_mail.setBackgroundResource(R.drawable.rg_button_rounded)
                imb_trash_box.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
                imb_draft_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
                btn_mail_return.hide()

                getSrvInsertSqlite()
            }
        })

        imb_trash_box = _activity!!.findViewById(R.id.imb_trash_box)
        imb_trash_box.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                // ゴミ箱は受信・送信の両方を対象にする
                _sendRecivedKind = MailType.TrashReceive.string
                // The two codes "3" and "4" are used together by the server arguments, the local
                // DELETE and getMailList.
                _sendRecivedKind2 = MailType.TrashSend.string
                imb_received_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
                imb_send_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
                imb_trash_box.setBackgroundResource(R.drawable.rg_button_rounded)
                imb_draft_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
                btn_mail_return.hide()

                getSrvInsertSqlite()
            }
        })

        imb_draft_mail = _activity!!.findViewById(R.id.imb_draft_mail)
        imb_draft_mail.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                _sendRecivedKind = MailType.Draft.string
                _sendRecivedKind2 = ""
                imb_received_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
                imb_send_mail.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
                imb_trash_box.setBackgroundResource(R.drawable.rg_button_rounded_translucent)
                imb_draft_mail.setBackgroundResource(R.drawable.rg_button_rounded)
                btn_mail_return.hide()

                getSrvInsertSqlite()
            }
        })

        search_view_mail = _activity!!.findViewById<View>(R.id.search_view_mail) as SearchView
        search_view_mail.setQueryHint(getString(R.string.s5031))
        search_view_mail.setIconifiedByDefault(false)

        // The inner search_plate view of the SearchView gets a transparent background.
        val editText = search_view_mail.findViewById<View>(R.id.search_plate)
        editText.setBackgroundColor(
            ResourcesCompat.getColor(resources, R.color.transparent, null))

        search_view_mail.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View)
            {
                // Expands the search field when the view itself is tapped, not only its icon.
                search_view_mail.onActionViewExpanded()
            }
        })
        search_view_mail.setOnQueryTextListener(object : SearchView.OnQueryTextListener
        {

            // Returning false lets the SearchView perform its default submit action after the
            // fetch has been started.
            override fun onQueryTextSubmit(query: String): Boolean
            {
                var query = query
                // 検索ワード100字でcut
                if (query.length > 100) {
                    query = query.substring(0, 100)
                }
                // For example, a 130-character query is stored and sent as its first 100
                // characters.
                _searchWord = query
                getSrvInsertSqlite()
                return false
            }

            // Typing alone never searches; only a fully cleared box refetches, with an empty word,
            // which brings back the unfiltered first page.
            override fun onQueryTextChange(newText: String): Boolean
            {
                // 文字が消えたときは、元のリストを表示する
                if (newText.length == 0) {
                    _searchWord = newText
                    getSrvInsertSqlite()
                }
                return false
            }

        })

        btn_mail_create = _activity!!.findViewById<View>(R.id.btn_mail_create) as FloatingActionButton
        // Starts in add mode; showMailList resets it to add mode through
        // changeToDeleteButton(false) on every rebind.
        btn_mail_create.tag = "add"
        btn_mail_create.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View)
            {
                // ボタンのタグで追加か削除かを判断する
                if (view.tag == "add") {
                    // 追加の時
                    iMailCreate!!.putExtra("ExtraKeyType", "add")
                    // The request code is CtlMain.RgFunction.MAIL_LIST.id; onActivityResult in
                    // this class only rereads the local table.
                    _activity!!.startActivityForResult(iMailCreate, CtlMain.RgFunction.MAIL_LIST.id)
                } else {
                    // ここは削除
                    val sb = StringBuilder()

                    // Turns the checked positions into a comma-separated list of IDs from the _id
                    // column, which getMailList aliases from mailID. For example, _checkList
                    // [true, false, true] with IDs A, B, C gives "A,C".
                    val cntLen = _checkList.size
                    for (i in 0 until cntLen) {
                        if (_checkList[i]) {
                            // Positions in _checkList match cursor positions because showMailList
                            // builds both from the same cursor.
                            cursor!!.moveToPosition(i)
                            val mailID = cursor!!.getString(cursor!!.getColumnIndexOrThrow("_id"))


                            if (sb.isNotEmpty()) {
                                sb.append(",")
                            }
                            sb.append(mailID)
                        }
                    }
                    val mailIDs = sb.toString()
                    // Trash and draft ask for confirmation before calling MoveMail; the inbox and
                    // sent tabs call it right away with mode "remove".
                    if (_sendRecivedKind == MailType.TrashReceive.string) {
                        // ゴミ箱 完全に削除ダイアログ
                        val alert = AlertDialog.Builder(_activity)
                        alert.setTitle(getString(R.string.s5133))
                        alert.setPositiveButton(
                            getString(R.string.s5003),
                            object : DialogInterface.OnClickListener
                            {
                                override fun onClick(
                                    dialogInterface: DialogInterface, i: Int)
                                {
                                    // mailIDs was built before the dialog opened, so checks
                                    // changed while the dialog is open do not alter what is sent.
                                    MoveMail(mailIDs, "completelyRemove")
                                }
                            })
                        alert.setNegativeButton(getString(R.string.s5023),
                            object : DialogInterface.OnClickListener
                            {
                                override fun onClick(
                                    dialogInterface: DialogInterface, i: Int)
                                {
                                    // 何もしないだけ
                                }
                            })
                        alert.show()



                    } else if (_sendRecivedKind == MailType.Draft.string) {
                        // 下書き 完全に削除ダイアログ
                        val alert = AlertDialog.Builder(_activity)
                        alert.setTitle(getString(R.string.s5133))
                        alert.setPositiveButton(
                            getString(R.string.s5003),
                            object : DialogInterface.OnClickListener
                            {
                                override fun onClick(
                                    dialogInterface: DialogInterface, i: Int)
                                {
                                    // Mode "draft" makes MoveMail run delete_mail_draft instead of
                                    // delete_mail.
                                    MoveMail(mailIDs, "draft")
                                }
                            })
                        alert.setNegativeButton(getString(R.string.s5023),
                            object : DialogInterface.OnClickListener
                            {
                                override fun onClick(
                                    dialogInterface: DialogInterface, i: Int)
                                {
                                    // 何もしないだけ
                                }
                            })
                        alert.show()

                    } else {
                        // 受信・送信の場合
                        MoveMail(mailIDs, "remove")
                    }
                }
            }
        })
        // 戻す／選択を外す
        btn_mail_return = _activity!!.findViewById<View>(R.id.btn_mail_return) as FloatingActionButton
        btn_mail_return.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View)
            {
                // 選択されたメールを取り出して元に戻す
                val sb = StringBuilder()

                // Collects the checked IDs the same way as the delete branch and sends them with
                // mode "return", for which MoveMail sends an empty target kind.
                val cntLen = _checkList.size
                for (i in 0 until cntLen) {
                    if (_checkList[i]) {
                        cursor!!.moveToPosition(i)
                        val mailID = cursor!!.getString(cursor!!.getColumnIndexOrThrow("_id"))


                        if (sb.isNotEmpty()) {
                            sb.append(",")
                        }
                        sb.append(mailID)
                    }
                }
                val mailIDs = sb.toString()
                this@CtlMailList.MoveMail(mailIDs, "return")

            }
        })

        //----------------
        // リストビューの最下段に「追加読み込み」ボタン追加
        //----------------
        // リスナーの設定
        _listViewAddReadingManager.setCallbacks(this)
        // 「追加読み込み」ボタンの設定
        _listViewAddReadingManager.setListViewFooter(_activity!!, listView!!)


        // リフレッシュ
        swipe_refresh_mail = _activity!!.findViewById<View>(R.id.swipe_refresh_mail) as SwipeRefreshLayout
        swipe_refresh_mail.setColorSchemeColors(Color.GRAY)
        // A swipe ends in onRefresh, which calls getSrvInsertSqlite.
        swipe_refresh_mail.setOnRefreshListener(this)


        listView!!.isTextFilterEnabled = true

        // Scroll events go to onScroll, where the next page may be triggered.
        listView!!.setOnScrollListener(this)

        listView!!.setOnItemClickListener(object : AdapterView.OnItemClickListener
        {
            override fun onItemClick(
                parent: AdapterView<*>?, view: View, i: Int, l: Long)
            {
                // The id check limits opening to row views whose id is R.id.layout_mail_list_item.
                if (view.id == R.id.layout_mail_list_item) {
                    cursor!!.moveToPosition(i)
                    val mailID = cursor!!.getString(cursor!!.getColumnIndexOrThrow("_id"))

                    // The ID is passed as a one-element String array under "ExtraKeyParams".
                    val mailIdKey = arrayOf(mailID)
                    // Drafts reopen in the mail editor with type "draft"; rows in any other tab
                    // open the details screen with MAIL_LIST's text as type.
                    if (_sendRecivedKind == MailType.Draft.string) {
                        // 下書き
                        iMailCreate!!.putExtra("ExtraKeyType", "draft")
                        iMailCreate!!.putExtra("ExtraKeyParams", mailIdKey)
                        _activity!!.startActivityForResult(
                            iMailCreate, CtlMain.RgFunction.MAIL_LIST.id)

                    } else {

                        iMailDetails!!.putExtra(
                            "ExtraKeyType", CtlMain.RgFunction.MAIL_LIST.text)
                        iMailDetails!!.putExtra("ExtraKeyParams", mailIdKey)
                        _activity!!.startActivityForResult(
                            iMailDetails, CtlMain.RgFunction.MAIL_LIST.id)
                    }
                }
            }
        })
    }// findViews

    // Changes the server-side state of the mails in mailIDs, then fetches the first page of the
    // current tab in the same request and replaces the local rows as getSrvInsertSqlite does. mode
    // picks the procedure: "completelyRemove" calls delete_mail, "draft" calls delete_mail_draft,
    // and "remove" and "return" call update_mail_SendRecivedKind. A loading dialog is shown and is
    // closed in finally, also after an exception.
    fun MoveMail(mailIDs: String, mode: String)
    {

        // --------------------------------------
        // サーバ側でメールを移動・削除し、一覧を再取得する
        // --------------------------------------
        val mainLooper = Looper.getMainLooper()
        val handler = Handler(mainLooper)

        val context = this.context

        // データ処理中ダイアログ表示
        val dialogLoad = CtlLoading(context!!)
        // context!! throws if the fragment is no longer attached, before any thread starts.
        dialogLoad.show()

        Thread(
            Runnable {
                val sqLiteManager = SQLiteManager()
                val httpConnect = HttpConnect()
                val csvManager = CsvManager()

                // Exceptions are logged and the local table stays as it was; finally still closes
                // the dialog, and the rebind is still posted.
                try {
                    // HTTPからデータ取得する
                    val sb = StringBuilder()
                    // Placeholder value; every branch below replaces it.
                    var culArg: Array<String?> = arrayOf("", "", "")

                    if (mode == "completelyRemove") {
                        // 完全削除
                        sb.append("EXECUTE [dbo].[delete_mail] @1, @2 ")
                        culArg = sqLiteManager.makeArgumentArray(
                            kotlin.arrayOfNulls<String>(2)
                            , LoginInfo.RgId, mailIDs
                           )
                    } else if (mode == "draft") {
                        // 下書き
                        sb.append("EXECUTE [dbo].[delete_mail_draft] @1, @2 ")
                        culArg = sqLiteManager.makeArgumentArray(
                            kotlin.arrayOfNulls<String>(2)
                            , LoginInfo.RgId, mailIDs
                           )
                    } else {

                        // 現在の種別を送り、戻す場合は空文字を送る
                        var targetType = _sendRecivedKind

                        // For "remove" the current tab's kind is sent as the third argument, and
                        // for "return" an empty string is sent.
                        if (mode == "return") {
                            targetType = ""
                        }

                        sb.append("EXECUTE [dbo].[update_mail_SendRecivedKind] @1, @2, @3 ")
                        culArg = sqLiteManager.makeArgumentArray(
                            kotlin.arrayOfNulls<String>(3)
                            , LoginInfo.RgId, mailIDs, targetType
                           )
                    }

                    // Builds one request text: the EXECUTE statement with its CSV argument line,
                    // then the list SELECT with its own five arguments. The SELECT uses an empty
                    // paging key, so it asks for the first page of the current tab and search
                    // word.
                    sb.append(csvManager.arrayToCsv(culArg))
                        .append("\n\"")
                        .append(
                            "SELECT TOP 10                        " +
                            "rgId                          " +
                            ",mailID                       " +
                            ",mailSkewerID                 " +
                            ",sendRecivedKind              " +
                            ",rgIdFrom                     " +
                            ",comIdFrom                    " +
                            ",empNameFrom                  " +
                            ",profileImageFrom             " +
                            ",rgIdTo                       " +
                            ",empNameTo                    " +
                            ",title                        " +
                            ",useTitle                     " +
                            ",contents                     " +
                            ",unread                       " +
                            ",sendDate                     " +
                            ",intervalTime                 " +
                            ",attachedFileId               " +
                            ",imageAttachCount             " +
                            ",readCount                    " +
                            ",attachedFileDeleted          " +
                            ",registDate                   " +
                            ",updateDate                   " +
                            ",deleted                " +
                            "FROM [dbo].[Mail_GetMailList](@1, @2, @3, @4, @5)  " +
                            "ORDER BY sortColumn ; "

                           )
                        .append(
                            csvManager.arrayToCsv(
                                sqLiteManager.makeArgumentArray(
                                    kotlin.arrayOfNulls<String>(5)
                                    , LoginInfo.RgId
                                    , _sendRecivedKind
                                    , _sendRecivedKind2
                                    , ""
                                    , _searchWord
                                   )
                               )
                        )
                        .append("\n")

                    // http2datas takes this combined text, while http2data takes one statement and
                    // an argument array.
                    val rtn = httpConnect.http2datas(
                        LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword
                        , sb.toString())

                    // DBの取得結果チェック
                    if (httpConnect.checkSqlResult(rtn) === HttpConnect.SrvSqlReturn.OK) {
                        // Unlike getSrvInsertSqlite there is no tab check here; the paging state
                        // is always updated, using the fields as they are when the worker thread
                        // reads them.
                        val results = httpConnect.httpResultSplit(rtn!!)
                        if (results.size > 0) {
                            val mailList = results[results.size - 1]!!
                            // 最後の行のregistDateを記憶する
                            _listViewAddReadingManager.setAddReadingkeyRegistDate(mailList[20])
                        }

                        // 取得したレコード数を記憶
                        _listViewAddReadingManager.setReadRecordCount(results.size)

                        // データベースオブジェクトを取得
                        val ras_db = Ras_db(_activity)

                        // カラムとインサートのSQL文を配列に設定する
                        sqLiteManager.deleteInsert(
                            ras_db, rtn
                            , "DELETE FROM mail " +
                            " WHERE sendRecivedKind = ? " +
                            "    OR sendRecivedKind = ? ;"
                            , "INSERT INTO mail " +
                            "   (_id                      " +
                            ",rgId                     " +
                            ",mailID                   " +
                            ",mailSkewerID             " +
                            ",sendRecivedKind          " +
                            ",rgIdFrom                 " +
                            ",comIdFrom                " +
                            ",empNameFrom              " +
                            ",profileImageFrom         " +
                            ",rgIdTo                   " +
                            ",empNameTo                " +
                            ",title                    " +
                            ",useTitle                 " +
                            ",contents                 " +
                            ",unread                   " +
                            ",sendDate                 " +
                            ",intervalTime             " +
                            ",attachedFileID           " +
                            ",imageAttachCount         " +
                            ",readCount                " +
                            ",attachedFileDeleted      " +
                            ",registDate               " +
                            ",updateDate               " +
                            ",deleted                  " +
                            ")        " +
                            "VALUES     " +
                            "(null        " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?       " +
                            ");        "
                            , arrayOf(_sendRecivedKind, _sendRecivedKind2)
                        )

                        // Restoring with "return" shows no toast; the other three modes show the
                        // toast prepared in setVariables.
                        if (mode != "return") {
                            toast!!.show()
                        }
                    } else {
                        // On an error result neither the local table nor the paging state changes,
                        // but the list is still rebound below.
                        toastErrInternet!!.show()
                    }
                } catch (e: Exception) {
                    Log.e(
                        this@CtlMailList.CTLNAME
                        , "Runnable##### DBのエクセプション発生（サーバからメール一覧取得） ##### e=$e"
                    )
                } finally {
                    // ダイアログを閉じる
                    dialogLoad.close()
                }

                // メインスレッドで画面を更新する
                handler.post(
                    Runnable {
                        // Rebinds from SQLite even after an error, so showMailList clears the
                        // checked rows and puts the buttons back in add mode.
                        try {
                            // 「すでに読み込んでいるレコード」を使ってスクロールで追加読み込みするなら、初期化
                            _listViewAddReadingManager.setListViewAddReadingPossible(
                                this@CtlMailList._listViewAddReadingManager.getReadRecordCount()
                                , listView)
                            _listViewAddReadingManager.clearListViewPosition()
                            showViewData()
                        } catch (e: Exception) {
                            Log.e(
                                this@CtlMailList.CTLNAME
                                , "handler.post ##### エクセプション発生(SQLiteからデータを取得してListViewにバインド)  ##### e=$e"
                            )
                        }

                    }
                )
            }
        ).start()
    }// MoveMail

    // Binds the current cursor to a new adapter, then resets the selection: the create button
    // returns to add mode and _checkList becomes an all-false array sized to the cursor. It
    // expects cursor to be set already, as showViewData does.
    private fun showMailList()
    {
        // どっちのカラムからみるかによって、TOとに設定する値を変更
        val FROM: Array<String>
        // In the sent tab the name view shows the recipient (empNameTo); every other tab, trash
        // included, shows the sender (empNameFrom).
        if (_sendRecivedKind == MailType.Send.string) {
            FROM = FROMSEND
        } else {
            FROM = FROMRECIVED
        }

        // View Binderの用意
        val adapter = SimpleCursorAdapterMailList(
            _activity!!, R.layout.mail_list_item // リストに表示する行のリソースID(layout xml)
            , cursor // Cursor型
            , FROM // カラムの文字列型配列
            , TO // Viewの配列
        )

        listAdapter = adapter

        // Where the list scrolls to is left to _listViewAddReadingManager; callers clear or save
        // the position before calling showViewData.
        _listViewAddReadingManager.setListViewPrePosition(listView)

        //Viewに表示する情報がなければ、nulldata情報を表示する
        if(cursor != null){
            if((cursor as Cursor).getCount() == 0){
                listView.emptyView.visibility = View.VISIBLE
            }
        }

        // 初期化
        changeToDeleteButton(false)
        // チェック状態の配列を作る
        if (cursor != null) {
            // A new all-false array on every rebind, for example 7 unchecked flags for 7 rows, so
            // selections never survive a tab change, a refresh or a move.
            _checkList = BooleanArray((cursor as Cursor).getCount())
        }

    }// showMailList


    // SimpleCursorAdapter
    inner class SimpleCursorAdapterMailList(
        private val _context: Context
        , layout: Int, c: Cursor?
        , FROM: Array<String> // dataColumns
        , TO: IntArray // textViewIds
    ) : SimpleCursorAdapter(_context, layout, c, FROM, TO, 0)
    {

        private val _inflater: LayoutInflater =
            _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        /**
         * SimpleCursorAdapter first binds FROM into TO, then this method sets the title, colors,
         * attachment image, date and check image for each row. Inside this class cursor is the
         * adapter's own cursor, which super.getView has moved to position, so the getString
         * indexes follow getMailList's SELECT order.
         */
        override fun getView(
            position: Int, convertView: View?, parent: ViewGroup): View
        {
            val view = super.getView(position, convertView, parent)

            val emp_name = view.findViewById<View>(R.id.txt_emp_name) as TextView
            val title = view.findViewById<View>(R.id.txt_title) as TextView
            val upload = view.findViewById<View>(R.id.imv_attachment_file) as ImageView
            val send_date = view.findViewById<View>(R.id.txt_send_date) as TextView

            // Column 6 of getMailList's SELECT is title, so empNameS holds the mail title; 7 is
            // useTitle, 8 contents and 9 unread.
            val empNameS = cursor.getString(6)
            val useTitleS = cursor.getString(7)
            val contentsS = cursor.getString(8)
            val unreadS = cursor.getString(9)

            // HTML部分を「&lt;」→「<」とデコードする
            val rtnS =
                ConvertManager.htmlTagRemover(ConvertManager.htmlDecode(contentsS)!!).replace("\r\n", " ").replace("\n", " ")

            // The decoded body has its line breaks turned into spaces, so "a\r\nb" becomes "a b".
            // When useTitle is "1" the text is the value from column 6, a newline, then that body;
            // otherwise it is the body alone.
            if(useTitleS == "1"){
                title.text = """
                        $empNameS
                        $rtnS
                        """.trimIndent()
            }else {
                title.text = rtnS
            }

            // 受信済み表示か、未読のタイトルでフォントの色を変える
            if (_sendRecivedKind == MailType.Receive.string || _sendRecivedKind == MailType.TrashReceive.string) {
                // unread is "1" while the mail has not been read yet. Read rows are shown in pale
                // gray and normal weight, unread rows bold with a blue date.
                if (unreadS != "1") {
                    // Colors and the name weight are set in both branches because rows are
                    // recycled through convertView and would otherwise keep the previous row's
                    // look.
                    title.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                    emp_name.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                    title.setTextColor(ResourcesCompat.getColor(resources, R.color.text_pale_gray, null))
                    send_date.setTextColor(ResourcesCompat.getColor(resources, R.color.text_pale_gray, null))
                } else {
                    emp_name.setTypeface(Typeface.DEFAULT, Typeface.BOLD)

                    // title は標準色 emp_name は太字
                    title.setTextColor(ResourcesCompat.getColor(resources, R.color.text_general, null))
                    send_date.setTextColor(ResourcesCompat.getColor(resources, R.color.text_blue, null))
                }
            } else if (_sendRecivedKind == MailType.Draft.string) {
                // 下書き
                emp_name.text = getString(R.string.s5310)
                send_date.setTextColor(ResourcesCompat.getColor(resources, R.color.text_pale_gray, null))
            } else {
                emp_name.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                title.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                send_date.setTextColor(ResourcesCompat.getColor(resources, R.color.text_pale_gray, null))
            }

            // Column 12 is attachedFileId. A non-empty value shows the attachment image, with
            // alpha reset to 255 first because a recycled view may still carry 80.
            if (cursor.getString(12).isNotEmpty()) {
                upload.setVisibility(View.VISIBLE)
                upload.setImageAlpha(255)
                // Column 13 is attachedFileDeleted; a value of "1" dims the image to alpha 80 of
                // 255, and only in the sent tab.
                if (cursor.getString(13) == "1" && _sendRecivedKind == MailType.Send.string) {
                    // 送信済みの場合は、添付ファイルが消えたことを表現
                    upload.setImageAlpha(80)
                }
            } else {
                upload.setVisibility(View.GONE)
            }

            // Column 10 is sendDate, with dashes turned into slashes, and column 11 is
            // intervalTime. TimeManager.getDiffTimeString turns both into the shown text,
            // replacing what the adapter bound from sendDate.
            val field  = cursor.getString(10).replace("-", "/")
            val interval_ =  cursor.getString(11)


            send_date.text = TimeManager.getDiffTimeString(_activity!!, field, interval_, true)

            // チェック欄の表示設定
            val chkImg = view.findViewById<View>(R.id.img_check) as ImageView
            //--------------------------
            // 選択されている?
            //--------------------------
            if (_checkList[position]) {
                // ico_mail04 marks a checked row and ico_mail05 an unchecked one.
                chkImg.setImageResource(R.drawable.ico_mail04)
            } else {
                chkImg.setImageResource(R.drawable.ico_mail05)
            }

            //--------------------------
            // チェックボックスを押下した時の処理
            //--------------------------
            chkImg.setOnClickListener(object : View.OnClickListener
            {
                // position comes from this getView call, and the listener is set again on every
                // bind, so a recycled view always toggles the row it currently shows.
                override fun onClick(p0: View?)
                {
                    //--------------------------
                    // 色を変える、と、チェックリスト更新
                    //--------------------------
                    if (_checkList[position]) {
                        // 外す
                        _checkList[position] = false
                        (p0 as ImageView).setImageResource(R.drawable.ico_mail05)
                    } else {
                        // つける
                        _checkList[position] = true
                        (p0 as ImageView).setImageResource(R.drawable.ico_mail04)
                    }

                    // Delete mode stays on while any row is checked. For example, unchecking the
                    // only checked row leaves no true flag, so toolStatus stays false and the
                    // buttons return to add mode.
                    var toolStatus = false
                    for (i in _checkList.indices) {
                        if (_checkList[i]) {

                            toolStatus = true
                            break
                        }
                    }
                    //--------------------------
                    // ツールの変更
                    //--------------------------
                    changeToDeleteButton(toolStatus)
                }
            })
            return view
        }// getView
    }

    /**
     * ボタン表示
     */
    fun changeToDeleteButton(change: Boolean)
    {
        // true gives btn_mail_create tag "del" with an icon chosen by tab; false restores tag
        // "add" and the create icon and hides the return button. The create button's click handler
        // chooses its action by this tag.
        if (change) {

            // 表示中の種別によってボタンを変える
            if (_sendRecivedKind == MailType.TrashReceive.string) {
                // 追加ボタン → 消すボタン(完全削除確認あり)

                btn_mail_create.setTag("del")
                // Trash gets the clear icon tinted white and also the return button, so checked
                // mails there can be deleted or restored.
                btn_mail_create.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_clear_black_24dp,
                        null))
                val clrFltr =
                    ResourcesCompat.getColor(resources, R.color.white, null)
                btn_mail_create.setColorFilter(clrFltr)

                // 戻すボタン
                btn_mail_return.show()

            } else if (_sendRecivedKind == MailType.Draft.string) {
                // 追加ボタン → 消すボタン
                btn_mail_create.setTag("del")
                btn_mail_create.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_clear_black_24dp,
                        null))
                val clrFltr =
                    ResourcesCompat.getColor(resources, R.color.white, null)
                btn_mail_create.setColorFilter(clrFltr)

            } else {
                // 追加ボタン → ゴミ箱へ移動ボタン
                btn_mail_create.setTag("del")
                // Inbox and sent show ico_mail03, and the click then calls MoveMail with mode
                // "remove" without a dialog.
                btn_mail_create.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ico_mail03, null))

            }


        } else {
            // 消すボタン -> 追加ボタン
            btn_mail_create.setTag("add")
            btn_mail_create.setImageDrawable(
                ResourcesCompat.getDrawable(resources, R.drawable.ico_create, null))

            // 戻すボタン
            btn_mail_return.hide()

        }

    }// changeToDeleteButton


    override fun contentsFromView()
    {

    }// contentsFromView

    // Called on every scroll step. _listViewAddReadingManager decides from the visible range and
    // the total count whether the next page is due, and additionalReading handles the loading.
    override fun onScroll(
        view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int)
    {
        if (_listViewAddReadingManager.isAddlReadingPossible(
                firstVisibleItem, visibleItemCount, totalItemCount)
        ) {
            // 追加読み込み
            _listViewAddReadingManager.additionalReading(listView!!)
        }
    }// onScroll

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int)
    {

    }// onScrollStateChanged


    // Reads the current tab's rows from SQLite into cursor and rebinds through showMailList. It
    // makes no network call, which is why onActivityResult and the posted blocks use it after
    // local changes.
    override fun showViewData()
    {

        // データベースオブジェクトを取得
        ras_db = Ras_db(_activity)
        // データベースからデータを取得
        cursor = getMailList(ras_db!!,
            LoginInfo.RgId, _sendRecivedKind, _sendRecivedKind2)

        showMailList()
        ras_db!!.close()
    }// showViewData

    // Must run before any of findViews' click handlers fire, because they use both Intents with
    // !!.
    override fun setIntent()
    {
        // Intentオブジェクトの場所を取得
        iMailDetails = Intent(_activity, CtlMailDetails::class.java)
        // 作成
        iMailCreate = Intent(_activity, CtlMailCreate::class.java)

    }// setIntent


    // Rereads only the local table; no server fetch is started here.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {

        // データの再表示
        super.onActivityResult(requestCode, resultCode, data)
        showViewData()

    }// onActivityResult


    /**
     * データベースからデータを取得 mailList
     *
     * @param ras_db         DBオブジェクト
     * @param rgId
     * @param sendRecivedKind
     * @return
     */
    private fun getMailList(
        ras_db: Ras_db, rgId: String?, sendRecivedKind: String, sendRecivedKind2: String): Cursor?
    {
        // Returns a cursor over the local rows for rgId whose kind equals either argument and
        // whose deleted is '0', newest sendDate first, or null if the query throws. In trash the
        // kinds are "3" and "4"; in the other tabs the second is "", so only rows with an empty
        // kind would match it.
        var cursor: Cursor? = null
        val culArrays = arrayOf(rgId, sendRecivedKind, sendRecivedKind2)
        try {
            // mailID is aliased to _id because SimpleCursorAdapter needs an _id column; the column
            // order here fixes the indexes that getView reads.
            val sqLiteDatabase = ras_db.readableDatabase

            // 選択（SELECT）
            cursor = sqLiteDatabase.rawQuery(
                "SELECT                       " +
                "mailID as _id             " +
                ",mailSkewerID             " +
                ",sendRecivedKind          " +
                ",empNameFrom              " +
                ",rgIdTo                   " +
                ",empNameTo                " +
                ",title                    " +
                ",useTitle                 " +
                ",contents                 " +
                ",unread                   " +
                ",sendDate                 " +
                ",intervalTime             " +
                ",attachedFileId           " +
                ",attachedFileDeleted      " +
                ",rgIdFrom                 " +
                ",registDate             " +
                "FROM mail                 " +
                "WHERE rgId = ?              " +
                "AND (sendRecivedKind = ? OR sendRecivedKind = ?)    " +
                "AND deleted = '0'       " +
                "ORDER BY sendDate DESC    " +
                "; "
                , culArrays
            )

        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生（getMailList） ##### e=$e")
        }
        return cursor
    }// getMailList


    // Clears the saved position and rebinds from the local table without contacting the server.
    fun reloadList()
    {
        // 保存しているポジションをクリア
        _listViewAddReadingManager.clearListViewPosition()
        // 再表示
        showViewData()

    }// reloadList

    // Refetches one mail by ID through Mail_GetMail and replaces its local row with
    // allDeleteInsert, then rebinds on the main thread. getListViewPosition saves the scroll
    // position before showViewData rebuilds the adapter, whereas reloadList clears it.
    fun reloadMail(mailId: String)
    {
        val handler = Handler(Looper.getMainLooper())
        Thread(
            Runnable {
                try {
                    val sqLiteManager = SQLiteManager()
                    val httpConnect = HttpConnect()

                    // データ通信(http)
                    val argStr = arrayOf(LoginInfo.RgId, mailId)

                    // Selects the same 23 columns in the same order as the list query, so the
                    // shared DELETE and INSERT statements fit the returned row.
                    val rtn = httpConnect.http2data(
                        LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword
                        ,
                        "SELECT " +
                        "        " +
                        "rgId                         " +
                        ",mailID                       " +
                        ",mailSkewerID                 " +
                        ",sendRecivedKind              " +
                        ",rgIdFrom                     " +
                        ",comIdFrom                    " +
                        ",empNameFrom                  " +
                        ",profileImageFrom             " +
                        ",rgIdTo                       " +
                        ",empNameTo                    " +
                        ",title                        " +
                        ",useTitle                     " +
                        ",contents                     " +
                        ",unread                       " +
                        ",sendDate                     " +
                        ",intervalTime                 " +
                        ",attachedFileId               " +
                        ",imageAttachCount             " +
                        ",readCount                    " +
                        ",attachedFileDeleted          " +
                        ",registDate                   " +
                        ",updateDate                   " +
                        ",deleted                " +
                        "FROM [dbo].[Mail_GetMail](@1, @2) "
                        , argStr
                    )

                    // DBの取得結果チェック
                    if (httpConnect.checkSqlResult(rtn) === HttpConnect.SrvSqlReturn.OK) {
                        // データベースオブジェクトを取得
                        val ras_db = Ras_db(_activity)
                        // カラムとインサートのSQL文を配列に設定する
                        // インサートする
                        sqLiteManager.allDeleteInsert(
                            ras_db, rtn
                            , "DELETE FROM mail " +
                            "        " +
                            "WHERE rgId         = ? " +
                            "   AND mailID       = ? " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL    " +
                            "   AND ? IS NOT NULL     " +
                            "; "
                            , "INSERT INTO mail " +
                            "   (_id                      " +
                            ",rgId                     " +
                            ",mailID                   " +
                            ",mailSkewerID             " +
                            ",sendRecivedKind          " +
                            ",rgIdFrom                 " +
                            ",comIdFrom                " +
                            ",empNameFrom              " +
                            ",profileImageFrom         " +
                            ",rgIdTo                   " +
                            ",empNameTo                " +
                            ",title                    " +
                            ",useTitle                 " +
                            ",contents                 " +
                            ",unread                   " +
                            ",sendDate                 " +
                            ",intervalTime             " +
                            ",attachedFileID           " +
                            ",imageAttachCount         " +
                            ",readCount                " +
                            ",attachedFileDeleted      " +
                            ",registDate               " +
                            ",updateDate               " +
                            ",deleted                  " +
                            ")        " +
                            "VALUES     " +
                            "(null        " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?         " +
                            ",?       " +
                            ");        "

                        )
                    } else {
                        toastErrInternet!!.show()
                    }
                } catch (e: Exception) {
                    Logger.e(CTLNAME, "reloadMail() e=$e")
                }

                // Handlerを使用して処理を依頼する
                handler.post(
                    Runnable {
                        // 再生成前に、現在のポジションを取得して保存
                        _listViewAddReadingManager.getListViewPosition(listView!!)
                        // 再表示
                        showViewData()
                    }
                )
            }
        ).start()
    }// reloadMail


    // Pull-to-refresh reloads the first page of the current tab; getSrvInsertSqlite stops the
    // spinner when it finishes, also after a failure.
    override fun onRefresh()
    {
        // リフレッシュ
        getSrvInsertSqlite()
    }

    // Codes for the sendRecivedKind column, sent to the server and matched in the local table.
    // Trash is split into received (3) and sent (4), and the trash tab fetches and shows both.
    enum class MailType(val string: String)
    {
        Receive("1")
        ,
        Send("2")

        // ごみ箱　受信
        , TrashReceive("3")

        // ごみ箱　送信
        , TrashSend("4")

        // 下書き
        , Draft("5")

    }

    // FROM and TO are matched by position for SimpleCursorAdapter: _id goes to R.id._id, the name
    // column to txt_emp_name, title to txt_title and sendDate to txt_send_date. The two FROM
    // arrays differ only in which name column fills txt_emp_name.
    companion object
    {

        private val FROMRECIVED = arrayOf("_id", "empNameFrom", "title", "sendDate")
        private val FROMSEND = arrayOf("_id", "empNameTo", "title", "sendDate")
        private val TO = intArrayOf(
            R.id._id, R.id.txt_emp_name, R.id.txt_title, R.id.txt_send_date)

    }
}
