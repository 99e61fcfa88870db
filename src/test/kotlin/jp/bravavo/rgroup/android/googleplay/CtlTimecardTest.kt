/*
 * Tests the timecard list and its day details against the test backend: punching in and out,
 * hiding the punch button, how modified and emptied stamps are drawn, per-equipment icons, and
 * saving a note. A test opens a user's timecard tab and waits until there is one row per day of
 * the current month. It then either punches through the dialog the register button opens or opens
 * a day's details screen from the intent main recorded. Stamps in the views are compared with
 * time, which formats a stored stamp as the screens do, so the checks hold in any locale.
 */
package jp.bravavo.rgroup.android.googleplay

import android.graphics.Paint
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import jp.bravavo.rgroup.android.googleplay.CtlMain.RgFunction
import jp.bravavo.rgroup.android.googleplay.share.TimeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class CtlTimecardTest : AppTest() {

    /**
     * The same yyyyMM form the timecard table's yyyyMM column holds.
     */
    private val thisMonth = YearMonth.now().format(DateTimeFormatter.ofPattern("yyyyMM"))

    /** a day's row as the list shows it */
    private fun row(list: CtlTimecardList, position: Int, convertView: View? = null): View =
            list.listAdapter!!.getView(position, convertView, list.listView)

    /**
     * Reads a TextView's text as a plain string.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** a stamp as the screens show it */
    private fun time(stamp: String) = TimeManager.getTimeCountryFormat(context, TimeManager().stringToCalendar(stamp).time)

    private fun openTimecard(loginId: String = "yamada"): Pair<CtlMain, CtlTimecardList> {
        // Each seeded user's password is the login id followed by "-pass".
        val main = openMain(loginId, "$loginId-pass")
        val list = openTab(main, RgFunction.TIMECARD.text) as CtlTimecardList
        await("the month's days") { (list.listAdapter?.count ?: 0) == YearMonth.now().lengthOfMonth() }
        return main to list
    }

    /** Taps a day and opens the details it starts. */
    private fun openDay(main: CtlMain, list: CtlTimecardList, position: Int): CtlTimecardDetails {
        list.listView.performItemClick(row(list, position), position, position.toLong())
        val started = shadowOf(main).nextStartedActivityForResult
        // Day details are started under the OTHER request code, not the timecard's.
        assertEquals(RgFunction.OTHER.id, started.requestCode)
        return Robolectric.buildActivity(CtlTimecardDetails::class.java, started.intent).setup().get()
    }

    /**
     * In the punch dialog's list, item 0 is clock-in and item 1 is clock-out, as the tests below
     * use them.
     */
    private fun punch(list: CtlTimecardList, item: Int) {
        list.view!!.findViewById<View>(R.id.btn_register_time_card).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
    }

    @Test
    fun punchingInAndThenOutStampsTodaysRow() {
        val (_, list) = openTimecard()
        // Rows are zero-based: on the 15th the row is position 14, and the stored day is "15".
        val today = LocalDate.now().dayOfMonth - 1
        punch(list, 0)
        await("the clock-in") { text(row(list, today), R.id.txt_start_time).isNotEmpty() }
        punch(list, 1)
        await("the clock-out") { text(row(list, today), R.id.txt_end_time).isNotEmpty() }

        // single() fails unless exactly one timecard row exists for today, so punching twice must
        // update that one row.
        val stored = backend.query("SELECT startTime, startTimeEquipment, endTime, endTimeEquipment FROM timecard" +
                " WHERE rgId = '1001' AND yyyyMM = ?1 AND [day] = ?2", listOf(thisMonth, "%02d".format(today + 1))).single()
        // Columns 1 and 3 are the equipment of each stamp, recorded as mobile for both punches.
        assertEquals(listOf("携帯", "携帯"), listOf(stored[1], stored[3]))
        assertEquals(time(stored[0]!!), text(row(list, today), R.id.txt_start_time))
        assertEquals(time(stored[2]!!), text(row(list, today), R.id.txt_end_time))
        assertTrue(ShadowToast.showedToast(context.getString(R.string.s5070)))
    }

    @Test
    fun withClockOnZeroThePunchButtonIsHidden() {
        // Turns off mobile punching in every timecardSetting row.
        backend.update("UPDATE timecardSetting SET clockMobileOn = '0'", emptyList())
        val (_, list) = openTimecard()
        await("the button hidden") { list.view!!.findViewById<View>(R.id.btn_register_time_card).visibility != View.VISIBLE }
    }

    @Test
    fun aModifiedTimeShowsRedAndAnEmptiedOneStruckThroughOnlyOnItsOwnRow() {
        val lastMonth = YearMonth.now().minusMonths(1)
        val yyyyMM = lastMonth.format(DateTimeFormatter.ofPattern("yyyyMM"))
        val date = lastMonth.atDay(1).toString()
        // Day 1's start has a modification value set, and its end was modified from 18:00 to
        // 18:30. Day 2's stamps are unmodified.
        backend.update("INSERT INTO timecard (rgId, comID, yyyyMM, [day], startTime, startTimeSelectDay, startTimeEquipment, startTimeModify," +
                " endTime, endTimeSelectDay, endTimeEquipment, endTimeModify, endTimeModifySelectDay, deleted) VALUES ('1001', '00000001', ?1, '01'," +
                " ?2 || ' 09:00:00', '0', 'PC', '1753-01-01 00:00:00', ?2 || ' 18:00:00', '0', 'PC', ?2 || ' 18:30:00', '0', '0')", listOf(yyyyMM, date))
        backend.update("INSERT INTO timecard (rgId, comID, yyyyMM, [day], startTime, startTimeSelectDay, startTimeEquipment, endTime," +
                " endTimeSelectDay, endTimeEquipment, deleted) VALUES ('1001', '00000001', ?1, '02', ?2 || ' 08:45:00', '0', '携帯'," +
                " ?2 || ' 17:45:00', '0', '携帯', '0')", listOf(yyyyMM, lastMonth.atDay(2).toString()))
        val (_, list) = openTimecard()
        list.view!!.findViewById<View>(R.id.img_month_before).performClick()
        // Waits for day 2's start, so day 1's row is checked against loaded stamps.
        await("last month's stamps") { list.listAdapter!!.count == lastMonth.lengthOfMonth() && text(row(list, 1), R.id.txt_start_time).isNotEmpty() }

        val red = ContextCompat.getColor(context, R.color.text_red)
        val first = row(list, 0)
        val start = first.findViewById<TextView>(R.id.txt_start_time)
        val end = first.findViewById<TextView>(R.id.txt_end_time)
        assertEquals(time("$date 09:00:00"), start.text.toString())
        // The start keeps its original 09:00 text but is struck through and red.
        assertTrue(start.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals(red, start.currentTextColor)
        // The end shows the modified 18:30, not the stored 18:00, and is red.
        assertEquals(time("$date 18:30:00"), end.text.toString())
        assertEquals(red, end.currentTextColor)
        // the next day drawn into the same (recycled) row view
        row(list, 1, first)
        // Reusing day 1's view for day 2 must clear the strike-through and the red, or the styling
        // would leak into the next day.
        assertEquals(0, start.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG)
        assertEquals(ContextCompat.getColor(context, R.color.text_general), start.currentTextColor)
    }

    @Test
    fun theDayShowsEachStampWithItsEquipmentAndModification() {
        val date = YearMonth.now().atDay(1).toString()
        // Day 1: start at 08:50 from PC, end at 18:05 from mobile, modified by 1002 to 18:00,
        // outing at 12:10 by IC, and no return.
        backend.update("INSERT INTO timecard (rgId, comID, yyyyMM, [day], startTime, startTimeSelectDay, startTimeEquipment, endTime," +
                " endTimeSelectDay, endTimeEquipment, endTimeModifyEmpID, endTimeModify, endTimeModifySelectDay, outingTime, outingTimeSelectDay," +
                " outingTimeEquipment, deleted) VALUES ('1001', '00000001', ?1, '01', ?2 || ' 08:50:00', '0', 'PC', ?2 || ' 18:05:00', '0', '携帯'," +
                " '1002', ?2 || ' 18:00:00', '0', ?2 || ' 12:10:00', '0', 'IC', '0')", listOf(thisMonth, date))
        val (main, list) = openTimecard()
        val day = openDay(main, list, 0)

        // Gives the drawable's resource id for a visible icon and 0 for a hidden one.
        fun icon(id: Int) = day.findViewById<ImageView>(id).let { if (it.visibility == View.VISIBLE) shadowOf(it.drawable).createdFromResId else 0 }
        assertEquals(time("$date 08:50:00"), day.findViewById<TextView>(R.id.txt_start_time).text.toString())
        assertEquals(R.drawable.icon_timecard_pc, icon(R.id.img_start_icon))
        assertEquals(time("$date 18:05:00"), day.findViewById<TextView>(R.id.txt_end_time).text.toString())
        assertEquals(R.drawable.icon_timecard_mobile, icon(R.id.img_end_icon))
        // The original end is struck through because a modified time exists.
        assertTrue(day.findViewById<TextView>(R.id.txt_end_time).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals(time("$date 18:00:00"), day.findViewById<TextView>(R.id.txt_end_time_modify).text.toString())
        assertEquals(R.drawable.icon_timecard_edit, icon(R.id.img_end_modify_icon))
        // The IC equipment is shown with the "other" icon.
        assertEquals(R.drawable.icon_timecard_other, icon(R.id.img_outing_icon))
        assertEquals("", day.findViewById<TextView>(R.id.txt_return_time).text.toString())
        // With no return stamp, the return icon is hidden.
        assertEquals(0, icon(R.id.img_return_icon))
    }

    @Test
    fun savingANoteKeepsItOnTheServerAndInTheDay() {
        val (main, list) = openTimecard()
        // Position 2 is day 3, matching the '03' queried below.
        val day = openDay(main, list, 2)
        day.findViewById<EditText>(R.id.edit_timecard_text).setText("直行直帰")
        day.findViewById<View>(R.id.txt_create).performClick()
        await("the note saved") { day.isFinishing }

        assertEquals("直行直帰", backend.scalar("SELECT note FROM timecard WHERE rgId = '1001' AND yyyyMM = ?1 AND [day] = '03'", listOf(thisMonth)))
        assertTrue(ShadowToast.showedToast(context.getString(R.string.s5070)))
        // Handing the result to main lets the list refresh before the day is reopened to check
        // that the note is still shown.
        shadowOf(main).receiveResult(day.intent, shadowOf(day).resultCode, null)
        assertEquals("直行直帰", openDay(main, list, 2).findViewById<EditText>(R.id.edit_timecard_text).text.toString())
    }
}
