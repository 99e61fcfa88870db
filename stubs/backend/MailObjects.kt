/*
 * Part of the backend stand-in: the company mail's [dbo] objects (list, one mail, recipients,
 * readers, attachments, send, drafts, read marks, trash), computed from the tables mail (one row a
 * mail), mailBox (one row a mail and person: the sender's sent row, each recipient's received row,
 * the author's draft row, with the kind, the read mark and the deleted flag) and mailAttachedFile
 * (the files, stored by the FILE keys under the server file name), and the mail branch of the
 * portal timeline.
 */
package backend

object MailObjects {

    /** Kinds of a mailBox row: received, sent, trash of each, draft. */
    private const val RECEIVED = "('1', '3')"

    /** Every column the app reads of a mail, one row a mailBox row b. */
    private const val MAIL_ROWS = "SELECT b.rgId, m.mailID, m.mailID AS mailSkewerID, b.sendRecivedKind, m.rgIdFrom, m.comIdFrom," +
            " f.empName AS empNameFrom, COALESCE(f.profileImage, '') AS profileImageFrom, m.rgIdTo, m.empNameTo, m.title, m.useTitle," +
            " m.contents, CASE WHEN b.sendRecivedKind IN $RECEIVED THEN b.unread ELSE '0' END AS unread, m.sendDate," +
            " DATEDIFF('MINUTE', PARSEDATETIME(m.sendDate, 'yyyy/MM/dd HH:mm:ss'), CURRENT_TIMESTAMP) AS intervalTime, m.attachedFileId," +
            " (SELECT COUNT(*) FROM mailAttachedFile a WHERE a.mailID = m.mailID AND a.mimeType LIKE 'image/%') AS imageAttachCount," +
            " (SELECT COUNT(*) FROM mailBox r WHERE r.mailID = m.mailID AND r.sendRecivedKind IN $RECEIVED AND r.unread = '0') AS readCount," +
            " '0' AS attachedFileDeleted, m.mailSending, b.registDate, b.updateDate, b.deleted, b.boxID" +
            " FROM mailBox b JOIN mail m ON m.mailID = b.mailID LEFT JOIN empMaster f ON f.rgId = m.rgIdFrom"

    /** ?2 is a comma-joined list of mail ids */
    private const val IN_LIST = "CONCAT(',', ?2, ',') LIKE CONCAT('%,', mailID, ',%')"

    /** The recipients of mail ?2 with their read mark, when ?1 has the mail */
    private const val RECIPIENTS = "SELECT e.rgId, e.comID AS comId, e.empName, c.comName, COALESCE(e.profileImage, '') AS profileImage," +
            " CASE WHEN r.unread = '0' THEN '1' ELSE '0' END AS looked, r.boxID" +
            " FROM mailBox r JOIN empMaster e ON e.rgId = r.rgId JOIN comMaster c ON c.comID = e.comID" +
            " WHERE r.mailID = ?2 AND r.sendRecivedKind IN $RECEIVED AND EXISTS (SELECT 1 FROM mailBox v WHERE v.mailID = ?2 AND v.rgId = ?1)"

