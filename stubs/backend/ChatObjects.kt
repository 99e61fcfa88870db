/*
 * Part of the backend stand-in: the chat objects (groups, members, messages and who has seen
 * them). chatGroup, chatMember and chatWrite are named as the app's local tables; a member leaves
 * with deleted '1' and comes back with '0'. groupType '1' marks a 1:1 group (two people), which
 * stays a pair: adding people to it makes a new group of the two and those added. touched orders
 * the groups upsert_chatMember last worked on, the one Chat_GetNewChatGroupId gives. A group
 * whose name nobody set (groupNameModified '0') is called by its other members' names.
 */
package backend

import backend.Objects.NOW

object ChatObjects {

    /** the 11 columns of the groups of the member ?1 */
    private const val GROUPS = "SELECT g.chatGroupId," +
            " CASE WHEN g.groupNameModified = '1' THEN g.groupName ELSE COALESCE((SELECT LISTAGG(e.empName, '、') WITHIN GROUP (ORDER BY o.registDate, o.rgId)" +
            "   FROM chatMember o JOIN empMaster e ON e.rgId = o.rgId WHERE o.chatGroupId = g.chatGroupId AND o.deleted = '0' AND o.rgId <> ?1), g.groupName) END AS groupName," +
            " g.groupNameModified, g.registDate, g.updateDate, g.deleted," +
            " (SELECT COUNT(*) FROM chatMember o WHERE o.chatGroupId = g.chatGroupId AND o.deleted = '0') AS chatMemberCount," +
            " COALESCE((SELECT w.write FROM chatWrite w WHERE w.chatGroupId = g.chatGroupId AND w.deleted = '0'" +
            "   ORDER BY w.registDate DESC, w.chatWriteId DESC FETCH FIRST 1 ROW ONLY), '') AS lastWrite," +
            " COALESCE((SELECT MAX(w.registDate) FROM chatWrite w WHERE w.chatGroupId = g.chatGroupId AND w.deleted = '0'), '') AS lastWriteDate," +
            " $NOW AS dateNow," +
            " (SELECT COUNT(*) FROM chatWrite w WHERE w.chatGroupId = g.chatGroupId AND w.deleted = '0'" +
            "   AND ',' || w.rgIdsSeen || ',' NOT LIKE '%,' || ?1 || ',%') AS chatNotSeenCount" +
            " FROM chatGroup g JOIN chatMember m ON m.chatGroupId = g.chatGroupId AND m.rgId = ?1 AND m.deleted = '0'" +
            " WHERE g.deleted = '0'"

