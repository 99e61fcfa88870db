/*
 * Part of the backend stand-in: the portal timeline (TimeLine_GetData, the UNION ALL of
 * Objects.timelineBranches) and the notices to all (notifyToAll, their read marks and readers).
 */
package backend

object TimelineObjects {

    /** The 21 columns every branch gives, in order. */
    private const val COLUMNS = "pageName, rgId, comId, comName, empName, profileImage, generalIdLong, generalIdStr, generalName," +
            " dateTimeStart, dateTimeEnd, outingTime, returnTime, allDay, dayAfterDay, generalText, textTitle, generalContents," +
            " empNamesRead, registDate, updateDate"

    /** Minutes from a 'yyyy/MM/dd HH:mm:ss' text to now, as the timeline's returnTime. */
    private fun minutesSince(column: String) =
            "CAST(DATEDIFF('MINUTE', PARSEDATETIME($column, 'yyyy/MM/dd HH:mm:ss'), CURRENT_TIMESTAMP) AS VARCHAR)"

    /**
     * The notices of the viewer's company (?1): the author's name and photo, the notice id in
     * generalIdStr, the image in allDay, the readers' rgIds in generalText, the message (HTML) in
     * generalContents.
     */
    private val NOTICE = "SELECT CAST('notifyToAll' AS VARCHAR), CAST(n.rgId AS VARCHAR), CAST(e.comID AS VARCHAR), CAST(c.comName AS VARCHAR)," +
            " CAST(e.empName AS VARCHAR), CAST(COALESCE(e.profileImage, '') AS VARCHAR), CAST('' AS VARCHAR)," +
            " CAST(n.notifyToAllId AS VARCHAR), CAST('' AS VARCHAR), CAST('' AS VARCHAR), CAST('' AS VARCHAR), CAST('' AS VARCHAR)," +
            " ${minutesSince("n.registDate")}, CAST(n.imgUrl1 AS VARCHAR), CAST('' AS VARCHAR)," +
            " CAST(COALESCE((SELECT LISTAGG(r.rgId, ',') WITHIN GROUP (ORDER BY r.readDate, r.rgId) FROM notifyToAllRead r" +
            " WHERE r.notifyToAllId = n.notifyToAllId), '') AS VARCHAR)," +
            " CAST('' AS VARCHAR), CAST(n.message AS VARCHAR), CAST('' AS VARCHAR), CAST(n.registDate AS VARCHAR), CAST(n.updateDate AS VARCHAR)" +
            " FROM notifyToAll n JOIN empMaster e ON e.rgId = n.rgId JOIN comMaster c ON c.comID = e.comID" +
            " WHERE n.deleted = '0' AND n.comID = ?1"

    fun register() {
        Objects.timelineBranches.add(NOTICE)
        // Built when called, from the branches registered by then (see Objects.timelineBranches).
        Objects.functions["TimeLine_GetData"] = object : Objects.Fn(5, "") {
            override val sql: String
                get() = "SELECT * FROM (" + Objects.timelineBranches.joinToString(" UNION ALL ") { "($it)" } + ") AS t($COLUMNS)" +
                        " WHERE (?4 = '' OR (t.pageName = 'mail' AND t.generalIdStr = ?4)" +
                        " OR (t.pageName IN ('schedule', 'scheduleNotice') AND (t.empNamesRead = ?4 OR (',' || t.generalName || ',') LIKE ('%,' || ?4 || ',%')))" +
                        " OR (t.pageName IN ('bulletinBoard', 'notifyToAll', 'sipLog') AND t.rgId = ?4))" +
                        " AND (?5 = '' OR t.registDate < ?5)"
        }
        Objects.functions["TimeLine_GetLookedNotifyToAll"] = Objects.fn(3, "SELECT * FROM ($NOTICE AND n.notifyToAllId = ?3) AS t($COLUMNS)")

        // @1 rgId, @2 message (HTML), @3 image file name or ""
        Objects.procedures["insert_notifyToAll"] = Objects.proc("INSERT INTO notifyToAll (comID, rgId, message, imgUrl1, registDate, updateDate, deleted)" +
                " SELECT comID, rgId, ?2, ?3, ${Objects.NOW}, ${Objects.NOW}, '0' FROM empMaster WHERE rgId = ?1")
        // @1 reader's rgId, @2 notice id: one read mark a reader, none for the author
        Objects.procedures["update_notifyToAll_Read"] = Objects.proc("INSERT INTO notifyToAllRead (notifyToAllId, rgId, readDate)" +
                " SELECT notifyToAllId, ?1, ${Objects.NOW} FROM notifyToAll WHERE notifyToAllId = ?2 AND rgId <> ?1" +
                " AND NOT EXISTS (SELECT 1 FROM notifyToAllRead WHERE notifyToAllId = ?2 AND rgId = ?1)")
        // @1 author's rgId, @2 notice id
        Objects.procedures["delete_notifyToAll"] = Objects.proc("UPDATE notifyToAll SET deleted = '1', updateDate = ${Objects.NOW}" +
                " WHERE notifyToAllId = ?2 AND rgId = ?1")
        Objects.functions["NotifyToAll_GetNotifyToAllDetail"] = Objects.fn("SELECT n.comID AS comId, n.rgId, e.empName, e.profileImage, n.registDate," +
                " (SELECT COUNT(*) FROM notifyToAllRead r WHERE r.notifyToAllId = n.notifyToAllId) AS rgIdsReadCount, n.message, n.imgUrl1" +
                " FROM notifyToAll n JOIN empMaster e ON e.rgId = n.rgId WHERE n.notifyToAllId = ?1 AND n.deleted = '0'")
        // The author's colleagues, those who read it first ('1') then the others ('0')
        Objects.functions["NotifyToAll_GetReadersList"] = Objects.fn("SELECT e.rgId, e.comID AS comId, e.empName, c.comName, e.profileImage," +
                " CASE WHEN r.rgId IS NULL THEN '0' ELSE '1' END AS looked" +
                " FROM notifyToAll n JOIN empMaster e ON e.comID = n.comID AND e.rgId <> n.rgId AND e.deleted = '0'" +
                " JOIN comMaster c ON c.comID = e.comID" +
                " LEFT JOIN notifyToAllRead r ON r.notifyToAllId = n.notifyToAllId AND r.rgId = e.rgId" +
                " WHERE n.notifyToAllId = ?1 ORDER BY looked DESC, e.rgId")
    }

    /**
     * The app sends a notice's PUSH with no addressee and the poster's rgId as keys; the stand-in
     * addresses it to each other staff member of the poster's company with keys "poster,notifyToAllId"
     * of the poster's latest notice (FCMService reads keys[1] as the notice to open).
     */
    fun pushes(b: Backend, from: String): List<Pair<String, String>> {
        val id = b.scalar("SELECT notifyToAllId FROM notifyToAll WHERE rgId = ?1 ORDER BY notifyToAllId DESC", listOf(from))
                ?: return emptyList()
        return b.query("SELECT e.rgId FROM empMaster e JOIN notifyToAll n ON n.comID = e.comID AND n.notifyToAllId = ?1" +
                " WHERE e.rgId <> n.rgId AND e.deleted = '0' ORDER BY e.rgId", listOf(id)).map { it[0]!! to "$from,$id" }
    }
}
