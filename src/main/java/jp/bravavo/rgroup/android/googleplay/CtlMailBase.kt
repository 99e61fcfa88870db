/*
 * Gives the mail screens shared helpers: the attachment string sent to the server, a loading
 * indicator, the fetch-and-show cycle for one mail, the recipient list and the reply menu.
 * HttpRequest runs on a worker thread and fills fields of CtlMailDetails from the server,
 * recording in _isMailLoaded whether that worked. srvInsertSqlite then runs on the main thread: it
 * shows the mail or closes the screen, and starts the read update. The nested task and listeners
 * take the details screen directly and post their UI changes back to the main thread.
 */
package jp.bravavo.rgroup.android.googleplay

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Handler
import android.view.View
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ListPopupWindow

import jp.bravavo.rgroup.android.googleplay.model.MdlFileSharingMail
import jp.bravavo.rgroup.android.googleplay.model.MdlMail
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.FileManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo

/**
 * メール作成・メール詳細の共通処理を持つスーパークラス
 * (添付ファイル、サーバーからのメール取得と表示、既読更新、宛先一覧、返信メニュー)
 */
@SuppressLint("Registered")
open class CtlMailBase : CtlActivityBase() {

    // ActionBar ローディング
    private var _loadingView: CtlLoading? = null

    // HttpRequest("getSrvInsertSqlite")でメールを取得できたか
    private var _isMailLoaded = false

    /**
     * 添付ファイル
     * The send format of a file is "serverFileName|fileSize|mimeType"; see
     * convertAttachedFileListToSendFormat.
     */
    class AttachedFile(
        val fileID: String,                 // ファイルID(新規添付・転送のファイルは空)
        var isForward: Boolean,             // 転送元のファイル(送信時にサーバーでコピーする)
        val imageBitmap: Bitmap?,           // 端末内の画像のサムネイル
        val localFileName: String?,         // 表示用ファイル名
        comId: String?,                     // ファイルを持つ会社ID
        var serverFileName: String,         // サーバー上のファイル名
        val fileSize: String?,              // ファイルサイズ(byte)
        val mimeType: String?,              // MIMEタイプ
        val rgId: String? = null            // アップロードしたユーザーのID
    ) {
        /**
         * A null company id is stored as an empty string, so readers never see null.
         */
        val comId: String = comId ?: ""
    }

    /**
     * 添付ファイルを送信形式に変換する。
     * Each file becomes "serverFileName|fileSize|mimeType" and the files are joined by ":", for
     * example "a.jpg|2048|image/jpeg:b.pdf|100|application/pdf". An empty list gives "".
     */
    fun convertAttachedFileListToSendFormat(attachedFileList: List<AttachedFile?>): String {
        val stringBuilder = StringBuilder()
        for (file in attachedFileList) {
            // Null entries are skipped, and the ":" is added only when something is already
            // written, so nulls leave no empty slot.
            if (file == null) {
                continue
            }
            if (stringBuilder.isNotEmpty()) {
                stringBuilder.append(":")
            }
            // A null size or MIME type becomes an empty field, for example "a.jpg||".
            stringBuilder.append(file.serverFileName)
                .append("|").append(file.fileSize ?: "")
                .append("|").append(file.mimeType ?: "")
        }
        return stringBuilder.toString()
    }

    /**
     * ActionBar ローディング開始("start")・終了("stop")
     */
    fun actionBarLoadingEvent(event: String) {
        if (event == "start") {
            // 閉じる途中の画面には表示しない
            if (_loadingView == null && !isFinishing) {
                _loadingView = CtlLoading(this)
                _loadingView!!.show()
            }
        } else if (event == "stop") {
            // "stop" without a running view does nothing, and any other event string is ignored.
            _loadingView?.close()
            _loadingView = null
        }
    }

    /**
     * サーバーへの要求(別スレッドで呼ぶ)
     * "getSrvInsertSqlite": the mail details screen's fields and attachments are filled from the
     * server. srvInsertSqlite then shows them on the main thread.
     */
    fun HttpRequest(requestType: String) {
        // Only this request type on a CtlMailDetails does anything; every other call returns at
        // once.
        if (requestType == "getSrvInsertSqlite" && this is CtlMailDetails) {
            getSrvMailDetails(this)
        }
    }

