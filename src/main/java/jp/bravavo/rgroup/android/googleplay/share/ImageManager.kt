/*
 * Loads, shrinks and saves images for the app, and starts the camera or photo library and collects
 * what they return. The decode helpers read image bounds first, choose a sample size, and then
 * decode a smaller bitmap from a file or URL. The save helpers write JPEG at quality 80, either to
 * an app-private temp folder or to external storage, and record the file in MediaStore. State is
 * shared through the companion: selectPictureAndCamera must store the activity before any camera
 * or gallery launch, and cameraFilePath fills in the camera name and URI that getCameraImagePath
 * reads once the capture returns.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.ImageView

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

import jp.bravavo.rgroup.android.googleplay.R

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 画像管理クラス
 *
 * 画像の読み込み、保存、圧縮を行う。
 */
class ImageManager {

    /**
     * All helpers live here as static members, so the camera fields below keep their values
     * between launching the camera intent and handling its result in the activity.
     */
    companion object {
        private const val CLSNAME = "ImageManager"
        /**
         * Both folder constants begin and end with a slash because they are appended directly to
         * an absolute path: SAVE_DIR to the external storage root in saveFile, and SAVE_DIR_TEMP
         * to filesDir in the temp-save methods.
         */
        private const val SAVE_DIR = "/rgroup/"
        private const val SAVE_DIR_TEMP = "/rgrouptemp/"
        private const val SAVE_CAMERA = "Camera"

        /**
         * These limits are in pixels for the longer side; reduceSizeSave uses ThumbnailMaxSizeL
         * and imageTasks uses ThumbnailMaxSizeM for both width and height.
         */
        const val ThumbnailMaxSizeXSS = 180
        const val ThumbnailMaxSizeXS = 320
        const val ThumbnailMaxSizeS = 640
        const val ThumbnailMaxSizeM = 960
        const val ThumbnailMaxSizeL = 1280
        // ランダムファイル名最大桁数
        const val RandomString = 10

        // カメラで撮影したファイル名
        var cameraImageName: String? = null
        // カメラで撮影したファイルパス
        var cameraImagePath: String? = null
        // カメラで撮影したファイルパス
        private var cameraImageFilePath: File? = null
        // カメラで撮影したファイルURI
        private var cameraImageUriPath: Uri? = null
        // メインアクティビティ
        private var _activity: Activity? = null

        /**
         * ファイルを指定サイズの解像度に落として読み込む。
         */
        @JvmStatic
        fun decodeSampledBitmapFromFile(filePath: String?, reqWidth: Int, reqHeight: Int): Bitmap? {
            // Stays null if either decode fails or throws, because the exception is only printed.
            var d: Bitmap? = null

            try {
                // inJustDecodeBounds=true で画像のサイズをチェック
                val options = BitmapFactory.Options()
                // With bounds-only decoding no pixels are allocated; decodeFile just fills
                // outWidth and outHeight, which calculateInSampleSize reads next.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(filePath, options)

                // inSampleSize を計算
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

                // inSampleSize をセットしてデコード
                options.inJustDecodeBounds = false
                // The same options object is reused, so the sample size chosen above is applied to
                // this full decode.
                d = BitmapFactory.decodeFile(filePath, options)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return d

        }

        /**
         * WEB上のファイルからビットマップデータを取得
         * @param fileUrl ファイルURL
         * @return ビットマップデータ
         */
        @JvmStatic
        fun getBitmapFromWebImage(fileUrl: URL): Bitmap? {
            //まずNWからBitmapを取得
            var tempBmp: Bitmap?
            val tempStream = fileUrl.openStream()

            // オプションを指定して読み込み
            val tempOptions = BitmapFactory.Options()
            // Bounds are not checked, so the image decodes at full resolution from the stream
            // opened above.
            tempOptions.inJustDecodeBounds = false

            // The use block closes the stream even when decoding throws; any exception from
            // openStream or decoding goes to the caller.
            tempBmp = tempStream.use { BitmapFactory.decodeStream(it, null, tempOptions) }
            return tempBmp
        }

        /**
         * WEB上のファイルをサイズ間引きして読み込む。
         */
        @JvmStatic
        fun decodeSampledBitmapFromUrl(fileUrl: URL, reqWidth: Int, reqHeight: Int): Bitmap? {
            //まずNWからBitmapを取得
            var tempBmp: Bitmap?
            val tempStream = fileUrl.openStream()

            // BitmapFactory.Optionsのinjustdecodebounds属性をtrueに
            val tempOptions = BitmapFactory.Options()
            // The first pass reads only the header from the network stream, so this decodeStream
            // call returns no bitmap.
            tempOptions.inJustDecodeBounds = true

            // BitmapFactoryを使ってNWから画像サイズを取得
            tempBmp = BitmapFactory.decodeStream(tempStream, null, tempOptions)
            // The stream cannot be rewound after the bounds pass, so it is closed and the URL is
            // opened again below; each call therefore fetches the resource twice.
            tempStream.close()

            // Example: a 3000x2000 remote image with 960x960 requested gives a sample size of 4.
            tempOptions.inSampleSize = calculateInSampleSize(tempOptions, reqWidth, reqHeight)

            // 2回目は間引いたデータを読み込む
            tempOptions.inJustDecodeBounds = false
            // NWから再度読込
            val tmpstream = fileUrl.openStream()
            // Can return null if the second response cannot be decoded; exceptions are not caught
            // here and reach the caller.
            tempBmp = BitmapFactory.decodeStream(tmpstream, null, tempOptions)
            tmpstream.close()

            return tempBmp
        }

        /**
         * サイズ算出
         */
        fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            // This starting value is always replaced by the branch below.
            var d = 0
            // 画像の元サイズ
            val height = options.outHeight
            val width = options.outWidth

            // Only the longer side is compared with its own limit. Example: 3000x2000 against
            // 960x960 takes the width branch, and ceil(3000/960)=ceil(3.125)=4, so the decoder
            // samples every 4th pixel.
            d = if (height > reqHeight || width > reqWidth) {
                if (width > height) {
                    Math.ceil((width.toFloat() / reqWidth).toDouble()).toInt()
                } else {
                    Math.ceil((height.toFloat() / reqHeight).toDouble()).toInt()
                }
            } else {
                // An image already inside both limits is decoded at full size.
                1
            }
            return d
        }

        /**
         * ファイルを認識して縮小画像を生成
         */
        fun decodeReduceSizeBitmapFromFile(filePath: String?, maxSize: Int): Bitmap {
            // BitmapFactory.Optionsのinjustdecodeboundsプロパティにtrueをセットする
            val options = BitmapFactory.Options()
            // A bounds decode fills outWidth and outHeight before they are read below.
            options.inJustDecodeBounds = true
            // outWidth and outHeight are -1 when the file cannot be read as an image, so the size
            // check below then fails and sampleSize stays 1.
            BitmapFactory.decodeFile(filePath, options)
            // 間引きサイズを算出
            var sampleSize = 1
            // 引数の数値より高さ、幅が大きい場合
            if (options.outWidth > maxSize || options.outHeight > maxSize) {
                // Floor is used here, so the decoded bitmap can still exceed maxSize; the matrix
                // step below scales it down the rest of the way. Example: 4000x3000 with maxSize
                // 1280 gives floor(3.125)=3, which the decoder may round down to a power of two.
                sampleSize = if (options.outWidth > options.outHeight) {
                    // 横長
                    Math.floor(options.outWidth.toDouble() / maxSize.toDouble()).toInt()
                } else {
                    // 縦長
                    Math.floor(options.outHeight.toDouble() / maxSize.toDouble()).toInt()
                }
            }
            // The bounds flag is cleared so that the next decode returns pixels at the chosen
            // sample size.
            options.inSampleSize = sampleSize
            options.inJustDecodeBounds = false
            // The same options are reused; after this decode, outWidth and outHeight describe the
            // sampled image, not the original file.
            var photoForSizeBmp = BitmapFactory.decodeFile(filePath, options)
            // ファイルサイズ調整
            if (options.outWidth > maxSize || options.outHeight > maxSize) {
                val width = photoForSizeBmp.width
                val height = photoForSizeBmp.height
                val bigger = Math.max(width, height)
                // The ratio maps the longer side to exactly maxSize. Example: a 2000x1500 sampled
                // bitmap with maxSize 1280 gives 1280/2000=0.64, producing 1280x960.
                val ratio = maxSize.toFloat() / bigger
                val matrix = Matrix()
                matrix.postScale(ratio, ratio)
                // Filtering is on (last argument true) so the downscaled image is smoothed instead
                // of nearest-neighbour sampled.
                photoForSizeBmp = Bitmap.createBitmap(photoForSizeBmp, 0, 0, width, height, matrix, true)
            }
            return photoForSizeBmp
        }

        /**
         * 画像をJPEGフォーマットに変換してファイル保存する
         * 圧縮もする。
         */
        fun saveFileToJpeg(context: Context, saveImage: Bitmap, originalFileName: String?): String {
            // アプリの内部ストレージのフォルダを設定
            val path = context.filesDir.absolutePath + SAVE_DIR_TEMP
            // The folder sits under the app's private filesDir; mkdir creates only this last
            // level, because filesDir already exists.
            val dir = File(path)
            try {
                if (!dir.exists()) {
                    dir.mkdir()
                }
            } catch (e1: SecurityException) {
                e1.printStackTrace()
                // A SecurityException is printed and then rethrown, so the caller sees why the
                // folder could not be created.
                throw e1
            }
            // ファイル名を設定
            // JPEGフォーマットに変更
            val jpegFileName = FileManager.removeFileExtension(originalFileName) + ".jpg"
            // 保存ファイルパスを設定
            val savePath = dir.absolutePath + "/" + jpegFileName
            // An existing file with the same name in the temp folder is overwritten by the
            // FileOutputStream below.
            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(savePath)
                // jpegに変換して保存
                saveImage.compress(Bitmap.CompressFormat.JPEG, 80, fos)
                // An IOException while opening or writing is only printed; the method still goes
                // on to register the file and return its path.
                fos.flush()
            } catch (e: IOException) {
                // ファイル保存に失敗した時の処理
                e.printStackTrace()
            } finally {
                // リソースを解放する
                fos?.close()
            }
            // サムネイル画像を作成
            makeThumb(context, savePath, jpegFileName)
            // This is the absolute path inside filesDir/rgrouptemp/, which reduceSizeSave passes
            // back to its caller.
            return savePath

        }

