/*
 * Collects the SQL text and code values used for shared files, in two groups. Strings without a
 * srv prefix run against a local fileSharing table with ? placeholders. They list rows whose
 * deleted is '0', newest registDate first, with fileID returned as _id; insert sixteen bound
 * values in column order while _id gets null; and delete either all rows or one rgId and fileID
 * pair. The srv strings address a SQL Server database through dbo functions and procedures with
 * parameters numbered @1, @2 and so on, so their bind order is fixed by position; the server list
 * returns at most ten rows, newest first.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * The body holds only the companion object, so every value is read as MdlFileSharing.NAME and
 * nothing has to implement the interface to use it.
 */
interface MdlFileSharing :MdlBase {
    companion object {
        /**
         * Int flags 0 and 1, kept apart from the String digit codes below; compare them only with
         * integer values, since 0 here and "0" in NOTREADWRIT are different types in Kotlin.
         */
        const val File_ReadOnly = 0
        const val File_Deletable = 1

        /**
         * Single-digit access codes held as Strings: 4, 6 and 0. Every digit in the Permission
         * values below is one of these, so Permission640, for example, reads as READWRITE,
         * READONLY, NOTREADWRIT in that order.
         */
        const val READONLY = "4"
        const val READWRITE = "6"
        const val NOTREADWRIT = "0"

        /**
         * Held as Strings, so they compare as text, not numbers. All five start with 6, their last
         * two digits range over 0, 4 and 6, and the third digit is never above the second: 600,
         * 640, 644, 660, 666.
         */
        const val Permission600 = "600"
        const val Permission640 = "640"
        const val Permission644 = "644"
        const val Permission660 = "660"
        const val Permission666 = "666"

        /**
         * Upper limit of 500 for a file-sharing comment; the insert binds comment as it is with no
         * length check in the SQL, so the limit must be applied before binding.
         */
        const val FILESHARING_COMMENT_MAX_LENGTH = 500

        // ファイル共有一覧取得用クエリ
        const val getFileSharingList:String =
                "SELECT                          fileID as _id                " +
                ",rgId                        " +
                ",comID                       " +
                ",fileName                    " +
                ",empName                     " +
                ",fileSize                    " +
                ",mimeType                    " +
                ",registDate             " +
                "FROM fileSharing             " +
                "WHERE deleted = '0'          " +
                "ORDER BY registDate DESC     ; "

        // ファイル共有追加用クエリ
        const val insertFileSharing =
                " INSERT INTO [fileSharing]            " +
                        "(_id                             " +
                        ",[rgId]                          " +
                        ",[comID]                         " +
                        ",[fileID]                        " +
                        ",[empName]                       " +
                        ",[shareLevel]                    " +
                        ",[isDeletable]                   " +
                        ",[isEditable]                    " +
                        ",[authorityRgIds]                " +
                        ",[authorityEmpNames]             " +
                        ",[fileName]                      " +
                        ",[fileSize]                      " +
                        ",[mimeType]                      " +
                        ",[comment]                       " +
                        ",[registDate]                    " +
                        ",[updateDate]                    " +
                        ",[deleted]                       " +
                        ")      VALUES               " +
                        "(null              " +
                        ",?             " +
                        ",?             " +
                        ",?             " +
                        ",?             " +
                        ",?             " +
                        ",?             " +
                        ",?             " +
                        ",?             " +
                        ",?             " +
                        ",?             " +
                        ",?             " +
                        ",?             " +
                        ",?             " +
                        ",?             " +
                        ",?             " +
                        ",?             " +
                        ");  "

        // ファイル共有削除用クエリ
        const val deleteAllFileSharing = " DELETE FROM fileSharing  ;"
        /**
         * Binds fourteen values. The first two match rgId and fileID, and each of the other twelve
         * only has to be non-null, because a single null makes its IS NOT NULL test false and then
         * no row is deleted. Example: binding rgId 'A', fileID 'F' and twelve non-null values
         * removes all rows with that pair.
         */
        const val deleteFileSharing: String =
                " DELETE FROM fileSharing  " +
                        "WHERE rgId         = ?    " +
                        "AND fileID       = ?    " +
                        "AND ? IS NOT NULL       " +
                        "AND ? IS NOT NULL       " +
                        "AND ? IS NOT NULL       " +
                        "AND ? IS NOT NULL       " +
                        "AND ? IS NOT NULL       " +
                        "AND ? IS NOT NULL       " +
                        "AND ? IS NOT NULL       " +
                        "AND ? IS NOT NULL       " +
                        "AND ? IS NOT NULL       " +
                        "AND ? IS NOT NULL       " +
                        "AND ? IS NOT NULL       " +
                        "AND ? IS NOT NULL     ; "






        //fileSharing一覧取得
        const val srvGetFileSharingList = " SELECT TOP 10                     " +
                                "rgId                    " +
                                ",comID                   " +
                                ",fileID                  " +
                                ",empName                 " +
                                ",shareLevel              " +
                                ",isDeletable             " +
                                ",isEditable              " +
                                ",authorityRgIds          " +
                                ",authorityEmpNames       " +
                                ",fileName                " +
                                ",fileSize                " +
                                ",mimeType                " +
                                ",comment                 " +
                                ",registDate              " +
                                ",updateDate              " +
                                ",deleted            " +
                                "FROM [dbo].[FileSharing_GetFileSharingList](@1, @2, @3) " +
                                " ORDER BY registDate DESC "

        //fileSharing情報取得
        const val srvGetFileSharing = " SELECT                      " +
                                "rgId                    " +
                                ",comID                   " +
                                ",fileID                  " +
                                ",empName                 " +
                                ",shareLevel              " +
                                ",isDeletable             " +
                                ",isEditable              " +
                                ",authorityRgIds          " +
                                ",authorityEmpNames       " +
                                ",fileName                " +
                                ",fileSize                " +
                                ",mimeType                " +
                                ",comment                 " +
                                ",registDate              " +
                                ",updateDate              " +
                                ",deleted            " +
                                "FROM [dbo].[FileSharing_GetFileSharing](@1, @2, @3)" +
                                " "

        // 共有ファイル削除
        const val srvDeleteFileSharing = "EXECUTE [dbo].[delete_FileSharing] @1, @2 "

        // 共有ファイル更新
        const val srvUpsertFileSharing = "EXECUTE [dbo].[upsert_FileSharing] @1, @2, @3, @4, @5, @6, @7, @8 "

        // 共有ファイルサイズ取得
        const val srvGetFileSharingFileSize = " SELECT [dbo].[FileSharing_GetFileSharingFileSize](@1) "

    }

}
