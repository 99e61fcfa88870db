/*
 * Sends the update_scheduleParsonal_agreement procedure for one schedule to the server and
 * refreshes the local timeline rows for it. run builds a single request that executes the
 * procedure and selects the schedule's timeline row, using the ids and password held by the shared
 * TimeLineManager. On an OK result it passes the returned rows, with a DELETE and an INSERT
 * statement, to allDeleteInsert against _ras_db. Success shows toastOk and posts an
 * UpdateAgreementDone to handlerSend, while any failure shows toastErr and posts nothing. The
 * loading indicator is closed in a finally block, whichever way the try ends.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.os.Handler
import android.util.Log

import jp.bravavo.rgroup.android.googleplay.CtlLoading

/**
 * R-Groupのデータベースのスケジュールへの参加を更新するためのスレッド
 *
 * @see  Runnable
 */
class UpdateAgreementTask( //外部クラス
        internal val timeLineManager: TimeLineManager,
        private val scheduleId : String,
        private val loading : CtlLoading,
        private val handlerSend: Handler) : Runnable {

    /**
     * スレッド処理
     *
     * スケジュールへの参加を更新し、更新後のTimeLineを取得してDBへ反映する
     */
    override fun run() {
        // These helpers are local to one run and none is stored on the task; they are created
        // before the try, so the finally below does not cover them.
        val connect = HttpConnect()
        val manager = SQLiteManager()
        val csvMan = CsvManager()
        try {
            // The request is two newline-terminated lines, each an SQL statement followed by its
            // arguments as produced by arrayToCsv. In the EXECUTE line, @1 to @3 are _rgId,
            // scheduleId and the fixed string "1". In the SELECT line they are _comId, _rgId and
            // scheduleId, passed through makeArgumentArray with a three-element null array. The 21
            // selected columns are listed in the same order as the 21 columns of the DELETE and
            // INSERT below.
            var getUrl = "EXECUTE [dbo].[update_scheduleParsonal_agreement] @1, @2, @3 "+
                    csvMan.arrayToCsv(arrayOf(
                            timeLineManager._rgId,
                            scheduleId,
                            "1"))+
                    "\n" +
                    "\"SELECT       [pageName]              ,[rgId]                  ,[comId]                 "+
                    ",[comName]               ,[empName]               ,[profileImage]          ,[generalIdLong]         "+
                    ",[generalIdStr]          ,[generalName]           ,[dateTimeStart]         ,[dateTimeEnd]           "+
                    ",[outingTime]            ,[returnTime]            ,[allDay]                ,[dayAfterDay]           "+
                    ",[generalText]           ,[textTitle]             ,[generalContents]       ,[empNamesRead]          "+
                    ",[registDate]            ,[updateDate]        FROM [dbo].[TimeLine_GetLookedSchedule](@1, @2, @3) "+
                    csvMan.arrayToCsv(manager.makeArgumentArray(arrayOfNulls(3),timeLineManager._comId,timeLineManager._rgId,scheduleId))+
                    "\n"
            // The request goes out with _comId, _clientId and _syncPassword from the manager; the
            // SQL text itself carries no credentials.
            val result = connect.http2datas(
                            timeLineManager._comId,
                            timeLineManager._clientId,
                            timeLineManager._syncPassword,
                            getUrl)
            // Only SrvSqlReturn.OK writes anything locally. Every other value goes to the else
            // branch, so a server-side failure leaves the local timeline untouched.
            when(connect.checkSqlResult(result)){
                HttpConnect.SrvSqlReturn.OK -> {
                    // The !! throws if result is null, and that exception ends in the catch block.
                    // Read against the SELECT list, the DELETE's 21 placeholders take one column
                    // each in order. Sixteen are compared with =, but the positions of returnTime,
                    // dayAfterDay, generalText, empNamesRead and updateDate only test that the new
                    // value is not NULL. A stored row whose empNamesRead differs but whose other
                    // compared columns match is therefore deleted. Because = never matches NULL, a
                    // NULL in any compared or tested value deletes nothing. The INSERT gives _id
                    // as null and the other 21 columns in SELECT order.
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
                    // The error toast is shown before the finally closes the indicator, and
                    // nothing is posted to handlerSend on this path.
                    timeLineManager.toastErr.show()
                    return
                }
            }
        }catch (e: Exception){
            // The exception is logged under the manager's tag and shown as an error; the run
            // ends without the success toast or redraw.
            Log.e(timeLineManager.CTLNAME,"updateAgreement #### DB" + "のエクセプション発生 ##### e="+e)
            // Failures from the request, from checkSqlResult, from the local write or from
            // result!! all end here.
            timeLineManager.toastErr.show()
            return
        }finally {
            // Runs after both early returns as well, so the indicator closes after an error toast
            // but before the OK toast.
            loading.close()
        }

        // Reached only after the OK branch; the non-OK branch and a caught exception return
        // before this line.
        timeLineManager.toastOk.show()

        // post hands UpdateAgreementDone to the handler's Looper thread, where it reads
        // timeLineManager from this task; that is why the field is internal rather than private.
        handlerSend.post(UpdateAgreementDone(this))
    }
}