    /** The viewer's (?2) received and sent mail on the portal timeline, from its sender (rgId) */
    private const val TIMELINE = "SELECT CAST('mail' AS VARCHAR) AS pageName, CAST(m.rgIdFrom AS VARCHAR) AS rgId," +
            " CAST(m.comIdFrom AS VARCHAR) AS comId, CAST(c.comName AS VARCHAR) AS comName, CAST(f.empName AS VARCHAR) AS empName," +
            " CAST(COALESCE(f.profileImage, '') AS VARCHAR) AS profileImage, CAST(m.mailID AS VARCHAR) AS generalIdLong," +
            " CAST(m.rgIdFrom AS VARCHAR) AS generalIdStr, CAST(m.empNameTo AS VARCHAR) AS generalName," +
            " CAST('' AS VARCHAR) AS dateTimeStart, CAST('' AS VARCHAR) AS dateTimeEnd, CAST('' AS VARCHAR) AS outingTime," +
            " CAST(DATEDIFF('MINUTE', PARSEDATETIME(m.sendDate, 'yyyy/MM/dd HH:mm:ss'), CURRENT_TIMESTAMP) AS VARCHAR) AS returnTime," +
            " CAST('' AS VARCHAR) AS allDay, CAST('' AS VARCHAR) AS dayAfterDay," +
            " CAST(COALESCE((SELECT LISTAGG(r.rgId, ',') WITHIN GROUP (ORDER BY r.boxID) FROM mailBox r" +
            "   WHERE r.mailID = m.mailID AND r.sendRecivedKind IN $RECEIVED AND r.unread = '0'), '') AS VARCHAR) AS generalText," +
            " CAST(m.title AS VARCHAR) AS textTitle, CAST(m.contents AS VARCHAR) AS generalContents," +
            " CAST(COALESCE((SELECT LISTAGG(e.empName, ',') WITHIN GROUP (ORDER BY r.boxID) FROM mailBox r JOIN empMaster e ON e.rgId = r.rgId" +
            "   WHERE r.mailID = m.mailID AND r.sendRecivedKind IN $RECEIVED AND r.unread = '0'), '') AS VARCHAR) AS empNamesRead," +
            " CAST(m.sendDate AS VARCHAR) AS registDate, CAST(m.updateDate AS VARCHAR) AS updateDate" +
            " FROM mailBox b JOIN mail m ON m.mailID = b.mailID LEFT JOIN empMaster f ON f.rgId = m.rgIdFrom" +
            " LEFT JOIN comMaster c ON c.comID = m.comIdFrom" +
            " WHERE b.rgId = ?2 AND b.sendRecivedKind IN ('1', '2') AND b.deleted = '0'"

    fun register() {
        // ?4 is "" for the first page or the last row's registDate; ?5 the search word
        Objects.functions["Mail_GetMailList"] = Objects.fn("SELECT x.*, ROW_NUMBER() OVER (ORDER BY x.registDate DESC, x.boxID DESC) AS sortColumn" +
                " FROM ($MAIL_ROWS WHERE b.rgId = ?1 AND b.sendRecivedKind IN (?2, ?3) AND b.deleted = '0'" +
                " AND (?4 = '' OR b.registDate < ?4)" +
                " AND (?5 = '' OR CONCAT(m.searchWords, ' ', f.empName, ' ', m.empNameTo) LIKE CONCAT('%', ?5, '%'))) x")
        Objects.functions["Mail_GetMail"] = Objects.fn("$MAIL_ROWS WHERE b.rgId = ?1 AND b.mailID = ?2")
        // ?1 is the mail's attachedFileId, the file ids joined by ":"
        Objects.functions["Mail_GetFileSharingMailList"] = Objects.fn("SELECT a.rgId, a.comID, a.fileID, a.serverFileName AS fileName," +
                " a.fileSize, a.mimeType, a.registDate, a.updateDate, a.deleted FROM mailAttachedFile a" +
                " WHERE CONCAT(':', ?1, ':') LIKE CONCAT('%:', a.fileID, ':%')" +
                " AND EXISTS (SELECT 1 FROM mailBox b WHERE b.mailID = a.mailID AND b.rgId = ?2)")
        // 1 when the files the sender (?1) keeps and ?2 more bytes exceed the company's limit per person (MB)
        Objects.functions["Mail_CheckFileSharingFileSize"] = Objects.fn("SELECT CASE WHEN CAST(?2 AS BIGINT)" +
                " + COALESCE((SELECT SUM(CAST(a.fileSize AS BIGINT)) FROM mailAttachedFile a WHERE a.rgId = ?1 AND a.deleted = '0'), 0)" +
                " > CAST(c.fileSharingMegaSizeByEmp AS BIGINT) * 1048576 THEN 1 ELSE 0 END" +
                " FROM empMaster e JOIN comMaster c ON c.comID = e.comID WHERE e.rgId = ?1")
        Objects.functions["Mail_GetMailToList"] = Objects.fn("$RECIPIENTS ORDER BY r.boxID")
        // ?3: "1" the readers only, "0" every recipient
        Objects.functions["Mail_GetReadersList"] = Objects.fn("$RECIPIENTS AND (?3 <> '1' OR r.unread = '0') ORDER BY r.boxID")

        Objects.procedures["upsert_mail"] = Objects.Proc(8) { b, p -> upsert(b, p, false); emptyList() }
        Objects.procedures["upsert_mail_draft"] = Objects.Proc(8) { b, p -> upsert(b, p, true); emptyList() }
        Objects.procedures["update_mail_Read"] = Objects.proc("UPDATE mailBox SET unread = '0', readDate = ${Objects.NOW}, updateDate = ${Objects.NOW}" +
                " WHERE rgId = ?1 AND mailID = ?2 AND sendRecivedKind IN $RECEIVED AND unread = '1'")
        // ?3 is the kind shown (received or sent) to move to its trash, or "" to move trash back
        Objects.procedures["update_mail_SendRecivedKind"] = Objects.proc("UPDATE mailBox SET updateDate = ${Objects.NOW}," +
                " sendRecivedKind = CASE sendRecivedKind WHEN '1' THEN '3' WHEN '2' THEN '4' WHEN '3' THEN '1' ELSE '2' END" +
                " WHERE rgId = ?1 AND $IN_LIST AND deleted = '0'" +
                " AND ((?3 = '' AND sendRecivedKind IN ('3', '4')) OR (?3 IN ('1', '2') AND sendRecivedKind = ?3))")
        Objects.procedures["delete_mail"] = Objects.proc("UPDATE mailBox SET deleted = '1', updateDate = ${Objects.NOW}" +
                " WHERE rgId = ?1 AND $IN_LIST AND sendRecivedKind IN ('3', '4')")
        val drafts = "SELECT mailID FROM mailBox WHERE rgId = ?1 AND $IN_LIST AND sendRecivedKind = '5'"
        Objects.procedures["delete_mail_draft"] = Objects.proc(
                "DELETE FROM mailAttachedFile WHERE mailID IN ($drafts)",
                "DELETE FROM mail WHERE mailID IN ($drafts)",
                "DELETE FROM mailBox WHERE rgId = ?1 AND $IN_LIST AND sendRecivedKind = '5'")

        Objects.timelineBranches.add(TIMELINE)
        // @1 comId, @2 the reader, @3 the mail: the mail's timeline row after update_mail_Read
        Objects.functions["TimeLine_GetLookedMail"] = Objects.fn(3, "$TIMELINE AND m.mailID = ?3")
    }

