/*
 * Gathers the SQL strings for the facility master table comMaster, along with two day-name
 * constants. The SQLite statements clear the whole table, insert one row, read one row by comID,
 * and list rows through a query assembled from three fragments. The server statement reads the
 * same 24 columns from a dbo table function that takes one parameter. Its column list runs in the
 * same order as the insert's placeholders, so a server row can be bound field by field into
 * insertCompany.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * insertCompany passes null for _id and binds 24 values in column order, comID first and deleted
 * last. getCompany returns comID as _id and has no deleted filter, so it finds a row by comID
 * whatever its deleted flag.
 */
interface MdlComMaster: MdlBase {

    /**
     * Each constant is a const val in an interface companion, so callers reach it as
     * MdlComMaster.getCompany without an instance.
     */
    companion object {
        const val SUN = "SUN"
        const val MON = "MON"

        /*******************************************************************************************************************************
         * SQLite関係
         *******************************************************************************************************************************/
        // --- 施設(テナント)マスタ情報INSERT用SQL ---
        const val insertCompany = "    INSERT INTO [comMaster]                            (_id                                       ,[comID]                                   ,[comName]                                 ,[comAbbreviation]                         ,[representative]                          ,[comManagerName]                          ,[mailAddress]                             ,[phoneNo]                                 ,[zipNo]                                   ,[comAddress]                              ,[comAddress2]                             ,[note]                                    ,[salaryCloseDate]                         ,[salaryPayDay]                            ,[demonstrate]                             ,[shiftMinute]                             ,[fileSharingMegaSizeByCom]                ,[fileSharingMegaSizeByEmp]                ,[IPAddressAllow]                          ,[IPAddressAllowKind]                      ,[comImage]                                ,[calendarDisplayWeekly]                   ,[registDate]                              ,[updateDate]                              ,[deleted]                                 )                  VALUES                     (null                  ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     ,?                     );      "

        // --- 施設マスタ情報の全削除 処理SQL ---
        const val deleteAllCompany = "DELETE FROM [comMaster] ; "

        // --- 施設マスタ情報の情報 取得 処理SQL ---
        const val getCompany = "SELECT         comID AS _id                    ,comName                         ,comAbbreviation                 ,representative                  ,comManagerName                  ,mailAddress                     ,phoneNo                         ,zipNo                           ,comAddress                      ,comAddress2                     ,note                            ,salaryCloseDate                 ,salaryPayDay                    ,demonstrate                     ,shiftMinute                     ,fileSharingMegaSizeByCom        ,fileSharingMegaSizeByEmp        ,IPAddressAllow                  ,IPAddressAllowKind              ,comImage                        ,calendarDisplayWeekly           ,registDate                      ,updateDate                      ,deleted                   FROM comMaster   WHERE comID = ?   ; "

        // --- 施設マスタ情報の情報 一覧取得 処理SQL ---
        const val getCompanyList1 = "SELECT       comID AS _id        ,comName             ,comImage        FROM comMaster       WHERE deleted = '0' "
        /**
         * Placed between getCompanyList1 and getCompanyList3, this adds a name filter, and it
         * starts with AND because getCompanyList1 already ends in a WHERE on deleted. The pattern
         * holds no wildcard, so the bound value must carry any %: binding %Tok% matches names
         * containing Tok, while binding Tok matches only that exact name.
         */
        const val getCompanyList2 = " AND ( comName LIKE ?  ) "
        /**
         * Closes the list query in either form, and the leading spaces keep the fragments apart.
         * Filtered, the pieces join as ... WHERE deleted = '0' AND ( comName LIKE ? ) ORDER BY
         * comID ; and unfiltered as ... WHERE deleted = '0' ORDER BY comID ; so both forms are
         * ordered by comID.
         */
        const val getCompanyList3 = " ORDER BY comID ; "

        //サーバー系
        // --- 施設マスタ情報の情報 取得 処理 ---
        const val srvGetCompany = " SELECT                                              [comID]                                 ,[comName]                               ,[comAbbreviation]                       ,[representative]                        ,[comManagerName]                        ,[mailAddress]                           ,[phoneNo]                               ,[zipNo]                                 ,[comAddress]                            ,[comAddress2]                           ,[note]                                  ,[salaryCloseDate]                       ,[salaryPayDay]                          ,[demonstrate]                           ,[shiftMinute]                           ,[fileSharingMegaSizeByCom]              ,[fileSharingMegaSizeByEmp]              ,[IPAddressAllow]                        ,[IPAddressAllowKind]                    ,[comImage]                              ,[calendarDisplayWeekly]                 ,[registDate]                            ,[updateDate]                            ,[deleted]                     FROM [dbo].[Com_GetComMasterList](@1) ;"

    }
}
