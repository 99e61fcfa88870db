/*
 * Part of the backend stand-in: the timecard and the shifts (CtlTimecardList, CtlTimecardDetails,
 * CtlShiftList, CtlShiftCreate, CtlShiftDetails). timecard keeps one row a punched day, shift one
 * row a planned day (its pattern), shiftClosing the months a company has closed; the month
 * functions answer one row for every day of the month, empty where nothing is kept.
 */
package backend

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object TimecardShiftObjects {

    /** the days of the month yyyyMM (given as that SQL) as dates d */
    private fun days(yyyyMM: String) = "(SELECT DATEADD(DAY, X - 1, PARSEDATETIME($yyyyMM || '01', 'yyyyMMdd')) AS d" +
            " FROM SYSTEM_RANGE(1, 31) WHERE FORMATDATETIME(DATEADD(DAY, X - 1, PARSEDATETIME($yyyyMM || '01', 'yyyyMMdd')), 'yyyyMM') = $yyyyMM) m"

    /** (viewer rgId, rgId, comId, yyyyMM): shiftMonth's 24 columns, a row a day, for a viewer of the same company */
    private val SHIFT_MONTH = "SELECT CAST(?2 AS VARCHAR) AS rgId, CAST(?3 AS VARCHAR) AS comId, FORMATDATETIME(m.d, 'yyyy') AS txt_year, FORMATDATETIME(m.d, 'MM') AS txt_month," +
            " FORMATDATETIME(m.d, 'dd') AS txt_day, SUBSTRING('月火水木金土日', ISO_DAY_OF_WEEK(m.d), 1) AS txt_week," +
            " s.shiftPatternId AS txt_shift_id, p.shiftName, p.shiftColor, p.dayChangeTime, p.dayChangeTimeSelectDay," +
            " p.txt_start_time, p.startTimeSelectDay, p.txt_end_time, p.endTimeSelectDay, p.txt_breakTime1Start, p.breakTime1StartSelectDay," +
            " p.txt_breakTime1End, p.breakTime1EndSelectDay, p.txt_breakTime2Start, p.breakTime2StartSelectDay, p.txt_breakTime2End," +
            " p.breakTime2EndSelectDay, '0' AS deleted" +
            " FROM ${days("?4")}" +
            " LEFT JOIN shift s ON s.rgId = ?2 AND s.comID = ?3 AND s.shiftDate = FORMATDATETIME(m.d, 'yyyy-MM-dd')" +
            " LEFT JOIN shiftPattern p ON p.comID = s.comID AND p.shiftPatternId = s.shiftPatternId" +
            " WHERE EXISTS (SELECT 1 FROM empMaster v WHERE v.rgId = ?1 AND v.comID = ?3)"

    private fun stamp(name: String) = "t.$name, t.${name}SelectDay, t.${name}Equipment, t.${name}ModifyEmpID, t.${name}Modify, t.${name}ModifySelectDay"

    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun register() {
        // (comId): "1" when the company lets staff punch from a phone
        Objects.functions["Timecard_GetTimecardClockMobileOn"] = Objects.fn(
                "SELECT COALESCE((SELECT clockMobileOn FROM timecardSetting WHERE comID = ?1), '0')")
        // (rgId, comId, yyyyMM): the 33 timecard columns, a row a day, with that day's shift pattern
        Objects.functions["Timecard_GetTimecardMonth"] = Objects.fn("SELECT CAST(?1 AS VARCHAR) AS rgId, CAST(?3 AS VARCHAR) AS yyyyMM, FORMATDATETIME(m.d, 'dd') AS [day]," +
                " FORMATDATETIME(m.d, 'yyyy-MM-dd') || ' 00:00:00' AS stampTime, ${stamp("startTime")}, ${stamp("endTime")}," +
                " ${stamp("outingTime")}, ${stamp("returnTime")}, t.note, s.shiftPatternId AS shiftId, t.registDate, t.updateDate," +
                " COALESCE(t.deleted, '0') AS deleted" +
                " FROM ${days("?3")}" +
                " LEFT JOIN timecard t ON t.rgId = ?1 AND t.yyyyMM = ?3 AND t.[day] = FORMATDATETIME(m.d, 'dd')" +
                " LEFT JOIN shift s ON s.rgId = ?1 AND s.comID = ?2 AND s.shiftDate = FORMATDATETIME(m.d, 'yyyy-MM-dd')" +
                " WHERE EXISTS (SELECT 1 FROM empMaster e WHERE e.rgId = ?1 AND e.comID = ?2)")
        // (rgId, comId, type 1 in / 2 out / 3 going out / 4 back): stamps now on today's row, from a phone
        Objects.procedures["update_timeCard_punch_smartphone"] = Objects.Proc(3) { b, p ->
            val column = when (p[2]) {
                "1" -> "startTime"; "2" -> "endTime"; "3" -> "outingTime"; "4" -> "returnTime"
                else -> throw IllegalArgumentException("punch type ${p[2]}")
            }
            if (b.scalar("SELECT clockMobileOn FROM timecardSetting WHERE comID = ?1", listOf(p[1])) != "1") {
                throw IllegalStateException("company ${p[1]} doesn't punch from phones")
            }
            val now = LocalDateTime.now()
            val key = listOf(p[0], p[1], now.format(DateTimeFormatter.ofPattern("yyyyMM")), now.format(DateTimeFormatter.ofPattern("dd")))
            addDay(b, key)
            b.update("UPDATE timecard SET $column = ?5, ${column}SelectDay = '0', ${column}Equipment = '携帯', updateDate = ${Objects.NOW}" +
                    " WHERE rgId = ?1 AND comID = ?2 AND yyyyMM = ?3 AND [day] = ?4", key + now.format(timeFormat))
            emptyList()
        }
        // (rgId, yyyyMMdd, note)
        Objects.procedures["upsert_timecard_note"] = Objects.Proc(3) { b, p ->
            val comId = b.scalar("SELECT comID FROM empMaster WHERE rgId = ?1", listOf(p[0])) ?: throw IllegalArgumentException("no rgId ${p[0]}")
            val key = listOf(p[0], comId, p[1]!!.substring(0, 6), p[1]!!.substring(6, 8))
            addDay(b, key)
            b.update("UPDATE timecard SET note = ?5, updateDate = ${Objects.NOW} WHERE rgId = ?1 AND comID = ?2 AND yyyyMM = ?3 AND [day] = ?4",
                    key + p[2])
            emptyList()
        }

        // (viewer rgId, rgId, comId, yyyyMM)
        Objects.functions["Shift_GetShiftPatternMonth"] = Objects.fn(SHIFT_MONTH)
        // (comId, rgId, yyyyMM): "close" once the company has closed the month
        Objects.functions["ShiftClosing_GetShiftOpenClose"] = Objects.fn(3,
                "SELECT CASE WHEN EXISTS (SELECT 1 FROM shiftClosing WHERE comID = ?1 AND yyyyMM = ?3) THEN 'close' ELSE 'open' END")
        // (rgId): the patterns of that person's company
        Objects.functions["ShiftPattern_GetShiftPatternListByTimeZone"] = Objects.fn("SELECT p.comID AS comId, p.shiftPatternId," +
                " p.shiftPatternOrder, p.shiftName, p.shiftColor, p.dayChangeTime, p.dayChangeTimeSelectDay, p.txt_start_time, p.startTimeSelectDay," +
                " p.txt_end_time, p.endTimeSelectDay, p.txt_breakTime1Start, p.breakTime1StartSelectDay, p.txt_breakTime1End, p.breakTime1EndSelectDay," +
                " p.txt_breakTime2Start, p.breakTime2StartSelectDay, p.txt_breakTime2End, p.breakTime2EndSelectDay, p.registDate, p.updateDate, p.deleted" +
                " FROM shiftPattern p WHERE p.deleted = '0' AND p.comID = (SELECT comID FROM empMaster WHERE rgId = ?1)")
        // (comId, rgId, shiftPatternId, "yyyy-MM-dd,..."): sets the pattern on those days; answers their rows as the month function
        Objects.procedures["upsert_shift"] = Objects.Proc(4) { b, p ->
            val dates = openDates(b, p[0]!!, p[3]!!)
            if (b.scalar("SELECT 1 FROM shiftPattern WHERE comID = ?1 AND shiftPatternId = ?2 AND deleted = '0'", listOf(p[0], p[2])) == null) {
                throw IllegalArgumentException("no shift pattern ${p[2]}")
            }
            for (date in dates) {
                b.update("MERGE INTO shift (rgId, comID, shiftDate, shiftPatternId, updateDate) KEY (rgId, comID, shiftDate)" +
                        " VALUES (?1, ?2, ?3, ?4, ${Objects.NOW})", listOf(p[1], p[0], date, p[2]))
            }
            dates.map { it.replace("-", "").take(6) }.distinct()
                    .flatMap { month -> b.query(SHIFT_MONTH, listOf(p[1], p[1], p[0], month)) }
                    .filter { row -> "${row[2]}-${row[3]}-${row[4]}" in dates }
        }
        // (rgId, comId, "yyyy-MM-dd,...")
        Objects.procedures["delete_shift"] = Objects.Proc(3) { b, p ->
            for (date in openDates(b, p[1]!!, p[2]!!)) {
                b.update("DELETE FROM shift WHERE rgId = ?1 AND comID = ?2 AND shiftDate = ?3", listOf(p[0], p[1], date))
            }
            emptyList()
        }
    }

    /** today's row of a punch or a note, made when missing: key is rgId, comId, yyyyMM, dd */
    private fun addDay(b: Backend, key: List<String?>) {
        b.update("INSERT INTO timecard (rgId, comID, yyyyMM, [day], registDate, updateDate, deleted) SELECT ?1, ?2, ?3, ?4, ${Objects.NOW}, ${Objects.NOW}, '0'" +
                " WHERE NOT EXISTS (SELECT 1 FROM timecard WHERE rgId = ?1 AND yyyyMM = ?3 AND [day] = ?4)", key)
    }

    /** the days of the list, none of them in a month the company has closed */
    private fun openDates(b: Backend, comId: String, list: String): List<String> {
        val dates = list.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        for (date in dates) {
            if (b.scalar("SELECT 1 FROM shiftClosing WHERE comID = ?1 AND yyyyMM = ?2", listOf(comId, date.replace("-", "").take(6))) != null) {
                throw IllegalStateException("shifts of $date are closed")
            }
        }
        return dates
    }
}
