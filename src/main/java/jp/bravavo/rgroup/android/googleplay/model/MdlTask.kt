/*
 * Holds SQL text for tasks in two sets. The srv-prefixed statements call [dbo] stored procedures
 * and table functions with @1, @2 positional arguments. The rest work on a local task table with ?
 * placeholders. Placeholders bind in the order they appear in the text, so callers must pass
 * values in exactly the order each statement lists them.
 */
package jp.bravavo.rgroup.android.googleplay.model

interface MdlTask : MdlBase {
    companion object {
        const val srvInsertTask = "EXECUTE [dbo].[upsert_task] @1, @2, @3, @4, @5, @6, @7 "

        const val srvTaskSwapPosition = "EXECUTE [dbo].[update_task_swapPosition] @1, @2 "

        const val srvTaskCheckFlag = "EXECUTE [dbo].[update_task_checkFlag] @1, @2, @3 "

        const val srvDeleteTask = "EXECUTE [dbo].[delete_task] @1, @2 "

        /**
         * There is no ORDER BY, so rows come back in whatever order Task_GetTask yields them.
         * Unlike the local getTask, rgId is not aliased to _id.
         */
        const val srvGetTask = "" +
                " SELECT                      " +
                "rgId                    " +
                ",scheduleID              " +
                ",scheduleSkewerID        " +
                ",title                   " +
                ",contents                " +
                ",scheduleColorID         " +
                ",orderOfPriority         " +
                ",taskCheckDate           " +
                ",taskLimitTime           " +
                ",registDate              " +
                ",updateDate              " +
                ",deleted            " +
                "FROM [dbo].[Task_GetTask](@1, @2) " +
                ""

        /**
         * TOP 10 is taken after sorting: lowest orderOfPriority first, then newest updateDate.
         * Example: take twelve rows where priority 1 holds five rows and priority 2 holds seven.
         * The result is all five priority-1 rows plus the five newest priority-2 rows.
         */
        const val srvGetTaskList = "" +
                " SELECT TOP 10                     " +
                "rgId                    " +
                ",scheduleID              " +
                ",scheduleSkewerID        " +
                ",title                   " +
                ",contents                " +
                ",scheduleColorID         " +
                ",orderOfPriority         " +
                ",taskCheckDate           " +
                ",taskLimitTime           " +
                ",registDate              " +
                ",updateDate              " +
                ",deleted            " +
                "FROM [dbo].[Task_GetTaskList](@1, @2)  " +
                "ORDER BY orderOfPriority,updateDate DESC " +
                ""

        /**
         * Binds rgID, then scheduleID. Unlike getTaskList, this leaves out the deleted column,
         * which could only read '0' here because of the filter.
         */
        const val getTask = "" +
                "SELECT        " +
                "rgId as _id                     " +
                ",scheduleID                      " +
                ",scheduleSkewerID                " +
                ",title                           " +
                ",contents                        " +
                ",scheduleColorID                 " +
                ",orderOfPriority                 " +
                ",taskCheckDate                   " +
                ",taskLimitTime                   " +
                ",registDate                      " +
                ",updateDate                 " +
                // (2)タスクテーブル
                "FROM task                        " +
                "WHERE rgID = ?     " +       // 端末ID
                "AND scheduleID = ?    " +  // スケジュールID
                "AND deleted = '0'  " +
                ";"

        /**
         * Uses the same ordering as srvGetTaskList but has no row limit. Because of the deleted
         * filter, the returned deleted column is always '0'.
         */
        const val getTaskList = "" +
                "SELECT            " +
                "rgId as _id                     " +
                ",scheduleID                      " +
                ",scheduleSkewerID                " +
                ",title                           " +
                ",contents                        " +
                ",scheduleColorID                 " +
                ",orderOfPriority                 " +
                ",taskCheckDate                   " +
                ",taskLimitTime                   " +
                ",registDate                      " +
                ",updateDate                      " +
                ",deleted                    " +
                "FROM task                        " +
                "WHERE rgId = ?         " +
                "AND deleted = '0'              " +
                "ORDER BY orderOfPriority " +
                ",updateDate DESC  " +
                ";"

        /**
         * _id is written as a literal null. The twelve ? values bind in column order from rgId to
         * deleted, so a caller's argument array must follow that order exactly.
         */
        const val insertTaskList = "" +
                "INSERT INTO task  " +
                "(_id     " +
                ",[rgId]                  " +
                ",[scheduleID]            " +
                ",[scheduleSkewerID]      " +
                ",[title]                 " +
                ",[contents]              " +
                ",[scheduleColorID]       " +
                ",[orderOfPriority]       " +
                ",[taskCheckDate]         " +
                ",[taskLimitTime]         " +
                ",[registDate]            " +
                ",[updateDate]            " +
                ",[deleted]               " +
                ")  " +
                "VALUES     " +
                "(null   " +
                ",?      " +
                ",?      " +
                ",?      " +
                ",?      " +
                ",?      " +
                ",?      " +
                ",?      " +
                ",?      " +
                ",?      " +
                ",?      " +
                ",?      " +
                ",?     " +
                "); " +
                ""

        /**
         * Ignores the deleted flag, so soft-deleted rows for that rgId and scheduleID are removed
         * too.
         */
        const val deleteTask = "" +
                "DELETE FROM task " +
                "WHERE rgId = ?                            " +
                "AND scheduleID = ?                        " +
                ";"

        /**
         * Has no WHERE clause, so every task row for every rgId is removed.
         */
        const val deleteAllTask = "" +
                "DELETE FROM task" +
                "  ;"

        /**
         * Takes twelve arguments: rgId and scheduleID select the rows, and each of the next ten
         * only needs to be non-null. If any of those ten is bound as null, the WHERE is false and
         * nothing is deleted, even when the first two match.
         */
        const val deleteTaskList = "" +
                "DELETE FROM task " +
                "WHERE rgId = ?                            " +
                "AND scheduleID = ?                        " +
                "AND ? IS NOT NULL                         " +      // (1)通し番号
                "AND ? IS NOT NULL                         " +      // (2)端末ID
                "AND ? IS NOT NULL                         " +      // (3)スケジュールID
                "AND ? IS NOT NULL                         " +      // (4)ワンショットスケジュールID
                "AND ? IS NOT NULL                         " +      // (5)題目
                "AND ? IS NOT NULL                         " +      // (6)内容
                "AND ? IS NOT NULL                         " +      // (7)色ID
                "AND ? IS NOT NULL                         " +      // (8)優先順位
                "AND ? IS NOT NULL                         " +      // (9)タスクチェック日
                "AND ? IS NOT NULL                         " +      // (10)タスク期限時刻
                ";"


        /**
         * Binds the new orderOfPriority first, then rgId and scheduleID, because SET comes before
         * WHERE. Rows are updated whether or not they are flagged deleted.
         */
        const val updateTaskList = "UPDATE task SET" +
                "  orderOfPriority  = ?" +  // (8)優先順位

                "  WHERE" +
                " rgId       = ?" +  // (2)端末ID
                "  AND scheduleID = ?" +  // (3)スケジュールID
                " ;"
    }
}
