/*
 * Part of the backend stand-in: the bulletin board objects (threads, articles, per-user read marks,
 * the threads' targets, search, the readers and the timeline's bulletin branch). A thread is seen by
 * the staff its targets name (`type:id:comId` as the app sends them: the whole company, a section
 * or one person), kept one row each in bulletinBoardAuthority; articles are numbered 1.. within
 * their thread, the first being the thread's own text.
 */
package backend

object BulletinBoardObjects {

    /** at most this many articles in a thread */
    const val MAX_ARTICLES = 1000

    /** the thread [t] is shown to the employee [v] (an empMaster alias) */
    private fun visible(t: String, v: String) = "EXISTS (SELECT 1 FROM bulletinBoardAuthority au WHERE au.threadID = $t.threadID AND" +
            " ((au.targetType = 'comId' AND au.targetId = $v.comID) OR (au.targetType = 'rgId' AND au.targetId = $v.rgId)" +
            " OR (au.targetType = 'sectionId' AND au.targetComID = $v.comID AND au.targetId = $v.sectionID)))"

    private fun minutesSince(column: String) = "DATEDIFF('MINUTE', PARSEDATETIME($column, 'yyyy/MM/dd HH:mm:ss'), CURRENT_TIMESTAMP)"

    /** has [v] (an rgId expression) read the article [a] */
    private fun read(a: String, v: String) = "EXISTS (SELECT 1 FROM bulletinBoardArticleRead r WHERE r.threadID = $a.threadID" +
            " AND r.articleID = $a.articleID AND r.rgId = $v)"

    /**
     * The 12 columns of the thread list for the viewer ?2 of company ?1: the latest article, its
     * poster and date (registDate, the paging key), the articles the viewer hasn't read.
     */
    private val THREADS = "SELECT t.threadID, t.rgId, t.threadName, la.articleID AS articleId, la.article," +
            " (SELECT COUNT(*) FROM bulletinBoardArticle a WHERE a.threadID = t.threadID AND a.deleted = '0') AS articleCount," +
            " le.empName," +
            " (SELECT COUNT(*) FROM bulletinBoardArticle a WHERE a.threadID = t.threadID AND a.deleted = '0' AND a.rgId <> v.rgId" +
            "   AND NOT ${read("a", "v.rgId")}) AS unreadCount," +
            " ${minutesSince("la.registDate")} AS intervalTime, la.registDate, t.updateDate, t.deleted" +
            " FROM bulletinBoard t JOIN empMaster v ON v.rgId = ?2" +
            " JOIN bulletinBoardArticle la ON la.threadID = t.threadID AND la.articleID =" +
            "   (SELECT MAX(a.articleID) FROM bulletinBoardArticle a WHERE a.threadID = t.threadID AND a.deleted = '0')" +
            " JOIN empMaster le ON le.rgId = la.rgId" +
            " WHERE t.deleted = '0' AND t.comID = ?1 AND ${visible("t", "v")}"

    /** The 11 columns of an article for the viewer ?1 in thread ?2; readResult '1' once read (or one's own). */
    private val ARTICLES = "SELECT a.threadID AS threadId, a.articleID AS articleId, a.article," +
            " (SELECT COUNT(*) FROM bulletinBoardArticleRead r WHERE r.threadID = a.threadID AND r.articleID = a.articleID) AS readCount," +
            " e.empName, a.comID AS comId, a.imageName," +
            " CASE WHEN a.rgId = v.rgId OR ${read("a", "v.rgId")} THEN '1' ELSE '0' END AS readResult," +
            " a.registDate, a.updateDate, a.deleted" +
            " FROM bulletinBoardArticle a JOIN bulletinBoard t ON t.threadID = a.threadID JOIN empMaster e ON e.rgId = a.rgId" +
            " JOIN empMaster v ON v.rgId = ?1" +
            " WHERE a.deleted = '0' AND t.deleted = '0' AND a.threadID = ?2 AND ${visible("t", "v")}"

    private const val COLUMNS = "pageName, rgId, comId, comName, empName, profileImage, generalIdLong, generalIdStr, generalName," +
            " dateTimeStart, dateTimeEnd, outingTime, returnTime, allDay, dayAfterDay, generalText, textTitle, generalContents," +
            " empNamesRead, registDate, updateDate"

