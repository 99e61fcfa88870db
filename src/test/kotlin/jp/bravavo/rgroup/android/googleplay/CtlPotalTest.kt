/*
 * Tests the portal timeline on the main screen against the test backend: paging, the order of
 * items, read marks, deleting one's own notice, opening an attached image and reusing row views.
 * Each test opens the main screen as one seeded user, waits with await until the adapter's rows
 * show what it needs, then acts on those rows and checks both the views and the backend's tables.
 * The companion helpers find the CtlPotal fragment in main_container and unwrap its adapter. They
 * rebuild every row with getView on each call, so readings come straight from the adapter's
 * current cursor.
 */
package jp.bravavo.rgroup.android.googleplay

import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import jp.bravavo.rgroup.android.googleplay.share.TimeLineManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The portal timeline (CtlPotal, TimeLineManager) and its row actions. */
@RunWith(RobolectricTestRunner::class)
class CtlPotalTest : AppTest() {

    @Test
    fun theTimelineShowsTheNewestTenAndScrollingToTheEndLoadsTheNextTen() {
        // Twelve notices by rgId 1002, stamped 10:01 through 10:12. Newest first, the first page
        // of ten is therefore notices 12 down to 3.
        for (i in 1..12) addNotice("1002", "お知らせ$i", "2026/12/12 10:%02d:00".format(i))
        val potal = potalOf(openMain("yamada", "yamada-pass"))
        await("the first page") { contents(potal).size == 10 }
        assertEquals((12 downTo 3).map { "お知らせ$it" }, contents(potal))

        // to the footer, below the tenth row
        potal.listView.setSelection(potal.listView.count - 1)
        // Scrolling to the footer is what asks for the next page, so the count growing past ten
        // proves the load ran.
        await("the next page") { contents(potal).size > 10 }
        assertEquals(listOf("お知らせ2", "お知らせ1"), contents(potal).subList(10, 12))
        // The first page held only the added notices, so this seeded notice can only have come
        // with the second page. The date check then shows the two pages join in newest-first
        // order.
        assertTrue(contents(potal).contains("年末年始の休業は12月29日から1月3日までです。"))
        assertEquals(registDates(potal).sortedDescending(), registDates(potal))
    }

    @Test
    fun theTimelineListsTheSeededItemsOfEachKindNewestFirst() {
        val potal = potalOf(openMain("yamada", "yamada-pass"))
        await("the timeline") { contents(potal).size >= 3 }
        val contents = contents(potal)
        assertEquals(listOf("年末年始の休業は12月29日から1月3日までです。", "12月26日に忘年会を行います。", "出張の報告書を提出しました。"),
                contents.filter { it.startsWith("年末年始") || it.startsWith("12月26日") || it.startsWith("出張") })
        assertEquals(registDates(potal).sortedDescending(), registDates(potal))
        // In the mail row, txv_time holds the recipient line rather than a time.
        assertEquals("宛先:山田 太郎", row(potal, "出張").findViewById<TextView>(R.id.txv_time).text.toString())
    }

    @Test
    fun markingAMailAndANoticeReadChangesTheirRowsAndTheServersReadMarks() {
        // suzuki's reads are stored under rgId 1002, as the two queries at the end check.
        val potal = potalOf(openMain("suzuki", "suzuki-pass"))
        await("the timeline") { contents(potal).any { it.startsWith("見積書") } && contents(potal).any { it.startsWith("年末年始") } }
        for (start in listOf("見積書", "年末年始")) {
            assertEquals("0", row(potal, start).findViewById<TextView>(R.id.txt_read_count).text.toString())
            row(potal, start).findViewById<TextView>(R.id.txt_read).performClick()
            // Marking read is asynchronous, so the test waits for the count to turn from "0" to
            // "1" before checking the colour.
            await("the read row") { row(potal, start).findViewById<TextView>(R.id.txt_read_count).text.toString() == "1" }
            assertEquals(potal.resources.getColor(R.color.text_blue, null),
                    row(potal, start).findViewById<TextView>(R.id.txt_read).currentTextColor)
        }
        // Both marks must also reach the server: the mail's mailBox row is no longer unread, and
        // the notice gets a notifyToAllRead row.
        assertEquals("0", backend.scalar("SELECT b.unread FROM mailBox b JOIN mail m ON m.mailID = b.mailID" +
                " WHERE b.rgId = '1002' AND m.title = '見積書送付'"))
        assertEquals(listOf(listOf("1002")), backend.query("SELECT r.rgId FROM notifyToAllRead r JOIN notifyToAll n" +
                " ON n.notifyToAllId = r.notifyToAllId WHERE n.message LIKE '年末年始%'", emptyList()))
    }

    @Test
    fun deletingOnesOwnNoticeAsksAndRemovesIt() {
        val potal = potalOf(openMain("yamada", "yamada-pass"))
        await("the timeline") { contents(potal).any { it.startsWith("年末年始") } }
        // Only yamada's own notices show the trash icon. 明日の朝礼 is not his, so its icon is hidden.
        assertEquals(View.GONE, row(potal, "明日の朝礼").findViewById<ImageView>(R.id.img_delete).visibility)
        row(potal, "年末年始").findViewById<ImageView>(R.id.img_delete).performClick()
        // Idling the main looper lets the confirm dialog appear before its positive button is
        // pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        await("the row to go") { contents(potal).none { it.startsWith("年末年始") } }
        // Deleting only sets the deleted flag; the notice's row stays in the table.
        assertEquals("1", backend.scalar("SELECT deleted FROM notifyToAll WHERE message LIKE '年末年始%'"))
        assertTrue(contents(potal).any { it.startsWith("明日の朝礼") })
    }

