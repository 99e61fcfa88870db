package jp.bravavo.rgroup.android.googleplay.share

import android.content.Context
import android.os.Handler
import jp.bravavo.rgroup.android.googleplay.CtlLoading

/**
 * 連絡事項を削除する
 * @param adapter
 * @param rgId
 * @param notifyId
 * @param ctlLoading
 * @param context
 * @param handler
 */
internal class DeleteNotifyToAllRunnable constructor(
    private val adapter: TimeLineManager.TimeLineAdapter
    ,private val rgId: String
    ,private val notifyId: String
    ,private val ctlLoading: CtlLoading
    ,private val context: Context
    ,private val handler: Handler
): Runnable {

    override fun run() {

        val h = HttpConnect()
        val sql = SQLiteManager()
        val csv = CsvManager()

        try {
            // The two values fill @1 and @2 in order; the trailing newline ends the record sent to
            // the server.
            val _data: String = csv.createCsvCustom("EXECUTE [dbo].[delete_notifyToAll] @1, @2 ", rgId, notifyId) + "\n"

            val retFromPhp = h.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, _data)

            // A null reply means no connection: show the network error and stop, leaving the local
            // row in place.
            if (retFromPhp == null) {
                adapter.manager.toastErrInternet.show()
                return
            }


            // The local row is deleted only after the server reports OK, so the timeline never
            // drops an entry the server still holds.
            if(h.checkSqlResult(retFromPhp) != HttpConnect.SrvSqlReturn.OK) {
                return
            }

            val updateParam = arrayOf(rgId, notifyId)
            val sqLiteOpenHelper = Ras_db(context)
            sql.delete(sqLiteOpenHelper,
                    "DELETE FROM TimeLine " +
                    " WHERE pageName = 'notifyToAll' " +
                    "   AND rgId = ? " +
                    "           AND generalIdStr = ? " +
                    " ; ",
                updateParam
            )
            sqLiteOpenHelper.close()

        } catch (e: Exception) {
            // On any exception the error toast shows and the run ends; the loading indicator
            // still closes in finally.
            Logger.e("TimeLineAdapter", "getSrvInsertSqlite() handler.post e=$e")
            adapter.manager.toastErr.show()
            return
        } finally {
            ctlLoading.close()
        }

        // Posted to the handler because the toast and timeline rebuild must run on its thread;
        // reached only after the server and local deletes succeeded.
        handler.post {
            adapter.manager.toastOk.show()
            adapter.manager.createTimeLine()

        }

    }

}
