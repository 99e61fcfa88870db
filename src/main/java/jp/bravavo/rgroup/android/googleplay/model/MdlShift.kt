/*
 * Holds the SQL text and marker values for per-day shift rows: local statements on the shiftMonth
 * table and server statements run against the [dbo] schema. The server queries return 24 columns
 * in the same order as insertShiftMonth's 24 bind slots, so a fetched row can be bound position by
 * position. deleteShiftMonth takes that same 24-value list and uses the first five (rgId, comID,
 * year, month, day) as its key. The other 19 values are only tested for non-null, so a null among
 * them makes the WHERE clause false and nothing is deleted. Local reads keep only rows whose
 * deleted is '0'. Every concatenated fragment ends in spaces, which keeps adjacent SQL words
 * apart, as in ",breakTime2EndSelectDay       " followed by "FROM".
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * シフトモデル.
 */
interface MdlShift : MdlBase {
    /**
     * Every member is a const val, so the literal values are inlined into callers at compile time,
     * and a change only takes effect where the callers are recompiled.
     */
    companion object {
        // [シフトマスタ]
        const val close                     = "close"
        const val open                      = "open"
        /**
         * Japanese unit characters for year, month and day, each a single full-width character.
         */
        const val yearString                = "年"
        const val monthString               = "月"
        const val dayString                 = "日"
        /**
         * Day, NextDay and DayBefore are strings, not numbers, so they only match stored text
         * exactly: "1" equals NextDay, but an Int 1 or the text "+1" does not.
         */
        const val Day                       = "0"
        const val NextDay                   = "1"
        const val DayBefore                 = "-1"
        /**
         * Shares MdlShiftPattern.SHIFT_OFF_ID, so the day-off id on shift rows and on patterns is
         * always the same character. It is the full-width hyphen, so it never equals the
         * half-width "-" held in over.
         */
        const val SHIFT_ID_DAY_OFF          = MdlShiftPattern.SHIFT_OFF_ID    // 全角の"-"
        /**
         * The pay-holiday id is the single character ※, distinct from both hyphen markers.
         */
        const val SHIFT_ID_PAY_HOLIDAY      = "※"
        /**
         * An ASCII hyphen-minus, one byte long, unlike the full-width day-off id.
         */
        const val over                      = "-"
        // The trailing "? IS NOT NULL" placeholders take the same bind arguments as insertShiftMonth
        const val deleteShiftMonth = "DELETE FROM shiftMonth "                                               +
                " WHERE rgId      = ? "                                                               +
                "     AND comID     = ? "                                                               +
                "     AND txt_year  = ? "                                                               +
                "     AND txt_month = ? "                                                               +
                "     AND txt_day   = ? "                                                               +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "     AND ? IS NOT NULL "                                                        +
                "   ; "
        /**
         * Reads one day's rows and binds rgId, comId, year, month and day in that order. rgId is
         * aliased as _id, the column name Android's CursorAdapter requires, while the other 22
         * columns keep their names, so lookups by column name must use these spellings. Rows with
         * any deleted value other than '0' are skipped.
         */
        const val getShiftDay = "SELECT                         " +
                    "rgId as _id                       " +
                    ",comId                             " +
                    ",txt_year                          " +
                    ",txt_month                         " +
                    ",txt_day                           " +
                    ",txt_week                          " +
                    ",txt_shift_id                      " +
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
                    ",breakTime2EndSelectDay       " +
                        "FROM shiftMonth        " +
                        "WHERE rgId = ?           " +
                        "AND comId = ?          " +
                        "AND txt_year = ?       " +
                        "AND txt_month = ?      " +
                        "AND txt_day = ?        " +
                        "AND deleted = '0'    " +
                    "ORDER BY txt_day         " +
                    ";    "
        /**
         * Uses the same 23 columns and alias as getShiftDay but takes only four binds, leaving out
         * the day. It therefore returns every live row of the month ordered by txt_day, and an
         * empty month gives an empty cursor rather than an error.
         */
        const val getShiftMonth = "SELECT                       " +
                "rgId as _id                       " +
                ",comId                             " +
                ",txt_year                          " +
                ",txt_month                         " +
                ",txt_day                           " +
                ",txt_week                          " +
                ",txt_shift_id                      " +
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
                ",breakTime2EndSelectDay       " +
                "FROM shiftMonth        " +
                "WHERE rgId = ?           " +
                "AND comId = ?          " +
                "AND txt_year = ?       " +
                "AND txt_month = ?      " +
                "AND deleted = '0'    " +
                "ORDER BY txt_day         " +
                ";    "
        /**
         * Takes 24 bind values. _id is given the literal null, so bind 1 is rgId and bind 24 is
         * deleted, which must be '0' for getShiftDay and getShiftMonth to see the row. SQLite
         * accepts the square-bracket identifiers, and comID matches comId because SQLite column
         * names are case-insensitive.
         */
        const val insertShiftMonth = "INSERT INTO [shiftMonth]            " +
                    "(_id                                   " +
                    ",[rgId]                                " +
                    ",[comID]                               " +
                    ",[txt_year]                            " +
                    ",[txt_month]                           " +
                    ",[txt_day]                             " +
                    ",[txt_week]                            " +
                    ",[txt_shift_id]                        " +
                    ",[shiftName]                           " +
                    ",[shiftColor]                          " +
                    ",[dayChangeTime]                       " +
                    ",[dayChangeTimeSelectDay]              " +
                    ",[txt_start_time]                      " +
                    ",[startTimeSelectDay]                  " +
                    ",[txt_end_time]                        " +
                    ",[endTimeSelectDay]                    " +
                    ",[txt_breakTime1Start]                 " +
                    ",[breakTime1StartSelectDay]            " +
                    ",[txt_breakTime1End]                   " +
                    ",[breakTime1EndSelectDay]              " +
                    ",[txt_breakTime2Start]                 " +
                    ",[breakTime2StartSelectDay]            " +
                    ",[txt_breakTime2End]                   " +
                    ",[breakTime2EndSelectDay]              " +
                    ",[deleted])                      " +
                "VALUES                  " +
                "(null             " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ",?                " +
                ");     "
        const val srvGetShiftDay = " SELECT                      " +
                    "rgId                              " +
                    ",comId                             " +
                    ",txt_year                          " +
                    ",txt_month                         " +
                    ",txt_day                           " +
                    ",txt_week                          " +
                    ",txt_shift_id                      " +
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
                    ",deleted                      " +
                    "FROM [dbo].[Shift_GetShiftPatternDay](@1, @2, @3) "
        const val srvGetShiftMonth = " SELECT                      " +
                    "rgId                              " +
                    ",comId                             " +
                    ",txt_year                          " +
                    ",txt_month                         " +
                    ",txt_day                           " +
                    ",txt_week                          " +
                    ",txt_shift_id                      " +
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
                    ",deleted                      " +
                    "FROM [dbo].[Shift_GetShiftPatternMonth](@1, @2, @3, @4) "
        const val srvDeleteShift = "EXECUTE [dbo].[delete_shift] @1, @2, @3 "
        const val srvInsertShiftDetail = "EXECUTE [dbo].[upsert_shift] @1, @2, @3, @4"
    }
}
