/*
 * Shows one stakeholder's profile and their timeline in a single ListView, offers calls and mail
 * to them, and lets users viewing their own profile replace or clear the profile image. onCreate
 * works out the target rgId. srvStakeholderDetails then loads the profile on a worker thread and
 * posts setStakeholderDetails to the main thread. Meanwhile setTimeLine draws the timeline from
 * the local Ras_db and getSrvInsertSqlite refreshes the TimeLine table from the server, then draws
 * again. Fields such as _stakeholderRgId, _peerSipId and _peerRgId are written by worker threads,
 * read on the main thread, and copied into the "loginInfo" preferences. Scrolling to the end pages
 * in older entries through getSrvInsertSqliteAdditionalReading, keyed on the registDate of the
 * oldest row loaded so far.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.AbsListView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.io.IOException
import java.util.ArrayList

import jp.bravavo.rgroup.android.googleplay.share.CheckManager
import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.ListViewAddReadingManager
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.PermissionManager
import jp.bravavo.rgroup.android.googleplay.share.RActivityManager
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.SipPhoneCallManager
import jp.bravavo.rgroup.android.googleplay.share.TimeLineManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity is its own listener for button and image clicks, list scrolling and
 * swipe-to-refresh. It also registers itself with ListViewAddReadingManager as the callback
 * holder, so paging requests come back into the overrides below.
 */
