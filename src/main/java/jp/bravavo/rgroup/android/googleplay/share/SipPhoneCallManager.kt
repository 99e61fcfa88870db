/*
 * Manages one SIP voice-call session for the app as a process-wide singleton: it keeps the SIP
 * account in private shared preferences, fetches or deletes that account through server SQL
 * requests, registers a local profile with the platform SipManager, and places, answers and ends
 * audio calls. Outgoing calls go from startCall through reOpenSip and initiateCall. The listener
 * built there moves callStatus through CallStart, RingingBack and Talking, and routes every ending
 * back to endPhoneCall, which resets the status to Idle. The manager, profile, active call, status
 * and retry counter are shared fields, touched both by callers and by SIP listener callbacks.
 * openSip or reOpenSip must run before a call so that the manager and profile exist, while
 * ringback and ringing use a separate tone thread, a MediaPlayer and the vibrator.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.net.sip.SipAudioCall
import android.net.sip.SipException
import android.net.sip.SipManager
import android.net.sip.SipProfile
import android.net.sip.SipRegistrationListener
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log

import java.text.ParseException

import jp.bravavo.rgroup.android.googleplay.CtlSipPhoneCallDialing
import jp.bravavo.rgroup.android.googleplay.SipIncomingCallReceiver

/**
 * Sip通話管理クラス
 *
 */
@SuppressLint("LongLogTag")
object SipPhoneCallManager {

    private const val CTLNAME = "SipPhoneCallManager"
    /**
     * Placeholder SIP id that getSipIdFromPreferences treats the same as an empty id, reporting
     * "-1" for it.
     */
    const val Dummy = "dummy"
    /**
     * Name of the private shared-preferences file that holds server credentials, the peer SIP id
     * and this device's SIP account.
     */
    private const val LOCALFILE = "loginInfo"

    /**
     * String states held in callStatus. startCall proceeds only from Idle, and the -7 retry path
     * redials only while the state is still CallStart.
     */
    object SipStatus {
        const val Idle = "idle"
        const val CallStart = "callStart"
        const val RingingBack = "ringingBack"
        const val Incoming = "incoming"
        const val Talking = "talking"
    }

    var manager: SipManager? = null
    /**
     * Current audio call. initiateCall replaces it on every attempt, including each retry, and
     * responseCall answers it directly.
     */
    var call: SipAudioCall? = null
    /**
     * Local SIP profile built from the stored id, domain and password. Its URI is the key for
     * open, close, the registration checks and outgoing calls.
     */
    private var me: SipProfile? = null
    /**
     * Read and written by callers and by listener callbacks, so its value can change while a retry
     * is waiting.
     */
    var callStatus : String? = SipStatus.Idle
    /**
     * Number of redials made after error code -7 during the current outgoing attempt. openSip and
     * startCall reset it, and it is capped at 6.
     */
    private var callCount = 0
    private var mediaPlyerRingtone: MediaPlayer? = null
    private var mRingbackTonePlayer: RingbackTonePlayer? = null

    /**
     * Returns true only when both the SIP API and VoIP are supported. Any exception thrown by
     * either check yields false.
     */
    fun isSipSupported(context: Context): Boolean {
        var ret = false
        try {
            val isApiSupported = SipManager.isApiSupported(context)
            val isVoipSupported = SipManager.isVoipSupported(context)
            ret = (isApiSupported && isVoipSupported)
        } catch (e: Exception) {

        }
        return ret
    }

    /**
     * Returns the stored SIP id, or the sentinel "-1" when the id is missing, empty or Dummy.
     * checkSipInfo relies on "-1" to decide whether to fetch a new account.
     */
    fun getSipIdFromPreferences(context: Context): String {
        val sipId = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("sipId", "")
        if (sipId == Dummy || sipId == "" ) {
            return "-1"
        } else {
            return sipId!!
        }
    }

