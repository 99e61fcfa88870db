/*
 * Shows a form for starting a bulletin board thread with a title, a body and recipient chips
 * picked from a list that filters as the user types. onCreate wires the views, builds the toasts,
 * loads the first recipient list and starts a background refresh of employee and section data in
 * SQLite. The create button checks the inputs, builds the recipient string, HTML-encodes the body
 * and sends one batch to the server. The batch holds the insert call and a query for the newest
 * threads. When the server reports OK, the local bulletinBoard table is replaced with the query
 * result and the screen finishes with RESULT_OK.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.doodle.android.chips.ChipsView

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.DetectableKeyboardEventLayout
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.SystemManager
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholderManager

class CtlBulletinboardThreadCreate : CtlActivityBase(), ControllerInterface {

    private var edit_title: EditText? = null
    private var edit_article: EditText? = null
    private var txt_create: TextView? = null
    private var txt_header_title: TextView? = null
    private var img_close: ImageButton? = null
    /**
     * Last text typed into the chip field, used as the filter for loadTargetStakeholder; it stays
     * empty for the first load in onCreate.
     */
    private var inputText: CharSequence = ""

    private var targetManager: TargetStakeholderManager? = null

    private var cv_contacts: ChipsView? = null
    private var rv_contacts: RecyclerView? = null
    private var mAdapter: TargetStakeholderManager.ContactsAdapter? = null
    private var imb_add_open_area: ImageButton? = null

    /**
     * Stays 0 until setVariables runs; setTargetStakeholder multiplies row heights by it, so an
     * earlier call would set the list height to 0.
     */
    private var _density: Float = 0.0f


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.bulletinboard_thread_create)

        CTLNAME = "CtlBulletinboardThreadCreate"
        _activity = this

        // findViews must come first because it creates targetManager, mAdapter and rv_contacts,
        // and setVariables must come next for _density; setTargetStakeholder then needs all of
        // them.
        setIntent()
        findViews()
        setVariables()

        //宛先の選択肢を表示します。
        setTargetStakeholder()

        //初期データを取得します。
        getSrvInsertSqlite()
    }

    override fun contentsFromView() {
    }

    override fun setVariables() {
        // These toasts are not declared in this class; they are built once here and reused by
        // CreateThread on every attempt.
        toastNull = Toast.makeText(_activity, getString(R.string.s5058), Toast.LENGTH_LONG)
        toastContentNull = Toast.makeText(_activity, getString(R.string.s5082), Toast.LENGTH_LONG)
        toastOk = Toast.makeText(_activity, getString(R.string.s5230), Toast.LENGTH_LONG)
        toastErr = Toast.makeText(_activity, getString(R.string.s5231), Toast.LENGTH_LONG)

        //ターゲットリストの高さを設定するためにデバイスの密度情報を取得しておきます。
        val resources = this.resources
        // With a density of 2.0, each list row counts as 100 px in setTargetStakeholder.
        _density = resources.displayMetrics.density
    }

    override fun findViews() {
        // Created before any listener or list setup below, since all of them dereference it with
        // !!.
        targetManager = TargetStakeholderManager(_activity!!)

        //ヘッダーのクローズボタンにイベントを設定します。
        super.setClickListenerCloseButton()

        //ヘッダータイトル
        txt_header_title = findViewById(R.id.txt_header_title)
        txt_header_title!!.text = getString(R.string.s5057)

        //【作成】ボタン
        txt_create = findViewById(R.id.txt_create)
        txt_create!!.text = getString(R.string.s5235)
        // Each tap runs CreateThread, which returns early on empty input or starts a new worker
        // thread.
        txt_create!!.setOnClickListener { CreateThread() }

        //タイトル入力項目
        edit_title = findViewById(R.id.edit_title)

        //本文入力項目
        edit_article = findViewById(R.id.edit_article)

        //選考肢表示用
        cv_contacts = findViewById(R.id.cv_contacts)
        val editText = cv_contacts!!.editText


        editText.isCursorVisible = true

        //ヒントテキストの表示文字サイズは通常のエディテキストに合わせる
        cv_contacts!!.editText.setHint(getString(R.string.s5167))
        // Pixel units with a dimen resource make the hint size match the normal edit texts.
        cv_contacts!!.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_m))

        //選考肢入力チップ設定
        cv_contacts!!.setChipsListener(object : ChipsView.ChipsListener {
            override fun onChipAdded(chip: ChipsView.Chip) {
                //チップが追加されたらヒントを消す
                cv_contacts!!.editText.hint = ""
            }
            override fun onChipDeleted(chip: ChipsView.Chip) {
                Log.d("onChipDeleted", "chip: ")
                //チップが無くなったらヒントを再表示する
                if (cv_contacts!!.chips.size == 0) {
                    cv_contacts!!.editText.hint = getString(R.string.s5167)
                }
            }

            override fun onTextChanged(text: CharSequence) {
                // The first non-empty keystroke opens a hidden list; clearing the text does not
                // close it again.
                if (text.isNotEmpty() && rv_contacts!!.getVisibility() === View.GONE) {
                    changeSelectListVisibility()
                }
                inputText = text
                // Each change reloads the candidates with the new filter and resizes the list.
                setTargetStakeholder()
            }
        })

        //選択肢表示
        targetManager!!.setChipsView(cv_contacts)

        //選択肢リスト表示部分
        rv_contacts = findViewById(R.id.rv_contacts)
        rv_contacts!!.setLayoutManager(LinearLayoutManager(_activity!!))
        rv_contacts!!.addItemDecoration(targetManager!!.DividerItemDecoration(_activity!!))
        // The adapter comes from targetManager and gets its rows only through setData in
        // setTargetStakeholder.
        mAdapter = targetManager!!.ContactsAdapter()
        rv_contacts!!.setAdapter(mAdapter)

        //選択肢リストの表示切替ボタン
        imb_add_open_area = findViewById(R.id.imb_add_open_area)
        imb_add_open_area!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Toggles the candidate list open or closed and swaps the button icon to match.
                changeSelectListVisibility()
            }
        })

        //キーボード検知
        val detectableKeyboardEventLayout = findViewById<DetectableKeyboardEventLayout>(R.id.thread_create_layout)
        detectableKeyboardEventLayout.setKeyboardListener(object : DetectableKeyboardEventLayout.KeyboardListener {
            override fun onKeyboardShown() {}

            override fun onKeyboardHidden() {
                //選択肢のリストが表示されていればキーボードの非表示時に切り替える
                if (rv_contacts!!.getVisibility() === View.VISIBLE) {
                    changeSelectListVisibility()
                }
            }
        })
    }

    override fun getSrvInsertSqliteAdditionalReading(): Int {
        // Returns 0 to the base class.
        return 0
    }
    private fun changeSelectListVisibility() {
        // rv_contacts visibility is the only state here; the icon is set to match each branch.
        if (rv_contacts!!.getVisibility() === View.GONE) {
            rv_contacts!!.setVisibility(View.VISIBLE)
            imb_add_open_area!!.setImageResource(R.drawable.ico_cmn10)
        } else {
            rv_contacts!!.setVisibility(View.GONE)
            imb_add_open_area!!.setImageResource(R.drawable.ico_cmn03)
        }
    }

    private fun setTargetStakeholder() {
        targetManager!!.loadTargetStakeholder(_activity!!, inputText)
        val targetStakeholderList = targetManager!!.targetStakeholderList
        // The adapter gets the manager's current list after each reload with the inputText filter.
        mAdapter!!.setData(targetStakeholderList)
        //リストの高さは最大 6 行分
        val setline = if (targetStakeholderList.size > 6) 6 else targetStakeholderList.size
        val params = rv_contacts!!.getLayoutParams()
        // With density 2.0, 6 rows give 6 * 50 * 2.0 = 600 px, 3 rows give 300 px, and an empty
        // result gives 0.
        params.height = (setline * 50 * _density).toInt()
    }

    override fun setIntent() {
    }

    /**
     * 画面初期化用のデータを SQLite にインサートします。
     */
    override fun getSrvInsertSqlite() {
        //データベースインスタンスを生成
        val rasDb = Ras_db( this)

        //dbにデータをインサートするマネージャー
        val initialManager = InitialManager()

        //メインスレッドへ通知するためのハンドラー
        val handler = Handler(Looper.getMainLooper())

        //SQLite のデータを作成
        Thread(Runnable {
            // The employee insert runs before the section insert; if it throws, the section insert
            // is skipped and the error is only logged.
            try {
                //社員情報と部署情報を SQLite にインサート
                initialManager.insertSqliteFromSrvEmpMaster(
                        rasDb,
                        LoginInfo.RgId, LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword)

                initialManager.insertSqliteFromSrvSectionMaster(
                    rasDb,
                    LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                    LoginInfo.RgId)
            } catch (e: Exception) {
                Log.e(CTLNAME, "#####サーバからデータを取得してSQLiteにインサート DBのエクセプション発生 getSrvInsertSqlite()##### e=$e")
            }
            //結果をハンドラーをつうじて通知
            handler.post {
            }
        }).start()
    }

    private fun CreateThread() {
        val title: String = edit_title!!.text.toString()
        val article: String = edit_article!!.text.toString()

        // Only an empty title is rejected; a title of spaces passes because the text is not
        // trimmed.
        if (title.isEmpty()) {
            val content = toastNull
            content!!.show()
            return
        }
        // An empty body shows its own toast and stops before any network work starts.
        if (article.isNullOrEmpty()) {
            val content = toastContentNull
            content!!.show()
            return
        }

        // The default recipient string is one company-wide entry built from ComId; it is kept only
        // when no chips are selected.
        var targetList = TargetStakeholderManager.toTargetStakeholderFormat("comId", LoginInfo.ComId, LoginInfo.ComId)
        val sb = StringBuilder()
        var setRgId = false
        // Chip entries are joined with commas in chip order.
        for (chip in cv_contacts!!.chips) {
            val contact = chip.getContact()
            if (sb.isNotEmpty()) sb.append(",")
            sb.append(TargetStakeholderManager.toTargetStakeholderFormat(contact.targetType, contact.targetId, contact.targetComId))
            //登録者自身が宛先に含まれていればフラグを立てる
            if ((contact.targetType == "rgId" &&  contact.targetId == LoginInfo.RgId) ||   //登録者のIDか？
                (contact.targetType == "sectionId" &&  contact.targetComId == LoginInfo.ComId &&  contact.targetId == LoginInfo.SectionId)) { //登録者の部署IDか？
                // The flag is set when a chip is the user's own rgId, or the user's own section
                // within the user's own company.
                setRgId = true
            }
        }
        if (sb.isNotEmpty()) {
            //登録者自身が含まれていなければ先頭に追加する
            if (!setRgId) {
                // For example, with chips for one section and another person, neither of them the
                // user, the result is "self,section,person"; the user's own entry goes first.
                sb.insert(0, TargetStakeholderManager.toTargetStakeholderFormat("rgId", LoginInfo.RgId, LoginInfo.ComId) + ",")
            }
            targetList = sb.toString()
        }

        // The body is HTML-encoded first, then each newline gets a <BR> before it, so "a\nb"
        // becomes "a<BR>\nb".
        var convert_article: String = ConvertManager.htmlEncode(article)!!
        convert_article = convert_article.replace("\n".toRegex(), "<BR>\n")

        val handler = Handler(Looper.getMainLooper())
        val loading = CtlLoading(this)
        // The loading view opens here on the main thread and closes in the worker's finally block,
        // whatever the outcome.
        loading.show()
        //ソフトウェアキーボードを閉じる
        SystemManager.disableSoftKeyboard(_activity!!)
        //処理をバックグランド実行するためのスレッド
        Thread(Runnable {
            //結果フラグ false=失敗
            var result = false

            //コネクションを保持するインスタンス
            val connect = HttpConnect()

            //CSV 作成マネージャクラス
            val csvMgr =  CsvManager()

            //SQLite マネージャクラス
            val sqLiteMgr = SQLiteManager()

            // Both statements go in one request: the insert procedure call with the user id,
            // title, body and recipients, then the thread list query for this company and user.
            try {
                //SQL ヘッダを作成
                val sqlheader = csvMgr.createCsvCustom("EXECUTE [dbo].[insert_bulletinBoard] @1, @2, @3, @4", LoginInfo.RgId!!, title, convert_article, targetList)

                //SQL 明細を作成
                val sqlDetail1 = csvMgr.createCsv(" SELECT TOP 10" +
                                    "        [threadID]" +
                                    "            ,[rgId]" +
                                    "                ,[threadName]" +
                                    "          ,[articleId]" +
                                    "           ,[article]" +
                                    "             ,[articleCount]" +
                                    "        ,[empName]" +
                                    "             ,[unreadCount]" +
                                    "         ,[intervalTime]" +
                                    "        ,[registDate]" +
                                    "          ,[updateDate]" +
                                    "          ,[deleted]" +
                                    "        FROM [dbo].[BulletinBoard_GetThreadList](@1, @2, @3) " +
                                        " ORDER BY registDate DESC, threadID DESC" +
                                    "; ", LoginInfo.ComId!!, LoginInfo.RgId!!, "")

                //サーバからデータを取得
                val sqlExecute = sqlheader + "\n"+ sqlDetail1 + "\n"
                // A null cursor counts as a network failure; any non-OK SQL result shows the
                // general error toast.
                val cursor = connect.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sqlExecute)

                //通信がエラーか？
                if (cursor == null) {
                    // インターネットエラーを通知
                    toastErrInternet!!.show()
                } else if (connect.checkSqlResult(cursor) === HttpConnect.SrvSqlReturn.OK) {  //SQL 実行結果が正常であれば掲示板情報を SQLite に保存です
                    // Every row is deleted before the insert, so the local table holds only the
                    // threads this request returned, at most 10.
                    val delSQL = " DELETE FROM bulletinBoard  ;"
                    //上書き SQL (「?」が値変数の位置です)
                    val replaceSQL = " INSERT INTO [bulletinBoard]" +
                            "            (_id" +
                            "                       ,[threadID]" +
                            "                ,[rgId]" +
                            "                    ,[threadName]" +
                            "              ,[articleID]" +
                            "               ,[article]" +
                            "             ,[articleCount]" +
                            "            ,[empName]" +
                            "             ,[unreadCount]" +
                            "             ,[intervalTime]" +
                            "            ,[registDate]" +
                            "              ,[updateDate]" +
                            "              ,[deleted]" +
                            "            )" +
                            "      VALUES" +
                            "               (null" +
                            "              ,?" +
                            "             ,?             ,?             ,?" +
                            "             ,?             ,?             ,?" +
                            "             ,?             ,?             ,?" +
                            "             ,?             ,?" +
                            "             );  "

                    //取得したデータで SQLite の掲示板テーブルを入れ替えます。
                    sqLiteMgr.allDeleteInsertAllClear(
                        Ras_db(_activity),
                        cursor,
                        delSQL,
                        replaceSQL
                    )

                    // 成功判定にします。
                    result = true
                } else {
                    // エラートーストを生成して表示
                    toastErr!!.show()
                }
            } catch (e: Exception) {
                //メッセージをロギング
                Logger.e(CTLNAME, "*** 掲示板書込み中にエラーが発生しました ***\n$e")
            } finally {
                //ローディング画面を終了
                loading.close()
            }
            // 成功時はメインスレッドで完了処理
            if (result) {
                // Only success reaches this point; it shows the toast, returns RESULT_OK and
                // closes the screen. After an exception, result stays false, the error is only
                // logged, and the form stays open with its input.
                handler.post {
                    //完了トーストを生成して表示
                    toastOk!!.show()
                    //作成完了を呼び出しもとに返す
                    setResult(Activity.RESULT_OK)
                    // アクティビティ終了
                    finish()
                }
            }
            //スレッド終了
        }).start()
    }
}