    // メール詳細をサーバーから取得
    private fun getSrvMailDetails(act: CtlMailDetails) {
        // Reset first, so an early return or an exception leaves the mail marked as not loaded,
        // and srvInsertSqlite then closes the screen.
        _isMailLoaded = false
        val httpConnect = HttpConnect()
        try {
            //-------------------------------------------------------------------------------------
            // mailテーブルから取得
            //-------------------------------------------------------------------------------------
            val sqlResult = httpConnect.http2data(
                LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                MdlMail.srvGetMail,
                arrayOf(LoginInfo.RgId, act._mailId)
            )
            if (httpConnect.checkSqlResult(sqlResult) != HttpConnect.SrvSqlReturn.OK) {
                // A failed request shows the network toast and leaves _isMailLoaded false.
                toastErrInternet!!.show()
                return
            }
            val results = httpConnect.httpResultSplit(sqlResult!!)
            // メールが無い場合(削除済みなど)
            if (results.isEmpty()) {
                return
            }
            // The columns follow MdlMail.srvGetMail: 0 rgId, 1 mailID, 2 mailSkewerID, ... 22 deleted.
            val mail = results[0]
            // Columns 2 to 19 are copied in order into the screen's fields; columns 0, 1 and 20
            // onward are not read here.
            act._mailSkewerId = mail[2]
            act._sendRecivedKind = mail[3]
            act._rgIdFrom = mail[4]
            act._comIdFrom = mail[5]
            act._empNameFrom = mail[6]
            act._profileImageFrom = mail[7]
            act._rgIdTo = mail[8]
            act._empNameTo = mail[9]
            act._title = mail[10]
            act._useTitle = mail[11]
            act._contents = mail[12]
            act._unread = mail[13]
            act._sendDate = mail[14]
            act._intervalTime = mail[15]
            act._attachedFileId = mail[16]
            act._imageAttachCount = mail[17]
            act._readCount = mail[18]
            act._attachedFileDeleted = mail[19]

            //-------------------------------------------------------------------------------------
            // fileSharingMailテーブルから取得（添付ファイル）
            //-------------------------------------------------------------------------------------
            act._AttachedFileList.clear()
            // An empty attachment id means no attachments and no second request.
            if (act._attachedFileId!!.isNotEmpty()) {
                val fileResult = httpConnect.http2data(
                    LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                    MdlFileSharingMail.srvGetFileSharingMail,
                    arrayOf(act._attachedFileId, LoginInfo.RgId)
                )
                // If the attachment request fails, the mail is still shown without attachments,
                // because _isMailLoaded is set afterwards anyway.
                if (httpConnect.checkSqlResult(fileResult) == HttpConnect.SrvSqlReturn.OK) {
                    // 0 rgId, 1 comID, 2 fileID, 3 fileName, 4 fileSize, 5 mimeType
                    for (file in httpConnect.httpResultSplit(fileResult!!)) {
                        // Each attachment keeps column 3 as serverFileName and shows the name
                        // FileManager.getDisplayFileName derives from it; isForward is false and
                        // there is no thumbnail.
                        act._AttachedFileList.add(
                            AttachedFile(file[2], false, null, FileManager.getDisplayFileName(file[3]),
                                file[1], file[3], file[4], file[5], file[0])
                        )
                    }
                }
            }
            _isMailLoaded = true
        } catch (e: Exception) {
            Logger.e(CTLNAME, "HttpRequest() getSrvInsertSqlite e=$e")
        }
    }

    /**
     * 取得データを画面に表示する(メインスレッドで呼ぶ)
     * The mail is shown and then marked as read. A mail that could not be fetched closes the
     * screen.
     */
    fun srvInsertSqlite() {
        // Screens other than CtlMailDetails, and screens that are closing, ignore the call.
        if (this !is CtlMailDetails || isFinishing) {
            return
        }
        if (!_isMailLoaded) {
            finish()
            return
        }
        try {
            // The layout is made visible only after showViewData has filled it.
            showViewData()
            findViewById<View>(R.id.layout_mail_details).visibility = View.VISIBLE
        } catch (e: Exception) {
            Logger.e(CTLNAME, "srvInsertSqlite() e=$e")
        }
        // 既読フラグセット
        updateSrvRead()
    }

