/*
 * Shows a single mail in full and offers reply, reply-all, forward, a read list and attachment
 * downloads. onCreate sets the activity reference, builds the two target intents, binds the views
 * and resolves the mail id from the launch intent or from the stored push id. It then fetches the
 * mail on a worker thread through the base class, and results are handed back on the main thread.
 * showViewData copies the underscore fields into the views and builds a three-column attachment
 * grid. _dlFile carries the tapped attachment across the permission request or document picker, so
 * a download can finish in onRequestPermissionsResult or onActivityResult.
 */
package jp.bravavo.rgroup.android.googleplay

import android.Manifest
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.gridlayout.widget.GridLayout

import java.util.Locale

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.FileManager
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.NoticeManager
import jp.bravavo.rgroup.android.googleplay.share.PermissionManager
import jp.bravavo.rgroup.android.googleplay.share.PreferencesManager
import jp.bravavo.rgroup.android.googleplay.share.RActivityManager
import jp.bravavo.rgroup.android.googleplay.share.TextViewManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

/**
 * Detail screen for one mail; the underscore fields hold the mail's values as plain strings, and
 * showViewData reads them.
 */
class CtlMailDetails : CtlMailBase(), ControllerInterface {
        /**
         * Parsed by TimeManager.stringToCalendar inside showViewData with !!, so it must be
         * non-null before that method runs.
         */
        var _sendDate: String? = null

        /**
         * Only the exact string "1" shows the title row and adds the "Re: " or "Fw: " subject
         * prefix; any other value, null included, hides the title and its border line.
         */
        var _useTitle: String? = null
        /**
         * Starts as an empty string rather than null, so the title view can be assigned before any
         * data arrives.
         */
        var _title: String? = ""
        var _contents: String? = ""
        var _unread: String? = null
        var _rgIdFrom: String? = null
        var _empNameFrom: String? = null
        var _comIdFrom: String? = null
        var _profileImageFrom: String? = null
        /**
         * Treated by Reply as a comma-separated list of ids, e.g. "3,5,7".
         */
        var _rgIdTo: String? = null
        var _empNameTo: String? = null
        var _readCount: String? = null
        var _mailSkewerId: String? = null
        var _mailId: String? = null
        var _attachedFileId: String? = null
        var _imageAttachCount: String? = null
        var _intervalTime: String? = null
        var _sendRecivedKind: String? = null
        var _attachedFileDeleted: String? = null

        /**
         * Created once in setIntent and reused; Reply and forward put their extras on it at click
         * time.
         */
        private lateinit var iMailCreate: Intent
        /**
         * Gets its extras only when the read layout is tapped, just before the read list activity
         * starts.
         */
        private lateinit var iReadList: Intent

        // Viewインスタンス
        private lateinit var scroll_view: ScrollView
        private lateinit var txt_mail_title: TextView
        private lateinit var view_mail_title_line: View
        private lateinit var img_profile: ImageView
        private lateinit var txt_emp_name: TextView
        private lateinit var layout_to: LinearLayout
        private lateinit var txt_to: TextView
        private lateinit var txt_to_emp_name: TextView
        private lateinit var txt_send_date: TextView
        lateinit var img_reply_menu: ImageView
        private lateinit var layout_read: LinearLayout
        lateinit var txt_read_count: TextView
        private lateinit var layout_content: LinearLayout
        private lateinit var txt_content: TextView
        val csvManager = CsvManager()
        private lateinit var imb_reply : ImageButton
        private lateinit var imb_reply_all : ImageButton
        private lateinit var imb_forward : ImageButton
        /**
         * Set when a non-image attachment is tapped; reading it before any tap throws
         * UninitializedPropertyAccessException, so both download callbacks rely on that tap having
         * happened.
         */
        private lateinit var _dlFile: AttachedFile

