/*
 * Holds query text for holidays. The server query reads holidayDate, languageId and holidayTitle
 * from a parameterless dbo function, and the local queries wipe, refill and read back a
 * holidayList table with those same three fields.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 *
 * 休日項目用　モデル
 *
 */

interface MdlHolidayList :MdlBase{
    /**
     * The local read aliases holidayDate as _id and has no WHERE or ORDER BY, so it returns every
     * stored row in no set order; the insert gives _id null and binds date, language, title in
     * that order.
     */
    companion object {
        // 休日項目取得用クエリ
        const val getHolidayListMonth: String =
                " SELECT     holidayDate AS _id      " +
                ",languageId              " +
                ",holidayTitle          " +
                "FROM holidayList         ; "

        // 休日項目追加用クエリ
        const val insertHolidayList =
                " INSERT INTO [holidayList]               " +
                "(_id                         " +
                ",[holidayDate]               " +
                ",[languageId]                " +
                ",[holidayTitle]              " +
                ")          VALUES                 " +
                "(null            " +
                ",?             " +
                ",?             " +
                ",?             " +
                ");  "

        // 休日項目削除用クエリ
        const val deleteAllHolidayList = " DELETE FROM [holidayList] ;"

        //休日項目一覧取得
        const val srvGetHolidayList  = "SELECT " +
                                        "  [holidayDate]           " +
                                        ",[languageId]            " +
                                        ",[holidayTitle]  " +
                                        "FROM [dbo].[HolidayList_GetHolidayList]()"
    }
}
