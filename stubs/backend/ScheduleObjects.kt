/*
 * Part of the backend stand-in: the schedule objects (a person's or a facility's schedules of a
 * month or a day, one schedule, create / edit, facility overlap, attendance, delete) and the
 * schedules' timeline branch. A schedule is kept as one row a day it takes place: a repeating
 * schedule is expanded from its repeat fields when it is stored, its rows sharing scheduleSkewerID.
 * A schedule is a person's when they organise it or are among its participants; a facility's when
 * it is among its facilityID. Attendance answers are kept a person and a series.
 */
package backend

object ScheduleObjects {

    /** the rows of a schedule (alias s) from ?start/?end with the repeat rule ?repeat/?week: (startTime, endTime) */
    private fun occurrences(start: String, end: String, repeat: String, repeatEnd: String, week: String): String {
        val day = "DATEADD('DAY', r.X, CAST(LEFT($start, 10) AS DATE))"
        return "SELECT FORMATDATETIME(DATEADD('DAY', r.X, PARSEDATETIME($start, 'yyyy-MM-dd HH:mm:ss')), 'yyyy-MM-dd HH:mm:ss') AS startTime," +
                " FORMATDATETIME(DATEADD('DAY', r.X, PARSEDATETIME($end, 'yyyy-MM-dd HH:mm:ss')), 'yyyy-MM-dd HH:mm:ss') AS endTime" +
                " FROM SYSTEM_RANGE(0, CASE WHEN $repeat IN ('1', '2', '3', '4')" +
                " THEN DATEDIFF('DAY', CAST(LEFT($start, 10) AS DATE), CAST(LEFT($repeatEnd, 10) AS DATE)) ELSE 0 END) r" +
                " WHERE $repeat NOT IN ('1', '2', '3', '4') OR $repeat = '1'" +
                " OR ($repeat = '2' AND SUBSTRING($week, ISO_DAY_OF_WEEK($day), 1) = '1')" +
                " OR ($repeat = '3' AND DAY_OF_MONTH($day) = DAY_OF_MONTH(CAST(LEFT($start, 10) AS DATE)))" +
                " OR ($repeat = '4' AND DAY_OF_MONTH($day) = DAY_OF_MONTH(CAST(LEFT($start, 10) AS DATE))" +
                " AND MONTH($day) = MONTH(CAST(LEFT($start, 10) AS DATE)))"
    }

    /** an all-day schedule ends at 00:00 of its end date; it takes that whole day */
    private fun endOf(end: String, allDay: String) =
            "CASE WHEN $allDay = '1' THEN FORMATDATETIME(DATEADD('DAY', 1, PARSEDATETIME($end, 'yyyy-MM-dd HH:mm:ss')), 'yyyy-MM-dd HH:mm:ss') ELSE $end END"

    private fun inList(list: String, id: String) = "(',' || COALESCE($list, '') || ',') LIKE ('%,' || $id || ',%')"

    /** the 32 columns after rgId (or after comId, scheduleFacilityId), and sortColumn; joined to o (the organizer) */
    private fun columns(agreement: String) = "s.scheduleID, s.scheduleSkewerID, s.organizerID, s.organizerComId, o.empName AS organizerName," +
            " COALESCE(o.profileImage, '') AS organizerProfileName, s.facilityID," +
            " COALESCE((SELECT LISTAGG(f.facilityName, ', ') WITHIN GROUP (ORDER BY f.facilityIDOrder) FROM facilityMaster f" +
            " WHERE f.comID = s.comID AND ${inList("s.facilityID", "f.facilityID")}), '') AS facilityName, s.participants," +
            " COALESCE((SELECT LISTAGG(p.empName, ', ') WITHIN GROUP (ORDER BY p.rgId) FROM empMaster p" +
            " WHERE ${inList("s.participants", "p.rgId")}), '') AS participantsName," +
            " s.startTime AS stampTime, s.startTime, s.endTime, s.allDay, s.dayAfterDay, s.title, s.contents, s.scheduleColorID," +
            " s.cookieSendMail, s.startNotice, s.startNoticeMinute, s.startNoticeTo, s.repeatSchedule, s.repeatStartDate," +
            " s.repeatEndDate, s.repeatLimitOn, s.repeatWeek, $agreement AS agreement, '1' AS useSchedule, s.registDate, s.updateDate," +
            " s.deleted, s.startTime || LPAD(CAST(s.scheduleID AS VARCHAR), 10, '0') AS sortColumn"

