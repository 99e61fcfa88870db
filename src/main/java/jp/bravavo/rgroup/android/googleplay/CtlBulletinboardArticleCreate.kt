/*
 * Lets the user write a new article in one bulletin board thread, with one optional picture.
 * onCreate reads the thread id and title from the launching intent and wires the buttons. A picked
 * or camera picture comes back through onActivityResult into setImage, which shows a preview and
 * stores the file path under "uploadImageBulletinboard" in the "loginInfo" preferences. The write
 * button encodes the text, then a worker thread checks the article limit on the server, uploads a
 * reduced copy of the picture if one is attached, inserts the article, reloads the newest ten
 * articles and replaces the thread's local rows. Success is handled on the main thread, which
 * returns RESULT_OK and finishes.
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

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.DisplayManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.SystemManager

/**
 * The ControllerInterface hooks setIntent, contentsFromView and getSrvInsertSqlite do nothing
 * here, and getSrvInsertSqliteAdditionalReading returns 0.
 */
class CtlBulletinboardArticleCreate : CtlActivityBase(), ControllerInterface {

    private lateinit var txt_header_title:TextView  // ヘッダータイトル
    private lateinit var txt_create:TextView  // 新規編集
    private lateinit var edit_article:EditText  // 新規投稿の記事
    private lateinit var imb_select_image:ImageButton  // 画像選択ボタン
    /**
     * Set from index 1 of the intent extra and sent as a parameter of the insert procedure.
     */
    private var _threadTitle: String? = null  // スレッドタイトル

