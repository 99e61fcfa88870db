/*
 * Holds SQL text as compile-time string constants for a timeline of entries, each tagged by
 * pageName. One set works on a local TimeLine table with ? placeholders; the other, written in
 * T-SQL with @n parameters, reads rows from server-side functions. The server queries return the
 * same 21 data columns, in the same order, that insertTimeLine binds, so a fetched row can be
 * stored locally by binding its values in column order, and deleteTimeLine takes that same order.
 * Nothing here runs a query: callers must pass arguments in the order each statement lists its
 * placeholders.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * Adds no members of its own beyond the MdlBase contract; its only content is the companion's
 * constants, reached as MdlTimeLine.name without an instance.
 */
interface MdlTimeLine : MdlBase {
    /**
     * Every constant here is a const val, so Kotlin inlines its text where it is used; code
     * compiled against an older value keeps that value until it is rebuilt.
     */
    companion object {

        /**
         * Returns a single entry's columns for one bound _id. The key is renamed to Id, so a
         * cursor from this query must read the column "Id", while getTimeLine and the other local
         * selects expose it as "_id". The ORDER BY only matters if more than one row shares that
         * _id.
         */
        const val getTimeLineDetails = "SELECT _id As Id" +
                                            "    ,pageName" +
                                            "    ,rgId" +
                                            "      ,comID" +
                                            "     ,comName" +
                                            "     ,empName" +
                                            "     ,profileImage" +
                                            "    ,generalIdLong" +
                                            "     ,generalIdStr" +
                                            "    ,generalName" +
                                            "    ,dateTimeStart" +
                                            "     ,dateTimeEnd" +
                                            "    ,outingTime" +
                                            "    ,returnTime" +
                                            "    ,allDay" +
                                            "    ,dayAfterDay" +
                                            "    ,generalText" +
                                            "    ,textTitle" +
                                            "    ,generalContents" +
                                            "    ,empNamesRead" +
                                            "          ,registDate" +
                                            "            ,updateDate" +
                                            "          FROM TimeLine" +
                                            "    WHERE _id = ?" +
                                            "     ORDER BY registDate DESC" +
                                            "  ; "

        /**
         * Takes no arguments and returns the whole local table, newest registDate first, with the
         * key left under its own name _id.
         */
        const val getTimeLine = "SELECT " +
                    "    _id" +
                    "        ,pageName" +
                    "    ,rgId" +
                    "      ,comID" +
                    "     ,comName" +
                    "     ,empName" +
                    "     ,profileImage" +
                    "    ,generalIdLong" +
                    "     ,generalIdStr" +
                    "    ,generalName" +
                    "    ,dateTimeStart" +
                    "     ,dateTimeEnd" +
                    "    ,outingTime" +
                    "    ,returnTime" +
                    "    ,allDay" +
                    "    ,dayAfterDay" +
                    "    ,generalText" +
                    "    ,textTitle" +
                    "    ,generalContents" +
                    "       ,empNamesRead" +
                    "          ,registDate" +
                    "            ,updateDate" +
                    "          FROM TimeLine" +
                    "    ORDER BY registDate DESC  ;"

        /**
         * Looks up the notifyToAll entries for one group and item. It binds rgId first and
         * generalIdStr second, the same filter and order as deleteNotifyToAll. It has no ORDER BY,
         * so when several rows match, their order is whatever the database yields.
         */
        const val getNotifyToAllDetails = "SELECT _id" +
            "               ,pageName" +
            "             ,rgId" +
            "                 ,comID" +
            "                ,comName" +
            "              ,empName" +
            "              ,profileImage" +
            "         ,generalIdLong" +
            "        ,generalIdStr" +
            "         ,generalName" +
            "          ,dateTimeStart" +
            "        ,dateTimeEnd" +
            "          ,outingTime" +
            "           ,returnTime" +
            "           ,allDay" +
            "               ,dayAfterDay" +
            "          ,generalText" +
            "          ,textTitle" +
            "            ,generalContents" +
            "      ,empNamesRead" +
            "         ,registDate" +
            "           ,updateDate" +
            "         FROM TimeLine" +
            "         WHERE pageName = 'notifyToAll'" +
            "    AND rgId = ?" +
            "            AND generalIdStr = ?" +
            "  ; "

        /**
         * Binds four arguments in this order: the generalIdStr matched by mail rows, the exact
         * empNamesRead matched by schedule and scheduleNotice rows, a LIKE pattern for those same
         * schedule rows, and the rgId matched by bulletinBoard, notifyToAll and sipLog rows. A row
         * is returned if any one of the three parenthesised branches holds. For the LIKE,
         * generalName is wrapped in commas, so a value of "A,B,C" is tested as ",A,B,C,". A
         * pattern such as "%,B,%" then matches the whole name B but not "BB" or "AB". Results come
         * back newest first.
         */
        const val getTimeLineProfile = "SELECT _id" +
                                "    ,pageName" +
                                "    ,rgId" +
                                "      ,comID" +
                                "     ,comName" +
                                "     ,empName" +
                                "     ,profileImage" +
                                "    ,generalIdLong" +
                                "     ,generalIdStr" +
                                "    ,generalName" +
                                "    ,dateTimeStart" +
                                "     ,dateTimeEnd" +
                                "    ,outingTime" +
                                "    ,returnTime" +
                                "    ,allDay" +
                                "    ,dayAfterDay" +
                                "    ,generalText" +
                                "    ,textTitle" +
                                "    ,generalContents" +
                                "    ,empNamesRead" +
                                "          ,registDate" +
                                "            ,updateDate" +
                                "          FROM TimeLine" +
                                "    WHERE (pageName = 'mail' AND generalIdStr = ?)" +
                                "     OR ((pageName = 'schedule' OR pageName = 'scheduleNotice') " +
                                "\t        AND (empNamesRead = ?  OR  (',' || generalName || ',') LIKE ( ? ) ))" +
                                "     OR ((   pageName = 'bulletinBoard'" +
                                "          OR pageName = 'notifyToAll'" +
                                "          OR pageName = 'sipLog'" +
                                "         ) AND rgId = ?)" +
                                " ORDER BY registDate DESC " +
                                ";"

        /**
         * The key is given as a literal null, so exactly 21 placeholders remain, bound pageName
         * through updateDate in the listed order. The SELECT list of every srv query follows that
         * same order. Adding or moving a column means changing this list, the placeholder count,
         * deleteTimeLine and the server selects together.
         */
        const val insertTimeLine =
                        "INSERT INTO [TimeLine]" +
                        "                 (_id" +
                        "                           ,[pageName]" +
                        "                    ,[rgId]" +
                        "                        ,[comID]" +
                        "                       ,[comName]" +
                        "                     ,[empName]" +
                        "                     ,[profileImage]" +
                        "                ,[generalIdLong]" +
                        "               ,[generalIdStr]" +
                        "                ,[generalName]" +
                        "                 ,[dateTimeStart]" +
                        "               ,[dateTimeEnd]" +
                        "                 ,[outingTime]" +
                        "                  ,[returnTime]" +
                        "                  ,[allDay]" +
                        "                      ,[dayAfterDay]" +
                        "                 ,[generalText]" +
                        "                 ,[textTitle]" +
                        "                   ,[generalContents]" +
                        "             ,[empNamesRead]" +
                        "                ,[registDate]" +
                        "                  ,[updateDate]" +
                        "                 )" +
                        "                        VALUES" +
                        "                   (null" +
                        "              ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "                 ,?" +
                        "       ); "

        /**
         * Takes the same 21 arguments, in the same order, as insertTimeLine, so one argument array
         * can drive both. At the returnTime, dayAfterDay, generalText, empNamesRead and updateDate
         * positions the stored column is not compared; the condition only requires the bound value
         * itself to be non-null. A null in any position therefore matches no row: "col = NULL" is
         * never true in SQL, and "? IS NOT NULL" fails. The other sixteen columns must equal their
         * arguments exactly, so every stored row identical in those columns is deleted.
         */
        const val deleteTimeLine =
            "DELETE FROM timeLine " +
                    " WHERE pageName = ?" +
                    "         AND   rgId = ?" +
                    "             AND   comID = ?" +
                    "            AND   comName = ?" +
                    "          AND   empName = ?" +
                    "          AND   profileImage = ?" +
                    "     AND   generalIdLong = ?" +
                    "    AND   generalIdStr = ?" +
                    "     AND   generalName = ?" +
                    "      AND   dateTimeStart = ?" +
                    "    AND   dateTimeEnd = ?" +
                    "      AND   outingTime = ?" +
                    "       AND   ? IS NOT NULL" +
                    "        AND   allDay = ?" +
                    "           AND   ? IS NOT NULL" +
                    "        AND   ? IS NOT NULL" +
                    "        AND   textTitle = ?" +
                    "        AND   generalContents = ?" +
                    "  AND   ? IS NOT NULL" +
                    "        AND   registDate = ?" +
                    "       AND   ? IS NOT NULL" +
                    "          ; "

        /**
         * Has no WHERE clause and empties the local table in one statement, whatever the pageName
         * or group.
         */
        const val deleteAllTimeLine = "DELETE FROM TimeLine ;"

        /**
         * Removes at most the rows carrying the one bound _id, the same key that
         * getTimeLineDetails and updateTimeLineGeneralTextForId address.
         */
        const val deleteTimeLineForId = "DELETE FROM TimeLine " +
                            " WHERE _id = ? " +
                            " ; "

        /**
         * Removes every local entry of one group, across all pageName values, including mail and
         * schedule rows that carry that rgId.
         */
        const val deleteTimeLineForRgId = "DELETE FROM TimeLine " +
                " WHERE rgId = ? " +
                " ;"

        /**
         * Uses the same filter and argument order as getNotifyToAllDetails, rgId then
         * generalIdStr, with pageName fixed to 'notifyToAll'. Rows of other pages with the same
         * ids are left alone.
         */
        const val deleteNotifyToAll = "DELETE FROM TimeLine " +
                " WHERE pageName = 'notifyToAll' " +
                "   AND rgId = ? " +
                "           AND generalIdStr = ? " +
                " ; "

        /**
         * The new text is the first argument and the _id the second, the reverse of the order the
         * clauses might suggest. Only generalText changes; updateDate and every other column keep
         * their stored values.
         */
        const val updateTimeLineGeneralTextForId =
                        "UPDATE TimeLine" +
                        " SET  generalText = ? " +
                        " WHERE _id = ? " +
                        " ; "

        const val srvGetTimeLine =
                "SELECT TOP 10" +
                "                   [pageName]" +
                "              ,[rgId]" +
                "                  ,[comId]" +
                "                 ,[comName]" +
                "               ,[empName]" +
                "               ,[profileImage]" +
                "          ,[generalIdLong]" +
                "         ,[generalIdStr]" +
                "          ,[generalName]" +
                "           ,[dateTimeStart]" +
                "         ,[dateTimeEnd]" +
                "           ,[outingTime]" +
                "            ,[returnTime]" +
                "            ,[allDay]" +
                "                ,[dayAfterDay]" +
                "           ,[generalText]" +
                "           ,[textTitle]" +
                "             ,[generalContents]" +
                "       ,[empNamesRead]" +
                "          ,[registDate]" +
                "            ,[updateDate]" +
                "        FROM [dbo].[TimeLine_GetData](@1, @2, @3, @4, @5)" +
                "  ORDER BY [registDate] DESC "

        /**
         * Returns the full column set from TimeLine_GetLookedMail for three arguments. Unlike
         * srvGetTimeLine it has neither TOP nor ORDER BY, so every row the function yields comes
         * back, in an order SQL does not fix.
         */
        const val srvGetLookedTimeLineMail =
                    "SELECT" +
                    "       [pageName]" +
                    "              ,[rgId]" +
                    "                  ,[comId]" +
                    "                 ,[comName]" +
                    "               ,[empName]" +
                    "               ,[profileImage]" +
                    "          ,[generalIdLong]" +
                    "         ,[generalIdStr]" +
                    "          ,[generalName]" +
                    "           ,[dateTimeStart]" +
                    "         ,[dateTimeEnd]" +
                    "           ,[outingTime]" +
                    "            ,[returnTime]" +
                    "            ,[allDay]" +
                    "                ,[dayAfterDay]" +
                    "           ,[generalText]" +
                    "           ,[textTitle]" +
                    "             ,[generalContents]" +
                    "       ,[empNamesRead]" +
                    "          ,[registDate]" +
                    "            ,[updateDate]" +
                    "        FROM [dbo].[TimeLine_GetLookedMail](@1, @2, @3)" +
                    "; "

        /**
         * Has the same shape and three @ arguments as srvGetLookedTimeLineMail but reads
         * TimeLine_GetLookedSchedule. It has no row limit and no ORDER BY, and its trailing space
         * ends the text without a semicolon.
         */
        const val srvGetLookedTimeLineSchedule =
            "SELECT" +
                    "       [pageName]" +
                    "              ,[rgId]" +
                    "                  ,[comId]" +
                    "                 ,[comName]" +
                    "               ,[empName]" +
                    "               ,[profileImage]" +
                    "          ,[generalIdLong]" +
                    "         ,[generalIdStr]" +
                    "          ,[generalName]" +
                    "           ,[dateTimeStart]" +
                    "         ,[dateTimeEnd]" +
                    "           ,[outingTime]" +
                    "            ,[returnTime]" +
                    "            ,[allDay]" +
                    "                ,[dayAfterDay]" +
                    "           ,[generalText]" +
                    "           ,[textTitle]" +
                    "             ,[generalContents]" +
                    "       ,[empNamesRead]" +
                    "          ,[registDate]" +
                    "            ,[updateDate]" +
                    "        FROM [dbo].[TimeLine_GetLookedSchedule](@1, @2, @3)" +
                    " "

        /**
         * Reads TimeLine_GetLookedNotifyToAll with three arguments and returns the same 21
         * columns. Rows fetched here can be stored locally with insertTimeLine and later found
         * through getNotifyToAllDetails by their rgId and generalIdStr.
         */
        const val srvGetLookedTimeLineNotifyToAll =
            "SELECT" +
                    "       [pageName]" +
                    "              ,[rgId]" +
                    "                  ,[comId]" +
                    "                 ,[comName]" +
                    "               ,[empName]" +
                    "               ,[profileImage]" +
                    "          ,[generalIdLong]" +
                    "         ,[generalIdStr]" +
                    "          ,[generalName]" +
                    "           ,[dateTimeStart]" +
                    "         ,[dateTimeEnd]" +
                    "           ,[outingTime]" +
                    "            ,[returnTime]" +
                    "            ,[allDay]" +
                    "                ,[dayAfterDay]" +
                    "           ,[generalText]" +
                    "           ,[textTitle]" +
                    "             ,[generalContents]" +
                    "       ,[empNamesRead]" +
                    "          ,[registDate]" +
                    "            ,[updateDate]" +
                    "        FROM [dbo].[TimeLine_GetLookedNotifyToAll](@1, @2, @3)" +
                    " "

        const val srvGetLookedTimeLineBulletinboard =
                                "SELECT" +
                                "       [pageName]" +
                                "              ,[rgId]" +
                                "                  ,[comId]" +
                                "                 ,[comName]" +
                                "               ,[empName]" +
                                "               ,[profileImage]" +
                                "          ,[generalIdLong]" +
                                "         ,[generalIdStr]" +
                                "          ,[generalName]" +
                                "           ,[dateTimeStart]" +
                                "         ,[dateTimeEnd]" +
                                "           ,[outingTime]" +
                                "            ,[returnTime]" +
                                "            ,[allDay]" +
                                "                ,[dayAfterDay]" +
                                "           ,[generalText]" +
                                "           ,[textTitle]" +
                                "             ,[generalContents]" +
                                "       ,[empNamesRead]" +
                                "          ,[registDate]" +
                                "            ,[updateDate]" +
                                "        FROM [dbo].[TimeLine_GetLookedBulletinBoard](@1, @2, @3, @4); "
    }
}