    /**
     * upsert_mail / upsert_mail_draft (rgId, mailId or "" for a new one, title, contents, searchWords,
     * recipients as `type:id:comId` joined by ",", sendEmail, files as `serverFileName|size|mime`
     * joined by ":"). Sending gives the sender a sent row and each recipient an unread received row;
     * a draft keeps only the author's draft row. A mailId names the author's draft.
     */
    private fun upsert(b: Backend, p: List<String?>, draft: Boolean) {
        val rgId = p[0]!!
        val comId = b.scalar("SELECT comID FROM empMaster WHERE rgId = ?1", listOf(rgId))!!
        val to = recipients(b, p[5] ?: "")
        val names = to.map { b.scalar("SELECT empName FROM empMaster WHERE rgId = ?1", listOf(it)) }.joinToString(", ")
        val title = p[2] ?: ""
        val values = listOf(to.joinToString(","), names, title, if (title.isEmpty()) "0" else "1", p[3] ?: "", p[4] ?: "", p[6] ?: "0")
        val mailId: String
        if (p[1].isNullOrEmpty()) {
            b.update("INSERT INTO mail (rgIdFrom, comIdFrom, rgIdTo, empNameTo, title, useTitle, contents, searchWords, mailSending," +
                    " attachedFileId, sendDate, registDate, updateDate) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, '', ${Objects.NOW}," +
                    " ${Objects.NOW}, ${Objects.NOW})", listOf(rgId, comId) + values)
            mailId = b.scalar("SELECT MAX(mailID) FROM mail")!!
            b.update("INSERT INTO mailBox (rgId, mailID, sendRecivedKind, unread, registDate, updateDate, deleted)" +
                    " VALUES (?1, ?2, ?3, '0', ${Objects.NOW}, ${Objects.NOW}, '0')", listOf(rgId, mailId, if (draft) "5" else "2"))
        } else {
            mailId = p[1]!!
            val drafts = b.update("UPDATE mailBox SET sendRecivedKind = ?3, registDate = ${Objects.NOW}, updateDate = ${Objects.NOW}" +
                    " WHERE rgId = ?1 AND mailID = ?2 AND sendRecivedKind = '5' AND deleted = '0'", listOf(rgId, mailId, if (draft) "5" else "2"))
            if (drafts != 1) throw IllegalArgumentException("no draft $mailId of $rgId")
            b.update("UPDATE mail SET rgIdTo = ?2, empNameTo = ?3, title = ?4, useTitle = ?5, contents = ?6, searchWords = ?7," +
                    " mailSending = ?8, sendDate = ${Objects.NOW}, updateDate = ${Objects.NOW} WHERE mailID = ?1", listOf(mailId) + values)
            b.update("DELETE FROM mailAttachedFile WHERE mailID = ?1", listOf(mailId))
        }
        val fileIds = ArrayList<String>()
        for (file in (p[7] ?: "").split(":").filter { it.isNotEmpty() }) {
            val f = file.split("|")
            b.update("INSERT INTO mailAttachedFile (mailID, rgId, comID, serverFileName, fileSize, mimeType, registDate, updateDate, deleted)" +
                    " VALUES (?1, ?2, ?3, ?4, ?5, ?6, ${Objects.NOW}, ${Objects.NOW}, '0')", listOf(mailId, rgId, comId, f[0], f[1], f[2]))
            fileIds.add(b.scalar("SELECT MAX(fileID) FROM mailAttachedFile")!!)
        }
        b.update("UPDATE mail SET attachedFileId = ?2 WHERE mailID = ?1", listOf(mailId, fileIds.joinToString(":")))
        if (!draft) {
            for (r in to) {
                b.update("INSERT INTO mailBox (rgId, mailID, sendRecivedKind, unread, registDate, updateDate, deleted)" +
                        " VALUES (?1, ?2, '1', '1', ${Objects.NOW}, ${Objects.NOW}, '0')", listOf(r, mailId))
            }
        }
    }

