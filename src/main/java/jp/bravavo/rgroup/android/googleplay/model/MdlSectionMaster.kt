/*
 * Holds the SQL that copies a company's section list from the server into a local sectionMaster
 * table. srvGetSectionMaster returns nine columns, from comID to sectionImage, in the same order
 * insertSectionMaster binds them after its null _Id, so each server row maps directly onto one
 * insert. deleteAllSectionMaster takes no parameters and empties the local table, whatever the
 * company.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * セクションマスターテーブル
 */

interface MdlSectionMaster : MdlBase {

    companion object {

// セクションマスター情報をセルサーバーから取得する時のSQL
        const val srvGetSectionMaster: String =
                "SELECT  [comID]                   " +
                        ",[comName]                 " +
                        ",[sectionID]               " +
                        ",[sectionIDOrder]          " +
                        ",[sectionName]             " +
                        ",[registDate]              " +
                        ",[updateDate]              " +
                        ",[deleted]                 " +
                        ",[sectionImage]      " +
                        "FROM [dbo].[Section_GetSectionList](@1) "

        // セクションマスター情報を全件削除する
        const val deleteAllSectionMaster: String = "DELETE FROM [sectionMaster] ;"


        // セクションマスター情報取得のinsert
        // commId
        // commname
        // sectionId
        // sectionIdorder
        // sectionName
        // registDate
        // updateDate
        // deleted
        // sectionImage
        const val insertSectionMaster: String =
        "INSERT INTO sectionMaster(" +
                "                _Id                                " +
                ",[comID]                           " +
                ",[comName]                         " +
                ",[sectionID]                       " +
                ",[sectionIDOrder]                  " +
                ",[sectionName]                     " +
                ",[registDate]                      " +
                ",[updateDate]                      " +
                ",[deleted]                         " +
                ",[sectionImage]                    " +
                ")        VALUES (" +
                "                null                               " +
                ",?                                 " +
                ",?                                 " +
                ",?                                 " +
                ",?                                 " +
                ",?                                 " +
                ",?                                 " +
                ",?                                 " +
                ",?                                 " +
                ",?                                 " +
                "); "
    }
}
