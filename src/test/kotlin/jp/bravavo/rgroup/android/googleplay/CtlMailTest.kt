/*
 * Drives the mail screens end to end under Robolectric. Each test logs in through openMain, opens
 * the mail tab, taps real views, then checks both what the rows show and what the backend's tables
 * hold. The screens load over the network in the background, so every check of loaded data polls
 * with await instead of asserting at once. The helpers at the bottom do the shared work: they read
 * rows off the list adapter, insert extra mail, pick recipients and attach a photo through a
 * content provider of this test. That way each test sets up only what differs from the seeded
 * mail.
 */
package jp.bravavo.rgroup.android.googleplay

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.doodle.android.chips.ChipsView
import jp.bravavo.rgroup.android.googleplay.CtlMain.RgFunction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

/** The company mail from the mail tab, against the stand-in's seeded mail. */
@RunWith(RobolectricTestRunner::class)
class CtlMailTest : AppTest() {

    // --- mail list ---

    @Test
    fun theInboxListsReceivedMailAndTheSentBoxAndSearchNarrowIt() {
        // The login is rgId 1001. Its inbox starts with two received mails, one read and one
        // unread.
        val list = mailList(openMain("yamada", "yamada-pass"))
        // The list fills in the background, so await polls until both senders show. An assertion
        // made before that would see an empty adapter.
        await("the inbox") { names(list) == listOf("田中 一郎", "鈴木 花子") }
        // A row's title text can carry the body on a second line after a line break, as the second
        // row does. The first row's text is a single line.
        assertEquals(listOf("出張の報告書を提出しました。", "会議の件\n明日の会議は10時からです。"), titles(list))
        // the read mail plain, the unread one bold
        assertEquals(listOf(false, true), bold(list))

        // The sent box replaces the inbox rows rather than adding to them. Its name column shows
        // the mail's recipient (1002), not the user who sent it.
        list.view!!.findViewById<View>(R.id.imb_send_mail).performClick()
        await("the sent box") { titles(list) == listOf("見積書送付\n見積書をお送りします。") }
        assertEquals(listOf("鈴木 花子"), names(list))

        // Back in the inbox, the search is typed only after both rows have reloaded. That way the
        // rows checked next come from the search and not from the box reload.
        list.view!!.findViewById<View>(R.id.imb_received_mail).performClick()
        await("the inbox") { names(list).size == 2 }
        // Passing true submits the query, as pressing search would. Only the matching mail is
        // left.
        list.view!!.findViewById<SearchView>(R.id.search_view_mail).setQuery("会議", true)
        await("the search") { titles(list) == listOf("会議の件\n明日の会議は10時からです。") }
    }

    @Test
    fun tenMailsAPageAndScrollingToTheEndLoadsTheNext() {
        // Twelve more mails from 1002 to 1001 are inserted, mail i at minute i. These are newer
        // than the seeded mail, so they fill the first page of ten and push the seeded two past
        // it.
        for (i in 1..12) receive("1002", "1001", "連絡$i", "2026/12/10 10:%02d:00".format(i))
        val list = mailList(openMain("yamada", "yamada-pass"))
        await("the first page") { titles(list).size == 10 }
        // Rows run newest first, so minutes 12 down to 3 make the ten rows. Each body is the fixed
        // body that receive inserts.
        assertEquals((12 downTo 3).map { "連絡$it\n本文" }, titles(list))

        // Selecting the last row scrolls to the end, which fetches the next page. That page is
        // appended, so the count goes from 10 to 14: the two remaining added mails plus the two
        // seeded ones.
        list.listView.setSelection(list.listView.count - 1)
        await("the next page") { titles(list).size == 14 }
        // Rows 10 to 13 keep the newest-first order. The two oldest added mails come first, then
        // the seeded mails, which are older than all of them.
        assertEquals(listOf("連絡2\n本文", "連絡1\n本文", "出張の報告書を提出しました。", "会議の件\n明日の会議は10時からです。"),
                titles(list).subList(10, 14))
    }