    /** ?2's schedules (33 columns and sortColumn): those ?2 organises or takes part in */
    private val PERSON = "SELECT e.rgId, " + columns("CASE WHEN s.organizerID = e.rgId THEN '' ELSE COALESCE(a.agreement, '0') END") +
            " FROM schedule s JOIN empMaster o ON o.rgId = s.organizerID" +
            " JOIN empMaster e ON e.rgId = ?2 AND (s.organizerID = e.rgId OR ${inList("s.participants", "e.rgId")})" +
            " LEFT JOIN scheduleAgreement a ON a.scheduleSkewerID = s.scheduleSkewerID AND a.rgId = e.rgId" +
            " WHERE s.deleted = '0'"

    /** facility ?3's bookings in company ?2 (34 columns and sortColumn) */
    private val FACILITY = "SELECT s.comID AS comId, CAST(?3 AS VARCHAR) AS scheduleFacilityId, " + columns("''") +
            " FROM schedule s JOIN empMaster o ON o.rgId = s.organizerID" +
            " WHERE s.deleted = '0' AND s.comID = ?2 AND ${inList("s.facilityID", "?3")}"

    /** the month of the date (a yyyy-MM-dd prefix) with 14 days either side, as the app keeps it */
    private fun inMonth(date: String): String {
        val first = "CAST(LEFT($date, 7) || '-01' AS DATE)"
        return " AND ((s.startTime >= FORMATDATETIME(DATEADD('DAY', -14, $first), 'yyyy-MM-dd')" +
                " AND s.startTime < FORMATDATETIME(DATEADD('DAY', 14, DATEADD('MONTH', 1, $first)), 'yyyy-MM-dd'))" +
                " OR (s.dayAfterDay = '1' AND s.endTime > FORMATDATETIME(DATEADD('DAY', -14, $first), 'yyyy-MM-dd')))"
    }

    /** the schedules of the day (a yyyy-MM-dd prefix), as the app picks them */
    private fun onDay(date: String) = " AND ((s.startTime < FORMATDATETIME(DATEADD('DAY', 1, CAST(LEFT($date, 10) AS DATE)), 'yyyy-MM-dd')" +
            " AND s.endTime > LEFT($date, 10)) OR (s.allDay = '1' AND LEFT(s.endTime, 10) = LEFT($date, 10)))"

    /** elapsed minutes from a 'yyyy/MM/dd HH:mm:ss' text to now, as the timeline's returnTime */
    private fun minutesSince(column: String) =
            "CAST(DATEDIFF('MINUTE', PARSEDATETIME($column, 'yyyy/MM/dd HH:mm:ss'), CURRENT_TIMESTAMP) AS VARCHAR)"

    /**
     * The timeline's schedules of viewer ?2, one row a series (its first day left): the organizer
     * as poster (rgId, empNamesRead), the first day's scheduleID in generalIdLong, the participants
     * in generalName and the viewer's attendance in generalText ('' for the organizer).
     */
    private val TIMELINE = "SELECT CAST('schedule' AS VARCHAR), CAST(s.organizerID AS VARCHAR), CAST(o.comID AS VARCHAR)," +
            " CAST(c.comName AS VARCHAR), CAST(o.empName AS VARCHAR), CAST(COALESCE(o.profileImage, '') AS VARCHAR)," +
            " CAST(s.scheduleID AS VARCHAR), CAST(s.scheduleSkewerID AS VARCHAR), CAST(COALESCE(s.participants, '') AS VARCHAR)," +
            " CAST(REPLACE(s.startTime, '-', '/') AS VARCHAR), CAST(REPLACE(s.endTime, '-', '/') AS VARCHAR), CAST('' AS VARCHAR)," +
            " ${minutesSince("s.registDate")}, CAST(s.allDay AS VARCHAR), CAST(s.dayAfterDay AS VARCHAR)," +
            " CAST(CASE WHEN s.organizerID = ?2 THEN '' ELSE COALESCE(a.agreement, '0') END AS VARCHAR)," +
            " CAST(s.title AS VARCHAR), CAST(COALESCE(s.contents, '') AS VARCHAR), CAST(s.organizerID AS VARCHAR)," +
            " CAST(s.registDate AS VARCHAR), CAST(s.updateDate AS VARCHAR)" +
            " FROM schedule s JOIN empMaster o ON o.rgId = s.organizerID JOIN comMaster c ON c.comID = o.comID" +
            " LEFT JOIN scheduleAgreement a ON a.scheduleSkewerID = s.scheduleSkewerID AND a.rgId = ?2" +
            " WHERE s.deleted = '0' AND (s.organizerID = ?2 OR ${inList("s.participants", "?2")})" +
            " AND s.scheduleID = (SELECT MIN(f.scheduleID) FROM schedule f WHERE f.scheduleSkewerID = s.scheduleSkewerID AND f.deleted = '0')"

