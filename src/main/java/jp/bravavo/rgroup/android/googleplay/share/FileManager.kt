/*
 * Handles downloaded and cached files: it picks unique local names, formats names and sizes for
 * display, URL-encodes names, chooses type icons and fetches file content. The two download paths
 * follow the same order. downloadFile writes into the public Downloads/rgroup folder, and
 * downloadDocumentFile writes into a document Uri chosen through selectDownloadPath. Each builds
 * its Toast and Handler on the calling thread, fetches a Base64 payload via HttpConnect on a new
 * thread, decodes and writes it, then posts back through the Handler to report success.
 * saveFillCache instead streams a URL straight into the app cache.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.Toast
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import jp.bravavo.rgroup.android.googleplay.R

/******************************************************

@ FileManager

[メソッドー一覧] private メソッド
   1) private getUniqueFileName(String, String) ：ファイル名取得＜ユニークの＞
public/private メソッド
   1) 　　　 static getExtension(String) ：拡張子取得
   1.5)  　　static getDisplayFileName(String) ：画面表示用ファイル名取得
   1.5.5)  　getFilePath ：ファイルアクセスURIファイルPATH取得
   1.5.55)  　static convertFileNameURLEncode ：URLエンコード
   1.5.6)  　static convertFileNameURLDecode ：URLデコード
   2)　static getFileSizeShow(long) ：ファイルサイズ文字列取得
   3)public static downloadFile(  Context, String, String, String, String)
   4)public static downloadDocumentFile
   5) 　　　 static setFileTypeImage(ImageView,String)

 */
