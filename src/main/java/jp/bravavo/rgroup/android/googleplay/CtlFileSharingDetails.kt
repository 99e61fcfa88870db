/*
 * Shows one shared file's details from the local fileSharing table, refreshes that row from the
 * server, and offers download, member editing and deletion. onCreate draws the local row first
 * through showViewData; getSrvInsertSqlite then replaces the row on a worker thread and posts
 * showViewData again on the main thread. showViewData sets the fields _fileName, _comId,
 * _authorityRgIds, _isDeletable and _isEditable, which onClick, download and deleteFile read, so
 * every action works from the row shown last. _reading holds the refresh thread so deleteFile can
 * wait for it, and _isChanged decides which result code backToList returns.
 */
package jp.bravavo.rgroup.android.googleplay

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.util.ArrayList
import java.util.Locale

import jp.bravavo.rgroup.android.googleplay.model.MdlFileSharing
import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.FileManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.PermissionManager
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholder
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholderManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

/**
 * ファイル共有　詳細画面
 *
 * 一覧から [fileID, 登録者rgId] を受け取り、ファイルの情報（名前・サイズ・登録者・登録日時・コメント・メンバー）を表示する。
 * ダウンロード、メンバー編集（登録者のみ）、削除（削除可能なファイルか自分のファイル）を行う。
 * 変更があった場合は RESULT_OK で一覧に戻る。
 */
class CtlFileSharingDetails : CtlActivityBase(), ControllerInterface, View.OnClickListener {

    /**
     * Built once in setIntent and reused for every member-edit launch; onClick sets all of its
     * extras again before each start.
     */
    private var iSelectMembersList: Intent? = null

    /**
     * Both ids come from ExtraKeyParams in setVariables and key the fileSharing row in every
     * query, replace, delete and download on this screen; _ownerRgId is the file's owner, not the
     * logged-in user.
     */
    private var _fileId: String? = null  // ファイルID
    private var _ownerRgId: String? = null  // 登録者のrgId

    // 表示中のファイル情報
    private var _fileName: String? = null
    /**
     * Read from the row's comID column and used only to build the thumbnail path in setFileImage.
     */
    private var _comId: String? = null
    /**
     * Member rgIds as stored in the row; a null column becomes "" so the member editor receives an
     * empty list instead of failing.
     */
    private var _authorityRgIds: String = ""
    /**
     * True when the logged-in user owns the file or the row's isDeletable equals
     * MdlFileSharing.File_Deletable; it decides whether txt_delete is shown.
     */
    private var _isDeletable = false
    /**
     * True for the owner or when the row's isEditable is "1"; onClick ignores taps on the members
     * area while it is false.
     */
    private var _isEditable = false
    /**
     * Set only after the member editor returns RESULT_OK; deletion finishes on its own path with
     * RESULT_OK.
     */
    private var _isChanged = false  // メンバー変更・削除があったか
    /**
     * Each getSrvInsertSqlite call replaces this, so deleteFile joins only the most recent
     * refresh.
     */
    private var _reading: Thread? = null  // サーバーからの再取得（削除はその終了を待つ）

