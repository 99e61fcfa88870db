/*
 * Sends the app's requests to one server sync endpoint over HTTP POST and turns the server's text
 * replies into results. Most request methods build a header CSV row through CsvManager, always
 * starting with Version. setSendData turns that row into a single "KEY=value" form body, and
 * http2Connection posts it and buffers the whole reply. httpUploadFile writes its own multipart
 * body instead. Replies are read by looking for a status word and taking the second line.
 * checkSqlResult maps the first line to SrvSqlReturn, and httpResultSplit parses the data lines of
 * a reply as CSV.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.util.Log
import jp.bravavo.rgroup.android.googleplay.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.UUID
import kotlin.text.Regex

/**
 * Each request method opens and closes its own connection, so no connection state lives in an
 * instance; the only instance state is arrayListLine.
 */
class HttpConnect {

    /**
     * Only makeColumn in this class adds to this list, one cell per call, and nothing in this
     * class clears it, so the caller owns emptying and reading it.
     */
    var arrayListLine = ArrayList<String>()

    companion object {
        // Every request posts to this single endpoint; the form field name (the POST key) or the
        // multipart field name tells the server which operation is wanted.
        const val URL:String = BuildConfig.SERVER_URL + "/RGroupSyncClient/View/SyncPage.aspx"
        // Sent as the first CSV column of every request body built here.
        private const val Version: String = "3.0.0"
        // Public base paths on the same server root, exposed for other code to build file and
        // image addresses.
        const val NotifyToAllImagePath = BuildConfig.SERVER_URL + "/images18/NotifyToAllImage/Base"
        const val ComImagePath = BuildConfig.SERVER_URL + "/images18/ComImage/ExtraLarge"
        const val ProfileImagePath = BuildConfig.SERVER_URL + "/images18/ProfileImage/ExtraLarge"
        const val FacilityImagePath = BuildConfig.SERVER_URL + "/images18/FacilityImage/ExtraLarge"
        const val MailFilePath = BuildConfig.SERVER_URL + "/images18/Mail"
        const val ChatImagePath = BuildConfig.SERVER_URL + "/images18/Chat"
        const val FileSharingThumbnailPath = BuildConfig.SERVER_URL + "/images18/FileSharingThumbnail"
        const val BulletinboardImagePath = BuildConfig.SERVER_URL + "/images18/BulletinBoardImage/Base"

        const val MaintenanceURL = BuildConfig.SERVER_URL + "/"

        const val NodejsURL = BuildConfig.CHAT_URL

        // Public unlike the other status words, because http2login returns the raw reply and the
        // caller compares it against this value itself.
        const val LOGIN_OK = "LOGIN_OK"
        // Status words compared with the first reply line in checkSqlResult.
        private const val SQL_OK = "SQL_OK"
        private const val VERSION_OK = "VERSION_OK"
        private const val EMP_DELETED = "EMP_DELETED"
        private const val CLIENTID_NG = "CLIENTID_NG"
        private const val SQL_NG = "SQL_NG"

        // Each key becomes the form field name, giving bodies such as "LOGIN=<encoded csv>", or
        // the multipart field name in httpUploadFile.
        private const val POST_KEY_LOGIN = "LOGIN"
        private const val POST_KEY_POST_DATA = "POST_DATA"
        private const val POST_KEY_PUSH = "PUSH"
        private const val POST_KEY_VERSION = "VERSION"
        private const val POST_KEY_FILE = "FILE"
        private const val POST_KEY_FILE_DOWNLOAD = "FILE_DOWNLOAD"
        private const val POST_KEY_FILE_COPY = "FILE_COPY"
        private const val POST_KEY_FILE_DELETE = "FILE_DELETE"
        private const val POST_KEY_FILE_RESIZE = "FILE_RESIZE"
        // Success markers searched for in reply text; most methods then return the reply's second
        // line.
        private const val FILE_OK = "FILE_OK"
        private const val FILE_DOWNLOAD_OK = "FILE_DOWNLOAD_OK"
        private const val FILE_DOWNLOAD_NG = "FILE_DOWNLOAD_NG"
        private const val FILE_COPY_OK = "FILE_COPY_OK"
        private const val FILE_DELETE_OK = "FILE_DELETE_OK"
        private const val FILE_RESIZE_OK = "FILE_RESIZE_OK"

        // Lf separates both request rows and reply lines; _dq and _dq_comma_dq build the quoted
        // argument cells in http2data.
        private const val Lf = "\n"
        private const val _dq = "\""
        private const val _dq_comma_dq = "\",\""

        private const val CTLNAME = "HttpConnect"
    }

