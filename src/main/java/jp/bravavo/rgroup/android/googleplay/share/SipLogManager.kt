/*
 * Records call-state events on the server by running a stored procedure through HttpConnect on a
 * new background thread. Each public method reads its identifiers from the private "loginInfo"
 * preferences on the calling thread. The thread then runs the talk-time procedure when the status
 * is TalkingStop and the plain one otherwise. The from-side and the two to-side entry points share
 * this pattern, and the to-side ones route through insertLogToThread. Calls are fire-and-forget:
 * the caller gets no result, and exceptions are only logged.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.Context
import android.util.Log

/**
 * <h1></h1>
 * SIP通話ログ登録クラス<br />
 * ・通話状態をサーバのSPでログとして登録する<br />
 */
object SipLogManager {
    private val CTLNAME = "SipLogManager"

    /**
     * Preferences file that every method here reads IDs and connection values from; a missing key
     * yields an empty string.
     */
    private val LOCALFILE = "loginInfo"

    /**
     * Status strings sent as the second procedure argument; only TalkingStop changes which
     * procedure runs.
     */
    object TalkStatus {
        const val CallStart = "CallStart"
        const val Incoming = "Incoming"
        const val TalkingStart = "TalkingStart"
        const val TalkingStop = "TalkingStop"
        const val Missed = "Missed"
        const val Reject = "Reject"
        const val Cancel = "Cancel"
        const val NoResponse = "NoResponse"
    }

    @JvmStatic
    fun insertLogFrom(context : Context, talkStatus: String) {
        // Values are read before the thread starts, so the thread uses what the preferences held
        // at call time even if they change afterwards.
        val rgId = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("rgId", "")
        val sipId = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("sipId", "")
        val peerSipId = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("peerSipId", "")
        val comId = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("comId", "")
        val clientId = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("clientId", "")
        val syncPassword = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("syncPassword", "")

        // Each call starts its own thread, so events logged close together may reach the server in
        // any order.
        Thread(Runnable {
            try {
                // Order is own sipId, status, rgId, then peerSipId; keep it in step with the @1 to
                // @4 placeholders in the statements below.
                val params = arrayOf(sipId, talkStatus, rgId, peerSipId)
                val http = HttpConnect()
                var ret: HttpConnect.SrvSqlReturn
                if (talkStatus == TalkStatus.TalkingStop) {
                    ret = http.checkSqlResult(
                        http.http2data(
                            comId,
                            clientId,
                            syncPassword,
                            "EXECUTE [dbo].[insert_sipLog_talkTime_from] @1, @2, @3, @4 ",
                            params
                        ))
                } else {
                    ret = http.checkSqlResult(
                        http.http2data(
                            comId,
                            clientId,
                            syncPassword,
                            "EXECUTE [dbo].[insert_sipLog_from] @1, @2, @3, @4 ",
                            params
                        ))
                }
                // A non-OK result is dropped without a log entry; only exceptions reach the log
                // below.
                if(ret != HttpConnect.SrvSqlReturn.OK){
                    return@Runnable
                }

            } catch (ex: Exception) {
                Log.e(CTLNAME, "##### DBのエクセプション発生（insertLogFrom） ##### e=${ex}")
            } finally {}
        }).start()
    }

    fun insertLogTo(context : Context, talkStatus: String) {
        insertLogToThread(
            context,
            talkStatus,
            context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("rgId", ""),
            context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("sipId", ""),
            context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("peerSipIdIncoming", ""))
    }


    /**
     * Writes the same kind of to-side row from the other party's side: the peer's rgId and sipId
     * become the to values and the own sipId the from value.
     */
    @JvmStatic
    fun insertLogToPeer(context : Context, talkStatus: String){
        val peerRgId = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("peerRgId", "")
        val peerSipId = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("peerSipId", "")
        val sipId = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("sipId", "")

        insertLogToThread(
            context,
            talkStatus = talkStatus,
            rgIdToValue =  peerRgId,
            sipIdToValue = peerSipId,
            sipIdFromValue = sipId)
    }

    /**
     * Shared body of both to-side methods: the caller supplies whom the row is for, and only the
     * connection values are read here.
     */
    private fun insertLogToThread(context: Context, talkStatus: String, rgIdToValue: String?, sipIdToValue: String?, sipIdFromValue: String?)
    {
        val comId = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("comId", "")
        val clientId = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("clientId", "")
        val syncPassword = context.getSharedPreferences(LOCALFILE, Context.MODE_PRIVATE).getString("syncPassword", "")

        Thread(Runnable {
            try {
                // Order is to sipId, status, from sipId, then to rgId, which differs from
                // insertLogFrom; keep it in step with the placeholders of both statements.
                val params = arrayOf(sipIdToValue, talkStatus, sipIdFromValue, rgIdToValue)
                val http = HttpConnect()
                var ret: HttpConnect.SrvSqlReturn
                if (talkStatus == TalkStatus.TalkingStop) {
                    ret = http.checkSqlResult(
                        http.http2data(
                            comId,
                            clientId,
                            syncPassword,
                            "EXECUTE [dbo].[insert_sipLog_talkTime_to] @1, @2, @3, @4 ",
                            params
                        ))
                } else {
                    ret = http.checkSqlResult(
                        http.http2data(
                            comId,
                            clientId,
                            syncPassword,
                            "EXECUTE [dbo].[insert_sipLog_to] @1, @2, @3, @4 ",
                            params
                        ))
                }
                if(ret != HttpConnect.SrvSqlReturn.OK){
                    return@Runnable
                }

            } catch (ex: Exception) {
                Log.e(CTLNAME, "##### DBのエクセプション発生（insertLogTo） ##### e=${ex}")
            } finally {}
        }).start()
    }
}