class CtlStakeholderDetails : CtlActivityBase()
        , View.OnClickListener
        , AbsListView.OnScrollListener
        , ControllerInterface
        , ListViewAddReadingManager.ListViewAddReadingManagerCallbacks
        , SwipeRefreshLayout.OnRefreshListener
{

    // Both intents are built in setIntent before the views are bound. The mail button adds its
    // extras to this same iMailCreate instance on every tap instead of creating a new Intent.
    private var iMailCreate: Intent? = null
    private var iStakeholder: Intent? = null

    private var btn_mail: Button? = null
    private var btn_chargeable_call: Button? = null
    private var btn_free_call: Button? = null
    private var btn_stakeholder_request: Button? = null

    // Filled by setStakeholderDetails. Each entry is a two-line string: a label line, then the
    // phone number. selectChargeableCall relies on this shape when it splits on the newline. An
    // empty array means the chargeable-call button is disabled.
    private var chargeableCallNumber: Array<CharSequence>? = null

    private var txt_header_title: TextView? = null

    private var img_camera_cricle: ImageView? = null
    private var img_camera: ImageView? = null
    var img_profile: ImageView? = null

    private var txt_emp_name: TextView? = null
    private var txt_com_name: TextView? = null
    private var txt_position_name: TextView? = null
    private var txt_section_name: TextView? = null
    private var txt_studied_at: TextView? = null
    private var txt_birth_place: TextView? = null
    private var txt_address_easy: TextView? = null
    private var txt_self_introduction: TextView? = null

    private var _viewType: String? = null

      // The rgId whose profile and timeline are shown. It comes from the intent or from
      // preferences in setVariables. Comparing it with LoginInfo.RgId decides whether this is the
      // user's own profile.
      var _stakeholderRgId: String? = null
      var _comId: String? = null
      // Set from columns 0 and 19 of the server row. They are written to the "loginInfo"
      // preferences in onStart and again in setStakeholderDetails once the fetch has filled them.
      var _peerRgId: String? = null
      var _peerSipId: String? = null
      // The user's own SIP id, read from preferences. It is sent as the third parameter of every
      // timeline query.
      var _sipId: String? = null
    private var _phoneNoHome: String? = null
    private var _phoneNoHomeMobile: String? = null
      var _phoneNoCom: String? = null
      var _phoneNoComMobile: String? = null
      var _empName: String? = null
      var _comName: String? = null
      var _sectionName: String? = null
      var _profileImage: String? = null
      var _positionName: String? = null
      var _selfIntroduction: String? = null
      // A 180 by 180 preview built on the upload thread in sendImageFilePath. It is read on the
      // main thread when the result is posted.
      var _bitmap: Bitmap? = null

    // Used only by clearProfileImage; the other server-sync methods create their own
    // SQLiteManager.
    val sqliteManager = SQLiteManager()

    // Holds the paging state: the registDate of the oldest loaded row and the record count of the
    // last read. Both decide whether more rows may be loaded.
    protected var _listViewAddReadingManager : ListViewAddReadingManager = ListViewAddReadingManager(ListViewAddReadingManager.LISTVIEW_READING_COUNT)
    var list: ListView? = null

    var swipe_refresh_timeline: SwipeRefreshLayout? = null

    // The order matters. setIntent must run before clicks can use iMailCreate, and findViews must
    // run before setVariables, which touches img_camera and img_profile. Only after a target id is
    // known are the profile fetch, the local timeline draw and the server timeline refresh
    // started.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.stakeholder_details)

        // CTLNAME is the log tag used throughout, and _activity is handed to helper managers that
        // need an activity.
        CTLNAME = "CtlStakeholderDetails"
        _activity = this

        setIntent()

        findViews()
        setVariables()
        // When setVariables finds no target rgId it calls finish(). Returning here stops the
        // fetches and setTimeLine, which passes _stakeholderRgId with !!, from running without an
        // id.
        if (isFinishing) return
        srvStakeholderDetails()

        // Draws whatever timeline rows are already cached locally, so the list has content before
        // getSrvInsertSqlite replaces them with server data.
        setTimeLine()

        getSrvInsertSqlite()
    }

    override fun onStart() {
        super.onStart()

        // commit() writes synchronously, so both values are stored before
        // SipPhoneCallManager.checkSipInfo runs on the next line.
        this.getSharedPreferences("loginInfo", MODE_PRIVATE).edit().putString("peerSipId", this._peerSipId).commit();
        this.getSharedPreferences("loginInfo", MODE_PRIVATE).edit().putString("peerRgId", this._peerRgId).commit();
        // コール機能初期化
        SipPhoneCallManager.checkSipInfo(this);
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    /**
     * 初期化
     * -----------------------------------------------------------------------
     */
    override fun findViews() {
        super.setClickListenerCloseButton()

        txt_header_title = findViewById<View>(R.id.txt_header_title) as TextView
        txt_header_title!!.setText(getString(R.string.s5258))

        _listViewAddReadingManager.setCallbacks(this)

        list = findViewById<View>(R.id.list) as ListView
        // Kept invisible until srvStakeholderDetails posts its result, so the header card is not
        // shown with empty fields.
        list!!.setVisibility(View.INVISIBLE)

        // The profile card is added as a list header, so it scrolls together with the timeline
        // rows below it.
        val stakeholderListItem: View = layoutInflater.inflate(R.layout.stakeholder_details_item, null)
        list!!.addHeaderView(stakeholderListItem)
        _listViewAddReadingManager!!.setListViewFooter(_activity!!, list!!) // ListViewフッター


        swipe_refresh_timeline = findViewById<View>(R.id.swipe_refresh_timeline) as SwipeRefreshLayout;
        // A pull on this layout calls onRefresh. The spinner is stopped in getSrvInsertSqlite's
        // main-thread post.
        swipe_refresh_timeline!!.setColorSchemeColors(Color.GRAY); // ローディングカラーをグレーに設定
        swipe_refresh_timeline!!.setOnRefreshListener(this);


        //----------------------------------------------------
        img_camera_cricle = findViewById<View>(R.id.img_camera_cricle) as ImageView
        img_camera = findViewById<View>(R.id.img_camera) as ImageView
        img_profile = findViewById<View>(R.id.img_profile) as ImageView

        //----------------------------------------------------
        txt_emp_name = findViewById<View>(R.id.txt_emp_name) as TextView
        txt_com_name = findViewById<View>(R.id.txt_com_name) as TextView
        txt_position_name = findViewById<View>(R.id.txt_position_name) as TextView
        txt_section_name = findViewById<View>(R.id.txt_section_name) as TextView
        txt_self_introduction = findViewById<View>(R.id.txt_self_introduction) as TextView

        //----------------------------------------------------
        btn_chargeable_call = findViewById<View>(R.id.btn_chargeable_call) as Button
        btn_chargeable_call!!.setOnClickListener(this)

        btn_free_call = findViewById<View>(R.id.btn_free_call) as Button
        btn_free_call!!.setOnClickListener(this)

        btn_stakeholder_request = findViewById<View>(R.id.btn_stakeholder_request) as Button
        btn_stakeholder_request!!.setOnClickListener(this)
        btn_stakeholder_request!!.setBackgroundResource(R.drawable.rg_button_rounded_disabled)

        btn_mail = findViewById<View>(R.id.btn_mail) as Button
        btn_mail!!.setOnClickListener(this)

        // スクロールイベント
        list!!.setOnScrollListener(this)

    }



    /**
     * 初期設定
     * ------------------------------------------------------------------------
     */
    override fun setVariables() {

        val intent = getIntent()

        // If launched from a push notification, the target id is read from the
        // "stakeholderRgIdPush" preference (default ""). Otherwise it is the first element of
        // ExtraKeyParams; if that array is missing, the !! throws.
        if(intent.getStringExtra("ExtraKeyType")==CtlMain.RgFunction.PUSH.text){
            _stakeholderRgId = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("stakeholderRgIdPush", "")
        }else{
            val params = intent.getStringArrayExtra("ExtraKeyParams")
            _stakeholderRgId = params!![0]
        }

        // Both null and "" count as no target. finish() here is what onCreate checks through
        // isFinishing.
        if(_stakeholderRgId == null || _stakeholderRgId == ""){
            finish()
            return
        }

        // The two checks are exclusive. On another person's profile the camera overlay is hidden.
        // On the user's own profile the image gets the click listener that opens the camera,
        // picture and clear menu.
        if (_stakeholderRgId != LoginInfo.RgId) {
          img_camera_cricle!!.visibility = View.INVISIBLE
          img_camera!!.visibility = View.INVISIBLE
        }

        if (_stakeholderRgId == LoginInfo.RgId) {
            img_profile!!.setOnClickListener(this)
        }


        // Stored for the timeline queries, which send it as their third parameter.
        _sipId = SipPhoneCallManager.getSipIdFromPreferences(this)
    }

    /**
     * Http通信: サーバからデータ取得
     * -----------------------------------------------
     */
    private fun srvStakeholderDetails() {

        // The handler is bound to the main looper, so the posted block may touch views after the
        // worker thread has finished its network call.
        val handler = Handler(Looper.getMainLooper())

        val t = Thread(Runnable {
            val connect = HttpConnect()


            try {

                run {
                    // The selected columns fix the indexes read below: rgId 0, comID 1, empName 2,
                    // phoneNoCom 7, phoneNoComMobile 8, sipId 19, comName 20, sectionName 21,
                    // profileImage 22, positionName 23, selfIntroduction 24. Reordering or adding
                    // columns shifts these indexes.
                    val queryString = "SELECT \t\t   [rgId]                       ,[comID]                      ,[empName]                    ,[empNameKana]                ,[mailAddressDisplay]         ,[mailAddress]                ,[mailAddressMobile]          ,[phoneNoCom]                 ,[phoneNoComMobile]           ,[phoneNoHome]                ,[phoneNoHomeMobile]          ,[sectionID]                  ,[positionID]                 ,[authID]                     ,[accessTime]                 ,[studiedAt]                  ,[birth]                      ,[empAddressEasy]             ,[birthPlace]                 ,[sipId]                      ,[comName]                    ,[sectionName]                ,[profileImage]               ,[positionName]               ,[selfIntroduction]           ,[isSameCom]                  ,[registDate]                 ,[updateDate]                 ,[deleted]               FROM [dbo].[Stakeholder_GetStakeholder](@1) "
                    val params = arrayOf<String?>(
                        _stakeholderRgId
                    )

                    // The single parameter @1 is bound to _stakeholderRgId.
                    val sqlResult = connect.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, queryString, params)
                    if (connect.checkSqlResult(sqlResult) == HttpConnect.SrvSqlReturn.OK) {
                        // Only the first row is read. If the split result has no rows, the
                        // indexing below throws; the catch logs it and the fields keep whatever
                        // they held before.
                        val presult = connect.httpResultSplit(sqlResult!!)

                        // i starts at -1 and moves to each wanted column. It steps 0, 1, 2, then
                        // +5 to 7, +1 to 8, +11 to 19, then 20 to 24, skipping the columns this
                        // screen does not show.
                        var i: Int = -1

                        i = i + 1
                        _peerRgId = presult[0]!![i] //0

                        i = i + 1
                        _comId = presult[0]!![i] //1

                        i = i + 1
                        _empName = presult[0]!![i] //2

                        i = i + 5
                        _phoneNoCom = presult[0]!![i] //7

                        i = i + 1
                        _phoneNoComMobile = presult[0]!![i] //8

                        i = i + 11
                        _peerSipId = presult[0]!![i] //19

                        i = i + 1
                        _comName = presult[0]!![i] //20

                        i = i + 1
                        _sectionName = presult[0]!![i] //21

                        i = i + 1
                        _profileImage = presult[0]!![i] //22

                        i = i + 1
                        _positionName = presult[0]!![i] //23

                        i = i + 1
                        _selfIntroduction = presult[0]!![i] //24

                    } else {
                        toastErrInternet!!.show()
                    }
                }

            } catch (e: Exception) {
                Logger.e(CTLNAME, "getSrvInsertSqlite() e=" + e)
            }

            // Posted whether the fetch succeeded or not. With null fields, setStakeholderDetails
            // shows the default image and leaves the chargeable-call button disabled, and the list
            // is still made visible.
            handler.post {
                try {
                    setStakeholderDetails()
                    list!!.visibility = View.VISIBLE
                } catch (e: Exception) {
                    Logger.e(CTLNAME, "getSrvInsertSqlite() handler.post e=" + e)
                }
            }
        })

        t.start()

    }


    // Runs on the main thread after the profile fetch. It repeats the preference writes done in
    // onStart, now with the fetched ids, then fills the image, the texts, the call options and the
    // button states from the fields.
    fun setStakeholderDetails() {
        this.getSharedPreferences("loginInfo", MODE_PRIVATE).edit().putString("peerSipId", this._peerSipId).commit();
        this.getSharedPreferences("loginInfo", MODE_PRIVATE).edit().putString("peerRgId", this._peerRgId).commit();

        val profileImage = _profileImage
        // For example, a company id "C1" and image name "a.jpg" give ProfileImagePath +
        // "/C1/a.jpg". A null or empty image name skips loading and shows img_man01, as does an
        // exception while starting the load.
        val profileImageUrl = HttpConnect.ProfileImagePath + "/" + _comId + "/" + profileImage
        if (profileImage != null && profileImage.isNotEmpty()) {
            try {
                img_profile!!.tag = profileImageUrl
                val imageManager =
                    ImageManager()
                imageManager.imageTasks(img_profile!!, profileImageUrl)
            } catch (e: Exception) {
                img_profile!!.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null))
            }
        } else {
            img_profile!!.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null))
        }

        //----------------------------------------------------
        txt_emp_name!!.setText(_empName)
        txt_com_name!!.setText(_comName)
        txt_position_name!!.setText(_positionName)
        txt_section_name!!.setText(_sectionName)
        txt_self_introduction!!.setText(_selfIntroduction)

        // Numbers rejected by CheckManager.isNullString are left out. trimIndent removes the
        // shared indentation and the first and last blank lines, so each entry becomes exactly
        // "label\nnumber". With both numbers present the dialog lists two entries, company phone
        // first.
        var chargeableCall =  ArrayList<CharSequence>()
        if(!CheckManager.isNullString(_phoneNoCom)) chargeableCall.add("""
    ${getString(R.string.s5153)}
    $_phoneNoCom
    """.trimIndent())
        if(!CheckManager.isNullString(_phoneNoComMobile)) chargeableCall.add("""
    ${getString(R.string.s5152)}
    $_phoneNoComMobile
    """.trimIndent())

        chargeableCallNumber = chargeableCall.toTypedArray()

        // An empty option list disables the button, so selectChargeableCall is never shown without
        // entries.
        if(chargeableCallNumber!!.isEmpty()){
            //有料通話ボタン 無効化
            btn_chargeable_call!!.isEnabled = false
            btn_chargeable_call!!.setBackgroundResource(R.drawable.rg_button_rounded_disabled)
        }else{
            //有料通話ボタン 有効化
            btn_chargeable_call!!.isEnabled = true
            btn_chargeable_call!!.setBackgroundResource(R.drawable.rg_button_rounded)
        }

        //無料通話ボタン 無効化
        btn_free_call!!.isEnabled = false
        btn_free_call!!.setBackgroundResource(R.drawable.rg_button_rounded_disabled)

        if(!CheckManager.isNullString(_peerSipId) && _stakeholderRgId != LoginInfo.RgId){

            if(SipPhoneCallManager.isSipSupported(getApplicationContext())){
                //無料通話ボタン 有効化
                btn_free_call!!.isEnabled = true
                btn_free_call!!.setBackgroundResource(R.drawable.rg_button_rounded)
            }

        }


        //------------------------------------------------------
        //メール作成画面起動ボタン 有効化
        btn_mail!!.isEnabled = true

    }




    // Opens the local database into the inherited ras_db field, builds the timeline for
    // _stakeholderRgId from it and closes it again. Every LoginInfo value is passed with !!, so a
    // missing login value throws here. It is called from onCreate, showViewData, onActivityResult
    // and after each server refresh.
    fun setTimeLine() {

        ras_db = Ras_db(this@CtlStakeholderDetails)
        val tlm = TimeLineManager(
            _activity!!, list!!, ras_db!!,
            LoginInfo.RgId!!, LoginInfo.ComId!!, LoginInfo.ClientId!!, LoginInfo.SyncPassword!!, LoginInfo.EmpName!!, _stakeholderRgId!!
        )
        tlm.createTimeLine()
        ras_db!!.close()

    }


    /**
     * イベント処理
     * -----------------------------------------------------------------------
     */
    override fun onClick(v: View) {
        // img_profile only reaches this handler on the user's own profile, because setVariables
        // attaches its listener only then.
        when (v.id) {
            R.id.btn_chargeable_call ->
                //有料通話
                selectChargeableCall()
            R.id.btn_free_call ->
                //無料通話
                freeCallEvent()
            R.id.btn_mail -> {

                //メール作成
                var objDatas = arrayOf<String?>(
                        _stakeholderRgId
                )

                // The target rgId goes out as a one-element ExtraKeyParams array, the same shape
                // setVariables reads on this screen.
                iMailCreate!!.putExtra("ExtraKeyType","target")

                iMailCreate!!.putExtra("ExtraKeyParams",objDatas)

                RActivityManager.startActivityAndCloseCurrentActivity(
                    _activity!!, iMailCreate
                )

            }
            R.id.img_profile -> {

                val imageManager =
                    ImageManager()

                // Position 0 opens the camera, 1 opens picture selection, 2 clears the image, and
                // 3 falls to the empty else, so the dialog just closes. The third argument, 0 or
                // 1, matches the requestCode values that onActivityResult handles as camera and
                // picture selection.
                val items =
                    arrayOf<CharSequence?>(
                        getString(R.string.s5292),
                        getString(R.string.s5247),
                        getString(R.string.s5036),
                        getString(R.string.s5023)
                    )
                AlertDialog.Builder(this)
                    .setItems(items, object : DialogInterface.OnClickListener {
                        override fun onClick(
                            dialog: DialogInterface?,
                            which: Int
                        ) {
                            when (which) {
                                0 ->
                                    //カメラ
                                    imageManager.selectPictureAndCamera(
                                        _activity!!,
                                        false,
                                        0
                                    )

                                1 ->
                                    //写真選択
                                    imageManager.selectPictureAndCamera(
                                        _activity!!,
                                        false,
                                        1
                                    )

                                2 ->
                                    //画像クリア
                                    clearProfileImage()

                                else -> {}
                            }
                        }
                    })
                    .show()

            }
        }
    }

    /**
     * プロフィール画像 クリア
     */
    private fun clearProfileImage() {
        // The server call and the local write run on Dispatchers.Default. Only the result handling
        // switches to the main thread, because it touches img_profile.
        val connect = HttpConnect()
        val csvManager = CsvManager()

        CoroutineScope(Dispatchers.Default).launch {

            // Returns true only when the server accepted both statements and the local row was
            // replaced. Any exception returns false.
            fun upsertProfileImage(): Boolean {

                try {

                    // 会員連絡先データ(プロファイル画像)
                    val SQL_UPSERT_PROFILE_IMAGE = "EXECUTE [dbo].[upsert_fileSharingProfileImage] @1, @2, @3, @4 "

                    // The procedure that sendImageFilePath calls with file name, size and MIME
                    // type receives three empty strings here instead.
                    val empName = ""
                    val empKana = ""
                    val mailMobile = ""

                    val queryString = csvManager.createCsvCustom(
                        SQL_UPSERT_PROFILE_IMAGE,
                        LoginInfo.RgId!!,
                        empName,
                        empKana,
                        mailMobile)

                    // <start> 最新データ更新 //////////////////
                    val SQL_ListStakeholderDetails = "SELECT \t\t   [rgId]                       ,[comID]                      ,[empName]                    ,[empNameKana]                ,[mailAddressDisplay]         ,[mailAddress]                ,[mailAddressMobile]          ,[phoneNoCom]                 ,[phoneNoComMobile]           ,[phoneNoHome]                ,[phoneNoHomeMobile]          ,[sectionID]                  ,[positionID]                 ,[authID]                     ,[accessTime]                 ,[studiedAt]                  ,[birth]                      ,[empAddressEasy]             ,[birthPlace]                 ,[sipId]                      ,[comName]                    ,[sectionName]                ,[profileImage]               ,[positionName]               ,[selfIntroduction]           ,[isSameCom]                  ,[registDate]                 ,[updateDate]                 ,[deleted]               FROM [dbo].[Stakeholder_GetStakeholder](@1) "
                    // A second statement that re-reads the user's own stakeholder row is appended
                    // to the upsert. The two lines travel in one http2datas request, and the
                    // returned row refreshes the local copy without a second round trip.
                    val params = arrayOf(SQL_ListStakeholderDetails, LoginInfo.RgId!!)
                    val sbld = StringBuilder()
                    sbld.append(queryString).append("\n")
                    sbld.append(csvManager.createCsv(params)).append("\n")
                    // <end> 最新データ更新 //////////////////

                    val sqlResult = connect.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sbld.toString())
                    // On success, the returned row replaces the user's empMaster row through
                    // allDeleteInsert. Its DELETE matches on rgId and comID; every other parameter
                    // appears only as "? IS NOT NULL", which SQL evaluates as false for a null
                    // value.
                    if (connect.checkSqlResult(sqlResult) != HttpConnect.SrvSqlReturn.OK) {
                        return false
                    }

                    // 会員連絡先データ(プロファイル画像) ローカルデータ削除・保存
                    sqliteManager.allDeleteInsert(
                        ras_db!!,
                        sqlResult,
                        "DELETE FROM empMaster       WHERE rgId     = ?        AND   comID    = ?        AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL     ;",
                        "INSERT INTO [empMaster]             (_id                              ,[rgId]                           ,[comID]                          ,[empName]                        ,[empNameKana]                    ,[mailAddressDisplay]             ,[mailAddress]                    ,[mailAddressMobile]              ,[phoneNoCom]                     ,[phoneNoComMobile]               ,[phoneNoHome]                    ,[phoneNoHomeMobile]              ,[sectionID]                      ,[positionID]                     ,[authID]                         ,[accessTime]                     ,[studiedAt]                      ,[birth]                          ,[empAddressEasy]                 ,[birthPlace]                     ,[sipId]                          ,[comName]                        ,[sectionName]                    ,[profileImage]                   ,[positionName]                   ,[selfIntroduction]               ,[isSameCom]                      ,[registDate]                     ,[updateDate]                     ,[deleted]                        )     VALUES               (null              ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             );"
                    )

                    // The cached image name is emptied only after the server and local update have
                    // succeeded; an exception or a failed result above skips it.
                    getSharedPreferences("loginInfo", MODE_PRIVATE).edit().putString("profileImage", "").apply()

                    return true
                }
                catch (e: Exception) {
                    // エラー
                    e.printStackTrace()
                    return false
                }
            }

            // Runs synchronously inside the coroutine, so the result is known before switching to
            // the main thread.
            val isUpserted = upsertProfileImage()
            withContext(Dispatchers.Main) {
                // On success the default image is shown and the timeline is reloaded from the
                // server. On failure the screen is closed instead.
                if (isUpserted) {
                    // プロフィール画像 を非表示
                    img_profile!!.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null))

                    //タイムライン更新
                    getSrvInsertSqlite()
                } else {
                    // 異常終了 では何もせずに画面終了
                    finish()
                }
            }
        }
    }


    /**
     * 有料通話ダイアログ表示
     * chargeableCallNumberの内容をダイアログに表示し、選択された番号でダイヤル画面を開く
     */
    private fun selectChargeableCall() {
        // Lists the entries built in setStakeholderDetails. Tapping an entry opens the dialer for
        // it. ACTION_DIAL only pre-fills the number and does not place the call, so no call
        // permission is needed.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.s5134))
            .setItems(chargeableCallNumber, object : DialogInterface.OnClickListener {
                override fun onClick(
                    dialog: DialogInterface?,
                    which: Int
                ) {
                    // For the entry "label\n0312345678", splitting on "\n" gives ["label",
                    // "0312345678"], and index 1 becomes "tel:0312345678". An entry without a
                    // second line throws, which is caught and logged.
                    try {
                        val sqlResult =
                            chargeableCallNumber!![which].toString() //全文字列
                        val sqlResult2 =
                            sqlResult.split("\n".toRegex()).toTypedArray() //  \nで分割

                        // 2行目が電話番号
                        val sipId = sqlResult2[1]

                        val phoneMobileIntent =
                            Intent(
                                Intent.ACTION_DIAL,
                                Uri.parse("tel:$sipId")
                            )
                        startActivity(phoneMobileIntent)

                    } catch (e: Exception) {
                        Log.e(CTLNAME, "selectChargeableCall() e=$e")
                    }

                }
            })
            .show()
    }

    override fun contentsFromView() {

    }

    // Redraws the timeline from the local database without contacting the server.
    override fun showViewData() {
        //タイムラインの表示
        setTimeLine()
    }

    /**
     * Http通信: サーバからタイムラインデータを取得し、データベースに追加する
     */
    override fun getSrvInsertSqlite() {

        // Loads the newest page of timeline entries for _stakeholderRgId on a worker thread and
        // replaces the whole local TimeLine table with it. It then resets paging and redraws on
        // the main thread. It is called from onCreate, onRefresh, and after a profile image
        // change.
        val handler = Handler(Looper.getMainLooper())

        val t = Thread(Runnable {
            val connect = HttpConnect()
            val sqliteManager = SQLiteManager()

            var queryString: String?
            var params: Array<String?>
            try {

                run {
                    // Selects at most 10 rows, newest registDate first. The column order makes
                    // registDate index 19: pageName 0 through empNamesRead 18, then registDate 19
                    // and updateDate 20.
                    queryString = "SELECT TOP 10                   [pageName]              ,[rgId]                  ,[comId]                 ,[comName]               ,[empName]               ,[profileImage]          ,[generalIdLong]         ,[generalIdStr]          ," +
                            "[generalName]           ,[dateTimeStart]         ,[dateTimeEnd]           ,[outingTime]            ,[returnTime]            ,[allDay]                ,[dayAfterDay]           ,[generalText]           ," +
                            "[textTitle]             ,[generalContents]       ,[empNamesRead]          ,[registDate]            ,[updateDate]        " +
                            "FROM [dbo].[TimeLine_GetData](@1, @2, @3, @4, @5)  " +
                            "ORDER BY [registDate] DESC "

                    // Parameters, in order: company id, own rgId, own SIP id, target rgId, and ""
                    // as the fifth value. getSrvInsertSqliteAdditionalReading sends the saved
                    // registDate in that fifth place instead.
                    params = arrayOf(LoginInfo.ComId,
                        LoginInfo.RgId,
                        _sipId,
                        _stakeholderRgId,
                        "")

                    val sqlResult =
                        connect.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, queryString, params)
                    if (connect.checkSqlResult(sqlResult) == HttpConnect.SrvSqlReturn.OK) {

                        val tlData = connect.httpResultSplit(sqlResult!!)

                        // Because rows come newest first, the last row is the oldest. Its
                        // registDate becomes the key for the next page. An empty result leaves the
                        // previous key unchanged.
                        if (tlData.size > 0) {
                            //ListViewの最下部の登録日付を保存
                            //ListViewの追加読み込み処理に利用
                            _listViewAddReadingManager.setAddReadingkeyRegistDate(tlData[tlData.size - 1]!![19]) // _registDate
                        }

                        // The row count, for example 10 for a full page or 3 for a short one, is
                        // handed to setListViewAddReadingPossible in the main-thread post below.
                        _listViewAddReadingManager.setReadRecordCount(tlData.size)

                        val ras_db = Ras_db(applicationContext)
                        // The DELETE has no WHERE clause, so the table is emptied before this page
                        // is inserted. Afterwards the local TimeLine holds only the rows of this
                        // request.
                        sqliteManager.allDeleteInsertAllClear(
                            ras_db, sqlResult,
                            "DELETE FROM TimeLine ;",
                            "INSERT INTO [TimeLine]                 (_id                           ,[pageName]                    ,[rgId]                        ,[comID]                       ,[comName]                     ,[empName]                     ,[profileImage]                ,[generalIdLong]               ,[generalIdStr]                ,[generalName]                 ,[dateTimeStart]               ,[dateTimeEnd]                 ,[outingTime]                  ,[returnTime]                  ,[allDay]                      ,[dayAfterDay]                 ,[generalText]                 ,[textTitle]                   ,[generalContents]             ,[empNamesRead]                ,[registDate]                  ,[updateDate]                 )                        VALUES                   (null              ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?       ); "
                        )
                        ras_db.close()

                    } else {
                        toastErrInternet!!.show()
                    }

                }
            } catch (e: Exception) {
                Log.e(CTLNAME, "##### エクセプション発生（タイムラインデータ取得） ##### e=$e")
            }

            // Runs after success, failure or a caught exception alike, so the refresh spinner
            // always stops and the list is always redrawn.
            handler.post {
                try {

                    if (swipe_refresh_timeline!!.isRefreshing) {
                        // ローディングを終了
                        swipe_refresh_timeline!!.isRefreshing = false;
                    }

                    // Paging permission is decided from the count just read, and the saved scroll
                    // position is cleared before the redraw on the next line.
                    _listViewAddReadingManager.setListViewAddReadingPossible(
                        _listViewAddReadingManager.getReadRecordCount(),
                        list!!
                    )

                    //ListViewの読み込み位置をクリア
                    _listViewAddReadingManager.clearListViewPosition()
                    setTimeLine()
                } catch (e: Exception) {
                    Log.e(CTLNAME, "##### エクセプション発生 getSrvInsertSqlite()-handler.post  ##### e=$e")
                }
            }
        })

        t.start()
    }


    /* Http通信:サーバからデータ取得(追加で10件読み込み。) */
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        // Loads the next 10 older entries after the saved registDate key and adds them to the
        // local table. It returns the number of rows read. It returns 0 when no key has been
        // saved, when the server result is not OK, or when an exception occurs. The network call
        // runs on whatever thread invokes this method.
        val sqliteManager = SQLiteManager()
        val connect = HttpConnect()

        var queryString: String?
        var params: Array<String?>

        var readCount = 0

        //----------------------------------------------
        //追加読み込みが可能か調べる
        //追加読み込み可能でなければ何もせずにリターン
        if (_listViewAddReadingManager.getAddReadingkeyRegistDate() == null) return 0
        //----------------------------------------------

        try {


            run {
                queryString = "SELECT TOP 10                   [pageName]              ,[rgId]                  ,[comId]                 ,[comName]               ,[empName]               ,[profileImage]          ,[generalIdLong]         ,[generalIdStr]          ," +
                        "[generalName]           ,[dateTimeStart]         ,[dateTimeEnd]           ,[outingTime]            ,[returnTime]            ,[allDay]                ,[dayAfterDay]           ,[generalText]           ," +
                        "[textTitle]             ,[generalContents]       ,[empNamesRead]          ,[registDate]            ,[updateDate]        " +
                        "FROM [dbo].[TimeLine_GetData](@1, @2, @3, @4, @5)  " +
                        "ORDER BY [registDate] DESC "

                // Identical to the first-page query except for the fifth parameter, the registDate
                // of the oldest row loaded so far.
                params = arrayOf(LoginInfo.ComId,
                    LoginInfo.RgId,
                    _sipId,
                    _stakeholderRgId,
                    _listViewAddReadingManager.getAddReadingkeyRegistDate())

                val sqlResult =
                    connect.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, queryString, params)

                if (connect.checkSqlResult(sqlResult) != HttpConnect.SrvSqlReturn.OK) {
                    toastErrInternet!!.show()
                    Log.e(
                        CTLNAME,
                        "#### サーバからタイムラインデータを取得 getSrvInsertSqliteAdditionalReading() ##### sqlResult=$sqlResult"
                    )
                    // On a failed result, 0 is returned and the paging key is left as it was.
                    return 0
                }

                //きれいなデータを作成　database.insert
                val ProjectTimelineData = connect.httpResultSplit(sqlResult!!)

                // Moves the key to the oldest row of this page, so the next call continues from
                // there.
                if (ProjectTimelineData.size > 0)  {
                    //ListViewの最下部の登録日付を保存
                    //ListViewの追加読み込み処理に利用
                    _listViewAddReadingManager.setAddReadingkeyRegistDate(ProjectTimelineData[ProjectTimelineData.size - 1]!![19].toString()) // _registDate
                }

                readCount = ProjectTimelineData.size

                //データベースを開く
                val ras_db =
                    Ras_db(
                        applicationContext
                    )
                // Earlier pages are kept here. This DELETE matches rows equal to a returned row on
                // most columns; returnTime, dayAfterDay, generalText, empNamesRead and updateDate
                // appear only as "? IS NOT NULL", so they are not compared.
                sqliteManager.allDeleteInsert(
                    ras_db,
                    sqlResult,
                    "DELETE FROM timeLine  WHERE pageName = ?         AND   rgId = ?             AND   comID = ?            AND   comName = ?          AND   empName = ?          AND   profileImage = ?     AND   generalIdLong = ?    AND   generalIdStr = ?     AND   generalName = ?      AND   dateTimeStart = ?    AND   dateTimeEnd = ?      AND   outingTime = ?       AND   ? IS NOT NULL        AND   allDay = ?           AND   ? IS NOT NULL        AND   ? IS NOT NULL        AND   textTitle = ?        AND   generalContents = ?  AND   ? IS NOT NULL        AND   registDate = ?       AND   ? IS NOT NULL          ; ",
                    "INSERT INTO [TimeLine]                 (_id                           ,[pageName]                    ,[rgId]                        ,[comID]                       ,[comName]                     ,[empName]                     ,[profileImage]                ,[generalIdLong]               ,[generalIdStr]                ,[generalName]                 ,[dateTimeStart]               ,[dateTimeEnd]                 ,[outingTime]                  ,[returnTime]                  ,[allDay]                      ,[dayAfterDay]                 ,[generalText]                 ,[textTitle]                   ,[generalContents]             ,[empNamesRead]                ,[registDate]                  ,[updateDate]                 )                        VALUES                   (null              ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?                 ,?       ); "
                )
                ras_db.close()
            }
        } catch (e: Exception) {
            Log.e(
                CTLNAME,
                "##### エクセプション発生 getSrvInsertSqliteAdditionalReading() ##### e=$e"
            )
        }
        // Reports 0 after an exception even if the key was already advanced, because readCount is
        // assigned only after the key update.
        return readCount
    }



    // Called on every scroll step. The manager decides from the visible and total item counts
    // whether the end of the list is reached and another page may be loaded.
    override fun onScroll(
        view: AbsListView,
        firstVisibleItem: Int,
        visibleItemCount: Int,
        totalItemCount: Int
    ) {
        if (_listViewAddReadingManager.isAddlReadingPossible(
                firstVisibleItem,
                visibleItemCount,
                totalItemCount
            )
        ) {
            _listViewAddReadingManager!!.additionalReading(list!!)
        }
    }


    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}


    // Builds the target intents once for reuse by the click handlers.
    override fun setIntent() {
        iStakeholder = Intent(this, CtlStakeholderList::class.java)
        iMailCreate = Intent(this, CtlMailCreate::class.java)
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val img_profile = findViewById<View>(R.id.img_profile)
        val imgWidth = img_profile.width
    }

    /**
     * アクティビティ連携
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // There are three branches. The STAKEHOLDER_DETAILS request id redraws the timeline on
        // RESULT_OK, request code 0 handles a camera capture, and request code 1 handles a picked
        // picture. Each leads to sendImageFilePath only on RESULT_OK with a non-empty path.
        if (requestCode == CtlMain.RgFunction.STAKEHOLDER_DETAILS.getId()) {
            if (resultCode == RESULT_OK) {
                //タイムライン更新
                setTimeLine()
            }
        } else if (requestCode == 0) {
            // カメラ撮影
            if (resultCode == RESULT_OK) {
                // From Android 10 (API 29) the captured image path comes from
                // ImageManager.getCameraImagePath. On older versions the file at cameraImagePath
                // is decoded, saved again under cameraImageName, and that path is uploaded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    //Cameraのパスを取得
                    val path = ImageManager.getCameraImagePath(applicationContext)
                    if (path.isEmpty()) {
                        return
                    }
                    sendImageFilePath(path)
                } else {
                    try {
                        //ファイル名と同じ名前でBitmapとして保存
                        val bitmap =
                            BitmapFactory.decodeFile(ImageManager.cameraImagePath)
                        ImageManager.saveFileCamera(
                            applicationContext,
                            bitmap, ImageManager.cameraImageName!!
                        )
                        sendImageFilePath(ImageManager.cameraImagePath!!)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                Logger.i(CTLNAME, "写真撮影キャンセル")
            }
        } else if (requestCode == 1) {
            // 写真選択
            if (resultCode == RESULT_OK) {
                //画像を選択
                val path =
                    ImageManager.getSelectedFilePath(applicationContext, data!!)
                // An empty path means nothing was resolved, so no upload is started.
                if (path.isEmpty()) {
                    return
                }
                sendImageFilePath(path)
            } else if (resultCode == RESULT_CANCELED) {
                Logger.i(CTLNAME, "画像選択キャンセル")
            }
        }
    }

    /**
     * イメージのアップロード
     * @param filePath
     */
    fun sendImageFilePath(filePath: String) {

        // Uploads the chosen image on a worker thread, records the returned name on the server and
        // in the local empMaster, then shows the preview and reloads the timeline on the main
        // thread. The order matters: the server needs the uploaded file name before the profile
        // row can point to it.
        val handler = Handler(Looper.getMainLooper())

        val t = Thread(Runnable {
            val ras_db = Ras_db(applicationContext)
            val connect = HttpConnect()
            val sqliteManager = SQLiteManager()
            val csvManager = CsvManager()


            try {

                //表示用Bitmap作成
                val bitmap =
                    ImageManager.decodeSampledBitmapFromFile(filePath, 180, 180)
                // The sampled bitmap is stretched to exactly 180 by 180 without keeping its aspect
                // ratio; for example, a 360 by 240 sample becomes a square preview.
                _bitmap = Bitmap.createScaledBitmap(
                    (bitmap)!!, 180, 180, false
                )


                // アップロードして画像名を取得
                val fileName = connect.httpUploadFile( LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, filePath,"profile") ?: return@Runnable

                // Reached only when httpUploadFile returned a name. A null name ends the Runnable
                // before the handler post, so neither the preview nor the timeline is updated.
                this.getSharedPreferences("loginInfo", MODE_PRIVATE).edit().putString("profileImage", fileName).commit();

                //ファイルのサイズと種類を取得
                val fileInfo =
                    ImageManager.getImageInfo(filePath)
                // If either key is missing, the !! below throws. The catch logs it and the
                // main-thread post still runs.
                val length = fileInfo["length"]
                val mimetype = fileInfo["mimetype"]

                ////// csvデータ作成
                // 会員連絡先データ(プロファイル画像)
                val SQL_UPSERT_PROFILE_IMAGE = "EXECUTE [dbo].[upsert_fileSharingProfileImage] @1, @2, @3, @4 "

                // The upsert binds @1 to own rgId, @2 to the uploaded file name, @3 to the size
                // and @4 to the MIME type.
                val queryString = csvManager.createCsvCustom(
                    SQL_UPSERT_PROFILE_IMAGE,
                    LoginInfo.RgId!!,
                    fileName,
                    length!!,
                    mimetype!!
                )

                // <start> 最新データ更新
                val SQL_ListStakeholderDetails = "SELECT \t\t   [rgId]                       ,[comID]                      ,[empName]                    ,[empNameKana]                ,[mailAddressDisplay]         ,[mailAddress]                ,[mailAddressMobile]          ,[phoneNoCom]                 ,[phoneNoComMobile]           ,[phoneNoHome]                ,[phoneNoHomeMobile]          ,[sectionID]                  ,[positionID]                 ,[authID]                     ,[accessTime]                 ,[studiedAt]                  ,[birth]                      ,[empAddressEasy]             ,[birthPlace]                 ,[sipId]                      ,[comName]                    ,[sectionName]                ,[profileImage]               ,[positionName]               ,[selfIntroduction]           ,[isSameCom]                  ,[registDate]                 ,[updateDate]                 ,[deleted]               FROM [dbo].[Stakeholder_GetStakeholder](@1) "
                // The own stakeholder row is re-read in the same request, as in clearProfileImage,
                // so the local empMaster copy picks up the new profileImage value.
                val params = arrayOf(SQL_ListStakeholderDetails, LoginInfo.RgId!!)
                val sbld = StringBuilder()
                sbld.append(queryString).append("\n")
                sbld.append(csvManager.createCsv(params)).append("\n")
                // <end> 最新データ更新

                val sqlResult =
                    connect.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sbld.toString())
                // A failed result returns before the post, so the image view keeps its old
                // picture.
                if (connect.checkSqlResult(sqlResult) != HttpConnect.SrvSqlReturn.OK) {
                    toastErr!!.show()
                    return@Runnable
                }

                // 会員連絡先データ(プロファイル画像) ローカルデータ削除・保存
                sqliteManager.allDeleteInsert(
                    ras_db,
                    sqlResult,
                    "DELETE FROM empMaster       WHERE rgId     = ?        AND   comID    = ?        AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL       AND   ? IS NOT NULL     ;",
                    "INSERT INTO [empMaster]             (_id                              ,[rgId]                           ,[comID]                          ,[empName]                        ,[empNameKana]                    ,[mailAddressDisplay]             ,[mailAddress]                    ,[mailAddressMobile]              ,[phoneNoCom]                     ,[phoneNoComMobile]               ,[phoneNoHome]                    ,[phoneNoHomeMobile]              ,[sectionID]                      ,[positionID]                     ,[authID]                         ,[accessTime]                     ,[studiedAt]                      ,[birth]                          ,[empAddressEasy]                 ,[birthPlace]                     ,[sipId]                          ,[comName]                        ,[sectionName]                    ,[profileImage]                   ,[positionName]                   ,[selfIntroduction]               ,[isSameCom]                      ,[registDate]                     ,[updateDate]                     ,[deleted]                        )     VALUES               (null              ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             );"
                )
                ras_db.close()


            } catch (e: Exception) {
                e.printStackTrace()
                Logger.e(CTLNAME, "画像アップロードエラー e:$e")
            }

            // Also runs after a caught exception. In that case _bitmap may still hold an earlier
            // value or be null.
            handler.post {
                img_profile!!.setImageBitmap(_bitmap)
                getSrvInsertSqlite()
            }
        })

        t.start()
    }


    private fun freeCallEvent() {
        // A call starts only when the device supports SIP and the call permission is held.
        // Otherwise, on Android 6.0 (API 23) and above, the permission is requested with code 2;
        // below that nothing happens.
        if (SipPhoneCallManager.isSipSupported(this) && PermissionManager.checkCallPermission(_activity)) {

            try {
                SipPhoneCallManager.startCall(this)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionManager.checkPermission(
                _activity!!,
                2
            )
        }
    }


    /**
     * スワイプリフレッシュでタイムラインを再取得
     */
    override fun onRefresh() {
        // A swipe reloads the first timeline page from the server. getSrvInsertSqlite stops the
        // spinner once it finishes.
        getSrvInsertSqlite()
    }

}
