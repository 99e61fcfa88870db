package jp.bravavo.rgroup.android.googleplay

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import java.net.URL

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ImageCache
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.Logger

/**
 * 添付画像の拡大表示
 *
 * The caller puts the image's address in the intent extra "imageUrl" (timeline, bulletin article
 * and mail attachments) and starts this screen without history.
 */
class CtlEnlargeImageView : CtlActivityBase(), ControllerInterface {

    private lateinit var img_enlarge_image: ImageView   // 拡大画像
    private lateinit var prg_enlarge_image: ProgressBar // 読み込み中

    private var _imageUrl: String? = null   // 表示する画像のURL

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.enlarge_image_view)
        CTLNAME = "CtlEnlargeImageView"
        _activity = this

        setIntent()
        findViews()
        // setVariables must run before getSrvInsertSqlite, which reads _imageUrl.
        setVariables()
        getSrvInsertSqlite()
    }

    override fun setIntent() {
    }

    override fun findViews() {
        //「閉じるボタン」にリスナーをセット
        super.setClickListenerCloseButton()

        img_enlarge_image = findViewById(R.id.img_enlarge_image)
        // 画像タップで閉じる
        img_enlarge_image.setOnClickListener { finish() }
        prg_enlarge_image = findViewById(R.id.prg_enlarge_image)
    }

    override fun setVariables() {
        _imageUrl = intent.getStringExtra("imageUrl")
    }

    override fun contentsFromView() {
    }

    /**
     * 画像をサーバーから取得して表示する
     */
    override fun getSrvInsertSqlite() {
        val imageUrl = _imageUrl
        // Without an address there is nothing to show: the error toast is shown and the screen
        // closes.
        if (imageUrl == null || imageUrl.length == 0) {
            toastErr!!.show()
            finish()
            return
        }

        // The tag records which address this view is showing.
        img_enlarge_image.tag = imageUrl
        prg_enlarge_image.visibility = View.VISIBLE

        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            // The enlarged view reads the image at the large size rather than the list thumbnail
            // kept in ImageCache.
            val bitmap = try {
                // Both bounds are ThumbnailMaxSizeL, so the bitmap is decoded down to that size
                // rather than at the full picture size.
                ImageManager.decodeSampledBitmapFromUrl(URL(imageUrl),
                        ImageManager.ThumbnailMaxSizeL, ImageManager.ThumbnailMaxSizeL)
            } catch (e: Exception) {
                Logger.e(CTLNAME, "getSrvInsertSqlite() e=$e")
                null
            }

            // Views are touched only on the main thread. The spinner is hidden whether or not the
            // download worked.
            handler.post {
                prg_enlarge_image.visibility = View.GONE
                if (bitmap != null) {
                    img_enlarge_image.setImageBitmap(bitmap)
                } else {
                    // A failed download falls back to the thumbnail if the list already loaded
                    // one, else shows the error toast.
                    val cached = ImageCache.getImage(imageUrl)
                    if (cached != null) {
                        img_enlarge_image.setImageBitmap(cached)
                    } else {
                        toastErr!!.show()
                    }
                }
            }
        }).start()
    }

    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }
}
