/*
 * Tests the shift list and the screens it starts: creating, deleting and viewing shifts, closed
 * months, another employee's month, and server refusals. Each test seeds rows through backend,
 * opens yamada's shift tab and waits for every day of the month. A day at position p is day p+1.
 * Screens started for a result are built from the intent the main screen recorded, and their
 * result is handed back with receiveResult so the list reloads. A month becomes closed by
 * inserting a shiftClosing row, which is also how server refusals are provoked after a screen is
 * already open.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import jp.bravavo.rgroup.android.googleplay.CtlMain.RgFunction
import jp.bravavo.rgroup.android.googleplay.share.TimeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowToast
import java.time.YearMonth

@RunWith(RobolectricTestRunner::class)
class CtlShiftTest : AppTest() {

    /**
     * Taken once when the test class is built. Every date below is relative to this month.
     */
    private val month = YearMonth.now()

    /**
     * Gives the ISO yyyy-MM-dd form used in shiftDate; day 5 is atDay(5).
     */
    private fun date(month: YearMonth, day: Int) = month.atDay(day).toString()

    private fun addShift(rgId: String, date: String, pattern: String) =
            backend.update("INSERT INTO shift (rgId, comID, shiftDate, shiftPatternId) VALUES (?1, '00000001', ?2, ?3)", listOf(rgId, date, pattern))

    /**
     * Returns null when the person has no shift stored on that date.
     */
    private fun storedShift(rgId: String, date: String) =
            backend.scalar("SELECT shiftPatternId FROM shift WHERE rgId = ?1 AND shiftDate = ?2", listOf(rgId, date))

    /** a day's row as the list shows it */
    private fun row(list: CtlShiftList, position: Int): View = list.listAdapter!!.getView(position, null, list.listView)

    /** the shift shown on a day, null while the list doesn't show that day */
    private fun shiftId(list: CtlShiftList, position: Int) = if (position >= (list.listAdapter?.count ?: 0)) null
            else row(list, position).findViewById<TextView>(R.id.txt_shift_id).text.toString()

    /**
     * The box is GONE wherever a day cannot be checked, as in a closed month or another employee's
     * month.
     */
    private fun check(list: CtlShiftList, position: Int) = row(list, position).findViewById<View>(R.id.img_shiftcheck)

    private fun openShifts(): Pair<CtlMain, CtlShiftList> {
        val main = openMain("yamada", "yamada-pass")
        val list = openTab(main, RgFunction.SHIFT_LIST.text) as CtlShiftList
        // The list is only ready once it holds one row per day of the current month.
        await("the month's days") { (list.listAdapter?.count ?: 0) == month.lengthOfMonth() }
        return main to list
    }

    /** Starts the screen the main screen started last, checking it was started for the shift list. */
    private fun <T : Activity> next(main: CtlMain, type: Class<T>): T {
        // The request code must be the shift list's, because main routes the returned result by
        // it.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(RgFunction.SHIFT_LIST.id, started.requestCode)
        return Robolectric.buildActivity(type, started.intent).setup().get()
    }

    /** Hands a finished screen's result to the main screen that started it. */
    private fun returnTo(main: CtlMain, screen: Activity) =
            shadowOf(main).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)

    private fun openDay(main: CtlMain, list: CtlShiftList, position: Int): CtlShiftDetails {
        // The position doubles as the item id.
        list.listView.performItemClick(row(list, position), position, position.toLong())
        return next(main, CtlShiftDetails::class.java)
    }

    /** Picks the pattern in the create screen's spinner and saves. */
    private fun create(screen: CtlShiftCreate, pattern: String) {
        val spinner = screen.findViewById<Spinner>(R.id.spi_shift_id_target)
        // Waits for the three seeded patterns to load before choosing one.
        await("the patterns") { spinner.adapter?.count == 3 }
        // the spinner selects as on a device (Robolectric's own shortcut hands the listener no view)
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        try {
            // Picks the first item whose text starts with the pattern id, and throws if none
            // matches.
            spinner.setSelection((0 until 3).first { (spinner.adapter.getItem(it) as String).startsWith(pattern) })
            await("the pattern shown") { screen.findViewById<TextView>(R.id.txt_shift_pattern).text == pattern }
        } finally {
            // The property is cleared even when the wait fails, so later tests get Robolectric's
            // default spinner behaviour.
            System.clearProperty("robolectric.useRealSpinnerSelection")
        }
        screen.findViewById<View>(R.id.txt_create).performClick()
    }

    private fun menuItem(details: CtlShiftDetails, position: Int) {
        details.findViewById<View>(R.id.img_header_menu).performClick()
        // In the details menu, item 0 creates and item 1 deletes, as the tests below use them.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(position)
    }

    /**
     * Unlike the other screens' tests, this one reads the platform android.app.AlertDialog.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun creatingAPatternForTwoCheckedDaysShowsItOnBothAndDeletingOneClearsIt() {
        val (main, list) = openShifts()
        // A visible box means the month is open and the list shows yamada's own shifts.
        await("the open month") { check(list, 0).visibility == View.VISIBLE }
        check(list, 0).performClick()
        check(list, 1).performClick()
        list.view!!.findViewById<View>(R.id.btn_shift_create).performClick()
        val screen = next(main, CtlShiftCreate::class.java)
        create(screen, "N")
        // Saving is asynchronous; the screen finishes only after the server has stored the shifts.
        await("the shifts stored") { screen.isFinishing }
        returnTo(main, screen)
        await("both days") { shiftId(list, 0) == "N" && shiftId(list, 1) == "N" }
        assertEquals(listOf("N", "N"), listOf(storedShift("1001", date(month, 1)), storedShift("1001", date(month, 2))))
        // Pattern N starts at 22:00, so day 1's row must show that time in the app's locale
        // format.
        assertEquals(TimeManager.getTimeCountryFormat(context, TimeManager().stringToCalendar(date(month, 1) + " 22:00").time),
                row(list, 0).findViewById<TextView>(R.id.txt_start_time).text.toString())

        // After reloading, day 1 is checked again. Day 2 keeping N below shows that the delete
        // covered only the checked day.
        check(list, 0).performClick()
        list.view!!.findViewById<View>(R.id.btn_shift_delete).performClick()
        confirm()
        // An empty string, not null: the day stays in the list but has no shift.
        await("the first day cleared") { shiftId(list, 0) == "" }
        assertNull(storedShift("1001", date(month, 1)))
        assertEquals("N", storedShift("1001", date(month, 2)))
        assertEquals("N", shiftId(list, 1))
        assertTrue(ShadowToast.showedToast(context.getString(R.string.s5037)))
    }

    @Test
    fun inAClosedMonthNoBoxCanBeCheckedNorTheDayEdited() {
        val lastMonth = month.minusMonths(1)
        // MERGE makes the closing row for last month as yyyyMM, the YearMonth string with its dash
        // removed, without failing if it already exists.
        backend.update("MERGE INTO shiftClosing KEY (comID, yyyyMM) VALUES ('00000001', ?1)", listOf(lastMonth.toString().replace("-", "")))
        addShift("1001", date(lastMonth, 3), "A")
        val (main, list) = openShifts()
        list.view!!.findViewById<View>(R.id.img_month_before).performClick()
        // Waits both for last month's day count and for day 3's seeded shift, so the boxes are
        // checked against loaded data.
        await("last month") { list.listAdapter!!.count == lastMonth.lengthOfMonth() && shiftId(list, 2) == "A" }
        assertTrue((0 until lastMonth.lengthOfMonth()).all { check(list, it).visibility == View.GONE })

        val details = openDay(main, list, 2)
        assertEquals("A", details.findViewById<TextView>(R.id.txt_shift_pattern).text.toString())
        assertEquals("日勤", details.findViewById<TextView>(R.id.txt_shift_Name).text.toString())
        // With the header menu invisible, a day of a closed month offers neither create nor
        // delete.
        assertEquals(View.INVISIBLE, details.findViewById<View>(R.id.img_header_menu).visibility)
    }

    @Test
    fun anotherEmployeesMonthShowsTheirs() {
        // suzuki (1002) has day 4 and yamada (1001) has day 5, so the assertions can tell whose
        // month is shown.
        addShift("1002", date(month, 4), "A")
        addShift("1001", date(month, 5), "N")
        val (main, list) = openShifts()
        await("my shift") { shiftId(list, 4) == "N" }
        list.view!!.findViewById<View>(R.id.txt_emp_name).performClick()
        val select = next(main, CtlSelectStakeholderList::class.java)
        val people = select.findViewById<ListView>(R.id.list_select_stakeholder)
        await("the staff") { (0 until (people.adapter?.count ?: 0)).any { nameAt(people, it) == "鈴木 花子" } }
        val suzuki = (0 until people.adapter.count).first { nameAt(people, it) == "鈴木 花子" }
        people.performItemClick(people.adapter.getView(suzuki, null, people), suzuki, suzuki.toLong())
        returnTo(main, select)

        // Position 3 is day 4, suzuki's shift.
        await("suzuki's month") { shiftId(list, 3) == "A" }
        assertEquals("鈴木 花子", list.view!!.findViewById<TextView>(R.id.txt_emp_name).text.toString())
        // yamada's day-5 shift must not carry over into suzuki's month.
        assertEquals("", shiftId(list, 4))
        // Another employee's days cannot be checked.
        assertEquals(View.GONE, check(list, 3).visibility)
    }

    private fun nameAt(list: ListView, position: Int) =
            list.adapter.getView(position, null, list).findViewById<TextView>(R.id.txt_select_emp_name).text.toString()

    @Test
    fun theDetailsDeleteTheDayAndTheListFollows() {
        addShift("1001", date(month, 5), "A")
        val (main, list) = openShifts()
        await("the shift") { shiftId(list, 4) == "A" }
        val details = openDay(main, list, 4)
        menuItem(details, 1)
        confirm()
        await("the shift deleted") { details.isFinishing }
        assertNull(storedShift("1001", date(month, 5)))
        returnTo(main, details)
        await("the day cleared") { shiftId(list, 4) == "" }
    }

    @Test
    fun theDetailsCreateScreenHandsItsResultToTheList() {
        val (main, list) = openShifts()
        await("the open month") { check(list, 5).visibility == View.VISIBLE }
        val details = openDay(main, list, 5)
        menuItem(details, 0)
        // The details screen finishes as soon as it starts the create screen.
        assertTrue(details.isFinishing)
        val started = shadowOf(details).nextStartedActivity
        // FORWARD_RESULT passes the create screen's result past the finished details screen to
        // main.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)
        val screen = Robolectric.buildActivity(CtlShiftCreate::class.java, started).setup().get()
        create(screen, "A")
        await("the shift stored") { screen.isFinishing }
        assertEquals("A", storedShift("1001", date(month, 6)))
        // the result goes, forwarded, to the main screen under the list's request code
        shadowOf(main).callOnActivityResult(RgFunction.SHIFT_LIST.id, shadowOf(screen).resultCode, null)
        await("the day shown") { shiftId(list, 5) == "A" }
    }

    @Test
    fun aShiftTheServerRefusesToStoreShowsTheErrorAndKeepsTheScreen() {
        val (main, list) = openShifts()
        await("the open month") { check(list, 0).visibility == View.VISIBLE }
        check(list, 0).performClick()
        list.view!!.findViewById<View>(R.id.btn_shift_create).performClick()
        val screen = next(main, CtlShiftCreate::class.java)
        // The month is closed only after the create screen opened, so the screen still offers it
        // and the server refuses the save.
        backend.update("INSERT INTO shiftClosing VALUES ('00000001', ?1)", listOf(month.toString().replace("-", "")))
        create(screen, "A")
        await("the error") { ShadowToast.showedToast(context.getString(R.string.s5120)) }
        // Sleeping and idling gives any late finish or success toast time to happen before the
        // test asserts that neither did.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(screen.isFinishing)
        assertFalse(ShadowToast.showedToast(context.getString(R.string.s5070)))
        assertNull(storedShift("1001", date(month, 1)))
    }

    @Test
    fun aDeleteTheServerRefusesInTheListShowsTheErrorAndKeepsTheShift() {
        addShift("1001", date(month, 5), "A")
        val (_, list) = openShifts()
        await("the shift") { shiftId(list, 4) == "A" && check(list, 4).visibility == View.VISIBLE }
        // The closing is inserted after the list has loaded with the box visible, so only the
        // server can refuse the delete.
        backend.update("INSERT INTO shiftClosing VALUES ('00000001', ?1)", listOf(month.toString().replace("-", "")))
        check(list, 4).performClick()
        list.view!!.findViewById<View>(R.id.btn_shift_delete).performClick()
        confirm()
        await("the error") { ShadowToast.showedToast(context.getString(R.string.s5120)) }
        assertFalse(ShadowToast.showedToast(context.getString(R.string.s5037)))
        assertEquals("A", storedShift("1001", date(month, 5)))
    }

    @Test
    fun aDeleteTheServerRefusesKeepsTheShift() {
        addShift("1001", date(month, 5), "A")
        val (main, list) = openShifts()
        await("the shift") { shiftId(list, 4) == "A" }
        val details = openDay(main, list, 4)
        backend.update("INSERT INTO shiftClosing VALUES ('00000001', ?1)", listOf(month.toString().replace("-", "")))
        menuItem(details, 1)
        confirm()
        // The details screen closes even when refused, but with RESULT_CANCELED, and the stored
        // shift stays.
        await("the screen closed") { details.isFinishing }
        assertTrue(ShadowToast.showedToast(context.getString(R.string.s5120)))
        assertFalse(ShadowToast.showedToast(context.getString(R.string.s5037)))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(details).resultCode)
        assertEquals("A", storedShift("1001", date(month, 5)))
    }
}
