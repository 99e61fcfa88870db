/*
 * Part of the backend stand-in: the staff directory's objects (a person's profile, one's own
 * profile photo) and the 1:1 chat the right-hand staff drawer opens, kept in the chat owner's
 * tables (chatGroup with groupType '1', chatMember).
 */
package backend

import backend.Objects.NOW

object StaffObjects {

    /** The 1:1 group of ?1 and ?2: groupType '1' with both of them as members (left or not). */
    private const val PAIR = "SELECT MIN(g.chatGroupId) FROM chatGroup g WHERE g.groupType = '1' AND g.deleted = '0'" +
            " AND EXISTS (SELECT 1 FROM chatMember m WHERE m.chatGroupId = g.chatGroupId AND m.rgId = ?1)" +
            " AND EXISTS (SELECT 1 FROM chatMember m WHERE m.chatGroupId = g.chatGroupId AND m.rgId = ?2)"

    fun register() {
        // @1 rgId: empMaster's 29 columns; the stand-in keeps one company, so a profile is of the viewer's company
        Objects.functions["Stakeholder_GetStakeholder"] = Objects.fn("SELECT e.*, c.comName, s.sectionName, '1' AS isSameCom" +
                " FROM empMaster e JOIN comMaster c ON c.comID = e.comID" +
                " LEFT JOIN sectionMaster s ON s.comID = e.comID AND s.sectionID = e.sectionID WHERE e.rgId = ?1")
        // @1 rgId, @2 the uploaded photo's server file name ('' clears it), @3 its size, @4 its mime type
        Objects.procedures["upsert_fileSharingProfileImage"] = Objects.proc(4,
                "UPDATE empMaster SET profileImage = ?2, updateDate = $NOW WHERE rgId = ?1")

        // @1 rgId, @2 the partner's rgId: their 1:1 group, made once, both back in it
        Objects.procedures["insert_chatGroup_Two"] = Objects.Proc(2) { b, args ->
            if (b.scalar(PAIR, args) == null) {
                b.update("INSERT INTO chatGroup (comID, groupName, groupNameModified, groupType, touched, registDate, updateDate, deleted)" +
                        " SELECT comID, '', '0', '1', 0, $NOW, $NOW, '0' FROM empMaster WHERE rgId = ?1", args)
                val groupId = b.scalar("SELECT MAX(chatGroupId) FROM chatGroup")
                for (rgId in args) {
                    b.update("INSERT INTO chatMember (chatGroupId, rgId, registDate, updateDate, deleted) VALUES (?1, ?2, $NOW, $NOW, '0')",
                            listOf(groupId, rgId))
                }
            }
            b.update("UPDATE chatMember SET deleted = '0', updateDate = $NOW WHERE chatGroupId = ($PAIR) AND rgId IN (?1, ?2) AND deleted = '1'", args)
            emptyList()
        }
        // @1 rgId, @2 the partner's rgId
        Objects.functions["Chat_GetNewChatGroupId_Two"] = Objects.fn(PAIR)
    }
}