    /**
     *     http通信部処理,戻り値はPOSTした戻り値
     *     UTF-8で送信、受信も問題なく増えるはず。
     */
    fun http2Connection(sendData: String): String? {
        // Fixed 1024-byte buffer reused for every read of the response body.
        val bos = ByteArray(1024)
        var conn: HttpURLConnection? = null
        var instr: InputStream? = null
        var tmpOut: ByteArrayOutputStream? = null
        try {
            // 接続先
            val url = java.net.URL(URL)
            conn = url.openConnection() as HttpURLConnection
            // メソード設定
            conn.requestMethod = "POST"
            // URL接続からデータを書き込み可能にする
            conn.doOutput = true
            // URLに接続
            conn.connect()
            // The body is the already URL-encoded text from setSendData, so no further encoding
            // happens on write.
            val ow = OutputStreamWriter(conn.outputStream)
            ow.write(sendData)
            ow.flush()
            ow.close()
            // レスポンスボディを読み取るストリームを用意
            instr = conn.inputStream
            tmpOut = ByteArrayOutputStream()
            // Reads until read returns -1 (or 0), so the whole response is held in memory before
            // it is returned.
            while (true) {
                val len = instr.read(bos)
                if (len <= 0) break
                tmpOut.write(bos, 0, len)
            }
            tmpOut.close()
            instr.close()
            conn.disconnect()
            // Kotlin's String(ByteArray) decodes the collected bytes as UTF-8.
            return String(tmpOut.toByteArray())
        } catch (exception: Exception) {
            Log.e(CTLNAME, "##### Exception e #####$exception")
        }
        // Cleanup is reached only after a failure, because the success path returns above; errors
        // while closing are ignored.
        try {
            conn?.disconnect()
            instr?.close()
            tmpOut?.close()
        } catch (ee: Exception) {
        }
        return null

    }


