/*
 * Holds SQL text as constants, for two targets: T-SQL calls to a server with numbered parameters
 * (@1, @2, …), and statements on a local empMaster table with "?" placeholders that are bound by
 * position. The three server reads return the same 29 employee columns in the same order as the
 * local insert's column list after _id, so a row read in column order lines up with the insert's
 * 29 "?" marks. The delete reuses that same 29-value layout. The search queries join empMaster
 * with local recommendData, sectionMaster and facilityMaster rows. Each query needs its arguments
 * supplied in the order its placeholders appear.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * The interface declares no members of its own; it only carries the companion constants below,
 * which callers read as MdlEmpMaster.<name>.
 */
interface MdlEmpMaster : MdlBase {
    /**
     * Each entry is a const val, so it is a compile-time String that is inlined where it is used.
     */
    companion object {
        const val srvGetEmpMaster = "SELECT " +
                "\t\t   [rgId] " +
                "                      ,[comID] " +
                "                      ,[empName] " +
                "                      ,[empNameKana] " +
                "                      ,[mailAddressDisplay] " +
                "                      ,[mailAddress] " +
                "                      ,[mailAddressMobile] " +
                "                      ,[phoneNoCom] " +
                "                      ,[phoneNoComMobile] " +
                "                      ,[phoneNoHome] " +
                "                      ,[phoneNoHomeMobile] " +
                "                      ,[sectionID] " +
                "                      ,[positionID] " +
                "                      ,[authID] " +
                "                      ,[accessTime] " +
                "                      ,[studiedAt] " +
                "                      ,[birth] " +
                "                      ,[empAddressEasy] " +
                "                      ,[birthPlace] " +
                "                      ,[sipId] " +
                "                      ,[comName] " +
                "                      ,[sectionName] " +
                "                      ,[profileImage] " +
                "                      ,[positionName] " +
                "                      ,[selfIntroduction] " +
                "                      ,[isSameCom] " +
                "                      ,[registDate] " +
                "                      ,[updateDate] " +
                "                      ,[deleted]" +
                "               FROM [dbo].[Stakeholder_GetStakeholderList](@1, @2)" +
                " "

        const val srvGetEmpMasterDetails = "SELECT " +
                "\t\t   [rgId] " +
                "                      ,[comID] " +
                "                      ,[empName] " +
                "                      ,[empNameKana] " +
                "                      ,[mailAddressDisplay] " +
                "                      ,[mailAddress] " +
                "                      ,[mailAddressMobile] " +
                "                      ,[phoneNoCom] " +
                "                      ,[phoneNoComMobile] " +
                "                      ,[phoneNoHome] " +
                "                      ,[phoneNoHomeMobile] " +
                "                      ,[sectionID] " +
                "                      ,[positionID] " +
                "                      ,[authID] " +
                "                      ,[accessTime] " +
                "                      ,[studiedAt] " +
                "                      ,[birth] " +
                "                      ,[empAddressEasy] " +
                "                      ,[birthPlace] " +
                "                      ,[sipId] " +
                "                      ,[comName] " +
                "                      ,[sectionName] " +
                "                      ,[profileImage] " +
                "                      ,[positionName] " +
                "                      ,[selfIntroduction] " +
                "                      ,[isSameCom] " +
                "                      ,[registDate] " +
                "                      ,[updateDate] " +
                "                      ,[deleted]" +
                "               FROM [dbo].[Stakeholder_GetStakeholder](@1)" +
                " "

        const val srvGetEmpMasterSipId = "SELECT " +
                " [rgId] " +
                "                      ,[comID] " +
                "                      ,[empName] " +
                "                      ,[empNameKana] " +
                "                      ,[mailAddressDisplay] " +
                "                      ,[mailAddress] " +
                "                      ,[mailAddressMobile] " +
                "                      ,[phoneNoCom] " +
                "                      ,[phoneNoComMobile] " +
                "                      ,[phoneNoHome] " +
                "                      ,[phoneNoHomeMobile] " +
                "                      ,[sectionID] " +
                "                      ,[positionID] " +
                "                      ,[authID] " +
                "                      ,[accessTime] " +
                "                      ,[studiedAt] " +
                "                      ,[birth] " +
                "                      ,[empAddressEasy] " +
                "                      ,[birthPlace] " +
                "                      ,[sipId] " +
                "                      ,[comName] " +
                "                      ,[sectionName] " +
                "                      ,[profileImage] " +
                "                      ,[positionName] " +
                "                      ,[selfIntroduction] " +
                "                      ,[isSameCom] " +
                "                      ,[registDate] " +
                "                      ,[updateDate] " +
                "                      ,[deleted]" +
                "               FROM [dbo].[Stakeholder_GetStakeholderSipId](@1, @2)" +
                " "

        /**
         * Inserts one employee row locally. _id gets a literal null, so the caller binds exactly
         * 29 values, in the column order from rgId to deleted. For example, the first bound value
         * goes to rgId, the twelfth to sectionID and the last to deleted. Binding 28 or 30 values
         * mismatches the placeholder count.
         */
        const val insertEmpMaster = "INSERT INTO [empMaster] " +
                "            (_id" +
                "            ,[rgId] " +
                "            ,[comID] " +
                "            ,[empName] " +
                "            ,[empNameKana] " +
                "            ,[mailAddressDisplay] " +
                "            ,[mailAddress] " +
                "            ,[mailAddressMobile] " +
                "            ,[phoneNoCom] " +
                "            ,[phoneNoComMobile] " +
                "            ,[phoneNoHome] " +
                "            ,[phoneNoHomeMobile] " +
                "            ,[sectionID] " +
                "            ,[positionID] " +
                "            ,[authID] " +
                "            ,[accessTime] " +
                "            ,[studiedAt] " +
                "            ,[birth] " +
                "            ,[empAddressEasy] " +
                "            ,[birthPlace] " +
                "            ,[sipId] " +
                "            ,[comName] " +
                "            ,[sectionName] " +
                "            ,[profileImage] " +
                "            ,[positionName] " +
                "            ,[selfIntroduction] " +
                "            ,[isSameCom] " +
                "            ,[registDate] " +
                "            ,[updateDate] " +
                "            ,[deleted] " +
                "            ) " +
                "    VALUES " +
                "              (null" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             ,?" +
                "             );"

        /**
         * Has no WHERE clause, so it removes every row in empMaster.
         */
        const val deleteAllEmpMaster = "DELETE FROM empMaster "

        /**
         * Takes 29 placeholders: rgId, comID, then 27 "? IS NOT NULL" tests. That matches
         * insertEmpMaster's count, so the same 29-value array can be bound here. Only the first
         * two values select the row. The other 27 never refer to a column, but each must be
         * non-null for the WHERE clause to hold. For example, binding a null in any of the 27
         * slots makes that test false, and no row is deleted, even when rgId and comID match.
         */
        const val deleteEmpMaster = "DELETE FROM empMaster " +
                "      WHERE rgId     = ? " +
                "       AND   comID    = ? " +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "       AND   ? IS NOT NULL" +
                "     ;"

        const val srvUpdatePushInfo = "EXECUTE [dbo].[update_empMaster_pushInfo]" +
                " @1, @2, @3 "

        const val srvRemovePushInfo = "EXECUTE [dbo].[delete_empMaster_pushInfo]" +
                " @1 "

        const val srvMergeEmpMasterFrequent = "EXECUTE [dbo].[update_empMaster_accessTime]" +
                " @1 "

        /**
         * Searches employees and sections together. Bind three values in order: the rgId whose
         * recommendData counts apply, then the pattern for targetName, then the pattern for
         * nameKana. The LEFT JOIN keeps employees with no matching recommendData row, giving them
         * a NULL recommendCount. Section rows get 0 and sort by sectionIDOrder, while employee
         * rows use sortColumn 0. For example, an employee with count 5 comes before a section with
         * 0, and sections with orders 2 and 7 follow in that order. UNION removes rows that are
         * identical across all columns.
         */
        const val getTargetInfo = " SELECT " +
                "                targetType" +
                "               ,targetId" +
                "               ,targetComId" +
                "               ,comName" +
                "               ,targetName" +
                "               ,imageName" +
                "               ,nameKana" +
                "               ,isSameCom" +
                "    FROM ( " +
                "       SELECT " +
                "           'rgId'             AS targetType  " +
                "                  ,em.rgId           AS targetId    " +
                "                  ,em.comID          AS targetComId " +
                "                  ,em.comName        AS comName     " +
                "                  ,em.empName        AS targetName  " +
                "                  ,em.profileImage   AS imageName   " +
                "                  ,em.empNameKana    AS nameKana    " +
                "                  ,rd.recommendCount AS recommendCount" +
                "                  ,0                 AS sortColumn  " +
                "                  ,em.isSameCom      AS isSameCom " +
                "               FROM empMaster AS em " +
                "               LEFT JOIN (SELECT targetId, recommendCount" +
                "                    FROM recommendData " +
                "               WHERE rgId = ? " +
                "                      AND deleted = '0'" +
                "               ) AS rd ON rd.targetId = em.rgId" +
                "       WHERE em.deleted = '0' " +
                "      UNION " +
                "       SELECT " +
                "           'sectionId'     AS targetType  " +
                "                ,sectionId      AS targetId    " +
                "                ,comId          AS targetComId " +
                "                ,comName        AS comName     " +
                "                ,sectionName    AS targetName  " +
                "                ,sectionImage   AS imageName   " +
                "                ,''             AS nameKana    " +
                "                ,0              AS recommendCount" +
                "                ,sectionIDOrder AS sortColumn " +
                "                ,'1'            AS isSameCom " +
                "       FROM sectionMaster" +
                "       WHERE deleted = '0' " +
                " ) AS target" +
                " WHERE targetName LIKE ? " +
                "    OR nameKana   LIKE ? " +
                " ORDER BY recommendCount DESC, sortColumn " +
                " ; "

        /**
         * Same search as getTargetInfo, but it merges facilityMaster rows instead of sectionMaster
         * and binds the same three values in the same order. targetType is returned under the
         * column name _id, which Android's CursorAdapter requires. accessTime and sipId are
         * constant '' in both halves, so callers get them only to keep the same column set as
         * getTargetInfoByName. Facility rows have recommendCount 0 and '1' for isSameCom, and they
         * order by facilityIDOrder after any employee with a higher count.
         */
        const val getTargetInfoByEmpFacility = " SELECT " +
                "                   targetType    AS    _id" +
                "                  ,targetId" +
                "                  ,targetComId" +
                "                  ,comName" +
                "                  ,targetName" +
                "                  ,imageName" +
                "                  ,nameKana" +
                "                  ,recommendCount" +
                "                  ,accessTime" +
                "                  ,sipId" +
                "                  ,isSameCom" +
                "       FROM ( " +
                "       SELECT " +
                "           'rgId'             AS targetType   " +
                "                      ,em.rgId           AS targetId     " +
                "                      ,em.comID          AS targetComId  " +
                "                      ,em.comName        AS comName      " +
                "                      ,em.empName        AS targetName   " +
                "                      ,em.profileImage   AS imageName    " +
                "                      ,em.empNameKana    AS nameKana     " +
                "                      ,rd.recommendCount AS recommendCount " +
                "                      ,''                AS accessTime   " +
                "                      ,''                AS sipId        " +
                "                      ,em.isSameCom      AS isSameCom    " +
                "                      ,0                 AS sortColumn " +
                "                FROM empMaster AS em " +
                "                LEFT JOIN (SELECT targetId, recommendCount" +
                "                      FROM recommendData " +
                "                 WHERE rgId = ? " +
                "                        AND deleted = '0'" +
                "                 ) AS rd ON rd.targetId = em.rgId" +
                "          WHERE em.deleted = '0' " +
                "        UNION " +
                "         SELECT " +
                "             'facilityId'     AS targetType " +
                "                    ,facilityID      AS targetId   " +
                "                    ,comID           AS targetComId" +
                "                    ,comName         AS comName    " +
                "                    ,facilityName    AS targetName " +
                "                    ,facilityImage   AS imageName  " +
                "                    ,''              AS nameKana   " +
                "                    ,0               AS recommendCount" +
                "                    ,''              AS accessTime " +
                "                    ,''              AS sipId      " +
                "                    ,'1'             AS isSameCom  " +
                "                    ,facilityIDOrder AS sortColumn" +
                "         FROM facilityMaster" +
                "         WHERE deleted = '0' " +
                " ) AS target" +
                " WHERE targetName LIKE ? " +
                "    OR nameKana   LIKE ? " +
                " ORDER BY recommendCount DESC, sortColumn " +
                " ; "

        /**
         * Searches employees only, with five values bound in order: the recommendData owner's
         * rgId, an rgId to leave out, a comID pattern, a targetName pattern and a nameKana
         * pattern. The second value removes that one employee from the results. The comID LIKE
         * lets a pattern such as "%" match every non-null company rather than a single one. Unlike
         * the union queries, it returns each employee's real accessTime and sipId. Results are
         * ordered only by recommendCount, highest first.
         */
        const val getTargetInfoByName = " SELECT " +
                "                             'rgId'             AS _id" +
                "          \t\t       ,em.rgId           AS targetId" +
                "               ,em.comID          AS targetComId" +
                "               ,em.comName        AS comName" +
                "               ,em.empName        AS targetName" +
                "               ,em.profileImage   AS imageName" +
                "               ,em.empNameKana    AS nameKana" +
                "               ,rd.recommendCount AS recommendCount" +
                "          ,em.accessTime     AS accessTime" +
                "          ,em.sipId          AS sipId" +
                "          ,em.isSameCom      AS isSameCom" +
                "    FROM empMaster AS em" +
                "           LEFT JOIN (SELECT targetId, recommendCount" +
                "                  FROM recommendData " +
                "            WHERE rgId = ? " +
                "                   AND deleted = '0'" +
                "          ) AS rd ON rd.targetId = em.rgId" +

                " WHERE em.deleted = '0' " +
                "       AND em.rgId != ? " +
                "           AND em.comID LIKE ? " +
                "            AND ( " +
                "                 targetName LIKE ? " +
                "        OR   nameKana   LIKE ? " +
                "    ) " +
                " ORDER BY recommendCount DESC  " +
                "    ; "

        /**
         * This is a format template, not a bindable statement: both %s markers must be filled, for
         * example with String.format, before the SQL is prepared. The first fills the IN list. The
         * second must finish the CASE expression, including its END. For example, "'a','b'" and
         * "WHEN 'a' THEN 0 WHEN 'b' THEN 1 END" return employee a before b, keeping the caller's
         * order. Ids placed in the text need quoting as literals, or the caller puts "?" marks
         * there and binds them. There is no deleted filter here.
         */
        const val getTargetInfoByRgId = " SELECT " +
                " 'rgId'             AS targetType" +
                " ,em.rgId           AS targetId" +
                " ,em.comID          AS targetComId" +
                " ,em.comName        AS comName" +
                " ,em.empName        AS targetName" +
                " ,em.profileImage   AS imageName" +
                " ,em.empNameKana    AS nameKana" +
                " ,em.isSameCom      AS isSameCom" +
                "   FROM empMaster AS em" +
                " WHERE targetId IN (%s)" +
                " ORDER BY CASE targetId %s"

        /**
         * Fetches only empName, sectionID and profileImage for the rgId bound to the single "?".
         * It does not check deleted, so it can return a row whose deleted flag is set.
         */
        const val getEmpMasterEmpInfo = "SELECT   " +
                " empName       " +
                ",sectionID     " +
                ",profileImage " +
                "FROM empMaster " +
                " WHERE rgId = ? " +
                " ; "
    }
}
