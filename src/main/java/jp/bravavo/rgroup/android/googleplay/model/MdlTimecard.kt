/*
 * Holds the SQL text for reading and writing timecard rows. The rows live either in a local table
 * named timecardMonth or on a SQL Server database, reached through dbo functions and procedures.
 * Callers pick a constant, bind its parameters in the order the inline comments list, and run it;
 * nothing here executes a statement. The local statements take ? placeholders bound by position,
 * while the srv statements take @1, @2 and so on. The local reads skip rows whose deleted column
 * is not '0', yet the delete statement removes a day's row outright rather than setting that flag.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * Declares no members of its own; every statement sits in the companion and is reached as
 * MdlTimecard.name. The two local reads return rgId under the alias _id, the column name Android's
 * CursorAdapter requires, and they do not select the table's own _id. Both filter on a single
 * rgId, so every result row carries the same _id: binding rgId 42 gives _id 42 on each returned
 * row. Neither read returns registDate, updateDate or deleted, and both sort by day.
 */
interface MdlTimecard : MdlBase {

    /**
     * All values are const val strings, so the compiler copies them into each use site, and a
     * change here reaches only callers that are recompiled. The delete statement that follows
     * matches on rgId, yyyyMM and day alone. Its 30 further placeholders are never compared with a
     * column; each one only has to be non-NULL. It therefore takes 33 arguments in the listed
     * order, starting rgId, yyyyMM, day, android_id. If any of them is bound as NULL, its IS NOT
     * NULL test is false and no row is deleted.
     */
    companion object {

        // UPDATE削除(タイムカードの履歴を残さない)
        // 削除フラグなし
        const val deleteTimecardMonth =
                        "DELETE FROM timecardMonth  " +
                        "WHERE rgId   = ?        " +
                        "AND yyyyMM = ?        " +
                        "AND day    = ?        " +
                        "AND ? IS NOT NULL     " +    // android_id
                        "AND ? IS NOT NULL     " +    // stampTime
                        "AND ? IS NOT NULL     " +    // startTime
                        "AND ? IS NOT NULL     " +    // startTimeSelectDay
                        "AND ? IS NOT NULL     " +    // startTimeEquipment
                        "AND ? IS NOT NULL     " +    // startTimeModifyEmpID
                        "AND ? IS NOT NULL     " +    // startTimeModify
                        "AND ? IS NOT NULL     " +    // startTimeModifySelectDay
                        "AND ? IS NOT NULL     " +    // endTime
                        "AND ? IS NOT NULL     " +    // endTimeSelectDay
                        "AND ? IS NOT NULL     " +    // endTimeEquipment
                        "AND ? IS NOT NULL     " +    // endTimeModifyEmpID
                        "AND ? IS NOT NULL     " +    // endTimeModify
                        "AND ? IS NOT NULL     " +    // endTimeModifySelectDay
                        "AND ? IS NOT NULL     " +    // outingTime
                        "AND ? IS NOT NULL     " +    // outingTimeSelectDay
                        "AND ? IS NOT NULL     " +    // outingTimeEquipment
                        "AND ? IS NOT NULL     " +    // outingTimeModifyEmpID
                        "AND ? IS NOT NULL     " +    // outingTimeModify
                        "AND ? IS NOT NULL     " +    // outingTimeModifySelectDay
                        "AND ? IS NOT NULL     " +    // returnTime
                        "AND ? IS NOT NULL     " +    // returnTimeSelectDay
                        "AND ? IS NOT NULL     " +    // returnTimeEquipment
                        "AND ? IS NOT NULL     " +    // returnTimeModifyEmpID
                        "AND ? IS NOT NULL     " +    // returnTimeModify
                        "AND ? IS NOT NULL     " +    // returnTimeModifySelectDay
                        "AND ? IS NOT NULL     " +    // note
                        "AND ? IS NOT NULL     " +    // shiftId
                        "AND ? IS NOT NULL     " +    // registDate
                        "AND ? IS NOT NULL   " +      // updateDate
                        "; "

        /**
         * Lists 34 columns but binds 33 arguments, because _id gets a literal NULL; in SQLite, a
         * NULL written to an INTEGER PRIMARY KEY column makes the engine assign a new row id. The
         * argument order is rgId, yyyyMM, day, stampTime, the 24 start, end, outing and return
         * fields, then note, shiftId, registDate, updateDate and deleted. The count matches the
         * delete's 33, but the layout differs: the delete puts android_id fourth and has no
         * deleted slot. A row inserted with deleted other than '0' is never returned by the local
         * day or month reads.
         */
        const val insertTimecardMonth =
                        "INSERT INTO [timecardMonth]           " +
                        "(_id                                     " +
                        ",[rgId]                                  " +
                        ",[yyyyMM]                                " +
                        ",[day]                                   " +
                        ",[stampTime]                             " +
                        ",[startTime]                             " +
                        ",[startTimeSelectDay]                    " +
                        ",[startTimeEquipment]                    " +
                        ",[startTimeModifyEmpID]                  " +
                        ",[startTimeModify]                       " +
                        ",[startTimeModifySelectDay]              " +
                        ",[endTime]                               " +
                        ",[endTimeSelectDay]                      " +
                        ",[endTimeEquipment]                      " +
                        ",[endTimeModifyEmpID]                    " +
                        ",[endTimeModify]                         " +
                        ",[endTimeModifySelectDay]                " +
                        ",[outingTime]                            " +
                        ",[outingTimeSelectDay]                   " +
                        ",[outingTimeEquipment]                   " +
                        ",[outingTimeModifyEmpID]                 " +
                        ",[outingTimeModify]                      " +
                        ",[outingTimeModifySelectDay]             " +
                        ",[returnTime]                            " +
                        ",[returnTimeSelectDay]                   " +
                        ",[returnTimeEquipment]                   " +
                        ",[returnTimeModifyEmpID]                 " +
                        ",[returnTimeModify]                      " +
                        ",[returnTimeModifySelectDay]             " +
                        ",[note]                                  " +
                        ",[shiftId]                               " +
                        ",[registDate]                            " +
                        ",[updateDate]                            " +
                        ",[deleted]                               " +
                        ")                                    " +
                        "VALUES                         " +
                        "(null                    " +
                        ",?                       " +          // rgId
                        ",?                       " +          // yyyyMM
                        ",?                       " +          // day
                        ",?                       " +          // stampTime
                        ",?                       " +          // startTime
                        ",?                       " +          // startTimeSelectDay
                        ",?                       " +          // startTimeEquipment
                        ",?                       " +          // startTimeModifyEmpID
                        ",?                       " +          // startTimeModify
                        ",?                       " +          // startTimeModifySelectDay
                        ",?                       " +          // endTime
                        ",?                       " +          // endTimeSelectDay
                        ",?                       " +          // endTimeEquipment
                        ",?                       " +          // endTimeModifyEmpID
                        ",?                       " +          // endTimeModify
                        ",?                       " +          // endTimeModifySelectDay
                        ",?                       " +          // outingTime
                        ",?                       " +          // outingTimeSelectDay
                        ",?                       " +          // outingTimeEquipment
                        ",?                       " +          // outingTimeModifyEmpID
                        ",?                       " +          // outingTimeModify
                        ",?                       " +          // outingTimeModifySelectDay
                        ",?                       " +          // returnTime
                        ",?                       " +          // returnTimeSelectDay
                        ",?                       " +          // returnTimeEquipment
                        ",?                       " +          // returnTimeModifyEmpID
                        ",?                       " +          // returnTimeModify
                        ",?                       " +          // returnTimeModifySelectDay
                        ",?                       " +          // note
                        ",?                       " +          // shiftId
                        ",?                       " +          // registDate
                        ",?                       " +          // updateDate
                        ",?             " +                    // deleted
                        ");                      "

        
        // ----------------------------------------------------------------------------
        // タイムカード
        // 　その日のタイムカードを取得する。
        // ----------------------------------------------------------------------------
        const val getTimecardDay =
                        "SELECT                  " +
                        "[rgId] AS _id                       " +
                        ",[yyyyMM]                            " +
                        ",[day]                               " +
                        ",[stampTime]                         " +
                        ",[startTime]                         " +
                        ",[startTimeSelectDay]                " +
                        ",[startTimeEquipment]                " +
                        ",[startTimeModifyEmpID]              " +
                        ",[startTimeModify]                   " +
                        ",[startTimeModifySelectDay]          " +
                        ",[endTime]                           " +
                        ",[endTimeSelectDay]                  " +
                        ",[endTimeEquipment]                  " +
                        ",[endTimeModifyEmpID]                " +
                        ",[endTimeModify]                     " +
                        ",[endTimeModifySelectDay]            " +
                        ",[outingTime]                        " +
                        ",[outingTimeSelectDay]               " +
                        ",[outingTimeEquipment]               " +
                        ",[outingTimeModifyEmpID]             " +
                        ",[outingTimeModify]                  " +
                        ",[outingTimeModifySelectDay]         " +
                        ",[returnTime]                        " +
                        ",[returnTimeSelectDay]               " +
                        ",[returnTimeEquipment]               " +
                        ",[returnTimeModifyEmpID]             " +
                        ",[returnTimeModify]                  " +
                        ",[returnTimeModifySelectDay]         " +
                        ",[note]                              " +
                        ",[shiftId]                       " +
                        "FROM timecardMonth   " +
                        "WHERE rgId = ?         " +
                        "AND yyyyMM = ?       " +
                        "AND day = ?          " +
                        "AND deleted = '0'  " +
                        "ORDER BY day           " +
                        ";   ";

        // ----------------------------------------------------------------------------
        // タイムカード
        // ----------------------------------------------------------------------------
        const val getTimecardMonth =
                        "SELECT                  " +
                        "[rgId] AS _id                       " +
                        ",[yyyyMM]                            " +
                        ",[day]                               " +
                        ",[stampTime]                         " +
                        ",[startTime]                         " +
                        ",[startTimeSelectDay]                " +
                        ",[startTimeEquipment]                " +
                        ",[startTimeModifyEmpID]              " +
                        ",[startTimeModify]                   " +
                        ",[startTimeModifySelectDay]          " +
                        ",[endTime]                           " +
                        ",[endTimeSelectDay]                  " +
                        ",[endTimeEquipment]                  " +
                        ",[endTimeModifyEmpID]                " +
                        ",[endTimeModify]                     " +
                        ",[endTimeModifySelectDay]            " +
                        ",[outingTime]                        " +
                        ",[outingTimeSelectDay]               " +
                        ",[outingTimeEquipment]               " +
                        ",[outingTimeModifyEmpID]             " +
                        ",[outingTimeModify]                  " +
                        ",[outingTimeModifySelectDay]         " +
                        ",[returnTime]                        " +
                        ",[returnTimeSelectDay]               " +
                        ",[returnTimeEquipment]               " +
                        ",[returnTimeModifyEmpID]             " +
                        ",[returnTimeModify]                  " +
                        ",[returnTimeModifySelectDay]         " +
                        ",[note]                              " +
                        ",[shiftId]                       " +
                        "FROM timecardMonth   " +
                        "WHERE rgId = ?        " +
                        "AND yyyyMM = ?        " +
                        "AND deleted = '0'  " +
                        "ORDER BY day      " +
                        ";   ";


        // ----------------------------------------------------------------------------
        // SQLServer
        // ----------------------------------------------------------------------------
        const val srvGetTimecardMonth =
                            " SELECT                                 " +        //@1 rgId  @2 yyyyMM @3  day
                            "[rgId]                              " +
                            ",[yyyyMM]                            " +
                            ",[day]                               " +
                            ",[stampTime]                         " +
                            ",[startTime]                         " +
                            ",[startTimeSelectDay]                " +
                            ",[startTimeEquipment]                " +
                            ",[startTimeModifyEmpID]              " +
                            ",[startTimeModify]                   " +
                            ",[startTimeModifySelectDay]          " +
                            ",[endTime]                           " +
                            ",[endTimeSelectDay]                  " +
                            ",[endTimeEquipment]                  " +
                            ",[endTimeModifyEmpID]                " +
                            ",[endTimeModify]                     " +
                            ",[endTimeModifySelectDay]            " +
                            ",[outingTime]                        " +
                            ",[outingTimeSelectDay]               " +
                            ",[outingTimeEquipment]               " +
                            ",[outingTimeModifyEmpID]             " +
                            ",[outingTimeModify]                  " +
                            ",[outingTimeModifySelectDay]         " +
                            ",[returnTime]                        " +
                            ",[returnTimeSelectDay]               " +
                            ",[returnTimeEquipment]               " +
                            ",[returnTimeModifyEmpID]             " +
                            ",[returnTimeModify]                  " +
                            ",[returnTimeModifySelectDay]         " +
                            ",[note]                              " +
                            ",[shiftId]                           " +
                            ",[registDate]                        " +
                            ",[updateDate]                        " +
                            ",[deleted]                       " +
                            "FROM [dbo].[Timecard_GetTimecardMonth](@1, @2, @3)  " +
                            "ORDER BY day ";
        
        
        const val srvUpdateTimecard =
                            "EXECUTE [dbo].[update_timeCard_punch_smartphone] @1, @2, @3";
        
        const val srvInsertTimecard =
                            "EXECUTE [dbo].[upsert_timecard_note] @1, @2, @3 "
        // ----------------------------------------------------------------------------
        // 出勤ボタン・退勤ボタンが表示されるかどうかのフラグを取得する。
        // @1 rgId
        // ----------------------------------------------------------------------------
        const val srvGetTimecardButtonUse = 
                            " SELECT [dbo].[Timecard_GetTimecardClockMobileOn](@1) "

        // 最小日時
        const val MinTime = "1753-01-01 00:00:00";

        // PC モバイル 文字列
        const val Mobile = "携帯"
        /**
         * Mobile and PC are plain label strings. Mobile is Japanese text, so any comparison
         * against stored or received values must match those exact characters; the English word
         * "Mobile" would not equal it.
         */
        const val PC = "PC"

    }
}
