/*
 * Lets the user write a notice for everyone, optionally with one picture, and posts it to the
 * server. findViews wires the write button, the picture chooser and the preview's delete button. A
 * picture picked or taken comes back through onActivityResult into setImage, which shows a
 * downsampled preview and stores the file's full path in the "loginInfo" preferences under
 * PREF_UPLOAD_IMAGE. createNotifyToAll checks and HTML-encodes the text on the main thread, then
 * on a worker thread uploads the shrunk picture, inserts the notice and sends a push. Only when
 * every step succeeds does it post back to the main thread to clear the preview, set RESULT_OK and
 * finish; clearImage keeps the stored path and the preview empty together.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import java.io.IOException

import jp.bravavo.rgroup.android.googleplay.model.MdlNotifyToAll
import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.DisplayManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.PushManager
import jp.bravavo.rgroup.android.googleplay.share.SystemManager

/**
 * 一斉通知の新規投稿
 *
 * Started for a result from the portal's add button (ExtraKeyType POTAL, request code POTAL.id);
 * RESULT_OK after a successful post tells the portal to reload its timeline.
 */
class CtlNotifyToAllCreate : CtlActivityBase(), ControllerInterface {

    private lateinit var txt_header_title: TextView  // ヘッダータイトル
    private lateinit var txt_create: TextView  // 書き込みボタン
    private lateinit var edit_notify_to_all: EditText  // 通知の本文
    private lateinit var imb_select_image: ImageButton  // 画像選択ボタン
    // プレビュー
    private lateinit var img_preview_notify_to_all: ImageView  // プレビュー画像
    private lateinit var imb_preview_delete: ImageButton  // プレビュー削除

