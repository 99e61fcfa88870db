/*
 * Handles sign-in: on create it either runs an automatic login at once or shows the login form and
 * waits for the button. Both paths work on a background thread. They fill the shared LoginInfo
 * fields, load server data into the local Ras_db through InitialManager and comInfo, send a login
 * log with insertSrvLoginLog, then replace this screen with CtlMain. Results reach the UI thread
 * through a main-looper Handler, which reads _loginOk to decide whether to rebuild the form or
 * show the failure dialog. setIntent must run before either path, because both navigate with
 * iMain.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.EditText

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.LoginManager
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.RActivityManager
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.SystemManager
import jp.bravavo.rgroup.android.googleplay.share.VersionManager

/**
 * Acts as its own click listener for the login button; the ControllerInterface hooks setVariables,
 * contentsFromView and getSrvInsertSqlite have empty bodies here.
 */
class CtlLogin : CtlActivityBase(), View.OnClickListener, ControllerInterface {

    private var loginIdText: EditText? = null
    private var passwordText: EditText? = null
    private var loginButton: View? = null

    /**
     * Target for navigation after a successful load; it stays null until setIntent runs in
     * onCreate.
     */
    private var iMain: Intent? = null
    /**
     * Built in doLogin with this activity as context, and used only by the failure message posted
     * back to the main thread.
     */
    private var adlb: AlertDialog.Builder? = null
    /**
     * Set true on a background thread just after the main screen is started. The posted
     * main-thread runnables read it to choose between doing nothing and showing the form or the
     * failure dialog. Nothing in this class sets it back to false.
     */
    var _loginOk = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 共通変数設定
        CTLNAME = "CtlLogin"
        _activity = this

        // Has to come before loginAuto, which passes iMain to RActivityManager from its worker
        // thread.
        setIntent()