    /**
     * The timeline's bulletin rows for the viewer ?2 of company ?1: the poster in rgId, comId (the
     * image's folder), the thread in generalIdStr, the article in generalName, the image in allDay,
     * the readers' rgIds in generalText, the thread's title in textTitle, the article in generalContents.
     */
    private val TIMELINE = "SELECT CAST('bulletinBoard' AS VARCHAR), CAST(a.rgId AS VARCHAR), CAST(e.comID AS VARCHAR)," +
            " CAST(c.comName AS VARCHAR), CAST(e.empName AS VARCHAR), CAST(COALESCE(e.profileImage, '') AS VARCHAR), CAST('' AS VARCHAR)," +
            " CAST(a.threadID AS VARCHAR), CAST(a.articleID AS VARCHAR), CAST('' AS VARCHAR), CAST('' AS VARCHAR), CAST('' AS VARCHAR)," +
            " CAST(${minutesSince("a.registDate")} AS VARCHAR), CAST(a.imageName AS VARCHAR), CAST('' AS VARCHAR)," +
            " CAST(COALESCE((SELECT LISTAGG(r.rgId, ',') WITHIN GROUP (ORDER BY r.readDate, r.rgId) FROM bulletinBoardArticleRead r" +
            " WHERE r.threadID = a.threadID AND r.articleID = a.articleID), '') AS VARCHAR)," +
            " CAST(t.threadName AS VARCHAR), CAST(a.article AS VARCHAR), CAST('' AS VARCHAR), CAST(a.registDate AS VARCHAR), CAST(a.updateDate AS VARCHAR)" +
            " FROM bulletinBoardArticle a JOIN bulletinBoard t ON t.threadID = a.threadID JOIN empMaster e ON e.rgId = a.rgId" +
            " JOIN comMaster c ON c.comID = e.comID JOIN empMaster v ON v.rgId = ?2" +
            " WHERE a.deleted = '0' AND t.deleted = '0' AND t.comID = ?1 AND ${visible("t", "v")}"

