/*
 * Holds SQL for chat groups: server reads and EXECUTE calls with numbered @n parameters, and local
 * SQLite statements for a chatGroup table. The server single-group and list queries return the
 * same eleven columns. insertChatGroup stores those columns with eleven ? placeholders in the same
 * order. The local reads then select from that copy, either by chatGroupId or as a whole list.
 */
package jp.bravavo.rgroup.android.googleplay.model

interface MdlChatGroup  : MdlBase {

    /**
     * srvGetChatGroupId and srvGetChatGroupIdTwo below each yield one unnamed scalar column,
     * taking one and two parameters respectively. srvGetChatGroupList differs from srvGetChatGroup
     * in taking one parameter instead of two and in ordering by updateDate, newest first.
     */
    companion object {
        //[List of Logins Server] ChatGroup

        const val srvGetChatGroup =
            " SELECT          " +
                    "[chatGroupId]             " +
                    ",[groupName]               " +
                    ",[groupNameModified]       " +
                    ",[registDate]              " +
                    ",[updateDate]              " +
                    ",[deleted]                 " +
                    ",[chatMemberCount]         " +
                    ",[lastWrite]               " +
                    ",[lastWriteDate]           " +
                    ",[dateNow]                 " +
                    ",[chatNotSeenCount]      " +
                    "FROM [dbo].[Chat_GetChatGroup](@1, @2) "

        //GetGroupID
        const val srvGetChatGroupId =
            " SELECT [dbo].[Chat_GetNewChatGroupId](@1) "

        //GetGroupID2
        const val srvGetChatGroupIdTwo =
            " SELECT [dbo].[Chat_GetNewChatGroupId_Two](@1, @2) "

        //GroupList
        const val srvGetChatGroupList =
                  " SELECT          " +
                          "[chatGroupId]             " +
                          ",[groupName]               " +
                          ",[groupNameModified]       " +
                          ",[registDate]              " +
                          ",[updateDate]              " +
                          ",[deleted]                 " +
                          ",[chatMemberCount]         " +
                          ",[lastWrite]               " +
                          ",[lastWriteDate]           " +
                          ",[dateNow]                 " +
                          ",[chatNotSeenCount]      " +
                          "FROM [dbo].[Chat_GetChatGroupList](@1)  " +
                          "ORDER BY updateDate DESC "

        //Ins
        const val srvInsertChatGroupTwo =
            " EXECUTE [dbo].[insert_chatGroup_Two] @1, @2 "


        //グループNAme変更
        //update_chatGroup_groupName
        const val srvUpdateGroupName =
            " EXECUTE [dbo].[update_chatGroup_groupName] @1, @2 "


        //[List of Logins Sqlite](1) ChatGroup

        const val deleteChatGroup =
            "DELETE FROM chatGroup " +
                    "    WHERE chatGroupId = ? " +
                    "    ;"

        //グループ名の取得用に・・・・ Sql
        const val getChatGroupName =
            " SELECT groupName FROM chatGroup WHERE chatGroupId = ? ;"

        //グループのメンバー数の取得用
        const val getChatGroupInfo =
            " SELECT " +
                    "     groupName " +
                    "    ,chatMemberCount" +
                    "   FROM chatGroup" +
                    "   WHERE chatGroupId = ?  ;"


        /**
         * Lists every stored group with chatGroupId as _id for cursor adapters, newest updateDate
         * first; updateDate is sorted on but not selected. Unlike the bulletin board reads, there
         * is no deleted filter, so rows stored with any deleted value appear.
         */
        const val getChatGroupList =
            " SELECT       " +
                    "[chatGroupId] AS _id      " +
                    ",[groupName]               " +
                    ",[groupNameModified]       " +
                    ",[chatMemberCount]         " +
                    ",[lastWrite]               " +
                    ",[lastWriteDate]           " +
                    ",[dateNow]                 " +
                    ",[chatNotSeenCount]      " +
                    "FROM chatGroup             " +
                    "ORDER BY updateDate DESC   " +
                    "; "

        /**
         * _id takes a literal null; the eleven bound values follow the server query's column
         * order, from chatGroupId through chatNotSeenCount, so a fetched row can be bound position
         * by position.
         */
        const val insertChatGroup =
            " INSERT INTO [chatGroup]     " +
                    "(_id                      " +
                    ",[chatGroupId]             " +
                    ",[groupName]               " +
                    ",[groupNameModified]       " +
                    ",[registDate]              " +
                    ",[updateDate]              " +
                    ",[deleted]                 " +
                    ",[chatMemberCount]         " +
                    ",[lastWrite]               " +
                    ",[lastWriteDate]           " +
                    ",[dateNow]                 " +
                    ",[chatNotSeenCount]        " +
                    ")    " +
                    "VALUES       " +
                    "(null      " +
                    ",?         " +
                    ",?         " +
                    ",?         " +
                    ",?         " +
                    ",?         " +
                    ",?         " +
                    ",?         " +
                    ",?         " +
                    ",?         " +
                    ",?         " +
                    ",?         " +
                    ")        " +
                    "; "



        /**
         * Empties the whole chatGroup table, while deleteChatGroup above removes only the row
         * matching one chatGroupId. getChatGroupName and getChatGroupInfo read from the same table
         * by that key.
         */
        const val deleteAllChatGroup =
            "DELETE FROM chatGroup " +
                    " ;"

    }
}