        // The auto-login branch calls no setContentView here; the form is only inflated later if
        // that attempt fails.
        if (LoginManager.isAutoLogin(this)) {
            // ログイン用View表示せず、自動ログイン
            loginAuto()
        } else {
            // ログイン画面表示
            createLoginView()
        }
    }

    /**
     * Also called from the main-thread runnable after a failed auto-login; each call inflates the
     * layout again and rebinds the view fields to the new views.
     */
    fun createLoginView() {
        setContentView(R.layout.login)
        findViews()
        setVariables()
    }

    /**
     * The casts require the login layout to declare login_id and login_pw as EditText; the button
     * must exist or the !! throws.
     */
    override fun findViews() {
        loginIdText = this.findViewById(R.id.login_id) as EditText
        passwordText = this.findViewById(R.id.login_pw) as EditText
        loginButton = this.findViewById(R.id.login_button)
        loginButton!!.setOnClickListener(this)
    }

    override fun setVariables() {

    }

    override fun contentsFromView() {

    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.login_button // ログインボタン
            -> {
                // Called before the fields are read, although its body is empty in this class.
                contentsFromView()

                //IDとパスワードを取得
                val loginId = loginIdText!!.text.toString()
                // Values are passed as typed, with no trimming or empty check; doLogin returns at
                // once and reports the outcome later through its Handler.
                val password = passwordText!!.text.toString()

                //ログインの開始（非同期）
                doLogin(loginId, password)
            }
        }
    }

    /**
     * Repeats the doLogin data load using the LoginInfo values already in memory, with no
     * credential round trip and without clearing the local database first. An exception at any
     * step stops the rest, shows the network toast and leaves _loginOk false.
     */
    private fun loginAuto() {
        // A new Ras_db is opened for each attempt and closed in the finally block below on both
        // outcomes.
        ras_db = Ras_db(this)

        // Created on the calling main thread, so runnables posted from the worker run on the UI
        // thread.
        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            try {
                val initialManager = InitialManager()
                // 初期データ取得
                // 休日一覧
                initialManager.getSrvHolidayList(ras_db!!)

                // 会社情報
                comInfo()

                // 画面権限
                initialManager.getSrvAuthScreen(
                    applicationContext
                )

                //タブコントロール（無効/有効）情報 + その他会社情報取得
                initialManager.insertSqliteFromSrvByComTabControl(
                    ras_db,
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword
                )

                // 自社社員一覧取得
                initialManager.insertSqliteFromSrvEmpMaster(
                    ras_db,
                    LoginInfo.RgId,
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword
                )

                // セクション一覧取得
                initialManager.insertSqliteFromSrvSectionMaster(
                    ras_db,
                    LoginInfo.ComId,
                    LoginInfo.ClientId,
                    LoginInfo.SyncPassword,
                    LoginInfo.RgId
                )

                // Runs after the employee and section loads, with the same ras_db and RgId.
                initialManager.updatePreferencesEmpInfo(applicationContext, ras_db!!, LoginInfo.RgId)

                // ＜LoginLog登録＞
                insertSrvLoginLog()

                // The main screen is requested before _loginOk is set, so the flag is true only
                // once navigation has been asked for.
                RActivityManager.startActivityAndCloseCurrentActivity(_activity!!, iMain)
                _loginOk = true
            } catch (e: Exception) {
                Log.e(CTLNAME, "##### loginAuto() ##### e=" + e)
                toastErrInternet!!.show()
            } finally {
                // insertSrvLoginLog uses its own thread and HttpConnect, not this database, so
                // closing here does not affect it.
                ras_db!!.close()
            }

            // Posted after the try block whatever its outcome; createLoginView calls
            // setContentView, which has to run on the UI thread, hence the Handler.
            handler.post(object : Runnable {
                override fun run() {
                    // ログインに失敗した場合のみ(ログイン画面トップレベルを表示状態とする)
                    if (!_loginOk) {
                        // View再生成 ⇒ ログイン画面再生成
                        createLoginView()
                    }
                }
            })
        }).start()
    }

    /**
     * string is the login ID and string2 the password. The worker asks the server for a login
     * reply and parses it into LoginInfo and the loginInfo preferences. Only on LOGIN_OK with a
     * usable RgId does it clear the local database and reload it in the same order as loginAuto.
     */
    fun doLogin(string: String, string2: String) {

        val initialManager = InitialManager()
        val handler = Handler(Looper.getMainLooper())

        // sqlite設定
        val context: Context = this
        ras_db = Ras_db(context)
        adlb = AlertDialog.Builder(context)
        val ctlLoading = CtlLoading(context)
        // The loading view stays up until one of the close calls on the worker or in the posted
        // runnable; on success it is closed in finally and again in the post.
        ctlLoading.show()

        Thread(Runnable {
            val loginInfo: String?
            var loginResult: String? = null
            val login = LoginManager()
            // The current ClientId and SyncPassword are sent with the ID and password, so values
            // held from an earlier login go out with this request.
            loginInfo = login.getSrvLoginInfo(string, string2, LoginInfo.ClientId, LoginInfo.SyncPassword)

            // A null reply counts as a network failure: the runnable returns before posting, so
            // only the toast appears and no failure dialog follows.
            if (loginInfo == null) {
                ctlLoading.close()
                toastErrInternet!!.show()
                return@Runnable
            }

            // A reply without a line break leaves loginResult null, which fails the check below
            // and ends in the failure dialog.
            if (loginInfo.contains("\n")) {
                val loginInfoA = loginInfo.split("\n".toRegex())
                var rgId: String?
                var comId: String?
                var clientId: String?
                var syncPassword: String?
                var sectionId: String?

                if (loginInfoA[0] != "") {
                    // The first line is the status word; an empty first line also leaves
                    // loginResult null.
                    loginResult = loginInfoA[0]
                }

                // 社員情報が含まれる場合のみ以下処理（社員情報含有なし=ログイン失敗）
                if (loginInfoA.size > 1) {
                    val empInfoString: Array<String>

                    // Worked example: a reply "LOGIN_OK\na,b,c,d,e,f" gives RgId a, ComId b,
                    // ClientId d, SyncPassword e and SectionId f. Field c at index 2 is skipped
                    // and fields past index 5 are ignored. A shorter list leaves the missing
                    // LoginInfo values as they were.
                    empInfoString = loginInfoA[1].split(",".toRegex())
                        .toTypedArray()

                    var index = 0

                    while (index < empInfoString.size) {
                        if (index == 0) {
                            rgId = empInfoString[index]

                            if (rgId != null) {
                                LoginInfo.RgId = rgId
                            }
                        }

                        if (index == 1) {
                            comId = empInfoString[index]

                            if (comId != null) {
                                LoginInfo.ComId = comId
                            }
                        }

                        if (index == 3) {
                            clientId = empInfoString[index]

                            if (clientId != null) {
                                LoginInfo.ClientId = clientId
                            }
                        }

                        if (index == 4) {
                            syncPassword = empInfoString[index]

                            if (syncPassword != null) {
                                LoginInfo.SyncPassword = syncPassword
                            }
                        }

                        if (index == 5) {
                            sectionId = empInfoString[index]

                            if (sectionId != null) {
                                LoginInfo.SectionId = sectionId
                            }
                        }

                        ++index
                    }

                    // SharedPreferencesオブジェクトを取得
                    getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
                        .edit()
                        .putString("rgId", LoginInfo.RgId) // キーとValueを登録
                        .commit()

                    // Each key here and in the neighbouring blocks is written with its own
                    // synchronous commit to the private loginInfo file. The values are read back
                    // from LoginInfo after parsing, so a field absent from the reply stores its
                    // earlier value.
                    getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
                        .edit()
                        .putString("comId", LoginInfo.ComId) // キーとValueを登録
                        .commit()

                    getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
                        .edit()
                        .putString("clientId", LoginInfo.ClientId) // キーとValueを登録
                        .commit()

                    getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
                        .edit()
                        .putString("syncPassword", LoginInfo.SyncPassword) // キーとValueを登録
                        .commit()

                    getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
                        .edit()
                        .putString("sectionId", LoginInfo.SectionId) // キーとValueを登録
                        .commit()
                }
            }

            // ログインチェックOK
            // *** 初期データ取得 ***
            if ((loginResult == "LOGIN_OK" && LoginInfo.RgId!!.length > 0) && (LoginInfo.RgId != "0")) {

                // Reached only when the status is LOGIN_OK and RgId is neither empty nor "0". For
                // example, "LOGIN_OK\n0,b,c,d,e,f" still parses but skips this block and shows the
                // failure dialog. deleteAllData runs first so the loads below start from an empty
                // local store.
                try {
                    // SQLite 全データ削除(SQLite共通クラスにて実施)
                    ras_db!!.deleteAllData()

                    // 初期データ取得
                    // 休日一覧
                    initialManager.getSrvHolidayList(ras_db!!)

                    // 会社情報
                    comInfo()

                    // 画面権限
                    initialManager.getSrvAuthScreen(applicationContext)

                    // タブコントロール（ 0:無効  1:有効 ）＆会社情報取得
                    initialManager.insertSqliteFromSrvByComTabControl(
                        ras_db,
                        LoginInfo.ComId,
                        LoginInfo.ClientId,
                        LoginInfo.SyncPassword
                    )

                    // 自社社員一覧取得
                    initialManager.insertSqliteFromSrvEmpMaster(
                        ras_db,
                        LoginInfo.RgId,
                        LoginInfo.ComId,
                        LoginInfo.ClientId,
                        LoginInfo.SyncPassword
                    )

                    // セクション一覧取得
                    initialManager.insertSqliteFromSrvSectionMaster(
                        ras_db,
                        LoginInfo.ComId,
                        LoginInfo.ClientId,
                        LoginInfo.SyncPassword,
                        LoginInfo.RgId
                    )

                    // Runs last among the loads, after the employee and section data have been
                    // stored.
                    initialManager.updatePreferencesEmpInfo(applicationContext, ras_db!!, LoginInfo.RgId)

                    // Starts its own thread and returns at once, so the navigation below does not
                    // wait for the log to be sent.
                    insertSrvLoginLog()

                } catch (e: Exception) {
                    // Any failing step, including the exception comInfo throws on a non-OK server
                    // result, lands here. Returning skips both navigation and the posted runnable,
                    // so only the toast is shown.
                    Logger.e(CTLNAME, "##### エクセプション発生 ##### e=" + e)
                    toastErrInternet!!.show()

                    return@Runnable
                } finally {
                    // Also runs before the return in the catch, so the loading view and database
                    // are closed on both outcomes.
                    ctlLoading.close()

                    ras_db!!.close()
                }

                // アプリトップ画面表示
                RActivityManager.startActivityAndCloseCurrentActivity(_activity!!, iMain)
                _loginOk = true
            }
            // Posted whenever the runnable did not return early, including a rejected login where
            // the load block was skipped.
            handler.post(object : Runnable {
                override fun run() {
                    //進捗ダイアログ消す
                    ctlLoading.close()

                    // The dialog uses string resource s5100 and is built from adlb on the UI
                    // thread.
                    if (!_loginOk) {
                        // ログイン失敗メッセージ表示
                        adlb!!.setMessage(getString(R.string.s5100))
                        adlb!!.setPositiveButton("OK", null)
                        adlb!!.show()
                    }
                }
            })
        }).start()
    }

    public override fun setIntent() {
        // Only sets the target; the activity is started by RActivityManager after a successful
        // load.
        iMain = Intent(this, CtlMain::class.java)
    }

    //-------------------------------------------------------------------------
    // ＜共通情報＞
    //-------------------------------------------------------------------------
    @Throws(Exception::class)
    internal fun comInfo() {

        // 社員ID検索パラメータセット
        val selectionArgs = arrayOf(LoginInfo.RgId)

        // インスタンス化
        val ras_hc = HttpConnect()

        // comInfo fetches the company rows for the session and mirrors them locally. It sends the
        // column list below with a server function call, checks the result status, and copies the
        // first row's name to LoginInfo and the loginInfo preferences. Every returned row then
        // replaces the local comMaster table. It writes through ras_db, so callers open that first
        // and close it afterwards.
        var sqlSelect = ""
        // 会社情報
        sqlSelect = " SELECT " +
                "                                              [comID] " +
                "                                 ,[comName] " +
                "                               ,[comAbbreviation] " +
                "                       ,[representative] " +
                "                        ,[comManagerName] " +
                "                        ,[mailAddress] " +
                "                           ,[phoneNo] " +
                "                               ,[zipNo] " +
                "                                 ,[comAddress] " +
                "                            ,[comAddress2] " +
                "                           ,[note] " +
                "                                  ,[salaryCloseDate] " +
                "                       ,[salaryPayDay] " +
                "                          ,[demonstrate] " +
                "                           ,[shiftMinute] " +
                "              ,[fileSharingMegaSizeByCom] " +
                "              ,[fileSharingMegaSizeByEmp] " +
                "                        ,[IPAddressAllow] " +
                "                    ,[IPAddressAllowKind] " +
                "                              ,[comImage] " +
                "                 ,[calendarDisplayWeekly] " +
                "                            ,[registDate] " +
                "                            ,[updateDate] " +
                "                     ,[deleted] "

        var sqlExecute = ""
        // @1 is bound to the single selectionArgs entry, RgId, while ComId, ClientId and
        // SyncPassword are passed alongside. Any status other than OK throws a bare Exception,
        // which both callers' catch blocks turn into the network toast.
        sqlExecute = "FROM [dbo].[Com_GetComMasterList](@1) ; "

        // 全項目データ取得
        // １行を想定
        val results = ras_hc!!.http2data(
            LoginInfo.ComId,
            LoginInfo.ClientId,
            LoginInfo.SyncPassword,
            sqlSelect + sqlExecute,
            selectionArgs
        )

        // ログインが失敗すると、SQL実行処理でエラーが発生するため、
        // そのエラー処理は、呼び出しもとのメソッドで管轄する
        if (ras_hc!!.checkSqlResult(results) != HttpConnect.SrvSqlReturn.OK) {
            // 処理中断
            throw Exception()
        }

        // 本社情報取得(comMaster)
        val splitEmpList = ras_hc.httpResultSplit(results!!)

        // (0)
        if (splitEmpList!!.size >= 1) {
            // 先頭行のみ
            val cols = splitEmpList!![0]

            // 共通変数へセット

            // 会社名
            LoginInfo.ComName = cols!![1]
        }

        /**************************************
         *  シェアドプリファレンスへ保存
         */
        // 会社名
        getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
            .edit()
            .putString("comName", LoginInfo.ComName) // キーとValueを登録
            .commit()

        // 自社情報をDB接続(登録処理)
        val sqLite = SQLiteManager()

        // ComName is set from column index 1 of the first row only when at least one row came
        // back. Otherwise it keeps its earlier value, and that value is still written to
        // preferences.
        val deleteSqlAll = "DELETE FROM [comMaster] ; "
        // _id takes null and the 24 placeholders follow the 24 columns of the SELECT above in the
        // same order, so the two lists have to change together.
        val execSql = "    INSERT INTO [comMaster] " +
                "                           (_id " +
                "                                      ,[comID] " +
                "                                  ,[comName] " +
                "                                ,[comAbbreviation] " +
                "                        ,[representative] " +
                "                         ,[comManagerName] " +
                "                         ,[mailAddress] " +
                "                            ,[phoneNo] " +
                "                                ,[zipNo] " +
                "                                  ,[comAddress] " +
                "                             ,[comAddress2] " +
                "                            ,[note] " +
                "                                   ,[salaryCloseDate] " +
                "                        ,[salaryPayDay] " +
                "                           ,[demonstrate] " +
                "                            ,[shiftMinute] " +
                "                            ,[fileSharingMegaSizeByCom] " +
                "               ,[fileSharingMegaSizeByEmp] " +
                "                         ,[IPAddressAllow] " +
                "                     ,[IPAddressAllowKind] " +
                "                               ,[comImage] " +
                "                     ,[calendarDisplayWeekly] " +
                "                               ,[registDate] " +
                "                              ,[updateDate] " +
                "                              ,[deleted] " +
                "                                )" +
                "                   VALUES " +
                "                    (null " +
                "                 ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      ,?" +
                "                      );     "

        // Receives the raw results rather than the split list, together with the delete that
        // clears comMaster and the insert for the rows, run against the shared ras_db.
        sqLite.allDeleteInsertAllClear(ras_db!!, results, deleteSqlAll, execSql)
    }

    /**
     * Sends one login log record without blocking the caller. The push registration ID and version
     * name are read on the calling thread, and the request goes out on a new thread. A missing
     * registrationId preference is sent as an empty string.
     */
    internal fun insertSrvLoginLog() {

        // プッシュ通知のRegistrationID
        val pushId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("registrationId", "")

        //アプリバージョン情報
        val appversion = VersionManager.getVersionName(this)

        Thread(Runnable {

            val selectionArgs: Array<String?>
            var sqlExecute: String

            val systemManager = SystemManager()

            // ログインログ登録
            val ras_hc = HttpConnect()

            // デバイスのIPアドレス、OS Ver + デバイス機種
            selectionArgs = arrayOf(
                LoginInfo.RgId,
                systemManager.getLocalIpv4Address(),
                systemManager.getSystemInfo(),
                pushId,
                appversion
            )

            // The parameters @1 to @5 take selectionArgs in order: RgId, local IPv4 address,
            // system info, push ID and app version.
            sqlExecute = "EXECUTE [dbo].[insert_loginLog] @1, @2, @3, @4, @5 "

            val data = ras_hc.http2data(
                LoginInfo.ComId,
                LoginInfo.ClientId,
                LoginInfo.SyncPassword,
                sqlExecute,
                selectionArgs
            )

            // A non-OK result is only logged, with no retry; by then the login flow has already
            // moved on.
            if (ras_hc.checkSqlResult(data) != HttpConnect.SrvSqlReturn.OK) {
                Log.e(CTLNAME, "insertSrvLoginLog() #### サーバへLoginLog登録 ##### sqlResult=" + data)
            }
        }).start()
    }

    override fun getSrvInsertSqlite() {

    }

    override fun getSrvInsertSqliteAdditionalReading():Int {
        return 0
    }
}
