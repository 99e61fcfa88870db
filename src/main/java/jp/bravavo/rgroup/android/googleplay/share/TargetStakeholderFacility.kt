/*
 * Searches the local facility table for non-deleted facilities whose name contains the typed text
 * and refills the inherited targetStakeholderList. It follows the employee search, but without
 * kana matching or recommendation ordering. Exceptions are only logged, leaving the list
 * unchanged, or cleared and partly filled.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class TargetStakeholderFacility(context: Context?) : TargetStakeholderManager(context!!) {
    override fun loadTargetStakeholder(context: Context?, inputText: CharSequence) {
        // The single placeholder matches facilityName as a substring, so empty input lists every
        // non-deleted facility.
        val sqlArgs = arrayOf(
            "%" + inputText + "%"
        )
        val db = Ras_db(context)
        var rs: Cursor? = null
        var writer: SQLiteDatabase? = null

        try {
            writer = db.readableDatabase
            // Results group by company, then category, then the stored facilityIDOrder, so list
            // order follows the table's own ordering rather than match quality.
            rs = writer.rawQuery(
                " SELECT       'facilityId'    AS targetType        ,[facilityID]    AS targetId          ,[comID]         AS targetComId       ,[comName]       AS comName           ,[facilityName]  AS targetName        ,[facilityImage] AS imageName     FROM facilityMaster       WHERE facilityName LIKE ?    AND deleted = '0'   ORDER BY comID, facilityCateID, facilityIDOrder  ; ",
                sqlArgs
            )
            targetStakeholderList.clear()

            while (rs.moveToNext()) {
                val targetStakeholderRawData = TargetStakeholder()
                // targetType is always the literal 'facilityId', which sets these rows apart from
                // employee rows tagged 'rgId'.
                targetStakeholderRawData.targetType = rs.getString(rs.getColumnIndex("targetType"))
                targetStakeholderRawData.targetId = rs.getString(rs.getColumnIndex("targetId"))
                targetStakeholderRawData.targetComId = rs.getString(rs.getColumnIndex("targetComId"))
                targetStakeholderRawData.comName = rs.getString(rs.getColumnIndex("comName"))
                targetStakeholderRawData.targetName = rs.getString(rs.getColumnIndex("targetName"))
                targetStakeholderRawData.imageName = rs.getString(rs.getColumnIndex("imageName"))

                targetStakeholderList.add(targetStakeholderRawData)
            }
        } catch (e: Exception) {
            Logger.e(CTLNAME, "loadTargetFacility() e=" + e)
        } finally {
            rs?.close()
            writer?.close()
            db.close()
        }
    }

    companion object {
        private const val CTLNAME = "TargetStakeholderFacility"
    }
}
