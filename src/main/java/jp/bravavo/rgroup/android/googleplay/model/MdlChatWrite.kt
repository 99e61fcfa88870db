/*
 * Collects the SQL strings for chat posts in a group: local SQLite statements against the
 * chatWrite table, and server statements that read from dbo functions or execute dbo procedures.
 * Callers bind positional arguments, ? for SQLite and @1, @2 and so on for the server. Local
 * reads, inserts and deletes are keyed by chatGroupId, and the latest registDate of a group can be
 * read locally, while the server side also stores posts, read markers and an unread count.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * getChatWrite aliases chatGroupId to _id for cursor use and, unlike the member query, applies no
 * deleted filter, so rows with any deleted value come back in ascending registDate order.
 */
interface MdlChatWrite : MdlBase {
    /**
     * srvGetChatWrite passes three parameters to the server function and keeps the 30 newest rows,
     * because registDate is sorted descending before TOP applies; the rows arrive newest first,
     * the reverse of the local query. srvInsertChatWrite binds seven values and srvUpdateRgIdsSeen
     * two.
     */
    companion object {
        /*******************************************************************************************************************************
         * SQLite関係
         *******************************************************************************************************************************/
        // --- チャット　投稿情報　取得　SQL ---
        const val getChatWrite =  " SELECT     [chatGroupId] AS _id     " +
                ",[chatWriteId]            " +
                ",[rgId]                   " +
                ",[empName]                " +
                ",[write]                  " +
                ",[rgIdsSeen]              " +
                ",[groupName]              " +
                ",[profileImage]           " +
                ",[comId]                  " +
                ",[imageName]              " +
                ",[registDate]             " +
                ",[updateDate]             " +
                ",[deleted]              " +
                "FROM [chatWrite]  " +
                "WHERE chatGroupId = ?  " +
                "ORDER BY registDate ;"

        // --- チャット　投稿情報追加　SQL ---
        const val insertChatWriteGroup =  " INSERT INTO [chatWrite]     (_id    " +
                ",[chatGroupId]        " +
                ",[chatWriteId]        " +
                ",[rgId]               " +
                ",[empName]            " +
                ",[write]              " +
                ",[rgIdsSeen]          " +
                ",[groupName]          " +
                ",[profileImage]       " +
                ",[comId]              " +
                ",[imageName]          " +
                ",[registDate]         " +
                ",[updateDate]         " +
                ",[deleted]            " +
                ")           VALUES   (null   " +
                ",?      " + //  1 groupID
                ",?      " + //  2 chatWriteId
                ",?      " + //  3 rgId
                ",?      " + //  4 empName
                ",?      " + //  5 write
                ",?      " + //  6 rgIdsSeen
                ",?      " + //  7 groupNAme
                ",?      " + //  8 profileImage
                ",?      " + //  9 comId
                ",?      " + // 10 imageName
                ",?      " + // 11 registDate
                ",?      " + // 12 updateDate
                ",?      " + // 13 deleted
                ");    "

        /**
         * Takes thirteen arguments, the same count as insertChatWriteGroup, so one argument array
         * fits both. Only the first three pick the row: group, post id and writer. The other ten
         * only test for NULL, so if any of them is bound as null the whole WHERE is false and
         * nothing is deleted, whatever the first three match.
         */
        const val deleteChatWriteGroup = "DELETE FROM chatWrite       WHERE chatGroupId = ?        AND chatWriteId = ?        AND rgId = ?               AND ? IS NOT NULL          AND ? IS NOT NULL          AND ? IS NOT NULL          AND ? IS NOT NULL          AND ? IS NOT NULL          AND ? IS NOT NULL          AND ? IS NOT NULL          AND ? IS NOT NULL          AND ? IS NOT NULL          AND ? IS NOT NULL      ;"

        /**
         * Removes every post of one group, whoever wrote it, taking only chatGroupId.
         */
        const val deleteAllChatWriteGroup = "DELETE FROM chatWrite     WHERE chatGroupId = ?     ;"

        // --- 最終登録日時　取得　SQL--
        const val getChatWriteLastRegistDate =
            " SELECT MAX(registDate)    FROM chatWrite    WHERE chatGroupId = ? ;"

        /*******************************************************************************************************************************
         * サーバー関係
         *******************************************************************************************************************************/
        // --- チャット　履歴取得処理 ---
        const val srvGetChatWrite =  " SELECT TOP 30        [chatGroupId]      " +
                ",[chatWriteId]      " +
                ",[rgId]             " +
                ",[empName]          " +
                ",[write]            " +
                ",[rgIdsSeen]        " +
                ",[groupName]        " +
                ",[profileImage]     " +
                ",[comId]            " +
                ",[imageName]        " +
                ",[registDate]       " +
                ",[updateDate]       " +
                ",[deleted]        " +
                "FROM [dbo].[Chat_GetChatWriteList](@1, @2, @3)  " +
                "ORDER BY registDate DESC "

        // --- チャット　投稿　保存処理 ---
        const val srvInsertChatWrite = "EXECUTE [dbo].[insert_chatWrite] @1, @2, @3, @4, @5, @6, @7 "

        // --- チャット　投稿既読　保存処理 ---
        const val srvUpdateRgIdsSeen = " EXECUTE [dbo].[update_chatWrite_rgIdsSeen] @1, @2 "

        // --- チャット　未読数　取得処理 ---
        const val srvGetNotSeenGroupCount = "SELECT [dbo].[Chat_GetNotSeenGroupCount](@1) "
    }
}