    @Test
    fun anAttachedImageOpensTheEnlargedImage() {
        addNotice("1003", "新しい案内図です。", "2026/12/13 09:00:00", "a1b2c3d4e5f6_map.png")
        // Writes a 40×30 PNG under the backend's files, with the name given as the notice's
        // imgUrl1. The width check at the end can then tell that the enlarged image came from this
        // file.
        File(backend.files, "images18/NotifyToAllImage/Base/00000001").apply { mkdirs() }.let {
            ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", File(it, "a1b2c3d4e5f6_map.png"))
        }
        val main = openMain("suzuki", "suzuki-pass")
        val potal = potalOf(main)
        await("the timeline") { contents(potal).any { it.startsWith("新しい案内図") } }
        val image = row(potal, "新しい案内図").findViewById<ImageView>(R.id.img_content1)
        assertEquals(View.VISIBLE, image.visibility)
        image.performClick()

        // The enlarged screen is built from the intent the main screen started when the image was
        // tapped.
        val view = Robolectric.buildActivity(CtlEnlargeImageView::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val enlarged = view.findViewById<ImageView>(R.id.img_enlarge_image)
        await("the image") { enlarged.drawable is BitmapDrawable }
        assertEquals(40, (enlarged.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun aRecycledRowKeepsNoButtonOrReadActionOfTheRowBefore() {
        val potal = potalOf(openMain("yamada", "yamada-pass"))
        await("the timeline") { contents(potal).any { it.startsWith("会議室A") } }
        val adapter = adapterOf(potal)!!
        // Each lookup rebuilds all the rows and returns the index of the first content starting
        // with the text, or -1 if none does.
        val position = { text: String -> contents(potal).indexOfFirst { it.startsWith(text) } }
        // yamada's own notice (trash shown) reused for tanaka's unread one, then for suzuki's read one
        val view = adapter.getView(position("年末年始"), null, potal.listView)
        assertEquals(View.VISIBLE, view.findViewById<ImageView>(R.id.img_delete).visibility)
        adapter.getView(position("会議室A"), view, potal.listView)
        assertEquals(View.GONE, view.findViewById<ImageView>(R.id.img_delete).visibility)
        assertEquals(View.VISIBLE, view.findViewById<TextView>(R.id.txt_read).visibility)
        adapter.getView(position("明日の朝礼"), view, potal.listView)

        // performClick returns false when no click listener ran. So the read action bound while
        // the row showed 会議室A did not stay on the reused view, and the query confirms no read mark
        // reached the server for 1001.
        assertFalse(view.findViewById<TextView>(R.id.txt_read).performClick())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0L, backend.scalar("SELECT COUNT(*) FROM notifyToAllRead WHERE rgId = '1001' AND notifyToAllId =" +
                " (SELECT notifyToAllId FROM notifyToAll WHERE message LIKE '会議室A%')")!!.toLong())
    }

    /**
     * The registDate value fills both registDate and updateDate through the shared ?4.
     */
    private fun addNotice(rgId: String, message: String, registDate: String, image: String = "") {
        backend.update("INSERT INTO notifyToAll (comID, rgId, message, imgUrl1, registDate, updateDate, deleted)" +
                " VALUES ('00000001', ?1, ?2, ?3, ?4, ?4, '0')", listOf(rgId, message, image, registDate))
    }

    companion object {
        /**
         * Throws ClassCastException if the container holds another fragment, for example after a
         * tab change.
         */
        fun potalOf(main: CtlMain) = main.supportFragmentManager.findFragmentById(R.id.main_container) as CtlPotal

        /**
         * Unwraps the timeline adapter from the HeaderViewListAdapter the list uses for its
         * footer. It returns null until the adapter is set, and rows turns that into an empty
         * list.
         */
        fun adapterOf(potal: CtlPotal) =
                (potal.listView.adapter as? HeaderViewListAdapter)?.wrappedAdapter as? TimeLineManager.TimeLineAdapter

        /** The rows as the list draws them. */
        fun rows(potal: CtlPotal): List<View> {
            val adapter = adapterOf(potal) ?: return emptyList()
            // Every row is made with a null convertView, so no state from a recycled view can leak
            // into what the tests read.
            return (0 until adapter.count).map { adapter.getView(it, null, potal.listView) }
        }

        fun contents(potal: CtlPotal) = rows(potal).map { it.findViewById<TextView>(R.id.txv_content).text.toString() }

        /**
         * Throws NoSuchElementException when no row starts with the text, so callers wait with
         * await before using it.
         */
        fun row(potal: CtlPotal, start: String) = rows(potal).first { it.findViewById<TextView>(R.id.txv_content).text.startsWith(start) }

        /**
         * Reads registDate straight from the adapter's cursor in cursor order, which is the order
         * of the rows. Note that this moves the cursor's position.
         */
        fun registDates(potal: CtlPotal): List<String> {
            val cursor = adapterOf(potal)!!.cursor
            return (0 until cursor.count).map { cursor.moveToPosition(it); cursor.getString(cursor.getColumnIndexOrThrow("registDate")) }
        }
    }
}
