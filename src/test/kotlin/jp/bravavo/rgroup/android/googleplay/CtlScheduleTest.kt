/*
 * Tests the schedule tab under Robolectric against the test backend, checking what the calendars
 * show and what the schedule tables store. The mini calendar is read by walking its views for
 * TextViews tagged with a Calendar, while the day and week view is read by drawing it onto a
 * recording Canvas that pairs each rounded box with the next text drawn; openDetails then taps the
 * centre of such a box. Screens started for a result are built from the intent recorded on the
 * starting activity's shadow, and their results are handed back with receiveResult. Seeded data
 * lies in the current month, so tests compare day numbers rather than full dates.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.Objects
import com.alamkanak.weekview.WeekView
import com.marcohc.robotocalendar.RobotoCalendarView
import jp.bravavo.rgroup.android.googleplay.CtlMain.RgFunction
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.DayOfWeek
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import java.util.Calendar

/** The schedule tab (CtlScheduleList and its calendars), another person's or a facility's schedule, create / edit, details. */
@RunWith(RobolectricTestRunner::class)
class CtlScheduleTest : AppTest() {

    /**
     * The current month, read once per test instance; the seeded schedules on the 10th and 20th
     * fall in it.
     */
    private val month = YearMonth.now()

    /**
     * Every test login uses the password "<loginId>-pass".
     */
    private fun openSchedule(loginId: String): Pair<CtlMain, CtlScheduleList> {
        val main = openMain(loginId, "$loginId-pass")
        val list = openTab(main, RgFunction.SCHEDULE_LIST.text) as CtlScheduleList
        return main to list
    }

    private fun miniCalendar(main: CtlMain) = main.findViewById<RobotoCalendarView>(R.id.robotoCalendarPicker)

    private fun weekView(main: CtlMain) = main.findViewById<WeekView>(R.id.weekView)

