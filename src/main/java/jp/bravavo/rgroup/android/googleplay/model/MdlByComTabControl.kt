/*
 * Holds SQL for per-comID tab settings: a server query listing comID, tabID and visible in
 * tabOrder, and local SQLite statements to insert, read back and delete those rows.
 */
package jp.bravavo.rgroup.android.googleplay.model

interface MdlByComTabControl  : MdlBase {
    companion object{


        //Get
        const val srvGetByComTabControl =
            "SELECT " +
                    "[comID]        " +
                    ", [tabID]        " +
                    ", [visible]   " +
                    "FROM [dbo].[ByComTabControl_GetByComTabControlList](@1)   " +
                    "ORDER BY tabOrder "

        /**
         * Returns only rows whose visible is the text '1' and has no ORDER BY, so the server's
         * tabOrder is not kept locally.
         */
        const val getByComTabControl =
             " SELECT      " +
                    "[comID]        " +
                    ",[tabID]       " +
                    ",[visible]   " +
                    "FROM [byComTabControl]     " +
                    "WHERE comID = ?    " +
                    "AND visible = '1'    " +
                    ";   "


        /**
         * Its three ? values are comID, tabID and visible; deleteByComTabControl has three
         * placeholders in that same order, so binding a null visible there deletes nothing.
         */
        const val insertByComTabControl =
            " INSERT INTO [byComTabControl]            " +
                    "(_id                   " +
                    ", [comID]              " +
                    ", [tabID]              " +
                    ", [visible])     " +
                    "VALUES               " +
                    "(null              " +
                    ",?                 " +
                    ",?                 " +
                    ",?      " +
                    ");"


        //Del
            const val deleteByComTabControl =
                       "DELETE FROM byComTabControl " +
                               " WHERE comID = ? " +
                               "     AND tabID = ? " +
                               "     AND ? IS NOT NULL " +
                               "   ; "





    }
}
