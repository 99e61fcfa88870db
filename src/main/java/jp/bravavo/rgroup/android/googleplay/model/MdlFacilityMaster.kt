/*
 * Holds SQL text for a facility master table: queries that read the local copy, one that pulls the
 * master from a server database through a table-valued function, and statements that replace or
 * remove local rows. The local list query is assembled in pieces: getFacilityList1 first, then
 * getFacilityList2 only when filtering by name, then getFacilityList3 for ordering. Local
 * statements bind values through ? placeholders, while the server query takes its single argument
 * as @1.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * Extends MdlBase and declares no members of its own; every statement sits in the companion as a
 * compile-time constant, so callers reach them through the interface name without needing an
 * instance.
 */
interface MdlFacilityMaster : MdlBase {
    /**
     * The 14 placeholders in deleteFacilityMaster equal the 14 in insertFacilityMaster, with comID
     * and facilityID first in both, so one argument list fits either statement; the other twelve
     * values only need to be non-null, and a null among them makes the WHERE false so nothing is
     * deleted. getTargetInfoByFacilityId is a format template: the first %s fills the IN list and
     * the second must supply the CASE branches and END, for example "WHEN 7 THEN 0 WHEN 3 THEN 1
     * END" for ids 7 and 3, so rows come back in that given order.
     */
    companion object {
        //企業毎／カテゴリー毎／順番毎
        const val getFacilityList1: String =
            " SELECT       " +
            "[comID] AS _id          " +
            ",[comName]               " +
            ",[facilityID]            " +
            ",[facilityName]          " +
            ",[facilityImage]     " +
            "FROM facilityMaster      " +
            "WHERE deleted = '0'     "
        /**
         * Appended after getFacilityList1, whose WHERE clause it extends with AND; the single ?
         * takes the name pattern, and wildcards such as % must be in the bound value because the
         * text adds none.
         */
        const val getFacilityList2: String = " AND ( facilityName LIKE ? ) "
        /**
         * Must come last, after the optional name filter, because an AND cannot follow ORDER BY;
         * rows sort by company, then category, then the facility's order number, the same order
         * the server and target queries use.
         */
        const val getFacilityList3: String =
            " ORDER BY comID, facilityCateID, facilityIDOrder "

        //施設情報取得
        const val getFacilityDetails: String =
            " SELECT        " +
            "[comID]                  " +
            ",[facilityID]             " +
            ",[facilityCateID]         " +
            ",[facilityName]           " +
            ",[facilityIDOrder]        " +
            ",[officeName]             " +
            ",[place]                  " +
            ",[note]                   " +
            ",[comName]                " +
            ",[facilityCateName]       " +
            ",[facilityImage]     " +
            "FROM facilityMaster   " +
            "WHERE comID = ?         " +
            "AND facilityID = ?  " +
            "; "


        /*
        * サーバー側処理メソッド
        */

        //施設マスター取得
        const val srvGetFacilityMaster: String =
            " SELECT        " +
            "[comID]                  " +
            ",[facilityID]             " +
            ",[facilityCateID]         " +
            ",[facilityName]           " +
            ",[facilityIDOrder]        " +
            ",[officeName]             " +
            ",[place]                  " +
            ",[note]                   " +
            ",[comName]                " +
            ",[facilityCateName]       " +
            ",[facilityImage]          " +
            ",[registDate]             " +
            ",[updateDate]             " +
            ",[deleted]           " +
            "FROM [dbo].[Facility_GetFacilityMasterList](@1)   " +
            "ORDER BY comID, facilityCateID, facilityIDOrder "

        /*
        * ローカル側処理メソッド
        */
        //施設マスター登録
        const val insertFacilityMaster: String =
            " INSERT INTO [facilityMaster]     " +
                "(_id                        " +
                ",[comID]                  " +
                ",[facilityID]             " +
                ",[facilityCateID]         " +
                ",[facilityName]           " +
                ",[facilityIDOrder]        " +
                ",[officeName]             " +
                ",[place]                  " +
                ",[note]                   " +
                ",[comName]                " +
                ",[facilityCateName]       " +
                ",[facilityImage]          " +
                ",[registDate]             " +
                ",[updateDate]             " +
                ",[deleted])          " +
                "VALUES         " +
                "(null        " +
                ",?           " +
                ",?           " +
                ",?           " +
                ",?           " +
                ",?           " +
                ",?           " +
                ",?           " +
                ",?           " +
                ",?           " +
                ",?           " +
                ",?           " +
                ",?           " +
                ",?           " +
                ",?           " +
                ");        "

        //施設マスター全削除
        const val deleteAllFacilityMaster: String = " DELETE FROM facilityMaster ;"

        //施設マスターコード削除
        const val deleteFacilityMaster: String =
            " DELETE FROM facilityMaster " +
            " WHERE comID = ?" +
            "           AND facilityID = ?" +
            "      AND ? IS NOT NULL" +
            "       AND ? IS NOT NULL" +
            "       AND ? IS NOT NULL" +
            "       AND ? IS NOT NULL" +
            "       AND ? IS NOT NULL" +
            "       AND ? IS NOT NULL" +
            "       AND ? IS NOT NULL" +
            "       AND ? IS NOT NULL" +
            "       AND ? IS NOT NULL" +
            "       AND ? IS NOT NULL" +
            "       AND ? IS NOT NULL" +
            "       AND ? IS NOT NULL" +
            "     ; "

        //予約対象拠点　取得
        const val getFacilityMaster: String =
            " SELECT       " +
            "'facilityId'    AS targetType        " +
            ",[facilityID]    AS targetId          " +
            ",[comID]         AS targetComId       " +
            ",[comName]       AS comName           " +
            ",[facilityName]  AS targetName        " +
            ",[facilityImage] AS imageName     " +
            "FROM facilityMaster       " +
            "WHERE facilityName LIKE ?    "+
            "AND deleted = '0'   "+
            "ORDER BY comID, facilityCateID, facilityIDOrder  "+
            "; "
        //予約対象の詳細　取得
        const val getTargetInfoByFacilityId: String =
            " SELECT       " +
            "'facilityId'    AS targetType        " +
            ",[facilityID]    AS targetId          " +
            ",[comID]         AS targetComId       " +
            ",[comName]       AS comName           " +
            ",[facilityName]  AS targetName        " +
            ",[facilityImage] AS imageName     " +
            "FROM facilityMaster       " +
            "WHERE facilityID IN (%s)  "+
            "ORDER BY CASE facilityID %s  "+
            "; "
    }
}
