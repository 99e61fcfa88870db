/*
 * Tests the customer screens under Robolectric against the test backend, checking both the widgets
 * and the rows stored in customerMaster. The helpers chain in order: openList opens the tab from
 * the main screen, openDetails taps a row and builds the details activity from the intent that tap
 * recorded, openEdit does the same from the details, and save taps the edit screen's button and
 * waits for a toast. Each activity is built on its own, so results travel back only when a test
 * hands them over with receiveResult or callOnActivityResult.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import jp.bravavo.rgroup.android.googleplay.CtlMain.RgFunction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CtlCustomerTest : AppTest() {

    /**
     * Opens the customer tab and returns it once its adapter holds at least one row, so callers
     * can read row 0 without racing the first load; a missing adapter counts as zero rows.
     */
    private fun openList(main: CtlMain): CtlCustomerList {
        val list = openTab(main, RgFunction.CUSTOMER_LIST.text) as CtlCustomerList
        await("the customers") { (list.listAdapter?.count ?: 0) > 0 }
        return list
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so it reflects the adapter's
     * current data whether or not the ListView has laid that row out.
     */
    private fun row(list: CtlCustomerList, position: Int): View = list.listAdapter!!.getView(position, null, list.listView)

    private fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    /**
     * Reads one field from every row the adapter holds, in adapter order; with a first page of 10
     * rows this yields the ten ids checked in the first test.
     */
    private fun column(list: CtlCustomerList, id: Int): List<String> = (0 until list.listAdapter!!.count).map { text(row(list, it), id) }

    /** Scrolls the list to its last row (the footer). */
    private fun scrollToEnd(list: CtlCustomerList) = list.listView.setSelection(list.listView.count - 1)

    /** Taps the list row and opens the details screen it starts. */
    private fun openDetails(main: CtlMain, list: CtlCustomerList, position: Int): CtlCustomerDetails {
        // Clicking with the adapter's own item id goes through the list's click listener just as a
        // tap would, and that listener records the started details intent on the main activity's
        // shadow.
        list.listView.performItemClick(row(list, position), position, list.listAdapter!!.getItemId(position))
        return startDetails(shadowOf(main).nextStartedActivity)
    }

    /**
     * Serves both the details and the edit screen, since both are CtlCustomerDetails; setup() runs
     * create, start and resume, and the visible details layout marks the load as finished.
     */
    private fun startDetails(intent: android.content.Intent): CtlCustomerDetails {
        val details = Robolectric.buildActivity(CtlCustomerDetails::class.java, intent).setup().get()
        await("the details") { details.findViewById<View>(R.id.layout_customer_details).visibility == View.VISIBLE }
        return details
    }

    /** Taps [編集] and opens the edit screen it starts. */
    private fun openEdit(details: CtlCustomerDetails): CtlCustomerDetails {
        // On the details screen txt_create starts the edit screen; on the edit screen the same id
        // saves, which is what save relies on.
        details.findViewById<View>(R.id.txt_create).performClick()
        return startDetails(shadowOf(details).nextStartedActivity)
    }

    private fun save(edit: CtlCustomerDetails, toast: String) {
        // The expected toast text is the caller's, so one helper covers both a successful save and
        // a refusal.
        edit.findViewById<View>(R.id.txt_create).performClick()
        await("the toast $toast") { ShadowToast.getTextOfLatestToast() == toast }
    }

    /**
     * The column name is pasted into the SQL text while the id is bound as ?1, so only literal
     * column names from these tests belong here.
     */
    private fun customer(id: String, column: String) =
            backend.scalar("SELECT $column FROM customerMaster WHERE customerID = ?1", listOf(id))

    @Test
    fun listShowsTheCustomersSearchNarrowsThemAndAScrollLoadsTheNextPage() {
        val main = openMain("yamada", "yamada-pass")
        val list = openList(main)
        // The first page holds the ids 1 to 10, each zero-padded to eight digits, so 1 becomes
        // "00000001".
        assertEquals((1..10).map { "%08d".format(it) }, column(list, R.id._id))
        assertEquals("株式会社アルファ商事", text(row(list, 0), R.id.txt_customer_com_name))
        assertEquals("佐藤 一郎", text(row(list, 0), R.id.txt_customer_name))
        // the mobile, else the landline
        assertEquals("03-1111-0001", text(row(list, 0), R.id.txt_customer_phone))
        assertEquals("090-2222-0002", text(row(list, 1), R.id.txt_customer_phone))

        // Bringing the footer into view asks for the next page; the second page adds only 2 rows,
        // so the count settles at 12 and the last row sits at index 11.
        scrollToEnd(list)
        await("the next page") { list.listAdapter!!.count == 12 }
        assertEquals("ミュー商事株式会社", text(row(list, 11), R.id.txt_customer_com_name))

        val search = main.findViewById<SearchView>(R.id.search_view_customer)
        search.setQuery("商事", true)
        await("the search") { list.listAdapter!!.count == 4 }
        assertEquals(listOf("00000001", "00000003", "00000008", "00000012"), column(list, R.id._id))

        // Clearing the query without submitting still restores the first page of 10, so the list
        // follows changes to the query text and not only submissions.
        search.setQuery("", false)
        await("the whole list") { list.listAdapter!!.count == 10 }

        // a search word with quotes reaches the server as typed
        backend.update("UPDATE customerMaster SET customerName = 'ミュー\"商事\"' WHERE customerID = '00000012'", emptyList())
        // Only the renamed customer matches, which shows the quotes are kept as part of the search
        // word.
        search.setQuery("\"商事\"", true)
        await("the quoted search") { column(list, R.id._id) == listOf("00000012") }
    }

    @Test
    fun aReloadAfterAScrollPagesAgainFromTheSecondPage() {
        val main = openMain("yamada", "yamada-pass")
        val list = openList(main)
        scrollToEnd(list)
        await("the next page") { list.listAdapter!!.count == 12 }
        // a pull: the layout shows its spinner and tells the list
        list.swipe_refresh_customer!!.isRefreshing = true
        // onRefresh is called directly; the spinner flag is set beforehand because the reload is
        // expected to clear it when it finishes.
        list.onRefresh()
        await("the reload") { list.listAdapter!!.count == 10 && !list.swipe_refresh_customer!!.isRefreshing }
        // Reaching 12 rows again shows the reload reset the paging position, so the next scroll
        // fetches the second page once more.
        scrollToEnd(list)
        await("the next page again") { list.listAdapter!!.count == 12 }
    }

    @Test
    fun anOwnerEditsThePhoneAndTheOwners() {
        val main = openMain("yamada", "yamada-pass")
        val list = openList(main)
        val details = openDetails(main, list, 0)
        assertEquals("株式会社アルファ商事", details.findViewById<EditText>(R.id.edit_customer_name).text.toString())
        assertEquals("卸売・小売業", text(details.window.decorView, R.id.txt_customer_group))
        assertEquals("山田 太郎", text(details.window.decorView, R.id.txt_owner_emp))
        assertEquals(details.getString(R.string.s5167), text(details.window.decorView, R.id.txt_authority))
        // Exactly one URLSpan means the stored address is shown as a link.
        assertEquals(1, details.findViewById<EditText>(R.id.edit_url).urls.size)

        val edit = openEdit(details)
        // The group spinner holds androidx Pairs whose first value is the group code, and the edit
        // screen preselects the stored code.
        assertEquals("I002", (edit.spi_customer_group.selectedItem as androidx.core.util.Pair<*, *>).first)
        edit.findViewById<EditText>(R.id.edit_phone_no).setText("03-9999-1234")

        // the owner picker: add 鈴木 花子 and close it
        edit.findViewById<View>(R.id.txt_owner_emp).performClick()
        // The picker is built from the intent the owner view started; its RecyclerView children
        // are already laid out after setup, so they can be searched directly.
        val pickerIntent = shadowOf(edit).nextStartedActivity
        val picker = Robolectric.buildActivity(CtlSelectOwnerEmpList::class.java, pickerIntent).setup().get()
        val staff = picker.findViewById<RecyclerView>(R.id.rv_contacts)
        (0 until staff.childCount).map { staff.getChildAt(it) }
                .first { text(it, R.id.txt_select_emp_name) == "鈴木 花子" }.performClick()
        picker.findViewById<View>(R.id.img_close).performClick()
        assertTrue(picker.isFinishing)
        shadowOf(edit).receiveResult(pickerIntent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The picked owner follows the existing one, joined by ", ".
        assertEquals("山田 太郎, 鈴木 花子", text(edit.window.decorView, R.id.txt_owner_emp))

        save(edit, edit.getString(R.string.s5070))
        await("the edit screen to close") { edit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertEquals("03-9999-1234", customer("00000001", "phoneNo"))
        // Owners are stored as a single comma-separated string in the same order the screen shows
        // them.
        assertEquals("rgId:1001:00000001,rgId:1002:00000001", customer("00000001", "ownerRgIds"))

        // The details screen refreshes from the edit result it is handed, without loading again.
        shadowOf(details).receiveResult(edit.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals("03-9999-1234", details.findViewById<EditText>(R.id.edit_phone_no).text.toString())
        assertEquals("山田 太郎, 鈴木 花子", text(details.window.decorView, R.id.txt_owner_emp))

        // closed, the details leave the list showing the edit without a pull
        // (by its request code: Robolectric keys results by intent, and the edit screen's intent matches the details')
        details.findViewById<View>(R.id.img_close).performClick()
        shadowOf(main).callOnActivityResult(RgFunction.CUSTOMER_LIST.id, shadowOf(details).resultCode, shadowOf(details).resultIntent)
        assertEquals("03-9999-1234", text(row(list, 0), R.id.txt_customer_phone))
    }

    @Test
    fun onlyOwnersAndTheRegistrantMayEdit() {
        val main = openMain("yamada", "yamada-pass")
        val list = openList(main)
        // registered by suzuki, owned by suzuki and yamada; registered and owned by suzuki
        assertEquals(View.VISIBLE, openDetails(main, list, 2).findViewById<View>(R.id.txt_create).visibility)
        assertEquals(View.INVISIBLE, openDetails(main, list, 1).findViewById<View>(R.id.txt_create).visibility)
    }

    @Test
    fun moreThanThirtyOwnersOrAuthoritiesAreRefused() {
        // SYSTEM_RANGE(2001, 2030) is inclusive, so this adds 30 employees with the rgIds 2001 to
        // 2030.
        backend.update("INSERT INTO empMaster (rgId, comID, loginId, password, empName, empNameKana, mailAddressDisplay, mailAddress," +
                " mailAddressMobile, phoneNoCom, phoneNoComMobile, phoneNoHome, phoneNoHomeMobile, sectionID, positionID, authID, profileImage," +
                " registDate, updateDate, deleted) SELECT CAST(X AS VARCHAR), '00000001', 'staff' || X, 'pass', '社員' || X, 'シャイン'," +
                " '1', '', '', '', '', '', '', 'S00001', '003', '001', '', '2026/01/01 09:00:00', '2026/01/01 09:00:00', '0'" +
                " FROM SYSTEM_RANGE(2001, 2030)", emptyList())
        // The existing owner plus the 30 new ones makes 31 entries, one more than the limit under
        // test.
        val thirtyOne = "rgId:1001:00000001," + (2001..2030).joinToString(",") { "rgId:$it:00000001" }
        backend.update("UPDATE customerMaster SET ownerRgIds = ?1 WHERE customerID = '00000001'", listOf(thirtyOne))
        backend.update("UPDATE customerMaster SET authorityRgIds = ?1 WHERE customerID = '00000007'", listOf(thirtyOne))
        val main = openMain("yamada", "yamada-pass")
        val list = openList(main)

        val owners = openEdit(openDetails(main, list, 0))
        owners.findViewById<EditText>(R.id.edit_phone_no).setText("03-9999-1234")
        owners.findViewById<View>(R.id.txt_create).performClick()
        // This is asserted right after the click, without await, so the owners limit has to be
        // reported during the tap itself; the message is s5254 with {0} replaced by the field's
        // label.
        assertEquals(owners.getString(R.string.s5254).replace("{0}", owners.getString(R.string.s5217)), ShadowToast.getTextOfLatestToast())

        val authorities = openEdit(openDetails(main, list, 6))
        authorities.findViewById<EditText>(R.id.edit_phone_no).setText("03-9999-1234")
        save(authorities, authorities.getString(R.string.s5254).replace("{0}", authorities.getString(R.string.s5271)))

        // Neither screen closes, and the stored phone numbers below show that nothing was written.
        assertFalse(owners.isFinishing || authorities.isFinishing)
        assertEquals("03-1111-0001", customer("00000001", "phoneNo"))
        assertEquals("03-7777-0007", customer("00000007", "phoneNo"))
    }

    @Test
    fun aRefusedSaveShowsTheFailureAndKeepsTheScreen() {
        val main = openMain("yamada", "yamada-pass")
        val edit = openEdit(openDetails(main, openList(main), 0))
        // longer than the server keeps
        edit.findViewById<EditText>(R.id.edit_phone_no).setText("03-9999-1234-5678-9012-3456")
        // A phone number longer than the stored column allows makes the server refuse, which
        // brings the s5120 toast.
        save(edit, edit.getString(R.string.s5120))
        assertFalse(edit.isFinishing)
        assertEquals("03-1111-0001", customer("00000001", "phoneNo"))
    }
}
