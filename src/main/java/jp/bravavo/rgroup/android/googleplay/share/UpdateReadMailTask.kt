/*
 * Marks one mail as read on the server and refreshes the local timeline rows for it. run sends a
 * single request that executes update_mail_Read and selects the mail's timeline row through
 * TimeLine_GetLookedMail, using ids and the password from the shared TimeLineManager. On an OK
 * result it passes the returned rows, with a DELETE and an INSERT statement, to allDeleteInsert
 * against _ras_db. Success shows toastOk and posts an UpdateReadMailDone to handler, which calls
 * createTimeLine on that manager. Unlike the other update tasks, this one takes no CtlLoading and
 * has no finally, so nothing is closed here.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.os.Handler
import android.util.Log

/**
 * 既読情報を更新して、更新されたものを換装する
 */
class UpdateReadMailTask(
        internal val timeLineManager : TimeLineManager,
        private val mailId : String,
        private val handler : Handler) : Runnable {
    override fun run() {
        // Local helpers for this run only; none is stored on the task.
        val connect = HttpConnect()
        val manager = SQLiteManager()
        // Failure paths: a non-OK result and an exception both show the error toast and return
        // early.
        try {
            val csvMan = CsvManager()
            // The request is two newline-terminated lines, each a statement followed by its
            // arguments from arrayToCsv. The EXECUTE gets @1 as _rgId and @2 as mailId. The SELECT
            // gets @1 to @3 as _comId, _rgId and mailId. Both argument arrays are built directly
            // with arrayOf, without makeArgumentArray.
            val getUrl = "EXECUTE [dbo].[update_mail_Read] @1, @2 ${csvMan.arrayToCsv(arrayOf(timeLineManager._rgId, mailId))}\n\"SELECT       [pageName]              ,[rgId]                  ,[comId]                 ,[comName]               ,[empName]               ,[profileImage]          ,[generalIdLong]         ,[generalIdStr]          ,[generalName]           ,[dateTimeStart]         ,[dateTimeEnd]           ,[outingTime]            ,[returnTime]            ,[allDay]                ,[dayAfterDay]           ,[generalText]           ,[textTitle]             ,[generalContents]       ,[empNamesRead]          ,[registDate]            ,[updateDate]        FROM [dbo].[TimeLine_GetLookedMail](@1, @2, @3); ${csvMan.arrayToCsv(arrayOf(timeLineManager._comId, timeLineManager._rgId, mailId))}\n"

            // Sent with _comId, _clientId and _syncPassword from the manager.
            val result = connect.http2datas(timeLineManager._comId, timeLineManager._clientId, timeLineManager._syncPassword, getUrl)
            // Only SrvSqlReturn.OK writes locally. The !! below throws on a null result, which
            // lands in the catch block. The DELETE's 21 placeholders follow the SELECT column
            // order. Sixteen columns are compared with =, while returnTime, dayAfterDay,
            // generalText, empNamesRead and updateDate are only checked to be non-NULL on the new
            // value. So a stored row that differs in just those five columns matches and is
            // removed. Since = never matches NULL, a NULL in a compared column deletes nothing.
            if (connect.checkSqlResult(result) == HttpConnect.SrvSqlReturn.OK) {
                // _idを破棄し、新たに登録
                manager.allDeleteInsert(
                        timeLineManager._ras_db, result!!,
                        "DELETE FROM timeLine " +
                                " WHERE pageName = ?         " +
                                "AND   rgId = ?             " +
                                "AND   comID = ?            " +
                                "AND   comName = ?          " +
                                "AND   empName = ?          " +
                                "AND   profileImage = ?     " +
                                "AND   generalIdLong = ?    " +
                                "AND   generalIdStr = ?     " +
                                "AND   generalName = ?      " +
                                "AND   dateTimeStart = ?    " +
                                "AND   dateTimeEnd = ?      " +
                                "AND   outingTime = ?       " +
                                "AND   ? IS NOT NULL        " +
                                "AND   allDay = ?           " +
                                "AND   ? IS NOT NULL        " +
                                "AND   ? IS NOT NULL        " +
                                "AND   textTitle = ?        " +
                                "AND   generalContents = ?  " +
                                "AND   ? IS NOT NULL        " +
                                "AND   registDate = ?       " +
                                "AND   ? IS NOT NULL          ; ",
                        "INSERT INTO [TimeLine]                 " +
                                "(_id                           " +
                                ",[pageName]                    " +
                                ",[rgId]                        " +
                                ",[comID]                       " +
                                ",[comName]                     " +
                                ",[empName]                     " +
                                ",[profileImage]                " +
                                ",[generalIdLong]               " +
                                ",[generalIdStr]                " +
                                ",[generalName]                 " +
                                ",[dateTimeStart]               " +
                                ",[dateTimeEnd]                 " +
                                ",[outingTime]                  " +
                                ",[returnTime]                  " +
                                ",[allDay]                      " +
                                ",[dayAfterDay]                 " +
                                ",[generalText]                 " +
                                ",[textTitle]                   " +
                                ",[generalContents]             " +
                                ",[empNamesRead]                " +
                                ",[registDate]                  " +
                                ",[updateDate]                 )                        " +
                                "VALUES                   " +
                                "(null              " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?                 " +
                                ",?       ); "
                )
            } else {
                // No local write happens on this path and nothing is posted to handler.
                timeLineManager.toastErr.show()
                return
            }
        } catch(e: Exception) {
            // Logged under the manager's CTLNAME; failures from the request, the result check, the
            // write and result!! all arrive here.
            Log.e(
                timeLineManager.CTLNAME,
                "updateReadMail　#### " + "エクセプション発生 ##### e=" + e
            )
            timeLineManager.toastErr.show()
            return
        }
        // Reached only after success.
        timeLineManager.toastOk.show()
        // The Done runnable runs on the handler's Looper thread and reads timeLineManager from
        // this task, which is why that field is internal.
        handler.post(UpdateReadMailDone(this))
    }
}
