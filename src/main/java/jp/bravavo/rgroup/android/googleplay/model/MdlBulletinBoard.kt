/*
 * Holds the bulletin board SQL as constants: server reads, scalar checks and EXECUTE calls in SQL
 * Server style with numbered @n parameters, and statements for a local SQLite copy with ?
 * placeholders. The twelve columns of srvGetThreadList and srvGetThread line up in order with the
 * twelve placeholders of insertBulletinBoard. The eleven columns of srvGetArticle and
 * srvGetArticleDetail line up the same way with those of insertBulletinBoardArticle. Local rows
 * are then read back with getThread or getArticleThreadId, and removed one at a time or in bulk by
 * the delete statements.
 */
package jp.bravavo.rgroup.android.googleplay.model

interface MdlBulletinBoard : MdlBase {

    /**
     * srvGetThreadList below keeps only ten rows; TOP takes the first ten of the ORDER BY, so they
     * are the ten newest by registDate, with threadID DESC breaking ties between equal dates.
     */
    companion object {
        //[List of Logins KeyValue] BulletinBoard
        //Target_Type
        const val TargetTypeRgId = "rgId"
        const val TargetTypeComId  = "comId"

        //is Look?
        const val Looked = "1"
        /**
         * Looked and NotLooked are text, not numbers, so they match only the strings "1" and "0";
         * the local reads likewise filter on deleted = '0' as text.
         */
        const val NotLooked = "0"

        //[List of Logins Server] BulletinBoard
        //Get
        //Get_List
        const val srvGetThreadList =
            " SELECT TOP 10        " +
                    "[threadID]            " +
                    ",[rgId]                " +
                    ",[threadName]          " +
                    ",[articleId]           " +
                    ",[article]             " +
                    ",[articleCount]        " +
                    ",[empName]             " +
                    ",[unreadCount]         " +
                    ",[intervalTime]        " +
                    ",[registDate]          " +
                    ",[updateDate]          " +
                    ",[deleted]        " +
                    "FROM [dbo].[BulletinBoard_GetThreadList](@1, @2, @3)  " +
                    "ORDER BY registDate DESC, threadID DESC; "


        /**
         * Returns the same twelve columns as srvGetThreadList from three parameters, so one column
         * mapping fits both; it has neither TOP nor ORDER BY, so any row order is the function's
         * own.
         */
        const val srvGetThread =
            " SELECT        " +
                    "[threadID]            " +
                    ",[rgId]                " +
                    ",[threadName]          " +
                    ",[articleId]           " +
                    ",[article]             " +
                    ",[articleCount]        " +
                    ",[empName]             " +
                    ",[unreadCount]         " +
                    ",[intervalTime]        " +
                    ",[registDate]          " +
                    ",[updateDate]          " +
                    ",[deleted]        " +
                    "FROM [dbo].[BulletinBoard_GetThread](@1, @2, @3)  " +
                    "; "


        /**
         * Takes four parameters where the thread reads take three, and returns only nine columns,
         * leaving out articleCount, unreadCount and intervalTime, so its rows do not fill
         * insertBulletinBoard's twelve placeholders. It keeps the ten newest by registDate, with
         * threadID breaking ties.
         */
        const val srvGetArticleSearch =
            " SELECT TOP 10               " +
                    "[threadID]            " +
                    ",[rgId]                " +
                    ",[threadName]          " +
                    ",[articleId]           " +
                    ",[article]             " +
                    ",[empName]             " +
                    ",[registDate]          " +
                    ",[updateDate]          " +
                    ",[deleted]        " +
                    "FROM [dbo].[BulletinBoard_GetSearchList](@1, @2, @3, @4)  " +
                    "ORDER BY registDate DESC, threadID DESC; "

        /**
         * Selects the same eleven columns as srvGetArticle but without TOP or ORDER BY, so every
         * row the function returns comes back in its own order.
         */
        const val srvGetArticleDetail =
            " SELECT         " +
                    "[threadId]            " +
                    ",[articleId]           " +
                    ",[article]             " +
                    ",[readCount]           " +
                    ",[empName]             " +
                    ",[comId]               " +
                    ",[imageName]           " +
                    ",[readResult]          " +
                    ",[registDate]          " +
                    ",[updateDate]          " +
                    ",[deleted]        " +
                    "FROM [dbo].[BulletinBoard_GetArticleDetail](@1, @2, @3) "

        /**
         * Keeps the ten highest articleId values, highest first; its eleven columns match
         * insertBulletinBoardArticle's column list in order, so a fetched row can be bound
         * position by position.
         */
        const val srvGetArticle =
            " SELECT TOP 10         " +
                    "[threadId]            " +
                    ",[articleId]           " +
                    ",[article]             " +
                    ",[readCount]           " +
                    ",[empName]             " +
                    ",[comId]               " +
                    ",[imageName]           " +
                    ",[readResult]          " +
                    ",[registDate]          " +
                    ",[updateDate]          " +
                    ",[deleted]       " +
                    "FROM [dbo].[BulletinBoard_GetArticleList](@1, @2, @3)  " +
                    "ORDER BY articleId DESC;  "

        /**
         * Ordered by sortColumn, which is not among the six selected columns, so the order comes
         * from the server function and cannot be rebuilt from the returned data.
         */
        const val srvGetReadersList =
            " SELECT                        " +
                    "[rgId]                " +
                    ",[comId]               " +
                    ",[empName]             " +
                    ",[comName]             " +
                    ",[profileImage]        " +
                    ",[looked]         " +
                    "FROM [dbo].[BulletinBoard_GetReadersList](@1, @2, @3)   " +
                    "ORDER BY sortColumn; "

        /**
         * Yields one unnamed scalar column from one parameter, unlike
         * MdlBase.srvGetNewArrivalsCount, which returns four named columns from two parameters.
         */
        const val srvGetArticleNewArrivalsCount =
            "SELECT [dbo].[BulletinBoard_GetNewArrivalCount](@1)"



        //Ins
        const val srvInsertBulletinBoardThread =
            "EXECUTE [dbo].[insert_bulletinBoard] @1, @2, @3, @4"


        const val srvInsertBulletinBoardArticle =
            "EXECUTE [dbo].[insert_bulletinBoardArticleItem] @1, @2, @3, @4, @5, @6, @7 "


        const val srvUpdateBulletinBoardRead =
            "EXECUTE [dbo].[update_bulletinBoardArticle_Read] @1, @2, @3 "


        /**
         * A scalar function call like srvGetArticleNewArrivalsCount, so the result is read from
         * the first and only column of a single row.
         */
        const val srvCheckMaxArticleCount =
            "SELECT [dbo].[BulletinBoard_CheckMaxArticleCount](@1); "


        /**
         * Returns six columns per entry for one parameter and has no ORDER BY, so entries arrive
         * in the function's own order.
         */
        const val srvGetAuthorityList =
            "SELECT                           " +
                    "[targetType]            " +
                    ",[targetComId]           " +
                    ",[targetId]              " +
                    ",[comName]               " +
                    ",[targetName]            " +
                    ",[fileName]          " +
                    "FROM [dbo].[BulletinBoard_GetAuthorityList](@1) "


        //[List of Logins Sqlite](1) BulletinBoard
        //Ins
        const val insertBulletinBoard =
            " INSERT INTO [bulletinBoard]            " +
                    "(_id                       " +
                    ",[threadID]                " +
                    ",[rgId]                    " +
                    ",[threadName]              " +
                    ",[articleID]               " +
                    ",[article]             " +
                    ",[articleCount]            " +
                    ",[empName]             " +
                    ",[unreadCount]             " +
                    ",[intervalTime]            " +
                    ",[registDate]              " +
                    ",[updateDate]              " +
                    ",[deleted]            " +
                    ")      " +
                    "VALUES               " +
                    "(null              " +
                    ",?             " +
                    ",?             " +
                    ",?             " +
                    ",?             " +
                    ",?             " +
                    ",?             " +
                    ",?             " +
                    ",?             " +
                    ",?             " +
                    ",?             " +
                    ",?             " +
                    ",?             " +
                    ");  "

        /**
         * _id gets a literal null, so eleven values are bound, in the same order as the columns
         * srvGetArticle returns, from threadId through deleted.
         */
        const val insertBulletinBoardArticle =
            "INSERT INTO [bulletinBoardArticle]            " +
                    "(_id                     " +
                    ",[threadId]              " +
                    ",[articleId]             " +
                    ",[article]               " +
                    ",[readCount]             " +
                    ",[empName]               " +
                    ",[comId]                 " +
                    ",[imageName]             " +
                    ",[readResult]            " +
                    ",[registDate]            " +
                    ",[updateDate]            " +
                    ",[deleted]               " +
                    ")                  " +
                    "VALUES                         " +
                    "(null                    " +
                    ",?                       " +
                    ",?                       " +
                    ",?                       " +
                    ",?                       " +
                    ",?                       " +
                    ",?                       " +
                    ",?                       " +
                    ",?                       " +
                    ",?                       " +
                    ",?                       " +
                    ",?                       " +
                    ");            "

        /**
         * Aliases threadID as _id, the column name Android's CursorAdapter requires. Returns every
         * stored thread whose deleted is the text '0', with no row limit, newest registDate first
         * and threadID breaking ties as on the server.
         */
        const val getThread =
            " SELECT " +
                    "    [threadID] as _id" +
                    "    ,[threadName]" +
                    "    ,[article]" +
                    "    ,[articleCount]" +
                    "    ,[empName]" +
                    "    ,[unreadCount]" +
                    "    ,[intervalTime]" +
                    "    ,[registDate]" +
                    "  FROM [bulletinBoard]" +
                    "  WHERE deleted = '0'" +
                    "  ORDER BY registDate desc, threadID desc "

        /**
         * Reads one thread's articles: the single ? is the threadId, articleId becomes _id, rows
         * whose deleted is not '0' are skipped, and the highest articleId comes first.
         */
        const val getArticleThreadId =
            "SELECT       " +
                    "articleId as _id      " +
                    ",article               " +
                    ",readCount             " +
                    ",empName               " +
                    ",comId                 " +
                    ",imageName             " +
                    ",readResult            " +
                    ",registDate          " +
                    "FROM bulletinBoardArticle  " +
                    "WHERE threadId = ?    " +
                    "AND deleted = '0'  " +
                    "ORDER BY articleId DESC "

        //Del


        const val deleteAllBulletinBoard =
            " DELETE FROM bulletinBoard " +
                    " ;"

        /**
         * The WHERE clause limits this to the articles of one bound threadID, while
         * deleteAllBulletinBoard above empties the whole bulletinBoard table. The two per-row
         * deletes below have twelve and eleven placeholders, the same counts as
         * insertBulletinBoard and insertBulletinBoardArticle. The leading values of those inserts
         * are threadID and then articleId, as the WHERE clauses expect. If any value bound to an
         * IS NOT NULL slot is null, the condition is false and no row is deleted.
         */
        const val deleteAllBulletinBoardArticle =
            "DELETE FROM bulletinBoardArticle " +
                    " WHERE threadID = ? " +
                    " ; "

        // the extra placeholders only have to be bound to non-null values
        const val deleteBulletinBoard =
            "DELETE FROM bulletinBoard " +
                    " WHERE threadID = ? " +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "  ;"


        // the extra placeholders only have to be bound to non-null values
        const val deleteBulletinBoardArticle =
            "DELETE FROM bulletinBoardArticle " +
                    " WHERE threadID = ? " +
                    "    AND articleID = ?" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "    AND ? IS NOT NULL" +
                    "  ; "
    }
}
