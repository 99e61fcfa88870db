/*
 * Holds the SQL text for chat group members as compile-time string constants, in two sets:
 * statements for the local SQLite table chatMember, and statements for a server database that call
 * dbo functions and procedures with numbered @1, @2 parameters. No statement runs here; callers
 * pass each string to a database API together with positional arguments in the order the
 * placeholders expect. The local set covers reading, inserting and deleting members by group, and
 * reading the latest registration time of a group.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * getChatMember renames chatGroupId to _id, the column name Android cursor adapters look for, and
 * returns only rows whose deleted flag is the text '0', oldest registration first.
 * insertChatMember passes null for _id and binds nine values in the order noted beside it,
 * chatGroupId first and deleted last. getChatMemberLastRegistDate always yields one row, and for a
 * group with no members MAX gives NULL. The server existence check takes two parameters, as do the
 * upsert and delete procedures.
 */
interface MdlChatMember : MdlBase {
    companion object {
        /*******************************************************************************************************************************
         * SQLite関係
         *******************************************************************************************************************************/
        // --- チャットメンバー情報　取得　SQL ---
        const val getChatMember = " SELECT     [chatGroupId] _id       " +
                ",[rgId]                  " +
                ",[empName]               " +
                ",[profileImage]          " +
                ",[comId]                 " +
                ",[comName]               " +
                ",[registDate]            " +
                ",[updateDate]            " +
                ",[deleted]             " +
                "FROM chatMember          " +
                "WHERE chatGroupId = ?    " +
                "AND deleted = '0'   " +
                "ORDER BY registDate  ; "

        // --- チャットメンバー情報を DB にINSERT するSQL ---
        const val insertChatMember =  " INSERT INTO [chatMember]     (_id    " +
                ",[chatGroupId]     " +
                ",[rgId]            " +
                ",[empName]         " +
                ",[profileImage]    " +
                ",[comID]           " +
                ",[comName]         " +
                ",[registDate]      " +
                ",[updateDate]      " +
                ",[deleted]         " +
                ")  VALUES           (null          " + ",?           " + //  1 chatGroupId
                ",?           " + //  2 rgId
                ",?           " + //  3 empName
                ",?           " + //  4 profileImage
                ",?           " + //  5 comID
                ",?           " + //  6 comName
                ",?           " + //  7 regist
                ",?           " + //  8 update
                ",?           " + //  9 deleted
                ");        "

        // --- チャットメンバー情報　削除　SQL ---
        const val deleteChatMember = "DELETE FROM chatMember  WHERE chatGroupId = ?   ; "

        // --- 最終登録日時　取得　SQL--
        const val getChatMemberLastRegistDate =
            " SELECT MAX(registDate)    FROM chatMember    WHERE chatGroupId = ? ;"

        /*******************************************************************************************************************************
         * サーバー関係
         *******************************************************************************************************************************/
        // --- チャットメンバー情報　取得　処理 ---
        const val srvGetChatMember = " SELECT      chatGroupId      ,rgId             ,empName          ,profileImage     ,comID            ,comName          ,registDate       ,updateDate       ,deleted        FROM [dbo].[Chat_GetChatMember](@1) "

        // --- チャットメンバー　保存処理 ---
        const val srvUpsertChatMember = "EXECUTE [dbo].[upsert_chatMember] @1, @2 "

        // --- チャットメンバー　削除処理 ---
        const val srvDeleteChatMember = "EXECUTE [dbo].[delete_chatMember] @1, @2 "

        // --- チャットメンバー　存在確認処理 ---
        const val srvChatMemberExist = " SELECT [dbo].[Chat_CheckChatMemberExist](@1, @2) "
    }
}