    private lateinit var txt_header_title: TextView
    private lateinit var txt_delete: TextView
    private lateinit var img_file_type: ImageView
    private lateinit var txt_file_name: TextView
    private lateinit var txt_file_size: TextView
    private lateinit var txt_emp_name: TextView
    private lateinit var txt_regist_date: TextView
    private lateinit var txt_comment: TextView
    private lateinit var layout_members: LinearLayout
    private lateinit var txt_members: TextView
    private lateinit var img_members_edit: ImageView
    private lateinit var txt_download: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.file_sharing_details)
        CTLNAME = "CtlFileSharingDetails"
        _activity = this

        // findViews must fill the lateinit views and setVariables the ids before showViewData
        // reads both; otherwise a lateinit access or a query with null ids follows.
        setIntent()
        findViews()
        setVariables()
        // ローカルの内容を先に表示し、サーバーから最新を取得する
        showViewData()
        getSrvInsertSqlite()
    }

    override fun setIntent() {
        iSelectMembersList = Intent(_activity, CtlSelectMembersList::class.java)
    }

    override fun findViews() {
        // 閉じるボタンは一覧へ変更の有無を返す
        findViewById<View>(R.id.img_close).setOnClickListener { backToList() }

        txt_header_title = findViewById(R.id.txt_header_title)
        txt_header_title.text = getString(R.string.s_filesharing_details)
        txt_delete = findViewById(R.id.txt_delete)
        txt_delete.setOnClickListener(this)
        // Delete and the edit icon start hidden and appear only when showViewData finds a row
        // whose permissions allow them.
        txt_delete.visibility = View.GONE

        img_file_type = findViewById(R.id.img_file_type)
        txt_file_name = findViewById(R.id.txt_file_name)
        txt_file_size = findViewById(R.id.txt_file_size)
        txt_emp_name = findViewById(R.id.txt_emp_name)
        txt_regist_date = findViewById(R.id.txt_regist_date)
        txt_comment = findViewById(R.id.txt_comment)
        layout_members = findViewById(R.id.layout_members)
        layout_members.setOnClickListener(this)
        txt_members = findViewById(R.id.txt_members)
        img_members_edit = findViewById(R.id.img_members_edit)
        img_members_edit.visibility = View.GONE
        txt_download = findViewById(R.id.txt_download)
        txt_download.setOnClickListener(this)
    }

    override fun setVariables() {
        // 一覧からは [fileID, 登録者rgId]
        val params = intent.getStringArrayExtra("ExtraKeyParams")!!
        // The !! above makes a missing extra throw during onCreate; an array shorter than two
        // throws here.
        _fileId = params[0]
        _ownerRgId = params[1]
    }

    override fun contentsFromView() {
    }

    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back goes through backToList so the list gets the same result code as from the close
        // button; returning true stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToList()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun backToList() {
        // RESULT_OK tells the list to reload; without a member change it gets RESULT_CANCELED and
        // keeps its rows.
        setResult(if (_isChanged) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * サーバーからファイル情報を取得し、ローカルのfileSharingの当該行を入れ替えて表示する
     */
    override fun getSrvInsertSqlite() {
        val handler = Handler(Looper.getMainLooper())
        // apply stores the thread in _reading before it starts, so a delete confirmed at any time
        // after this can join it.
        _reading = Thread(Runnable {
            try {
                val httpConnect = HttpConnect()
                // Sent in this order to MdlFileSharing.srvGetFileSharing: the viewer's rgId, the
                // owner's rgId, then the file id.
                val params = arrayOf<String?>(LoginInfo.RgId, _ownerRgId, _fileId)
                val result = httpConnect.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, MdlFileSharing.srvGetFileSharing, params)
                if (httpConnect.checkSqlResult(result) == HttpConnect.SrvSqlReturn.OK) {
                    val rasDb = Ras_db(_activity)
                    // Replaces only this file's local row: the DELETE with [owner, fileId] clears
                    // it and the server rows are written with MdlFileSharing.insertFileSharing.
                    SQLiteManager().deleteInsert(rasDb, result,
                            " DELETE FROM fileSharing  WHERE rgId = ?  AND fileID = ? ; ",
                            MdlFileSharing.insertFileSharing,
                            arrayOf(_ownerRgId!!, _fileId!!))
                    rasDb.close()
                } else {
                    toastErrInternet!!.show()
                }
            } catch (e: Exception) {
                Log.e(CTLNAME, "##### エクセプション発生（サーバからファイル共有情報取得） ##### e=$e")
            }
            // Posted whether the fetch succeeded, failed or threw, so the screen is always redrawn
            // from the local table; after a failure the earlier local row is simply shown again.
            handler.post {
                try {
                    showViewData()
                } catch (e: Exception) {
                    Logger.e(CTLNAME, "handler.post ##### エクセプション発生(SQLiteからデータを取得して表示) ##### e=$e")
                }
            }
        }).apply { start() }
    }

    /**
     * ローカルのfileSharingから表示する
     */
    fun showViewData() {
        // Uses the base class's ras_db field; each call opens it here and closes it in finally.
        ras_db = Ras_db(_activity)
        var c: Cursor? = null
        try {
            // The row is matched on owner and file id and skipped when deleted is not '0'.
            c = ras_db!!.readableDatabase.rawQuery(
                    " SELECT  rgId ,comID ,fileID ,empName ,shareLevel ,isDeletable ,isEditable ,authorityRgIds" +
                            " ,authorityEmpNames ,fileName ,fileSize ,mimeType ,comment ,registDate" +
                            "  FROM fileSharing  WHERE rgId = ?  AND fileID = ?  AND deleted = '0' ; ",
                    arrayOf(_ownerRgId, _fileId))
            // Only the first matching row is read.
            if (c.moveToFirst()) {
                _comId = c.getString(c.getColumnIndexOrThrow("comID"))
                _fileName = c.getString(c.getColumnIndexOrThrow("fileName"))
                _authorityRgIds = c.getString(c.getColumnIndexOrThrow("authorityRgIds")) ?: ""
                // The owner may always delete and edit, whatever the row's flags say.
                val isOwner = _ownerRgId == LoginInfo.RgId
                // The column text is compared with File_Deletable.toString(), so the stored value
                // must match that text exactly.
                _isDeletable = isOwner || c.getString(c.getColumnIndexOrThrow("isDeletable")) == MdlFileSharing.File_Deletable.toString()
                _isEditable = isOwner || c.getString(c.getColumnIndexOrThrow("isEditable")) == "1"

                setFileImage(_fileName, _comId)
                txt_file_name.text = FileManager.getDisplayFileName(_fileName)
                val fileSize = c.getString(c.getColumnIndexOrThrow("fileSize"))
                // An empty or null size shows blank; otherwise the text is converted to Long and
                // formatted by FileManager.getFileSizeShow.
                txt_file_size.text = if (fileSize.isNullOrEmpty()) "" else FileManager.getFileSizeShow(ConvertManager.toLong(fileSize))
                txt_emp_name.text = c.getString(c.getColumnIndexOrThrow("empName"))
                val registDate = c.getString(c.getColumnIndexOrThrow("registDate"))
                // registDate is parsed by TimeManager.stringToCalendar and shown in the device
                // country's date-time format.
                txt_regist_date.text = if (registDate.isNullOrEmpty()) "" else
                    TimeManager.getDateTimeCountryFormat(applicationContext, TimeManager().stringToCalendar(registDate).time)
                // The comment is stored HTML-encoded and decoded for display.
                txt_comment.text = ConvertManager.htmlDecode(c.getString(c.getColumnIndexOrThrow("comment")))
                txt_members.text = c.getString(c.getColumnIndexOrThrow("authorityEmpNames"))

                txt_delete.visibility = if (_isDeletable) View.VISIBLE else View.GONE
                img_members_edit.visibility = if (_isEditable) View.VISIBLE else View.GONE
                txt_download.isEnabled = true
            } else {
                txt_delete.visibility = View.GONE
                img_members_edit.visibility = View.GONE
                txt_download.isEnabled = false
            }
        } catch (e: Exception) {
            // A database error is only logged; the finally still closes the cursor and the
            // database.
            Log.e(CTLNAME, "##### DBのエクセプション発生 showViewData() ##### e=$e")
        } finally {
            c?.close()
            ras_db!!.close()
        }
    }

    /**
     * 画像ならサムネイル、それ以外はファイル種類のアイコン
     */
    private fun setFileImage(fileName: String?, comId: String?) {
        // The extension is lowercased with the default locale before the ImageExtensionList
        // lookup; the !! throws if getExtension returns null.
        val extension = FileManager.getExtension(fileName)!!.lowercase(Locale.getDefault())
        if (FileManager.ImageExtensionList.contains(extension) && comId != null) {
            // Path is FileSharingThumbnailPath, then the trimmed company id, then the URL-encoded
            // file name, joined with "/"; e.g. comId " 12 " becomes "12" in the path.
            val thumbnailUrl = HttpConnect.FileSharingThumbnailPath + "/" + comId.trim() + "/" + FileManager.convertFileNameURLEncode(fileName)
            try {
                img_file_type.tag = thumbnailUrl
                ImageManager().imageTasks(img_file_type, thumbnailUrl)
            } catch (e: Exception) {
                // If starting the image load throws, the default file-type icon is shown instead.
                img_file_type.setImageResource(R.drawable.filetype_default)
            }
        } else {
            FileManager.setFileTypeImage(img_file_type, fileName)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.txt_download -> download()
            R.id.layout_members -> {
                // Taps on the members area do nothing unless showViewData granted edit rights.
                if (!_isEditable) return
                // メンバー編集：[ヒント, 登録者rgId, fileID] と現在のメンバー
                val members: ArrayList<TargetStakeholder> =
                        TargetStakeholderManager.convertRgIdsToTargetStakeholderList(applicationContext, _authorityRgIds)
                iSelectMembersList!!.putExtra("ExtraKeyType", CtlMain.RgFunction.FILESHARING_LIST.text)
                // The editor gets a hint text, the owner's rgId and the file id, plus the current
                // members as preselected values.
                iSelectMembersList!!.putExtra("ExtraKeyParams", arrayOf(getString(R.string.s5124), _ownerRgId, _fileId))
                iSelectMembersList!!.putExtra(CtlSelectStakeholdersList.EXTRA_KEY_VALUES, members)
                // Its result returns to onActivityResult under REQUEST_MEMBERS.
                startActivityForResult(iSelectMembersList, REQUEST_MEMBERS)
            }
            R.id.txt_delete -> {
                // Deletion starts only from the positive button; the negative button just closes
                // the dialog.
                AlertDialog.Builder(this)
                        .setMessage(getString(R.string.s5133))
                        .setPositiveButton(getString(R.string.s5036)) { _, _ -> deleteFile() }
                        .setNegativeButton(getString(R.string.s5023), null)
                        .show()
            }
        }
    }

    /**
     * ダウンロード（API29以降は保存先を選ばせる、それ以前はストレージ権限でダウンロードフォルダへ）
     */
    private fun download() {
        // Nothing can be downloaded until showViewData has read a row and set _fileName.
        if (_fileName == null) return
        if (Build.VERSION.SDK_INT >= 29) {
            // On API 29 and later the user picks a location; onActivityResult handles the pick
            // under FileManager.REQUEST_SAVE_FILE.
            FileManager.selectDownloadPath(_activity!!, _fileName)
        } else {
            // Without storage permission, M and later ask for it with request code 1 and the
            // download starts from onRequestPermissionsResult; below M the tap does nothing.
            if (!PermissionManager.checkStoragePermission(_activity)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionManager.checkTargetPermissionOne(_activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1)
                }
            } else {
                FileManager.downloadFile(_activity!!, _fileName, _ownerRgId, _fileId, "filesharing")
            }
        }
    }

    // ファイルダウンロード権限リクエスト結果
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Request code 1 must match the one used in download; only a single granted permission
        // starts the download, and a denial does nothing.
        if (requestCode == 1
                && permissions.size == 1
                && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            FileManager.downloadFile(_activity!!, _fileName, _ownerRgId, _fileId, "filesharing")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            FileManager.REQUEST_SAVE_FILE -> {
                // 保存先の選択から戻った
                if (resultCode != RESULT_OK) return
                // A result without a document URI is ignored.
                val uri = data?.data ?: return
                FileManager.downloadDocumentFile(_activity!!, uri, _ownerRgId, _fileId, "filesharing")
            }
            REQUEST_MEMBERS -> {
                // メンバー更新から戻った：サーバー側は更新済みなので表示を取り直す
                if (resultCode != RESULT_OK) return
                val names = data?.getStringExtra(CtlSelectStakeholdersList.RESULT_KEY_NAMES)
                // The returned names show at once, before the refresh completes; without names the
                // old text stays.
                if (names != null) txt_members.text = names
                _isChanged = true
                getSrvInsertSqlite()
            }
        }
    }

    /**
     * 削除（サーバー → ローカル）
     */
    private fun deleteFile() {
        // These replace the base class toasts for the rest of this screen's life, so later uses of
        // toastErr here show the delete error text.
        toastOk = Toast.makeText(this, getString(R.string.s5037), Toast.LENGTH_LONG)
        toastErr = Toast.makeText(this, getString(R.string.s5232), Toast.LENGTH_LONG)

        // Shown on the main thread and closed in the worker's finally, so it closes on every path,
        // including exceptions.
        val loading = CtlLoading(this)
        loading.show()
        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            var isExec = false
            try {
                // 再取得が終わる前に削除すると、その書き戻しで削除したファイルが一覧に戻る
                _reading?.join()
                val httpConnect = HttpConnect()
                // One CSV request line with the viewer's rgId and the file id, newline-terminated
                // for http2datas.
                val sql = CsvManager().createCsvCustom(MdlFileSharing.srvDeleteFileSharing, LoginInfo.RgId!!, _fileId!!) + "\n"
                val result = httpConnect.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sql)
                // null means no response; a server error result falls to the else branch with the
                // delete-error toast.
                if (result == null) {
                    toastErrInternet!!.show()
                } else if (httpConnect.checkSqlResult(result) == HttpConnect.SrvSqlReturn.OK) {
                    // ローカルから削除
                    val rasDb = Ras_db(_activity)
                    // The local row is removed only after the server reports OK, so a failed
                    // delete leaves the list unchanged.
                    SQLiteManager().delete(rasDb, " DELETE FROM fileSharing  WHERE rgId = ?  AND fileID = ? ; ", arrayOf(_ownerRgId!!, _fileId!!))
                    rasDb.close()
                    isExec = true
                } else {
                    toastErr!!.show()
                    Log.e(CTLNAME, "#### deleteFile() サーバ側でエラー発生 ##### result=$result")
                }
            } catch (e: Exception) {
                Logger.e(CTLNAME, "deleteFile() e=$e")
            } finally {
                loading.close()
            }
            // Only success closes the screen with RESULT_OK; on any failure it stays open behind
            // the toast.
            if (isExec) {
                handler.post {
                    toastOk!!.show()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }).start()
    }

    companion object {
        /**
         * Request code for the member editor, used by onActivityResult to tell its result from the
         * save-location pick.
         */
        private const val REQUEST_MEMBERS = 2
    }
}
