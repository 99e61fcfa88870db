/*
 * Runs the mail compose screen: it fills the title, body, recipient chips and attachments from the
 * launching intent or, for a draft, from the server, then saves the mail either as sent or as a
 * draft. onCreate wires the views first, then reads the intent, lists selectable recipients and,
 * only in draft mode, fetches the stored mail on a worker thread before showViewMailData paints
 * it. Sending and draft saving run the same background steps: copy forwarded files on the server,
 * check their total size, send the upsert and a list query in one request, and refresh the local
 * mail table from the reply. Attachments live in one mutable list that the picker upload thread,
 * the list adapter and both save paths all share.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.doodle.android.chips.ChipsView

import java.io.File

import jp.bravavo.rgroup.android.googleplay.CtlMailList.MailType
import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.DetectableKeyboardEventLayout
import jp.bravavo.rgroup.android.googleplay.share.FileManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.SystemManager
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholderManager

class CtlMailCreate : CtlMailBase(), ControllerInterface {
    private lateinit var imb_add_to: ImageButton
    /**
     * Dropdown of selectable recipients under the chips; its height is set in
     * setTargetStakeholder, and it is opened and closed only through changeSelectListVisibility.
     */
    private lateinit var rv_contacts: RecyclerView
    /**
     * Holds the chosen recipients as chips; the recipient string used when saving comes from
     * targetManager.targetStakeholderSendFormat(), not from this view directly.
     */
    private lateinit var cv_contacts: ChipsView
    private lateinit var edit_contents: EditText
    private lateinit var edit_mail_title: EditText
    private lateinit var imb_attachment_file: ImageButton
    private lateinit var layout_footer: LinearLayout
    private lateinit var chk_email: CheckBox
    private lateinit var txt_header_title: TextView
    private lateinit var img_close: ImageView
    private lateinit var txt_create: ImageView
    /**
     * Container made visible once an attachment is shown and hidden again when the last one is
     * removed.
     */
    lateinit var layout_attachment_list: LinearLayout
    lateinit var lv_attachment_list: ListView

    /**
     * Adapter for rv_contacts, created from targetManager and refilled through setData on every
     * change in the chips text field.
     */
    private lateinit var mAdapter : TargetStakeholderManager.ContactsAdapter
    /**
     * Created first in findViews because the divider, the adapter, the chips binding and the reply
     * and target recipient setup in setVariables all go through it.
     */
    private lateinit var targetManager : TargetStakeholderManager

    /**
     * Screen density from displayMetrics; it scales the 50-per-row height of the recipient list,
     * so it must be set before setTargetStakeholder runs.
     */
    private var _density = 0f
    /**
     * True only when the intent type is "draft"; srvMailData fetches server data only in that
     * case.
     */
    private var _isUpdate = false
    /**
     * One connection object shared by both save threads and by the result checks they post back to
     * the main thread.
     */
    val httpConnect = HttpConnect()
    /**
     * Last thumbnail decoded in onActivityResult; the upload thread reads it when it builds the
     * AttachedFile, so the picked image's preview travels with its entry.
     */
    var _bitmap: Bitmap? = null
    /**
     * The only attachment store: forward setup, draft loading, the picker upload thread, the list
     * adapter and both save paths all read or change this same list.
     */
    val _attachmentFileList: MutableList<AttachedFile> = ArrayList()
    /**
     * Current text in the chips field; setTargetStakeholder passes it to loadTargetStakeholder to
     * filter the selectable recipients.
     */
    private var inputText : CharSequence = ""
    var sqlResult: String? = null                                                                   // HTTP接続でDB操作するときの結果

    /**
     * Empty for a new mail and holds the draft id when opened as a draft. A non-empty value
     * selects MailType.Draft when sending and turns on the no-change check when closing.
     */
    var _mailId: String? = ""
    var _title: String? = ""
    var _contents: String? = ""
    private var _mailContents = ""                                                                  // メールのcontents項目からHTMLタグを除去してsetText()した文字列（メール下書きで保存するときに、画面の文字列と比べるため）
    /**
     * Recipient ids of the stored draft as read from the server; showViewMailData turns them into
     * chips.
     */
    var _rgIdTo: String? = ""
    private var _targetStakeholders = ""                                                             // 画面で選択したTO指定の宛先。DB保存値と比較して変更ありなし判断
    /**
     * Colon-joined file ids of the draft's stored attachments, used both to query their details
     * and to detect attachment changes on close.
     */
    var _attachedFileId: String? = ""
    /**
     * Email flag as "0" or "1"; for a draft it is read from the server and compared with the
     * checkbox on close.
     */
    var _sendEmail: String? = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.mail_create)

        // クラスの初期値
        CTLNAME = "CtlMailCreate"
        // Set before anything else because findViews, the list adapters and the toasts all cast
        // _activity to Context.
        _activity = this


        // Order matters: findViews must create targetManager and the edit fields before
        // setVariables uses them, setTargetStakeholder needs the adapter made in findViews, and
        // srvMailData relies on _isUpdate and _mailId set by setVariables.
        setIntent()

        // View
        findViews()
        // ★変数の初期化★
        setVariables()
        // 宛先リストを取得し表示
        setTargetStakeholder()


        // データの設定
        // サーバデータ取得
        srvMailData()
    }

    /**
     * Toggles the recipient dropdown and swaps the add button's icon in the same step, so the icon
     * always matches the list state.
     */
    private fun changeSelectListVisibility() {
        if(rv_contacts.visibility == View.GONE) {
            rv_contacts.visibility = View.VISIBLE
            imb_add_to.setImageResource(R.drawable.ico_cmn10)
        } else {
            rv_contacts.visibility = View.GONE
            imb_add_to.setImageResource(R.drawable.ico_cmn03)
        }
    }

    // 宛先リストを表示
    private fun setTargetStakeholder() {
        // Reloads the recipients matching inputText into targetManager, then hands the refreshed
        // list to the adapter.
        targetManager.loadTargetStakeholder(_activity as Context, inputText)
        val targetStakeholderList = targetManager.targetStakeholderList
        mAdapter.setData(targetStakeholderList)

        // The list grows with its content up to six rows, then scrolls.
        val listSize = if (targetStakeholderList.size <= 6){
            targetStakeholderList.size
        }else{
            6
        }
        // Height is 50 dp per visible row scaled by _density; for example, 9 matches at density
        // 2.0 give 6 rows and 50 * 2.0 * 6 = 600 px, 2 matches give 200 px, and zero matches
        // collapse the list to 0.
        rv_contacts.layoutParams.height = (50 * _density * listSize).toInt()
    }

    /**
     * Reads ExtraKeyType and ExtraKeyParams to set the screen mode. With no type the screen stays
     * a blank new mail; an unrecognised type still writes the current _title and _contents into
     * the edit fields.
     */
    override fun setVariables() {
        // intentの取得
        val intent = intent
        // Every recognised type reads ExtraKeyParams through !!, so callers must always pass the
        // params array together with the type.
        val extraKayType = intent.getStringExtra("ExtraKeyType")
        // ExtraParamsでのデータを元に配列作成
        val extraKayParams = intent.getStringArrayExtra("ExtraKeyParams")

        val resources = resources
        // Read here, before onCreate calls setTargetStakeholder, which needs it for the dropdown
        // height.
        _density = resources.displayMetrics.density

        // 新規か下書きかでのモード設定
        _isUpdate = false

        //---------------------------------------------------------------------------------------------
        // เงื่อนไขการเข้ามาหน้าสร้าง ว่าเป็น新規 หรือ転送 หรือ返信 หรือ下書き อะไร
        //---------------------------------------------------------------------------------------------
        if (extraKayType != null) {
            //------------------------------------------------------------------------------------------
            // 「返信」でเข้ามา (replyボタンの場合)
            //------------------------------------------------------------------------------------------
            if (extraKayType == "reply") {
                // 返信
                // 引数の変換 extraKayParams[0]=_rgIdFrom  [1]=_title  [2]=_contents
                val _rgIdFrom = extraKayParams!![0]
                // Reply: the params are sender ids, title and body in that order, and the sender
                // ids become the recipient chips.
                _title = extraKayParams[1]
                _contents = extraKayParams[2]

                // 宛先を設定
                val targetStakeholderList = TargetStakeholderManager.convertRgIdsToTargetStakeholderList(applicationContext, _rgIdFrom)
                targetManager.setSelectedTargetStakeholderListToChips(targetStakeholderList)
            }
            //------------------------------------------------------------------------------------------
            // 「転送」でエントリした場合（forwardボタンの場合）
            //------------------------------------------------------------------------------------------
            else if (extraKayType == "forward") {
                // 転送
                // 引数の変換 extraKayParams[0]=_title  [1]=_contents  [2]=_comIdFrom  [3]=_attachedFile
                _title = extraKayParams!![0]
                // Forward: the params are title, body, source company id and the packed attachment
                // string, in that order.
                _contents = extraKayParams[1]
                val _comIdFrom = extraKayParams[2]
                // The forwarded files are only listed here; they are copied into this company's
                // storage when the mail is saved.
                val _attachedFile = extraKayParams[3]

                // 添付ファイルを設定
                setFowardAttachedFile(_comIdFrom, _attachedFile)
            }
            //------------------------------------------------------------------------------------------
            // 「下書き」でエントリした場合（draftボタンの場合）
            //------------------------------------------------------------------------------------------
            else if (extraKayType == "draft") {
                // 下書き
                _isUpdate = true
                // Draft: only the mail id is passed; everything else is loaded later by
                // srvMailData, which overwrites the edit fields set below.
                _mailId = extraKayParams!![0]
            }
            //------------------------------------------------------------------------------------------
            // 「target」でエントリした場合（targetボタンの場合）
            //------------------------------------------------------------------------------------------
            else if (extraKayType == "target") {
                // 宛先指定
                // 引数の変換 extraKayParams[0]=_rgIdTo
                val _rgIdTo = extraKayParams!![0]

                // 宛先を設定
                val targetStakeholderList = TargetStakeholderManager.convertRgIdsToTargetStakeholderList(applicationContext, _rgIdTo)
                // Target: the passed ids become the initial recipient chips, while title and body
                // keep their current values.
                targetManager.setSelectedTargetStakeholderListToChips(targetStakeholderList)
            }

            // タイトル、コンテンツ
            edit_mail_title.setText(_title)
            // Runs for every recognised type, so reply and forward prefill the fields here, while
            // draft and target write whatever _title and _contents hold at this point.
            edit_contents.setText(_contents)
        }
    }

    // 添付ファイルを設定(forward時)
    private fun setFowardAttachedFile(comIdFrom: String, attachedFile: String) {
        // attachedFileが無い場合はなにもしない
        if (attachedFile.isEmpty()) {
            // An empty string means the forwarded mail had no attachments.
            return
        }

        // The packed string separates files with ':' and each file's fields with '|', as
        // serverName|size|mimeType; for example "a.jpg|1200|image/jpeg:b.pdf|300|application/pdf"
        // yields two entries.
        val attachedFiles = attachedFile.split(":".toRegex()).toTypedArray()
        for (i in attachedFiles.indices) {
            // Each entry needs at least three fields; a shorter one throws an index error out of
            // setVariables.
            val attachedFileInfos = attachedFiles[i].split("\\|".toRegex()).toTypedArray()
            val serverFileName = attachedFileInfos[0]
            val fileSize = attachedFileInfos[1]
            val mimeType = attachedFileInfos[2]
            val localFileName = FileManager.getDisplayFileName(serverFileName)
            // An empty file id and isForward true mark the file as still stored under comIdFrom;
            // the save paths copy it to this company first, and the remove button skips the server
            // delete for it.
            val attachedFile = AttachedFile("", true, null, localFileName, comIdFrom, serverFileName, fileSize, mimeType)
            _attachmentFileList.add(attachedFile)
        }

        // ListViewにデータを表示
        lv_attachment_list.adapter = AttachmentFileListViewAdapter(
            _activity as Context,
            R.layout.mail_attachment_list_item,
            _attachmentFileList
        )
        // The panel starts hidden in this flow and is shown here because the forwarded list is
        // known to be non-empty.
        layout_attachment_list.visibility = View.VISIBLE
    }

    override fun findViews() {
        targetManager = TargetStakeholderManager(_activity as Context)

        img_close = findViewById(R.id.img_close)
        // Closing the screen goes through draft saving, which decides whether to save, discard, or
        // close unchanged.
        img_close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                createMailDraft()
            }
        })

        txt_header_title = findViewById(R.id.txt_header_title)
        txt_header_title.setText(getString(R.string.s5092))

        txt_create = findViewById(R.id.txt_create)
        txt_create.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                SendMail()
            }
        })

        edit_mail_title = findViewById(R.id.edit_mail_title)
        edit_contents = findViewById(R.id.edit_contents)
        cv_contacts = findViewById<ChipsView>(R.id.cv_contacts)
        // The chips text field gets a visible cursor, a pixel text size from text_size_m, and the
        // hint that stays while no chip exists.
        cv_contacts.editText.isCursorVisible = true
        cv_contacts.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_m))
        cv_contacts.editText.hint = getString(R.string.s5005)

        // chipsの追加・削除、テキスト入力の度に呼ばれる
        cv_contacts.setChipsListener(object : ChipsView.ChipsListener {
            override fun onChipAdded(chip : ChipsView.Chip) {
                // Any chip means the hint is no longer needed.
                cv_contacts.editText.hint = ""  // hintを削除
            }

            override fun onChipDeleted(chip : ChipsView.Chip) {
                // The hint returns only when the last chip is removed.
                if(cv_contacts.getChips().size == 0) {
                    cv_contacts.editText.hint = getString(R.string.s5005) // hintを追加
                }
            }

            override fun onTextChanged(text : CharSequence){
                // Typing any character opens the dropdown if it is closed; clearing the text
                // leaves the dropdown as it is.
                if(text.isNotEmpty()){
                    if(rv_contacts.visibility == View.GONE){
                        changeSelectListVisibility()
                    }
                }
                // Every change, including deletion to empty, refilters the dropdown with the new
                // text.
                inputText = text
                setTargetStakeholder()
            }
        })

        // Done here, before setVariables pushes reply or target recipients through targetManager.
        targetManager.setChipsView(cv_contacts)


        rv_contacts = findViewById(R.id.rv_contacts)
        rv_contacts.layoutManager = LinearLayoutManager(_activity as Context)
        // The divider and the adapter are inner classes of targetManager, so they are created from
        // that instance.
        rv_contacts.addItemDecoration(targetManager.DividerItemDecoration(_activity as Context))
        mAdapter = targetManager.ContactsAdapter()
        rv_contacts.adapter = mAdapter

        imb_add_to = findViewById(R.id.imb_add_to)
        imb_add_to.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                changeSelectListVisibility()
            }
        })
        imb_attachment_file = findViewById(R.id.imb_attachment_file)
        imb_attachment_file.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Picking is refused once MaxAttachmentCount files are attached; the count is
                // checked only at click time.
                if (_attachmentFileList.size >= MaxAttachmentCount) {
                    return
                }
                val imageManager = ImageManager()
                // リクエストコード1で画像選択（結果はonActivityResultで受け取る）
                imageManager.selectPictureAndCamera(_activity!!, false, 1)
            }
        })
        layout_footer = findViewById(R.id.layout_footer)
        chk_email = findViewById(R.id.chk_email)

        val layout = findViewById<DetectableKeyboardEventLayout>(R.id.mail_create_layout)
        // Hides the footer while the soft keyboard is up to leave room for typing.
        layout.setKeyboardListener(object : DetectableKeyboardEventLayout.KeyboardListener {
            override fun onKeyboardShown() {
                layout_footer.visibility = View.GONE
            }

            override fun onKeyboardHidden() {
                layout_footer.visibility = View.VISIBLE
                // Closing the keyboard also collapses an open recipient dropdown.
                if(rv_contacts.visibility == View.VISIBLE){
                    changeSelectListVisibility()
                }
            }
        })

        layout_attachment_list = findViewById(R.id.layout_attachment_list)
        // An adapter is bound to the attachment list at start; later changes set a new adapter
        // instead of notifying this one.
        lv_attachment_list = findViewById(R.id.lv_attachment_list)
        // データの設定
        lv_attachment_list.adapter = AttachmentFileListViewAdapter(
            _activity as Context,
            R.layout.mail_attachment_list_item,
            _attachmentFileList
        )
    }

    // メール送信
    private fun SendMail() {
        // Toasts are created on the main thread before the worker starts, so the worker only shows
        // prepared instances.
        toastContentNull = Toast.makeText(_activity as Context, getString(R.string.s5082), Toast.LENGTH_LONG)
        toastNull = Toast.makeText(_activity as Context, getString(R.string.s5007), Toast.LENGTH_LONG)
        toastSend = Toast.makeText(_activity as Context, getString(R.string.s5093), Toast.LENGTH_LONG)
        toastErr = Toast.makeText(_activity as Context, getString(R.string.s5119), Toast.LENGTH_LONG)
        toastErrLimit = Toast.makeText(_activity as Context, getString(R.string.s5173), Toast.LENGTH_LONG)

        // タイトルの前後スペースをトリム
        val title = edit_mail_title.text.toString().trim { it <= ' ' }
        // The body stays untrimmed; it is encoded later, after the search text has been built from
        // the raw version.
        var contents = edit_contents.text.toString()
        // 送信先(To)未選択の場合は送れない
        val _rgIdTo: String = targetManager.targetStakeholderSendFormat()

        // The body is checked first, then the recipients; only an exactly empty body is refused,
        // so a body of spaces passes, and an empty title is allowed.
        if (contents == "") {
            // 空の場合はトースト表示
            toastContentNull!!.show()
            return
        }  else if (_rgIdTo.isEmpty()) {
            toastNull!!.show()
            return
        }

        // Both buttons are disabled so a second send or a close-as-draft cannot start while the
        // worker runs.
        txt_create.isEnabled = false
        img_close.isEnabled = false

        //-----------------------------------------------------------------
        // 検索用文字列を作成
        //-----------------------------------------------------------------
        val searchWordsBuilder = StringBuilder()
        // Search text is the title, a space, the tag-stripped body, then each attachment's display
        // name after a space; for example, title "Plan", body "go" and file "a.jpg" give "Plan go
        // a.jpg".
        searchWordsBuilder.append(title).append(" ")
        searchWordsBuilder.append(ConvertManager.htmlTagRemover(contents))
        for (file in _attachmentFileList) { // 添付ファイル
            searchWordsBuilder.append(" ").append(file.localFileName)
        }

        val loadingView = CtlLoading(this)
        loadingView.show()

        //-----------------------------------------------------------------
        // 送信用文字列を作成
        //-----------------------------------------------------------------
        val sendEmail = if (chk_email.isChecked) "1" else "0"

        // HTMLエンコードして改行を<BR>に変換
        contents = ConvertManager.htmlEncode(contents)!!
        // Encoding runs before the newline swap, so the inserted <BR> tags stay intact; "a\nb"
        // ends as "a<BR>\nb".
        contents = contents.replace("\n".toRegex(), "<BR>\n")
        // 検索対象文字列
        val searchWords = searchWordsBuilder.toString()

        // Handler() binds to the current thread's looper; this method runs from a click, so posts
        // land on the main thread.
        val handler = Handler()
        // The worker runs the whole save in order: forwarded-file copies, the total-size check,
        // the upsert with list refresh, the local table refresh, then a push notice. Any early
        // return skips the closing post at the end, leaving the screen open for another try.
        Thread(Runnable {
            val csvManager = CsvManager()
            val sqliteManager = SQLiteManager()
            // Cleared so that the closing post sees OK only if this run got a server result that
            // passed.
            sqlResult = null
            try {
                //-----------------------------------------------------------------
                // 添付ファイルのコピー処理
                //-----------------------------------------------------------------
                for (file in _attachmentFileList) {
                    // Forwarded files are copied on the server from their source company into this
                    // company's mail area; after a successful copy the entry points at the new
                    // name and is no longer marked as forwarded, so a retry does not copy it
                    // again.
                    if (file.isForward) {
                        // サーバー上でファイルをコピー
                        val newServerFileName = httpConnect.http2FileCopy(
                            LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                            file.serverFileName, file.comId, LoginInfo.ComId, "mail")
                        // An empty name means the copy failed; the save stops, and files copied so
                        // far keep their new names.
                        if (newServerFileName.isEmpty()) {
                            Log.e(CTLNAME, "#### ファイルコピー失敗 http2FileCopy() ##### sqlResult=$sqlResult")
                            return@Runnable
                        } else {
                            file.serverFileName = newServerFileName // 新しいサーバーファイル名で差し替え
                            file.isForward = false
                        }
                    }
                }

                //-----------------------------------------------------------------
                // 添付ファイルの合計サイズチェック
                //-----------------------------------------------------------------
                // 添付ファイルの合計サイズ算出
                var totalFileSize: Long = 0
                // Sizes are byte counts stored as strings on each entry and summed with
                // ConvertManager.toLong; for example, "1200" and "300" give 1500.
                for (file in _attachmentFileList) {
                    val fileSize = file.fileSize
                    totalFileSize += ConvertManager.toLong(fileSize!!)
                }
                // サーバーで合計サイズをチェック
                sqlResult = httpConnect.http2data(
                    LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                    "SELECT [dbo].[Mail_CheckFileSharingFileSize](@1, @2) ",
                    arrayOf(LoginInfo.RgId, totalFileSize.toString())
                )
                // A failed size query stops the save without a toast; only the log records it.
                if (httpConnect.checkSqlResult(sqlResult) != HttpConnect.SrvSqlReturn.OK) {
                    Log.e(CTLNAME, "#### 添付ファイル合計サイズチェック　エラー発生 ##### sqlResult=$sqlResult")
                    return@Runnable
                } else {
                    val checkResult = httpConnect.httpResultSplit(sqlResult as String)
                    // The first column of the first row is the function's verdict, and 1 means the
                    // total is over the allowed size.
                    val result = checkResult[0]!![0]!!.toInt()
                    // sqlResult is cleared here, so the size check's OK is not taken for a
                    // saved mail.
                    if (result == 1) {
                        sqlResult = null
                        toastErrLimit!!.show()
                        return@Runnable
                    }
                }

                //-----------------------------------------------------------------
                // メール登録
                //-----------------------------------------------------------------
                val attachedFileInfoList = convertAttachedFileListToSendFormat(_attachmentFileList as ArrayList<AttachedFile?>)

                // A send from an opened draft uses MailType.Draft, otherwise MailType.Receive;
                // that kind and MailType.Send are the two lists requested back and replaced
                // locally.
                val mailType = if(_mailId!!.isNotEmpty()) MailType.Draft else MailType.Receive
                val csvParamRow1 = csvManager.createCsvCustom(
                    "EXECUTE [dbo].[upsert_mail] @1, @2, @3, @4, @5, @6, @7, @8 ",
                    LoginInfo.RgId!!, _mailId!!, title, contents, searchWords, _rgIdTo, sendEmail, attachedFileInfoList
                )
                // The second statement fetches up to ten rows of the mailType list and the sent
                // list in the same request as the upsert, so the local table can be refreshed from
                // one reply.
                val csvParamRow2 = arrayOf(
                    "SELECT TOP 10                        rgId                          ,mailID                       ,mailSkewerID                 ,sendRecivedKind              ,rgIdFrom                     ,comIdFrom                    ,empNameFrom                  ,profileImageFrom             ,rgIdTo                       ,empNameTo                    ,title                        ,useTitle                     ,contents                     ,unread                       ,sendDate                     ,intervalTime                 ,attachedFileId               ,imageAttachCount             ,readCount                    ,attachedFileDeleted          ,registDate                   ,updateDate                   ,deleted                FROM [dbo].[Mail_GetMailList](@1, @2, @3, @4, @5)  ORDER BY sortColumn ; ",
                    LoginInfo.RgId!!, mailType.string,
                    MailType.Send.string, "", ""
                )
                // Both statements go as one CSV body, each row ending with a newline, and
                // http2datas returns one result for the batch.
                val csvParam = csvParamRow1 + "\n" + csvManager.createCsv(csvParamRow2) + "\n"
                sqlResult = httpConnect.http2datas(
                    LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, csvParam
                )
                // サーバ側の処理が失敗した場合
                if (httpConnect.checkSqlResult(sqlResult) != HttpConnect.SrvSqlReturn.OK) {
                    // On a server failure the error toast shows and the early return keeps the
                    // screen open.
                    toastErr!!.show()
                    Log.e(CTLNAME, "#### SendMail() サーバ側でエラー発生 ##### sqlResult=$sqlResult")
                    return@Runnable
                }

                //-----------------------------------------------------------------
                // メールローカルDBを更新 (UPDATE)
                //-----------------------------------------------------------------
                val rasDb = Ras_db(_activity as Context)
                // 入れ替え対象のsendRecivedKind
                val whereArgs = arrayOf(mailType.string, MailType.Send.string)
                // The DELETE and INSERT texts given here remove local rows of the two kinds in
                // whereArgs and re-add the rows returned in sqlResult; the placeholders after the
                // null _id follow the list query's columns in the same order.
                sqliteManager.deleteInsert(rasDb, sqlResult,
                    "DELETE FROM mail  WHERE sendRecivedKind = ?     OR sendRecivedKind = ? ;",
                    "INSERT INTO mail    (_id                      ,rgId                     ,mailID                   ,mailSkewerID             ,sendRecivedKind          ,rgIdFrom                 ,comIdFrom                ,empNameFrom              ,profileImageFrom         ,rgIdTo                   ,empNameTo                ,title                    ,useTitle                 ,contents                 ,unread                   ,sendDate                 ,intervalTime             ,attachedFileID           ,imageAttachCount         ,readCount                ,attachedFileDeleted      ,registDate               ,updateDate               ,deleted                  )        VALUES     (null        ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?       );        ",
                    whereArgs
                )

                // PUSH通知
                val _result = httpConnect.http2Push("", LoginInfo.EmpName + " : " + title, "mail", LoginInfo.RgId)
                // The push result is only logged; a failed push neither undoes the save nor keeps
                // the screen open.
                Logger.d(CTLNAME, "push notification mail result=$_result")
            } catch (e: Exception) {
                Log.e(CTLNAME, "#### SendMail() エラー発生 ##### e=$e")
            } finally {
                // Runs on every exit path, including early returns, so the loading view always
                // closes.
                loadingView.close()
                // The buttons come back when the thread ends, so a refused or failed save can be
                // retried.
                handler.post { txt_create.isEnabled = true; img_close.isEnabled = true }
            }
            // Reached only when the try block ran to its end or an exception was caught; the
            // screen closes with RESULT_OK only if sqlResult then holds an OK result.
            handler.post(object: Runnable {
                override fun run() {
                    // サーバ側の処理が成功した場合のみ画面を閉じる
                    if (httpConnect.checkSqlResult(sqlResult) == HttpConnect.SrvSqlReturn.OK) {
                        SystemManager.disableSoftKeyboard(_activity as Activity)
                        toastSend!!.show()
                        setResult(RESULT_OK)
                        finish()
                    }
                }
            })
        }).start()
    }

    // メール下書き登録
    private fun createMailDraft(){
        // The draft toasts fill the {0} slot of the saved and failed messages with the same label
        // string.
        toastSend = Toast.makeText(_activity as Context, getString(R.string.s5319).replace("{0}",getString(R.string.s5310)), Toast.LENGTH_LONG)
        toastErr = Toast.makeText(_activity as Context, getString(R.string.s5320).replace("{0}",getString(R.string.s5310)), Toast.LENGTH_LONG)
        toastErrLimit = Toast.makeText(_activity as Context, getString(R.string.s5173), Toast.LENGTH_LONG)


        // タイトルの前後スペースをトリム
        val title = edit_mail_title.text.toString().trim { it <= ' ' }
        var contents = edit_contents.text.toString()
        val sendEmail = if (chk_email.isChecked) "1" else "0"
        // 送信先(To)未選択は可とする
        val _rgIdTo = targetManager.targetStakeholderSendFormat()

        //未選択の場合は保存しない
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(contents) && !chk_email.isChecked && _rgIdTo.isEmpty() && _attachmentFileList.size == 0) {
            // A screen with nothing entered closes without saving and reports RESULT_CANCELED.
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        //入力した情報が変更していない場合、保存しないで、画面を閉じる
        if (_mailId!!.isNotEmpty()) {
            // For an opened draft, the attachments are compared with the stored ids to decide
            // whether anything changed.
            var isChangedAttachedFile = false
            // With no stored ids, any attachment now present counts as a change.
            if (_attachedFileId!!.isEmpty()) {
                isChangedAttachedFile = _attachmentFileList.size > 0
            } else if (_attachmentFileList.size > 0) {
                val stringBuilder = StringBuilder()
                for (file in _attachmentFileList) {
                    stringBuilder.append(":").append(file.fileID)
                }
                // Entries are joined as ':' plus id and the leading ':' dropped; stored "12:15"
                // with entries 12 and 15 gives "12:15" and no change, while a newly picked file
                // with an empty id gives "12:15:" and counts as changed.
                isChangedAttachedFile = _attachedFileId != stringBuilder.substring(1)
            } else {
                // Stored ids but no entries left means that files were removed.
                isChangedAttachedFile = true
            }
            // The body is compared with _mailContents, the tag-stripped text that showViewMailData
            // put on screen, so an untouched draft matches even though the stored body holds HTML;
            // recipients are compared with the format captured there too.
            if (title == _title && contents == _mailContents && sendEmail == _sendEmail && _rgIdTo == _targetStakeholders && !isChangedAttachedFile) {
                setResult(RESULT_CANCELED)
                finish()
                return
            }
        }

        // Locks both buttons for the same reason as in SendMail, until the worker's finally block
        // posts them back.
        txt_create.isEnabled = false
        img_close.isEnabled = false

        //-----------------------------------------------------------------
        // 検索用文字列を作成
        //-----------------------------------------------------------------
        val searchWordsBuilder = StringBuilder()
        searchWordsBuilder.append(title).append(" ")
        searchWordsBuilder.append(ConvertManager.htmlTagRemover(contents))
        for (file in _attachmentFileList) { // 添付ファイル
            searchWordsBuilder.append(" ").append(file.localFileName)
        }

        val loadingView = CtlLoading(this)
        loadingView.show()

        // HTMLエンコードして改行を<BR>に変換
        contents = ConvertManager.htmlEncode(contents)!!
        contents = contents.replace("\n".toRegex(), "<BR>\n")
        val searchWords = searchWordsBuilder.toString()

        // Bound to the main thread's looper because this runs from the close button's click.
        val handler = Handler()

        // The same steps as SendMail, but calling upsert_mail_draft and refreshing only the draft
        // list. Unlike sending, a failed upsert still reaches the closing post, which then closes
        // with RESULT_CANCELED; early returns from the copy or size steps keep the screen open.
        Thread(Runnable {
            val csvManager = CsvManager()
            val sqliteManager = SQLiteManager()
            sqlResult = null
            try {
                //-----------------------------------------------------------------
                // 添付ファイルのコピー処理
                //-----------------------------------------------------------------
                for (file in _attachmentFileList) {
                    // Same copy step as sending; a copied file stays marked as no longer forwarded
                    // even if the draft save fails afterwards.
                    if (file.isForward) {
                        // サーバー上でファイルをコピー
                        val newServerFileName = httpConnect.http2FileCopy(
                            LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                            file.serverFileName, file.comId, LoginInfo.ComId, "mail"
                        )
                        if (newServerFileName.isEmpty()) {
                            Log.e(CTLNAME, "#### ファイルコピー失敗 http2FileCopy() ##### sqlResult=$sqlResult")
                            return@Runnable
                        } else {
                            file.serverFileName = newServerFileName // 新しいサーバーファイル名で差し替え
                            file.isForward = false
                        }
                    }
                }

                //-----------------------------------------------------------------
                // 添付ファイルの合計サイズチェック
                //-----------------------------------------------------------------
                // 添付ファイルの合計サイズ算出
                var totalFileSize: Long = 0
                for (file in _attachmentFileList) {
                    val fileSize = file.fileSize
                    totalFileSize += ConvertManager.toLong(fileSize!!)
                }
                // サーバーで合計サイズをチェック
                sqlResult = httpConnect.http2data(
                    LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                    "SELECT [dbo].[Mail_CheckFileSharingFileSize](@1, @2) ",
                    arrayOf(LoginInfo.RgId, totalFileSize.toString())
                )
                if (httpConnect.checkSqlResult(sqlResult) != HttpConnect.SrvSqlReturn.OK) {
                    Log.e(CTLNAME, "#### 添付ファイル合計サイズチェック　エラー発生 ##### sqlResult=$sqlResult")
                    return@Runnable
                } else {
                    val checkResult = httpConnect.httpResultSplit(sqlResult as String)
                    val result = checkResult[0]!![0]!!.toInt()
                    // Over the limit: sqlResult is cleared and the screen stays open.
                    if (result == 1) {
                        sqlResult = null
                        toastErrLimit!!.show()
                        return@Runnable
                    }
                }

                //-----------------------------------------------------------------
                // メール登録
                //-----------------------------------------------------------------
                val attachedFileInfoList = convertAttachedFileListToSendFormat(_attachmentFileList as ArrayList<AttachedFile?>)

                val csvParamRow1 = csvManager.createCsvCustom(
                    "EXECUTE [dbo].[upsert_mail_draft] @1, @2, @3, @4, @5, @6, @7, @8 ",
                    LoginInfo.RgId!!, _mailId!!, title, contents, searchWords, _rgIdTo, sendEmail, attachedFileInfoList
                )
                // Only the draft list is requested back; the remaining three parameters are passed
                // empty.
                val csvParamRow2 = arrayOf(
                    "SELECT TOP 10                        rgId                          ,mailID                       ,mailSkewerID                 ,sendRecivedKind              ,rgIdFrom                     ,comIdFrom                    ,empNameFrom                  ,profileImageFrom             ,rgIdTo                       ,empNameTo                    ,title                        ,useTitle                     ,contents                     ,unread                       ,sendDate                     ,intervalTime                 ,attachedFileId               ,imageAttachCount             ,readCount                    ,attachedFileDeleted          ,registDate                   ,updateDate                   ,deleted                FROM [dbo].[Mail_GetMailList](@1, @2, @3, @4, @5)  ORDER BY sortColumn ; ",
                    LoginInfo.RgId!!, MailType.Draft.string,
                    "", "", ""
                )
                val csvParam = csvParamRow1 + "\n" + csvManager.createCsv(csvParamRow2) + "\n"
                sqlResult = httpConnect.http2datas(
                    LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, csvParam
                )

                // サーバ側の処理が成功した場合
                if (httpConnect.checkSqlResult(sqlResult) == HttpConnect.SrvSqlReturn.OK) {
                    //-----------------------------------------------------------------
                    // メールローカルDBを更新 (UPDATE)
                    //-----------------------------------------------------------------
                    val rasDb = Ras_db(_activity as Context)
                    // 入れ替え対象のsendRecivedKind
                    val whereArgs = arrayOf(MailType.Draft.string, "")
                    // Replaces the local draft rows with the fresh draft list from the same reply.
                    sqliteManager.deleteInsert(
                        rasDb, sqlResult,
                        "DELETE FROM mail  WHERE sendRecivedKind = ?     OR sendRecivedKind = ? ;",
                        "INSERT INTO mail    (_id                      ,rgId                     ,mailID                   ,mailSkewerID             ,sendRecivedKind          ,rgIdFrom                 ,comIdFrom                ,empNameFrom              ,profileImageFrom         ,rgIdTo                   ,empNameTo                ,title                    ,useTitle                 ,contents                 ,unread                   ,sendDate                 ,intervalTime             ,attachedFileID           ,imageAttachCount         ,readCount                ,attachedFileDeleted      ,registDate               ,updateDate               ,deleted                  )        VALUES     (null        ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?         ,?       );        ",
                        whereArgs
                    )
                } else {
                    // Unlike SendMail, execution continues after this toast to the closing post,
                    // which closes the screen as cancelled.
                    toastErr!!.show()
                    Log.e(CTLNAME, "#### createMailDraft() サーバ側でエラー発生 ##### sqlResult=$sqlResult")
                }
            } catch (e: Exception) {
                Log.e(CTLNAME, "#### createMailDraft() エラー発生 ##### e=$e")
            } finally {
                loadingView.close()
                // The buttons come back when the thread ends, so a refused or failed save can be
                // retried.
                handler.post { txt_create.isEnabled = true; img_close.isEnabled = true }
            }
            handler.post(object: Runnable {
                override fun run() {
                    // サーバ側の処理結果をセットして画面を閉じる
                    if (httpConnect.checkSqlResult(sqlResult) == HttpConnect.SrvSqlReturn.OK) {
                        toastSend!!.show()
                        setResult(RESULT_OK)
                    } else {
                        // The screen closes in both cases once this post runs, with RESULT_OK only
                        // for a saved draft.
                        setResult(RESULT_CANCELED)
                    }
                    SystemManager.disableSoftKeyboard(_activity as Activity)
                    finish()
                }
            })
        }).start()
    }

    /**
     * Receives the picker result started with request code 1 by the attachment button. The
     * thumbnail is decoded here on the main thread, resizing and upload run on a worker, and the
     * entry appears only after the upload returns a server file name.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 画像関係（画像選択のリクエストコード1）
        if (requestCode == 1) {
            // A cancelled pick is only logged, and no entry is added.
            if (resultCode == RESULT_OK) {
                try {
                    // 選択ファイルのパスを取得
                    val selectPictureFilePath = ImageManager.getSelectedFilePath(applicationContext, data!!)
                    // An empty path means no usable file was returned.
                    if (selectPictureFilePath.isEmpty()) {
                        return
                    }

                    // ファイル名
                    val fileName = File(selectPictureFilePath).name
                    // サムネイルを取得
                    _bitmap = ImageManager.decodeSampledBitmapFromFile(
                        selectPictureFilePath, 320, 320
                    )
                    // A null thumbnail throws at this line and is caught by the outer try, so
                    // nothing is uploaded.
                    Logger.i(CTLNAME, "ThumbnailSize width:" + _bitmap!!.width + " height:" + _bitmap!!.height)

                    // Created on the main thread so the list refresh posted from the worker runs
                    // there.
                    val handler = Handler()
                    Thread(Runnable {
                        try {
                            // 画像ファイルを縮小保存
                            val reduceFilePath = ImageManager.reduceSizeSave(applicationContext, selectPictureFilePath)
                            // An empty path means resizing failed, and the pick is dropped without
                            // a message.
                            if (reduceFilePath.isEmpty()) {
                                return@Runnable
                            }

                            //-----------------------------------------------------------------
                            // サーバーに添付ファイルアップロード
                            //-----------------------------------------------------------------
                            val httpConnect = HttpConnect()
                            // A null server name ends the worker without adding an entry.
                            val serverFileName = httpConnect.httpUploadFile(
                                LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                                reduceFilePath, "mail")
                                    ?: return@Runnable

                            //-----------------------------------------------------------------
                            // 圧縮画像のファイルサイズ(byte)とMIMEタイプを取得して、圧縮画像は削除
                            //-----------------------------------------------------------------
                            val imageInfo =
                                ImageManager.getImageInfo(reduceFilePath)
                            // Size and MIME type come from the resized file, which is the one
                            // uploaded, not from the original pick.
                            val fileSize = imageInfo["length"]
                            val mimeType = imageInfo["mimetype"]
                            // Removed only after its size was read, since getImageInfo needs the
                            // file.
                            ImageManager.removeFile(applicationContext, reduceFilePath) // 作成した圧縮画像は削除

                            // 添付ファイルリストに追加
                            val attachedFile = AttachedFile("", false, _bitmap, fileName, LoginInfo.ComId, serverFileName, fileSize, mimeType)
                            // New uploads get an empty file id and isForward false; the empty id
                            // makes a reopened draft count as changed, and the remove button
                            // deletes such a file from the server.
                            _attachmentFileList.add(attachedFile)

                        } catch (e: Exception) {
                            Logger.e(CTLNAME, "#### 添付ファイルアップロード失敗 ##### e=$e")
                            return@Runnable
                        } finally {
                        }
                        // The adapter is rebuilt on the main thread; an exception in the worker
                        // returns before this post, so the list is not redrawn.
                        handler.post {
                            // ListViewにデータを表示
                            lv_attachment_list.adapter = AttachmentFileListViewAdapter(
                                _activity as Context,
                                R.layout.mail_attachment_list_item,
                                _attachmentFileList
                            )
                            layout_attachment_list.visibility = View.VISIBLE
                        }
                    }).start()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (resultCode == RESULT_CANCELED) {
                Logger.i(CTLNAME, "画像選択キャンセル")
            }
        }
    }

    // サーバーデータ取得
    private fun srvMailData() {
        // 新規の場合は何もしない
        if (!_isUpdate) {
            // A new mail has nothing to load, and no loading view is shown.
            return
        }
        val loadingView = CtlLoading(this)
        loadingView.show()

        // Uses the main looper, so the repaint in the post runs on the main thread.
        val handler = Handler(Looper.getMainLooper())
        // Loads the draft row, then its attachment rows, into fields, then repaints on the main
        // thread. The repaint is posted even after errors, so showViewMailData may run with fields
        // still holding their earlier values.
        Thread(Runnable {
            val httpConnect = HttpConnect()
            try {
                //-------------------------------------------------------------------------------------
                // mailテーブルから取得 (draftのもの)
                //-------------------------------------------------------------------------------------
                // SELECT
                var sqlResult = httpConnect.http2data(
                    LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                    "SELECT         rgId                         ,mailID                       ,mailSkewerID                 ,sendRecivedKind              ,rgIdFrom                     ,comIdFrom                    ,empNameFrom                  ,profileImageFrom             ,rgIdTo                       ,empNameTo                    ,title                        ,useTitle                     ,contents                     ,unread                       ,sendDate                     ,intervalTime                 ,attachedFileId               ,imageAttachCount             ,readCount                    ,attachedFileDeleted          ,mailSending                  ,registDate                   ,updateDate                   ,deleted                FROM [dbo].[Mail_GetMail](@1, @2) ",
                    arrayOf(LoginInfo.RgId, _mailId)
                )

                // サーバ側の処理が成功した場合
                if (httpConnect.checkSqlResult(sqlResult) == HttpConnect.SrvSqlReturn.OK) {
                    // 各々のレコードに分割
                    val decodeMailAll = httpConnect.httpResultSplit(sqlResult as String)
                    // データを各自格納
                    _mailId = decodeMailAll[0]!![1]
                    // Column positions follow the SELECT list: 1 mailID, 8 rgIdTo, 10 title, 12
                    // contents, 16 attachedFileId, and 20 mailSending, which fills _sendEmail.
                    _rgIdTo = decodeMailAll[0]!![8]
                    _title = decodeMailAll[0]!![10]
                    _contents = decodeMailAll[0]!![12]
                    _attachedFileId = decodeMailAll[0]!![16]
                    _sendEmail = decodeMailAll[0]!![20]

                    //---------------------------------------------------------------------------------
                    // fileSharingMailテーブルから取得（添付ファイル）
                    //---------------------------------------------------------------------------------
                    sqlResult = httpConnect.http2data(
                        LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                        "SELECT                        [rgId]                  ,[comID]                 ,[fileID]                ,[fileName]              ,[fileSize]              ,[mimeType]              ,[registDate]            ,[updateDate]            ,[deleted]         FROM [dbo].[Mail_GetFileSharingMailList](@1, @2)  ORDER BY fileID         ",
                        arrayOf(_attachedFileId, LoginInfo.RgId)
                    )
                    // Attachment rows are read as 1 comID, 2 fileID, 3 fileName, 4 fileSize and 5
                    // mimeType; fileName serves as the server file name, and the display name is
                    // derived from it.
                    if (httpConnect.checkSqlResult(sqlResult) == HttpConnect.SrvSqlReturn.OK) {
                        val decodeFileShareMailAll = httpConnect.httpResultSplit(sqlResult as String)
                        // Cleared first so the list holds exactly the server's rows.
                        _attachmentFileList.clear()
                        var i = 0
                        while (i < decodeFileShareMailAll.size) {
                            val serverFileName  = decodeFileShareMailAll[i]!![3]
                            val comId           = decodeFileShareMailAll[i]!![1]
                            val fileId          = decodeFileShareMailAll[i]!![2]
                            val localFileName = FileManager.getDisplayFileName(serverFileName)
                            val fileSize        = decodeFileShareMailAll[i]!![4]
                            val mimeType        = decodeFileShareMailAll[i]!![5]
                            val attachedFile = AttachedFile(fileId, false, null, localFileName, comId, serverFileName, fileSize, mimeType)
                            _attachmentFileList.add(attachedFile)
                            i++
                        }
                    }

                    // インターネット接続が出来ない場合
                } else {
                    // Reached only when the draft row query fails; a failed attachment query
                    // passes without a message.
                    toastErrInternet!!.show()
                }
            } catch (e: Exception) {
                Logger.e(CTLNAME, "getSrvMailData() e=$e")
            } finally {}

            // Posted on every path, and the loading view closes in the finally block even if
            // repainting throws.
            handler.post(object : Runnable {
                override fun run() {
                    try {
                        // 画面を書き換え
                        showViewMailData()
                    } catch (e: Exception) {
                        Logger.e(CTLNAME, "getSrvMailData() handler.post e=$e")
                    } finally {
                        loadingView.close()
                    }
                }
            })
        }).start()
    }

    // 画面を書き換え
    fun showViewMailData() {
        // タイトル
        edit_mail_title.setText(_title)
        // コンテンツ（HTMLタグを除去）
        _mailContents = ConvertManager.htmlTagRemover(_contents!!)
        // The stored body is HTML; the stripped text is both shown and kept in _mailContents for
        // the no-change check on close.
        edit_contents.setText(_mailContents)
        // メール送信
        chk_email.isChecked = _sendEmail == "1"

        // 宛先を設定
        val targetStakeholderList = TargetStakeholderManager.convertRgIdsToTargetStakeholderList(applicationContext, _rgIdTo!!)
        // Recipient ids become chips, and the same list, converted to the send format, is kept in
        // _targetStakeholders as the baseline for the close-time comparison.
        targetManager.setSelectedTargetStakeholderListToChips(targetStakeholderList)

        // 画面のTO指定ユーザーを変数に保持（DB保存値と比較して変更ありなし判断）
        _targetStakeholders = TargetStakeholderManager.convertTargetStakeholderListToTargetStakeholderFormat(targetStakeholderList)

        // 添付ファイル
        if (_attachmentFileList.size > 0) {
            // The attachment panel is shown only when the draft has files; otherwise it keeps its
            // current visibility.
            lv_attachment_list.adapter = AttachmentFileListViewAdapter(_activity as Context, R.layout.mail_attachment_list_item, _attachmentFileList)
            layout_attachment_list.visibility = View.VISIBLE
        }
    }

    /**
     * Left empty; this screen reads its views directly in SendMail and createMailDraft.
     */
    override fun contentsFromView() {
    }

    /**
     * Fetches the recipient employee and section masters from the server into the local database
     * on a worker thread; a failure in either is logged, and the posted follow-up runs anyway and
     * does nothing.
     */
    override fun getSrvInsertSqlite() {
        val rasDb = Ras_db(this)
        val initialManager = InitialManager()

        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            try {
                try {
                    // メール送信先ユーザー
                    initialManager.insertSqliteFromSrvEmpMaster(
                        rasDb,
                        LoginInfo.RgId,
                        LoginInfo.ComId,
                        LoginInfo.ClientId,
                        LoginInfo.SyncPassword
                    )
                    // メール送信先組織
                    initialManager.insertSqliteFromSrvSectionMaster(
                        rasDb,
                        LoginInfo.ComId,
                        LoginInfo.ClientId,
                        LoginInfo.SyncPassword,
                        LoginInfo.RgId
                    )
                } catch (e: java.lang.Exception) {
                    Log.e(
                        (CTLNAME),
                        "#####サーバからデータを取得してSQLiteにインサート DBのエクセプション発生 getSrvInsertSqlite()##### e=$e"
                    )
                } finally {
                }
            } finally {
            }
            handler.post(object : Runnable {
                override fun run() {
                    // インサート結果に関わらず、ここに戻る
                }
            })
        }).start()
    }

    /**
     * Always 0; no extra loading is done here.
     */
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }

    /**
     * Left empty; intent extras are read in setVariables.
     */
    override fun setIntent() {
    }


    /**
     * Draws attachment rows with a thumbnail or a generic icon, the file name and a remove button.
     * ArrayAdapter gets 0 as its layout because getView inflates itemLayout itself.
     */
    private inner class AttachmentFileListViewAdapter internal constructor(
        mContext: Context,
        itemLayout: Int,
        list: List<AttachedFile>
    ) :
        ArrayAdapter<AttachedFile>(mContext, 0, list) {
        private val itemLayout: Int
        private val inflater: LayoutInflater
        /**
         * Holds the entry of the row being drawn and is reassigned at the start of each getView
         * call.
         */
        private var data: AttachedFile? = null

        init {
            this.itemLayout = itemLayout
            this.inflater =
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = inflater.inflate(itemLayout, parent, false)
            }
            // Reads the outer _attachmentFileList rather than the adapter's own list; every
            // adapter here is built on that same list, so the positions agree.
            data = _attachmentFileList[position]



            // 端末内の画像
            val img_attachment = convertView!!.findViewById<ImageView>(R.id.img_attachment)
            // Files without a bitmap, that is forwarded ones or ones loaded from a draft, show a
            // tinted attachment icon 22 dp high; picked images show their thumbnail.
            if (data!!.imageBitmap == null) {
                img_attachment.setImageResource(R.drawable.ic_attachment_black_24dp)
                img_attachment.setColorFilter(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.icon, null
                    )
                )


                val applicationContext = applicationContext
                val s = 22 // 希望のDIP値
                val size = ConvertManager.convertDipToPixel(applicationContext, s.toFloat())

                // The cast requires the icon's parent in mail_attachment_list_item to be a
                // LinearLayout.
                val layoutParams = img_attachment.layoutParams as LinearLayout.LayoutParams
                layoutParams.height = size
            } else {
                img_attachment.setImageBitmap(data!!.imageBitmap)
            }

            // ファイル名
            val txt_file_name = convertView.findViewById<TextView>(R.id.txt_file_name)
            txt_file_name.text = data!!.localFileName

            // 添付ファイル削除ボタン
            val imb_remove_file = convertView.findViewById<ImageButton>(R.id.imb_remove_file)
            imb_remove_file.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The position is the one captured when this row was drawn; the list is
                    // rebuilt right after removal, so every row's captured position becomes
                    // current again.
                    val file = _attachmentFileList[position]
                    val serverFileName = file.serverFileName
                    // データを削除
                    _attachmentFileList.removeAt(position)
                    // A new adapter is set instead of notifying the old one, so all rows redraw
                    // with updated positions.
                    lv_attachment_list.adapter = AttachmentFileListViewAdapter(
                        _activity as Context,
                        R.layout.mail_attachment_list_item,
                        _attachmentFileList
                    )
                    if (_attachmentFileList.size == 0) {
                        layout_attachment_list.visibility = View.GONE
                    }

                    // サーバーファイル削除
                    val runnable =
                        Runnable {
                            try {
                                // サーバーのファイルを削除
                                val httpConnect = HttpConnect()
                                // The delete always uses the own company id. Forwarded files that
                                // have not yet been copied are not deleted.
                                httpConnect.http2FileDelete(
                                    LoginInfo.ComId,
                                    LoginInfo.ClientId,
                                    LoginInfo.SyncPassword,
                                    serverFileName,
                                    LoginInfo.ComId,
                                    "mail"
                                )
                            } catch (e: Exception) {
                                Logger.e(CTLNAME, "#### サーバーファイル削除失敗 ##### e=$e")
                            } finally {
                            }
                        }


                    if (!file.isForward) {
                        // Deletion runs on its own thread after the row is already gone, and a
                        // failure is only logged.
                        Thread(runnable).start()
                    }
                }
            })
            return convertView
        }
    }

    companion object {
        /**
         * Attachment cap, checked when the picker button is pressed.
         */
        private const val MaxAttachmentCount = 10
    }
}