    /** the mini calendar's cells of the shown month */
    private fun dayCells(main: CtlMain): Map<Int, TextView> {
        // Each cell is keyed by its day of month, so if two cells share a day number, the one met
        // later in the depth-first walk wins.
        val cells = HashMap<Int, TextView>()
        fun walk(v: View) {
            if (v is TextView && v.tag is Calendar) cells[(v.tag as Calendar)[Calendar.DATE]] = v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(miniCalendar(main))
        return cells
    }

    /** the days of the mini calendar with a circle under them */
    private fun circled(main: CtlMain) = dayCells(main).filterValues { it.compoundDrawables[3] != null }.keys.sorted()

    private fun clickDay(main: CtlMain, day: Int) {
        // Fails with a NullPointerException when the shown month has no cell for that day.
        dayCells(main)[day]!!.performClick()
    }

    /** What the day or week view draws, all 24 hours in view: its texts in order, and each event's title with its box. */
    private class Drawn(val texts: List<String>, val events: List<Pair<String, RectF>>)

    /**
     * The view is laid out at 1000 by 4000 pixels so every hour is drawn; the Canvas has no
     * bitmap, and only the two overridden calls are recorded.
     */
    private fun drawn(main: CtlMain): Drawn {
        val texts = ArrayList<String>()
        val events = ArrayList<Pair<String, RectF>>()
        /**
         * Holds the last rounded box until a text is drawn and is cleared afterwards, so each box
         * pairs with at most one text and texts drawn outside a box are not counted as events.
         */
        var box: RectF? = null
        weekView(main).apply { layout(0, 0, 1000, 4000) }.draw(object : Canvas() {
            override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
                // The rect is copied because the view may reuse the same RectF for its next box.
                box = RectF(rect)
            }
            // an event's title is the text drawn next in its box
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts.add(text)
                box?.let { events.add(text to it) }
                box = null
            }
        })
        return Drawn(texts, events)
    }

    /** the titles of the events the day or week view shows */
    private fun shown(main: CtlMain) = drawn(main).events.map { it.first }

    /**
     * The tests use position 1 for the week view, 2 for the month grid and 3 to open the task
     * list.
     */
    private fun chooseView(list: CtlScheduleList, position: Int) {
        list.view!!.findViewById<View>(R.id.select_View_Calendar).performClick()
        popupItem(position)
    }

    /** Taps an item of the popup list shown last (androidx ListPopupWindow). */
    private fun popupItem(position: Int) {
        // Depth-first search for the first ListView under a view; this local name hides Kotlin's
        // listOf inside popupItem.
        fun listOf(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listOf(g.getChildAt(it)) } }
        val list = listOf(shadowOf(context as Application).latestPopupWindow.contentView)!!
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun theMonthsSchedulesShowInTheDayAndWeekViewsAndAsCirclesInTheMiniCalendar() {
        val (main, list) = openSchedule("yamada")
        await("the circles") { circled(main) == listOf(10, 20) }
        clickDay(main, 10)
        await("the 10th") { shown(main) == listOf("営業会議") }
        clickDay(main, 20)
        await("the 20th") { shown(main) == listOf("大阪出張") }
        // onMonthChange is called directly, and single() fails unless it returns exactly one
        // event, which must be all-day.
        assertEquals(true, list.onMonthChange(month.year, month.monthValue).single().isAllDay)

        chooseView(list, 1)
        clickDay(main, 10)
        await("the 10th's week") { weekView(main).numberOfVisibleDays == 7 && shown(main) == listOf("営業会議") }
        // The chosen view is kept in the loginInfo preferences under targetCalendar.
        assertEquals("week", context.getSharedPreferences("loginInfo", 0).getString("targetCalendar", ""))

        // the month grid: the titles in their day's cell, a tap opens that day
        chooseView(list, 2)
        await("the month grid") { monthTitles(main, monthCell(main, 10)) == listOf("営業会議") && monthTitles(main, monthCell(main, 20)) == listOf("大阪出張") }
        // Each cell of the month grid is a view tagged "dayLayout<n>", and tapping it switches to
        // the day view of that date.
        main.findViewById<View>(R.id.monthCalendarPicker).findViewWithTag<View>("dayLayout${monthCell(main, 10)}").performClick()
        await("the 10th's day") { main.findViewById<View>(R.id.schedule_day_view).visibility == View.VISIBLE && shown(main) == listOf("営業会議") }
    }

    @Test
    fun choosingAnotherPersonShowsTheirSchedulesAndChoosingAFacilityItsBookings() {
        val (main, list) = openSchedule("yamada")
        await("the circles") { circled(main) == listOf(10, 20) }
        choose(main, list, "鈴木 花子")
        await("suzuki's circles") { circled(main) == listOf(10, 15) }
        assertEquals("鈴木 花子", list.view!!.findViewById<TextView>(R.id.txt_emp_name).text.toString())
        clickDay(main, 15)
        await("suzuki's 15th") { shown(main) == listOf("顧客訪問") }

        // The same chooser also lists facilities; choosing one shows that facility's bookings
        // instead of a person's schedule.
        choose(main, list, "会議室A")
        await("the room's circles") { circled(main) == listOf(10) }
        clickDay(main, 10)
        await("the room's 10th") { shown(main) == listOf("営業会議") }
        val booking = openDetails(main, "営業会議")
        assertEquals("山田 太郎", booking.findViewById<TextView>(R.id.txt_organizer).text.toString())
        // The menu stays hidden when the booking is opened from a facility's calendar.
        assertEquals(View.INVISIBLE, booking.findViewById<View>(R.id.img_menu).visibility)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun theMonthGridsArrowReachesTheMonthAYearOnAndANewScheduleStartsOnItsFirst() {
        val later = month.plusYears(1)
        // Moves the 10th's meeting to the same day a year on, so the current month keeps only the
        // 20th's trip.
        backend.update("UPDATE schedule SET startTime = ?1, endTime = ?2 WHERE title = '営業会議'",
                listOf("${later.atDay(10)} 10:00:00", "${later.atDay(10)} 11:00:00"))
        val (main, list) = openSchedule("yamada")
        chooseView(list, 2)
        val grid = main.findViewById<View>(R.id.monthCalendarPicker)
        await("this month's grid") { monthTitles(main, monthCell(main, 20)) == listOf("大阪出張") }
        // Twelve taps of the month grid's right arrow move forward twelve months; a year on, the
        // 20th is empty and the 10th holds the moved meeting.
        repeat(12) { grid.findViewById<View>(R.id.rightButton).performClick() }
        await("the month a year on") { monthTitles(main, monthCell(main, 10)) == listOf("営業会議") && monthTitles(main, monthCell(main, 20)).isEmpty() }
        val create = openCreate(main, list)
        // A new schedule started from that grid begins on the first day of the month it shows,
        // formatted with TimeManager just as the screen formats it.
        assertEquals(TimeManager.getDateWeekCountryFormat(context, TimeManager().stringToCalendar(later.atDay(1).toString())),
                create.findViewById<TextView>(R.id.txt_start_date).text.toString())
    }

    @Test
    fun aNewScheduleWithAParticipantRepeatingWeeklyShowsForBothOnEachRepeatedDay() {
        val (main, list) = openSchedule("yamada")
        await("the circles") { circled(main) == listOf(10, 20) }
        // Selecting the 3rd first makes the new schedule start on that day.
        clickDay(main, 3)
        val create = openCreate(main, list)
        create.findViewById<EditText>(R.id.edit_title).setText("定例会")
        pick(create, R.id.txt_participant, CtlSelectStakeholdersList::class.java, "鈴木 花子")
        assertEquals("鈴木 花子", create.findViewById<TextView>(R.id.txt_participant).text.toString())
        val repeat = next(create, R.id.txt_repeat_schedule, CtlScheduleRepeatSettings::class.java)
        repeat.findViewById<View>(R.id.layout_repeat_weekly).performClick()
        returnFrom(repeat, create)
        val notice = next(create, R.id.txt_advance_notice, CtlScheduleNoticeSettings::class.java)
        notice.findViewById<View>(R.id.layout_fifteen_minutes_ago).performClick()
        returnFrom(notice, create)
        create.findViewById<EditText>(R.id.edit_content).setText("今週の予定を確認します")
        create.findViewById<View>(R.id.txt_create).performClick()
        await("the schedule stored") { create.isFinishing }
        shadowOf(main).receiveResult(create.intent, shadowOf(create).resultCode, shadowOf(create).resultIntent)

        // every 7 days from the 3rd for a month
        val days = generateSequence(month.atDay(3)) { it.plusDays(7) }.takeWhile { it <= month.atDay(3).plusMonths(1) }.toList()
        // One row is stored for each occurrence, carrying the organizer, the participant and the
        // repeat and notice settings chosen on the screen.
        assertEquals(days.map { it.toString() }, backend.query("SELECT LEFT(startTime, 10) FROM schedule WHERE title = '定例会'" +
                " AND organizerID = '1001' AND participants = '1002' AND repeatSchedule = '2' AND startNotice = '1'" +
                " AND startNoticeMinute = '15' AND contents = '今週の予定を確認します' ORDER BY startTime", emptyList()).map { it[0] })
        // Only this month's repeats show as circles; distinct() is needed because the 10th is both
        // a seeded day and the second repeat.
        val repeated = days.filter { it.month == month.month }.map { it.dayOfMonth }
        await("yamada's circles") { circled(main) == (listOf(10, 20) + repeated).distinct().sorted() }
        clickDay(main, repeated.last())
        await("the last repeated day") { shown(main) == listOf("定例会") }
        choose(main, list, "鈴木 花子")
        // The participant's calendar shows the same repeats on top of their own 10th and 15th.
        await("suzuki's circles") { circled(main) == (listOf(10, 15) + repeated).distinct().sorted() }
    }

    @Test
    fun bookingARoomAlreadyBookedThenIsRefused() {
        // A prior all-day booking of the facility on the 3rd by another organizer makes the new
        // booking overlap it.
        backend.update("INSERT INTO schedule (scheduleSkewerID, comID, organizerID, organizerComId, facilityID, participants, startTime," +
                " endTime, allDay, dayAfterDay, title, repeatSchedule, registDate, updateDate, deleted) VALUES (100, '00000001', '1003'," +
                " '00000001', 'F0000001', '', ?1, ?1, '1', '0', '研修', '0', '2026/01/05 09:00:00', '2026/01/05 09:00:00', '0')",
                listOf("${month.atDay(3)} 00:00:00"))
        val (main, list) = openSchedule("yamada")
        clickDay(main, 3)
        val create = openCreate(main, list)
        create.findViewById<EditText>(R.id.edit_title).setText("来客")
        pick(create, R.id.txt_facility, CtlSelectFacilitiesList::class.java, "会議室A")
        create.findViewById<View>(R.id.txt_create).performClick()
        await("the refusal") { ShadowToast.showedToast(context.getString(R.string.s_schedule_facility_overlap)) }
        assertEquals(false, create.isFinishing)
        // The refused schedule leaves no row behind.
        assertEquals("0", backend.scalar("SELECT COUNT(*) FROM schedule WHERE title = '来客'"))
    }

    @Test
    fun aDateOrTimePickerOpenWhenTheScreenIsRecreatedClosesAndTheScreenStaysUsable() {
        val (main, list) = openSchedule("yamada")
        list.view!!.findViewById<View>(R.id.btn_schedule_create).performClick()
        // setup() returns the controller rather than the activity, so the screen can be recreated
        // below.
        val screen = Robolectric.buildActivity(CtlScheduleCreate::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup()
        for (id in listOf(R.id.txt_start_date, R.id.txt_start_time)) {
            screen.get().findViewById<View>(id).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // The single fragment is the date or time picker the tap opened.
            assertEquals(1, screen.get().supportFragmentManager.fragments.size)
            screen.recreate()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // After recreation no fragment is left, so the picker does not come back.
            assertEquals(0, screen.get().supportFragmentManager.fragments.size)
        }
    }

    @Test
    fun editingFromTheDetailsChangesTheSchedule() {
        val (main, _) = openSchedule("yamada")
        clickDay(main, 10)
        await("the 10th") { shown(main) == listOf("営業会議") }
        val details = openDetails(main, "営業会議")
        assertEquals("鈴木 花子", details.findViewById<TextView>(R.id.txt_participant).text.toString())
        assertEquals("会議室A", details.findViewById<TextView>(R.id.txt_facility).text.toString())
        details.findViewById<View>(R.id.btn_edit_schedule).performClick()
        // Taken from the details' shadow, so the intent is later matched again to hand the edit
        // result back.
        val started = shadowOf(details).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(CtlScheduleCreate::class.java, started.intent).setup().get()
        val title = edit.findViewById<EditText>(R.id.edit_title)
        await("the schedule to edit") { title.text.toString() == "営業会議" && edit.findViewById<View>(R.id.txt_create).isEnabled }
        title.setText("営業会議（第2回）")
        edit.findViewById<View>(R.id.txt_create).performClick()
        await("the edit stored") { edit.isFinishing }
        shadowOf(details).receiveResult(started.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        // On receiving the edit's result the details screen finishes itself, and its own result is
        // then handed to the main screen to refresh the calendar.
        assertEquals(true, details.isFinishing)
        shadowOf(main).receiveResult(details.intent, shadowOf(details).resultCode, shadowOf(details).resultIntent)

        await("the new title") { shown(main) == listOf("営業会議（第2回）") }
        // Editing the title keeps the participant, the facility and the start time.
        assertEquals(listOf(listOf("1002", "F0000001", "${month.atDay(10)} 10:00:00")), backend.query("SELECT participants, facilityID, startTime" +
                " FROM schedule WHERE title = '営業会議（第2回）' AND deleted = '0'", emptyList()))
    }

    @Test
    fun aParticipantAttendsAndTheOrganizerDeletesARepeatedScheduleFromADayOn() {
        // yamada's weekly 朝会 with suzuki from the 3rd for a month
        val days = generateSequence(month.atDay(3)) { it.plusDays(7) }.takeWhile { it.month == month.month }.map { it.dayOfMonth }.toList()
        // The last argument is a seven-character weekday mask, Monday first, with '1' only at the
        // start day's weekday: a Wednesday start has value 3, gives index 2 and so "0010000".
        Objects.run(backend, "EXECUTE [dbo].[insert_scheduleParsonal] @1, @2, @3, @4, @5, @6, @7, @8, @9, @10, @11, @12, @13, @14, @15," +
                " @16, @17, @18, @19, @20, @21, @22, @23 ", listOf("1001", "", "", "1001", "00000001", "", "1002", "${month.atDay(3)} 09:00:00",
                "${month.atDay(3)} 09:30:00", "0", "0", "朝会", "", "002", "0", "0", "0", "myself", "2", "${month.atDay(3)}",
                "${month.atDay(3).plusMonths(1)}", "1", "1111111".mapIndexed { i, _ -> if (i == month.atDay(3).dayOfWeek.value - 1) '1' else '0' }.joinToString("")))

        val (suzuki, _) = openSchedule("suzuki")
        clickDay(suzuki, days[2])
        await("the 朝会") { shown(suzuki) == listOf("朝会") }
        val invited = openDetails(suzuki, "朝会")
        // The answer footer shows for an invited participant.
        assertEquals(View.VISIBLE, invited.findViewById<View>(R.id.layout_footer).visibility)
        invited.findViewById<View>(R.id.txt_agreement_yes).performClick()
        await("the answer stored") { invited.isFinishing }
        assertEquals("1", backend.scalar("SELECT agreement FROM scheduleAgreement WHERE rgId = '1002'"))
        val again = openDetails(suzuki, "朝会")
        // The chosen answer is drawn in text_blue when the details are opened again.
        assertEquals(context.getColor(R.color.text_blue), again.findViewById<TextView>(R.id.txt_agreement_yes).currentTextColor)

        val (yamada, _) = openSchedule("yamada")
        clickDay(yamada, days[2])
        await("yamada's 朝会") { shown(yamada) == listOf("朝会") }
        val own = openDetails(yamada, "朝会")
        own.findViewById<View>(R.id.img_menu).performClick()
        // Menu item 0 opens a list dialog; picking its second item deletes this occurrence and the
        // later ones, as the check below shows.
        popupItem(0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(null, 1, 1) }
        await("the deletion") { own.isFinishing }
        shadowOf(yamada).receiveResult(own.intent, shadowOf(own).resultCode, shadowOf(own).resultIntent)

        // The series runs into next month, so take(days.size) keeps only this month's rows; those
        // before days[2] stay "0", and from days[2] on they are "1".
        assertEquals(days.map { if (it < days[2]) "0" else "1" }, backend.query("SELECT deleted FROM schedule WHERE title = '朝会'" +
                " ORDER BY startTime", emptyList()).map { it[0] }.take(days.size))
        // With the 3rd and 10th left, the circles are 3, 10 and 20, since the 10th is both days[1]
        // and a seeded day.
        await("the days left") { circled(yamada) == listOf(days[0], days[1], 20) }

        // an edit of what is left rebuilds only those days: the deleted ones stay deleted
        clickDay(yamada, days[0])
        await("the first 朝会") { shown(yamada) == listOf("朝会") }
        val rest = openDetails(yamada, "朝会")
        rest.findViewById<View>(R.id.btn_edit_schedule).performClick()
        val edit = Robolectric.buildActivity(CtlScheduleCreate::class.java, shadowOf(rest).nextStartedActivityForResult.intent).setup().get()
        val title = edit.findViewById<EditText>(R.id.edit_title)
        await("the series to edit") { title.text.toString() == "朝会" && edit.findViewById<View>(R.id.txt_create).isEnabled }
        title.setText("朝会（改）")
        edit.findViewById<View>(R.id.txt_create).performClick()
        await("the edit stored") { edit.isFinishing }
        // Only the two remaining occurrences are rebuilt under the new title.
        assertEquals(days.take(2).map { month.atDay(it).toString() }, backend.query("SELECT LEFT(startTime, 10) FROM schedule" +
                " WHERE title = '朝会（改）' AND deleted = '0' ORDER BY startTime", emptyList()).map { it[0] })
        // No undeleted row keeps the old title.
        assertEquals("0", backend.scalar("SELECT COUNT(*) FROM schedule WHERE title = '朝会' AND deleted = '0'"))
    }

    @Test
    fun aParticipantsDeleteIsRefusedAndTheDetailsStayOpen() {
        val (main, _) = openSchedule("suzuki")
        clickDay(main, 10)
        await("the 10th") { shown(main) == listOf("営業会議") }
        val details = openDetails(main, "営業会議")
        details.findViewById<View>(R.id.img_menu).performClick()
        popupItem(0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("the refusal") { ShadowToast.shownToastCount() > 0 }
        assertEquals(context.getString(R.string.s_ope_error), ShadowToast.getTextOfLatestToast())
        assertEquals(false, details.isFinishing)
        assertEquals("0", backend.scalar("SELECT deleted FROM schedule WHERE title = '営業会議'"))
    }

    @Test
    fun aScheduleWithoutATitleOrWithTooManyParticipantsIsNotStored() {
        // Allows one participant, so picking two below goes over the limit.
        backend.update("UPDATE scheduleSetting SET participantsMax = 1", emptyList())
        val (main, list) = openSchedule("yamada")
        val create = openCreate(main, list)
        create.findViewById<View>(R.id.txt_create).performClick()
        // An empty title is refused right on the tap with s5058, without await.
        assertEquals(context.getString(R.string.s5058), ShadowToast.getTextOfLatestToast())

        create.findViewById<EditText>(R.id.edit_title).setText("全体会議")
        pick(create, R.id.txt_participant, CtlSelectStakeholdersList::class.java, "鈴木 花子")
        pick(create, R.id.txt_participant, CtlSelectStakeholdersList::class.java, "田中 一郎")
        assertEquals("鈴木 花子, 田中 一郎", create.findViewById<TextView>(R.id.txt_participant).text.toString())
        create.findViewById<View>(R.id.txt_create).performClick()
        // The limit message is s5254 with {0} replaced by the participants label, the same pattern
        // the customer tests use for owners and authorities.
        val limit = context.getString(R.string.s5254).replace("{0}", context.getString(R.string.s_schedule_participants))
        await("the limit") { ShadowToast.getTextOfLatestToast() == limit }
        assertEquals(false, create.isFinishing)
        assertEquals("0", backend.scalar("SELECT COUNT(*) FROM schedule WHERE title = '全体会議'"))
    }

    @Test
    fun theTimelineShowsAScheduleOneIsInvitedToAndAgreeingStoresTheAnswer() {
        val main = openMain("suzuki", "suzuki-pass")
        // The timeline is read through CtlPotalTest's helpers; its row for the invited schedule is
        // found by text that starts with the content shown.
        val potal = CtlPotalTest.potalOf(main)
        await("the schedule on the timeline") { CtlPotalTest.contents(potal).any { it.startsWith("今期の売上") } }
        val agree = CtlPotalTest.row(potal, "今期の売上").findViewById<TextView>(R.id.txt_agreement)
        assertEquals(context.getString(R.string.timeline_agree), agree.text.toString())
        agree.performClick()
        await("the agreed row") {
            // After agreeing, the row's button text changes to s5034.
            CtlPotalTest.row(potal, "今期の売上").findViewById<TextView>(R.id.txt_agreement).text == context.getString(R.string.s5034)
        }
        assertEquals("1", backend.scalar("SELECT a.agreement FROM scheduleAgreement a JOIN schedule s ON s.scheduleSkewerID = a.scheduleSkewerID" +
                " WHERE s.title = '営業会議' AND a.rgId = '1002'"))

        CtlPotalTest.row(potal, "今期の売上").findViewById<TextView>(R.id.txv_title).performClick()
        // Tapping the title starts the details with a plain start, so it is read with
        // nextStartedActivity.
        val details = Robolectric.buildActivity(CtlScheduleDetails::class.java, shadowOf(main).nextStartedActivity).setup().get()
        await("the details") { details.findViewById<View>(R.id.first_coordinator_layout).visibility == View.VISIBLE }
        assertEquals("営業会議", details.findViewById<TextView>(R.id.txt_title).text.toString())
        assertEquals("山田 太郎", details.findViewById<TextView>(R.id.txt_organizer).text.toString())
    }

    @Test
    fun theMiniCalendarsArrowShowsNextMonthWithItsHolidayAndWeeksStartOnTheCompanysDay() {
        val next = month.plusMonths(1)
        // Weeks in the mini calendar start on the day set in comMaster.
        backend.update("UPDATE comMaster SET calendarDisplayWeekly = 'MON'", emptyList())
        backend.update("INSERT INTO holidayList VALUES (?1, 'ja', '記念日')", listOf("${next.atDay(23)} 00:00:00"))
        // Moves the 20th's trip to next month's 5th, so this month keeps only the 10th.
        backend.update("UPDATE schedule SET startTime = ?1, endTime = ?2 WHERE title = '大阪出張'",
                listOf("${next.atDay(5)} 00:00:00", "${next.atDay(5)} 00:00:00"))
        val (main, list) = openSchedule("yamada")
        await("this month's circles") { circled(main) == listOf(10) }
        // The arrow is the TextView in the calendar header whose text is the arrow character.
        val arrow = (0 until (miniCalendar(main).getChildAt(0) as ViewGroup).childCount)
                .map { (miniCalendar(main).getChildAt(0) as ViewGroup).getChildAt(it) as TextView }.first { it.text == "\u25B6" }
        arrow.performClick()
        // Calendar.MONTH counts from 0, hence monthValue - 1.
        await("next month's circles") { miniCalendar(main).calendar[Calendar.MONTH] == next.monthValue - 1 && circled(main) == listOf(5) }
        val sunday = dayCells(main).values.first { (it.tag as Calendar)[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY }.currentTextColor
        // The holiday on the 23rd takes the Sunday colour, while the 22nd does not.
        assertEquals(sunday, dayCells(main)[23]!!.currentTextColor)
        assertNotEquals(sunday, dayCells(main)[22]!!.currentTextColor)

        chooseView(list, 1)
        await("the week view") { weekView(main).numberOfVisibleDays == 7 }
        clickDay(main, 5)
        await("the 5th's week") { shown(main) == listOf("大阪出張") }
        // If the 5th is a Thursday, the week starts on Monday the 2nd, and the first header text
        // ending in " M/D" must name that Monday.
        val monday = next.atDay(5).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        assertTrue(drawn(main).texts.first { Regex(" \\d+/\\d+$").containsMatchIn(it) }.endsWith(" ${monday.monthValue}/${monday.dayOfMonth}"))
    }

    @Test
    fun theDateBarFoldsTheMiniCalendarAndTheFoldAndTheViewChosenAreKept() {
        val (main, list) = openSchedule("yamada")
        // 42 dp in pixels is the height of the folded mini calendar.
        val folded = ConvertManager.convertDipToPixel(context, 42f)
        main.findViewById<View>(R.id.layout_monthText).performClick()
        assertEquals(folded, miniCalendar(main).layoutParams.height)
        chooseView(list, 1)

        // Switching tabs and back keeps both the fold and the week view.
        openTab(main, RgFunction.POTAL.text)
        openTab(main, RgFunction.SCHEDULE_LIST.text)
        await("the week view again") { weekView(main).numberOfVisibleDays == 7 }
        assertEquals(folded, miniCalendar(main).layoutParams.height)
        main.findViewById<View>(R.id.layout_monthText).performClick()
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, miniCalendar(main).layoutParams.height)

        chooseView(openTab(main, RgFunction.SCHEDULE_LIST.text) as CtlScheduleList, 3)
        // Position 3 of the view popup starts the task list screen.
        assertEquals(CtlTaskList::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** Taps the event in the day or week view and opens the details it starts. */
    private fun openDetails(main: CtlMain, title: String): CtlScheduleDetails {
        val box = drawn(main).events.first { it.first == title }.second
        // A down followed by an up at the centre of the event's drawn box acts as a tap on that
        // event.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            weekView(main).dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, box.centerX(), box.centerY(), 0))
        }
        val started = shadowOf(main).nextStartedActivityForResult
        // The details are started for a result under the schedule tab's request code, which is how
        // the main screen routes the result back.
        assertEquals(RgFunction.SCHEDULE_LIST.id, started.requestCode)
        val details = Robolectric.buildActivity(CtlScheduleDetails::class.java, started.intent).setup().get()
        // The coordinator layout turning visible marks the details as loaded.
        await("the details") { details.findViewById<View>(R.id.first_coordinator_layout).visibility == View.VISIBLE }
        assertEquals(title, details.findViewById<TextView>(R.id.txt_title).text.toString())
        return details
    }

    /** Opens the create screen from the list's button. */
    private fun openCreate(main: CtlMain, list: CtlScheduleList): CtlScheduleCreate {
        list.view!!.findViewById<View>(R.id.btn_schedule_create).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(RgFunction.SCHEDULE_LIST.id, started.requestCode)
        return Robolectric.buildActivity(CtlScheduleCreate::class.java, started.intent).setup().get()
    }

    /** Starts the screen a tap on the view opens. */
    private fun <T : Activity> next(from: Activity, id: Int, type: Class<T>): T {
        from.findViewById<View>(id).performClick()
        // peek leaves the recorded intent in place, so returnFrom can still take it with
        // nextStartedActivityForResult; taking it here would leave returnFrom nothing.
        return Robolectric.buildActivity(type, shadowOf(from).peekNextStartedActivityForResult().intent).setup().get()
    }

    /** Closes the screen with its close button and hands its result to the one that started it. */
    private fun returnFrom(screen: Activity, to: Activity) {
        screen.findViewById<View>(R.id.img_close).performClick()
        val started = shadowOf(to).nextStartedActivityForResult
        shadowOf(to).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /** Picks one name in the chips picker the view opens. */
    private fun <T : CtlSelectStakeholdersList> pick(from: Activity, id: Int, type: Class<T>, name: String) {
        val picker = next(from, id, type)
        val rv = picker.findViewById<RecyclerView>(R.id.rv_contacts)
        @Suppress("UNCHECKED_CAST") val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Every item is bound into a fresh holder rather than read from laid-out children, so
        // items off screen can still be found; the first matching name is tapped.
        val holders = (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(rv, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) } }
        holders.first { it.itemView.findViewById<TextView>(R.id.txt_select_emp_name).text == name }.itemView.performClick()
        returnFrom(picker, from)
    }

    /** Picks a person or a facility in the screen the name at the top opens, and hands the choice back. */
    private fun choose(main: CtlMain, list: CtlScheduleList, name: String) {
        list.view!!.findViewById<View>(R.id.txt_emp_name).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(RgFunction.SCHEDULE_LIST.id, started.requestCode)
        val screen = Robolectric.buildActivity(CtlSelectStakeholderList::class.java, started.intent).setup().get()
        val rows = screen.findViewById<ListView>(R.id.list_select_stakeholder)
        // A lambda, so the position is searched again on each call once the list has loaded.
        val position = { (0 until (rows.adapter?.count ?: 0)).firstOrNull { i ->
            rows.adapter.getView(i, null, rows).findViewById<TextView>(R.id.txt_select_emp_name).text == name } }
        await("$name in the list") { position() != null }
        rows.performItemClick(rows.adapter.getView(position()!!, null, rows), position()!!, 0)
        // Picking a row closes the chooser at once.
        assertEquals(true, screen.isFinishing)
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /** the number of the month grid's cell (1..42) of this month's day */
    private fun monthCell(main: CtlMain, day: Int) = (1..42).first {
        main.findViewById<View>(R.id.monthCalendarPicker).findViewWithTag<TextView>("dayText$it").text == day.toString()
    }

    private fun monthTitles(main: CtlMain, cell: Int): List<String> {
        val group = main.findViewById<View>(R.id.monthCalendarPicker).findViewWithTag<ViewGroup>("monthSetSchedule$cell")
        // Non-text children of the cell are skipped, so only schedule titles are returned.
        return (0 until group.childCount).mapNotNull { (group.getChildAt(it) as? TextView)?.text?.toString() }
    }
}