        /**
         * 引数のパスで画像ファイルを保存する
         * @param saveImage 画像ファイル
         * @param fileName 保存するファイル名
         */
        @JvmStatic
        fun saveFile(context: Context, saveImage: Bitmap,
                     fileName: String) {
            // Unlike saveFileToJpeg, this writes to a shared external folder, and fileName is used
            // exactly as given, with no extension change.
            val filePath: String
            // 引数のパスにファイル保存する
            val sdcard = Environment.getExternalStorageDirectory()
            // SAVE_DIR supplies its own slashes, giving "<external root>/rgroup/".
            filePath = sdcard.getPath() + SAVE_DIR
            val path = File(filePath)
            try {
                if (!path.exists()) {
                    // mkdir creates only the last folder level; its return value is ignored, so a
                    // failed create shows up later as a FileNotFoundException, which is an
                    // IOException and is printed below.
                    path.mkdir()
                }
            } catch (e1: SecurityException) {
                e1.printStackTrace()
                throw e1
            }

            // File names with path separators are not checked here, so fileName must be a plain
            // name.
            val savePath = path.getAbsolutePath() + "/" + fileName

            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(savePath)
                // Quality 80 matches the other save methods in this class.
                saveImage!!.compress(Bitmap.CompressFormat.JPEG, 80, fos)
                fos.flush()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Closing in finally releases the file handle even when compress or flush fails.
                fos?.close()
            }