    fun register() {
        Objects.functions["Chat_GetChatGroupList"] = Objects.fn(GROUPS)
        Objects.functions["Chat_GetChatGroup"] = Objects.fn("$GROUPS AND g.chatGroupId = ?2")
        Objects.functions["Chat_GetChatMember"] = Objects.fn("SELECT m.chatGroupId, m.rgId, e.empName, e.profileImage, e.comID, c.comName," +
                " m.registDate, m.updateDate, m.deleted FROM chatMember m JOIN empMaster e ON e.rgId = m.rgId JOIN comMaster c ON c.comID = e.comID" +
                " WHERE m.chatGroupId = ?1")
        // ?3: '' for the newest messages, or the registDate of the oldest one shown
        Objects.functions["Chat_GetChatWriteList"] = Objects.fn("SELECT w.chatGroupId, w.chatWriteId, w.rgId, e.empName, w.write, w.rgIdsSeen," +
                " w.groupName, e.profileImage, e.comID AS comId, w.imageName, w.registDate, w.updateDate, w.deleted" +
                " FROM chatWrite w JOIN empMaster e ON e.rgId = w.rgId" +
                " WHERE w.chatGroupId = ?2 AND w.deleted = '0' AND (?3 = '' OR w.registDate < ?3)" +
                " AND EXISTS (SELECT 1 FROM chatMember m WHERE m.chatGroupId = w.chatGroupId AND m.rgId = ?1 AND m.deleted = '0')")
        Objects.functions["Chat_GetNewChatGroupId"] = Objects.fn("SELECT g.chatGroupId FROM chatGroup g" +
                " JOIN chatMember m ON m.chatGroupId = g.chatGroupId AND m.rgId = ?1 AND m.deleted = '0'" +
                " ORDER BY g.touched DESC, g.chatGroupId DESC FETCH FIRST 1 ROW ONLY")

        // @1 chatGroupId, @2 rgId, @3 groupName, @4 write, @5 imageName, @6 imageSize, @7 imageType; the writer has seen it
        Objects.procedures["insert_chatWrite"] = Objects.proc(
                "INSERT INTO chatWrite (chatGroupId, rgId, groupName, write, rgIdsSeen, imageName, imageSize, imageType, registDate, updateDate, deleted)" +
                        " VALUES (?1, ?2, ?3, ?4, ?2, ?5, ?6, ?7, $NOW, $NOW, '0')",
                "UPDATE chatGroup SET updateDate = $NOW WHERE chatGroupId = ?1")
        // @1 rgId has seen every message of the group @2
        Objects.procedures["update_chatWrite_rgIdsSeen"] = Objects.proc(
                "UPDATE chatWrite SET rgIdsSeen = CASE WHEN rgIdsSeen = '' THEN ?1 ELSE rgIdsSeen || ',' || ?1 END" +
                        " WHERE chatGroupId = ?2 AND ',' || rgIdsSeen || ',' NOT LIKE '%,' || ?1 || ',%'")
        // @1 groupName, @2 chatGroupId
        Objects.procedures["update_chatGroup_groupName"] = Objects.proc(
                "UPDATE chatGroup SET groupName = ?1, groupNameModified = '1', updateDate = $NOW WHERE chatGroupId = ?2")
        // @1 chatGroupId, @2 the rgIds leaving, a comma list
        Objects.procedures["delete_chatMember"] = Objects.proc(
                "UPDATE chatMember SET deleted = '1', updateDate = $NOW WHERE chatGroupId = ?1 AND ',' || ?2 || ',' LIKE '%,' || rgId || ',%'")
        // @1 chatGroupId, @2 the people added as the app sends them (type:id:comId, comma separated; a section adds its staff)
        Objects.procedures["upsert_chatMember"] = Objects.Proc(2) { b, args ->
            val added = LinkedHashSet<String>()
            for (target in args[1]!!.split(",").filter { it.isNotBlank() }.map { it.split(":") }) {
                when (target[0]) {
                    "rgId" -> added.add(target[1])
                    "sectionId" -> b.query("SELECT rgId FROM empMaster WHERE comID = ?1 AND sectionID = ?2 AND deleted = '0' ORDER BY rgId",
                            listOf(target[2], target[1])).forEach { added.add(it[0]!!) }
                }
            }
            var groupId = args[0]!!
            val members = b.query("SELECT rgId FROM chatMember WHERE chatGroupId = ?1 AND deleted = '0' ORDER BY registDate, rgId",
                    listOf(groupId)).map { it[0]!! }
            if (b.scalar("SELECT groupType FROM chatGroup WHERE chatGroupId = ?1", listOf(groupId)) == "1" && !members.containsAll(added)) {
                b.update("INSERT INTO chatGroup (comID, groupName, groupNameModified, groupType, touched, registDate, updateDate, deleted)" +
                        " SELECT comID, '', '0', '0', 0, $NOW, $NOW, '0' FROM chatGroup WHERE chatGroupId = ?1", listOf(groupId))
                groupId = b.scalar("SELECT MAX(chatGroupId) FROM chatGroup")!!
                added.addAll(members)
            }
            for (rgId in added) {
                if (b.update("UPDATE chatMember SET deleted = '0', updateDate = $NOW WHERE chatGroupId = ?1 AND rgId = ?2 AND deleted = '1'",
                                listOf(groupId, rgId)) == 0 &&
                        b.scalar("SELECT 1 FROM chatMember WHERE chatGroupId = ?1 AND rgId = ?2", listOf(groupId, rgId)) == null) {
                    b.update("INSERT INTO chatMember (chatGroupId, rgId, registDate, updateDate, deleted) VALUES (?1, ?2, $NOW, $NOW, '0')",
                            listOf(groupId, rgId))
                }
            }
            b.update("UPDATE chatGroup SET touched = (SELECT MAX(touched) FROM chatGroup) + 1, updateDate = $NOW WHERE chatGroupId = ?1",
                    listOf(groupId))
            emptyList()
        }
    }
}