    // --- write and send ---

    @Test
    fun aMailToTwoStaffWithAPhotoReachesBothInboxes() {
        // newMail taps the create button and builds CtlMailCreate from the intent CtlMain started
        // for a result.
        val main = openMain("yamada", "yamada-pass")
        val create = newMail(main, mailList(main))
        // Each pick becomes a chip. The order of adding does not matter for the checks below,
        // because the query sorts by rgId.
        addRecipient(create, "鈴木 花子")
        addRecipient(create, "田中 一郎")
        create.findViewById<EditText>(R.id.edit_mail_title).setText("週報")
        create.findViewById<EditText>(R.id.edit_contents).setText("今週の報告です。")
        // attachPhoto returns only once the upload shows in the attachment list, so the file is on
        // the server before the send.
        attachPhoto(create)
        // The send runs in the background. The activity finishing is the sign that it succeeded.
        create.findViewById<View>(R.id.txt_create).performClick()
        await("the send") { create.isFinishing }
        assertEquals(context.getString(R.string.s5093), ShadowToast.getTextOfLatestToast())

        // The mail id is found by its title. scalar reads one value, so exactly one mail must
        // carry this title.
        val mailId = backend.scalar("SELECT mailID FROM mail WHERE title = '週報'")!!
        // Each recipient gets one box row of kind 1 (received), unread '1'. receive uses the same
        // kind for the inbox.
        assertEquals(listOf(listOf("1002", "1"), listOf("1003", "1")),
                backend.query("SELECT rgId, unread FROM mailBox WHERE mailID = ?1 AND sendRecivedKind = '1' ORDER BY rgId", listOf(mailId)))
        // single() fails unless the mail has exactly one attachment row. Its columns are comID,
        // serverFileName and fileSize, in that order.
        val file = backend.query("SELECT comID, serverFileName, fileSize FROM mailAttachedFile WHERE mailID = ?1", listOf(mailId)).single()
        // The server keeps the picked file's name after a prefix of its own.
        assertTrue(file[1]!!.endsWith("_photo.jpg"))
        // The recorded size must equal the length of the file stored under images18/Mail/<comID>/.
        assertEquals(file[2]!!.toLong(), File(backend.files, "images18/Mail/${file[0]}/${file[1]}").length())
        // a push to each recipient that opens the mail
        assertEquals(listOf(listOf("1002", "1001,$mailId"), listOf("1003", "1001,$mailId")),
                backend.query("SELECT rgIdTo, keys FROM push WHERE tag = 'mail' ORDER BY rgIdTo", emptyList()))

        // what a recipient sees
        val list = mailList(openMain("tanaka", "tanaka-pass"))
        // This is logged in as 1003, a recipient. The new mail heads the inbox once it has loaded.
        await("tanaka's inbox") { titles(list).firstOrNull() == "週報\n今週の報告です。" }
        // The name column shows the sender, 1001.
        assertEquals("山田 太郎", names(list)[0])
        // The attachment icon shows on a row whose mail has a file.
        assertEquals(View.VISIBLE, row(list, 0).findViewById<View>(R.id.imv_attachment_file).visibility)
    }