    /** The staff the recipients name: a person, each person of a section, or of a company. */
    private fun recipients(b: Backend, targets: String): List<String> {
        val ids = LinkedHashSet<String>()
        for (target in targets.split(",").filter { it.isNotEmpty() }) {
            val t = target.split(":")
            val rows = when (t[0]) {
                "rgId" -> b.query("SELECT rgId FROM empMaster WHERE rgId = ?1 AND deleted = '0'", listOf(t[1]))
                "sectionId" -> b.query("SELECT rgId FROM empMaster WHERE sectionID = ?1 AND comID = ?2 AND deleted = '0' ORDER BY rgId",
                        listOf(t[1], t.getOrNull(2)))
                "comId" -> b.query("SELECT rgId FROM empMaster WHERE comID = ?1 AND deleted = '0' ORDER BY rgId", listOf(t[1]))
                else -> emptyList()
            }
            rows.forEach { ids.add(it[0]!!) }
        }
        return ids.toList()
    }

    /**
     * The app sends a mail's PUSH with no addressee and the sender's rgId as keys; as the server
     * does, the stand-in addresses it to each recipient of the sender's latest sent mail with keys
     * "sender,mailId" (FCMService reads keys[1] as the mail to open): those (recipient, keys).
     */
    fun pushes(b: Backend, from: String): List<Pair<String, String>> {
        val mailId = b.scalar("SELECT m.mailID FROM mail m JOIN mailBox b ON b.mailID = m.mailID AND b.rgId = m.rgIdFrom" +
                " WHERE m.rgIdFrom = ?1 AND b.sendRecivedKind IN ('2', '4') ORDER BY m.sendDate DESC, m.mailID DESC", listOf(from))
                ?: return emptyList()
        return b.query("SELECT rgId FROM mailBox WHERE mailID = ?1 AND sendRecivedKind IN $RECEIVED ORDER BY boxID", listOf(mailId))
                .map { it[0]!! to "$from,$mailId" }
    }
}
