/*
 * Provides query text for an industry list kept per company. The server query reads one company's
 * industries from a dbo function, taking the company as @1 and ordering by industryOrder, while
 * the local queries cache them in an industryMaster table. The local read and delete both filter
 * on comId, so replacing one company's rows leaves other companies' rows in place.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 *
 * 業種項目用　モデル
 *
 */
interface MdlIndustryMaster :MdlBase{
    /**
     * The insert gives _id null and binds seven values in the order comId, industryId,
     * industryOrder, industryName, registDate, updateDate, deleted, the same order as the seven
     * columns the server query returns, so a server row can be bound column by column. The local
     * read returns only rows whose deleted is '0', so rows saved with any other value stay in the
     * table but are hidden. The server side names comID and industryID with capital ID, while the
     * local table uses comId and industryId.
     */
    companion object {
        // 業種項目取得用クエリ
        const val getIndustryMaster  = "SELECT                      " +
                                        "comId               " +
                                        ",industryId          " +
                                        ",industryOrder       " +
                                        ",industryName    " +
                                        "FROM industryMaster  " +
                                        "WHERE comId  = ?       " +
                                        "AND deleted = '0'   " +
                                        "ORDER BY industryOrder "

        // 業種項目追加用クエリ
        const val insertIndustryMaster  = "INSERT INTO [industryMaster]                " +
                                                "(_id                          " +
                                                ",[comId]                      " +
                                                ",[industryId]                 " +
                                                ",[industryOrder]              " +
                                                ",[industryName]               " +
                                                ",[registDate]                 " +
                                                ",[updateDate]                 " +
                                                ",[deleted]                    " +
                                                ")                    " +
                                                "VALUES                               " +
                                                "(null                        " +
                                                ",?                           " +
                                                ",?                           " +
                                                ",?                           " +
                                                ",?                           " +
                                                ",?                           " +
                                                ",?                           " +
                                                ",?                           " +
                                                ");"

        // 業種項目削除
        const val deleteIndustryMaster  = "DELETE FROM [industryMaster]  WHERE comId = ? "

        //業種項目取得
        const val srvGetIndustryMaster  = "SELECT              "+
                                            "[comID]          " +
                                            ",[industryID]     " +
                                            ",[industryOrder]  " +
                                            ",[industryName]   " +
                                            ",[registDate]     " +
                                            ",[updateDate]     " +
                                            ",[deleted]        " +
                                            "FROM [dbo].[Industry_GetIndustryList](@1) " +
                                            " ORDER BY [industryOrder] "

    }
}
