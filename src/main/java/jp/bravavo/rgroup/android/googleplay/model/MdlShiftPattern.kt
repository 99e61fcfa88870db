/*
 * Holds the SQL for the shiftPattern table, keyed by comId and ordered by shiftPatternOrder, plus
 * a server query whose 22 columns match insertShiftPattern's 22 bind slots in order, so a fetched
 * row can be inserted value by value. deleteShiftPattern removes every row of a comId whatever its
 * deleted flag, while getShiftPattern returns only rows with deleted = '0'. A delete followed by
 * inserts therefore replaces a comId's whole set. Unlike the other model interfaces here, it does
 * not extend MdlBase.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * シフトパターンモデル.
 */
interface MdlShiftPattern {
    companion object {
        // [シフトパターン]
        const val SHIFT_OFF_ID = "－"    // 全角の"-"

        /**
         * Takes one bind, comId, and has no deleted filter, so soft-deleted rows are removed as
         * well. A comId with no rows makes it delete nothing.
         */
        const val deleteShiftPattern = "DELETE FROM [shiftPattern] "                                               +
                " WHERE comId = ? "
        /**
         * Takes one bind, comId, and returns 21 columns ordered by shiftPatternOrder. It has no
         * _id alias and, unlike the server list, no deleted column, so callers cannot read the
         * flag from this result.
         */
        const val getShiftPattern = " SELECT        "                                                               +
                "comId                             " +
                ",shiftPatternId                    " +
                ",shiftPatternOrder                 " +
                ",shiftName                         " +
                ",shiftColor                        " +
                ",dayChangeTime                     " +
                ",dayChangeTimeSelectDay            " +
                ",txt_start_time                    " +
                ",startTimeSelectDay                " +
                ",txt_end_time                      " +
                ",endTimeSelectDay                  " +
                ",txt_breakTime1Start               " +
                ",breakTime1StartSelectDay          " +
                ",txt_breakTime1End                 " +
                ",breakTime1EndSelectDay            " +
                ",txt_breakTime2Start               " +
                ",breakTime2StartSelectDay          " +
                ",txt_breakTime2End                 " +
                ",breakTime2EndSelectDay            " +
                ",registDate                        " +
                ",updateDate                   " +
                "FROM shiftPattern                  " +
                "WHERE comId = ?                      " +
                "AND deleted = '0'                " +
                "ORDER BY shiftPatternOrder           " +
                ";    "
        /**
         * Takes 22 binds, with _id fixed to null. Bind 1 is comId, binds 20 and 21 are registDate
         * and updateDate, and bind 22 is deleted, which must be '0' for getShiftPattern to return
         * the row.
         */
        const val insertShiftPattern = "INSERT INTO [shiftPattern]             " +
                "(_id                                        " +
                ",[comId]                                    " +
                ",[shiftPatternId]                           " +
                ",[shiftPatternOrder]                        " +
                ",[shiftName]                                " +
                ",[shiftColor]                               " +
                ",[dayChangeTime]                            " +
                ",[dayChangeTimeSelectDay]                   " +
                ",[txt_start_time]                           " +
                ",[startTimeSelectDay]                       " +
                ",[txt_end_time]                             " +
                ",[endTimeSelectDay]                         " +
                ",[txt_breakTime1Start]                      " +
                ",[breakTime1StartSelectDay]                 " +
                ",[txt_breakTime1End]                        " +
                ",[breakTime1EndSelectDay]                   " +
                ",[txt_breakTime2Start]                      " +
                ",[breakTime2StartSelectDay]                 " +
                ",[txt_breakTime2End]                        " +
                ",[breakTime2EndSelectDay]                   " +
                ",[registDate]                               " +
                ",[updateDate]                               " +
                ",[deleted])                          " +
                "VALUES                       " +
                "(null                 " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ",?                    " +
                ");        "
        const val srvGetShiftPatternList = " SELECT                            " +
                    "comId                             " +
                    ",shiftPatternId                    " +
                    ",shiftPatternOrder                 " +
                    ",shiftName                         " +
                    ",shiftColor                        " +
                    ",dayChangeTime                     " +
                    ",dayChangeTimeSelectDay            " +
                    ",txt_start_time                    " +
                    ",startTimeSelectDay                " +
                    ",txt_end_time                      " +
                    ",endTimeSelectDay                  " +
                    ",txt_breakTime1Start               " +
                    ",breakTime1StartSelectDay          " +
                    ",txt_breakTime1End                 " +
                    ",breakTime1EndSelectDay            " +
                    ",txt_breakTime2Start               " +
                    ",breakTime2StartSelectDay          " +
                    ",txt_breakTime2End                 " +
                    ",breakTime2EndSelectDay            " +
                    ",registDate                        " +
                    ",updateDate                        " +
                    ",deleted                      " +
                    "FROM [dbo].[ShiftPattern_GetShiftPatternListByTimeZone](@1)  " +
                    "ORDER BY shiftPatternOrder        "
    }
}