    fun register() {
        // @1 comId, @2 rgId, @3 "" or the registDate of the last row shown
        Objects.functions["BulletinBoard_GetThreadList"] = Objects.fn("$THREADS AND (?3 = '' OR la.registDate < ?3)")
        // @1 comId, @2 rgId, @3 threadId
        Objects.functions["BulletinBoard_GetThread"] = Objects.fn("$THREADS AND t.threadID = ?3")
        // @1 rgId, @2 threadId, @3 "" or the registDate of the last row shown
        Objects.functions["BulletinBoard_GetArticleList"] = Objects.fn("$ARTICLES AND (?3 = '' OR a.registDate < ?3)")
        // @1 rgId, @2 threadId, @3 articleId
        Objects.functions["BulletinBoard_GetArticleDetail"] = Objects.fn("$ARTICLES AND a.articleID = ?3")
        // @1 comId, @2 rgId, @3 "" or the registDate of the last row shown, @4 word (in the article or the thread's title)
        Objects.functions["BulletinBoard_GetSearchList"] = Objects.fn("SELECT t.threadID, a.rgId, t.threadName, a.articleID AS articleId," +
                " a.article, e.empName, a.registDate, a.updateDate, a.deleted" +
                " FROM bulletinBoardArticle a JOIN bulletinBoard t ON t.threadID = a.threadID JOIN empMaster e ON e.rgId = a.rgId" +
                " JOIN empMaster v ON v.rgId = ?2" +
                " WHERE a.deleted = '0' AND t.deleted = '0' AND t.comID = ?1 AND ${visible("t", "v")}" +
                " AND (?3 = '' OR a.registDate < ?3) AND (a.article LIKE '%' || ?4 || '%' OR t.threadName LIKE '%' || ?4 || '%')")
        // '1' when thread @1 already holds MAX_ARTICLES articles
        Objects.functions["BulletinBoard_CheckMaxArticleCount"] = Objects.fn("SELECT CASE WHEN COUNT(*) >= $MAX_ARTICLES THEN '1' ELSE '0' END" +
                " FROM bulletinBoardArticle WHERE threadID = ?1 AND deleted = '0'")
        // the targets of thread @1 in the order chosen, with their names and images
        Objects.functions["BulletinBoard_GetAuthorityList"] = Objects.fn("SELECT au.targetType, au.targetComID AS targetComId, au.targetId, c.comName," +
                " CASE au.targetType WHEN 'rgId' THEN e.empName WHEN 'sectionId' THEN s.sectionName ELSE c.comName END AS targetName," +
                " COALESCE(CASE au.targetType WHEN 'rgId' THEN e.profileImage WHEN 'sectionId' THEN s.sectionImage ELSE c.comImage END, '') AS fileName" +
                " FROM bulletinBoardAuthority au JOIN comMaster c ON c.comID = au.targetComID" +
                " LEFT JOIN empMaster e ON au.targetType = 'rgId' AND e.rgId = au.targetId" +
                " LEFT JOIN sectionMaster s ON au.targetType = 'sectionId' AND s.comID = au.targetComID AND s.sectionID = au.targetId" +
                " WHERE au.threadID = ?1 ORDER BY au.authorityOrder")
        // @1 threadId, @2 articleId, @3 '1' the readers only, '0' everyone the thread is shown to but the poster;
        // the readers first as they read it (sortColumn)
        Objects.functions["BulletinBoard_GetReadersList"] = Objects.fn("SELECT e.rgId, e.comID AS comId, e.empName, c.comName, e.profileImage," +
                " CASE WHEN r.rgId IS NULL THEN '0' ELSE '1' END AS looked," +
                " CASE WHEN r.rgId IS NULL THEN CONCAT('1 ', e.rgId) ELSE CONCAT('0 ', r.readDate, ' ', e.rgId) END AS sortColumn" +
                " FROM bulletinBoardArticle a JOIN bulletinBoard t ON t.threadID = a.threadID" +
                " JOIN empMaster e ON e.deleted = '0' AND e.rgId <> a.rgId AND ${visible("t", "e")}" +
                " JOIN comMaster c ON c.comID = e.comID" +
                " LEFT JOIN bulletinBoardArticleRead r ON r.threadID = a.threadID AND r.articleID = a.articleID AND r.rgId = e.rgId" +
                " WHERE a.threadID = ?1 AND a.articleID = ?2 AND (?3 = '0' OR r.rgId IS NOT NULL)")

        // @1 rgId, @2 title, @3 text (HTML), @4 targets `type:id:comId` joined by ","
        Objects.procedures["insert_bulletinBoard"] = Objects.Proc(4) { b, a ->
            val n = b.update("INSERT INTO bulletinBoard (comID, rgId, threadName, registDate, updateDate, deleted)" +
                    " SELECT comID, rgId, ?2, ${Objects.NOW}, ${Objects.NOW}, '0' FROM empMaster WHERE rgId = ?1", listOf(a[0], a[1]))
            if (n == 0) throw IllegalArgumentException("no employee ${a[0]}")
            val threadId = b.scalar("SELECT MAX(threadID) FROM bulletinBoard")
            b.update("INSERT INTO bulletinBoardArticle (threadID, articleID, rgId, comID, article, imageName, imageSize, imageType, registDate, updateDate, deleted)" +
                    " SELECT ?1, 1, rgId, comID, ?3, '', '', '', ${Objects.NOW}, ${Objects.NOW}, '0' FROM empMaster WHERE rgId = ?2",
                    listOf(threadId, a[0], a[2]))
            a[3]!!.split(',').forEachIndexed { i, target ->
                val (type, id, comId) = target.split(':')
                b.update("INSERT INTO bulletinBoardAuthority (threadID, targetType, targetId, targetComID, authorityOrder) VALUES (?1, ?2, ?3, ?4, ?5)",
                        listOf(threadId, type, id, comId, i.toString()))
            }
            emptyList()
        }
        // @1 threadId, @2 rgId, @3 the thread's title, @4 text (HTML), @5 image's server file name or "", @6 its size, @7 its type
        Objects.procedures["insert_bulletinBoardArticleItem"] = Objects.proc(7,
                "INSERT INTO bulletinBoardArticle (threadID, articleID, rgId, comID, article, imageName, imageSize, imageType, registDate, updateDate, deleted)" +
                        " SELECT t.threadID, (SELECT MAX(a.articleID) + 1 FROM bulletinBoardArticle a WHERE a.threadID = t.threadID)," +
                        " e.rgId, e.comID, ?4, ?5, ?6, ?7, ${Objects.NOW}, ${Objects.NOW}, '0'" +
                        " FROM bulletinBoard t JOIN empMaster e ON e.rgId = ?2 WHERE t.threadID = ?1 AND t.deleted = '0'",
                "UPDATE bulletinBoard SET updateDate = ${Objects.NOW} WHERE threadID = ?1")
        // @1 reader's rgId, @2 threadId, @3 articleId: one read mark a reader, none for the poster
        Objects.procedures["update_bulletinBoardArticle_Read"] = Objects.proc("INSERT INTO bulletinBoardArticleRead (threadID, articleID, rgId, readDate)" +
                " SELECT a.threadID, a.articleID, ?1, ${Objects.NOW} FROM bulletinBoardArticle a" +
                " WHERE a.threadID = ?2 AND a.articleID = ?3 AND a.rgId <> ?1 AND NOT ${read("a", "?1")}")
        // @1 rgId, @2 the screen's tab id
        Objects.procedures["upsert_screen_accessTime"] = Objects.proc("DELETE FROM screenAccessTime WHERE rgId = ?1 AND tabID = ?2",
                "INSERT INTO screenAccessTime (rgId, tabID, accessTime) VALUES (?1, ?2, ${Objects.NOW})")

        Objects.timelineBranches.add(TIMELINE)
        // @1 comId, @2 rgId, @3 threadId, @4 articleId: that article's timeline row
        Objects.functions["TimeLine_GetLookedBulletinBoard"] = Objects.fn(4,
                "SELECT * FROM ($TIMELINE AND a.threadID = ?3 AND a.articleID = ?4) AS t($COLUMNS)")
    }
}