    /**
     * データを送信用としてエンコードする。
     * @param postKey 送信先のKEY。
     * @param sendData sBodyの URL　エンコード文字列。
     * @return String
     */
    private fun setSendData(postKey: String, sendData: String): String {
        // The value is HTML-encoded first and URL-encoded second, so the receiver must undo them
        // in reverse order; the !! throws if htmlEncode returns null.
        var encodeData: String = ConvertManager.htmlEncode(sendData)!!
        try {
            // After this step, a space in the text becomes "+" and a comma "%2C", so the body
            // holds a single form field with no raw separators.
            encodeData = URLEncoder.encode(encodeData, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        // Exactly one key per body, for example "POST_DATA=..."; the key itself is not encoded.
        return "$postKey=$encodeData"
    }

    /**
     * ＜＜サーバー＞＞に_userId、_passwordを渡してログインチェックを行う。<br></br>
     * その他にもバージョン番号、言語IDを送信に利用。<br></br>
     * 成功しても失敗してもレスポンステキストがそのままもどる。
     * @param _userId ログインするユーザーのID。
     * @param _password ログインするユーザーのログイン時に使うパスワード。
     * @param clientId このアプリを一意に識別する番号、初回起動時に生成して以降使いまわす。
     * @param syncPassword サーバーと通信するための認証番号。
     * @return String サーバーのレスポンステキスト、通信エラー時はnull。
     */
    fun http2login(_userId: String?, _password: String?, clientId: String?, syncPassword: String?): String? {

        var sBody = ""
        var columnCsv = ""
        // POST情報設定(ヘッダ)
        var tag = "0"
        var languageId = ""
        // Row order is Version, user ID, password, tag "0", empty language ID; the !! throws on a
        // null user ID or password. The raw reply is returned unchanged, or null if the connection
        // failed.
        columnCsv = CsvManager().createCsv(arrayOf(Version, _userId!!, _password!!, tag, languageId))
        sBody = setSendData(POST_KEY_LOGIN, columnCsv)
        // サーバーに認証チェック
        return http2Connection(sBody)
    }

    /**
     * ログイン後、実際にサーバーに就業内容の送信とテーブル内容の同期を実行、<br></br>
     * サーバーから取得した最新データ内容を格納したCSV形式、SQLの実行結果を戻り値として返す。<br></br>
     * CSVはコンマ時区切りテキスト。実装の実態はHTTP2Connectionメソッドの実行。
     * @param _comId ログインする会社のID番号。
     * @param _clientId アプリ固有の識別ID。
     * @param _syncPassword サーバーに送信する認証キー。
     * @param _query サーバーで実行するSQL。
     * @param _argument SQLに引数がある場合に設定。
     * @return String CSVテキスト
     */
    fun http2data(_comId: String?, _clientId: String?, _syncPassword: String?, _query: String?, _argument: Array<String?>): String? {

        // The body is two lines: the header row, then an opening quote followed by the query. Each
        // argument is appended as "," plus the value with inner quotes doubled (null becomes
        // empty), and the line is closed with a quote and newline. Example: query Q with arguments
        // a and O"K gives the second line "Q","a","O""K".
        val columnCsv: String = CsvManager().createCsv(arrayOf(Version, _comId!!, _clientId!!, _syncPassword!!)) + Lf + "\"" + _query
        val sbAll = java.lang.StringBuilder()
        sbAll.append(columnCsv)
        for (str in _argument) {
            sbAll.append(_dq_comma_dq).append((str ?: "").replace(_dq, _dq + _dq))
        }
        sbAll.append(_dq).append(Lf)
        val sBody: String = setSendData(POST_KEY_POST_DATA, sbAll.toString())


        return http2Connection(sBody)
    }

    /**
     * ／／サーバー＞＞に_clientId、_syncPassword、_querが送信し、データーベースに各端末が更新した最新の就業データを読み込む。<br></br>
     * バージョン番号も送信に含まれている。
     * @param _comId ログインする会社のID番号。
     * @param _clientId アプリ固有の識別ID。
     * @param _syncPassword サーバーに送信する認証キー。
     * @param _query サーバーで実行するSQL。
     * @return String CSVテキスト
     */
    fun http2datas(_comId: String?, _clientId: String?, _syncPassword: String?, _query: String?): String? {

        // Same header row as http2data; the query follows the opening quote with no argument
        // cells, closing quote or newline appended after it.
        val columnCsv: String = CsvManager().createCsv(arrayOf(Version, _comId!!, _clientId!!, _syncPassword!!)) + Lf + "\"" + _query
        val sBody: String = setSendData(POST_KEY_POST_DATA, columnCsv)
        return http2Connection(sBody)
    }

    fun http2Push(rgIdTo: String?, message: String?, tag: String?, keys: String?): String? {

        // Row order is Version, recipient, message, tag, keys, sent under the PUSH key; the raw
        // reply or null is returned.
        val columnCsv: String = CsvManager().createCsv(arrayOf(Version, rgIdTo!!, message!!, tag!!, keys!!))
        val sBody: String = setSendData(POST_KEY_PUSH, columnCsv)
        return http2Connection(sBody)
    }


    /**
     * アプリのバージョン番号が正しい番号かをチェックする。
     * @param comId ログインする会社のID番号。
     * @param clientId アプリ固有の識別ID。
     * @param syncPassword サーバーに送信する認証キー。
     * @return ""の場合はエラー.
     */
    fun http2Version(comId: String?, clientId: String?, syncPassword: String?): String {

        var sBody = ""
        var columnCsv = ""

        // POST情報設定(ヘッダ)
        columnCsv = CsvManager().createCsv(arrayOf(Version, comId!!, clientId!!, syncPassword!!))
        sBody = setSendData(POST_KEY_VERSION, columnCsv)
        // サーバーに認証チェック
        val response = http2Connection(sBody)
        var retVers = ""
        // The marker may appear anywhere in the reply, not only on the first line. Example:
        // "VERSION_OK\n3.0.1" returns "3.0.1", while a null reply or one without the marker
        // returns "".
        if (response != null && response.indexOf(VERSION_OK) >= 0) {
            val sp = response.split(Lf).toTypedArray()
            retVers = sp[1]
        }
        return retVers
    }

    /**
     * サーバーに、画像ファイルをアップロードする。<br></br>
     * fileKindが"profile"の場合はリサイズ用のキーで送信する。
     * @param comId ログインする会社のID番号。
     * @param clientId アプリ固有の識別ID。
     * @param syncPassword サーバーに送信する認証キー。
     * @param filePath ファイルのフルパス。
     * @param fileKind ファイルの種類。
     * @return String 成功時はレスポンスの2行目、それ以外はnull
     */
    fun httpUploadFile(comId: String?, clientId: String?, syncPassword: String?, filePath: String?, fileKind: String): String? {
        // The outer handler catches anything thrown outside the connection block, such as a !! on
        // a null argument, and returns null.
        try {

            val columnCsv: String = CsvManager().createCsv(arrayOf(Version, comId!!, clientId!!, syncPassword!!, fileKind))
            var postKey = ""
            var resultKey = ""
            // Only the exact string "profile" selects the resize key and the FILE_RESIZE_OK
            // marker; every other kind uses FILE and FILE_OK.
            if (fileKind == "profile") {
                postKey = POST_KEY_FILE_RESIZE
                resultKey = FILE_RESIZE_OK
            } else {
                postKey = POST_KEY_FILE
                resultKey = FILE_OK
            }
            val bos = ByteArray(1024)
            var conn: HttpURLConnection? = null
            var instr: InputStream? = null
            var tmpOut: ByteArrayOutputStream? = null
            // 境界(boundary)
            val boundary = UUID.randomUUID().toString()
            // ファイルインスタンス
            val file = File(filePath)
            var result = ""
            try {

                // 接続先
                val url = java.net.URL(URL)
                conn = url.openConnection() as HttpURLConnection

                // メソード設定
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // URL接続からデータを書き込み可能にする
                conn.doOutput = true
                // URLに接続
                conn.connect()
                // URLから出力ストリームを取り出す
                val out = conn.outputStream
                // The writer and the raw file copy share the same stream "out", so the writer is
                // flushed before and after the raw bytes to keep the text headers and file bytes
                // in order.
                val writer = PrintWriter(OutputStreamWriter(out))

                //---
                // （1）ファイル取り出し
                //---
                // ファイル区切り
                writer.append("--$boundary").append(Lf)
                // The file name is inserted as is into the quoted filename parameter.
                writer.append("Content-Disposition: form-data; name=\"uploadfile\"; filename=\"" + file.name + "\"").append(
                        Lf)
                writer.append("Content-Type: application/octet-stream").append(Lf)
                writer.append("Content-Transfer-Encoding: binary").append(Lf)
                writer.append(Lf)
                writer.flush()
                // ファイル
                val fis = FileInputStream(file)
                val buf = ByteArray(1024)
                while (true) {
                    val len = fis.read(buf)
                    if (len == -1) {
                        break
                    }
                    out.write(buf, 0, len)
                }
                out.flush()
                fis.close()
                // The line break after the file bytes ends the file part before the next
                // delimiter.
                writer.append(Lf)
                writer.flush()
                //---
                // （2）バージョン番号、会社ID等サーバーセキュリティチェック項目取り出し
                //---
                writer.append("--$boundary").append(Lf)
                writer.append("Content-Disposition: form-data; name=\"" + postKey + "\"").append(Lf)
                writer.append("Content-Type: text/plain;").append(Lf)
                writer.append(Lf)
                writer.append(columnCsv).append(Lf)
                writer.flush()
                writer.append(Lf).flush()
                // The delimiter with a trailing "--" ends the multipart body. Closing the writer
                // also closes the output stream, which must happen before the response is read.
                writer.append("--$boundary--").append(Lf)
                writer.flush()
                writer.close()
                // レスポンスボディを読み取るストリームを用意
                instr = conn.inputStream
                tmpOut = ByteArrayOutputStream()
                while (true) {
                    val len = instr.read(bos)
                    if (len <= 0) break
                    tmpOut.write(bos, 0, len)
                }
                tmpOut.close()
                instr.close()
                conn.disconnect()
                result = String(tmpOut.toByteArray())
            } catch (exception: Exception) {
                Log.e(CTLNAME, "##### Exception e #####$exception")
                try {
                    conn?.disconnect()
                    instr?.close()
                    tmpOut?.close()
                } catch (ee: Exception) {
                }
            }

            // The marker is searched anywhere in the reply; on a match, the second line is
            // returned, for example "FILE_OK\nx.jpg" gives "x.jpg".
            if (result.indexOf(resultKey) >= 0) {
                val sp = result.split(Lf).toTypedArray()
                return sp[1]
            }
            return null

        } catch (exception: Exception) {
            Log.e(CTLNAME, "##### httpUploadFile() Exception e #####" + exception)
            return null
        }

    }

    /**
     * サーバーからファイルをダウンロードする。
     * @param comId ログインする会社のID番号。
     * @param clientId アプリ固有の識別ID。
     * @param syncPassword サーバーに送信する認証キー。
     * @param uploadRgId 画像をデータベースで共有のための一意のRG番号。
     * @param fileId  主キー。
     * @param fileKind ファイルの種類。
     * @return String 成功時はレスポンスの2行目、それ以外は空文字
     */
    fun httpDownloadFile(comId: String?, clientId: String?, syncPassword: String?, uploadRgId: String?, fileId: String?, fileKind: String?): String {

        var columnCsv = ""
        var sBody = ""
        var retSt = ""
        // POST情報設定(ヘッダ)
        columnCsv = CsvManager().createCsv(arrayOf(Version, comId!!, clientId!!, syncPassword!!, fileKind!!, uploadRgId!!, fileId!!))
        sBody = setSendData(POST_KEY_FILE_DOWNLOAD, columnCsv)
        // サーバーに認証チェック
        val httpResult = http2Connection(sBody)
        // A null reply becomes "", and splitting it gives [""]. Here the first line must equal
        // FILE_DOWNLOAD_OK exactly, otherwise "" is returned.
        val sp = (httpResult ?: "").split(Lf).toTypedArray()
        if (sp[0] == FILE_DOWNLOAD_OK) {
            // OK result
            retSt = sp[1]
        }
        return retSt

    }

    /**
     * サーバーのデーヅベースで画像/ファイルを共有するためにRGIDのみ保存する。<br></br>
     * @param comId ログインする会社のID番号。
     * @param clientId アプリ固有の識別ID。
     * @param syncPassword サーバーに送信する認証キー。
     * @param fileName ファイル名。
     * @param souceComId コピー元の会社ID
     * @param destComId コピー先の会社ID
     * @param tag コピーする主キー。
     * @return String 成功時はレスポンスの2行目、それ以外は空文字
     */
    fun http2FileCopy(comId: String?, clientId: String?, syncPassword: String?, fileName: String?, souceComId: String?, destComId: String?, tag: String?): String {

        var columnCsv = ""
        var sBody = ""
        var retSt = ""
        // POST情報設定(ヘッダ)
        columnCsv = CsvManager().createCsv(arrayOf(Version, comId!!, clientId!!, syncPassword!!, tag!!, fileName!!, souceComId!!, destComId!!))
        sBody = setSendData(POST_KEY_FILE_COPY, columnCsv)
        // サーバーに認証チェック
        val httpResult = http2Connection(sBody)
        if (httpResult != null && httpResult.indexOf(FILE_COPY_OK) >= 0) {
            val sp = httpResult.split(Lf).toTypedArray()
            retSt = sp[1]
        }
        return retSt

    }

    /**
     * サーバーのファイルを1件削除する。
     * @param comId ログインする会社のID番号。
     * @param clientId アプリ固有の識別ID。
     * @param syncPassword サーバーに送信する認証キー。
     * @param fileName 削除するファイル名。
     * @param fileComId 削除するファイルを持つ会社ID。
     * @param fileKind ファイルの種類。
     * @return String サーバーのレスポンステキスト、通信エラー時はnull。
     */
    fun http2FileDelete(comId: String?, clientId: String?, syncPassword: String?, fileName: String?, fileComId: String?, fileKind: String?): String? {
        var columnCsv = ""
        var sBody = ""
        // POST情報設定(ヘッダ)

        columnCsv = CsvManager().createCsv(arrayOf(Version, comId!!, clientId!!, syncPassword!!, fileKind!!, fileName!!, fileComId!!
        ))
        sBody = setSendData(POST_KEY_FILE_DELETE, columnCsv)
        // サーバーに認証チェック
        val retStr = http2Connection(sBody)
        return retStr

    }

    /**
     * サーバーから帰って来た文字列の1行目からSQLの実行結果を判定する。
     * @param sqlResult サーバーから帰って来る文字列
     */
    fun checkSqlResult(sqlResult: String?): SrvSqlReturn {

        // result Evaluation
        if (sqlResult != null && sqlResult.contains(Lf)) {
            // The reply must contain a newline, so a bare "SQL_OK" is NG. The first line must
            // equal a status word exactly, and any other word maps to NG.
            val spArray = sqlResult.split(Lf).toTypedArray()
            val retWord = spArray[0]
            if (retWord == EMP_DELETED) {
                return SrvSqlReturn.EMP_DELETED
            } else if (retWord == CLIENTID_NG) {
                return SrvSqlReturn.CLIENTID_NG
            } else if (retWord == SQL_NG) {
                return SrvSqlReturn.SQL_NG
            } else if (retWord == SQL_OK) {
                return SrvSqlReturn.OK
            }
            return SrvSqlReturn.NG
        } else {
            //some return word is not included. Treat as NG then.
            return SrvSqlReturn.NG
        }
    }

    /*
    ★●★ 送られて帰って来たCSVを処理する。 ★●★
     */
    fun httpResultSplit(csvText: String): Array<Array<String>> {
        var csvText = csvText
        // Trims every character <= ' ' (spaces, tabs, newlines, control characters) from both
        // ends: first start moves right to the first visible character, then end moves left.
        // Example: " \nA,B\n " becomes "A,B". All-whitespace input ends with start past end,
        // giving "".
        var start = 0
        var end = csvText.length - 1
        var left = true
        while (start <= end) {
            val target = if (left) start else end
            val isSpace: Boolean = csvText.get(target) <= ' '
            if (left) {
                if (!isSpace) { // 左文字まで削除
                    left = false
                } else {
                    ++start
                }
            } else {
                if (!isSpace) {
                    break
                }
                --end
            }
        }
        csvText = csvText.subSequence(start, end + 1).toString()
        // Each pass of the loop reads one field: a comma ends the field, and a newline also ends
        // the row.
        var column = ArrayList<String>()
        val table = ArrayList<ArrayList<String>>()
        var i = 0
        val n = csvText.length
        // 1つの項目を解析する
        while (true) {
            // 左の空白をスキップする
            while (i < n && (csvText[i] == ' ' || csvText[i] == '\t')) {
                ++i
            }
            // 項目の解析
            val value: String
            // ①項目が「"」で始まっている場合は次の「"」まで読む
            if (i < n && csvText[i] == '"') {
                var j = i
                while (true) {
                    // 次の「"」まで進める
                    j = csvText.indexOf('"', j + 1)
                    if (j < 0) {
                        throw IllegalArgumentException("\"が不正")
                    }
                    // 直後に二重引用符があれば継続する
                    if (++j == n || csvText[j] != '"') {
                        break
                    }
                }
                // ダブルクォーテーション部分を取り出して変換する
                var text = csvText.substring(i, j)
                text = text.substring(1, text.length - 1)
                value = text.replace("\"\"", "\"")
                i = j
                // Any text between the closing quote and the next comma or newline is skipped, so
                // "ab"xy, yields ab.
                while (i < n && csvText[i] != ',' && csvText[i] != '\n') {
                    ++i
                }
            } else { // ②クォートされていない項目
                // 項目の長さを取り得る
                val end = i
                while (i < n && csvText[i] != ',' && csvText[i] != '\n') {
                    ++i
                }
                // Unquoted fields keep any quotes literally and lose only trailing spaces, through
                // trimEnd.
                value = trimEnd(csvText.substring(end, i))
            }
            column.add(value)
            // A row closes at a newline or at the end of the text. Empty input adds one field ""
            // and one row, so the method returns an empty array after the first row is dropped.
            if (i >= n || csvText[i] == '\n') {
                column.trimToSize()
                table.add(column)
                column = ArrayList<String>()
                if (i >= n) {
                    break
                }
            }
            // Steps over the comma or newline that ended the field.
            ++i
        }
        table.trimToSize()
        // 先頭行は除く
        table.removeAt(0)
        // Rows are converted as they are, so rows with different field counts keep different
        // lengths.
        val retArray = Array<Array<String>>(table.size) { emptyArray() }
        for (item in 0 until table.size) {
            retArray[item] = table[item].toTypedArray()
        }
        return retArray
    }

    /**
     * CSV文字列の指定範囲を1項目として取り出し、arrayListLineに追加する。
     * @param sqlResult 送られて帰って来たCSV文字列
     * @return Boolean 範囲が1文字未満の場合はfalse
     */
    private fun makeColumn(sqlResult: String?, quoteFirst: Int, quoteSecond: Int): Boolean {

        // The cell is the text from quoteFirst+1 up to quoteSecond-2, and it must be at least one
        // character long. Example: positions 0 and 3 give one character, while 0 and 2 return
        // false and add nothing.
        if (quoteSecond - 1 - (quoteFirst + 1) < 1) {
            return false
        }
        try {
            // A null string or an out-of-range position is logged; the method still returns true,
            // with nothing added.
            val cell = sqlResult!!.substring(quoteFirst + 1, quoteSecond - 1)
            // Doubled quotes inside the cell are collapsed to one.
            val retCell = Regex("\"\"").replace(cell, "\"")
            arrayListLine.add(retCell)
        } catch (e: Exception) {
            Log.e(CTLNAME, "makeColumn ##### DB\u306e\u30a8\u30af\u30bb\u30d7\u30b7\u30e7\u30f3\u767a\u751f ##### e=$e")
            return true
        }

        return true

    }


    /**
     * Removes only trailing ASCII spaces, so "ab  " becomes "ab", while "ab \t" is unchanged
     * because the tab stops the scan; "" stays "".
     */
    fun trimEnd(value: String): String {
        var value = value
        var index = value.length
        while (index > 0 && value[index - 1] == ' ') {
            --index
        }
        value = value.substring(0, index)
        return value
    }

    /**
     * サーバーから帰って来る戻り値
     * <pre>OK,LoginOK、</pre><br></br>
     * <pre>NG,LoginNG共通項目。</pre><br></br>
     * <pre>SQL_NG、取引エラー時。</pre><br></br>
     * <pre>CLIENTID_NG、登録していないスマホが送信してきた時。</pre><br></br>
     * <pre>EMP_DELETED、退職済みの人が送信してきた時。</pre><br></br>
     * <pre>RG_UPDATE、サーバー内でユーザー登録や設定がされて変更中を意味する。</pre><br></br>
     */
    enum class SrvSqlReturn {
        /**
         * checkSqlResult returns OK, NG, SQL_NG, CLIENTID_NG and EMP_DELETED; nothing in this
         * class returns RG_UPDATE.
         */
        OK,
        NG,
        SQL_NG,
        CLIENTID_NG,
        EMP_DELETED,
        RG_UPDATE,
    }
}
