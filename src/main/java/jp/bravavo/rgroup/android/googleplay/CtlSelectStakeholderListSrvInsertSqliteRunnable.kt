/*
 * Refreshes local master data on a worker thread and then redraws the picker list. The employee
 * master is always fetched into SQLite through InitialManager, and the facility master is fetched
 * only when the list allows facilities. Exceptions are logged and swallowed and the database is
 * closed in every case. The list is therefore redisplayed even after a failure, unless the
 * activity is already finishing.
 */
package jp.bravavo.rgroup.android.googleplay

import android.os.Handler
import android.util.Log

import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db

/**
 * ラップクラス
 * 選択対象（社員・設備）のマスタをサーバーから取得してSQLiteへ格納し、一覧を再表示する
 */
internal class CtlSelectStakeholderListSrvInsertSqliteRunnable(
    private val list: CtlSelectStakeholderList,
    private val handler: Handler
) : Runnable {

    override fun run() {
        val ras_db = Ras_db(list)
        val iManager = InitialManager()
        try {
            // 従業員マスタ取得
            iManager.insertSqliteFromSrvEmpMaster(ras_db, LoginInfo.RgId, LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword)
            // 設備マスタ取得（設備も選べるときのみ）
            if (list.isFacilitySelectable()) {
                iManager.insertSqliteFromSrvFacilityMaster(ras_db, LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, LoginInfo.RgId)
            }
        } catch (e: Exception) {
            Log.e("CtlSelectStakeholderList", "##### エクセプション発生 getSrvInsertSqlite() ##### e=$e")
        } finally {
            // Closed before the redraw is posted, so showViewData runs after this connection is
            // released.
            ras_db.close()
        }
        handler.post {
            // 画面を閉じた後は何もしない
            if (!list.isFinishing) list.showViewData()
        }
    }
}
