/*
 * Part of the backend stand-in: the task objects (list, one task, create / edit, check, reorder,
 * delete). Each user's tasks keep their own order of priority 1..n: a new task comes first, a
 * reorder numbers the tasks again, a deleted task leaves a gap.
 */
package backend

object TaskObjects {

    /** the 12 columns the app reads */
    private const val TASKS = "SELECT rgId, scheduleID, scheduleSkewerID, title, contents, scheduleColorID, orderOfPriority," +
            " taskCheckDate, taskLimitTime, registDate, updateDate, deleted FROM task WHERE rgId = ?1 AND deleted = '0'"

    private fun check(n: Int, a: List<String?>) {
        if (n == 0) throw IllegalArgumentException("no task ${a[1]} of ${a[0]}")
    }

    fun register() {
        // @1 rgId, @2 "" or the orderOfPriority of the last row shown
        Objects.functions["Task_GetTaskList"] = Objects.fn(TASKS + " AND (?2 = '' OR orderOfPriority > CAST(NULLIF(?2, '') AS INT))")
        // @1 rgId, @2 scheduleID (none for "", as a new task asks)
        Objects.functions["Task_GetTask"] = Objects.fn(TASKS + " AND CAST(scheduleID AS VARCHAR) = ?2")
        // @1 rgId, @2 scheduleID ("" creates), @3 title, @4 contents, @5 limit date or "", @6 done "1" or "", @7 colour id
        Objects.procedures["upsert_task"] = Objects.Proc(7) { b, a ->
            if (a[1].isNullOrEmpty()) {
                b.update("UPDATE task SET orderOfPriority = orderOfPriority + 1 WHERE rgId = ?1 AND deleted = '0'", listOf(a[0]))
                val id = b.scalar("SELECT COALESCE(MAX(scheduleID), 0) + 1 FROM task")
                b.update("INSERT INTO task VALUES (?1, ?2, ?2, ?3, ?4, ?5, 1, ?6, ?7, ${Objects.NOW}, ${Objects.NOW}, '0')",
                        listOf(a[0], id, a[2], a[3], a[6], a[5], a[4]))
            } else {
                check(b.update("UPDATE task SET title = ?3, contents = ?4, taskLimitTime = ?5, taskCheckDate = ?6, scheduleColorID = ?7," +
                        " updateDate = ${Objects.NOW} WHERE rgId = ?1 AND scheduleID = CAST(?2 AS INT) AND deleted = '0'", a), a)
            }
            emptyList()
        }
        // @1 rgId, @2 scheduleID, @3 done "1" or ""
        Objects.procedures["update_task_checkFlag"] = Objects.Proc(3) { b, a ->
            check(b.update("UPDATE task SET taskCheckDate = ?3, updateDate = ${Objects.NOW}" +
                    " WHERE rgId = ?1 AND scheduleID = CAST(?2 AS INT) AND deleted = '0'", a), a)
            emptyList()
        }
        // @1 rgId, @2 "id1,id2,..." in their new order; the tasks not named follow in their old order
        Objects.procedures["update_task_swapPosition"] = Objects.Proc(2) { b, a ->
            val named = a[1]!!.split(',').filter { it.isNotEmpty() }
            val old = b.query("SELECT scheduleID FROM task WHERE rgId = ?1 AND deleted = '0' ORDER BY orderOfPriority, updateDate DESC",
                    listOf(a[0])).map { it[0]!! }
            (named.filter { it in old } + old.filter { it !in named }).forEachIndexed { i, id ->
                b.update("UPDATE task SET orderOfPriority = ?3 WHERE rgId = ?1 AND scheduleID = CAST(?2 AS INT)", listOf(a[0], id, "${i + 1}"))
            }
            emptyList()
        }
        // @1 rgId, @2 scheduleID
        Objects.procedures["delete_task"] = Objects.Proc(2) { b, a ->
            check(b.update("UPDATE task SET deleted = '1', updateDate = ${Objects.NOW}" +
                    " WHERE rgId = ?1 AND scheduleID = CAST(?2 AS INT) AND deleted = '0'", a), a)
            emptyList()
        }
    }
}
