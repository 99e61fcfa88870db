/*
 * Part of the backend stand-in: the [dbo] objects the app's statements name, each computed from
 * the stand-in's own tables. A function is SQL whose ?1..?n are its arguments; the app's statement
 * is run with each `[dbo].[Fn](@a, ..)` replaced by that SQL, so the app's own column list, TOP
 * and ORDER BY pick and order the result. A procedure is SQL statements or code.
 */
package backend

object Objects {

    open class Fn(val arity: Int, open val sql: String)
    class Proc(val arity: Int, val body: (Backend, List<String?>) -> List<List<String?>>)

    private val param = Regex("""\?(\d+)""")
    private fun arityOf(vararg sql: String) = sql.flatMap { s -> param.findAll(s).map { it.groupValues[1].toInt() }.toList() }.maxOrNull() ?: 0

    fun fn(sql: String) = Fn(arityOf(sql), sql)
    fun fn(arity: Int, sql: String) = Fn(arity, sql)
    /** statements run in order with the procedure's arguments */
    fun proc(vararg sql: String) = Proc(arityOf(*sql)) { b, p -> sql.forEach { b.update(it, p) }; emptyList() }
    fun proc(arity: Int, vararg sql: String) = Proc(arity) { b, p -> sql.forEach { b.update(it, p) }; emptyList() }

    const val NOW = "FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy/MM/dd HH:mm:ss')"

    val functions = HashMap<String, Fn>()
    val procedures = HashMap<String, Proc>()

    /**
     * TimeLine_GetData is the UNION ALL of these branches: each feature's SELECT giving the
     * timeline's columns (pageName, rgId, comId, ... registDate, updateDate) for its pageName.
     * Each branch gives all 21 columns in that order, each as text (CAST(x AS VARCHAR), and
     * CAST(NULL AS VARCHAR) or '' for none), registDate as 'yyyy/MM/dd HH:mm:ss', and yields only
     * the rows the viewer may see, using ?1 (the viewer's comId), ?2 (the viewer's rgId) and
     * ?3 (the viewer's sipId) as it needs. TimeLine_GetData itself keeps, when ?4 isn't '', the
     * rows of that person as the app's own profile filter picks them (TimeLineManager.timeLineProfile:
     * mail by generalIdStr, schedules by empNamesRead or generalName's list, the rest by rgId), and
     * when ?5 isn't '' the rows registered before it (paging); it is built when called, so branches
     * may be added in any order.
     */
    val timelineBranches = ArrayList<String>()

    init {
        // login and the initial download
        functions["HolidayList_GetHolidayList"] = fn("SELECT holidayDate, languageId, holidayTitle FROM holidayList")
        functions["Com_GetComMasterList"] = fn("SELECT c.* FROM comMaster c WHERE c.comID = (SELECT comID FROM empMaster WHERE rgId = ?1)")
        functions["Auth_GetAuthScreen"] = fn("SELECT authScreen FROM comMaster WHERE comID = ?1")
        functions["ByComTabControl_GetByComTabControlList"] = fn("SELECT comID, tabID, visible, tabOrder FROM byComTabControl WHERE comID = ?1")
        functions["Stakeholder_GetStakeholderList"] = fn(2, STAKEHOLDER + " WHERE e.deleted = '0' AND e.comID = ?1")
        functions["Section_GetSectionList"] = fn("SELECT s.*, c.comName FROM sectionMaster s JOIN comMaster c ON c.comID = s.comID" +
                " WHERE s.comID = (SELECT comID FROM empMaster WHERE rgId = ?1)")
        functions["Facility_GetFacilityMasterList"] = fn("SELECT f.*, c.comName FROM facilityMaster f JOIN comMaster c ON c.comID = f.comID" +
                " WHERE f.comID = (SELECT comID FROM empMaster WHERE rgId = ?1)")
        functions["RecommendData_GetRecommendDataList"] = fn("SELECT rgId, targetId, recommendCount, deleted FROM recommendData WHERE rgId = ?1")
        procedures["insert_loginLog"] = proc("INSERT INTO loginLog (rgId, ipAddress, systemInfo, pushId, appVersion, loginTime)" +
                " VALUES (?1, ?2, ?3, ?4, ?5, $NOW)")
        procedures["update_empMaster_pushInfo"] = proc("UPDATE empMaster SET pushDevice = ?1, pushToken = ?2 WHERE rgId = ?3")
        procedures["delete_empMaster_pushInfo"] = proc("UPDATE empMaster SET pushDevice = NULL, pushToken = NULL WHERE rgId = ?1")
        procedures["update_empMaster_accessTime"] = proc("UPDATE empMaster SET accessTime = $NOW WHERE rgId = ?1")
        // each feature's objects
        FileSharingObjects.register()
        TimelineObjects.register()
        CustomerObjects.register()
        TimecardShiftObjects.register()
        MailObjects.register()
        BulletinBoardObjects.register()
        TaskObjects.register()
        ChatObjects.register()
        ScheduleObjects.register()
        StaffObjects.register()
        SipObjects.register()
    }

    /** empMaster's 29 columns as the app reads them */
    const val STAKEHOLDER = "SELECT e.*, c.comName, s.sectionName, CASE WHEN e.comID = ?1 THEN '1' ELSE '0' END AS isSameCom" +
            " FROM empMaster e JOIN comMaster c ON c.comID = e.comID" +
            " LEFT JOIN sectionMaster s ON s.comID = e.comID AND s.sectionID = e.sectionID"

    private val call = Regex("""\[dbo]\.\[(\w+)]\s*\(([^)]*)\)""")
    /**
     * Only the spelled-out EXECUTE, in upper case, is taken as a procedure call here. SQL Server
     * also accepts EXEC and any letter case, but such a statement goes on to the query path in
     * this stub.
     */
    private val execute = Regex("""\s*EXECUTE\s+\[dbo]\.\[(\w+)]\s*(.*?)[\s;]*""", RegexOption.DOT_MATCHES_ALL)

    private fun argumentList(text: String) = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** One statement of a POST_DATA line with its @1..@n values; the rows of a SELECT, none otherwise. */
    fun run(b: Backend, sql: String, args: List<String?>): List<List<String?>> {
        execute.matchEntire(sql)?.let { m ->
            val proc = procedures[m.groupValues[1]] ?: throw IllegalArgumentException("no procedure " + m.groupValues[1])
            val refs = argumentList(m.groupValues[2])
            if (refs.size != proc.arity) throw IllegalArgumentException("${m.groupValues[1]} takes ${proc.arity} arguments")
            // Each argument must be an @n reference, because a literal such as 'x' or 5 fails to
            // parse here. SQL Server's EXECUTE accepts literal values.
            return proc.body(b, refs.map { args[it.removePrefix("@").toInt() - 1] })
        }
        val translated = call.replace(sql) { m ->
            val name = m.groupValues[1]
            val fn = functions[name] ?: throw IllegalArgumentException("no function $name")
            val refs = argumentList(m.groupValues[2])
            if (refs.size != fn.arity) throw IllegalArgumentException("$name takes ${fn.arity} arguments")
            val body = param.replace(fn.sql) { refs[it.groupValues[1].toInt() - 1] }
            if (sql.substring(0, m.range.first).trimEnd().endsWith("FROM", ignoreCase = true)) "($body) AS $name" else "($body)"
        }
        val h2 = Regex("@(\\d+)").replace(translated) { "?" + it.groupValues[1] }.trim().trimEnd(';', ' ')
        return b.query(h2, args)
    }
}
