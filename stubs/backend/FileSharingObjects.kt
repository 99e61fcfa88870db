/*
 * Part of the backend stand-in: the file sharing objects (list, one file, shared size,
 * share / edit members, delete). A file is seen by its owner and its members; members are kept one
 * row each in fileSharingMember, expanded from the app's `type:id:comId` targets.
 */
package backend

object FileSharingObjects {

    /** the 16 columns the app reads, for the files ?1 may see */
    private const val FILES = "SELECT f.rgId, f.comID, f.fileID, e.empName, f.shareLevel," +
            " CASE WHEN f.rgId = ?1 OR f.shareLevel = '1' THEN '1' ELSE '0' END AS isDeletable," +
            " CASE WHEN f.rgId = ?1 THEN '1' ELSE '0' END AS isEditable," +
            " (SELECT LISTAGG(m.rgId, ',') WITHIN GROUP (ORDER BY m.memberOrder) FROM fileSharingMember m WHERE m.fileID = f.fileID) AS authorityRgIds," +
            " (SELECT LISTAGG(me.empName, ', ') WITHIN GROUP (ORDER BY m.memberOrder) FROM fileSharingMember m" +
            "   JOIN empMaster me ON me.rgId = m.rgId WHERE m.fileID = f.fileID) AS authorityEmpNames," +
            " f.fileName, f.fileSize, f.mimeType, f.comment, f.registDate, f.updateDate, f.deleted" +
            " FROM fileSharing f JOIN empMaster e ON e.rgId = f.rgId" +
            " WHERE f.deleted = '0' AND (f.rgId = ?1 OR EXISTS (SELECT 1 FROM fileSharingMember m WHERE m.fileID = f.fileID AND m.rgId = ?1))"

    fun register() {
        // @1 rgId, @2 "" or the registDate of the last row shown, @3 search word (file name, comment, owner)
        Objects.functions["FileSharing_GetFileSharingList"] = Objects.fn(FILES +
                " AND (?2 = '' OR f.registDate < ?2)" +
                " AND (?3 = '' OR SUBSTRING(f.fileName, LOCATE('_', f.fileName) + 1) LIKE '%' || ?3 || '%'" +
                "   OR f.comment LIKE '%' || ?3 || '%' OR e.empName LIKE '%' || ?3 || '%')")
        // @1 my rgId, @2 owner rgId, @3 fileId
        Objects.functions["FileSharing_GetFileSharing"] = Objects.fn(FILES + " AND f.rgId = ?2 AND f.fileID = ?3")
        // bytes shared by @1
        Objects.functions["FileSharing_GetFileSharingFileSize"] = Objects.fn("SELECT COALESCE(SUM(fileSize), 0) FROM fileSharing WHERE rgId = ?1 AND deleted = '0'")
        // (the size check before sharing, Mail_CheckFileSharingFileSize, is the mail feature's, in MailObjects)
        // @1 owner rgId, @2 fileId ("" shares a new file), @3 shareLevel, @4 members, @5 server file name,
        // @6 size, @7 MIME type, @8 comment; for a shared file, empty values keep what is stored
        Objects.procedures["upsert_FileSharing"] = Objects.Proc(8) { b, a ->
            val fileId = if (a[1].isNullOrEmpty()) {
                b.update("INSERT INTO fileSharing (rgId, comID, shareLevel, fileName, fileSize, mimeType, comment, registDate, updateDate, deleted)" +
                        " SELECT rgId, comID, ?2, ?3, CAST(?4 AS BIGINT), ?5, ?6, ${Objects.NOW}, ${Objects.NOW}, '0' FROM empMaster WHERE rgId = ?1",
                        listOf(a[0], a[2], a[4], a[5], a[6], a[7]))
                b.scalar("SELECT MAX(fileID) FROM fileSharing WHERE rgId = ?1", listOf(a[0]))!!
            } else {
                val n = b.update("UPDATE fileSharing SET shareLevel = COALESCE(NULLIF(?3, ''), shareLevel)," +
                        " comment = COALESCE(NULLIF(?4, ''), comment), updateDate = ${Objects.NOW}" +
                        " WHERE fileID = ?2 AND rgId = ?1 AND deleted = '0'", listOf(a[0], a[1], a[2], a[7]))
                if (n == 0) throw IllegalArgumentException("no file ${a[1]} of ${a[0]}")
                a[1]!!
            }
            b.update("DELETE FROM fileSharingMember WHERE fileID = ?1", listOf(fileId))
            members(b, a[3] ?: "").forEachIndexed { i, rgId ->
                b.update("INSERT INTO fileSharingMember (fileID, rgId, memberOrder) VALUES (?1, ?2, ?3)", listOf(fileId, rgId, i.toString()))
            }
            emptyList()
        }
        // @1 my rgId, @2 fileId: the owner, or a member of a deletable file
        Objects.procedures["delete_FileSharing"] = Objects.Proc(2) { b, a ->
            val n = b.update("UPDATE fileSharing f SET deleted = '1', updateDate = ${Objects.NOW} WHERE fileID = ?2 AND deleted = '0'" +
                    " AND (rgId = ?1 OR shareLevel = '1' AND EXISTS (SELECT 1 FROM fileSharingMember m WHERE m.fileID = f.fileID AND m.rgId = ?1))", a)
            if (n == 0) throw IllegalArgumentException("file ${a[1]} is not deletable by ${a[0]}")
            emptyList()
        }
    }

    /** `rgId:id:comId`, `sectionId:id:comId` and `comId:id:comId` targets as rgIds, in order, once each */
    private fun members(b: Backend, targets: String): List<String> = targets.split(',').filter { it.isNotBlank() }.flatMap { t ->
        val (type, id, comId) = (t.trim().split(':') + listOf("", "")).take(3)
        when (type) {
            "rgId" -> listOf(id)
            "sectionId" -> b.query("SELECT rgId FROM empMaster WHERE comID = ?1 AND sectionID = ?2 AND deleted = '0' ORDER BY rgId", listOf(comId, id)).map { it[0]!! }
            "comId" -> b.query("SELECT rgId FROM empMaster WHERE comID = ?1 AND deleted = '0' ORDER BY rgId", listOf(id)).map { it[0]!! }
            else -> emptyList()
        }
    }.distinct()
}