    fun setSipInfoData(context: Context, sipId: String?, sipPassword: String?, sipDomain: String?) {
        // Each value is committed on its own. A null value removes its key, so later reads fall
        // back to the empty default.
        context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).edit().putString("sipId", sipId).commit()
        context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).edit().putString("sipPassword", sipPassword).commit()
        context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).edit().putString("sipDomain", sipDomain).commit()
    }

    /**
     * Does nothing unless SIP is supported. With call permission, it fetches an account if none is
     * stored and then re-registers. Without permission, it deletes the server-side account. Both
     * branches make network calls on a new thread.
     */
    fun checkSipInfo(_context: Context) {
        val localSipId = getSipIdFromPreferences(_context)
        if (isSipSupported(_context)) {
            if (PermissionManager.checkCallPermission(_context)) {
                Thread(Runnable {
                    if (localSipId == "-1") {
                        // 登録されていない場合は新しく取得する
                        getNewSipInfo(_context)
                    }
                    reOpenSip(_context)
                }).start()
            } else {
                Thread(Runnable {
                    deleteSipInfo(_context)
                }).start()
            }
        }
    }

    /**
     * Sipの情報の取得とDBへの登録
     */
    fun getNewSipInfo(context: Context) {
        val rgId = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("rgId", "")
        val comId = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("comId", "")
        val id = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("clientId", "")
        val pw = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("syncPassword", "")

        val csvMng = CsvManager()
        // Batches two statements into one request: the stored procedure first, then a select of
        // sipId, sipPassword and sipDomain for this rgId. The column order of that select matches
        // the indexes 0 to 2 read below.
        var csv = csvMng.createCsvCustom("EXECUTE [dbo].[update_sipMaster] @1 ", rgId)
        csv += "\n" + csvMng.createCsv("SELECT sipId       ,sipPassword       ,sipDomain  FROM [dbo].[Sip_GetSipMaster](@1, @2) ",
                rgId!!,
                "") + "\n"
        val httpConnect = HttpConnect()
        val retCsv = httpConnect.http2datas(comId, id, pw, csv)

        // On any non-OK result the stored account is left as it was.
        if (httpConnect.checkSqlResult(retCsv) != HttpConnect.SrvSqlReturn.OK) {
            return
        }
        val result = httpConnect.httpResultSplit(retCsv!!)
        // Only the first row is used. An empty result also leaves the stored values unchanged.
        if (result.isNotEmpty()) {
            setSipInfoData(context, result[0]!![0], result[0]!![1], result[0]!![2])
        }
    }

    /**
     * Sipの情報の削除
     */
    fun deleteSipInfo(context: Context) {
        val rgId = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("rgId", "")
        val comId = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("comId", "")
        val id = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("clientId", "")
        val pw = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("syncPassword", "")
        try {
            val httpConnect = HttpConnect()
            val ret = httpConnect.http2data(comId, id, pw, "EXECUTE [dbo].[delete_sipMaster] @1", arrayOf(rgId))
            if (httpConnect.checkSqlResult(ret) != HttpConnect.SrvSqlReturn.OK) {
                return
            }
            // Clearing the id makes getSipIdFromPreferences return "-1", so the next checkSipInfo
            // with permission fetches a fresh account. If the server call fails or throws, the
            // local values are kept.
            setSipInfoData(context, "", "", "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Resets the call state and retry count, then creates the manager if needed and opens the
     * profile.
     */
    fun openSip(context: Context) {
        callCount = 0
        callStatus = SipStatus.Idle
        initializeSipManager(context)
    }

    private fun initializeSipManager(context: Context) {
        // The manager is created once and reused, while the profile is rebuilt on every call.
        if (manager == null) {
            manager = SipManager.newInstance(context)
        }
        initializeLocalProfile(context)
    }

    private fun initializeLocalProfile(context: Context) {
        if (manager == null) {
            return
        }
        // The previous profile is closed first so that its URI is not left open alongside the new
        // one.
        if (me != null) {
            closeLocalProfile()
        }
        val username = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("sipId", "")
        val password = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("sipPassword", "")
        val domain = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("sipDomain", "")
        // All three values are required. If any is empty, no profile is built or opened and
        // registration is skipped.
        if (username!!.length == 0 || domain!!.length == 0 || password!!.length == 0) {
            return
        }
        try {
            val builder = SipProfile.Builder(username, domain)
            builder.setPassword(password)
            me = builder.build()

            val intent = Intent(context, SipIncomingCallReceiver::class.java)
            // SipManager sends incoming calls to SipIncomingCallReceiver through the pending
            // intent passed to open, using this action.
            intent.action = "android.SipDemo.INCOMING_CALL"
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0)

            manager!!.open(me, pendingIntent, null)
            // This listener must be added AFTER manager.open is called,
            // Otherwise the methods aren't guaranteed to fire.
            Logger.i(CTLNAME, "manager.open() username=$username")
            // The registration callbacks only log; none of them changes callStatus or retries.
            manager!!.setRegistrationListener(me!!.uriString, object : SipRegistrationListener {
                override fun onRegistering(localProfileUri: String) {
                }

                override fun onRegistrationDone(localProfileUri: String, expiryTime: Long) {
                    Log.i(CTLNAME, "Ready")
                }

                override fun onRegistrationFailed(localProfileUri: String, errorCode: Int, errorMessage: String) {
                    Log.e(CTLNAME, "onRegistrationFailed  errorCode:" + errorCode + "  errorMessage:" + errorMessage)
                }
            })
        } catch (e: ParseException) {
            Log.e(CTLNAME, "###initializeLocalProfile()### Connection Error. " + e.message)
        } catch (e: SipException) {
            Log.e(CTLNAME, "###initializeLocalProfile()### Connection Error. " + e.message)
        }
    }

    private fun closeLocalProfile() {
        if (manager == null || me == null) {
            return
        }
        try {
            manager!!.close(me!!.uriString)
        } catch (e: Exception) {
            Log.e(CTLNAME, "Failed to close local profile.", e)
        }
    }

    fun startCall(context: Context) {
        // Refuses a new outgoing call while any call is in progress. A null status counts as idle.
        if(callStatus != null && callStatus != SipStatus.Idle) {
            Logger.i(CTLNAME, "startCall() callStatus=" + callStatus)
            return
        }
        reOpenSip(context)
        // The status must be CallStart before initiateCall runs, because the listener's -7 retry
        // path redials only in that state.
        callStatus = SipStatus.CallStart
        callCount = 0
        // On failure, initiateCall has already run endPhoneCall, so no dialing notification or
        // screen is shown.
        if (!initiateCall(context)) {
            return
        }

        // Dialing画面表示
        NoticeManager.showNotificationCall(context, "Dialing")
        val intent = Intent(context, CtlSipPhoneCallDialing::class.java)
        intent.putExtra("SipScreenType", "Dialing")
        context.startActivity(intent)
    }

    /**
     * A failure in endCall is logged, and the call is still closed.
     */
    private fun stopCall() {
        if (call != null) {
            try {
                call!!.endCall()
            } catch (e: SipException) {
                Log.e(CTLNAME, "Error ending call.", e)
            }

            call!!.close()
        }
    }

    /**
     * 発信
     */
    internal fun initiateCall(con : Context): Boolean {
        // Builds a listener that maps call events to status changes, logs and cleanup, then dials
        // peerSipId@sipDomain with a 30 second timeout. The method returns false only when setting
        // up the call throws, and it cleans up before returning.
        var isCall = true
        try {
            val listener: SipAudioCall.Listener = object : SipAudioCall.Listener() {
                override fun onCallBusy(call: SipAudioCall) {
                    super.onCallBusy(call)
                    Logger.i(CTLNAME, "onCallBusy")
                    // A busy peer is logged as NoResponse, and the call ends at once without
                    // retrying.
                    SipLogManager.insertLogFrom(con, "NoResponse")
                    endPhoneCall(con)
                }

                override fun onCallHeld(call: SipAudioCall) {
                    super.onCallHeld(call)
                    Logger.i(CTLNAME, "onCallHeld")
                }

                override fun onRinging(call: SipAudioCall, caller: SipProfile) {
                    super.onRinging(call, caller)
                    Logger.i(CTLNAME, "onRinging")
                }

                override fun onRingingBack(call: SipAudioCall) {
                    super.onRingingBack(call)
                    Logger.i(CTLNAME, "onRingingBack")
                    // Recorded for callers reading callStatus. This state blocks startCall, and
                    // after it the -7 retry path no longer redials.
                    callStatus = SipStatus.RingingBack
                }

                override fun onCalling(call: SipAudioCall) {
                    super.onCalling(call)
                    Logger.i(CTLNAME, "onCalling")
                    // The ringback tone starts when dialing begins. It stops either when the call
                    // is established or in endPhoneCall.
                    startRingbackPlayer()
                }

                override fun onChanged(call: SipAudioCall) {
                    super.onChanged(call)
                    Logger.i(CTLNAME, "onChanged")
                }

                override fun onReadyToCall(call: SipAudioCall) {
                    super.onReadyToCall(call)
                    Logger.i(CTLNAME, "onReadyToCall")
                }

                override fun onCallEstablished(call: SipAudioCall) {
                    super.onCallEstablished(call)
                    Logger.i(CTLNAME, "onCallEstablished")
                    try {
                        callStatus = SipStatus.Talking
                        stopRingbackPlayer()
                        SipLogManager.insertLogFrom(con, "TalkingStart")
                        // Audio starts only after the status is Talking and the ringback tone has
                        // stopped. Any exception in this block ends the call.
                        call.startAudio()
                        val intent = Intent("jp.bravavo.rgroup.android.googleplay.PHONECALL")
                        intent.putExtra("resOpeString", "20201")
                        con.sendBroadcast(intent)
                    } catch (e: Exception) {
                        Log.e(CTLNAME, "Error onCallEstablished", e)
                        endPhoneCall(con)
                    }
                }

                override fun onCallEnded(call: SipAudioCall) {
                    super.onCallEnded(call)
                    Logger.i(CTLNAME, "onCallEnded")
                    SipLogManager.insertLogFrom(con, "TalkingStop")
                    endPhoneCall(con)
                }

                override fun onError(call: SipAudioCall, errorCode: Int, errorMessage: String) {
                    super.onError(call, errorCode, errorMessage)
                    Log.e(CTLNAME, "onError　　errorCode:$errorCode message:$errorMessage")
                    try {
                        val manager = PushManager()
                        var isRetry = false
                        // Code -2 logs a missed call on both sides and pushes a missed
                        // notification, whatever the push setting. Code -7 may redial. Every other
                        // code ends the call.
                        when (errorCode) {
                            -2 -> {
                                // 転送先が不在の場合はプッシュ可否に関わらず
                                // ミスドとする
                                SipLogManager.insertLogFrom(con, "NoResponse")
                                SipLogManager.insertLogToPeer(con, "Missed")
                                manager.pushMissedNotification(con)
                            }
                            -7 -> {
                                // Retry trace: on the first -7, callCount is 0, so a dial push is
                                // sent, then redials follow for callCount 0 to 5. That makes six
                                // redials, each after 5 seconds. A seventh -7 finds callCount at
                                // 6, leaves isRetry false and ends the call.
                                if (callStatus == SipStatus.CallStart) {
                                    if (callCount == 0) {
                                        manager.pushDialNotification(con)
                                    }
                                    if (callCount < 6) {
                                        callCount++
                                        waitSecond(5)
                                        // The status is checked again after the wait, because
                                        // endPhoneCall may have set it to Idle in the meantime. In
                                        // that case there is no redial, but isRetry stays true, so
                                        // this path does not call endPhoneCall.
                                        if (callStatus == SipStatus.CallStart) {
                                            // Each redial creates a new listener and replaces
                                            // call. It runs inside this callback after blocking it
                                            // for five seconds.
                                            initiateCall(con)
                                        }
                                        isRetry = true
                                    }
                                }
                            }
                        }
                        // Any other code, and -7 outside CallStart or past the retry limit, ends
                        // the call here.
                        if (!isRetry) {
                            endPhoneCall(con)
                        }
                    } catch (e: Exception) {
                        Log.e(CTLNAME, "Error onError", e)
                        endPhoneCall(con)
                    }
                }
            }
            // 電話をかける
            val sipId =
                    con.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("peerSipId", "")
            val sipDomain =
                    con.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("sipDomain", "")
            // Peer id and domain joined with "@". If either preference is missing, that side of
            // the URI is empty.
            val peerUri = "$sipId@$sipDomain"
            Logger.i(CTLNAME, "initiateCall() peerUri=$peerUri")
            // Requires openSip or reOpenSip to have set manager and me. If either is null, the !!
            // throws and the catch below cleans up.
            call = manager!!.makeAudioCall(me!!.uriString, peerUri, listener, 30)
            SipLogManager.insertLogFrom(con, "CallStart")
        } catch (e: Exception) {
            Log.e(CTLNAME, "Error when trying to close manager.", e)
            isCall = false
            // On failure the status returns to Idle and the local profile and any call are closed.
            // A later reOpenSip then finds the profile not opened and rebuilds it.
            endPhoneCall(con)
            if (me != null) {
                try {
                    manager!!.close(me!!.uriString)
                } catch (ee: Exception) {
                    Log.e(CTLNAME, "Error when trying to close manager.", ee)
                    ee.printStackTrace()
                }
            }
            if (call != null) {
                call!!.close()
            }
        }
        return isCall
    }

    /**
     * Blocks the current thread for up to the given number of seconds, one second at a time. An
     * interrupt ends the wait early, and zero or a negative value does not wait at all.
     */
    internal fun waitSecond(second: Int) {
        var count = 0
        while (count < second) {
            try {
                Thread.sleep(1000)
                count++
            } catch (e: InterruptedException) {
                e.printStackTrace()
                break
            }
        }
    }

    /**
     * 応答処理
     */
    fun responseCall(context: Context) {
        // Stops the ringtone and vibration before answering. answerCall uses a 30 second timeout
        // and assumes call is already set.
        stopRinging(context)
        try {
            call!!.answerCall(30)
            call!!.startAudio()
        } catch (e: SipException) {
            Log.e(CTLNAME, "responseCall", e)
        }
    }

    // 有効かチェック　再有効化
    fun reOpenSip(context: Context) {
        Logger.i(CTLNAME, "reOpenSip start")
        // Starts as true and is cleared when the manager or profile is missing, or when the
        // profile is not opened or not registered. Any of these leads to initializeSipManager,
        // which rebuilds the profile. If a check throws SipException, the flag keeps the value it
        // had reached.
        var isRegister = true
        try {
            if ((manager == null) || (me == null)) {
                Logger.i(CTLNAME, "reOpenSip() manager == null || me == null")
                isRegister = false
            } else {
                if (!manager!!.isOpened(me!!.uriString)) {
                    Logger.i(CTLNAME, "reOpenSip() isOpened == false")
                    isRegister = false
                }
                if (!manager!!.isRegistered(me!!.uriString)) {
                    Logger.i(CTLNAME, "reOpenSip() isRegistered == false")
                    isRegister = false
                }
            }
        } catch (e: SipException) {
            e.printStackTrace()
        }
        if (!isRegister) {
            Logger.i(CTLNAME, "reRegister")
            initializeSipManager(context)
        }
    }

    fun closeSip() {
        Logger.i(CTLNAME, "closeSip")
        if ((manager != null) && (me != null)) {
            try {
                // Unregisters first, pauses 200 ms, and only then closes any call and the local
                // profile.
                manager!!.unregister(me, null)
                Thread.sleep(200)
                Logger.i(CTLNAME, "unregister")
            } catch (e: SipException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        call?.close()
        closeLocalProfile()
    }

    /**
     * 終了処理
     */
    fun endPhoneCall(context: Context) {
        // Idle is set first so that a -7 retry waiting in the initiateCall listener sees the
        // change after its wait and does not redial.
        callStatus = SipStatus.Idle
        NoticeManager.cancelNotification(context, NoticeManager.NoticeIdCall)
        // Notification channels exist only from API 26, so the channel is removed only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val applicationContext = context.applicationContext
            NoticeManager.cancelNotificationChannel(applicationContext, "noticeCallChannel")
        }
        stopRingbackPlayer()
        stopRinging(context)
        // Ends and closes the active call after the tones stop. A null call is skipped.
        stopCall()
        try {
            // Broadcasts so that open call screens close. Failures are only logged.
            val closeIntent = Intent("jp.bravavo.rgroup.android.googleplay.CLOSECALLSCREEN")
            context.sendBroadcast(closeIntent)
        } catch (e: Exception) {
            Log.e(CTLNAME, "Error endPhoneCall", e)
        }
    }

    /**
     * 発信音開始（プルルル...プルルル...）
     */
    internal fun startRingbackPlayer() {
        try {
            if (mRingbackTonePlayer != null) {
                Logger.i(CTLNAME, "mRingbackTonePlayer.mState = " + mRingbackTonePlayer!!.mState)
            }
            // A new tone thread is started unless the current one is playing. A Thread can be
            // started only once, so a stopped player is replaced rather than restarted.
            if ((mRingbackTonePlayer == null) || (mRingbackTonePlayer!!.mState != RingbackTonePlayer.TONE_ON)) {
                mRingbackTonePlayer = RingbackTonePlayer()
                mRingbackTonePlayer!!.start()
            }
        } catch (e: Exception) {
            Log.e(CTLNAME, "Error startRingbackPlayer()", e)
        }
    }

    /**
     * 発信音停止
     */
    internal fun stopRingbackPlayer() {
        try {
            if (mRingbackTonePlayer != null) {
                // Only signals the tone thread. The thread itself releases the ToneGenerator when
                // it finishes.
                mRingbackTonePlayer!!.stopTone()
            }
        } catch (e: Exception) {
            Log.e(CTLNAME, "Error stopRingbackPlayer()", e)
        }
    }

    fun startRinging(con: Context) {
        val context = con.applicationContext
        try {
            var toneOn = false
            var vibrateOn = true
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Silent mode gives neither ringtone nor vibration, vibrate mode gives vibration only,
            // and normal mode gives both. Other values keep vibration on.
            when (audioManager.ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> vibrateOn = false
                AudioManager.RINGER_MODE_NORMAL -> toneOn = true
            }
            if (toneOn) {
                // マナーモードが通常モード
                val defaultRingtoneUri = Settings.System.DEFAULT_RINGTONE_URI
                // 着信音再生準備
                mediaPlyerRingtone = MediaPlayer()
                mediaPlyerRingtone!!.setDataSource(context, defaultRingtoneUri)
                mediaPlyerRingtone!!.isLooping = true
                mediaPlyerRingtone!!.setAudioStreamType(AudioManager.STREAM_RING)
                mediaPlyerRingtone!!.prepare()
                // 再生
                mediaPlyerRingtone!!.start()
            }
            if (vibrateOn) {
                // バイブ有効
                val vibrate = longArrayOf(0, 1000, 1000)
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 the waveform repeats from index 1, looping vibrate and pause.
                    // Older versions get repeat -1, which plays the pattern once.
                    vibrator.vibrate(VibrationEffect.createWaveform(vibrate, 1))
                } else {
                    vibrator.vibrate(vibrate, -1)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopRinging(con: Context) {
        val context = con.applicationContext
        try {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // The vibrator is cancelled even if it was never started. The MediaPlayer is stopped
            // but kept in the field.
            vibrator.cancel()
            if (mediaPlyerRingtone != null) {
                mediaPlyerRingtone!!.stop()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 発信音制御用スレッド
     */
    private class RingbackTonePlayer : Thread() {
        /**
         * State flow: 0 initially, TONE_ON while playing, TONE_STOPPED once stopTone runs, and
         * TONE_OFF after the generator is released. Guarded by lock.
         */
        var mState: Int = 0
        val lock = Object()

        override fun run() {
            var tg: ToneGenerator? = null
            try {
                tg = ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME_HIPRI)
            } catch (e: RuntimeException) {
                Log.w(CTLNAME, "Exception caught while creating ToneGenerator: $e")
            }

            // If stopTone ran before this block, the state is already TONE_STOPPED, so no tone
            // plays and the generator is only released.
            synchronized(lock) {
                if (mState != TONE_STOPPED) {
                    mState = TONE_ON
                    tg!!.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK)
                    try {
                        // Waits until stopTone notifies or the thread is interrupted. The timeout
                        // of Integer.MAX_VALUE ms is about 24.8 days.
                        lock.wait(Integer.MAX_VALUE.toLong())
                    } catch (e: InterruptedException) {
                        Log.w(CTLNAME, "RingbackTonePlayer stopped: $e")
                    }

                    tg!!.stopTone()
                }
                tg!!.release()
                // Ends as TONE_OFF, which startRingbackPlayer treats as not playing, so the next
                // onCalling starts a fresh thread.
                mState = TONE_OFF
            }
        }

        fun stopTone() {
            synchronized(lock) {
                // Notifies only when the tone is on, which means the thread is waiting. Otherwise,
                // setting TONE_STOPPED keeps a run that has not yet reached its block from
                // playing.
                if (mState == TONE_ON) {
                    // Wake up the tone player thread.
                    lock.notify()
                }
                mState = TONE_STOPPED
            }
        }

        companion object {
            private const val TONE_OFF = 0
            const val TONE_ON = 1
            private const val TONE_STOPPED = 2

            /**
             * Volume passed to ToneGenerator, on its scale of 0 to 100.
             */
            private const val TONE_RELATIVE_VOLUME_HIPRI = 100
            private const val TONE_RELATIVE_VOLUME_LOPRI = 60

            private const val TONE_TIMEOUT_BUFFER = 20
        }
    }
}