    /**
     * 既読フラグをサーバーにセットし、閲覧数を更新する
     */
    class UpdateSrvReadTask(private val mAct: CtlMailDetails, private val mainHandler: Handler) : Runnable {
        override fun run() {
            val httpConnect = HttpConnect()
            val csvManager = CsvManager()
            // Stays null on any failure, so the screen keeps its old count.
            var readCount: String? = null
            try {
                // The read flag is set first; the mail is then read again in the same request for
                // its new read count (column 18).
                val arguments = arrayOf(LoginInfo.RgId, mAct._mailId)
                val query = MdlMail.srvUpdateMailRead + csvManager.arrayToCsv(arguments) + "\n\"" +
                        MdlMail.srvGetMail + csvManager.arrayToCsv(arguments) + "\n"
                val sqlResult = httpConnect.http2datas(
                    LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, query
                )
                if (httpConnect.checkSqlResult(sqlResult) == HttpConnect.SrvSqlReturn.OK) {
                    val results = httpConnect.httpResultSplit(sqlResult!!)
                    if (results.isNotEmpty()) {
                        // Column 18 of the mail row fetched again is the read count, the same
                        // column getSrvMailDetails copies into _readCount.
                        readCount = results[0][18]
                    }
                }
            } catch (e: Exception) {
                Logger.e("CtlMailBase", "UpdateSrvReadTask e=$e")
            }
            // Posted even when the request failed; only a non-null count changes the field and the
            // text.
            mainHandler.post {
                // 閲覧数
                if (readCount != null) {
                    mAct._readCount = readCount
                    mAct.txt_read_count.text = readCount
                }
            }
        }
    }

    /**
     * 宛先名クリックで宛先一覧(Mail_GetMailToList)を表示する
     */
    val ToEmpNameClickListener = View.OnClickListener {
        if (this is CtlMailDetails) {
            showMailToList(_mailId)
        }
    }

    // 宛先一覧を取得して表示
    private fun showMailToList(mailId: String?) {
        // Handler on the main looper, so the dialog is built on the UI thread once the worker has
        // collected the names.
        val handler = Handler(mainLooper)
        Thread(Runnable {
            val names = ArrayList<String>()
            val httpConnect = HttpConnect()
            try {
                val sqlResult = httpConnect.http2data(
                    LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                    MdlMail.srvGetMailToList,
                    arrayOf(LoginInfo.RgId, mailId)
                )
                if (httpConnect.checkSqlResult(sqlResult) != HttpConnect.SrvSqlReturn.OK) {
                    toastErrInternet!!.show()
                    // On failure no dialog is shown at all.
                    return@Runnable
                }
                // 0 rgId, 1 comId, 2 empName, 3 comName, 4 profileImage, 5 looked
                for (row in httpConnect.httpResultSplit(sqlResult!!)) {
                    // 他社の宛先は会社名を添える
                    names.add(if (row[1] == LoginInfo.ComId || row[3].isEmpty()) row[2] else row[2] + " (" + row[3] + ")")
                }
            } catch (e: Exception) {
                Logger.e(CTLNAME, "showMailToList() e=$e")
                return@Runnable
            }
            handler.post {
                // Skipped if the screen closed while the list was loading.
                if (!isFinishing) {
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.s5005))
                        .setItems(names.toTypedArray(), null)
                        .setPositiveButton(getString(R.string.s5003), null)
                        .show()
                }
            }
        }).start()
    }

    /**
     * 返信メニュー(返信、全員に返信、転送)
     */
    class ReplyMenuClickListener(private val mAct: CtlMailDetails) : View.OnClickListener {
        override fun onClick(v: View) {
            val items = arrayOf(
                mAct.getString(R.string.mail_reply),
                mAct.getString(R.string.mail_reply_all),
                mAct.getString(R.string.mail_forward)
            )
            val listPopup = ListPopupWindow(mAct)
            // The popup is 200 dp wide, converted to pixels, and is anchored below to the reply
            // menu icon.
            listPopup.width = ConvertManager.convertDipToPixel(mAct, 200f)
            listPopup.setAdapter(ArrayAdapter(mAct, R.layout.rg_list_item, items))
            listPopup.setOnItemClickListener { _, _, position, _ ->
                listPopup.dismiss()
                // The positions follow the items array: 0 reply, 1 reply to all, 2 forward.
                when (position) {
                    0 -> mAct.Reply(false)
                    1 -> mAct.Reply(true)
                    2 -> mAct.forward()
                }
            }
            listPopup.anchorView = mAct.img_reply_menu
            listPopup.show()
        }
    }
}