    @Test
    fun anEmptyBodyOrNoRecipientIsRefused() {
        // This test needs no await. Both refusals are read straight after the tap, so the check
        // happens before any request is sent.
        val main = openMain("yamada", "yamada-pass")
        val create = newMail(main, mailList(main))
        addRecipient(create, "鈴木 花子")
        create.findViewById<View>(R.id.txt_create).performClick()
        // The first case has a recipient and no body, which gives s5082.
        assertEquals(context.getString(R.string.s5082), ShadowToast.getTextOfLatestToast())

        // a tap on the chip removes it
        create.findViewById<ChipsView>(R.id.cv_contacts).getChildAt(0).performClick()
        // The second case has a body, but the only chip was removed, so there is no recipient:
        // s5007.
        create.findViewById<EditText>(R.id.edit_contents).setText("本文")
        create.findViewById<View>(R.id.txt_create).performClick()
        assertEquals(context.getString(R.string.s5007), ShadowToast.getTextOfLatestToast())
        // A refused send leaves the screen open with what was typed.
        assertFalse(create.isFinishing)
        // Three mails are seeded. The count staying at 3 shows that neither refusal wrote a mail
        // row.
        assertEquals("3", backend.scalar("SELECT COUNT(*) FROM mail"))
    }

    @Test
    fun attachmentsOverTheSizeLimitAreRefusedAndTheMailStaysOpen() {
        // The comMaster limit is set to '0', so the photo that uploads below is over it when the
        // mail is sent.
        backend.update("UPDATE comMaster SET fileSharingMegaSizeByEmp = '0'", emptyList())
        val main = openMain("yamada", "yamada-pass")
        val create = newMail(main, mailList(main))
        addRecipient(create, "鈴木 花子")
        create.findViewById<EditText>(R.id.edit_contents).setText("写真です。")
        attachPhoto(create)
        create.findViewById<View>(R.id.txt_create).performClick()
        // no second tap while the request runs
        assertFalse(create.findViewById<View>(R.id.txt_create).isEnabled)
        // The refusal comes from the server after the request, so it is awaited. It shows as the
        // s5173 toast.
        await("the refusal") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.s5173) }
        // After the refusal the send button is enabled again, so the user can change the mail and
        // retry.
        await("the buttons") { create.findViewById<View>(R.id.txt_create).isEnabled }
        // The sleep lets any late background work post to the main looper, and idle then runs it.
        // A finish that arrived late would still be caught by the next assertion.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(create.isFinishing)
        assertEquals("3", backend.scalar("SELECT COUNT(*) FROM mail"))
    }

    @Test
    fun aRemovedAttachmentIsDeletedFromTheServer() {
        val main = openMain("yamada", "yamada-pass")
        val create = newMail(main, mailList(main))
        // Attaching uploads at once, so no recipient or body is needed.
        attachPhoto(create)
        // The server name comes from the activity's attachment list. The file lies under the
        // company folder 00000001.
        val stored = File(backend.files, "images18/Mail/00000001/" + create._attachmentFileList[0].serverFileName)
        assertTrue(stored.isFile)
        // The remove button sits on an adapter row. Building that row with getView and tapping it
        // runs the same handler as a tap on screen.
        create.lv_attachment_list.adapter.getView(0, null, create.lv_attachment_list).findViewById<View>(R.id.imb_remove_file).performClick()
        // Removing the only attachment hides the attachment section straight away.
        assertEquals(View.GONE, create.layout_attachment_list.visibility)
        // The server copy is deleted in the background, so its absence is awaited.
        await("the delete") { !stored.exists() }
    }

    @Test
    fun closingAStartedMailKeepsItAsADraftThatCanBeSentLater() {
        val main = openMain("yamada", "yamada-pass")
        val list = mailList(main)
        val create = newMail(main, list)
        // Closing with a body typed saves the mail as a draft instead of dropping it.
        create.findViewById<EditText>(R.id.edit_contents).setText("下書きの本文")
        create.findViewById<View>(R.id.img_close).performClick()
        await("the draft") { create.isFinishing }
        assertEquals("下書きに保存しました", ShadowToast.getTextOfLatestToast())
        // A draft is a box row of kind 5 owned by the writer.
        val mailId = backend.scalar("SELECT mailID FROM mailBox WHERE rgId = '1001' AND sendRecivedKind = '5'")!!

        // The draft box row shows only the body. Its name column shows s5310 because there is no
        // recipient.
        list.view!!.findViewById<View>(R.id.imb_draft_mail).performClick()
        await("the draft box") { titles(list) == listOf("下書きの本文") }
        assertEquals(listOf(context.getString(R.string.s5310)), names(list))
        // Tapping a draft row opens CtlMailCreate, not the details screen.
        val draft = Robolectric.buildActivity(CtlMailCreate::class.java, openRow(main, list, 0)).setup().get()
        // The draft's body loads in the background.
        await("the draft's body") { draft.findViewById<EditText>(R.id.edit_contents).text.toString() == "下書きの本文" }
        addRecipient(draft, "鈴木 花子")
        // Sending the draft reuses its mail id. The writer's row changes from 5 to 2 (sent), and a
        // kind 1 row is added for 1002.
        draft.findViewById<View>(R.id.txt_create).performClick()
        await("the send") { draft.isFinishing }
        assertEquals(listOf(listOf("1001", "2"), listOf("1002", "1")),
                backend.query("SELECT rgId, sendRecivedKind FROM mailBox WHERE mailID = ?1 ORDER BY rgId", listOf(mailId)))
    }

    // --- mail details ---

    @Test
    fun openingAReceivedMailShowsItMarksItReadAndDownloadsItsFile() {
        // The seeded attachment's bytes are read from the backend's resources, to compare with the
        // file saved below.
        val bytes = Backend::class.java.getResourceAsStream("seed/a1b2c3d4e5f6_議事録.txt")!!.readBytes()
        val main = openMain("yamada", "yamada-pass")
        val list = mailList(main)
        await("the inbox") { names(list).size == 2 }
        // Row 1 is mail 1, the unread one from 1002.
        val intent = openRow(main, list, 1)
        val details = Robolectric.buildActivity(CtlMailDetails::class.java, intent).setup().get()
        // The details layout turns visible only once the mail has loaded.
        await("the mail") { details.findViewById<View>(R.id.layout_mail_details).visibility == View.VISIBLE }
        assertEquals("会議の件", text(details, R.id.txt_mail_title))
        assertEquals("鈴木 花子", text(details, R.id.txt_emp_name))
        // The recipients line joins every recipient with ", ".
        assertEquals("山田 太郎, 田中 一郎", text(details, R.id.txt_to_emp_name))
        assertEquals("明日の会議は10時からです。", text(details, R.id.txt_content))
        // read: the read count rises from 1 (tanaka) to 2
        await("the read count") { text(details, R.id.txt_read_count) == "2" }
        // Opening the mail sets unread to 0 on the reader's own box row.
        assertEquals("0", backend.scalar("SELECT unread FROM mailBox WHERE rgId = '1001' AND mailID = 1"))

        (find(details.window.decorView, "議事録.txt")!!.parent as View).performClick()
        // Saving asks the system for a destination with ACTION_CREATE_DOCUMENT.
        val save = shadowOf(details).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.action)
        // The picker is answered with a file Uri in the cache folder, and the download is written
        // there.
        val out = File(context.cacheDir, "saved.txt")
        shadowOf(details).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        // The download must write the attachment's exact bytes.
        await("the download") { out.isFile && out.readBytes().contentEquals(bytes) }

        // back in the list the mail is no longer bold
        details.findViewById<View>(R.id.img_close).performClick()
        // Closing sets result code 1. Robolectric does not pass results between activities built
        // on their own, so the next line hands it to CtlMain, which redraws the row as read.
        assertEquals(1, shadowOf(details).resultCode)
        shadowOf(main).receiveResult(intent, shadowOf(details).resultCode, shadowOf(details).resultIntent)
        await("the list") { bold(list) == listOf(false, false) }
    }

    @Test
    fun theRecipientsAndTheReadersAreListed() {
        // The helper opens mail 1 from the sent box of 1002, its sender.
        val details = details("suzuki", "suzuki-pass", "1", R.id.imb_send_mail)
        // Tapping the recipients line lists them in an appcompat dialog, hence the cast on the
        // next lines.
        details.findViewById<View>(R.id.txt_to_emp_name).performClick()
        await("the recipients") { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Each adapter item's toString is a recipient's name, in the mail's order.
        assertEquals(listOf("山田 太郎", "田中 一郎"), (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() })

        // The read count opens CtlReadList, which is built from the intent the details screen
        // started.
        details.findViewById<View>(R.id.layout_read).performClick()
        val readers = Robolectric.buildActivity(CtlReadList::class.java, shadowOf(details).nextStartedActivity).setup().get()
        val view = readers.findViewById<android.widget.ListView>(android.R.id.list)
        // tanaka has read it, yamada not yet
        await("the readers") { view.adapter?.count == 1 }
        assertEquals("田中 一郎", view.adapter.getView(0, null, view).findViewById<TextView>(R.id.txt_select_emp_name).text.toString())
    }

    @Test
    fun forwardingCarriesTheAttachmentAndSendsACopy() {
        // Mail 1 is opened from the inbox of 1001. It carries one attachment.
        val details = details("yamada", "yamada-pass", "1")
        details.findViewById<View>(R.id.imb_forward).performClick()
        val forward = Robolectric.buildActivity(CtlMailCreate::class.java, shadowOf(details).nextStartedActivity).setup().get()
        // Forwarding puts "Fw: " before the original title.
        assertEquals("Fw: 会議の件", forward.findViewById<EditText>(R.id.edit_mail_title).text.toString())
        // The original's attachment is carried over to the forward's list by its local name.
        assertEquals(listOf("議事録.txt"), forward._attachmentFileList.map { it.localFileName })
        // a body of one line: the stand-in cuts a request's statements at every line end
        forward.findViewById<EditText>(R.id.edit_contents).setText("議事録を転送します。")
        addRecipient(forward, "田中 一郎")
        forward.findViewById<View>(R.id.txt_create).performClick()
        await("the send") { forward.isFinishing }

        // The join on the forward's title keeps the original mail's attachment row out of the
        // result.
        val file = backend.query("SELECT a.serverFileName FROM mailAttachedFile a JOIN mail m ON m.mailID = a.mailID" +
                " WHERE m.title = 'Fw: 会議の件'", emptyList()).single()[0]!!
        // Sending a forward stores a new server copy under a different name.
        assertNotEquals("a1b2c3d4e5f6_議事録.txt", file)
        // The copy's contents equal the original file's.
        assertEquals(File(backend.files, "images18/Mail/00000001/a1b2c3d4e5f6_議事録.txt").readText(),
                File(backend.files, "images18/Mail/00000001/$file").readText())
    }

    @Test
    fun removingAForwardedAttachmentKeepsTheForwardedMailsFile() {
        val details = details("yamada", "yamada-pass", "1")
        details.findViewById<View>(R.id.imb_forward).performClick()
        val forward = Robolectric.buildActivity(CtlMailCreate::class.java, shadowOf(details).nextStartedActivity).setup().get()
        // Removing a carried attachment must not delete the original mail's file.
        forward.lv_attachment_list.adapter.getView(0, null, forward.lv_attachment_list).findViewById<View>(R.id.imb_remove_file).performClick()
        assertEquals(View.GONE, forward.layout_attachment_list.visibility)
        // The sleep and idle give any delete request time to run before the file is checked.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(File(backend.files, "images18/Mail/00000001/a1b2c3d4e5f6_議事録.txt").isFile)
    }

    @Test
    fun replyAllAddressesTheSenderAndTheOtherRecipients() {
        // Reply all starts from mail 1 as seen by 1001.
        val details = details("yamada", "yamada-pass", "1")
        details.findViewById<View>(R.id.imb_reply_all).performClick()
        val reply = Robolectric.buildActivity(CtlMailCreate::class.java, shadowOf(details).nextStartedActivity).setup().get()
        // Replying puts "Re: " before the title.
        assertEquals("Re: 会議の件", reply.findViewById<EditText>(R.id.edit_mail_title).text.toString())
        // The chips hold the sender (1002) first, then every recipient in the mail's order. The
        // replying user (1001) is among them.
        assertEquals(listOf("鈴木 花子", "山田 太郎", "田中 一郎"), reply.findViewById<ChipsView>(R.id.cv_contacts).getChips().map { it.contact.empName })
    }

    @Test
    fun thePortalsReadButtonMarksAMailRead() {
        val main = openMain("yamada", "yamada-pass")
        // The main container holds the portal, the first tab.
        val timeline = (main.supportFragmentManager.findFragmentById(R.id.main_container) as CtlPotal).listView
        // The rows are rebuilt on each call, so each check reads the adapter's current data. The
        // mail's row is found by its title text.
        fun mailRow() = (0 until (timeline.adapter?.count ?: 0)).map { timeline.adapter.getView(it, null, timeline) }
                .firstOrNull { find(it, "会議の件") != null }
        await("the mail on the timeline") { mailRow() != null }
        // Before the tap only 1003 has read the mail, so the count is 1.
        assertEquals("1", mailRow()!!.findViewById<TextView>(R.id.txt_read_count).text.toString())
        mailRow()!!.findViewById<View>(R.id.txt_read).performClick()
        await("the read mark") { mailRow()?.findViewById<TextView>(R.id.txt_read_count)?.text?.toString() == "2" }
        // The read button sets unread to 0 on 1001's box row, just as opening the mail does.
        assertEquals("0", backend.scalar("SELECT unread FROM mailBox WHERE rgId = '1001' AND mailID = 1"))
    }

    // --- trash, restore, delete ---

    @Test
    fun aMailMovesToTheTrashAndBack() {
        val list = mailList(openMain("yamada", "yamada-pass"))
        await("the inbox") { names(list).size == 2 }
        // The check helper ticks the checkbox of row 1, mail 1.
        check(list, 1)
        // With a mail ticked in the inbox, this button moves it to the trash.
        list.view!!.findViewById<View>(R.id.btn_mail_create).performClick()
        await("the move") { names(list) == listOf("田中 一郎") }
        // Kind 3 is the trash.
        assertEquals("3", kind("1001", "1"))

        list.view!!.findViewById<View>(R.id.imb_trash_box).performClick()
        // The trash box shows the moved mail.
        await("the trash") { names(list) == listOf("鈴木 花子") }
        check(list, 0)
        // Restoring sets the kind back to 1 and empties the trash view.
        list.view!!.findViewById<View>(R.id.btn_mail_return).performClick()
        await("the restore") { names(list).isEmpty() }
        assertEquals("1", kind("1001", "1"))
    }

    @Test
    fun deletingFromTheTrashAsksFirst() {
        // Mail 1 is put straight into the trash of 1001.
        backend.update("UPDATE mailBox SET sendRecivedKind = '3' WHERE rgId = '1001' AND mailID = 1", emptyList())
        val list = mailList(openMain("yamada", "yamada-pass"))
        list.view!!.findViewById<View>(R.id.imb_trash_box).performClick()
        await("the trash") { names(list) == listOf("鈴木 花子") }
        check(list, 0)
        // In the trash the same button deletes, and it asks first with an s5133 dialog.
        list.view!!.findViewById<View>(R.id.btn_mail_create).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(context.getString(R.string.s5133), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deleting from the trash only flags the box row (deleted '1'). The mail itself stays for
        // the other users.
        await("the delete") { names(list).isEmpty() }
        assertEquals("1", backend.scalar("SELECT deleted FROM mailBox WHERE rgId = '1001' AND mailID = 1"))
        // the sender still counts the reader
        assertEquals("0", backend.scalar("SELECT unread FROM mailBox WHERE rgId = '1003' AND mailID = 1"))
    }

    @Test
    fun deletingADraftAsksFirst() {
        // A draft (kind 5) with no recipient is inserted, owned by 1001.
        receive("1001", "", "下書きの件", "2026/12/10 10:00:00", "5")
        val list = mailList(openMain("yamada", "yamada-pass"))
        list.view!!.findViewById<View>(R.id.imb_draft_mail).performClick()
        // The draft row shows the title and the fixed body on two lines.
        await("the draft box") { titles(list) == listOf("下書きの件\n本文") }
        check(list, 0)
        list.view!!.findViewById<View>(R.id.btn_mail_create).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The negative button cancels, and the draft is still there.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals("1", backend.scalar("SELECT COUNT(*) FROM mailBox WHERE sendRecivedKind = '5'"))
        // The positive button removes the mail row itself. This is unlike the trash delete, which
        // only flags the box row.
        list.view!!.findViewById<View>(R.id.btn_mail_create).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("the delete") { titles(list).isEmpty() }
        assertEquals("0", backend.scalar("SELECT COUNT(*) FROM mail WHERE title = '下書きの件'"))
    }

    // --- helpers ---

    /** A mail from one to another (or a draft, kind 5, with no recipient) put on the server. */
    private fun receive(from: String, to: String, title: String, date: String, kind: String = "1") {
        // The mail row reuses ?3 for searchWords and ?4 for all three dates. It always belongs to
        // company 00000001.
        backend.update("INSERT INTO mail (rgIdFrom, comIdFrom, rgIdTo, empNameTo, title, useTitle, contents, searchWords, mailSending," +
                " attachedFileId, sendDate, registDate, updateDate) VALUES (?1, '00000001', ?2, '', ?3, '1', '本文', ?3, '0', '', ?4, ?4, ?4)",
                listOf(from, to, title, date))
        // The box row takes MAX(mailID), which is the row just inserted because ids rise. A draft
        // belongs to its writer and any other kind to the recipient; both start unread.
        backend.update("INSERT INTO mailBox (rgId, mailID, sendRecivedKind, unread, registDate, updateDate, deleted)" +
                " SELECT ?1, MAX(mailID), ?2, '1', ?3, ?3, '0' FROM mail", listOf(if (kind == "5") from else to, kind, date))
    }

    /**
     * The mail tab is opened by its function text.
     */
    private fun mailList(main: CtlMain) = openTab(main, RgFunction.MAIL_LIST.text) as CtlMailList

    /**
     * A fresh row view is built from the adapter on each call, so reads show the current data. The
     * adapter must already be set.
     */
    private fun row(list: CtlMailList, position: Int): View = list.listAdapter!!.getView(position, null, list.listView)

    /**
     * Gives an empty list while the adapter is still unset, so await can keep polling.
     */
    private fun rows(list: CtlMailList): List<View> = (0 until (list.listAdapter?.count ?: 0)).map { row(list, it) }

    private fun names(list: CtlMailList) = rows(list).map { it.findViewById<TextView>(R.id.txt_emp_name).text.toString() }

    private fun titles(list: CtlMailList) = rows(list).map { it.findViewById<TextView>(R.id.txt_title).text.toString() }

    /**
     * A row counts as bold when the name's typeface style is BOLD. A null typeface counts as not
     * bold.
     */
    private fun bold(list: CtlMailList) = rows(list).map { it.findViewById<TextView>(R.id.txt_emp_name).typeface?.style == Typeface.BOLD }

    private fun check(list: CtlMailList, position: Int) = row(list, position).findViewById<View>(R.id.img_check).performClick()

    /**
     * Gives null when the user has no box row for the mail.
     */
    private fun kind(rgId: String, mailId: String) =
            backend.scalar("SELECT sendRecivedKind FROM mailBox WHERE rgId = ?1 AND mailID = ?2", listOf(rgId, mailId))

    /** Taps the row and returns the intent of the screen it opens. */
    private fun openRow(main: CtlMain, list: CtlMailList, position: Int): Intent {
        // The item id passed is the adapter's id for that row. The list starts the next screen for
        // a result from CtlMain.
        list.listView.performItemClick(row(list, position), position, list.listAdapter!!.getItemId(position))
        return shadowOf(main).nextStartedActivityForResult.intent
    }

    /** Opens the mail from its row in the box (inbox unless told). */
    private fun details(loginId: String, password: String, mailId: String, box: Int = R.id.imb_received_mail): CtlMailDetails {
        val main = openMain(loginId, password)
        val list = mailList(main)
        list.view!!.findViewById<View>(box).performClick()
        // The adapter's item ids are mail ids. The helper waits until the mail is in the box, then
        // finds its row position.
        await("the box") { (0 until (list.listAdapter?.count ?: 0)).any { list.listAdapter!!.getItemId(it).toString() == mailId } }
        val position = (0 until list.listAdapter!!.count).first { list.listAdapter!!.getItemId(it).toString() == mailId }
        val details = Robolectric.buildActivity(CtlMailDetails::class.java, openRow(main, list, position)).setup().get()
        await("the mail") { details.findViewById<View>(R.id.layout_mail_details).visibility == View.VISIBLE }
        return details
    }

    private fun newMail(main: CtlMain, list: CtlMailList): CtlMailCreate {
        // The create button starts CtlMailCreate for a result from CtlMain.
        list.view!!.findViewById<View>(R.id.btn_mail_create).performClick()
        return Robolectric.buildActivity(CtlMailCreate::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
    }

    /** Types part of the name into the recipients field and taps the match. */
    private fun addRecipient(create: CtlMailCreate, name: String) {
        // Only the part before the first space is typed; a name with no space is typed whole. The
        // suggestion list is then matched against the full name.
        create.findViewById<ChipsView>(R.id.cv_contacts).editText.setText(name.substringBefore(' '))
        val contacts = create.findViewById<RecyclerView>(R.id.rv_contacts)
        // The suggestion RecyclerView gets no layout pass in the test. Measuring and laying it out
        // by hand creates its child rows; without this childCount stays 0.
        contacts.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        contacts.layout(0, 0, 1000, contacts.measuredHeight)
        (0 until contacts.childCount).map { contacts.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.txt_select_emp_name).text.toString() == name }.performClick()
    }

    /** Picks a photo from the gallery (a provider of this test) and waits for its upload. */
    private fun attachPhoto(create: CtlMailCreate) {
        // The write permission is granted so the attach button goes straight to the picker.
        shadowOf(context as Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        create.findViewById<View>(R.id.imb_attachment_file).performClick()
        val pick = shadowOf(create).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A 64 by 48 blue JPEG is written to the cache folder, where Photos serves it by name.
        FileOutputStream(File(context.cacheDir, "photo.jpg")).use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The provider is registered under the authority used in the Uri below.
        Robolectric.setupContentProvider(Photos::class.java, "mail.test.photos")
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://mail.test.photos/photo.jpg")))
        // The list counts only attachments that have finished uploading, so reaching one means the
        // upload is done.
        await("the upload") { create.lv_attachment_list.adapter.count == 1 }
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Searches depth first and returns the first TextView whose text equals the given text, or
     * null if none does.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** The gallery: the files of the cache folder by name. */
    class Photos : ContentProvider() {
        /**
         * The picker's Uri names a file in the cache folder.
         */
        override fun onCreate() = true
        /**
         * A query answers one row whose display name is the Uri's last segment. The projection,
         * selection and order are ignored.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
                MatrixCursor(arrayOf(MediaStore.Images.Media.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Opens that cache file read only.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
                ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "image/jpeg"
        /**
         * Writes are not supported: insert gives null, and delete and update change nothing.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
