/*
 * Searches the local employee table for people whose name or kana contains the typed text. It
 * refills the inherited targetStakeholderList with one TargetStakeholder per row, ordered by each
 * employee's recommendation count. Nothing is returned; the caller reads that list afterwards. Any
 * exception is only logged, so the list may be left as before, or cleared and partly filled.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class TargetStakeholderEmp(context: Context?) : TargetStakeholderManager(context!!) {
    override fun loadTargetStakeholder(context: Context?, inputText: CharSequence) {
        // Placeholders bind in order: the recommendation subquery's rgId, the em.rgId exclusion,
        // the company LIKE, then name and kana. Wrapping in % makes each a substring match, so
        // input "tan" becomes "%tan%", and empty input matches every non-null name.
        val sqlArgs = arrayOf(
            LoginInfo.RgId,
            "",
            "%" + LoginInfo.ComId + "%",
            "%" + inputText + "%",
            "%" + inputText + "%",
        )
        val db = Ras_db(context)
        var rs: Cursor? = null
        var writer: SQLiteDatabase? = null

        try {
            writer = db.readableDatabase
            // SQLite sorts NULL lowest, so under DESC employees with no recommendData row come
            // last, since the LEFT JOIN gives them a NULL recommendCount.
            rs = writer.rawQuery(
                " SELECT                                             'rgId'             AS _id        \t\t       ,em.rgId           AS targetId                ,em.comID          AS targetComId             ,em.comName        AS comName                 ,em.empName        AS targetName              ,em.profileImage   AS imageName               ,em.empNameKana    AS nameKana                ,rd.recommendCount AS recommendCount          ,em.accessTime     AS accessTime              ,em.sipId          AS sipId                   ,em.isSameCom      AS isSameCom           FROM empMaster AS em                          LEFT JOIN (SELECT targetId, recommendCount                 FROM recommendData                           WHERE rgId = ?                                  AND deleted = '0'                         ) AS rd ON rd.targetId = em.rgId    WHERE em.deleted = '0'                          AND em.rgId != ?                  AND em.comID LIKE ?               AND (                                   targetName LIKE ?            OR   nameKana   LIKE ?               )                          ORDER BY recommendCount DESC      ; ",
                sqlArgs
            )
            // Cleared only after the query succeeds, so a failing query keeps the previous
            // results.
            targetStakeholderList.clear()

            while (rs.moveToNext()) {
                val targetStakeholderRawData = TargetStakeholder()
                // The _id column is the literal 'rgId' from the SELECT, so every employee row gets
                // that same targetType.
                targetStakeholderRawData.targetType = rs.getString(rs.getColumnIndex("_id"))
                targetStakeholderRawData.targetId = rs.getString(rs.getColumnIndex("targetId"))
                targetStakeholderRawData.targetComId = rs.getString(rs.getColumnIndex("targetComId"))
                targetStakeholderRawData.comName = rs.getString(rs.getColumnIndex("comName"))
                targetStakeholderRawData.targetName = rs.getString(rs.getColumnIndex("targetName"))
                targetStakeholderRawData.imageName = rs.getString(rs.getColumnIndex("imageName"))
                targetStakeholderRawData.nameKana = rs.getString(rs.getColumnIndex("nameKana"))

                targetStakeholderList.add(targetStakeholderRawData)
            }
        } catch (e: Exception) {
            Logger.e(CTLNAME, "loadTargetStakeholder e=" + e)
        } finally {
            // rs and writer stay null when the failure happens before they are assigned.
            rs?.close()
            writer?.close()
            db.close()
        }
    }

    companion object {
        private const val CTLNAME = "TargetStakeholderEmp"
    }
}
