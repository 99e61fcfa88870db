/*
 * Holds the SQL, as string constants on the companion of a customer model interface, for reading
 * and writing customer rows in a local customerMaster table and for querying and updating
 * customers on a SQL Server database through dbo functions and a stored procedure. The local
 * statements take positional ? arguments, and the server statements take numbered @n markers, so
 * every caller must pass values in exactly the order written here. The 30 columns returned by the
 * server selects are in the same order as the 30 bind slots of the local insert, so a fetched
 * server row can be copied into the local table position by position. The local single-row delete
 * is padded with dummy slots to the same 30 arguments, so one argument array fits both the insert
 * and the delete. Because each padding slot must be non-null, a null among those values leaves the
 * row in place. The full delete has no WHERE, so it clears the rows of every comID.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * Extends MdlBase and declares no members of its own. Everything it adds lives in the companion
 * object and is reached as MdlCustomer.NAME without an instance.
 */
interface MdlCustomer : MdlBase
{
    // Each entry is a const val, so the compiler inlines its value at every use site, and changing
    // a statement means rebuilding its callers. Any code that reads results by column index
    // depends on the column order written in these strings.
    companion object {
        // 最大所有社員数
        const val MAX_OWNER_EMP = 30

        // ローカルDB 操作用
        const val getCustomerList = "SELECT" +
                "        customerID as _id" +
                "        ,customerName" +
                "             ,customerEmpName" +
                "          ,phoneNo" +
                "                  ,phoneNoMobile" +
                "            ,mailAddress" +
                "              ,positionName" +
                "         FROM customerMaster " +
                " WHERE comID = ?" +
                "         AND deleted = '0'" +
                "   ORDER BY customerID" +
                "   ; "

        /**
         * Takes two arguments in order, comID then customerID, and keeps only rows whose deleted
         * column equals the string '0'. A missing or deleted customer therefore gives an empty
         * result, not an error. Unlike getCustomerList, which returns customerID under the name
         * _id, this select returns neither ID nor registDate, updateDate or deleted. Its indexes
         * start at customerName, so index 6 is industryKindID and index 7 is industryName. The
         * tab-only fragment adds whitespace and nothing else.
         */
        const val getCustomerDetails = "SELECT" +
                "        customerName" +
                "        \t\t" +
                "       ,customerNameKana" +
                "                 ,customerEmpName" +
                "                  ,customerEmpNameKana" +
                "              ,sectionName" +
                "                      ,positionName" +
                "                     ,industryKindID" +
                "                   ,industryName" +
                "                     ,zipCode" +
                "                          ,address1" +
                "                         ,address2" +
                "                         ,phoneNo" +
                "                          ,phoneNoMobile" +
                "                    ,faxNo" +
                "                            ,mailAddress" +
                "                      ,url" +
                "                              ,employeeCount" +
                "                    ,note" +
                "                             ,mobileAllow" +
                "                      ,ownerRgIds" +
                "                       ,ownerNames" +
                "                       ,authorityRgIds" +
                "                   ,authorityNames" +
                "                   ,registRgId" +
                "                       ,registName" +
                "                   FROM customerMaster" +
                "      WHERE comID      = ?" +
                "        AND customerID = ?" +
                "        AND deleted    = '0'" +
                "    ; "

        /**
         * Passes null for _id, so that column's value is left to the table definition. The other
         * 30 columns are filled from arguments 1 to 30, numbered alongside. The order matches the
         * server selects column for column; for example, argument 11 and the eleventh server
         * column are both industryKindID. registDate, updateDate and deleted are stored exactly as
         * given, so a row inserted with deleted other than '0' is hidden from both local selects.
         * deleteCustomer takes the same 30 arguments but compares only the first two.
         */
        const val insertCustomer = "INSERT INTO customerMaster " +
                "   (  _id" +
                "                               ,comID" +
                "                            ,customerID" +
                "                       ,authorityRgIds" +
                "                   ,authorityNames" +
                "                   ,customerName" +
                "                     ,customerNameKana" +
                "                 ,customerEmpName" +
                "                  ,customerEmpNameKana" +
                "              ,sectionName" +
                "                      ,positionName" +
                "                     ,industryKindID" +
                "                   ,industryName" +
                "                     ,zipCode" +
                "                          ,address1" +
                "                         ,address2" +
                "                         ,phoneNo" +
                "                          ,phoneNoMobile" +
                "                    ,faxNo" +
                "                            ,mailAddress" +
                "                      ,url" +
                "                              ,employeeCount" +
                "                    ,note" +
                "                             ,mobileAllow" +
                "                      ,ownerRgIds" +
                "                       ,ownerNames" +
                "                       ,registRgId" +
                "                       ,registName" +
                "                       ,registDate" +
                "                       ,updateDate" +
                "                       ,deleted" +
                "                          )" +
                "                            VALUES" +
                "             (  " +
                "            null " +
                "        ,?" +            //  1:comID
                "            ,?" +        //  2:customerID
                "            ,?" +        //  3:authorityRgIds
                "            ,?" +        //  4:authorityNames
                "            ,?" +        //  5:customerName
                "            ,?" +        //  6:customerNameKana
                "            ,?" +        //  7:customerEmpName
                "            ,?" +        //  8:customerEmpNameKana
                "            ,?" +        //  9:sectionName
                "            ,?" +        // 10:positionName
                "            ,?" +        // 11:industryKindID
                "            ,?" +        // 12:industryName
                "            ,?" +        // 13:zipCode
                "            ,?" +        // 14:address1
                "            ,?" +        // 15:address2
                "            ,?" +        // 16:phoneNo
                "            ,?" +        // 17:phoneNoMobile
                "            ,?" +        // 18:faxNo
                "            ,?" +        // 19:mailAddress
                "            ,?" +        // 20:url
                "            ,?" +        // 21:employeeCount
                "            ,?" +        // 22:note
                "            ,?" +        // 23:mobileAllow
                "            ,?" +        // 24:ownerRgIds
                "            ,?" +        // 25:ownerNames
                "            ,?" +        // 26:registRgId
                "            ,?" +        // 27:registName
                "            ,?" +        // 28:registDate
                "            ,?" +        // 29:updateDate
                "            ,?" +        // 30:deleted
                "            );    " +
                "  "

        // 顧客テーブルの全削除
        const val deleteAllCustomer = "DELETE" +
                " FROM customerMaster" +
                "\t\t;"

        // comID と customerID 以降の ? は残りのバインド引数を受けるためのダミー条件
        const val deleteCustomer = "DELETE" +
                " FROM customerMaster " +
                "  WHERE comID = ?" +
                "         AND customerID = ?" +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    AND ? IS NOT NULL " +
                "    ; "

        // サーバーDB 操作用
        const val srvCheckAuthorityCount = "SELECT [dbo].[Customer_CheckAuthorityCount](@1); "

        const val srvGetCustomerDetails = "SELECT" +
                "         [comID]" +
                "                            ,[customerID]" +
                "                       ,[authorityRgIds]" +
                "                   ,[authorityNames]" +
                "                   ,[customerName]" +
                "                     ,[customerNameKana]" +
                "                 ,[customerEmpName]" +
                "                  ,[customerEmpNameKana]" +
                "              ,[sectionName]" +
                "                      ,[positionName]" +
                "                     ,[industryKindID]" +
                "                   ,[industryName]" +
                "                     ,[zipCode]" +
                "                          ,[address1]" +
                "                         ,[address2]" +
                "                         ,[phoneNo]" +
                "                          ,[phoneNoMobile]" +
                "                    ,[faxNo]" +
                "                            ,[mailAddress]" +
                "                      ,[url]" +
                "                              ,[employeeCount]" +
                "                    ,[note]" +
                "                             ,[mobileAllow]" +
                "                      ,[ownerRgIds]" +
                "                       ,[ownerNames]" +
                "                       ,[registRgId]" +
                "                       ,[registName]" +
                "                       ,[registDate]" +
                "                       ,[updateDate]" +
                "                       ,[deleted]" +
                "                      FROM [dbo].[Customer_GetCustomerMasterDetails](@1, @2) "

        const val srvGetCustomerList = "SELECT" +
                "           [comID]" +
                "                            ,[customerID]" +
                "                       ,[authorityRgIds]" +
                "                   ,[authorityNames]" +
                "                   ,[customerName]" +
                "                     ,[customerNameKana]" +
                "                 ,[customerEmpName]" +
                "                  ,[customerEmpNameKana]" +
                "              ,[sectionName]" +
                "                      ,[positionName]" +
                "                     ,[industryKindID]" +
                "                   ,[industryName]" +
                "                     ,[zipCode]" +
                "                          ,[address1]" +
                "                         ,[address2]" +
                "                         ,[phoneNo]" +
                "                          ,[phoneNoMobile]" +
                "                    ,[faxNo]" +
                "                            ,[mailAddress]" +
                "                      ,[url]" +
                "                              ,[employeeCount]" +
                "                    ,[note]" +
                "                             ,[mobileAllow]" +
                "                      ,[ownerRgIds]" +
                "                       ,[ownerNames]" +
                "                       ,[registRgId]" +
                "                       ,[registName]" +
                "                       ,[registDate]" +
                "                       ,[updateDate]" +
                "                       ,[deleted]" +
                "                     FROM [dbo].[Customer_GetCustomerMasterList](@1, @2, @3, @4) "

        const val srvUpsertCustomer = "EXECUTE [dbo].[upsert_customerMaster]" +
                " @1,@2,@3,@4,@5,@6,@7,@8,@9,@10,@11,@12,@13,@14,@15,@16,@17,@18,@19,@20,@21,@22,@23 "
    }
}
