/*
 * Sends call-related push messages to the peer user, with one method each for an incoming,
 * cancelled and missed call. Each method starts a new thread that reads ids and the name from the
 * "loginInfo" preferences and builds the message text. It then passes the message and one of the
 * PUSH_TYPE constants to HttpConnect.http2Push. Calls return at once; the push result is only
 * logged, and exceptions are caught and logged inside the thread.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.Context
import android.util.Log

import jp.bravavo.rgroup.android.googleplay.R

class PushManager {

    // PUSH メッセージ種類
    companion object {
        /**
         * Type strings passed as the third argument of http2Push to label the kind of push.
         */
        const val PUSH_TYPE_CHAT: String = "chat" // チャットのメッセージである
        const val PUSH_TYPE_MAIL: String = "mail" // メール更新のメッセージである
        const val PUSH_TYPE_NOTIFY_TO_ALL: String = "notifytoall" // 全員対象通知である
        const val PUSH_TYPE_SIP_CANCEL: String = "sipcancel" // 着信CANCELのメッセージである
        const val PUSH_TYPE_SIP_CALL_START: String = "sipcallstart" // 着信のメッセージである
        const val PUSH_TYPE_SIP_MISSED: String = "sipmissed" // 着信不在のメッセージである
    }

    private val CTLNAME = "PushManager"

    /**
     * 着信プッシュ通知のメッセージ送信用
     * Params: con
     * Return: なし
     * */
    fun pushDialNotification(con: Context) {

        // Runs off the calling thread, so the network call does not block the caller. Missing
        // preference keys fall back to empty strings.
        val runnable = Runnable {
            try {
                val myRgId = con.getSharedPreferences(PreferencesManager.LOCALFILE, Context.MODE_PRIVATE)
                        .getString("rgId", "")
                val peerRgId = con.getSharedPreferences(PreferencesManager.LOCALFILE, Context.MODE_PRIVATE)
                        .getString("peerRgId", "")

                val name = con.getSharedPreferences(PreferencesManager.LOCALFILE, Context.MODE_PRIVATE)
                        .getString("empName", "")

                val http2 = HttpConnect()
                val string = con.getString(R.string.s5270)//着信時のpush
                // Replaces the {0} placeholder in the resource string with the name, which is an
                // empty string when the key is absent.
                val message = string.replace("{0}", name!!)
                val pushResult = http2.http2Push(peerRgId, message, PUSH_TYPE_SIP_CALL_START, myRgId)
                Logger.i(CTLNAME, "pushDialNotification result=$pushResult")
            } catch (e: Exception) {
                Log.e(CTLNAME, "pushCancelNotification e=$e")
            }
        }

        val pushThread = Thread(runnable)
        pushThread.start()
    }

    /**
     * 着信CANCEL_プッシュ通知のメッセージ送信用
     * Params: con
     * Return: なし
     * */
    fun pushCancelNotification(con: Context) {

        val runnable = Runnable {
            try {
                val peerRgId = con.getSharedPreferences(PreferencesManager.LOCALFILE, Context.MODE_PRIVATE)
                        .getString("peerRgId", "")

                val http2 = HttpConnect()
                // The cancel push carries an empty message and an empty sender id; only the peer
                // id and the type are set.
                val pushResult = http2.http2Push(peerRgId, "", PUSH_TYPE_SIP_CANCEL, "")
                Logger.i(CTLNAME, "pushCancelNotification Result=$pushResult")
            } catch (e: Exception) {
                Log.e(CTLNAME, "pushCancelNotification e=$e")
            }
        }

        val pushThread = Thread(runnable)
        pushThread.start()
    }

    /**
     * 着信不在通知
     * Params: con
     * Return: なし
     * */
    fun pushMissedNotification(con: Context) {

        val runnable = Runnable {
            try {
                val peerRgId = con.getSharedPreferences(PreferencesManager.LOCALFILE, Context.MODE_PRIVATE)
                        .getString("peerRgId", "")
                val myRgId = con.getSharedPreferences(PreferencesManager.LOCALFILE, Context.MODE_PRIVATE)
                        .getString("rgId", "")

                val name = con.getSharedPreferences(PreferencesManager.LOCALFILE, Context.MODE_PRIVATE)
                        .getString("empName", "")
                val http2 = HttpConnect()
                val string = con.getString(R.string.s5145)
                //着信不在時のpush
                val message = "$name : $string"
                // The message is the name, then " : ", then the resource string; for example, name
                // "A" gives "A : " followed by that text.
                val pushResult = http2.http2Push(peerRgId, message, PUSH_TYPE_SIP_MISSED, myRgId)
                Logger.i(CTLNAME, "pushMissedNotification Result=$pushResult")
            } catch (e: Exception) {
                Log.e(CTLNAME, "pushCancelNotification e=$e")
            }
        }

        val pushThread = Thread(runnable)
        pushThread.start()
    }
}
