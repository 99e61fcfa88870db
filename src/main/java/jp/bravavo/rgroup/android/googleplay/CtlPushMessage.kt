/*
 * Shows a received push notification: it reads the sender id, message and number from the
 * launching intent, looks up the sender in the local employee table and fills the labels. It also
 * shows over the lock screen, turns the screen on and holds a partial wake lock for at most ten
 * seconds. The wake lock is released in onDestroy if it is still held. Close, back and leaving the
 * screen all just finish. The show button clears the matching notification, opens the screen for
 * that message type and then finishes. getEmpDetails leaves its DB helper in empDb, and
 * setVariables closes it after reading the cursor.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import jp.bravavo.rgroup.android.googleplay.share.NoticeManager
import jp.bravavo.rgroup.android.googleplay.share.Ras_db

class CtlPushMessage : Activity(),View.OnClickListener{

    companion object {
        // ユーザ通知（プッシュ通知タップ時,CtlPushMessageを起動） に渡すキー
        const val PushMessageTypeKey:String = "PushMessageType"
        /**
         * Possible values for PushMessageTypeKey. onClick compares against these to choose the
         * notification id to cancel and the screen to open.
         */
        const val PushMessageTypeValueChat:String = "Chat"
        const val PushMessageTypeValueMail:String = "Mail"
        const val PushMessageTypeValueNotifyToAll:String = "NotifyToAll"
        const val PushMessageKey:String = "PushMessage"
        const val PushFromRgIdKey:String = "PushFromRgId"
        const val PushNumberKey:String = "PushNumber"
    }

    /**
     * Set in onCreate before setVariables and the wake lock, so the log calls and the wake lock
     * tag see a non-null name.
     */
    private var CTLNAME:String? = null
    private var pushMessageType:String? = null
    // ロックスクリーンで表示するときに使用する WakeLock
    private var wakelock:PowerManager.WakeLock? = null
    // 社員データ取得に使用した DB ヘルパー
    private var empDb:Ras_db? = null

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.push_message)
        this.CTLNAME = "CtlPushMessage"
        // findViews and setVariables call findViewById, so they must run after setContentView.
        this.findViews()
        this.setVariables()
        // ソフトキーボードを初めから表示させないようにする。
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // API 27 and up use the activity methods. API 26 uses window flags. requestDismissKeyguard
        // exists from API 26, so older versions fall back to FLAG_DISMISS_KEYGUARD.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Android バージョンが OREO MR1 以上
            this.setShowWhenLocked(true)
            this.setTurnScreenOn(true)
            val keyguardManager = this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        }else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android バージョンが OREO 以上
            this.window.addFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            val keyguardManager = this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        }else{
            this.window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON                 or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED                            or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }

        val powerManager = this.getSystemService(Context.POWER_SERVICE) as PowerManager
        // PARTIAL_WAKE_LOCK を使用
        this.wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.CTLNAME)
        // The timeout lets the lock go by itself after 10000 ms if onDestroy has not run by then.
        this.wakelock!!.acquire(10000) // 10秒間限定で保持する
    }

    override fun onDestroy() {
        super.onDestroy()
        try{
            if (this.wakelock != null) {
                // The timeout may already have released the lock, and releasing a lock that is not
                // held throws, so isHeld is checked first.
                if (this.wakelock!!.isHeld) {
                    this.wakelock!!.release()
                }
            }
        }catch(e:Exception){
            Log.e(this.CTLNAME,"onStop e=$e")
        }
    }

    /**
     * Runs when the user leaves via Home or similar. Finishing keeps this screen from staying in
     * the back stack.
     */
    override fun onUserLeaveHint() {
        // ユーザ通知を無視した場合
        this.finish() // プッシュ通知そのものを無視
    }

    // ボタン操作で backへ戻る時の処理
    override fun onKeyDown(keyCode:Int,event:KeyEvent):Boolean {
        // Only BACK is consumed. Every other key returns false as not handled here.
        when(keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                this.finish() // プッシュ通知そのものを無視
                return true
            }
            else -> return false
        }
    }


    // ボタン操作の振り分け処理
    override fun onClick(v:View) {
        when (v.getId()) {
            R.id.btn_push_close -> this.finish() // プッシュ通知そのものを無視
            R.id.btn_push_show -> {
                // A null or unknown type matches no branch, so show only closes the screen.
                if (pushMessageType == PushMessageTypeValueChat) {
                            NoticeManager.cancelNotification(this@CtlPushMessage,NoticeManager.NoticeIdChat)  // チャットの通知のみ消す
                    var it= Intent(this@CtlPushMessage,CtlChatWrite::class.java)// CtlChatWriteへ切り替え
                    it.putExtra("ExtraKeyType",CtlMain.RgFunction.PUSH.text)
                    startActivity(it)
                } else if (pushMessageType == PushMessageTypeValueMail) {
                            NoticeManager.cancelNotification(this@CtlPushMessage,NoticeManager.NoticeIdMail) // メールの通知を消す
                    var it= Intent(this@CtlPushMessage,CtlMailDetails::class.java)// CtlMailDetailsへ切り替え
                    it.putExtra("ExtraKeyType",CtlMain.RgFunction.PUSH.text)
                    startActivity(it)
                } else if (pushMessageType == PushMessageTypeValueNotifyToAll) {
                            NoticeManager.cancelNotification(this@CtlPushMessage,NoticeManager.NoticeIdNotifyToAll) // 全社連絡の通知を消す
                    var it= Intent(this@CtlPushMessage,CtlNotifyToAllDetails::class.java)// CtlNotifyToAllDetailsへ切り替え
                    it.putExtra("ExtraKeyType",CtlMain.RgFunction.PUSH.text)
                    startActivity(it)
                }
                // Runs after every branch, including no match, so this screen never stays under
                // the opened one.
                this.finish()
            }
        }
    }

    /**************************************************************
     * 概要：画面のボタンにリスナーをセット
     */
    fun findViews() {
        // ボタンにリスナーをセット
        (findViewById<View>(R.id.btn_push_close) as Button).setOnClickListener(this)
        (findViewById<View>(R.id.btn_push_show) as Button).setOnClickListener(this)
    }

    /**************************************************************
     * 概要：受信したプッシュ通知メッセージの内容を画面ラベルにセット
     */
    private fun setVariables() {
        // プッシュ通知の受信データを画面に表示させる。
        var it:Intent = this.intent
        // プッシュデータを取得する
        this.pushMessageType = it.getStringExtra(PushMessageTypeKey)
        val pushMessage:String? = it.getStringExtra(PushMessageKey)
        val pushFromRgId:String? = it.getStringExtra(PushFromRgIdKey)
        val pushNumber:String? = it.getStringExtra(PushNumberKey)
        // 送信元の id の社員データを取得する
        val cursor:Cursor? = this.getEmpDetails(pushFromRgId!!)
        val empName:String
        val comName:String
        val sectionName:String
        // A null cursor (the query threw) or zero rows (unknown or deleted sender) leaves all
        // three names empty. The company label then shows only the full-width space.
        if (cursor == null || cursor.getCount() <= 0) {
            empName = ""
            comName = ""
            sectionName = ""
        } else {
            // Only the first row is read. The query filters by rgId, so more rows would need
            // duplicate ids.
            cursor.moveToFirst()
            empName = cursor.getString(cursor.getColumnIndex("empName"))
            comName = cursor.getString(cursor.getColumnIndex("comName"))
            sectionName = cursor.getString(cursor.getColumnIndex("sectionName"))
        }
        // The cursor is closed before its helper.
        cursor?.close()
        this.empDb?.close()
        this.empDb = null
        // 画面にセット
        (findViewById<View>(R.id.txv_comname_push) as TextView).setText(comName + "　" + sectionName)
        (findViewById<View>(R.id.txv_empname_push) as TextView).setText(empName)
        (findViewById<View>(R.id.txv_push_message) as TextView).setText(pushMessage)
        (findViewById<View>(R.id.txv_push_unread) as TextView).setText(pushNumber)
    }

    /**
     * Returns a cursor over the non-deleted empMaster rows whose rgId matches, or null if the
     * query throws. On success the helper stays open in empDb for the caller to close.
     */
    private fun getEmpDetails(rgId:String): Cursor? {
        // 指定 id の社員データを取得する
        var cursor:Cursor? = null
        val mySqlDb:Ras_db = Ras_db(this.getApplicationContext())
        this.empDb = mySqlDb
        // テーブルからデータを取り出す。(rgIdからの情報取得)
        try {
            // rgId is bound as a parameter rather than concatenated. Rows with deleted other than
            // '0' are skipped, so a deleted sender yields an empty cursor. Of the selected
            // columns, setVariables reads only empName, comName and sectionName.
            cursor = mySqlDb.readableDatabase.rawQuery(
                "SELECT   " + " rgId                       " +
                    ",comID                     " +
                    ",empName                   " +
                    ",sectionName               " +
                    ",comName                   " +
                    ",profileImage              " +
                    ",studiedAt                 " +
                    ",birth                     " +
                    ",empAddressEasy            " +
                    ",birthPlace                " +
                    ",phoneNoCom                " +
                    ",phoneNoComMobile          " +
                    ",phoneNoHome               " +
                    ",phoneNoHomeMobile         " +
                    ",sipId                     " +
                    ",positionName              " +
                    ",selfIntroduction        " +
                    "FROM " + "empMaster" + " " +
                    "    WHERE " + "rgId" + " = ? " +
                    "     AND " + "deleted" + " = '0'  ; ", arrayOf(rgId)
            )
        } catch (e:Exception) {
            Log.e(this.CTLNAME, "##### DBのエクセプション発生（SQLiteから社員情報を取得する） ##### e=" + e)
            // On failure the helper is closed here and cursor stays null. empDb still refers to
            // it, and the later close in setVariables runs on it again.
            mySqlDb.close()
        }

        return cursor
    }
}
