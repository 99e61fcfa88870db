/*
 * Holds four server stored-procedure calls for call history, covering the from and to sides of a
 * call and of its talk time, each taking four positional parameters @1 to @4.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * Sipログモデル.
 * サーバのリモートDBに発着信履歴を出力する際に使用する.
 */
interface MdlSipLog : MdlBase {
    companion object {
        // [SIPログ（発着信履歴）]
        const val srvInsertSipLogFrom =
            "EXECUTE [dbo].[insert_sipLog_from] @1, @2, @3, @4 "
        const val srvInsertSipLogTo =
            "EXECUTE [dbo].[insert_sipLog_to] @1, @2, @3, @4 "
        const val srvInsertSipLogTalkTimeFrom =
            "EXECUTE [dbo].[insert_sipLog_talkTime_from] @1, @2, @3, @4 "
        const val srvInsertSipLogTalkTimeTo =
            "EXECUTE [dbo].[insert_sipLog_talkTime_to] @1, @2, @3, @4 "
    }
}
