/*
 * Tests posting, pushing, reading and deleting notices to all, starting from CtlMain's portal
 * timeline. Screens started for a result are rebuilt from the intent popped off the main screen's
 * shadow, and their outcome is relayed back with receiveResult. The timeline is read through
 * CtlPotalTest's potalOf, contents and row. The backend is queried and altered directly to set up
 * and check each case.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.ImageView
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import jp.bravavo.rgroup.android.googleplay.CtlMain.RgFunction
import jp.bravavo.rgroup.android.googleplay.CtlPotalTest.Companion.contents
import jp.bravavo.rgroup.android.googleplay.CtlPotalTest.Companion.potalOf
import jp.bravavo.rgroup.android.googleplay.CtlPotalTest.Companion.row
import jp.bravavo.rgroup.android.googleplay.share.NoticeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** Notices to all: posting (CtlNotifyToAllCreate), details (CtlNotifyToAllDetails) and readers (CtlReadList). */
@RunWith(RobolectricTestRunner::class)
class CtlNotifyToAllTest : AppTest() {

    @Test
    fun aPostedNoticeShowsOnEveryonesTimelineAndAnEmptyOneIsRefused() {
        val main = openMain("yamada", "yamada-pass")
        main.findViewById<View>(R.id.btn_add_notify_to_all).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        // The create screen is started for a result with RgFunction.POTAL.id as its request code.
        assertEquals(RgFunction.POTAL.id, started.requestCode)
        val create = Robolectric.buildActivity(CtlNotifyToAllCreate::class.java, started.intent).setup().get()

        // Text of spaces only counts as empty: the s5022 toast shows and the screen stays open.
        create.findViewById<EditText>(R.id.edit_notify_to_all).setText("  ")
        create.findViewById<TextView>(R.id.txt_create).performClick()
        assertEquals(create.getString(R.string.s5022), ShadowToast.getTextOfLatestToast())
        assertFalse(create.isFinishing)

        val text = "来週は棚卸しです。\n全員参加"
        create.findViewById<EditText>(R.id.edit_notify_to_all).setText(text)
        create.findViewById<TextView>(R.id.txt_create).performClick()
        await("the post") { create.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        // Newlines are stored as "<BR>\n", and imgUrl1 stays empty when no image was picked.
        assertEquals(listOf(listOf("1001", text.replace("\n", "<BR>\n"), "")), backend.query("SELECT rgId, message, imgUrl1 FROM notifyToAll" +
                " WHERE message LIKE '来週%'", emptyList()))

        // Relaying RESULT_OK makes the main screen reload its timeline.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        await("yamada's timeline") { contents(potalOf(main)).firstOrNull() == text }
        val suzuki = potalOf(openMain("suzuki", "suzuki-pass"))
        await("suzuki's timeline") { contents(suzuki).firstOrNull() == text }
        assertEquals("山田 太郎", row(suzuki, "来週").findViewById<TextView>(R.id.txv_empname).text.toString())

        // each colleague is pushed the notice; handed to suzuki's FCMService, its notification opens it
        val notifyToAllId = backend.scalar("SELECT notifyToAllId FROM notifyToAll WHERE message LIKE '来週%'")
        // One push row goes to each colleague, 1002 and 1003, and none to the poster. keys holds
        // the poster's id and the notice id, separated by a comma.
        assertEquals(listOf(listOf("1002", "notifytoall", "1001,$notifyToAllId"), listOf("1003", "notifytoall", "1001,$notifyToAllId")),
                backend.query("SELECT rgIdTo, tag, keys FROM push ORDER BY rgIdTo", emptyList()))
        val push = backend.query("SELECT message, time, tag, keys, number FROM push WHERE rgIdTo = '1002'", emptyList()).single()
        // Turns the push row's columns into the message's data entries, with null columns sent as
        // empty strings.
        Robolectric.buildService(FCMService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("suzuki")
                .setData(listOf("message", "time", "tag", "keys", "number").zip(push.map { it ?: "" }).toMap()).build())
        // The notification is posted under NoticeManager.NoticeIdNotifyToAll, and its text joins
        // the poster's name and the message with " : ".
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(NoticeManager.NoticeIdNotifyToAll)
        assertEquals("山田 太郎 : $text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // savedIntent is the intent that tapping the notification would start.
        val details = Robolectric.buildActivity(CtlNotifyToAllDetails::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
        await("the pushed notice") { details.findViewById<TextView>(R.id.txt_content).text.startsWith("来週は棚卸しです。") }
    }

    @Test
    fun aNoticeWithAPickedImageUploadsItAndTheDetailsShowIt() {
        // A 60x40 PNG in the cache, which PickedImages serves as the picked image.
        ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", File(context.cacheDir, "photo.png"))
        Robolectric.setupContentProvider(PickedImages::class.java, "test.picked")
        // The storage permission is granted ahead of time, so picking is not held up by a
        // permission request.
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = openMain("yamada", "yamada-pass")
        main.findViewById<View>(R.id.btn_add_notify_to_all).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        val create = Robolectric.buildActivity(CtlNotifyToAllCreate::class.java, started.intent).setup().get()
        create.findViewById<View>(R.id.imb_select_image).performClick()
        // The item at index 1 of the image source dialog starts the pick for a result. That result
        // is answered with the provider's URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        shadowOf(create).receiveResult(shadowOf(create).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().setData(Uri.parse("content://test.picked/photo.png")))
        // The preview's delete button appears once an image has been taken.
        assertEquals(View.VISIBLE, create.findViewById<View>(R.id.imb_preview_delete).visibility)

        create.findViewById<EditText>(R.id.edit_notify_to_all).setText("新しい案内図です。")
        create.findViewById<TextView>(R.id.txt_create).performClick()
        await("the post") { create.isFinishing }
        val image = backend.scalar("SELECT imgUrl1 FROM notifyToAll WHERE message = '新しい案内図です。'")!!
        // The upload is stored under NotifyToAllImage/Base/<company>/<imgUrl1>.
        assertTrue(File(backend.files, "images18/NotifyToAllImage/Base/00000001/$image").isFile)

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        val details = openDetails(main, "新しい案内図")
        // The image loads in the background, so this waits until it has a drawable.
        await("the image") { details.findViewById<ImageView>(R.id.img_notify_to_all).drawable != null }
    }

    @Test
    fun theDetailsShowTheNoticeMarkItReadAndTheReadersListNamesTheReader() {
        val main = openMain("suzuki", "suzuki-pass")
        val details = openDetails(main, "年末年始")
        assertEquals("山田 太郎", details.findViewById<TextView>(R.id.txt_emp_name).text.toString())
        // The read count starts at 0. The header menu is invisible to a reader who is not the
        // poster.
        assertEquals("0", details.findViewById<TextView>(R.id.txt_read_count).text.toString())
        assertEquals(View.INVISIBLE, details.findViewById<View>(R.id.img_header_menu).visibility)

        // Advances the main looper's clock by a second, then polls until the count shows 1 and the
        // backend has the reader's row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        await("the read mark") { details.findViewById<TextView>(R.id.txt_read_count).text.toString() == "1" }
        assertEquals("1002", backend.scalar("SELECT r.rgId FROM notifyToAllRead r JOIN notifyToAll n" +
                " ON n.notifyToAllId = r.notifyToAllId WHERE n.message LIKE '年末年始%'"))

        details.findViewById<View>(R.id.layout_read).performClick()
        val readers = Robolectric.buildActivity(CtlReadList::class.java, shadowOf(details).nextStartedActivity).setup().get()
        val list = readers.findViewById<ListView>(android.R.id.list)
        // Two rows: the reader and the remaining colleague.
        await("the readers") { list.adapter?.count == 2 }
        val rows = (0 until 2).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("鈴木 花子", "田中 一郎"), rows.map { it.findViewById<TextView>(R.id.txt_select_emp_name).text.toString() })
        // The reader's row is fully opaque. The colleague who has not read the notice is drawn at
        // half alpha.
        assertEquals(listOf(1.0f, 0.5f), rows.map { it.findViewById<LinearLayout>(R.id.layout_select_stakeholder_list).alpha })
    }

    @Test
    fun aFailedDeleteKeepsTheNoticeAndANoticeDeletedMeanwhileClosesItsDetails() {
        val main = openMain("yamada", "yamada-pass")
        await("the timeline") { contents(potalOf(main)).any { it.startsWith("明日の朝礼") } }
        // suzuki deletes hers while it is still listed on yamada's timeline
        backend.update("UPDATE notifyToAll SET deleted = '1' WHERE message LIKE '明日の朝礼%'", emptyList())
        // A notice deleted on the server never shows its text, so the details are not waited on.
        // They close with RESULT_OK.
        val gone = openDetails(main, "明日の朝礼", shown = false)
        await("the details to close") { gone.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(gone).resultCode)

        val details = openDetails(main, "年末年始")
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.img_header_menu).visibility)
        // This constraint makes the backend refuse to set deleted on this notice, so the delete
        // fails on the server.
        backend.update("ALTER TABLE notifyToAll ADD CONSTRAINT kept CHECK (deleted = '0' OR message NOT LIKE '年末年始%')", emptyList())
        // Calls the delete directly instead of going through the header menu.
        details.deleteNotifyToAll()
        // The latest dialog is the loading dialog the delete opened. It is captured so the test
        // can wait for it to close.
        val loading = ShadowDialog.getLatestDialog()
        await("the refused delete") { !loading.isShowing }
        assertFalse(details.isFinishing)
        // The refused delete leaves the notice in place and its details open.
        assertEquals("0", backend.scalar("SELECT deleted FROM notifyToAll WHERE message LIKE '年末年始%'"))
    }

    /** The gallery's answer: one picked image from the cache folder. */
    class PickedImages : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns a single row with only the display name, taken from the URI's last segment.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
                MatrixCursor(arrayOf(MediaStore.Images.Media.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Opens cacheDir/<last segment> read-only. A missing file makes the open fail.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
                ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Every URI is typed image/png.
         */
        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** Taps the notice's text on the portal timeline and opens the details screen it starts. */
    private fun openDetails(main: CtlMain, start: String, shown: Boolean = true): CtlNotifyToAllDetails {
        // The timeline loads after the main screen opens, so the notice's row must appear before
        // it can be tapped.
        val potal = potalOf(main)
        await("the timeline") { contents(potal).any { it.startsWith(start) } }
        // Tapping the content text starts the details for a result with the portal's request code.
        row(potal, start).findViewById<TextView>(R.id.txv_content).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(RgFunction.POTAL.id, started.requestCode)
        val details = Robolectric.buildActivity(CtlNotifyToAllDetails::class.java, started.intent).setup().get()
        // With shown false nothing is awaited, and the caller checks the screen itself.
        if (shown) await("the details") { details.findViewById<TextView>(R.id.txt_content).text.startsWith(start) }
        return details
    }
}
