/*
 * Runs the task list and the task create and edit screens end to end under Robolectric, checking
 * both what the rows show and what the backend's task table holds afterwards. The helpers open the
 * list through the schedule tab's popup, rebuild every row by binding it through the adapter, drag
 * a row by its handle with raw touch events, and hand a finished create screen's result back to
 * the list. Deleting and reordering need edit mode, which txt_create on the list turns on and,
 * tapped again, turns off, and leaving it is when a new order is saved. Server refusals are
 * provoked by changing or dropping the task table behind the list's back, after which the backend
 * answers SQL_NG.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.bravavo.rgroup.android.googleplay.CtlMain.RgFunction
import jp.bravavo.rgroup.android.googleplay.share.TimeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CtlTaskTest : AppTest() {

    /** Opens the task list through the schedule tab's view switch (its 4th entry). */
    private fun openTaskList(main: CtlMain, vararg expected: String): CtlTaskList {
        val schedule = openTab(main, RgFunction.SCHEDULE_LIST.text)
        // Tapping the view switch shows a popup, which is read back as the application's latest
        // popup window.
        schedule.view!!.findViewById<View>(R.id.select_View_Calendar).performClick()
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        menu.performItemClick(null, 3, 3)
        // The activity CtlMain asked to start is not launched by Robolectric, so it is built and
        // set up here from that intent.
        val list = Robolectric.buildActivity(CtlTaskList::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Rows load asynchronously, so the titles are polled until they equal the expected ones in
        // exactly this order.
        await("the list") { titles(list) == expected.toList() }
        return list
    }

    private fun recycler(list: CtlTaskList) = list.findViewById<RecyclerView>(R.id.task_RecyclerView)

    /** the rows the list shows, top to bottom, each bound as the list binds it */
    private fun shown(list: CtlTaskList): List<View> {
        val rv = recycler(list)
        val adapter = rv.adapter!!
        // Each position gets a fresh holder of view type 0 bound by the adapter, so this reads
        // every item the adapter holds, including rows scrolled off screen, not the views laid
        // out.
        return (0 until adapter.itemCount).map { adapter.createViewHolder(rv, 0).also { h -> adapter.bindViewHolder(h, it) }.itemView }
    }

    private fun titles(list: CtlTaskList) = shown(list).map { it.findViewById<TextView>(R.id.txt_title).text.toString() }

    private fun limits(list: CtlTaskList) = shown(list).map { it.findViewById<TextView>(R.id.txt_limit_time).text.toString() }

    /**
     * A checked task is shown by the strike-through paint flag on its title.
     */
    private fun struck(list: CtlTaskList) = shown(list).map { it.findViewById<TextView>(R.id.txt_title).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0 }

    /** the row on screen at that position, to tap */
    private fun row(list: CtlTaskList, position: Int): View = recycler(list).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Runs every task queued on the main looper, so posted UI work finishes before the next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Expected limit texts come from the same formatter the list uses, so the tests do not depend
     * on locale or weekday wording.
     */
    private fun limitText(list: CtlTaskList, date: String) = TimeManager.getDateWeekCountryFormat(list, TimeManager().stringToCalendar(date))

    /**
     * Columns come back in this order: 0 title, 1 colour, 2 priority, 3 check date, 4 limit, 5
     * deleted; single() fails unless exactly one row matches.
     */
    private fun task(scheduleId: Int) = backend.query("SELECT title, scheduleColorID, orderOfPriority, taskCheckDate, taskLimitTime, deleted" +
            " FROM task WHERE scheduleID = ?1", listOf("$scheduleId")).single()

    /** Drags the row at that position by its handle down past the next row and lets go. */
    private fun dragDown(list: CtlTaskList, position: Int) {
        val rv = recycler(list)
        val row = row(list, position)
        val handle = row.findViewById<View>(R.id.img_move)
        // The handle's left and top are relative to its parent, so adding the row's offset
        // requires img_move to sit directly in the row's root view.
        val x = (row.left + handle.left + handle.width / 2).toFloat()
        val y = (row.top + handle.top + handle.height / 2).toFloat()
        fun touch(action: Int, dy: Float) {
            val now = SystemClock.uptimeMillis()
            // The touch goes to the RecyclerView, which receives drag gestures, and the looper is
            // idled after each event so the work it posts runs before the next one.
            rv.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y + dy, 0))
            idle()
        }
        touch(MotionEvent.ACTION_DOWN, 0f)
        // Six moves of a quarter row each reach 1.5 row heights: with a 100-pixel row, 25, 50 and
        // so on up to 150, which is past the middle of the next row.
        for (i in 1..6) touch(MotionEvent.ACTION_MOVE, row.height * 0.25f * i)
        touch(MotionEvent.ACTION_UP, row.height * 1.5f)
    }

    /** Saves the create / edit screen and hands its result to the list. */
    private fun save(list: CtlTaskList, create: CtlTaskCreate, started: android.content.Intent) {
        create.findViewById<View>(R.id.txt_create).performClick()
        await("the save") { create.isFinishing }
        // Robolectric does not pass results between activities built separately, so the create
        // screen's result code and intent are handed to the list by hand.
        shadowOf(list).receiveResult(started, shadowOf(create).resultCode, shadowOf(create).resultIntent)
    }

    @Test
    fun theScheduleViewSwitchListsTheUsersTasksInPriorityOrder() {
        // The three seeded tasks in priority order; the first row is scheduleID 3, the second 1
        // and the third 2, as later tests rely on.
        val list = openTaskList(openMain("yamada", "yamada-pass"), "年賀状の準備", "見積書の作成", "会議室の予約")
        // The first task has no limit and shows the s5307 text instead of a date.
        assertEquals(listOf(list.getString(R.string.s5307), limitText(list, "2026/12/15"), limitText(list, "2026/12/10")), limits(list))
        // Only the third seeded task starts out checked.
        assertEquals(listOf(false, false, true), struck(list))
    }

    @Test
    fun checkingATaskAndReorderingTwoPersist() {
        val list = openTaskList(openMain("yamada", "yamada-pass"), "年賀状の準備", "見積書の作成", "会議室の予約")
        row(list, 0).findViewById<View>(R.id.img_taskCheck).performClick()
        await("the check") { struck(list) == listOf(true, false, true) }
        assertEquals(list.getString(R.string.s5308), ShadowToast.getTextOfLatestToast())
        // The first row is scheduleID 3, whose check-date column now holds "1".
        assertEquals("1", task(3)[3])

        // Edit mode has to be on before a drag handle responds.
        list.findViewById<View>(R.id.txt_create).performClick()
        idle()
        dragDown(list, 0)
        // The swap shows at once, but nothing is saved until edit mode is left.
        assertEquals(listOf("見積書の作成", "年賀状の準備", "会議室の予約"), titles(list))
        list.findViewById<View>(R.id.txt_create).performClick()
        // Leaving edit mode renumbers the priorities in the shown order: scheduleID 1 takes 1, 3
        // takes 2 and 2 takes 3.
        await("the new order") { listOf(task(1), task(3), task(2)).map { it[2] } == listOf("1", "2", "3") }
    }

    @Test
    fun deletingATaskAfterConfirmingRemovesIt() {
        val list = openTaskList(openMain("yamada", "yamada-pass"), "年賀状の準備", "見積書の作成", "会議室の予約")
        list.findViewById<View>(R.id.txt_create).performClick()
        idle()
        // The second row is scheduleID 1; deleting asks for confirmation in an AlertDialog.
        row(list, 1).findViewById<View>(R.id.img_taskDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("the deletion") { titles(list) == listOf("年賀状の準備", "会議室の予約") }
        assertEquals(list.getString(R.string.s5037), ShadowToast.getTextOfLatestToast())
        // The deletion only sets the deleted flag; the row stays in the table.
        assertEquals("1", task(1)[5])
    }

    @Test
    fun whatTheServerRefusesStaysAsItWas() {
        val list = openTaskList(openMain("yamada", "yamada-pass"), "年賀状の準備", "見積書の作成", "会議室の予約")
        // deleted on another device: the server can neither delete nor check it
        backend.update("UPDATE task SET deleted = '1' WHERE scheduleID = 3", emptyList())
        list.findViewById<View>(R.id.txt_create).performClick()
        idle()
        // The first row, scheduleID 3, was just marked deleted on the server, so the server
        // refuses to delete it again.
        row(list, 0).findViewById<View>(R.id.img_taskDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The refusal is reported by exactly one toast.
        await("the refused deletion") { ShadowToast.shownToastCount() == 1 }
        list.findViewById<View>(R.id.txt_create).performClick()
        // Leaving edit mode after the refusal adds no toast, and no dialog is left showing.
        await("edit mode left") { ShadowToast.shownToastCount() == 1 && !ShadowDialog.getLatestDialog().isShowing }

        row(list, 0).findViewById<View>(R.id.img_taskCheck).performClick()
        // Checking the same task is refused too, raising the toast count to two with the s5120
        // text.
        await("the refused check") { ShadowToast.shownToastCount() == 2 }
        assertEquals(list.getString(R.string.s5120), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("年賀状の準備", "見積書の作成", "会議室の予約"), titles(list))
        assertEquals(listOf(false, false, true), struck(list))
    }

    @Test
    fun refreshingShowsTheServersTasksAndKeepsTheStoredOnesWhenTheServerFails() {
        val list = openTaskList(openMain("yamada", "yamada-pass"), "年賀状の準備", "見積書の作成", "会議室の予約")
        backend.update("UPDATE task SET title = '見積書の再作成' WHERE scheduleID = 1", emptyList())
        list.onRefresh()
        // A refresh rereads the server, so the title changed there now shows in the second row.
        await("the refresh") { titles(list) == listOf("年賀状の準備", "見積書の再作成", "会議室の予約") }

        // Without the table, every later statement fails and the backend answers SQL_NG.
        backend.update("DROP TABLE task", emptyList())
        list.onRefresh()
        await("the error") { ShadowToast.getTextOfLatestToast() == list.getString(R.string.s5120) }
        idle()
        // After the error toast, the list keeps the rows it last showed.
        assertEquals(listOf("年賀状の準備", "見積書の再作成", "会議室の予約"), titles(list))
    }

    /** Ten more tasks, 作業04 to 作業13, after the seeded three; returns the first page's titles. */
    private fun addTenTasks(): List<String> {
        for (i in 4..13) {
            // Each row gets i+10 for ?1 and i for ?3, so tasks 4 to 13 sort after the seeded
            // three.
            backend.update("INSERT INTO task VALUES ('1001', ?1, ?1, ?2, '', '001', ?3, '', '', '2026/12/01 09:00:00', '2026/12/01 09:00:00', '0')",
                    listOf("${i + 10}", "作業%02d".format(i), "$i"))
        }
        // A first page holds ten rows: the three seeded tasks plus the seven from 作業04 to 作業10.
        return listOf("年賀状の準備", "見積書の作成", "会議室の予約") + (4..10).map { "作業%02d".format(it) }
    }

    @Test
    fun scrollingToTheEndLoadsTheTasksAfterTheLastPriorityShown() {
        val first = addTenTasks()
        val list = openTaskList(openMain("yamada", "yamada-pass"), *first.toTypedArray())
        // Reaching the tenth row, position 9, makes the list fetch the page after it.
        recycler(list).scrollToPosition(9)
        await("the next page") { titles(list) == first + (11..13).map { "作業%02d".format(it) } }
    }

    @Test
    fun aPageLoadedAfterADeletionAddsEveryNextTask() {
        val first = addTenTasks()
        val list = openTaskList(openMain("yamada", "yamada-pass"), *first.toTypedArray())
        list.findViewById<View>(R.id.txt_create).performClick()
        idle()
        row(list, 1).findViewById<View>(R.id.img_taskDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val kept = first - "見積書の作成"
        await("the deletion") { titles(list) == kept }
        list.findViewById<View>(R.id.txt_create).performClick()
        // Saving the order after the deletion moves scheduleID 2 from priority 3 to 2, so the
        // priorities of the shown rows and the server's rows no longer line up.
        await("the new order") { task(2)[2] == "2" }
        idle()
        recycler(list).scrollToPosition(8)
        // The next page must add 作業11 to 作業13, with no row repeated and none skipped, after the
        // nine rows that remain.
        await("the next page") { titles(list) == kept + (11..13).map { "作業%02d".format(it) } }
    }

    @Test
    fun creatingATaskWithALimitDateAndAColourShowsItFirst() {
        val list = openTaskList(openMain("yamada", "yamada-pass"), "年賀状の準備", "見積書の作成", "会議室の予約")
        list.findViewById<View>(R.id.btn_task_create).performClick()
        // The create screen is started for a result, so its intent is taken from the list's
        // started-for-result queue.
        val started = shadowOf(list).nextStartedActivityForResult.intent
        val create = Robolectric.buildActivity(CtlTaskCreate::class.java, started).setup().get()
        create.findViewById<EditText>(R.id.edit_task_title).setText("名刺の発注")
        create.findViewById<EditText>(R.id.edit_content).setText("100枚")

        create.findViewById<View>(R.id.txt_limit_date).performClick()
        idle()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2027, Calendar.JANUARY, 20)
        // The date is set on the picker itself, and its positive button writes it to the screen.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        create.findViewById<View>(R.id.txt_background_color).performClick()
        val colourIntent = shadowOf(create).nextStartedActivityForResult.intent
        val colours = Robolectric.buildActivity(CtlScheduleColorSettings::class.java, colourIntent).setup().get()
        val choices = colours.findViewById<ListView>(R.id.list_select_color)
        // A new task starts with the first colour checked.
        assertEquals(0, choices.checkedItemPosition)
        // The colour is looked up by its id, not by its position in the list.
        val red = (0 until choices.count).first { (choices.getItemAtPosition(it) as CtlScheduleColorSettings.ScheduleColor).colorId == "014" }
        choices.performItemClick(choices.adapter.getView(red, null, choices), red, 0)
        // The chosen colour reaches the create screen only through this hand-delivered result.
        shadowOf(create).receiveResult(colourIntent, shadowOf(colours).resultCode, shadowOf(colours).resultIntent)

        save(list, create, started)
        // A new task is placed first, ahead of the seeded three.
        assertEquals(listOf("名刺の発注", "年賀状の準備", "見積書の作成", "会議室の予約"), titles(list))
        assertEquals(limitText(list, "2027/01/20"), limits(list)[0])
        assertEquals(Color.parseColor("#EF9A9A"), (shown(list)[0].findViewById<View>(R.id.task_color).background as ColorDrawable).color)
        val stored = backend.query("SELECT title, contents, taskLimitTime, scheduleColorID, orderOfPriority FROM task WHERE rgId = '1001'" +
                " AND deleted = '0' ORDER BY orderOfPriority", emptyList())
        assertEquals(listOf("名刺の発注", "100枚", "2027/01/20", "014", "1"), stored[0])
        // Every existing task is pushed down one place, from 1 to 3 into 2 to 4.
        assertEquals(listOf("2", "3", "4"), stored.drop(1).map { it[4] })
    }

    @Test
    fun theLimitDatePickerOpenWhenTheScreenIsRecreatedCloses() {
        val list = openTaskList(openMain("yamada", "yamada-pass"), "年賀状の準備", "見積書の作成", "会議室の予約")
        list.findViewById<View>(R.id.btn_task_create).performClick()
        // The controller is kept so the same screen can be recreated.
        val screen = Robolectric.buildActivity(CtlTaskCreate::class.java, shadowOf(list).nextStartedActivityForResult.intent).setup()
        screen.get().findViewById<View>(R.id.txt_limit_date).performClick()
        idle()
        screen.recreate()
        idle()
        // After recreation no fragment is left, so the open picker is not restored.
        assertEquals(0, screen.get().supportFragmentManager.fragments.size)
    }

    @Test
    fun aTaskTheServerRefusesToSaveKeepsTheScreenOpen() {
        val list = openTaskList(openMain("yamada", "yamada-pass"), "年賀状の準備", "見積書の作成", "会議室の予約")
        list.findViewById<View>(R.id.btn_task_create).performClick()
        val create = Robolectric.buildActivity(CtlTaskCreate::class.java, shadowOf(list).nextStartedActivityForResult.intent).setup().get()
        create.findViewById<EditText>(R.id.edit_task_title).setText("名刺の発注")
        // Dropping the table makes the save fail on the server.
        backend.update("DROP TABLE task", emptyList())
        create.findViewById<View>(R.id.txt_create).performClick()
        await("the refusal") { ShadowToast.getTextOfLatestToast() == create.getString(R.string.s5120) }
        // Real time passes for background work, then posted UI work runs, so a finish that arrived
        // late would be caught.
        Thread.sleep(500)
        idle()
        assertFalse(create.isFinishing)
    }

    @Test
    fun editingATaskChangesItsTitleAndCanDropItsLimit() {
        val list = openTaskList(openMain("yamada", "yamada-pass"), "年賀状の準備", "見積書の作成", "会議室の予約")
        // changed on another device since the list was read: the screen shows the stored task, then the server's
        backend.update("UPDATE task SET contents = 'アルファ商事向け 2部' WHERE scheduleID = 1", emptyList())
        // Tapping the second row, scheduleID 1, opens it for editing.
        row(list, 1).performClick()
        val started = shadowOf(list).nextStartedActivityForResult.intent
        val edit = Robolectric.buildActivity(CtlTaskCreate::class.java, started).setup().get()
        // The title is shown at once from the list's copy of the task.
        assertEquals("見積書の作成", edit.findViewById<EditText>(R.id.edit_task_title).text.toString())
        // The contents are replaced with the server's copy once it arrives.
        await("the server's copy") { edit.findViewById<EditText>(R.id.edit_content).text.toString() == "アルファ商事向け 2部" }

        edit.findViewById<View>(R.id.txt_background_color).performClick()
        val colours = Robolectric.buildActivity(CtlScheduleColorSettings::class.java, shadowOf(edit).nextStartedActivityForResult.intent).setup().get()
        val choices = colours.findViewById<ListView>(R.id.list_select_color)
        // The task's current colour, 010, is preselected in the colour list.
        assertEquals("010", (choices.getItemAtPosition(choices.checkedItemPosition) as CtlScheduleColorSettings.ScheduleColor).colorId)
        // Closing without a choice leaves the colour as it was.
        colours.findViewById<View>(R.id.img_close).performClick()

        edit.findViewById<EditText>(R.id.edit_task_title).setText("見積書の再作成")
        // This check clears the limit date.
        edit.findViewById<View>(R.id.img_limit_Check).performClick()
        save(list, edit, started)
        assertEquals(listOf("年賀状の準備", "見積書の再作成", "会議室の予約"), titles(list))
        assertEquals(list.getString(R.string.s5307), limits(list)[1])
        // The stored task has the new title, keeps colour 010 and priority 2, has an empty check
        // date and limit, and is not deleted.
        assertEquals(listOf("見積書の再作成", "010", "2", "", "", "0"), task(1))
    }
}
