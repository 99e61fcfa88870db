/*
 * Marks one notice as read on the server and refreshes the local timeline rows for it. run sends a
 * single request that executes update_notifyToAll_Read and selects the notice's timeline row
 * through TimeLine_GetLookedNotifyToAll, using the ids and password held by the shared
 * TimeLineManager. On an OK result it passes the returned rows, with a DELETE and an INSERT
 * statement, to allDeleteInsert against _ras_db. Success shows toastOk and posts an
 * UpdateReadNotifyToAllDone, which calls createTimeLine on the same manager. Failure shows
 * toastErr and posts nothing, and the loading indicator is closed in finally.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.os.Handler
import android.util.Log

import jp.bravavo.rgroup.android.googleplay.CtlLoading

/**
 * 既読を表示して、読んだ部分のみ更新する
 */
class UpdateReadNotifyToAllTask(
        internal val timeLineManager:TimeLineManager,
        private val notifyId: String,
        private val loading: CtlLoading,
        private val handler: Handler) : Runnable {
    override fun run() {
        // Local helpers built before the try, so the finally below does not cover their
        // construction.
        val connect = HttpConnect()
        val manager = SQLiteManager()
        try{
            val csvMan = CsvManager()
            // Two newline-terminated lines, each a statement followed by its arguments from
            // arrayToCsv. The EXECUTE gets _rgId and notifyId directly via arrayOf. The SELECT
            // gets _comId, _rgId and notifyId through makeArgumentArray with a three-element null
            // array. Its 21 columns are listed in the same order as the DELETE placeholders and
            // the INSERT column list.
            val getUrl = "EXECUTE [dbo].[update_notifyToAll_Read] @1, @2 "+
                    csvMan.arrayToCsv(arrayOf(timeLineManager._rgId, notifyId))+
                    "\n" +
                    "\"SELECT       [pageName]              ,[rgId]                  ,[comId]                 "+
                    ",[comName]               ,[empName]               ,[profileImage]          ,[generalIdLong]         "+
                    ",[generalIdStr]          ,[generalName]           ,[dateTimeStart]         ,[dateTimeEnd]           "+
                    ",[outingTime]            ,[returnTime]            ,[allDay]                ,[dayAfterDay]           "+
                    ",[generalText]           ,[textTitle]             ,[generalContents]       ,[empNamesRead]          "+
                    ",[registDate]            ,[updateDate]        FROM [dbo].[TimeLine_GetLookedNotifyToAll](@1, @2, @3) "+
                    csvMan.arrayToCsv(manager.makeArgumentArray(arrayOfNulls(3),timeLineManager._comId,timeLineManager._rgId,notifyId))+
                    "\n"

            // Sent with _comId, _clientId and _syncPassword from the manager.
            val result = connect.http2datas(timeLineManager._comId, timeLineManager._clientId, timeLineManager._syncPassword, getUrl)

            // Only SrvSqlReturn.OK reaches the local write; any other value takes the else branch
            // and leaves _ras_db unchanged.
            when(connect.checkSqlResult(result)){
                // The !! on result throws if it is null, and the catch turns that into the error
                // toast. In the DELETE, sixteen columns are compared with =, while the positions
                // of returnTime, dayAfterDay, generalText, empNamesRead and updateDate only
                // require the new value to be non-NULL. A stored row whose empNamesRead differs
                // still matches on the other columns and is deleted. A NULL in any compared or
                // tested value deletes nothing, because = never matches NULL. The INSERT sets _id
                // to null and fills the other 21 columns in SELECT order.
                HttpConnect.SrvSqlReturn.OK -> {

                    // notifyToAllIdを破棄し、新たに登録
                    manager.allDeleteInsert( timeLineManager._ras_db, result!!,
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
                    // Error toast, then an early return; the finally still closes the indicator,
                    // and no Done runnable is posted.
                    timeLineManager.toastErr.show()
                    return
                }
            }
        }catch (e: Exception){
            // The exception is logged and shown as an error; the run ends here.
            Log.e(timeLineManager.CTLNAME,"updateReadNotifyToAll　#### " + "エクセプション発生 ##### e="+e)
            // Covers failures from the request, the result check, the local write and result!!.
            timeLineManager.toastErr.show()
            return
        }finally {
            // Runs on all three exits, so the indicator closes after an error toast but before the
            // OK toast.
            loading.close()
        }
        // Shown only when the server result was OK and the local rows were written.
        timeLineManager.toastOk.show()

        // The Done runnable runs on the handler's Looper thread and reads timeLineManager from
        // this task, which is why that field is internal.
        handler.post(UpdateReadNotifyToAllDone(this))
    }
}