object FileManager {
    // 設定値
    // キャッシュディレクトリ
    const val CacheDirFolder="document"
    // ダウンロードディレクトリ
    const val DownloadDirFolder="rgroup"
    // 画像の処理可能拡張子
    @JvmField
    val ImageExtensionList: List<String> = arrayListOf("jpg", "jpeg", "gif", "png")
    /**
     * This is the request code for the save-as picker, and the activity's result callback uses it
     * to recognise the returned document Uri.
     */
    const val REQUEST_SAVE_FILE = 1111
    //----------------------------------------------------------------------------------------------
    //  private メソッド
    //----------------------------------------------------------------------------------------------
    // ファイル名取得＜ユニークの＞
    private fun getUniqueFileName(filepath: String, fileName: String?): String {
        // 保存先に、同じファイル名が存在しないかチェック
        var file = File(filepath, fileName)
        // The suffix counter is pre-incremented, so the first retry is _(1).
        var i = 0
        val name = this.removeFileExtension(fileName)
        val extension: String? = getExtension(fileName)
        // 無ければ触らないでOK(ここに来た段階で一旦名前重複なしになる)

        // 同じファイル名があれば「ファイル名_(1).jpg」など後ろに連番を付けてユニークなファイル名に
        while(file.exists()) {
            // Example: with report.pdf and report_(1).pdf present, this tries report_(1).pdf, then
            // report_(2).pdf, and stops there. Only the name is returned, not the directory.
            file = File(filepath, name + "_(" + ++i + ")." + extension)
        }
        return file.name
    }
    //###### DowbloadFile #####
    // ファイルダウンロード
    /** ファイルダウンロード
     * @param context
     * @param localFileName ファイル名(サーバー上の名前)
     * @param uploadRgId アップロードしたユーザーのID
     * @param fileId ファイルID
     * @param fileKind ファイル種別
     */
    @JvmStatic
    fun downloadFile(context: Context, localFileName: String?, uploadRgId: String?,fileId: String?,
                     fileKind: String?) : Unit{
        // ファイル保存先
// 任意のフォルダ
        val dirRoot     = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        var dirStrPath  = dirRoot.path
        // The target is Downloads/rgroup. mkdir creates only that last level, so the public
        // Downloads directory itself must already exist.
        val dir         = File(dirStrPath, FileManager.DownloadDirFolder)
        dirStrPath      = dir.absolutePath
        if(!dir.exists()) {
            // ディレクトリが存在しない時
            dir.mkdir();
        }
        // 出力先
        val filePath    = dirStrPath + '/' + getUniqueFileName(dir.absolutePath,getDisplayFileName(localFileName))
        // ダウンロードメッセージ
        val msg: String = context.getString(R.string.s5340).replace("{0}", dir.path)
        // The Toast and the Handler below are made here on the calling thread. The no-argument
        // Handler binds to that thread's Looper, so this method must be called from a Looper
        // thread such as the UI thread.
        val toastOk = Toast.makeText(context, msg, Toast.LENGTH_LONG)

        //*********************************************************************************************
        // Runnable ：ファイルダウンロード処理
        //*********************************************************************************************
        val handler = Handler()
        val runnable = object : Runnable {
            override fun run() {
                try {
                    // 接続準備
                    val conn = HttpConnect()
                    // HTTPファイルダウンロード
                    val hexString          = conn.httpDownloadFile(LoginInfo.ComId,LoginInfo.ClientId,LoginInfo.SyncPassword,uploadRgId,fileId,fileKind)
                    // ファイル保存
                    if ("" != hexString) {
                        // An empty payload writes nothing, so no file appears and the check below
                        // shows no Toast.
                        val fos = FileOutputStream(filePath)
                        // The payload is Base64 text, and decoding it yields the raw file bytes.
                        val b: ByteArray = Base64.decode(hexString, Base64.DEFAULT)
                        fos.write(b)
                        fos.flush()
                        fos.close()
                    }
                } catch (e: Exception) {
                    // 処理失敗時の例外のみ処理
                    e.printStackTrace()
                }
                // Success is judged by whether the file exists when this runs on the Handler's
                // thread. The scan then adds the new file to the system media index.
                handler.post(object : Runnable {
                    override fun run() {
                        // ダウンロード成功時時報知用ダイアログ表示
                        val dstFile = File(filePath)
                        if (dstFile.exists()) {
                            toastOk.show()
                            MediaScannerConnection.scanFile(
                                    context, arrayOf(filePath), null, null)
                        }
                    }
                })
            }
        }
        val th = Thread(runnable)
        th.start()
    }
    //*****************************************************************************************
    //  外部ファイル選択
    //*****************************************************************************************
    @JvmStatic
    fun selectDownloadPath(_activity: Activity,_fileName : String?) {
        // Opens the system save-as picker, prefilled with the display name and a MIME type looked
        // up from the extension.
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
// (ドキュメント)
        val fileName = this.getDisplayFileName(_fileName)
        val extension = this.getExtension(fileName)
        // The extension is lowercased before the MIME lookup, and an unknown extension gives a
        // null type.
        intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension!!.lowercase()))
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_TITLE, fileName)
        // The chosen Uri arrives later in the activity's result callback under REQUEST_SAVE_FILE,
        // and downloadDocumentFile writes to such a Uri.
        _activity.startActivityForResult(intent, this.REQUEST_SAVE_FILE)
    }
    //*****************************************************************************************
    //  外部ファイル保存
    //*****************************************************************************************
    @JvmStatic
    fun downloadDocumentFile(context:Context, uri: Uri?,uploadRgId: String?,fileId: String?,
                             fileKind: String?) : Unit{
        // ダウンロードメッセージ
        val msg: String = context.getString(R.string.s5340).replace("{0}", context.getString(R.string.s5339))
        // The message fills {0} with a fixed string resource rather than a folder path, since the
        // destination is a document Uri. As in downloadFile, the Toast and Handler must be created
        // on a Looper thread.
        val toastOk = Toast.makeText(context, msg, Toast.LENGTH_LONG)
        // ##### Android独自 処理、非同期処理定義　GO #####
        val handler = Handler()
        //*********************************************************************************************
        //　Runnable ：ファイルダウンロード処理
        //*********************************************************************************************
        val th = Thread(object : Runnable {
            override fun run() : Unit {
                // isSave records whether bytes were actually written. It stays false on an empty
                // payload or on any exception, including a null Uri or a null descriptor.
                var isSave =false
                try {
                    // 接続準備
                    val conn = HttpConnect()
                    // HTTPファイルダウンロード
                    val hexString    = conn.httpDownloadFile(LoginInfo.ComId,LoginInfo.ClientId,LoginInfo.SyncPassword,uploadRgId,fileId,fileKind)
                    if ("" != hexString) {
                        // Opens the Uri in write mode through the ContentResolver. The stream
                        // wraps the descriptor and is closed after the bytes are flushed.
                        val pfd: ParcelFileDescriptor? =
                                context.getContentResolver().openFileDescriptor(uri!!, "w")
                        val fos = FileOutputStream(
                                pfd!!.getFileDescriptor())
                        // base64からデコード
                        val b: ByteArray =Base64.decode(hexString, Base64.DEFAULT)
                        fos.write(b)
                        fos.flush()
                        fos.close()
                        isSave = true
                    } else {
                        isSave = false
                    }
                } catch (e: Exception) {
                    // 処理失敗時の例外のみ処理
                    e.printStackTrace()
                    isSave = false
                }
                val finalIsSave = isSave
                // Only success is reported. A failure shows nothing and leaves just the printed
                // stack trace.
                handler.post(object : Runnable {
                    override fun run() {
                        // ダウンロード
                        if (finalIsSave) {
                            // 報知用ダイアログ表示
                            toastOk.show()
                        }
                    }
                })
            }
        })
        th.start()
    }
    //*****************************************************************************************
    //StaticFunctionStart
    //*****************************************************************************************
    // 拡張子を取得
    @JvmStatic
    fun getExtension(fileName: String?): String? {
        // Returns the text after the last dot: "a.tar.gz" gives "gz", a name with no dot gives "",
        // and null gives null. Case is kept, so "REPORT.PDF" gives "PDF".
        fileName ?: return null
        var ext         = ""
        val mark        = fileName.lastIndexOf(".")
        if (mark != -1) {
            ext         = fileName.substring(mark + 1)
        }
        return ext
    }
    //**********************************************************************************************
    // public メソッド
    //**********************************************************************************************
    // ファイル名から拡張子を除去
    fun removeFileExtension(fileName: String?): String? {
        val strMark = "."
        fileName ?: return null
        val markIndex = fileName.lastIndexOf(strMark)
        // Cuts at the last dot, so "a.tar.gz" gives "a.tar". A dot at index 0, as in ".env",
        // counts as part of the name, so the whole string is returned, just as it is when there is
        // no dot.
        return if (markIndex == -1 || markIndex == 0) {
            fileName
        } else {
            fileName.substring(0, markIndex)
        }
    }
    //1.5)画面表示用ファイル名取得
    @JvmStatic
    fun getDisplayFileName(serverFileName : String?):String?{
        serverFileName ?: return null
        val splitter = "_"
        // Keeps what follows the first underscore, so "123_report.pdf" gives "report.pdf". With no
        // underscore indexOf is -1, so substring(0) returns the name unchanged.
        return serverFileName.substring(serverFileName.indexOf(splitter) + 1)
    }
    //1.5.5)ローカルファイルアクセスURI ファイルPATH取得
    fun getFilePath(dir: String,comId: String,serverFileName : String?):String{
        val localFileName = serverFileName
        // Builds dir/comId/encodedName. For example, dir "/data", comId "C1" and "my file.pdf"
        // give "/data/C1/my%20file.pdf".
        return dir + "/" + comId + "/" + convertFileNameURLEncode(localFileName)
    }
    //1.5.55)ファイルURLエンコード
    @JvmStatic
    fun convertFileNameURLEncode(fullFileName : String?):String{
        // Only the base name is encoded, and the extension is appended unchanged after a dot.
        var fileName = removeFileExtension(fullFileName)
        val extension = FileManager.getExtension(fullFileName)
        var encodeFileName = ""
        try {
            fileName = URLEncoder.encode(fileName, "UTF-8")
            // URLEncoder writes spaces as "+", which are then swapped for "%20". A literal plus in
            // the name is already encoded as "%2B" and is not affected. Example: "my file.pdf"
            // becomes "my%20file.pdf".
            encodeFileName = fileName.replace("+", "%20")
        } catch (e1: UnsupportedEncodingException) {
            e1.printStackTrace()
        }
        val str = "$encodeFileName."
        encodeFileName = str + extension
        return encodeFileName
    }
    //1.5.6)ファイルURLデコード
    @JvmStatic
    fun convertFileNameURLDecode(fullFileName : String?):String{
        var fileName = removeFileExtension(fullFileName)
        val extension = FileManager.getExtension(fullFileName)
        var decodeFileName = ""
        try {
            // Reverses the encoding on the base name only, so "my%20file.pdf" gives "my file.pdf".
            // URLDecoder also turns "+" into a space.
            decodeFileName = URLDecoder.decode(fileName, "UTF-8")
        } catch (e1: UnsupportedEncodingException) {
            e1.printStackTrace()
        }
        decodeFileName = "$decodeFileName."
        decodeFileName += extension
        return decodeFileName
    }

    // ファイルサイズ文字列取得
    @JvmStatic
    fun getFileSizeShow(fileSize: Long): String {
        var strSize = ""
        // The pattern groups digits by three and appends a literal " KB", so 1234 formats as
        // "1,234 KB" and 0 as "0 KB".
        val df = java.text.DecimalFormat("#,###,##0 KB")
        strSize = df.format(ConvertManager.ConvertByteToKbCeiling(fileSize))
        // 表示
        return strSize
    }

    /**
     * Picks the icon by extension. Matching is case-sensitive and covers lowercase only, so "PDF",
     * or any extension not listed, gets the default icon.
     */
    @JvmStatic
    fun setFileTypeImage(image: ImageView, fileName: String?) {
        when (FileManager.getExtension(fileName)) {
            "doc" -> image.setImageResource(R.drawable.filetype_word)
            "mdb" -> image.setImageResource(R.drawable.filetype_access)
            "mp3" -> image.setImageResource(R.drawable.filetype_music)
            "pdf" -> image.setImageResource(R.drawable.filetype_pdf)
            "pps" -> image.setImageResource(R.drawable.filetype_powerpoint)
            "ppt" -> image.setImageResource(R.drawable.filetype_powerpoint)
            "wav" -> image.setImageResource(R.drawable.filetype_music)
            "wma" -> image.setImageResource(R.drawable.filetype_music)
            "xls" -> image.setImageResource(R.drawable.filetype_excel)
            "zip" -> image.setImageResource(R.drawable.filetype_zip)
            "aiff" -> image.setImageResource(R.drawable.filetype_music)
            "docm" -> image.setImageResource(R.drawable.filetype_word)
            "docx" -> image.setImageResource(R.drawable.filetype_word)
            "ppsx" -> image.setImageResource(R.drawable.filetype_powerpoint)
            "pptm" -> image.setImageResource(R.drawable.filetype_powerpoint)
            "pptx" -> image.setImageResource(R.drawable.filetype_powerpoint)
            "xlsm" -> image.setImageResource(R.drawable.filetype_excel)
            "xlsx" -> image.setImageResource(R.drawable.filetype_excel)
            "accdb" -> image.setImageResource(R.drawable.filetype_access)
            else   -> image.setImageResource(R.drawable.filetype_default)
        }
    }
    // URLのファイルをキャッシュディレクトリに保存し、そのパスを返す
    @Throws(Exception::class)
    fun saveFillCache(context:Context,strFileUrl : String?,fileName : String?) : String{
        // Copies the URL's content into cacheDir/document/fileName and returns the absolute path,
        // overwriting any existing file of that name. It blocks on the network, so it belongs off
        // the main thread, where Android rejects network I/O. Errors are thrown to the caller.
        val url          = URL(strFileUrl)
        val dir          = File(context.cacheDir, FileManager.CacheDirFolder)
        if (!dir.exists()) {
            dir.mkdir()
        }
        val newFile      = File(dir,fileName)
        val inputStream      = url.openStream()
        val dataInputStream  = DataInputStream(inputStream)
        val fileOutputStream = FileOutputStream(newFile)
        val dataOutputStream = DataOutputStream(fileOutputStream)
        val buffer = ByteArray(1024) { 0.toByte() }
        var length = 0
        // read returns the number of bytes it filled, which may be under 1024, so only that many
        // are written. A return of -1 marks the end of the stream.
        while(dataInputStream.read(buffer).also { length = it } != -1){
            dataOutputStream.write(buffer ,0, length)
        }
        dataOutputStream.close()
        fileOutputStream.close()
        dataInputStream.close()
        inputStream.close()
        return newFile.absolutePath
    }
}