        /**
         * Drives the attachment grid in showViewData; forward also takes the organization id from
         * its first element.
         */
        val _AttachedFileList = ArrayList<AttachedFile>()
        /**
         * Built anew and added to layout_content each time showViewData runs with at least one
         * attachment.
         */
        private lateinit var grid_layout: GridLayout

        /**
         * The steps run in a fixed order. _activity must be set before setIntent, which builds
         * intents from it. setVariables may call finish() when there is no mail id, and the
         * isFinishing check then skips the server fetch.
         */
        public override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                setContentView(R.layout.mail_details)
                CTLNAME = "CtlMailDetails"
                _activity = this
                // 初回表示時はLayoutを非表示にする
                val layoutMailDetails = findViewById<View>(R.id.layout_mail_details)
                layoutMailDetails.visibility = View.INVISIBLE
                // Intentのセット
                setIntent()
                // View
                findViews()
                // 変数のセット
                setVariables()
                // 終了処理中（メールIDなし）の場合は取得しない
                if (isFinishing) return
                // サーバーからのデータ取得
                getSrvInsertSqlite()
        }

        /**
         * Back is consumed, returning true, so the screen closes only through backToMailList and
         * always with a result; every other key returns false, which reports it as unhandled.
         */
        override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
                when (keyCode) {
                        KeyEvent.KEYCODE_BACK -> {
                                // 遷移元へ戻る
                                backToMailList()
                                return true
                        }
                }
                return false
        }

        /**
         * Each call starts a new plain Thread; nothing keeps a reference to it or cancels it when
         * the activity finishes.
         */
        override fun getSrvInsertSqlite() {
                // 重い処理は別スレッドで行う
                val mainHandler = Handler(Looper.getMainLooper())
                val task = Thread(GetSrvInsertSqliteTask(this, mainHandler))
                task.start()
        }

        /**
         * Runnable run on the worker thread. It reaches the activity only through the base-class
         * reference and touches the UI only through posts to the main-looper handler.
         */
        internal class GetSrvInsertSqliteTask(myActivity: CtlMailBase, private val mainHandler: Handler) : Runnable {
                private val mAct: CtlMailBase = myActivity

                /**
                 * The loading start is posted before the request, and the finally block posts
                 * srvInsertSqlite and the loading stop even when HttpRequest throws. The handler
                 * runs these posts in that order on the main thread.
                 */
                override fun run() {
                        // 通信前処理　→画面描画
                        mainHandler.post(
                                // メインスレッドで画面描画などの処理を行う
                                Runnable {
                                        // ActionBar ローディング開始
                                        mAct.actionBarLoadingEvent("start")
                                }
                        )

                        // 重い処理を行う
                        try {
                                // Blocking network call, kept off the main thread; the string
                                // names the request to the base class.
                                mAct.HttpRequest("getSrvInsertSqlite")
                        } finally {
                                // 通信後処理　→画面描画
                                mainHandler.post(
                                        // メインスレッドで画面描画などの処理を行う
                                        Runnable {
                                                // 取得データ　→画面描画
                                                mAct.srvInsertSqlite()
                                                // ActionBar ローディング終了
                                                mAct.actionBarLoadingEvent("stop")
                                        }
                                )
                        }
                }
        }

        /**
         * Returns 0 here, so this screen supplies no additional reading count.
         */
        override fun getSrvInsertSqliteAdditionalReading(): Int {
                return 0
        }

        // 画面描画
        fun showViewData() {
                // タイトル
                if (_useTitle == "1") {
                        txt_mail_title.text = _title
                } else {
                        txt_mail_title.visibility = View.GONE
                        view_mail_title_line.visibility = View.GONE
                }
                // プロファイル画像
                var loadingDraw = ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null)
                img_profile.setImageDrawable(loadingDraw)
                // Built as ProfileImagePath/comIdFrom/profileImageFrom; it is always built, but
                // only used when the image name is non-empty.
                val profileImageFrom = HttpConnect.ProfileImagePath + "/" + _comIdFrom + "/" + _profileImageFrom
                if (_profileImageFrom != null && _profileImageFrom!!.isNotEmpty()) {
                        try {
                                // The view's tag records the same URL that is passed to the
                                // loader.
                                img_profile.tag = profileImageFrom
                                val imageLoaderTask = ImageManager()
                                imageLoaderTask.imageTasks(img_profile, profileImageFrom)
                        } catch (e: Exception) {
                                loadingDraw = ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null)
                                img_profile.setImageDrawable(loadingDraw)
                        }
                } else {
                        loadingDraw = ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null)
                        img_profile.setImageDrawable(loadingDraw)
                }
                // 送信者名
                txt_emp_name.text = _empNameFrom
                // 受信者名
                txt_to_emp_name.text = _empNameTo
                // 送信日時
                val timeManager = TimeManager()
                // Parsed to a Calendar, then formatted for the device's locale through the
                // application context.
                val sendDate = timeManager.stringToCalendar(_sendDate!!)
                val displaySendDate = TimeManager.getDateTimeCountryFormat(applicationContext, sendDate.time)
                txt_send_date.text = displaySendDate
                // 閲覧数
                txt_read_count.text = _readCount
                // 本文
                TextViewManager.changeUrlLinkPossible(txt_content, _contents)
                // 添付ファイル
                if (_AttachedFileList.size > 0) {
                        // 表示列
                        grid_layout = GridLayout(applicationContext)
                        // 8dp
                        val margin = ConvertManager.convertDipToPixel(applicationContext, 8f)
                        grid_layout.setPadding(margin, 0, margin, 0)
                        // Three columns; setLinearLayout gives each cell a weighted column spec,
                        // so cells share the width equally.
                        grid_layout.columnCount = 3
                        layout_content.addView(grid_layout)
                        for (attachedFile in _AttachedFileList) {
                                // ファイル拡張子
                                val extension = FileManager.getExtension(attachedFile.serverFileName)
                                // A name with no extension makes getExtension's result null, and
                                // !! then throws; the lowercase step lets "PHOTO.JPG" and
                                // "photo.jpg" resolve the same way.
                                val lowerCaseExtension = extension!!.lowercase(Locale.getDefault())
                                // mimeType取得
                                val mimeMap = MimeTypeMap.getSingleton()
                                val mimeType = mimeMap.getMimeTypeFromExtension(lowerCaseExtension)
                                var rShowMimeType = attachedFile.mimeType

                                // The extension lookup wins over the stored mimeType, which is
                                // kept only when the platform map has no entry. For example
                                // "report.pdf" gives "application/pdf" whatever the server stored.
                                if (mimeType != null) {
                                        rShowMimeType = mimeType
                                }

                                // 「/」までの文字列取得→「text」「image」等
                                val slashIndex = rShowMimeType!!.indexOf("/")
                                // Keeps the major type before the slash, e.g. "image/png" gives
                                // "image". A type with no slash gives index -1, and substring(0,
                                // -1) throws.
                                val subMimeType = rShowMimeType.substring(0, slashIndex)
                                val layout = LinearLayout(applicationContext)
                                // 3つで表示する
                                setLinearLayout(layout)
                                // ファイル名エンコード
                                val fileServerFileName = FileManager.convertFileNameURLEncode(attachedFile.serverFileName)
                                // The encoded server file name is joined as
                                // MailFilePath/comId/name; image cells load from this URL and
                                // tapping one opens it.
                                val fileUrl = HttpConnect.MailFilePath + "/" + attachedFile.comId + "/" + fileServerFileName

                                // Image attachments fill the whole cell with a grey background;
                                // every other type gets a 40dp file-type icon and a two-line name.
                                if (subMimeType == "image") {
                                        // 画像の場合画像そのものを指定枠一杯に表示
                                        layout.setPadding(0, 0, 0, 0)
                                        layout.setBackgroundColor(Color.LTGRAY)
                                        val imageView = ImageView(applicationContext)
                                        imageView.layoutParams = LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.MATCH_PARENT
                                        )
                                        // The encoded name is checked, not the raw one; an empty
                                        // name shows the default file-type icon instead of trying
                                        // a load.
                                        if (fileServerFileName.isNotEmpty()) {
                                                try {
                                                        imageView.tag = fileUrl
                                                        val imageLoaderTask = ImageManager()
                                                        imageLoaderTask.imageTasks(imageView, fileUrl)
                                                } catch (e: Exception) {
                                                        imageView.setImageResource(R.drawable.filetype_default)
                                                }
                                        } else {
                                                imageView.setImageResource(R.drawable.filetype_default)
                                        }
                                        imageView.setOnClickListener(object : View.OnClickListener {
                                                override fun onClick(v: View) {
                                                        // 画像タップで拡大表示
                                                        val intent = Intent(applicationContext, CtlEnlargeImageView::class.java)
                                                        intent.putExtra("imageUrl", fileUrl)
                                                        // NO_HISTORY keeps the enlarged image out of the
                                                        // back stack once the user leaves it.
                                                        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                                                        startActivity(intent)
                                                }
                                        })
                                        layout.addView(imageView)
                                } else {
                                        val imageView = ImageView(applicationContext)
                                        val layoutParams = LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.MATCH_PARENT
                                        )
                                        layoutParams.width = ConvertManager.convertDipToPixel(applicationContext, 40f)
                                        layoutParams.height = ConvertManager.convertDipToPixel(applicationContext, 40f)
                                        imageView.layoutParams = layoutParams
                                        FileManager.setFileTypeImage(imageView, attachedFile.serverFileName)
                                        layout.addView(imageView)
                                        val textView = TextView(applicationContext)
                                        textView.text = FileManager.getDisplayFileName(attachedFile.serverFileName)
                                        // Exactly two lines, ending in an ellipsis when longer, so
                                        // every cell keeps the same 100dp height from
                                        // setLinearLayout.
                                        textView.setLines(2)
                                        textView.ellipsize = TextUtils.TruncateAt.END
                                        textView.gravity = Gravity.CENTER_VERTICAL
                                        textView.layoutParams = LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT
                                        )
                                        textView.setTextSize(
                                                TypedValue.COMPLEX_UNIT_PX,
                                                resources.getDimension(R.dimen.text_size_xs)
                                        )
                                        textView.setPadding(0, ConvertManager.convertDipToPixel(applicationContext, 8f), 0, 0)
                                        layout.addView(textView)
                                        // The listener sits on the whole cell, not only the icon,
                                        // so a tap anywhere on it starts the download path.
                                        layout.setOnClickListener(object : View.OnClickListener {
                                                override fun onClick(v: View) {
                                                        //ダウンロードするファイル情報保持（権限設定後に不足してしまう）
                                                        _dlFile = attachedFile

                                                        // API29からストレージアクセスは許可不要
                                                        if (Build.VERSION.SDK_INT >= 29) {
                                                                val fileName = attachedFile.serverFileName
                                                                FileManager.selectDownloadPath(_activity!!, fileName)
                                                        } else {
                                                                if (!PermissionManager.checkStoragePermission(_activity)) {
                                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                                                PermissionManager.checkTargetPermissionOne(
                                                                                        _activity!!,
                                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                                        1)
                                                                        }
                                                                } else {
                                                                        FileManager.downloadFile(
                                                                                _activity!!,
                                                                                attachedFile.serverFileName,
                                                                                attachedFile.rgId,
                                                                                attachedFile.fileID,
                                                                                "mail")
                                                                }
                                                        }
                                                }
                                        })
                                }
                                grid_layout.addView(layout)
                        }
                        // 列数に満たない分を非表示の枠で埋める
                        for (fill in _AttachedFileList.size until grid_layout.columnCount) {
                                val layout = LinearLayout(applicationContext)
                                setLinearLayout(layout)
                                layout.visibility = View.INVISIBLE
                                grid_layout.addView(layout)
                        }
                        grid_layout.visibility = View.VISIBLE
                }
        }

        // ファイルダウンロード権限リクエスト結果
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
                if (requestCode == 1
                        && permissions.size == 1
                        && grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Matches the below-29 branch of the tap handler, and downloads the file
                        // saved in _dlFile.
                        if (Build.VERSION.SDK_INT <= 28) {
                                val file = _dlFile
                                FileManager.downloadFile(_activity!!, file.serverFileName, file.rgId, file.fileID, "mail")
                        }
                }
        }

        /**
         * Styles one attachment cell. Width 0 with a column weight of 1 lets the grid split space
         * evenly across the three columns, and the height is fixed at 100dp. The margins are 8dp,
         * and the padding is 12dp on the sides and top and 8dp at the bottom.
         */
        private fun setLinearLayout(linearLayout: LinearLayout) {
                // 12dp
                val paddingVertical = ConvertManager.convertDipToPixel(applicationContext, 12f)
                val paddingBottom = ConvertManager.convertDipToPixel(applicationContext, 8f)
                val paddingHorizontal = ConvertManager.convertDipToPixel(applicationContext, 12f)
                // 8dp
                val margin = ConvertManager.convertDipToPixel(applicationContext, 8f)
                // 表示位置
                linearLayout.gravity = Gravity.CENTER
                // 縦方向指定
                linearLayout.orientation = LinearLayout.VERTICAL
                val layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
                val gridLayoutParams = GridLayout.LayoutParams(layoutParams)
                // 横方向の最大幅。1/3ずつ表示する
                gridLayoutParams.columnSpec = GridLayout.spec(
                        GridLayout.UNDEFINED,
                        1f
                )
                // 縦方向の最大高さ。均等表示する
                gridLayoutParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                gridLayoutParams.width = 0
                gridLayoutParams.height = ConvertManager.convertDipToPixel(applicationContext, 100f)
                // マージン指定
                gridLayoutParams.setMargins(margin, margin, margin, margin)
                linearLayout.layoutParams = gridLayoutParams
                // パディング指定
                linearLayout.setPadding(
                        paddingHorizontal,
                        paddingVertical,
                        paddingHorizontal,
                        paddingBottom
                )
                // 角丸四角形表示
                val bordershape = ResourcesCompat.getDrawable(resources, R.drawable.frame_black, null) as GradientDrawable?
                bordershape!!.setColor(ResourcesCompat.getColor(resources, R.color.backgroundGray, null))
                linearLayout.background = bordershape
        }

        // 既読フラグセット
        fun updateSrvRead() {
                // 重い処理は別スレッドで行う
                val mainHandler = Handler(Looper.getMainLooper())
                val task = Thread(UpdateSrvReadTask(this, mainHandler))
                task.start()
        }

        // メール一覧へ戻る
        private fun backToMailList() {
                val intent = Intent()
                // 引数
                val results = arrayOf(
                        _mailId
                )
                // 引数セット
                intent.putExtra("ResultKey", results)
                // セットしてバック
                setResult(1, intent)
                finish()
        }

        /**
         * Binds every view, clears the text placeholders and wires the click handlers; the
         * handlers read fields only when tapped, so they may be set up before any data is loaded.
         */
        override fun findViews() {
                // ☓ボタン
                val imgClose = findViewById<ImageView>(R.id.img_close)
                imgClose.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                                backToMailList()
                        }
                })
                // スクロールView
                scroll_view = findViewById(R.id.scroll_view)
                // タイトル
                txt_mail_title = findViewById(R.id.txt_mail_title)
                txt_mail_title.text = ""
                // タイトルボーダー
                view_mail_title_line = findViewById(R.id.view_mail_title_line)
                // プロファイル画像
                img_profile = findViewById(R.id.img_profile)
                // 送信者名
                txt_emp_name = findViewById(R.id.txt_emp_name)
                txt_emp_name.text = ""
                // Toレイアウト
                layout_to = findViewById(R.id.layout_to)
                // To
                txt_to = findViewById(R.id.txt_to)
                // The "To" label is built from the string resource plus a colon.
                txt_to.text = getString(R.string.s5005) + ":"
                // 受信者名
                txt_to_emp_name = findViewById(R.id.txt_to_emp_name)
                txt_to_emp_name.text = ""
                txt_to_emp_name.setOnClickListener(ToEmpNameClickListener)
                // 送信日時
                txt_send_date = findViewById(R.id.txt_send_date)
                txt_send_date.text = ""
                // 返信メニュー
                img_reply_menu = findViewById(R.id.img_reply_menu)
                img_reply_menu.setOnClickListener(ReplyMenuClickListener(this))
                // 既読レイアウト
                layout_read = findViewById(R.id.layout_read)
                // Opens the read list with the mail-details function type and the parameters
                // [logged-in RgId, mail id], without history.
                layout_read.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                                // 引数
                                val argments = arrayOf(
                                        LoginInfo.RgId,
                                        _mailId
                                )
                                iReadList.putExtra("ReadListExtraKeyFuncType", CtlMain.RgFunction.MAIL_DETAILS.text)
                                iReadList.putExtra("ReadListExtraKeyParams", argments)
                                RActivityManager.startActivityNoHistory(_activity!!, iReadList)
                        }
                })
                // 既読カウント
                txt_read_count = findViewById(R.id.txt_read_count)
                txt_read_count.text = ""
                // レイアウトコンテンツ
                layout_content = findViewById(R.id.layout_content)
                // 本文
                txt_content = findViewById(R.id.txt_content)
                txt_content.text = ""
                // 返信
                imb_reply = findViewById(R.id.imb_reply)
                // mutate() gives this button its own copy of the drawable state, so the white fill
                // does not recolor other views that use the same background resource.
                val bordershape = imb_reply.background.mutate() as GradientDrawable
                bordershape.setColor(Color.WHITE)
                imb_reply.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                                Reply(false)
                        }
                })
                // 全員に返信
                imb_reply_all = findViewById(R.id.imb_reply_all)
                val bordershape2 = imb_reply_all.background.mutate() as GradientDrawable
                bordershape2.setColor(Color.WHITE)
                imb_reply_all.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                                Reply(true)
                        }
                })
                // 転送
                imb_forward = findViewById(R.id.imb_forward)
                val bordershape3 = imb_forward.background.mutate() as GradientDrawable
                bordershape3.setColor(Color.WHITE)
                imb_forward.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                                forward()
                        }
                })
        }

        /**
         * Starts a new mail prefilled as a reply and closes this screen. The extras hold
         * recipients, subject and body, in that order.
         */
        fun Reply(replyAll: Boolean) {
                // 件名
                val isUseTitle = _useTitle == "1"
                val subject = if (isUseTitle) "Re: " + txt_mail_title.text.toString() else ""
                // 本文
                val contents = """
            
            
            
            ${txt_send_date.text},${txt_emp_name.text}
            ${ConvertManager.htmlTagRemover(txt_content.text.toString())}
            """.trimIndent()
                // RgID
                var rgIdTo = _rgIdFrom
                if (replyAll) {
                        if (("," + _rgIdTo + ",").contains("," + _rgIdFrom + ",")) {
                                rgIdTo = _rgIdTo
                        } else {
                                rgIdTo += "," + _rgIdTo
                        }
                }
                // 引数
                val tokens = arrayOf(
                        rgIdTo,
                        subject,
                        contents,
                )
                iMailCreate.putExtra("ExtraKeyType", "reply")
                iMailCreate.putExtra("ExtraKeyParams", tokens)
                RActivityManager.startActivityAndCloseCurrentActivity(_activity!!, iMailCreate)
        }

        /**
         * Starts a new mail prefilled as a forward and closes this screen. The extras hold no
         * recipient, only subject, body, the attachments' organization id and the converted
         * attachment list.
         */
        fun forward() {
                // 件名
                val isUseTitle = _useTitle == "1"
                val subject = if (isUseTitle) "Fw: " + txt_mail_title.text.toString() else ""
                // 本文
                val contents = """
            
            
            ${txt_send_date.text},${txt_emp_name.text}
            ${ConvertManager.htmlTagRemover(txt_content.text.toString())}
            """.trimIndent()
                // 添付ファイルの組織IDを切り出し
                var attachedFileComId = ""
                // Only the first attachment's comId is sent, and it stays an empty string when
                // there are no attachments.
                if (_AttachedFileList.size > 0) {
                        attachedFileComId = _AttachedFileList[0]!!.comId
                }
                // 添付ファイルを送信形式に変換
                val attachedFileList = convertAttachedFileListToSendFormat(_AttachedFileList)
                // 引数
                val tokens = arrayOf(
                        subject,
                        contents,
                        attachedFileComId,
                        attachedFileList
                )
                iMailCreate.putExtra("ExtraKeyType", "forward")
                iMailCreate.putExtra("ExtraKeyParams", tokens)
                RActivityManager.startActivityAndCloseCurrentActivity(_activity!!, iMailCreate)
        }

        /**
         * Depends on _activity, so it may run only after onCreate has assigned it.
         */
        override fun setIntent() {
                iMailCreate = Intent(_activity, CtlMailCreate::class.java)
                iReadList = Intent(_activity, CtlReadList::class.java)
        }

        /**
         * A push launch reads "mailIdPush" from the "loginInfo" preferences, defaulting to "". Any
         * other launch takes element 0 of the "ExtraKeyParams" array, and !! throws if that extra
         * is missing.
         */
        override fun setVariables() {
                // 初回表示時にIntentを受け取る
                val mailId: String?
                val intent = intent
                val getExtraKeyType = intent.getStringExtra("ExtraKeyType")
                if (getExtraKeyType == CtlMain.RgFunction.PUSH.text) {
                        val loginInfo = getSharedPreferences("loginInfo", MODE_PRIVATE)
                        mailId = loginInfo.getString("mailIdPush", "")
                } else {
                        val getExtraKeyParams = intent.getStringArrayExtra("ExtraKeyParams")
                        mailId = getExtraKeyParams!![0]
                }
                // 各変数
                _mailId = mailId
                // pushからの起動時対応
                if (_mailId == "") {
                        finish()
                }
                // Push通知の受信チェック
                setDisplayNotification()
        }

        /**
         * When the mail being opened is the one from the last push, its notification is cancelled
         * and the stored push id is cleared through PreferencesManager.
         */
        private fun setDisplayNotification() {
                val loginInfo = getSharedPreferences("loginInfo", MODE_PRIVATE)
                val pushMailId = loginInfo.getString("mailIdPush","")
                if (_mailId == pushMailId) {
                        NoticeManager.cancelNotification(this, NoticeManager.NoticeIdMail)
                        PreferencesManager.ClearPreference(applicationContext, "mailIdPush")
                }
        }

        /**
         * Handles only request code 1111 with RESULT_OK on API 29 and above. The chosen document
         * URI and the rgId and fileID of _dlFile go to FileManager.downloadDocumentFile; a null
         * intent or URI is ignored.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                super.onActivityResult(requestCode, resultCode, data)
                if (requestCode == 1111) {
                        if (resultCode != RESULT_OK) return
                        if (Build.VERSION.SDK_INT >= 29) {
                                if (data != null) {
                                        val uri = data.data
                                        if (uri != null) {
                                                val file = _dlFile
                                                FileManager.downloadDocumentFile(_activity!!, uri, file.rgId, file.fileID, "mail")
                                        }
                                }
                        }
                }
        }

        /**
         * Returns immediately; this screen has no input to read back from its views.
         */
        override fun contentsFromView() {
                return
        }
}