    private const val TIMELINE_COLUMNS = "pageName, rgId, comId, comName, empName, profileImage, generalIdLong, generalIdStr, generalName," +
            " dateTimeStart, dateTimeEnd, outingTime, returnTime, allDay, dayAfterDay, generalText, textTitle, generalContents," +
            " empNamesRead, registDate, updateDate"

    fun register() {
        // @1 viewer, @2 whose schedules, @3 a date of the month / of the day; @4 the scheduleID
        Objects.functions["Schedule_GetScheduleListMonth"] = Objects.fn(3, PERSON + inMonth("?3"))
        Objects.functions["Schedule_GetScheduleList"] = Objects.fn(3, PERSON + onDay("?3"))
        Objects.functions["Schedule_GetScheduleDetail"] = Objects.fn(3, PERSON + " AND CAST(s.scheduleID AS VARCHAR) = ?3")
        // @1 viewer, @2 company, @3 facility, @4 a date of the month / of the day, or the scheduleID
        Objects.functions["Schedule_GetFacilityScheduleListMonth"] = Objects.fn(4, FACILITY + inMonth("?4"))
        Objects.functions["Schedule_GetFacilityScheduleList"] = Objects.fn(4, FACILITY + onDay("?4"))
        Objects.functions["Schedule_GetFacilityScheduleDetail"] = Objects.fn(4, FACILITY + " AND CAST(s.scheduleID AS VARCHAR) = ?4")

        // @1 rgId: the most participants a schedule of their company may have
        Objects.functions["Schedule_CheckParticipantsCount"] = Objects.fn("SELECT participantsMax FROM scheduleSetting" +
                " WHERE comID = (SELECT comID FROM empMaster WHERE rgId = ?1)")
        // @1 comId, @2 facilityIDs, @3 the series to leave out, @4 startTime, @5 endTime, @6 allDay, @7 repeatSchedule,
        // @8 repeatStartDate, @9 repeatEndDate, @10 repeatWeek: the bookings of those facilities the new days overlap
        Objects.functions["Facility_CheckOverlapFacility"] = Objects.fn(10, "SELECT COUNT(*) FROM schedule s" +
                " JOIN (${occurrences("?4", "?5", "?7", "?9", "?10")}) n" +
                " ON s.startTime < ${endOf("n.endTime", "?6")} AND ${endOf("s.endTime", "s.allDay")} > n.startTime" +
                " WHERE s.deleted = '0' AND s.comID = ?1 AND CAST(s.scheduleSkewerID AS VARCHAR) <> ?3" +
                " AND EXISTS (SELECT 1 FROM facilityMaster f WHERE f.comID = ?1 AND ${inList("?2", "f.facilityID")}" +
                " AND ${inList("s.facilityID", "f.facilityID")})")

        // @1 rgId, @2 scheduleID, @3 scheduleSkewerID ("" for a new schedule), @4 organizerID, @5 organizerComId,
        // @6 facilityIDs, @7 participants, @8 startTime, @9 endTime, @10 allDay, @11 dayAfterDay, @12 title, @13 contents,
        // @14 scheduleColorID, @15 cookieSendMail, @16 startNotice, @17 startNoticeMinute, @18 startNoticeTo,
        // @19 repeatSchedule, @20 repeatStartDate, @21 repeatEndDate, @22 repeatLimitOn, @23 repeatWeek.
        // An edit replaces the series' days; its attendance answers stay.
        Objects.procedures["insert_scheduleParsonal"] = Objects.proc(23,
                "DELETE FROM schedule WHERE ?3 <> '' AND CAST(scheduleSkewerID AS VARCHAR) = ?3 AND ?1 IS NOT NULL",
                "INSERT INTO schedule (scheduleSkewerID, comID, organizerID, organizerComId, facilityID, participants, startTime," +
                        " endTime, allDay, dayAfterDay, title, contents, scheduleColorID, cookieSendMail, startNotice, startNoticeMinute," +
                        " startNoticeTo, repeatSchedule, repeatStartDate, repeatEndDate, repeatLimitOn, repeatWeek, registDate, updateDate, deleted)" +
                        " SELECT CAST(NULLIF(?3, '') AS INT), ?5, ?4, ?5, ?6, ?7, n.startTime, n.endTime, ?10, ?11, ?12, ?13, ?14, ?15, ?16," +
                        " ?17, ?18, ?19, ?20, ?21, ?22, ?23, ${Objects.NOW}, ${Objects.NOW}, '0'" +
                        " FROM (${occurrences("?8", "?9", "?19", "?21", "?23")}) n ORDER BY n.startTime",
                "UPDATE schedule SET scheduleSkewerID = (SELECT MIN(scheduleID) FROM schedule WHERE scheduleSkewerID IS NULL)" +
                        " WHERE scheduleSkewerID IS NULL")
        // @1 rgId, @2 scheduleID, @3 agreement ("1" attends, "0" doesn't): for the whole series
        Objects.procedures["update_scheduleParsonal_agreement"] = Objects.proc(
                "MERGE INTO scheduleAgreement (scheduleSkewerID, rgId, agreement) KEY (scheduleSkewerID, rgId) SELECT scheduleSkewerID, ?1, ?3 FROM schedule" +
                        " WHERE CAST(scheduleID AS VARCHAR) = ?2")
        // @1 rgId, @2 scheduleID, @3 scheduleSkewerID, @4 organizerID, @5 stampTime, @6 "0" all the series' days,
        // "1" this day and after, "2" this day and before; only the organizer's, refused when none
        Objects.procedures["delete_scheduleParsonal"] = Objects.Proc(6) { b, a ->
            val n = b.update("UPDATE schedule SET deleted = '1', updateDate = ${Objects.NOW} WHERE deleted = '0' AND organizerID = ?1" +
                    " AND CAST(scheduleSkewerID AS VARCHAR) = ?3 AND organizerID = ?4" +
                    " AND (?6 = '0' OR ?6 = '1' AND startTime >= ?5 OR ?6 = '2' AND startTime <= ?5) AND ?2 IS NOT NULL", a)
            if (n == 0) throw IllegalArgumentException("no schedule ${a[1]} of ${a[0]} to delete")
            // the series' repeat range ends the day before ("1") or starts the day after ("2"), so an edit rebuilds the days left
            b.update("UPDATE schedule SET" +
                    " repeatEndDate = CASE WHEN ?6 = '1' THEN FORMATDATETIME(DATEADD('DAY', -1, CAST(LEFT(?5, 10) AS DATE)), 'yyyy-MM-dd') ELSE repeatEndDate END," +
                    " repeatStartDate = CASE WHEN ?6 = '2' THEN FORMATDATETIME(DATEADD('DAY', 1, CAST(LEFT(?5, 10) AS DATE)), 'yyyy-MM-dd') ELSE repeatStartDate END" +
                    " WHERE CAST(scheduleSkewerID AS VARCHAR) = ?3", a)
            emptyList()
        }

        Objects.timelineBranches.add(TIMELINE)
        // @1 comId, @2 viewer, @3 scheduleID: the series' timeline row
        Objects.functions["TimeLine_GetLookedSchedule"] = Objects.fn(3, "SELECT * FROM ($TIMELINE AND ?1 IS NOT NULL" +
                " AND s.scheduleSkewerID = (SELECT scheduleSkewerID FROM schedule WHERE CAST(scheduleID AS VARCHAR) = ?3)) AS t($TIMELINE_COLUMNS)")
    }
}