            // サムネイル画像を作成
            makeThumb(context, savePath, fileName)

        }

        /**
         * カメラの画像ファイル保存
         * @param saveImage Bitmap オブジェクト
         * @param fileName  ファイル名（先頭にパスは含まず）
         */
        @JvmStatic
        fun saveFileCamera(context: Context, saveImage: Bitmap,
                           fileName: String) {
            // The target is the DCIM/Camera folder on external storage, the same folder
            // cameraFilePath uses below API 29.
            val dir: File
            dir = File(File(Environment.getExternalStorageDirectory(),
                    Environment.DIRECTORY_DCIM), SAVE_CAMERA)

            try {
                if (!dir.exists()) {
                    // mkdir is used on the assumption that DCIM already exists; otherwise the
                    // Camera folder is not created and the write below fails with an IOException.
                    dir.mkdir()
                }
            } catch (e1: SecurityException) {
                e1.printStackTrace()
                throw e1
            }

            // 保存するファイルパス
            val savePath = dir.absolutePath + "/" + fileName
            // ファイル保存
            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(savePath)
                // jpegに変換して保存
                saveImage!!.compress(Bitmap.CompressFormat.JPEG, 80, fos)
                // Flushing before close pushes buffered JPEG bytes to the file before the
                // MediaStore row is added.
                fos.flush()

            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                fos?.close()
            }


            // サムネイル画像を作成
            makeThumb(context, savePath, fileName)

        }

        /**
         * 指定したファイルを削除する。
         * サムネイルも削除する。
         */
        @JvmStatic
        fun removeFile(context: Context, filePath: String) {

            // Any exception from the file delete or the MediaStore delete is printed and
            // swallowed, so the caller gets no failure signal.
            try {
                val f = File(filePath)
                // ファイルを削除
                f.delete()

                // サムネイルファイルも削除する
                removeThumb(context, filePath)

            } catch (e: Exception) {
                // The boolean from File.delete is ignored, so a missing file leads to the same
                // silent path as a deleted one.
                e.printStackTrace()
            }

        }

        /**
         * サムネイル画像を作成する。
         * ギャラリーに反映させる。
         */
        private fun makeThumb(context: Context, filePath: String, fileName: String) {
            // One timestamp in milliseconds is shared by all three date columns so they agree.
            val now = System.currentTimeMillis()
            try {
                val values = ContentValues()
                val contentResolver = context.contentResolver
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                values.put(MediaStore.Images.Media.DATA, filePath)
                values.put(MediaStore.Images.Media.TITLE, fileName)
                values.put(MediaStore.Images.Media.DATE_ADDED, now)
                values.put(MediaStore.Images.Media.DATE_TAKEN, now)
                values.put(MediaStore.Images.Media.DATE_MODIFIED, now)
                // Despite the method name, no thumbnail bitmap is made here: this adds a
                // MediaStore row whose DATA column points at the written file, which is what lets
                // gallery apps list it.
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

            } catch (e: Exception) {
                // Only the first stack frame and the exception text are logged; the file on disk
                // stays in place.
                Log.e(CLSNAME, e.stackTrace[0].fileName + "(" + e.stackTrace[0].lineNumber + ")" + e.stackTrace[0].methodName + " " + e.toString())
            }

        }

        /**
         * サムネイルを削除する。
         */
        private fun removeThumb(context: Context, filePath: String) {

            val cr = context.contentResolver
            try {
                // The row is matched by the exact DATA path given to makeThumb; a path written in
                // another form does not match, and nothing is deleted.
                cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?",
                        arrayOf(filePath))
            } catch (e: Exception) {
                // Failures are logged, not thrown, so removeFile finishes either way.
                Log.e(CLSNAME, e.stackTrace[0].fileName + "(" + e.stackTrace[0].lineNumber + ")" + e.stackTrace[0].methodName + " " + e.toString())
            }

        }

        /**
         * filePathの画像情報を返却する。
         * @param filePath ファイルパス
         * @return 画像情報
         */
        @JvmStatic
        fun getImageInfo(filePath: String?): HashMap<String, String> {
            // On any exception the map returned holds only the keys set before the failure, and it
            // may be empty.
            val ret = HashMap<String, String>()

            try {
                val options = BitmapFactory.Options()
                // Only the header is read; the pixel data is never loaded, so this is cheap even
                // for large files.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(filePath, options)

                // Height and width are stored as strings; they are "-1" when the decoder could not
                // read the file.
                val height = options.outHeight.toString()

                val width = options.outWidth.toString()

                val mimeType = options.outMimeType

                // A null path throws NullPointerException here, which is caught below, and the map
                // comes back with only the size keys filled in.
                val f = File(filePath!!)
                val fileName = f.getName()
                val fileSize = f.length().toString()

                ret["height"] = height
                ret["width"] = width
                ret["mimetype"] = mimeType
                ret["name"] = fileName
                // The "length" value is the file size in bytes, which File.length reports as 0 for
                // a missing file.
                ret["length"] = fileSize
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return ret
        }

        /**
         * ファイルを縮小保存する。
         * 保存ファイルのフルパスを返却する。
         */
        @JvmStatic
        fun reduceSizeSave(context: Context, originalFilePath: String?): String {
            // Only FileNotFoundException and IOException are caught; on those the empty string is
            // returned instead of a path.
            var reSizeImage: String? = ""
            try {
                // The longer side is capped at ThumbnailMaxSizeL (1280) before saving.
                val reSizeBitmap = decodeReduceSizeBitmapFromFile(originalFilePath, ThumbnailMaxSizeL)
                // ファイル名を取得
                val file = File(originalFilePath!!)
                // Only the base name is kept; saveFileToJpeg swaps its extension for .jpg and
                // places it in the temp folder.
                val fileName = file.getName()
                // ファイル保存
                reSizeImage = saveFileToJpeg(context, reSizeBitmap, fileName)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return reSizeImage!!
        }

        /**
         * カメラ、フォトライブラリの起動
         *（パーミッションチェック）
         * @param requestCode 処理パターン
         */
        fun startupCameraOrGallery(requestCode: Int) {
            // Android 6以上か判断
            if (Build.VERSION.SDK_INT >= 23) {
                // 権限があるかチェック
                PermissionManager.checkPermission(_activity!!, requestCode)
            } else {
                // Below API 23 permissions are granted at install time, so the intent is launched
                // directly.
                getCameraOrGallery(requestCode)
            }
        }

        /**
         * カメラ、フォトライブラリ起動
         * @param requestCode 処理パターン
         */
        @JvmStatic
        fun getCameraOrGallery(requestCode: Int) {
            // Request code 0 opens the camera and 1 opens the photo library; any other value does
            // nothing.
            var intent = Intent()

            when (requestCode) {

                // カメラ
                0 -> {

                    // This must run first: it fills cameraImageUriPath, which becomes the camera's
                    // output target on the next line.
                    cameraFilePath()
                    // Intentで起動
                    intent.action = MediaStore.ACTION_IMAGE_CAPTURE
                    // The camera app writes the full-size photo to this URI instead of returning a
                    // thumbnail in the result intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUriPath)
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    // _activity is set only by selectPictureAndCamera, which must have run before
                    // this point or the !! throws.
                    _activity!!.startActivityForResult(intent, requestCode)

                }

                // フォトライブラリ
                1 -> {
                    intent.setType("image/*")
                    intent.action = Intent.ACTION_PICK
                    _activity!!.startActivityForResult(intent, requestCode)
                }

                else -> {}
            }
        }

        /**
         * カメラで撮った画像を保存するパスを決定する。
         */
        private fun cameraFilePath() {
            // ファイル名作成(yyyyMMdd_HHmmss_xxxxxxxxxx.jpg)
            val cameraImageNamePrefix = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            // The name is a yyyyMMdd_HHmmss timestamp, an underscore, 10 random letters or digits,
            // and .jpg; the random part keeps two shots taken in the same second apart.
            cameraImageName = cameraImageNamePrefix + "_" + getRandomString(RandomString) + ".jpg"
            // filepath
            // Android10の判定
            if (Build.VERSION.SDK_INT >= 29) {
                // scoped storageポリシーの対応
                val values = ContentValues()
                // On API 29 and above the photo goes to DCIM/Camera through a MediaStore insert
                // instead of a direct file path, and cameraImagePath is not set on this branch.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, cameraImageName)
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg")
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera")
                // The returned content URI may be null if the insert fails; getCameraImagePath
                // later opens whatever value is stored here.
                cameraImageUriPath = _activity!!.applicationContext.getContentResolver().insert(MediaStore.Images.Media.getContentUri("external_primary"), values)
            } else {
                val cameraFileDirectory = File(File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM), "Camera")
                cameraImageFilePath = File(cameraFileDirectory, cameraImageName!!)
                // cameraImagePath is set only on this pre-29 branch, as the plain file path.
                cameraImagePath = cameraImageFilePath!!.absolutePath
                // Android Nougat以上の判定
                // Nougat以上はcontentプロバイダ経由
                if (Build.VERSION.SDK_INT >= 24) {
                    cameraImageUriPath = FileProvider.getUriForFile(_activity!!, "jp.bravavo.rgroup.android.googleplay.fileprovider", cameraImageFilePath!!)
                } else {
                    cameraImageUriPath = Uri.fromFile(cameraImageFilePath)
                }
            }
        }

        /**
         * ランダムテキスト生成
         */
        fun getRandomString(cnt: Int): String {
            // The 62-character set gives upper-case letters, lower-case letters and digits; a
            // count of 0 returns an empty string.
            val random = Random()
            val alphnum = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            val sb = StringBuffer()
            for (i in 0 until cnt) {
                sb.append(alphnum[random.nextInt(alphnum.length)])
            }
            return sb.toString()
        }

        /**
         * imageViewにセットされているイメージファイルをwidthに合わせた画像サイズに変更する。
         */
        @JvmStatic
        fun setImageViewSizeToFit(imageView: ImageView, width: Int) {
            // resize
            val mDrawableWidth = imageView.getDrawable().getIntrinsicWidth()
            // Intrinsic sizes come from the drawable set on the view, so a drawable must be set
            // before this is called.
            val mDrawableHeight = imageView.getDrawable().getIntrinsicHeight()

            val maxWidth = width
            // 横を固定値として大きさ調整
            imageView!!.getLayoutParams().width = maxWidth
            // The height keeps the drawable's aspect ratio. Example: a 400x300 drawable fitted to
            // width 800 gives 300*(800/400)=600.
            imageView.getLayoutParams().height = (mDrawableHeight * (maxWidth.toFloat() / mDrawableWidth.toFloat())).toInt()

            // The layout params are changed in place, so the view is invalidated here to redraw at
            // the new size.
            imageView.invalidate()
        }

        /**
         * ストレージのドキュメントかどうか判定
         */
        private fun isExternalStorageDocument(uri: Uri): Boolean {
            // Each of these helpers checks only the URI authority against a fixed provider name;
            // the path is never looked at.
            return "com.android.externalstorage.documents" == uri.authority
        }

        /**
         * ダウンロードディレクトリのドキュメントかどうか判定
         */
        private fun isDownloadsDocument(uri: Uri): Boolean {
            return "com.android.providers.downloads.documents" == uri.authority
        }

        /**
         * メディアのドキュメントかどうか判定
         */
        private fun isMediaDocument(uri: Uri): Boolean {
            return "com.android.providers.media.documents" == uri.authority
        }

        /**
         * Googleフォトのドキュメントかどうか判定
         */
        private fun isGooglePhotosUri(uri: Uri): Boolean {
            return "com.google.android.apps.photos.content" == uri.authority
        }

        /**
         * Returns the DATA column of the first matching row, or null when the query returns no
         * cursor or no rows.
         */
        private fun getDataColumn(context: Context, uri: Uri, selection: String?,
                                  selectionArgs: Array<String>?): String? {
            var cursor: Cursor? = null
            val columns = arrayOf(MediaStore.Images.Media.DATA)
            try {
                cursor = context.contentResolver.query(uri, columns, selection, selectionArgs,
                        null)

                if (cursor != null && cursor.moveToFirst()) {
                    val index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)
                    return cursor.getString(index)
                }
            } finally {
                // Closing in finally releases the cursor on both the found and not-found returns.
                cursor?.close()

            }
            return null

        }

        /**
         * 取り込んだイメージファイルパスを返却する。
         * 圧縮後のファイルパスを返却する。
         */
        @JvmStatic
        fun getSelectedFilePath(context: Context, data: Intent): String {

            // Copies the picked image into the temp folder as a JPEG and returns that path; the
            // empty string means there was no URI or some step failed.
            val filePath: Uri?
            var resolver: ContentResolver? = null

            if (data.getData() != null) {
                var cursor: Cursor? = null
                var pfDescriptor: ParcelFileDescriptor? = null
                var fos: FileOutputStream? = null
                try {
                    filePath = data.getData()
                    resolver = context.contentResolver
                    cursor = resolver!!.query(filePath!!,
                            null, null, null, null)

                    cursor!!.moveToFirst()
                    // DISPLAY_NAME comes from the source provider and keeps its own extension,
                    // even though JPEG data is written under that name.
                    val fileName = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME))
                    // 保存するフォルダを設定
                    val outDirPath = File(context.filesDir.absolutePath + SAVE_DIR_TEMP)

                    if (!outDirPath.exists()) {
                        // mkdir creates only the rgrouptemp level under filesDir, which already
                        // exists.
                        outDirPath.mkdir()
                    }

                    pfDescriptor = context.contentResolver.openFileDescriptor(filePath!!, "r")

                    val fileDescriptor = pfDescriptor!!.fileDescriptor


                    // File(fileName).name strips any directory parts from the provider's name
                    // before it is joined to the temp folder.
                    val saveFile = File(outDirPath, File(fileName).name)
                    // Canonical paths resolve any remaining ".." or links; a name that would land
                    // outside the temp folder raises an IOException and the method returns the
                    // empty string.
                    if (!saveFile.canonicalPath.startsWith(outDirPath.canonicalPath + File.separator)) {
                        throw IOException("Invalid file name: " + fileName)
                    }
                    val saveFilePath = saveFile.path

                    // The cast throws when decoding returns null, and the catch below turns that
                    // into an empty result.
                    val bmp = BitmapFactory.decodeFileDescriptor(fileDescriptor) as Bitmap


                    fos = FileOutputStream(saveFilePath)

                    // The whole picked image is decoded at full size and re-encoded at quality 80;
                    // no downsampling happens here.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos)
                    fos.flush()

                    // Returning from inside try still runs the finally block, which closes the
                    // cursor, descriptor and stream.
                    return saveFilePath
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    cursor?.close()
                    pfDescriptor?.close()
                    fos?.close()
                }

            }
            return ""
        }

        /**
         * ビットマップ画像保存
         * JPEGで保存する。
         * @param bitmap 保存するビットマップ
         * @param displayName 表示ファイル名
         * @param relativeLocation 相対位置
         */
        @JvmStatic
        fun saveBitmap(context: Context, bitmap: Bitmap, displayName: String?, relativeLocation: String?) {

            // The MIME type is taken from the extension of displayName, lower-cased, while the
            // data written is JPEG in any case.
            val ext = FileManager.getExtension(displayName)
            val mimeTypeMap = MimeTypeMap.getSingleton()
            val extByLowercase = ext!!.lowercase(Locale.getDefault())
            val mimeType = mimeTypeMap.getMimeTypeFromExtension(extByLowercase)

            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            // RELATIVE_PATH is a MediaStore column on API 29 and above; relativeLocation names a
            // folder under shared storage, for example a DCIM or Pictures subfolder.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, relativeLocation)

            val resolver = context.contentResolver

            var stream: OutputStream? = null
            try {
                // The insert makes a new MediaStore entry, and the stream opened on its URI
                // receives the bytes.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                stream = resolver.openOutputStream(uri!!)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            } catch (exception: IOException) {
                exception.printStackTrace()
            } finally {
                // Only IOException is caught; the stream is closed in finally whether or not the
                // write succeeded.
                stream?.close()
            }
        }

        /**
         * カメラで撮影された画像を一時保存に保存してパスを取得する。
         * 圧縮もしている。
         * @param context Context
         */
        @JvmStatic
        fun getCameraImagePath(context: Context): String {
            // Reads the photo that the camera wrote to cameraImageUriPath, so it must be called
            // after a camera launch through getCameraOrGallery in the same process.
            var ret = ""
            var pfDescriptor: ParcelFileDescriptor? = null
            var fos: FileOutputStream? = null
            try {
                // 撮影画像を開く
                pfDescriptor = context.contentResolver.openFileDescriptor(cameraImageUriPath!!, "r")
                // ビットマップとして読み込む
                val bmp = BitmapFactory.decodeFileDescriptor(pfDescriptor!!.fileDescriptor) as Bitmap
                // The descriptor is closed as soon as the bitmap has been decoded.
                pfDescriptor.close()


                // 画像を保存
                // 一時フォルダ内の既存ファイルは削除する
                val outDirPath = File(context.filesDir.absolutePath + SAVE_DIR_TEMP)
                // Every file already in rgrouptemp is deleted first, including copies made earlier
                // by getSelectedFilePath or saveFileToJpeg, so only paths returned after this call
                // stay valid.
                if (outDirPath.exists()) {
                    val ls = outDirPath.listFiles()
                    if (ls != null) {
                        for (file in ls) {
                            file.delete()
                        }
                    }
                } else {
                    outDirPath.mkdir()
                }

                // The temp copy reuses cameraImageName from cameraFilePath, so the private copy
                // and the public photo share a name.
                val saveFilePath = File(outDirPath, cameraImageName!!)
                // 保存パスを取得
                ret = saveFilePath.absolutePath
                fos = FileOutputStream(ret)
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos)
                fos.flush()

            } catch (ex: Exception) {
                ex.printStackTrace()
                // On any failure the path is reset to empty, even if the file was already created
                // above.
                ret = ""
            } finally {
                pfDescriptor?.close()
                fos?.close()
            }
            return ret
        }

    }

    /**
     * カメラ、フォトライブラリを選択ダイアログを表示して起動する。
     * カメラ、フォトライブラリのAction起動、及びparms起動判断。
     * @param activity 呼び出し元アクティビティ
     * @param isSelect 事前に選択ダイアログを生成するかどうか
     * @param requestCode 処理パターン　引数によりcameraIntentを起動する
     */
    fun selectPictureAndCamera(activity: Activity, isSelect: Boolean,
                               requestCode: Int) {
        // メインアクティビティ取り込み
        _activity = activity

        // 画像選択ダイアログを作成
        if (isSelect) {
            // The dialog has three items; only positions 0 (camera) and 1 (photo library) start
            // anything, and choosing the third just closes the dialog.
            val rs = activity.resources
            val mContactDialog_items = arrayOf<CharSequence>(rs.getString(R.string.s5292), rs.getString(R.string.s5247), rs.getString(R.string.s5023))
            val dialog = AlertDialog.Builder(activity)
                    .setItems(mContactDialog_items) { dialog, position ->
                        when (position) {
                            0 -> {
                                // カメラ起動
                                startupCameraOrGallery(0)
                            }
                            1 -> {
                                // フォトライブラリ起動
                                startupCameraOrGallery(1)
                            }
                            else -> {
                            }
                        }
                    }.show()


        } else {
            // Without the dialog, requestCode chooses directly: 0 for camera, 1 for photo library,
            // anything else does nothing.
            when (requestCode) {

                0 ->
                    // カメラ起動
                    startupCameraOrGallery(0)

                1 ->
                    // フォトライブラリ起動
                    startupCameraOrGallery(1)

                else -> {
                }
            }
        }
    }

    /**
     * 画像のタスク処理
     */
    fun imageTasks(imageView: ImageView, profileUrl: String?) {
        // Cached bitmaps are keyed by the profile URL string; a null URL throws here, before any
        // network work starts.
        var ret = ImageCache.getImage(profileUrl!!)

        // キャッシュにあればそれをセットする
        if (ret == null) {
            // 画像URLを作成
            val imageU = URL(profileUrl)

            // The download runs on the IO dispatcher; a malformed URL would already have thrown on
            // the calling thread when URL was built above.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // The image is sampled so that it decodes to about 960 pixels on its longer
                    // side, not at full resolution.
                    ret = decodeSampledBitmapFromUrl(imageU, ThumbnailMaxSizeM, ThumbnailMaxSizeM);
                    // キャッシュに画像保存
                    ImageCache.setImage(profileUrl, ret!!);

                    // メインスレッドで画像表示
                    withContext(Dispatchers.Main) {
                        // 画像表示
                        imageView.setImageBitmap(ret)
                        // The view is updated on the main thread, because Android views may be
                        // touched only from the thread that created them.
                        if (imageView!!.id == R.id.img_profile) {
                        } else {
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        } else {
            // 画像表示
            imageView.setImageBitmap(ret)
            // On a cache hit the bitmap is set straight away on the calling thread, with no
            // coroutine.
            if (imageView!!.id == R.id.img_profile) {
            } else {
            }
        }
    }
}