    /**
     * Set from index 0 of the intent extra and used in the limit check, the insert, the reload
     * query and the local delete.
     */
    private var _threadId: String? = null  // 更新対象のthreadId
    /**
     * Holds the last decoded preview bitmap so the image selection path can recycle it once a new
     * one is shown.
     */
    private var _bitmap: Bitmap? = null  // 画像選択で使用する
    // プレビュー
    private lateinit var img_preview_bulletinboard:ImageView  // プレビュー画像
    private lateinit var imb_preview_delete:ImageButton //プレビュー削除

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.bulletinboard_article_create)    // 新規投稿
        // Used as the log tag by Logger calls in this class.
        CTLNAME = "CtlBulletinboardArticleCreate"     //クラス名
        _activity = this

        // setVariables must run before any click can start CreateArticle, because the worker
        // thread dereferences _threadId and _threadTitle with !!.
        setIntent()
        findViews()
        setVariables()
        super.setToast()
    }

    override fun setVariables() {
        // The launching intent must carry a string array with at least two entries: thread id at
        // index 0 and title at index 1. A missing extra throws NullPointerException, and a shorter
        // array throws ArrayIndexOutOfBoundsException.
        val keys:Array<String> = intent.getStringArrayExtra("ExtraKeyParams")!!  //Activity間の連携用の変数
        _threadId = keys[0]
        _threadTitle = keys[1]
    }

    override fun setIntent() {

    }

    override fun contentsFromView() {

    }

    override fun findViews() {

        //「閉じるボタン」にリスナーをセット
        super.setClickListenerCloseButton()

        txt_header_title = findViewById(R.id.txt_header_title)
        txt_header_title.text = getString(R.string.s5019)
        txt_create = findViewById(R.id.txt_create)
        txt_create.text = getString(R.string.s5066)
        txt_create.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                //「書き込み」ボタン
                CreateArticle()
            }
        })

        edit_article = findViewById(R.id.edit_article)


        imb_select_image = findViewById(R.id.imb_select_image)
        imb_select_image.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Results come back to onActivityResult, which treats request code 0 as a camera
                // shot and 1 as a picked image.
                val imageManager = ImageManager()

                // 画像選択またはカメラ撮影を開始
                imageManager.selectPictureAndCamera(_activity!!, true, -1)
            }
        })

        // プレビュー画像
        img_preview_bulletinboard = findViewById(R.id.img_preview_bulletinboard)
        imb_preview_delete = findViewById(R.id.imb_preview_delete)
        imb_preview_delete.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                clearImage()
            }
        })

    }

    /**
     * 「書き込み」ボタン
     * 登録処理
     */
    private fun CreateArticle(){
        // The toasts are built on the main thread, then shown later by the worker thread or the
        // completion runnable.
        toastNull = Toast.makeText(this, getString(R.string.s5022), Toast.LENGTH_LONG)
        toastOk = Toast.makeText(this, getString(R.string.s5021), Toast.LENGTH_LONG) // 更新成功
        toastErr = Toast.makeText(this, getString(R.string.s5232), Toast.LENGTH_LONG)  //サーバーエラー
        var fArticle = edit_article.text.toString()
        // Only an empty string is rejected, so text made only of spaces or line breaks is still
        // posted.
        if(fArticle.length==0){
            toastNull!!.show()
            return
        }
        fArticle = ConvertManager.htmlEncode(fArticle)!!
        // The break tag is added after encoding, so each line feed becomes a tag plus the line
        // feed, for example "a\nb" becomes "a<BR>\nb".
        fArticle = fArticle.replace("\n".toRegex(), "<BR>\n")   // 書き込み時に改行コードとBRタグを書き込んでいる。

        // Runs on the main thread before the worker starts because it reads the preview ImageView.
        val isExistAttachedFile = checkAttachedFile()

        SystemManager.disableSoftKeyboard(_activity!!) // ソフトキーボードを無効化

        // Closed in the finally block, so the loading view goes away on every exit from the try,
        // including the early returns.
        val ctlLoading: CtlLoading = CtlLoading(this)
        ctlLoading.show()


        // 実行
        val systemHandler: Handler = Handler(Looper.getMainLooper())
        Thread(object :Runnable{
            override fun run() {
                var args:Array<String>
                val ds: SQLiteManager = SQLiteManager()
                val tmpCon = HttpConnect()
                val csvManager = CsvManager()

                try{
                    // 選択先掲示板の記事数の上限チェック
                    val sbChkMaxArticleCount = StringBuilder()
                    // The server function gets the thread id; a first cell of "1" in the first row
                    // means the thread is already at its article limit and nothing is posted.
                    args = arrayOf("SELECT [dbo].[BulletinBoard_CheckMaxArticleCount](@1); ", _threadId!!)
                    sbChkMaxArticleCount.append("""
                    ${csvManager.createCsvCustom(*args)}
                    
                    """.trimIndent())

                    // Every server call sends the login credentials, and checkSqlResult must
                    // report OK before the result is split into rows.
                    var result = tmpCon.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sbChkMaxArticleCount.toString())
                    if (tmpCon.checkSqlResult(result) != HttpConnect.SrvSqlReturn.OK) {
                        toastErr!!.show()
                        return
                    }
                    var datas = tmpCon.httpResultSplit(result!!)
                    // チェック結果を取得
                    val isOverMaxCount = datas[0]!![0]
                    // 最大投稿数を超えている場合
                    if(isOverMaxCount == "1"){
                        toastErr!!.show()
                        return
                    }

                    // 画像のファイル名と画像データ
                    var imageName: String? = ""
                    // Stay empty when no picture is attached, so the insert gets empty image name,
                    // size and type.
                    var imageSize = ""
                    var imageType = ""
                    // 画像が有る場合
                    if(isExistAttachedFile){

                        // 縮小保存 → HTTP送信
                        val pref = getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
                        var path = pref.getString("uploadImageBulletinboard", "")
                        // reduceSizeSave returns the path of a reduced copy of the stored picture,
                        // and an empty string means it failed.
                        path = ImageManager.reduceSizeSave(applicationContext, path)
                        if (path.length == 0) {
                            // ファイル処理に問題があればエラー表示
                            toastErr!!.show()
                            return
                        }

                        // Httpサーバーへファイル送信
                        imageName = tmpCon.httpUploadFile(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, path, "bulletinboard")
                        if(imageName ==null){
                            toastErr!!.show()
                            return
                        }

                        // Size and mime type are read from the reduced file before removeFile
                        // deletes it, so this order must stay.
                        val properties = ImageManager.getImageInfo(path)
                        imageSize = properties["length"]!!
                        imageType = properties["mimetype"]!!

                        ImageManager.removeFile(applicationContext, path) //ファイルの削除
                    }

                    // #### 記事の書き込み
                    var sb:StringBuilder = StringBuilder()
                    // Parameters in order are thread id, RgId, thread title, encoded article,
                    // image name, image size and image type. The insert and the reload query go in
                    // one newline-separated request, so the reload runs after the insert.
                    sb.append(csvManager.createCsvCustom("EXECUTE [dbo].[insert_bulletinBoardArticleItem] @1, @2, @3, @4, @5, @6, @7 ", _threadId!!, LoginInfo.RgId!!, _threadTitle!!, fArticle, imageName!!, imageSize, imageType)).append("\n")


                    // 再読み込み → 対象スレッドの記事を上位10件取得
                    args = arrayOf(" SELECT TOP 10         [threadId]            ,[articleId]           ,[article]             ,[readCount]           ,[empName]             ,[comId]               ,[imageName]           ,[readResult]          ,[registDate]          ,[updateDate]          ,[deleted]       FROM [dbo].[BulletinBoard_GetArticleList](@1, @2, @3)  ORDER BY articleId DESC;  ", LoginInfo.RgId!!, _threadId!!, "")
                    // The reload takes RgId, thread id and an empty third argument, and keeps the
                    // ten highest articleId values.
                    sb.append(csvManager.createCsv(args)).append("\n")

                    result = tmpCon.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sb.toString())
                    if (tmpCon.checkSqlResult(result) != HttpConnect.SrvSqlReturn.OK) {
                        toastErr!!.show()
                        return
                    }

                    // 対象のスレッドの記事は一旦削除して入れ直す
                    ds.deleteInsert(Ras_db(_activity), result
                        ,"DELETE FROM bulletinBoardArticle  WHERE threadID = ?  ; "
                        ,"INSERT INTO [bulletinBoardArticle]            (_id                     ,[threadId]              ,[articleId]             ,[article]               ,[readCount]             ,[empName]               ,[comId]                 ,[imageName]             ,[readResult]            ,[registDate]            ,[updateDate]            ,[deleted]               )                  VALUES                         (null                    ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       ,?                       );            "
                        ,arrayOf(_threadId!!))
                } catch (e: Exception) {
                    // Any failure in the server or database steps logs the exception and shows the
                    // server error toast, and the activity stays open so the user can retry.
                    Logger.e(CTLNAME, "onClickRunnable#### DBのエクセプション発生 ##### e=$e")
                    toastErr!!.show()
                    return
                } finally {
                    ctlLoading.close()
                }

                // 完了処理はメインスレッドで実行
                systemHandler.post(object :Runnable{
                    override fun run() {
                        toastOk!!.show()
                        setResult(RESULT_OK)
                        this@CtlBulletinboardArticleCreate.finish()
                    }
                })
            }
        }).start()




    }

    /**
     * 画像添付有無のチェック
     * @return Boolean
     */
    private fun checkAttachedFile(): Boolean{
        // Drawable 未選択の時はnull、選択後はnullでない
        val drawable:Drawable? = img_preview_bulletinboard.drawable
        // A picture counts as attached only when the preview has a drawable and a non-empty path
        // is stored. setImage and clearImage keep the two in step.
        if(drawable != null) {
            // The cast relies on the drawable coming from setImageBitmap in setImage.
            val bmp = (drawable as BitmapDrawable).bitmap
            val pref = getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
            var path = pref.getString("uploadImageBulletinboard", "")
            return bmp != null && path != ""
        }
        return false
    }

    /**
     * 画像選択・写真撮影からの戻りを処理する
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 写真
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // From API 29 the shot is located by getCameraImagePath, and an empty path leaves
                // the preview unchanged. Older versions decode the file at cameraImagePath, save
                // it through saveFileCamera, and preview cameraImagePath.
                if (Build.VERSION.SDK_INT >= 29) {
                    // 撮影画像のフルパスを取得
                    val imgPath: String = ImageManager.getCameraImagePath(applicationContext)
                    if (imgPath.length == 0) {
                        return
                    }
                    setImage(imgPath)
                } else {
                    // 画像をBitmap化
                    try {
                        val bmp = BitmapFactory.decodeFile(ImageManager.cameraImagePath)

                        // プライベート領域への保存処理
                        val fileName: String? = ImageManager.cameraImageName
                        ImageManager.saveFileCamera(applicationContext, bmp, fileName!!)

                        // フルパスを取得
                        setImage(ImageManager.cameraImagePath!!)
                    } catch (e: IOException) {
                        // An IOException is only printed, and the preview and stored path stay as
                        // they were.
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
                // Captured before setImage replaces _bitmap, so the old bitmap can still be
                // reached for recycling.
                val oldBitmap = _bitmap

                // Uriからファイルパス取得
                try {
                    // A null data intent throws here and is caught below, and the preview stays
                    // unchanged.
                    val imgPath = ImageManager.getSelectedFilePath(applicationContext, data!!)
                    if (imgPath.length == 0) {
                        return
                    }

                    // 画面にイメージセット
                    setImage(imgPath)

                    // 前回の画像を解放
                    // The previous bitmap is recycled only on the image selection path, not before
                    // a camera result replaces it, and only after the new image is shown.
                    oldBitmap?.recycle()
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
        // Decodes the file within 960 by 960 bounds; the log line assumes the decode returned a
        // bitmap.
        _bitmap = ImageManager.decodeSampledBitmapFromFile(filePath, 960, 960) // サムネイルイメージの取得とリサイズ
        Logger.i(
            CTLNAME,
            "ThumbnailSize width:" + _bitmap!!.width + " height:" + _bitmap!!.height
        )

        img_preview_bulletinboard.setImageBitmap(_bitmap)
        imb_preview_delete.visibility = View.VISIBLE // 削除ボタンを表示

        // 画面幅に合わせてプレビューのサイズを調整
        val maxWidth: Int = DisplayManager.getDisplayWidthPixel(windowManager, applicationContext)
        // Resizes the preview to fit the display width returned by DisplayManager.
        ImageManager.setImageViewSizeToFit(img_preview_bulletinboard, maxWidth)
        // フルパスをパラメータに設定
        val pref = getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
        // commit writes synchronously, so the original file path is stored before the user can
        // press write. CreateArticle and checkAttachedFile read it back.
        pref.edit().putString("uploadImageBulletinboard", filePath).commit()
    }

    /**
     * 写真プレビュー状態のクリア
     */
    private fun clearImage() {
        val pref:SharedPreferences = getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
        // Clearing the stored path and the preview bitmap together makes checkAttachedFile return
        // false.
        pref.edit().putString("uploadImageBulletinboard", "").commit()
        img_preview_bulletinboard.setImageBitmap(null)
        imb_preview_delete.visibility = View.GONE
    }

    /**
     * Interface hook with no work on this screen.
     */
    override fun getSrvInsertSqlite() {

    }

    /**
     * Interface hook that always returns 0 here.
     */
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }


}
