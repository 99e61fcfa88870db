/*
 * Marks one bulletin board article as read on the server and refreshes the local timeline rows for
 * it. run sends one request that executes update_bulletinBoardArticle_Read and selects the
 * article's timeline row through TimeLine_GetLookedBulletinBoard. It uses the ids and password
 * held by the shared TimeLineManager and, on an OK result, passes the returned rows with a DELETE
 * and an INSERT statement to allDeleteInsert against _ras_db. Success shows toastOk and posts an
 * UpdateReadBulletinBoardDone, which calls createTimeLine on the same manager. Failure shows
 * toastErr and posts nothing, and the loading indicator is closed in finally on every exit from
 * the try.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.os.Handler
import android.util.Log

import jp.bravavo.rgroup.android.googleplay.CtlLoading

/**
 * 既読情報を更新して、更新されたものを換装する
 */
class UpdateReadBulletinBoardTask(
        internal val timeLineManager:TimeLineManager,
        private val threadId : String,
        private val articleId : String,
        private val loading: CtlLoading,
        private val handler: Handler) : Runnable {
    override fun run() {
        // Local helpers built before the try, so an exception while creating them is not caught
        // here and the finally does not run.
        val connect = HttpConnect()
        val manager = SQLiteManager()
        try{
            val csvMan = CsvManager()
            // The request is two newline-terminated lines, each a statement followed by its
            // arguments from arrayToCsv. The EXECUTE takes three: _rgId, threadId and articleId.
            // The SELECT function takes four: _comId, _rgId, threadId and articleId, so both the
            // thread and the article pick out the row. Both argument lists pass through
            // makeArgumentArray with a null array sized to the parameter count.
            val sqlUrl = "EXECUTE [dbo].[update_bulletinBoardArticle_Read] @1, @2, @3 ${csvMan.arrayToCsv(manager.makeArgumentArray(arrayOfNulls(3),timeLineManager._rgId,threadId,articleId))}\n\"SELECT       [pageName]              ,[rgId]                  ,[comId]                 ,[comName]               ,[empName]               ,[profileImage]          ,[generalIdLong]         ,[generalIdStr]          ,[generalName]           ,[dateTimeStart]         ,[dateTimeEnd]           ,[outingTime]            ,[returnTime]            ,[allDay]                ,[dayAfterDay]           ,[generalText]           ,[textTitle]             ,[generalContents]       ,[empNamesRead]          ,[registDate]            ,[updateDate]        FROM [dbo].[TimeLine_GetLookedBulletinBoard](@1, @2, @3, @4); ${csvMan.arrayToCsv(manager.makeArgumentArray(arrayOfNulls(4), timeLineManager._comId, timeLineManager._rgId, threadId, articleId))}\n"
            // Sent with _comId, _clientId and _syncPassword taken from the manager.
            val result = connect.http2datas(timeLineManager._comId, timeLineManager._clientId, timeLineManager._syncPassword, sqlUrl)
            // Only SrvSqlReturn.OK reaches the local write; any other value takes the else branch
            // without touching _ras_db.
            when(connect.checkSqlResult(result)){
                // The !! throws on a null result, which the catch turns into the error toast. The
                // statements match UpdateAgreementTask's: the 21 placeholders follow the SELECT
                // column order. Sixteen columns are compared with =, while returnTime,
                // dayAfterDay, generalText, empNamesRead and updateDate are only tested for a
                // non-NULL new value. A stored row that differs only in empNamesRead, for example,
                // still matches and is deleted before the insert.
                HttpConnect.SrvSqlReturn.OK -> {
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
                }
                else -> {
                    // On a non-OK result the error toast appears and the early return skips the OK
                    // toast and the post; the finally still closes the indicator.
                    timeLineManager.toastErr.show()
                    return
                }
            }
        }catch (e: Exception){
            // The exception is logged and shown as an error; the run ends here.
            Log.e(timeLineManager.CTLNAME,"updateReadBulletinBoard　#### " + "エクセプション発生 ##### e="+e)
            // Covers failures from the request, the result check, the local write and result!!.
            timeLineManager.toastErr.show()
            return
        }finally {
            // Runs on all three exits, so the indicator closes after an error toast but before the
            // OK toast.
            loading.close()
        }
        // Shown only after the OK branch; the non-OK branch and a caught exception return
        // before this line.
        timeLineManager.toastOk.show()
        // The Done runnable runs on the handler's Looper thread and reads timeLineManager from
        // this task, which is why that field is internal.
        handler.post(UpdateReadBulletinBoardDone(this))
    }

}
