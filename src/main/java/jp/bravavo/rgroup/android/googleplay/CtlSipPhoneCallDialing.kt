/*
 * Runs the full-screen SIP call screen for outgoing and incoming calls, showing either a dialing
 * layout or an incoming/talking layout according to sipScreenType. That type comes from the intent
 * and changes to a talking value when the peer connects or the user answers. A PHONECALL broadcast
 * reports server result codes for the outgoing call, and a CLOSECALLSCREEN broadcast tears the
 * screen down. Buttons and the back key write call logs, send push notices and hang up through
 * SipPhoneCallManager. Peer details come from the local empMaster table, and a CPU wake lock plus
 * a proximity screen-off lock are held until releaseActivity undoes them.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import java.lang.reflect.Method

import jp.bravavo.rgroup.android.googleplay.model.MdlEmpMaster

import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.NoticeManager
import jp.bravavo.rgroup.android.googleplay.share.PushManager
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.SipLogManager
import jp.bravavo.rgroup.android.googleplay.share.SipPhoneCallManager

//SIP電話発信画面Activityのコントローラー
class CtlSipPhoneCallDialing: Activity(), View.OnClickListener, SensorEventListener  {
    //変数・テキストフィールド
    private var _rgId: String? = null //rgId保持

    /**
     * Company id read in setVariables; it is sent as part of the server login and as the first
     * query argument when fetching the caller's record in getSrvEmpMasterFromSipId.
     */
    private var _comId: String? = null //comId保持

    private var _empName: String? = null //empName保持

    /**
     * Used with _comId and _syncPassword as the login for the server request in
     * getSrvEmpMasterFromSipId; it holds an empty string when the key was never stored.
     */
    private var _clientId: String? = null //clientId保持

    private var _syncPassword: String? = null //syncPassword保持

    val LOCALFILE = "loginInfo" //ローカルファイル（SharedPreferences用ファイル名）

    val handler = Handler(Looper.getMainLooper())

    /**
     * Used as the log tag and the wake-lock tag; being lateinit, it must be assigned before
     * anything logs, so onCreate sets it first.
     */
    private lateinit var CTLNAME: String //コントローラー名

    //変数
    private var wakelock: PowerManager.WakeLock? = null

    /**
     * Created in onCreate with the level below; acquired when the sensor reads near and released
     * through release(flag) or releaseActivity.
     */
    private var wakelockProximity: PowerManager.WakeLock? = null

    /**
     * Passed as the wake-lock level when wakelockProximity is created in onCreate.
     */
    val PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32

    /**
     * Flag handed to the reflected release(int) when the sensor reads far; not used when the plain
     * release() fallback runs.
     */
    val WAIT_FOR_PROXIMITY_NEGATIVE = 1

    private var sensorManager: SensorManager? = null

    /**
     * True only between an acquire in onSensorChanged and the next release(flag); release(flag)
     * does nothing while it is false, so repeated far readings release only once.
     */
    private var isProximityWakeHeld = false

    //SIPサーバーからの応答Receiver
    private val StartPhoneCallReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Registered in onCreate only on the dialing screen, so these result codes concern the
        // outgoing call; "10101" and "00000" are accepted and ignored, and any code not listed is
        // logged and reported as an error.
        override fun onReceive(context: Context, intent: Intent) {
            val resOpeString = intent.getStringExtra("resOpeString")
            // "20201" moves the screen to talking: the layout switches, the talking start is
            // logged, the proximity sensor starts listening, the shared call status becomes
            // Talking and the ongoing-call notification is shown with the talking screen type.
            if (resOpeString == "20201") { //0:接続済み
                //通話中画面へ切替え
                sipScreenType = ScreenTypeValueDialingTalking
                this@CtlSipPhoneCallDialing.setShowScreen()
                //発信履歴の通話中登録
                SipLogManager.insertLogFrom(this@CtlSipPhoneCallDialing, "TalkingStart")
                //近接センサーセット
                val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
                // Registration is skipped when the device has no proximity sensor, as in onResume.
                val list = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY)
                if (list.size > 0) {
                    val sensor = list[0]
                    sensorManager.registerListener(this@CtlSipPhoneCallDialing, sensor, SensorManager.SENSOR_DELAY_GAME)
                }
                SipPhoneCallManager.callStatus = SipPhoneCallManager.SipStatus.Talking
                NoticeManager.showNotificationCall(this@CtlSipPhoneCallDialing, ScreenTypeValueDialingTalking)
            } else if (resOpeString == "10101") { //1:接続済み
            } else if (resOpeString == "00000") { //処理成功
            } else if (resOpeString == "No rM") { //応答なし
                //電話終話
                endPhoneCall()
                //発信履歴の不在着信登録
                SipLogManager.insertLogFrom(this@CtlSipPhoneCallDialing, "NoAnswer")
                //着信通知のキャンセル
                val push = PushManager()
                // For "No rM" the call ends before the no-answer log is written; then the peer's
                // incoming notice is cancelled and a missed notice is pushed, the same pair
                // endCallDialing sends.
                push.pushCancelNotification(this@CtlSipPhoneCallDialing)
                //相手側不在着信通知
                push.pushMissedNotification(this@CtlSipPhoneCallDialing)
            } else {//処理失敗
                // CTLNAME is assigned at the start of onCreate, before this receiver is
                // registered, so the lateinit tag is ready here.
                Log.e(CTLNAME, "PhoneCallReceiver resOpeString=$resOpeString")
                NoticeManager.showOpeError(this@CtlSipPhoneCallDialing, "sip")
            }
        } // onReceive()
    }

    /**
     * Registered for the whole life of the screen and unregistered in onDestroy; it releases
     * flags, wake locks and the sensor before finish, and onDestroy runs releaseActivity again,
     * where the isHeld checks keep each lock from being released twice.
     */
    private val CloseActivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            releaseActivity()
            finish()
        }
    }

    /**
     * One of the companion ScreenTypeValue constants, or null when the intent has none; it selects
     * the layout in setShowScreen, the end handler in onKeyDown and endCallTalking, and which
     * receivers onDestroy unregisters.
     */
    var sipScreenType: String? = null

    //アクティビティのライフサイクル
    //onCreate
    public override fun onCreate(savedInstanceState: Bundle?) {
        // Set before anything else because every log call and both wake-lock tags read this
        // lateinit value.
        CTLNAME = "CtlSipPhoneCallDialing"
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sip_phone_call_dialing) // レイアウトを設定
        //インテントからデータの取得
        val intent = intent
        // The screen type is read before the setup calls below. setVariables must run before
        // setShowScreen, because the incoming branch sends the stored ids to the server.
        sipScreenType = intent.getStringExtra(ScreenTypeKey)

        //変数セット
        setVariables()
        //XML内の各ViewのIDを取得
        findViews()
        //画面を閉じるBroadCastセット
        applicationContext.registerReceiver(CloseActivityReceiver, IntentFilter("jp.bravavo.rgroup.android.googleplay.CLOSECALLSCREEN"), Context.RECEIVER_NOT_EXPORTED)
        //画面表示設定
        setShowScreen()
        //コンテンツ表示用Gif画像セット・SIP電話発信BroadCastセット
        if (sipScreenType == ScreenTypeValueDialing) {
            // Registered only on the dialing screen. onDestroy unregisters it on the dialing screen
            // and on the talking screen it turns into, so the checks must stay in step.
            applicationContext.registerReceiver(StartPhoneCallReceiver, IntentFilter("jp.bravavo.rgroup.android.googleplay.PHONECALL"), Context.RECEIVER_NOT_EXPORTED)
            setGifImage()
        }
        //****Android版機種依存****
        //Android Oreo対策
        val win = this.window
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // API 27 and up uses the Activity methods and asks the keyguard to dismiss; API 26 sets
        // the matching window flags; older versions also add FLAG_DISMISS_KEYGUARD.
        // releaseActivity undoes each branch the same way.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val keyguardManager: KeyguardManager = this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or (WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        } else { // Android Oreoより前のバージョン
            win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        }

        // The partial wake lock keeps the CPU running for the call with the screen off. Acquiring
        // it with a timeout lets it lapse on its own if releaseActivity never runs.
        val pm = this.getSystemService(Context.POWER_SERVICE) as PowerManager
        //CPU稼働維持のWakeLockセット
        wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CTLNAME)
        // 最大10分間保持
        wakelock!!.acquire(600000)

        //近接センサー用オブジェクトセット
        sensorManager = this.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        wakelockProximity = pm.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, CTLNAME)
        //release(int)のリフレクション取得
        try {
            // The reflected release(int) is looked up here and stored in the companion object,
            // shared by every instance; if the lookup fails, release(flag) uses the plain
            // release() while the field is null.
            powerLockReleaseIntMethod = wakelockProximity!!.javaClass.getDeclaredMethod("release", Integer.TYPE)
        } catch (e: Exception) {
            Log.e(CTLNAME, "powerLockReleaseIntMethod e:" + e)
        }

    }

    //onResume
    override fun onResume() {
        super.onResume()
        // Registers this activity for proximity readings at the fastest rate each time the screen
        // resumes, whatever the screen type; errors are only logged.
        try {
            //近接センサーセット
            if (sensorManager != null) {
                val list = sensorManager!!.getSensorList(Sensor.TYPE_PROXIMITY)
                if (list.size > 0) {
                    // 近接センサーがない端末では登録しない
                    val sensor = list[0]
                    sensorManager!!.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST)
                }
            }
        } catch (e: Exception) {
            Log.e(CTLNAME, "onResume e=" + e)
        }

    }

    //onDestroy
    public override fun onDestroy() {
        // releaseActivity is repeated here, so locks, flags and the sensor listener are also
        // released when the screen closes without the close broadcast.
        super.onDestroy()
        releaseActivity()
        //発信BroadCast解除
        if(sipScreenType == ScreenTypeValueDialing || sipScreenType == ScreenTypeValueDialingTalking) {
            applicationContext.unregisterReceiver(StartPhoneCallReceiver)
        }
        // CloseActivityReceiver is registered unconditionally in onCreate, so it is unregistered
        // unconditionally.
        applicationContext.unregisterReceiver(CloseActivityReceiver)
    }

    //システムキー動作制御メソッド
    public override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the back key is handled. It opens a confirm dialog and returns true, so the
        // activity is not closed by default. The positive button ends the call by screen type and
        // falls to endCallTalking for both talking types and for null. The negative button does
        // nothing, and other keys return false.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK //「戻る」キー
            -> {
                val msgBox = AlertDialog.Builder(this)
                msgBox.setTitle(this.resources.getString(R.string.s5135))
                msgBox.setMessage(this.resources.getString(R.string.s5150))
                msgBox.setPositiveButton(this.resources.getString(R.string.s5003), DialogInterface.OnClickListener { dialog, which ->
                    if(sipScreenType == ScreenTypeValueDialing) {
                        endCallDialing()
                    } else if(sipScreenType == ScreenTypeValueIncoming) {
                        endCallIncoming()
                    } else {
                        endCallTalking()
                    }
                })
                msgBox.setNegativeButton(this.resources.getString(R.string.s5023), DialogInterface.OnClickListener { dialog, which -> })
                msgBox.show()
                return true
            }
            else -> return false
        }
    }

    /**
     * Undoes the screen-on and lock-screen settings with the same API split as onCreate, releases
     * both wake locks only if still held and drops this listener's sensor registrations; any
     * exception is logged so the caller's finish or destroy still proceeds.
     */
    private fun releaseActivity() {
        try {
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(false);
                setTurnScreenOn(false);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or (WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
            } else {
                this.window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
            }
            if (wakelock != null) {
                if (wakelock!!.isHeld) {
                    wakelock!!.release()
                }
            }
            if (wakelockProximity != null) {
                if (wakelockProximity!!.isHeld()) {
                    wakelockProximity!!.release()
                }
            }
            if (sensorManager != null) {
                sensorManager!!.unregisterListener(this)
            }
        } catch (e: Exception) {
            Log.e(CTLNAME, "releaseActivity e=" + e)
        }
    }

    //近接センサー値変更時の画面ON/OFF処理
    override fun onSensorChanged(event: SensorEvent) {
        // The first value is truncated to an int, so any reading below 1 counts as near: 0.0 or
        // 0.5 acquires the screen-off lock, while 5.0 calls release(flag). The lock is acquired
        // only when not already held, so repeated near readings do not stack.
        val sensor = event.sensor
        if (sensor.type == Sensor.TYPE_PROXIMITY) {
            if (event.values[0].toInt() == 0) {
                // 近
                if (!wakelockProximity!!.isHeld) {
                    //近接センサーがWakeLockを保持してなければ、保持する(スクリーンOFF)
                    wakelockProximity!!.acquire()
                    isProximityWakeHeld = true
                }
            } else {
                // 遠
                release(WAIT_FOR_PROXIMITY_NEGATIVE)
            }
        }
    }

    //近接センサーWakeLock解除処理
    @Synchronized
    fun release(flag: Int) {
        // Synchronized on the activity, so concurrent calls run one at a time. It releases only a
        // lock this class marked as held: the reflected release(int) receives the flag, and plain
        // release() is used when the method is null or the invoke throws. The held mark is cleared
        // on every path.
        if (wakelockProximity != null && isProximityWakeHeld) {
            var defaultRelease = false
            if (powerLockReleaseIntMethod != null) {
                // リフレクションでrelease(int)を呼び出す
                try {
                    powerLockReleaseIntMethod!!.invoke(wakelockProximity, flag)
                } catch (e: Exception) {
                    Log.e(CTLNAME, "Error calling new release method ", e)
                    defaultRelease = true
                }
            } else {
                defaultRelease = true
            }
            if (defaultRelease) {
                wakelockProximity!!.release()
            }
            isProximityWakeHeld = false
        }
    }

    //センサー精度変更時メソッド
    public override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        //処理なし
    }

    //Gif画像セットメソッド
    private fun setGifImage() {
        // Shows the call animation by loading a small HTML page whose img points at the bundled
        // GIF asset and fills the view. The transparent background and software layer let it sit
        // over the layout. It is called only for the dialing screen, and failures are only logged.
        try {
            val webView = this.findViewById<WebView>(R.id.wbv_call)
            webView.settings.useWideViewPort = true
            webView.settings.loadWithOverviewMode = true
            webView.setVerticalScrollbarOverlay(true)
            webView.isHorizontalScrollBarEnabled = false
            webView.isVerticalScrollBarEnabled = false
            webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            webView.setBackgroundColor(Color.TRANSPARENT)
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            val src = "<!DOCTYPE html>" + "<html>" + "<head>" +
                    "<meta name=\"viewport\" content=\"initial-scale=1.0\">" +
                    "</head>" +
                    "<body style=\"text-align:center; padding:0; margin:0;\">" +
                    "\t<img src=" + "file:///android_asset/phonecall_communication.gif" + " style=\"width:100%;height:100%;\">" +
                    "</body>" +
                    "</html>"
            webView.loadDataWithBaseURL(null, src, "text/html", "UTF-8", null)
        } catch (e: Exception) {
            Log.e(CTLNAME, "setGifImage e=" + e)
        }

    }

    /**
     * Reads the stored login values from the private preferences file; any key never saved yields
     * an empty string.
     */
    fun setVariables() {
        //Syncクライアントのログイン認証情報からの変数定義
        _rgId = this.getSharedPreferences(LOCALFILE, Activity.MODE_PRIVATE)
            .getString("rgId", "")
        _comId = this.getSharedPreferences(LOCALFILE, Activity.MODE_PRIVATE)
            .getString("comId", "")
        _empName = this.getSharedPreferences(LOCALFILE, Activity.MODE_PRIVATE)
            .getString("empName", "")
        _clientId = this.getSharedPreferences(LOCALFILE, Activity.MODE_PRIVATE)
            .getString("clientId", "")
        _syncPassword = this.getSharedPreferences(LOCALFILE, Activity.MODE_PRIVATE)
            .getString("syncPassword", "")
    }

    /**
     * All four buttons share onClick; setShowScreen decides which of them are visible, and so
     * which handler the user can reach.
     */
    fun findViews() {
        //ボタン
        findViewById<Button>(R.id.btn_callend).setOnClickListener(this)
        findViewById<Button>(R.id.btn_end_call_incoming).setOnClickListener(this)
        findViewById<Button>(R.id.btn_reject_call_incoming).setOnClickListener(this)
        findViewById<Button>(R.id.btn_response_call_incoming).setOnClickListener(this)
    }

    /**
     * Called from onCreate and again whenever sipScreenType changes to a talking value. Dialing
     * shows the dialing layout with the peer looked up by peerSipId. Other values show the
     * incoming layout: reject and answer buttons for Incoming, and only the end button otherwise.
     */
    fun setShowScreen() {
        //画面種別によって表示画面切替え
        val dialingScreen = findViewById<RelativeLayout>(R.id.layout_dialing)
        val incomingScreen = findViewById<LinearLayout>(R.id.layout_incoming)
        if(sipScreenType == ScreenTypeValueDialing) {
            setPeerEmpInfoDialing(
                    this.getSharedPreferences(LOCALFILE, Activity.MODE_PRIVATE)
                            .getString("peerSipId", "")
            )
            dialingScreen.visibility = View.VISIBLE
            incomingScreen.visibility = View.GONE
        } else {
            dialingScreen.visibility = View.GONE
            incomingScreen.visibility = View.VISIBLE
            val end_btn = findViewById<Button>(R.id.btn_end_call_incoming)
            val reject_btn = findViewById<Button>(R.id.btn_reject_call_incoming)
            val response_btn = findViewById<Button>(R.id.btn_response_call_incoming)
            val callStateText = findViewById<TextView>(R.id.txv_callstate_incoming)
            if(sipScreenType == ScreenTypeValueIncoming) {
                reject_btn.visibility = View.VISIBLE
                response_btn.visibility = View.VISIBLE
                end_btn.visibility = View.GONE
                callStateText.setText(R.string.s5137)
                val peerSipId = this.getSharedPreferences(LOCALFILE, Activity.MODE_PRIVATE).getString("peerSipIdIncoming", "")
                // The caller is shown once the server's record of them is stored locally, so a
                // caller missing from the local staff table is not hung up.
                getSrvEmpMasterFromSipId(peerSipId)
            } else {
                reject_btn.visibility = View.GONE
                response_btn.visibility = View.GONE
                end_btn.visibility = View.VISIBLE
                callStateText.setText(R.string.s5140)
                // The talking peer key follows the call's direction; any other type gives an empty
                // id, which setPeerEmpInfoIncoming treats as not found and so ends the call.
                val peerSipId = if(sipScreenType == ScreenTypeValueDialingTalking) {
                    this.getSharedPreferences(LOCALFILE, Activity.MODE_PRIVATE).getString("peerSipId", "")
                } else if(sipScreenType == ScreenTypeValueIncomingTalking) {
                    this.getSharedPreferences(LOCALFILE, Activity.MODE_PRIVATE).getString("peerSipIdIncoming", "")
                } else {
                    ""
                }
                setPeerEmpInfoIncoming(peerSipId)
            }
        }
    }

    /**
     * The server request and the database write run on a new thread. The result goes to
     * allDeleteInsert only when checkSqlResult returns OK. The display step is posted to the main
     * looper in every case, so the local table, updated or not, decides whether the caller is
     * shown or the call ends.
     */
    private fun getSrvEmpMasterFromSipId(peerSipId: String?){
        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            //サーバから相手情報を取得してローカルに保存
            val httpConnect = HttpConnect()
            val sqlResult = httpConnect.http2data(_comId, _clientId, _syncPassword, MdlEmpMaster.srvGetEmpMasterSipId, arrayOf(_comId, peerSipId))
            if (httpConnect.checkSqlResult(sqlResult) == HttpConnect.SrvSqlReturn.OK) {
                SQLiteManager().allDeleteInsert(Ras_db(this), sqlResult, MdlEmpMaster.deleteEmpMaster, MdlEmpMaster.insertEmpMaster)
            }
            //メインスレッドで相手情報を表示
            handler.post { setPeerEmpInfoIncoming(peerSipId) }
        }).start()
    }

    //SIP発信時の相手情報セットメソッド
    private fun setPeerEmpInfoDialing(peerSipId: String?) {
        //検索用テーブル管理インスタンスセット
        val rasdb = Ras_db(this)
        var peerComid: String
        var peerEmpName: String?
        var peerSectionName: String?
        var peerComName: String?
        var peerImage: String?
        //検索クエリーセット
        val query = "SELECT     rgId             ,comID            ,empName          ,sectionName      ,comName          ,profileImage     ,sipId          FROM empMaster    WHERE sipId = ?     AND deleted = '0'  ; "
        // Column indexes read below follow the select list: 1 comID, 2 empName, 3 sectionName, 4
        // comName, 5 profileImage; rgId and sipId are selected but not read.
        val params = arrayOf(peerSipId)
        var cursor: Cursor? = null
        try {
            cursor = rasdb.getReadableDatabase().rawQuery(query, params)
            val peerComNameView = findViewById<TextView>(R.id.txv_comname_dialing)
            val peerEmpNameView = findViewById<TextView>(R.id.txv_empname_dialing)
            //該当データがない場合は空白セット
            if (cursor!!.getCount() < 1 || peerSipId == "") {
                // The empty-id check happens after the query runs; with no row or an empty id, the
                // dialing labels are just cleared and the call goes on, unlike the incoming
                // screen.
                peerComNameView.setText("")
                peerEmpNameView.setText("")
            } else {
                //各カラムから該当データセット
                cursor!!.moveToFirst()
                peerComName = cursor!!.getString(4)
                peerSectionName = cursor!!.getString(3)
                peerEmpName = cursor!!.getString(2)
                peerComid = cursor!!.getString(1)
                peerImage = cursor!!.getString(5)
                cursor!!.close()
                // For comName "Co A" and sectionName "East" the label reads "Co A  East", with two
                // spaces; a null part prints as "null".
                peerComNameView.setText("$peerComName  $peerSectionName")
                peerEmpNameView.setText(peerEmpName)

                val peerImageView = findViewById<ImageView>(R.id.img_profile_dialing)
                // Joins ProfileImagePath, the company id trimmed of spaces and control characters,
                // and the file name: comID " 12 " and profileImage "a.png" give ProfileImagePath +
                // "/12/a.png". A null or empty file name shows the bundled default image instead.
                val peerImageUrl = (HttpConnect.ProfileImagePath + "/" + peerComid.trim { it <= ' ' }
                        + "/" + peerImage)
                if (peerImage != null && peerImage.isNotEmpty()) {
                    try {
                        // If imageTasks throws, the default drawable is shown in its place.
                        ImageManager().imageTasks(peerImageView, peerImageUrl)
                    } catch (e: Exception) {
                        peerImageView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null))
                    }
                } else {
                    peerImageView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null))
                }
            }
        } catch (e: Exception) {
            // Database or view errors are only logged; finally closes the cursor and the database
            // helper on every path.
            Log.e(CTLNAME, "##### DBのエクセプション発生（setPeerEmpInfoDialing） ##### e=$e")
        } finally {
            cursor?.close()
            rasdb.close()
        }
    }

    //SIP着信・通話中の相手情報セットメソッド
    fun setPeerEmpInfoIncoming(peerSipId: String?) {
        //検索用テーブル管理インスタンスセット
        val rasdb = Ras_db(this)
        var peerComId: String
        var peerEmpName: String?
        var peerSectionName: String?
        var peerComName: String?
        var peerImage: String?
        //検索クエリーセット
        val query = "SELECT     rgId             ,comID            ,empName          ,sectionName      ,comName          ,profileImage     ,sipId          FROM empMaster    WHERE sipId = ?     AND deleted = '0'  ; "
        // Same query and column layout as setPeerEmpInfoDialing, but it fills the incoming-screen
        // views. It is also posted onto the main looper from getSrvEmpMasterFromSipId's worker
        // thread.
        val params = arrayOf(peerSipId)
        var cursor: Cursor? = null
        try {
            cursor = rasdb.getReadableDatabase().rawQuery(query, params)
            val peerComNameView = findViewById<TextView>(R.id.txv_comname_incoming)
            val peerEmpNameView = findViewById<TextView>(R.id.txv_empname_incoming)
            //該当データがない場合は通話終了
            if (cursor!!.getCount() < 1 || peerSipId == "") {
                // Unlike the dialing screen, a peer missing from empMaster or an empty id ends the
                // call here, on the Incoming screen or either talking screen.
                endPhoneCall()
            } else {
                cursor!!.moveToFirst()
                peerComName = cursor!!.getString(4)
                peerSectionName = cursor!!.getString(3)
                peerEmpName = cursor!!.getString(2)
                peerComId = cursor!!.getString(1)
                peerImage = cursor!!.getString(5)
                cursor!!.close()
                peerComNameView.setText("$peerComName  $peerSectionName")
                peerEmpNameView.setText(peerEmpName)

                val peerImageView = findViewById<ImageView>(R.id.img_profile_incoming)
                val peerImageUrl = (HttpConnect.ProfileImagePath + "/" + peerComId.trim { it <= ' ' }
                        + "/" + peerImage)
                if (peerImage != null && peerImage.isNotEmpty()) {
                    try {
                        ImageManager().imageTasks(peerImageView, peerImageUrl)
                    } catch (e: Exception) {
                        peerImageView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null))
                    }
                } else {
                    peerImageView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null))
                }
            }
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生（setPeerEmpInfoIncoming） ##### e=$e")
        } finally {
            cursor?.close()
            rasdb.close()
        }
    }

    //ボタンのクリックイベントメソッド
    public override fun onClick(v: View) {
        when (v.getId()) {
            R.id.btn_callend//左下の終話ボタン
            -> endCallDialing()
            R.id.btn_end_call_incoming//通話中の終話ボタン（発信、着信）
            -> endCallTalking()
            R.id.btn_reject_call_incoming//着信時の拒否ボタン
            -> endCallIncoming()
            R.id.btn_response_call_incoming//着信時の承諾ボタン
            -> {
                // Answering writes the talking-start log and sets the shared status before
                // responseCall runs. If responseCall throws, the trace is printed and the screen
                // finishes with both already set. Otherwise the screen switches to IncomingTalking
                // and shows the ongoing-call notification.
                SipLogManager.insertLogTo(this, "TalkingStart")
                SipPhoneCallManager.callStatus = SipPhoneCallManager.SipStatus.Talking
                try {
                    SipPhoneCallManager.responseCall(this)
                    sipScreenType = ScreenTypeValueIncomingTalking
                    setShowScreen()
                    NoticeManager.showNotificationCall(this, ScreenTypeValueIncomingTalking)
                } catch (e: Exception) {
                    e.printStackTrace()
                    finish()
                }
            }
        }
    }


    /**
     * Hands the hang-up to SipPhoneCallManager and catches any exception, so a failing hang-up
     * does not propagate to the button, dialog or receiver that called it.
     */
    private fun endPhoneCall() {
        //通話終了処理
        try {
            SipPhoneCallManager.endPhoneCall(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //発信画面の終話ボタンクリックメソッド
    private fun endCallDialing() {
        //発信履歴のキャンセル登録
        SipLogManager.insertLogFrom(this, "Cancel")
        //着信履歴の相手側不在着信登録
        SipLogManager.insertLogToPeer(this, "Missed")
        //着信通知のキャンセル
        val push = PushManager()
        // Cancelling an outgoing call runs in this order: log Cancel for this side, log Missed for
        // the peer, cancel the peer's incoming notice, push a missed notice, then hang up.
        push.pushCancelNotification(this)
        //相手側不在着信通知
        push.pushMissedNotification(this)
        //電話終話
        endPhoneCall()
    }

    //着信画面の拒否ボタンクリックメソッド
    private fun endCallIncoming() {
        //着信履歴の拒否登録
        SipLogManager.insertLogTo(this, "Reject")
        //電話終話
        endPhoneCall()
    }


    //発信・着信画面の終話ボタンクリックメソッド（通話中）
    private fun endCallTalking() {
        // Only the two talking types write a TalkingStop entry, on the outgoing or incoming log
        // side; any other type, including null from the back-key path, hangs up without a log
        // entry.
        if(sipScreenType == ScreenTypeValueDialingTalking) {
            SipLogManager.insertLogFrom(this, "TalkingStop")
        } else if(sipScreenType == ScreenTypeValueIncomingTalking) {
            SipLogManager.insertLogTo(this, "TalkingStop")
        }
        //電話終話
        endPhoneCall()
    }

    companion object {
        /**
         * Static, so the one lookup result is shared across every instance of this screen.
         */
        private var powerLockReleaseIntMethod: Method? = null
        //コンテンツ画面種別定義（サービス・受け渡しデータ）
        const val ScreenTypeKey: String = "SipScreenType"
        /**
         * Values carried in the ScreenTypeKey intent extra and held in sipScreenType; Dialing and
         * Incoming change to their Talking counterparts in this class when the call connects or is
         * answered.
         */
        const val ScreenTypeValueDialing = "Dialing"
        const val ScreenTypeValueDialingTalking = "DialingTalking"
        const val ScreenTypeValueIncoming = "Incoming"
        const val ScreenTypeValueIncomingTalking = "IncomingTalking"
    }
}