    /**
     * Holds the most recently decoded preview, so onActivityResult can recycle the previous bitmap
     * only after a new one has been decoded.
     */
    private var _bitmap: Bitmap? = null  // 画像選択で使用する

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.notify_to_all_create)
        CTLNAME = "CtlNotifyToAllCreate"
        _activity = this

        // findViews must run before clearImage, because clearImage touches the preview views; the
        // stored path sits in shared preferences, so it would otherwise survive from an earlier
        // visit to this screen.
        setIntent()
        findViews()
        setVariables()

        // 前回の選択画像を引き継がない
        clearImage()
    }

    /**
     * Left empty; the screen's state is set up entirely in findViews.
     */
    override fun setIntent() {
    }

    override fun setVariables() {
    }

    override fun contentsFromView() {
    }

    override fun findViews() {
        //「閉じるボタン」にリスナーをセット
        super.setClickListenerCloseButton()

        txt_header_title = findViewById(R.id.txt_header_title)
        txt_header_title.text = getString(R.string.s5114)
        txt_create = findViewById(R.id.txt_create)
        txt_create.text = getString(R.string.s5066)
        txt_create.setOnClickListener {
            //「書き込み」ボタン
            createNotifyToAll()
        }

        edit_notify_to_all = findViewById(R.id.edit_notify_to_all)

        imb_select_image = findViewById(R.id.imb_select_image)
        // The chooser's results return through onActivityResult, which treats request code 0 as
        // the camera and 1 as the gallery.
        imb_select_image.setOnClickListener {
            // 画像選択またはカメラ撮影を開始
            ImageManager().selectPictureAndCamera(_activity!!, true, -1)
        }

        // プレビュー画像
        img_preview_notify_to_all = findViewById(R.id.img_preview_notify_to_all)
        imb_preview_delete = findViewById(R.id.imb_preview_delete)
        // Clears the stored path as well as the preview, so checkAttachedFile reports false and
        // the next post carries no picture.
        imb_preview_delete.setOnClickListener {
            clearImage()
        }
    }

    /**
     * 「書き込み」ボタン
     * 登録処理
     */
    private fun createNotifyToAll() {
        // The toasts are built on the main thread before the worker starts, and the worker only
        // shows them.
        toastNull = Toast.makeText(this, getString(R.string.s5022), Toast.LENGTH_LONG)  // 本文未入力
        toastErr = Toast.makeText(this, getString(R.string.s5232), Toast.LENGTH_LONG)  // サーバーエラー

        var message = edit_notify_to_all.text.toString()
        // An empty message is refused before anything is sent.
        if (message.trim().length == 0) {
            toastNull!!.show()
            return
        }
        // Built from the raw text before HTML encoding, so the push shows plain text; for example,
        // a name "A" and the text "hi" give "A : hi".
        val pushMessage = LoginInfo.EmpName + " : " + message
        // The message is stored as HTML, as the details screen and the timeline render it.
        message = ConvertManager.htmlEncode(message)!!
        // Each newline is kept but preceded by a tag; for example, "a\nb" becomes "a<BR>\nb".
        message = message.replace("\n".toRegex(), "<BR>\n")

        // Decided on the main thread, because it reads the preview ImageView.
        val isExistAttachedFile = checkAttachedFile()

        SystemManager.disableSoftKeyboard(_activity!!) // ソフトキーボードを無効化

        // The finally block closes this on every path, including each early return from the
        // worker.
        val ctlLoading = CtlLoading(this)
        ctlLoading.show()

        // Bound to the main looper so that the completion step can touch views and finish the
        // activity.
        val systemHandler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            val tmpCon = HttpConnect()
            val csvManager = CsvManager()

            try {
                // 画像のファイル名
                var imageName = ""
                if (isExistAttachedFile) {
                    // 縮小保存 → HTTP送信
                    val pref = getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
                    // reduceSizeSave works from the path that setImage stored; an empty result is
                    // treated as a failed resize, and nothing is uploaded.
                    val path = ImageManager.reduceSizeSave(applicationContext, pref.getString(PREF_UPLOAD_IMAGE, ""))
                    if (path.length == 0) {
                        // ファイル処理に問題があればエラー表示
                        toastErr!!.show()
                        return@Runnable
                    }

                    // Httpサーバーへファイル送信
                    val uploadedName = tmpCon.httpUploadFile(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, path, "notifytoall")
                    ImageManager.removeFile(applicationContext, path) //ファイルの削除
                    // A null name means the upload failed; nothing has been inserted yet.
                    if (uploadedName == null) {
                        toastErr!!.show()
                        return@Runnable
                    }
                    imageName = uploadedName
                }

                // #### 一斉通知の登録 (@1 rgId, @2 message, @3 image file name)
                val sql = csvManager.createCsvCustom(MdlNotifyToAll.srvInsertNotifyToAll, LoginInfo.RgId!!, message, imageName) + "\n"
                val result = tmpCon.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sql)
                // A null result and a non-OK SQL result are reported with different toasts; in
                // both cases the screen stays open with the text kept.
                if (result == null) {
                    toastErrInternet!!.show()
                    return@Runnable
                }
                if (tmpCon.checkSqlResult(result) != HttpConnect.SrvSqlReturn.OK) {
                    toastErr!!.show()
                    return@Runnable
                }

                // PUSH通知
                val pushResult = tmpCon.http2Push("", pushMessage, PushManager.PUSH_TYPE_NOTIFY_TO_ALL, LoginInfo.RgId)
                Logger.d(CTLNAME, "push notification notifytoall result=$pushResult")
            } catch (e: Exception) {
                // Any exception, whether from the upload or the insert, leaves the screen open and
                // keeps the user's text.
                Logger.e(CTLNAME, "createNotifyToAll() e=$e")
                toastErr!!.show()
                return@Runnable
            } finally {
                ctlLoading.close()
            }

            // 完了処理はメインスレッドで実行
            systemHandler.post {
                // Reached only when no step returned early, because each failure returns from the
                // Runnable before this post.
                clearImage()
                toastSend!!.show()
                setResult(Activity.RESULT_OK)
                finish()
            }
        }).start()
    }

    /**
     * 画像添付有無のチェック
     * @return Boolean
     */
    private fun checkAttachedFile(): Boolean {
        // Drawable 未選択の時はnull、選択後はnullでない
        val drawable: Drawable? = img_preview_notify_to_all.drawable
        // The preview alone is not enough: the stored path must also be non-empty, because
        // clearImage resets both and the upload reads only the path.
        if (drawable != null) {
            // The cast holds for previews set through setImageBitmap, which is the only way
            // setImage fills this view.
            val bmp = (drawable as BitmapDrawable).bitmap
            val pref = getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
            val path = pref.getString(PREF_UPLOAD_IMAGE, "")
            return bmp != null && path != ""
        }
        return false
    }

    /**
     * 画像選択・写真撮影からの戻りを処理する
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 0 is the camera and 1 is the gallery; any other code is ignored here.
        super.onActivityResult(requestCode, resultCode, data)
        // 写真
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // From API 29 the taken picture's path comes from getCameraImagePath, and an empty
                // path leaves the current preview unchanged.
                if (Build.VERSION.SDK_INT >= 29) {
                    // 撮影画像のフルパスを取得
                    val imgPath: String = ImageManager.getCameraImagePath(applicationContext)
                    if (imgPath.length == 0) {
                        return
                    }
                    setImage(imgPath)
                } else {
                    try {
                        // 画像をBitmap化してプライベート領域へ保存
                        val bmp = BitmapFactory.decodeFile(ImageManager.cameraImagePath)
                        // Below API 29 the decoded picture is saved under cameraImageName, and the
                        // preview is then built from cameraImagePath.
                        ImageManager.saveFileCamera(applicationContext, bmp, ImageManager.cameraImageName!!)
                        setImage(ImageManager.cameraImagePath!!)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                //キャンセル（カメラの呼び出しをキャンセル）
                Logger.i(CTLNAME, "写真撮影キャンセル")
            }

            // 画像選択
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // 前回の画像（新しい画像の表示後に解放）
                val oldBitmap = _bitmap
                // Any failure while resolving the Uri is only printed, so the previous preview and
                // stored path stay as they were.
                try {
                    // Uriからファイルパス取得
                    val imgPath = ImageManager.getSelectedFilePath(applicationContext, data!!)
                    if (imgPath.length == 0) {
                        return
                    }
                    setImage(imgPath)
                    // The old bitmap is recycled only if the new decode succeeded; on a failed
                    // decode the view still shows the old bitmap, so it must not be recycled.
                    if (_bitmap != null) oldBitmap?.recycle()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                //キャンセル（アプリの選択をキャンセル）
                Logger.i(CTLNAME, "画像選択キャンセル")
            }
        }
    }

    /**
     * 外部イメージ取得（画像選択と写真撮影の共通処理）
     * @param filePath フルパス
     */
    private fun setImage(filePath: String) {
        // Downsampled to at most ThumbnailMaxSizeM on each side. On a null result the view and the
        // stored path keep their previous values.
        _bitmap = ImageManager.decodeSampledBitmapFromFile(filePath, ImageManager.ThumbnailMaxSizeM, ImageManager.ThumbnailMaxSizeM)
        if (_bitmap == null) {
            return
        }
        img_preview_notify_to_all.setImageBitmap(_bitmap)
        imb_preview_delete.visibility = View.VISIBLE // 削除ボタンを表示

        // 画面幅に合わせてプレビューのサイズを調整
        val maxWidth: Int = DisplayManager.getDisplayWidthPixel(windowManager, applicationContext)
        // The preview's size is fitted to the display width in pixels.
        ImageManager.setImageViewSizeToFit(img_preview_notify_to_all, maxWidth)
        // フルパスをパラメータに設定
        val pref = getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
        // commit writes synchronously, so the path is stored before a later checkAttachedFile or
        // upload reads it.
        pref.edit().putString(PREF_UPLOAD_IMAGE, filePath).commit()
    }

    /**
     * 写真プレビュー状態のクリア
     */
    private fun clearImage() {
        val pref: SharedPreferences = getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
        // The path is emptied before the view, and both together make checkAttachedFile return
        // false.
        pref.edit().putString(PREF_UPLOAD_IMAGE, "").commit()
        img_preview_notify_to_all.setImageBitmap(null)
        imb_preview_delete.visibility = View.GONE
    }

    /**
     * This screen preloads nothing from the server, so both hooks do nothing, and the count is 0.
     */
    override fun getSrvInsertSqlite() {
    }

    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }

    /**
     * The key lives in the "loginInfo" preferences file, which outlasts the activity; that is why
     * onCreate clears it.
     */
    companion object {
        // 添付画像のパスを保存するキー
        private const val PREF_UPLOAD_IMAGE = "uploadImageNotifyToAll"
    }
}
