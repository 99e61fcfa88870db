/*
 * Part of the backend stand-in: the customer list and details (CtlCustomerList, CtlCustomerDetails).
 * customerMaster keeps owners and authorities as the app sends them ("type:id:comId,..."); the
 * functions answer them as plain rgIds with the staff names, the industry name and the registrant.
 */
package backend

object CustomerObjects {

    /** "rgId:1001:00000001,rgId:1002:00000001" -> "1001,1002" */
    private fun ids(column: String) = "REGEXP_REPLACE($column, '[^:,]*:([^:,]*):[^:,]*', '\$1')"

    /** the staff names of those rgIds, in their order */
    private fun names(column: String) = "COALESCE((SELECT LISTAGG(e.empName, ', ') WITHIN GROUP (ORDER BY LOCATE(':' || e.rgId || ':', $column))" +
            " FROM empMaster e WHERE LOCATE(':' || e.rgId || ':', $column) > 0), '')"

    /** customerMaster's 30 columns as the app reads them */
    private val CUSTOMER = "SELECT c.comID, c.customerID, ${ids("c.authorityRgIds")} AS authorityRgIds, ${names("c.authorityRgIds")} AS authorityNames," +
            " c.customerName, c.customerNameKana, c.customerEmpName, c.customerEmpNameKana, c.sectionName, c.positionName," +
            " c.industryKindID, COALESCE(i.industryName, '') AS industryName, c.zipCode, c.address1, c.address2, c.phoneNo," +
            " c.phoneNoMobile, c.faxNo, c.mailAddress, c.url, c.employeeCount, c.note, c.mobileAllow," +
            " ${ids("c.ownerRgIds")} AS ownerRgIds, ${names("c.ownerRgIds")} AS ownerNames, c.registRgId, COALESCE(r.empName, '') AS registName," +
            " c.registDate, c.updateDate, c.deleted" +
            " FROM customerMaster c LEFT JOIN industryMaster i ON i.comID = c.comID AND i.industryID = c.industryKindID" +
            " LEFT JOIN empMaster r ON r.rgId = c.registRgId"

    /** most owners or authorities a customer may have */
    private const val MAX_AUTHORITY = 30

    fun register() {
        // (rgId, word, offset, pages of 10): the user's company's customers that have no authority list or list the
        // user as an authority, owner or registrant, whose names hold the word, ordered by customerID
        Objects.functions["Customer_GetCustomerMasterList"] = Objects.fn(CUSTOMER +
                " WHERE c.deleted = '0' AND c.comID = (SELECT comID FROM empMaster WHERE rgId = ?1)" +
                " AND (c.authorityRgIds = '' OR c.registRgId = ?1 OR LOCATE(':' || ?1 || ':', c.authorityRgIds || ',' || c.ownerRgIds) > 0)" +
                " AND (c.customerName LIKE '%' || ?2 || '%' OR c.customerNameKana LIKE '%' || ?2 || '%'" +
                " OR c.customerEmpName LIKE '%' || ?2 || '%' OR c.customerEmpNameKana LIKE '%' || ?2 || '%')" +
                " ORDER BY c.customerID OFFSET CAST(?3 AS INT) ROWS FETCH NEXT CAST(?4 AS INT) * 10 ROWS ONLY")
        Objects.functions["Customer_GetCustomerMasterDetails"] = Objects.fn(CUSTOMER + " WHERE c.comID = ?1 AND c.customerID = ?2")
        Objects.functions["Industry_GetIndustryList"] = Objects.fn(
                "SELECT comID, industryID, industryOrder, industryName, registDate, updateDate, deleted FROM industryMaster WHERE comID = ?1")
        // 1 when the "type:id:comId,..." list has more entries than allowed, else 0
        Objects.functions["Customer_CheckAuthorityCount"] = Objects.fn("SELECT CASE WHEN ?1 <> ''" +
                " AND LENGTH(?1) - LENGTH(REPLACE(?1, ',', '')) + 1 > $MAX_AUTHORITY THEN 1 ELSE 0 END")
        // (comId, customerId, 17 fields from customerName to note, mobileAllow, owners, authorities, rgId): the app
        // only edits existing customers
        Objects.procedures["upsert_customerMaster"] = Objects.proc(23, "UPDATE customerMaster SET customerName = ?3," +
                " customerNameKana = ?4, customerEmpName = ?5, customerEmpNameKana = ?6, sectionName = ?7, positionName = ?8," +
                " industryKindID = ?9, zipCode = ?10, address1 = ?11, address2 = ?12, phoneNo = ?13, phoneNoMobile = ?14," +
                " faxNo = ?15, mailAddress = ?16, url = ?17, employeeCount = ?18, note = ?19, mobileAllow = ?20," +
                " ownerRgIds = ?21, authorityRgIds = ?22, updateDate = ${Objects.NOW} WHERE comID = ?1 AND customerID = ?2")
    }
}
