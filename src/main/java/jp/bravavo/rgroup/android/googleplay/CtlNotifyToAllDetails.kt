/*
 * Shows the details of one broadcast notice that is looked up by `_notifyId`. `onCreate` runs four
 * steps in order: `setIntent`, `findViews`, `setVariables` and `getSrvInsertSqlite`.
 * `setVariables` resolves the notice id from the intent or from a stored push id.
 * `getSrvInsertSqlite` then fetches the notice row on a worker thread, fills the underscore fields
 * and calls `showViewData` on the main thread. One second later `updateSrvRead` records the
 * logged-in user as a reader and refreshes the read count. When the poster is the logged-in user,
 * a header menu offers deletion, and `deleteNotifyToAll` removes the notice on the server and in
 * local SQLite before finishing.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.NoticeManager
import jp.bravavo.rgroup.android.googleplay.share.PreferencesManager
import jp.bravavo.rgroup.android.googleplay.share.RActivityManager
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

@Suppress("NAME_SHADOWING", "LocalVariableName", "RedundantCompanionReference")
class CtlNotifyToAllDetails : CtlActivityBase(), ControllerInterface {
    private var img_profile: ImageView? = null
    private var txt_emp_name: TextView? = null
    private var txt_send_date: TextView? = null
    private var layout_read: LinearLayout? = null
    var txt_read_count: TextView? = null
    private var layout_content: LinearLayout? = null
    private var txt_content: TextView? = null
    private var img_notify_to_all: ImageView? = null
    /**
     * Built once in `setIntent` and reused on every tap of `layout_read`, where its extras are
     * overwritten each time.
     */
    private var iReadList: Intent? = null
    /**
     * Poster's rgId: set from intent params first, then overwritten by the server row. It is
     * compared with `LoginInfo.RgId` to show the menu and is passed to the delete statement.
     */
    var _rgId: String? = null
    /**
     * Notice id used as the key for the detail fetch, the read update, the read list and the
     * delete.
     */
    var _notifyId: String? = null
    var _comId: String? = null
    var _empName: String? = null
    var _profileImage: String? = null
    var _registDate: String? = null
    /**
     * Starts as the server's `rgIdsReadCount` column and is later replaced by the count that
     * `updateSrvRead` computes.
     */
    var _readCount: String? = null
    var _message: String? = null
    var _imagUrl1: String? = null
    private var txt_create: TextView? = null
    var img_header_menu: ImageView? = null
    private var txt_header_title: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.notify_to_all_details)
        CTLNAME = "CtlNotifyToAllDetails"
        _activity = this
        // `setVariables` must run before `getSrvInsertSqlite`, because the worker thread reads
        // `_notifyId` and the views found in `findViews`.
        setIntent()
        findViews()
        setVariables()
        getSrvInsertSqlite()
    }

    /** インテントの設定 */
    override fun setIntent() {
        iReadList = Intent(_activity, CtlReadList::class.java)
    }

    /** レイアウトの設定 */
    override fun findViews() {
        super.setClickListenerCloseButton()

        //---------------------------------------------------------------------
        // タイトル
        //---------------------------------------------------------------------
        findViewById<View>(R.id.txt_create).visibility = View.GONE
        img_header_menu = findViewById<View>(R.id.img_header_menu) as ImageView
        // Kept invisible (still taking layout space) until `showViewData` finds that the poster is
        // the logged-in user.
        img_header_menu!!.visibility = View.INVISIBLE
        img_header_menu!!.setOnClickListener {
            // The popup has a single entry, so position 0 is the only selectable item.
            val items = arrayOf(getString(R.string.s5036));
            val context: Context = _activity!!

            val adapter = ArrayAdapter(
                    context,
                    R.layout.rg_list_item,
                    items
            )
            val listPopup = ListPopupWindow(context)
            // Popup width is 200 dp, converted to pixels for the current screen density.
            listPopup.width = ConvertManager.convertDipToPixel(_activity!!, 200f)
            listPopup.setAdapter(adapter)

            listPopup.setOnItemClickListener { parent, view, position, id ->
                if (position == 0) {
                    // 全体連絡を削除する
                    listPopup.dismiss()
                    // Deletion needs an explicit confirmation; the negative button has no
                    // listener, so it only closes the dialog.
                    AlertDialog.Builder(context)
                            .setTitle(getString(R.string.s5133))
                            .setPositiveButton(getString(R.string.s5003), { _, _ ->
                                deleteNotifyToAll()
                            })
                            .setNegativeButton(getString(R.string.s5023), null)
                            .show()
                }
            }
            listPopup.anchorView = img_header_menu
            listPopup.show()
        }

        txt_header_title = findViewById<View>(R.id.txt_header_title) as TextView
        txt_header_title!!.setText(getString(R.string.s5114))

        //---------------------------------------------------------------------
        // プロフィールイメージ
        //---------------------------------------------------------------------
        img_profile = findViewById<View>(R.id.img_profile) as ImageView

        //---------------------------------------------------------------------
        // カード情報
        //---------------------------------------------------------------------
        txt_emp_name = findViewById<View>(R.id.txt_emp_name) as TextView
        // Text fields start blank and stay blank if the detail fetch fails.
        txt_emp_name!!.setText("")
        txt_send_date = findViewById<View>(R.id.txt_send_date) as TextView
        txt_send_date!!.setText("")
        layout_read = findViewById<View>(R.id.layout_read) as LinearLayout
        layout_read!!.setOnClickListener(View.OnClickListener {
            // `CtlReadList` receives a one-element array holding the notice id, plus the function
            // type that tells it which screen opened it.
            val params = arrayOf(_notifyId)
            iReadList!!.putExtra(
                    "ReadListExtraKeyFuncType",
                    CtlMain.RgFunction.NOTIFY_TO_ALL_DETAILS.text)
            iReadList!!.putExtra("ReadListExtraKeyParams", params)
            RActivityManager.startActivityNoHistory(_activity!!, iReadList!!)
        })
        txt_read_count = findViewById<View>(R.id.txt_read_count) as TextView
        txt_read_count!!.setText("")
        layout_content = findViewById<View>(R.id.layout_content) as LinearLayout
        txt_content = findViewById<View>(R.id.txt_content) as TextView
        txt_content!!.setText("")
        img_notify_to_all = findViewById<View>(R.id.img_notify_to_all) as ImageView
    }

    /** 変数に値を設定する */
    override fun setVariables() {
        val intent = getIntent()
        val extra_key_type = intent!!.getStringExtra("ExtraKeyType")
        val params = intent!!.getStringArrayExtra("ExtraKeyParams")
        when (extra_key_type) {
            // On the push route the id comes from the stored `notifyToAllIdPush` preference, and
            // `_rgId` stays null until the server row arrives.
            CtlMain.RgFunction.PUSH.text -> {
                val loginInfo = getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
                val notifyToAllIdPushPre = loginInfo.getString("notifyToAllIdPush", "")
                _notifyId = notifyToAllIdPushPre
            }

            else -> {
                // Other routes require at least two params, `[0]` rgId and `[1]` notice id; a null
                // array throws here inside `onCreate`.
                _rgId = params!![0]
                _notifyId = params[1]
            }
        }

        // プッシュ通知をキャンセルする
        setDisplayNotification()
    }

    /**
     * Cancels the notice notification and clears the stored push id only when the displayed notice
     * is the pushed one. For example, stored "N1" and opened "N1" clears both, while opened "N2"
     * leaves the pending push untouched. On the push route the two values always match.
     */
    private fun setDisplayNotification() {
        val prefs = getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
        val notifyToAllIdPush = prefs.getString("notifyToAllIdPush", "")
        if (_notifyId == notifyToAllIdPush) {
            NoticeManager.cancelNotification(this, NoticeManager.NoticeIdNotifyToAll)
            PreferencesManager.ClearPreference(applicationContext, "notifyToAllIdPush")
        }
    }

    override fun contentsFromView() {

    }

    /** 画面表示データを表示する */
    fun showViewData() {
        // If the fetch failed, the fields are null and the `!!` operators throw. This catch then
        // logs the error and leaves the views as far as they were filled.
        try {
            // The default avatar is set first, so it stays visible when there is no profile image
            // or loading throws.
            img_profile!!.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.img_man01, null))
            // The URL is built even when parts are null, but it is only used after the check
            // below.
            val url_image = HttpConnect.ProfileImagePath + "/" + _comId + "/" + _profileImage
            if (_profileImage != null && _profileImage!!.length > 0 && _comId != null) {
                try {
                    img_profile!!.setTag(url_image)
                    val imageTasks = ImageManager()
                    imageTasks!!.imageTasks(img_profile!!, url_image)
                } catch (e: Exception) {
                    img_profile!!.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.img_man01, null))
                }
            } else {
                img_profile!!.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.img_man01, null))
            }
            // The delete menu appears only for the notice's own poster.
            if (_rgId == LoginInfo.RgId) {
                img_header_menu!!.visibility = View.VISIBLE
            }
            txt_emp_name!!.setText(_empName)
            val timeManager: TimeManager = TimeManager()
            val localValues = timeManager.stringToCalendar(_registDate!!)
            val datetime = TimeManager.getDateTimeCountryFormat(applicationContext, localValues!!.getTime())
            txt_send_date!!.setText(datetime)
            txt_read_count!!.setText(_readCount)
            val contents_html = _message!!
            // The message is stored as HTML and rendered in compact mode, which uses single line
            // breaks between blocks.
            val contents: CharSequence? = HtmlCompat.fromHtml(contents_html, HtmlCompat.FROM_HTML_MODE_COMPACT)
            txt_content!!.text = contents
            val url_img = HttpConnect.NotifyToAllImagePath + "/" + _comId + "/" + _imagUrl1
            // With no attached image or company id, the method stops here and `img_notify_to_all`
            // keeps its layout default.
            if (_imagUrl1 == null || _imagUrl1!!.length <= 0 || _comId == null) {
                return
            }
            try {
                img_notify_to_all!!.setTag(url_img)
                val img = ImageManager()
                img!!.imageTasks(img_notify_to_all!!, url_img)
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生 showViewData() ##### e=" + e)
        }
    }

    /** サーバーへデータを登録処理 */
    fun updateSrvRead() {
        // The handler is bound to the main looper, so the count is written to the view on the UI
        // thread.
        val handler = Handler(Looper.getMainLooper())
        val thread = Thread(Runnable {
            try {
                val http = HttpConnect()
                val csvM = CsvManager()
                val datas = arrayOf(LoginInfo.RgId, _notifyId)
                // Two statements are sent in one batch, one per line, each followed by its CSV
                // arguments. The first records the read, and the second reads back the timeline
                // row for this notice.
                var sql: String = "EXECUTE [dbo].[update_notifyToAll_Read] @1, @2 "
                sql += csvM.arrayToCsv(datas)
                sql += "\n"
                sql += "\"SELECT       [pageName]              ,[rgId]                  ,[comId]                 ,[comName]               ,[empName]               ,[profileImage]          ,[generalIdLong]         ,[generalIdStr]          ,[generalName]           ,[dateTimeStart]         ,[dateTimeEnd]           ,[outingTime]            ,[returnTime]            ,[allDay]                ,[dayAfterDay]           ,[generalText]           ,[textTitle]             ,[generalContents]       ,[empNamesRead]          ,[registDate]            ,[updateDate]        FROM [dbo].[TimeLine_GetLookedNotifyToAll]("
                sql += "@1, @2, @3) "
                // Arguments for the timeline function, in order: company id, viewer rgId and
                // notice id.
                val datas3 = arrayOf(LoginInfo.ComId, LoginInfo.RgId, _notifyId)
                sql += csvM.arrayToCsv(datas3)
                sql += "\n";
                val jsonString1 = http.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sql)
                // On a non-OK result `_readCount` keeps its earlier value, which is still posted
                // to the view below.
                val res = http.checkSqlResult(jsonString1)
                if (res == HttpConnect.SrvSqlReturn.OK) {
                    val jsonArray1 = http.httpResultSplit(jsonString1!!)
                    // The readers are the comma-separated rgIds of column 15 (generalText),
                    // counted as the timeline counts them.
                    val readers = jsonArray1[0]!![15]
                    // Example: "a,b,c" gives 3. The length check is needed because splitting an
                    // empty string yields one element, which would count as 1 reader.
                    _readCount = (if (readers.length == 0) 0 else readers.split(",").size).toString()
                }
            } catch (e: Exception) {
                Logger.e(CTLNAME, "updateSrvRead() e=" + e)
            }
            // Posted on both success and failure, so the view always shows the latest known count.
            handler.post(object : Runnable {
                override fun run() {
                    txt_read_count!!.setText(_readCount)
                }
            })
        })
        thread!!.start()
    }

    /** サーバーからデータを取得する */
    override fun getSrvInsertSqlite() {
        val handler = Handler(Looper.getMainLooper())
        val thread = Thread(Runnable {
            val http = HttpConnect()
            try {
                val datas = arrayOf(_notifyId)
                val datas_http = http.http2data(
                        LoginInfo.ComId,
                        LoginInfo.ClientId,
                        LoginInfo.SyncPassword,
                        "SELECT\t\t\t\t\t\t\t\t\t\t\t [comId]\t\t\t\t\t\t,[rgId]\t\t\t\t\t\t\t,[empName]\t\t\t\t\t\t,[profileImage]\t\t\t\t\t,[registDate]\t\t\t\t\t,[rgIdsReadCount]\t\t\t\t,[message]\t\t\t\t\t\t,[imgUrl1]\t\t\tFROM [dbo].[NotifyToAll_GetNotifyToAllDetail](@1)\t",
                        datas
                )
                // A null response means the server could not be reached; the screen closes without
                // showing data.
                if (datas_http == null) {
                    toastErrInternet!!.show()
                    finish()
                    return@Runnable
                }
                val result = http.checkSqlResult(datas_http)
                if (result != HttpConnect.SrvSqlReturn.OK) {
                    toastErr!!.show()
                    finish()
                    return@Runnable
                }
                val results = http.httpResultSplit(datas_http)
                // When no row exists for this id, the screen closes with `RESULT_OK`.
                if (results.size <= 0) {
                    setResult(Activity.RESULT_OK)
                    finish()
                    return@Runnable
                }
                // Indexes follow the column order of the SELECT list above, from `comId` at 0 to
                // `imgUrl1` at 7.
                _comId = results[0]!![0]
                _rgId = results[0]!![1]
                _empName = results[0]!![2]
                _profileImage = results[0]!![3]
                _registDate = results[0]!![4]
                _readCount = results[0]!![5]
                _message = results[0]!![6]
                _imagUrl1 = results[0]!![7]
            } catch (e: Exception) {
                Logger.e(CTLNAME, "srvGetNotifyToAll() e=" + e)
            }
            // Runs even after a caught exception, in which case `showViewData` meets null fields
            // and logs the error.
            handler.post({
                try {
                    showViewData()
                    val handler2 = Handler(Looper.getMainLooper())
                    // The read is recorded 1000 ms after the details are rendered, and only by
                    // this path.
                    handler2.postDelayed({
                        updateSrvRead()
                    }, 1000L)
                } catch (e: Exception) {
                    Logger.e(CTLNAME, "getSrvInsertSqlite() handler.post e=" + e)
                }
            })
        })
        thread!!.start()
    }

    /**
     * Always returns 0 for this screen.
     */
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }

    fun deleteNotifyToAll() {
        // Created here so the success path below can show it from the main thread.
        toastOk = Toast.makeText(this, getString(R.string.s5037), Toast.LENGTH_LONG)

        val progress = CtlLoading(this)
        progress.show()
        // 処理を投げる
        val rgId = _rgId
        val notifyToAllId = _notifyId
        // Written and read only on the worker thread; it gates the success step after the `try`
        // block.
        var isExec = false
        // A no-argument `Handler` binds to the calling thread's looper; this method runs from a
        // dialog click on the main thread.
        val handler = Handler()
        val thread = Thread(Runnable {
            val http = HttpConnect()
            val sqliteM = SQLiteManager()
            val csvM = CsvManager()
            try {
                // サーバーから削除する
                val denyStr = csvM.createCsvCustom("EXECUTE [dbo].[delete_notifyToAll] @1, @2 ", rgId!!, notifyToAllId!!) + "\n"
                val jsonString1 = http.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, denyStr)
                // A null response means no connection; the `finally` block still closes the
                // progress dialog.
                if (jsonString1 == null) {
                    toastErrInternet!!.show()
                    return@Runnable
                }
                // サーバーの同期結果をチェック
                val res = http.checkSqlResult(jsonString1)
                // The local copy is removed only after the server confirms the delete, so a failed
                // server call leaves both copies in place.
                if (res == HttpConnect.SrvSqlReturn.OK) {
                    // SQLiteから削除する
                    val del_args = arrayOf(rgId!!, notifyToAllId!!)
                    val db = Ras_db(_activity)
                    // Removes the cached timeline entries of page `notifyToAll` whose rgId and
                    // `generalIdStr` match this poster and notice.
                    sqliteM.delete(db, "DELETE FROM TimeLine  WHERE pageName = 'notifyToAll'    AND rgId = ?            AND generalIdStr = ?  ; ", del_args!!)
                    db.close()
                    isExec = true
                }
            } catch (e: Exception) {
                Logger.e(CTLNAME, "getSrvInsertSqlite() handler.post e=" + e)
                toastErr!!.show()
            } finally {
                // Runs on every path, including the early return and the error path.
                progress.close()
            }
            // Only a successful server delete shows the confirmation toast and closes the screen
            // with `RESULT_OK`.
            if (isExec) {
                handler.post({
                    toastOk!!.show()
                    setResult(Activity.RESULT_OK)
                    finish()
                })
            }
        })
        thread!!.start()
    }


}
