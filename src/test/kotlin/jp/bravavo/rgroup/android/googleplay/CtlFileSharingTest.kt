package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.doodle.android.chips.ChipsView
import jp.bravavo.rgroup.android.googleplay.CtlMain.RgFunction
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class CtlFileSharingTest : AppTest() {

    /** The files a document picker offers and the places a save dialog gives: content://test.files/<name>, kept in cacheDir/picked. */
    class PickedFiles : ContentProvider() {
        /**
         * Maps the URI's last segment to cacheDir/picked/<name> and creates the folder first, so
         * openFile can create a new file for the save dialog. A file that does not exist reports a
         * length of 0.
         */
        private fun file(uri: Uri) = File(context!!.cacheDir, "picked/" + uri.lastPathSegment).apply { parentFile!!.mkdirs() }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
            // Answers only size, display name and a fixed generic MIME type. Any other requested
            // column comes back as null, because values has no entry for it.
            val values = mapOf(MediaStore.MediaColumns.SIZE to file(uri).length(), MediaStore.MediaColumns.DISPLAY_NAME to uri.lastPathSegment,
                    MediaStore.MediaColumns.MIME_TYPE to "application/octet-stream")
            // Builds exactly one row, with the columns in the caller's projection order. A query
            // with a null projection throws at projection!!.
            return MatrixCursor(projection!!).apply { addRow(projection.map { values[it] }) }
        }
        /**
         * parseMode turns the caller's mode string into open flags, so a write-mode open from the
         * download can create saved.bin.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** the file names the list shows, top to bottom */
    private fun names(list: CtlFileSharingList): List<String> {
        // Returns an empty list while no adapter is set yet, so an await on names keeps polling
        // instead of throwing.
        val adapter = list.listAdapter ?: return emptyList()
        return (0 until adapter.count).map {
            // Each row is inflated fresh through getView with no recycled view, so the names
            // follow the adapter's data rather than the rows the ListView has laid out.
            adapter.getView(it, null, list.listView).findViewById<TextView>(R.id.txt_file_name).text.toString()
        }
    }

    /** Opens the next screen of that class that was started (other starts, such as permission requests, are passed over). */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // Pops started intents until one targets the class, and discards the ones passed over.
        // When none matches, the sequence ends at null and first throws NoSuchElementException.
        val intent = generateSequence { shadowOf(from).nextStartedActivity }.first { it.component?.className == type.name }
        // setup takes the screen through create, start and resume, so the screen's own loading
        // begins before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The next start for a result with that action. */
    private fun started(from: Activity, action: String): Intent =
            generateSequence { shadowOf(from).nextStartedActivityForResult }.first { it.intent.action == action }.intent

    private fun openFile(main: CtlMain, list: CtlFileSharingList, name: String): CtlFileSharingDetails {
        // The position comes from names, so it matches the adapter's order.
        val index = names(list).indexOf(name)
        list.listView.performItemClick(null, index, index.toLong())
        val details = next(main, CtlFileSharingDetails::class.java)
        // The details fetch the file after they start, so this waits until its name is shown.
        await("the details") { details.findViewById<TextView>(R.id.txt_file_name).text == name }
        return details
    }

    private fun openCreate(main: CtlMain, list: CtlFileSharingList): CtlFileSharingCreate {
        list.view!!.findViewById<View>(R.id.btn_file_sharing_create).performClick()
        return next(main, CtlFileSharingCreate::class.java)
    }

    /** Types into a ChipsView and taps the candidate with that name. */
    private fun choose(activity: Activity, typed: String, name: String) {
        // Typing into the chip field's EditText is what filters the candidate list read below.
        activity.findViewById<ChipsView>(R.id.cv_contacts).editText.setText(typed)
        val rv = activity.findViewById<RecyclerView>(R.id.rv_contacts)
        val adapter = rv.adapter!!
        for (i in 0 until adapter.itemCount) {
            // Each position gets its own holder, created and bound by hand, so the search does not
            // depend on which rows the RecyclerView has laid out.
            val holder = adapter.createViewHolder(rv, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }
            // Taps the first candidate whose name matches and returns. Any later match is ignored.
            if (holder.itemView.findViewById<TextView>(R.id.txt_select_emp_name).text == name) return run { holder.itemView.performClick() }
        }
        // Reached only when no bound row carries the name.
        fail("no candidate $name")
    }

    /** Picks content://test.files/<name> holding those bytes in the document picker of CtlFileSharingCreate. */
    private fun pickFile(create: CtlFileSharingCreate, name: String, bytes: ByteArray) {
        // Registers PickedFiles under the authority test.files, so resolver calls for these URIs
        // reach it.
        Robolectric.setupContentProvider(PickedFiles::class.java, "test.files")
        val uri = Uri.parse("content://test.files/$name")
        // The same bytes go both into the file the provider opens and into the resolver's
        // registered stream, so either way of reading gives the same content.
        File(create.cacheDir, "picked/$name").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        shadowOf(create.contentResolver).registerInputStream(uri, bytes.inputStream())
        // The package manager must resolve this open-document intent, so that the screen finds an
        // activity to start for it.
        shadowOf(create.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "picker"; this.name = "Picker" } })
        // Tapping the register area starts the picker. started() then finds that start, and
        // receiveResult answers it with the URI.
        create.findViewById<View>(R.id.layout_file_regist).performClick()
        shadowOf(create).receiveResult(started(create, Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_OK, Intent().setData(uri))
        // The file name appears on the screen only after the upload has finished.
        await("the upload") { create.findViewById<TextView>(R.id.txt_file_name).text == name }
    }

    /** the members the local copy of the file names */
    private fun localMembers(name: String): String? = Ras_db(context).use { db ->
        db.readableDatabase.rawQuery("SELECT authorityEmpNames FROM fileSharing WHERE fileName LIKE ?", arrayOf("%$name"))
                .use { if (it.moveToFirst()) it.getString(0) else null }
    }

    private fun openList(main: CtlMain, vararg expected: String): CtlFileSharingList {
        // The cast throws ClassCastException if the tab shows some other fragment.
        val list = openTab(main, RgFunction.FILESHARING_LIST.text) as CtlFileSharingList
        // The names must match exactly and in order, so an extra or reordered file keeps this
        // waiting until the timeout fails it.
        await("the list") { names(list) == expected.toList() }
        return list
    }

    @Test
    fun theListShowsTheFilesSharedWithTheUserAndSearchNarrowsIt() {
        // With the seeded data, account 1001 sees exactly two files.
        val main = openMain("yamada", "yamada-pass")
        val list = openList(main, "売上集計.xlsx", "会議資料.pdf")
        // Passing true submits the query. Only one of the two names contains the search text.
        list.view!!.findViewById<SearchView>(R.id.search_view_file).setQuery("会議", true)
        await("the search") { names(list) == listOf("会議資料.pdf") }
    }

    @Test
    fun imagesShowTheirThumbnailAndOtherFilesTheirTypeIcon() {
        // The stored name carries a prefix before an underscore, and the list shows only the part
        // after it, here photo.png.
        backend.update("INSERT INTO fileSharing (rgId, comID, shareLevel, fileName, fileSize, mimeType, comment, registDate, updateDate, deleted)" +
                " VALUES ('1002', '00000001', '0', 'd4e5f6a7b8c9_photo.png', 100, 'image/png', '', '2026/03/01 09:00:00', '2026/03/01 09:00:00', '0')", emptyList())
        // Adds account 1001 as a member of every image/png row, which here is only the file
        // inserted just above.
        backend.update("INSERT INTO fileSharingMember SELECT fileID, '1001', 0 FROM fileSharing WHERE mimeType = 'image/png'", emptyList())
        // The thumbnail is read from FileSharingThumbnail/<company>/<stored name>. A 4x4 PNG is
        // enough to decode into a bitmap.
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png",
                File(backend.files, "images18/FileSharingThumbnail/00000001/d4e5f6a7b8c9_photo.png").apply { parentFile!!.mkdirs() })
        // The list puts the newest file first, so the new image leads and the PDF ends up at
        // position 2.
        val list = openList(openMain("yamada", "yamada-pass"), "photo.png", "売上集計.xlsx", "会議資料.pdf")
        val image = list.listAdapter!!.getView(0, null, list.listView).findViewById<ImageView>(R.id.img_file_type)
        // The thumbnail loads in the background, so this polls until the drawable is a decoded
        // bitmap.
        await("the thumbnail") { image.drawable is BitmapDrawable }
        val pdf = list.listAdapter!!.getView(2, null, list.listView).findViewById<ImageView>(R.id.img_file_type)
        // createdFromResId shows which resource the drawable came from: the PDF row uses the PDF
        // type icon, not a thumbnail.
        assertEquals(R.drawable.filetype_pdf, shadowOf(pdf.drawable).createdFromResId)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        // Eleven files with dates rising with i. The first page shows only the ten newest, memo11
        // down to memo02.
        for (i in 1..11) {
            // ?2 is bound twice, so each row gets the same registration and update time.
            backend.update("INSERT INTO fileSharing (rgId, comID, shareLevel, fileName, fileSize, mimeType, comment, registDate, updateDate, deleted)" +
                    " VALUES ('1001', '00000001', '0', ?1, 10, 'text/plain', '', ?2, ?2, '0')",
                    listOf("x_memo%02d.txt".format(i), "2026/02/%02d 09:00:00".format(i)))
        }
        val main = openMain("yamada", "yamada-pass")
        val list = openList(main, *(11 downTo 2).map { "memo%02d.txt".format(it) }.toTypedArray())
        val listView: ListView = list.listView
        // Selecting the last row scrolls the list to its end, which is what starts the load of the
        // next page.
        listView.setSelection(listView.count - 1)
        // 10 rows plus memo01 plus the two seeded files make 13.
        await("the next page") { names(list).size == 13 }
        assertEquals(listOf("memo01.txt", "売上集計.xlsx", "会議資料.pdf"), names(list).takeLast(3))
    }

    @Test
    fun sharingAFileWithAMemberWhoDownloadsTheSameBytes() {
        val main = openMain("yamada", "yamada-pass")
        val list = openList(main, "売上集計.xlsx", "会議資料.pdf")
        val create = openCreate(main, list)
        // The usage line is filled from the server before anything is picked, so this waits for
        // it.
        await("the usage") { create.findViewById<TextView>(R.id.txt_size_all).text == "ファイルサイズ：0.001MB / 100MB" }
        // Pressing create with no file picked only shows the s5337 toast, and the screen stays
        // open.
        create.findViewById<View>(R.id.txt_create).performClick()
        assertEquals(create.getString(R.string.s5337), ShadowToast.getTextOfLatestToast())
        assertFalse(create.isFinishing)

        // Text followed by every byte value from 0 to 255 (toByte wraps 128 to 255 to negatives),
        // so the download is checked on all byte values.
        val bytes = "報告書\n".toByteArray() + ByteArray(256) { it.toByte() }
        pickFile(create, "report.bin", bytes)
        choose(create, "鈴木", "鈴木 花子")
        // This tap changes the file's share level. The query below expects 1 here, while the
        // seeded files hold 0.
        create.findViewById<View>(R.id.layout_file_delete).performClick()
        create.findViewById<EditText>(R.id.edit_comment).setText("確認してください")
        create.findViewById<View>(R.id.txt_create).performClick()
        // The screen finishes only after the server has accepted the share.
        await("the share") { create.isFinishing }
        assertEquals(create.getString(R.string.s5333), ShadowToast.getTextOfLatestToast())
        // Hands the create screen's result code to the main screen, which makes the list reload.
        shadowOf(main).receiveResult(create.intent, shadowOf(create).resultCode, null)
        await("the reload") { names(list) == listOf("report.bin", "売上集計.xlsx", "会議資料.pdf") }
        // Members are listed by memberOrder, so the chosen member 1002 comes before the owner
        // 1001.
        assertEquals(listOf(listOf("1001", "1", bytes.size.toString(), "確認してください", "1002,1001")),
                backend.query("SELECT rgId, shareLevel, fileSize, comment, (SELECT LISTAGG(rgId, ',') WITHIN GROUP (ORDER BY memberOrder)" +
                        " FROM fileSharingMember m WHERE m.fileID = f.fileID) FROM fileSharing f WHERE fileName LIKE '%report.bin'", emptyList()))

        // The second account also sees 総務メモ.txt, which the owner's list does not show.
        val main2 = openMain("suzuki", "suzuki-pass")
        val details = openFile(main2, openList(main2, "report.bin", "総務メモ.txt", "売上集計.xlsx", "会議資料.pdf"), "report.bin")
        details.findViewById<View>(R.id.txt_download).performClick()
        val save = Uri.parse("content://test.files/saved.bin")
        shadowOf(details).receiveResult(started(details, Intent.ACTION_CREATE_DOCUMENT), Activity.RESULT_OK, Intent().setData(save))
        // The expected toast is s5340 with its {0} placeholder replaced by s5339.
        await("the download") { ShadowToast.getTextOfLatestToast() == details.getString(R.string.s5340).replace("{0}", details.getString(R.string.s5339)) }
        assertArrayEquals(bytes, File(context.cacheDir, "picked/saved.bin").readBytes())
    }

    @Test
    fun theOwnerAddsAMemberAndDeletesTheFile() {
        val main = openMain("yamada", "yamada-pass")
        val list = openList(main, "売上集計.xlsx", "会議資料.pdf")
        val details = openFile(main, list, "会議資料.pdf")
        // The seeded details: size, poster, comment, and the members joined by ", " in member
        // order.
        assertEquals("1 KB", details.findViewById<TextView>(R.id.txt_file_size).text)
        assertEquals("山田 太郎", details.findViewById<TextView>(R.id.txt_emp_name).text)
        assertEquals("来週の会議資料です", details.findViewById<TextView>(R.id.txt_comment).text)
        assertEquals("鈴木 花子, 山田 太郎", details.findViewById<TextView>(R.id.txt_members).text)

        details.findViewById<View>(R.id.layout_members).performClick()
        // Only the owner's members area starts the member selection screen.
        val members = next(details, CtlSelectMembersList::class.java)
        choose(members, "田中", "田中 一郎")
        members.findViewById<View>(R.id.txt_create).performClick()
        await("the members") { members.isFinishing }
        // Passes both the result code and the result intent, since the details read the chosen
        // members from that intent.
        shadowOf(details).receiveResult(members.intent, shadowOf(members).resultCode, shadowOf(members).resultIntent)
        await("the new members") { details.findViewById<TextView>(R.id.txt_members).text == "鈴木 花子, 山田 太郎, 田中 一郎" }
        // The added member 1003 takes the last memberOrder.
        assertEquals(listOf(listOf("1002"), listOf("1001"), listOf("1003")), backend.query("SELECT m.rgId FROM fileSharingMember m" +
                " JOIN fileSharing f ON f.fileID = m.fileID WHERE f.fileName LIKE '%会議資料.pdf' ORDER BY m.memberOrder", emptyList()))

        // Delete first asks for confirmation. The positive button on the latest dialog confirms
        // it.
        details.findViewById<View>(R.id.txt_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("the delete") { details.isFinishing }
        // The delete is soft: the row stays, and its deleted flag becomes "1".
        assertEquals("1", backend.scalar("SELECT deleted FROM fileSharing WHERE fileName LIKE '%会議資料.pdf'"))
        shadowOf(main).receiveResult(details.intent, shadowOf(details).resultCode, null)
        // After the reload only the one remaining file is listed.
        await("the reload") { names(list) == listOf("売上集計.xlsx") }
        // deleted while the details still read the file again after the member change, it stays out
        assertNull(localMembers("会議資料.pdf"))
    }

    @Test
    fun othersGetDeleteOnlyOnDeletableFilesAndNoMemberEditing() {
        val main = openMain("suzuki", "suzuki-pass")
        val list = openList(main, "総務メモ.txt", "売上集計.xlsx", "会議資料.pdf")
        val readOnly = openFile(main, list, "会議資料.pdf")
        // On a file the viewer does not own, both the delete button and the member edit icon are
        // hidden.
        assertEquals(View.GONE, readOnly.findViewById<View>(R.id.txt_delete).visibility)
        assertEquals(View.GONE, readOnly.findViewById<View>(R.id.img_members_edit).visibility)
        readOnly.findViewById<View>(R.id.layout_members).performClick()
        // Drains every start the tap made and checks that none of them opens member selection.
        assertFalse(generateSequence { shadowOf(readOnly).nextStartedActivity }.any { it.component?.className == CtlSelectMembersList::class.java.name })

        val deletable = openFile(main, list, "総務メモ.txt")
        // The other file shows delete to this viewer, but still no member editing.
        assertEquals(View.VISIBLE, deletable.findViewById<View>(R.id.txt_delete).visibility)
        assertEquals(View.GONE, deletable.findViewById<View>(R.id.img_members_edit).visibility)
    }

    @Test
    fun createRefusesLongCommentsAndFilesOverTheLimitAndRemovesAPickedFile() {
        val main = openMain("yamada", "yamada-pass")
        val create = openCreate(main, openList(main, "売上集計.xlsx", "会議資料.pdf"))
        // The server keeps uploads under FileSharing/<company>, and the removal is checked there.
        val stored = File(backend.files, "images18/FileSharing/00000001")
        pickFile(create, "first.bin", ByteArray(10))
        create.findViewById<View>(R.id.imb_remove_file).performClick()
        // the screen forgets the file only once the server answers
        await("the removal") { stored.list()!!.none { it.endsWith("first.bin") } && create._serverFileName == "" }

        // A 2048-byte file stays picked for the checks that follow.
        pickFile(create, "second.bin", ByteArray(2048))
        val comment = create.findViewById<EditText>(R.id.edit_comment)
        // Both texts must be refused with s5332. The text itself is the assertion message, so a
        // failure names the case that broke.
        for (text in listOf("あ".repeat(501), "<".repeat(200))) {
            // Clears earlier toasts so that a toast left from the previous case cannot pass this
            // one.
            ShadowToast.reset()
            comment.setText(text)
            create.findViewById<View>(R.id.txt_create).performClick()
            assertEquals(text, create.getString(R.string.s5332), ShadowToast.getTextOfLatestToast())
        }
        // A limit of 0 makes any picked file exceed the per-employee size limit.
        backend.update("UPDATE comMaster SET fileSharingMegaSizeByEmp = '0'", emptyList())
        comment.setText("")
        create.findViewById<View>(R.id.txt_create).performClick()
        // The limit is checked on the server, so this waits for the s5334 toast.
        await("the limit") { ShadowToast.getTextOfLatestToast() == create.getString(R.string.s5334) }
        assertFalse(create.isFinishing)
        // The three seeded rows are all that exist, so no share was stored.
        assertEquals("3", backend.scalar("SELECT COUNT(*) FROM fileSharing"))
    }
}
