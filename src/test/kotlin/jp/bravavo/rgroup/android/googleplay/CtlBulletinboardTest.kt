/*
 * Robolectric tests for the bulletin board that drive the real screens and check both what the
 * lists draw and what lands in the backend's tables. Each test logs in with openMain, opens the
 * board tab and clicks real views. Each screen that gets started is built from the intent the
 * shadow recorded, and results are handed back with receiveResult. Asynchronous loads are waited
 * out through await on a condition, and backend, openMain, await and context come from AppTest.
 * Two helpers sit outside the test class: a content provider that serves gallery pictures from the
 * cache directory, and a BitmapFactory shadow that makes decoding a file go through a stream.
 */
package jp.bravavo.rgroup.android.googleplay

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.doodle.android.chips.ChipsView
import jp.bravavo.rgroup.android.googleplay.CtlMain.RgFunction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import java.net.URL
import javax.imageio.ImageIO

/** The gallery's pictures: content://test.board/<name>, kept in cacheDir/board. */
class BulletinboardTestImages : ContentProvider() {
    private fun file(uri: Uri) = File(context!!.cacheDir, "board/" + uri.lastPathSegment).apply { parentFile!!.mkdirs() }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * The mode string is parsed as given, so both reads and writes reach the same cache file.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    /**
     * Nothing is ever inserted, deleted or updated through this provider; these calls return null
     * or 0.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/**
 * Robolectric's legacy graphics leave BitmapFactory.Options.outMimeType unset when decoding a file;
 * a device reads it from the file, as Robolectric's decodeStream does, so decodeFile goes through it.
 */
@Implements(BitmapFactory::class)
class BulletinboardTestBitmapFactory : ShadowBitmapFactory() {
    companion object {
        /**
         * Robolectric reaches static methods of a shadowed class through static methods of the
         * shadow, hence JvmStatic.
         */
        @JvmStatic
        @Implementation(methodName = "decodeFile")
        fun decodeFileReadingItsType(pathName: String?, options: BitmapFactory.Options?): Bitmap? =
                if (pathName == null || !File(pathName).isFile) null else FileInputStream(pathName).use { BitmapFactory.decodeStream(it, null, options) }
    }
}

/** The bulletin board: threads, a new thread, articles and their readers, posting, search. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BulletinboardTestBitmapFactory::class])
class CtlBulletinboardTest : AppTest() {

    /**
     * Opens the board tab and casts the fragment it returns.
     */
    private fun board(main: CtlMain) = openTab(main, RgFunction.BULLETINBOARD_THREAD.text) as CtlBulletinboardThreadList

    /** The rows as the list draws them that show that view (a footer left out). */
    private fun rows(list: ListView, id: Int = R.id._id): List<View> {
        // Each row is built fresh with a null convertView. Keeping only views that contain the
        // given id drops rows such as a footer.
        val adapter = list.adapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getView(it, null, list) }.filter { it.findViewById<View>(id) != null }
    }

    /**
     * Reads the text of view id from every row that has it, in list order.
     */
    private fun texts(list: ListView, id: Int) = rows(list, id).map { it.findViewById<TextView>(id).text.toString() }

    private fun titles(board: CtlBulletinboardThreadList) = texts(board.listView, R.id.txt_title)

    /**
     * Before posting, this user's list holds the two threads from the test data; after posting,
     * the toast is s5230 and RESULT_OK reloads the list with the new thread first.
     */
    @Test
    fun aNewThreadAppearsUnreadInAColleaguesList() {
        val main = openMain("yamada", "yamada-pass")
        val board = board(main)
        await("the threads") { titles(board) == listOf("忘年会, 新年会の日程", "営業会議のお知らせ") }
        board.view!!.findViewById<View>(R.id.btn_add_thread).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        val create = Robolectric.buildActivity(CtlBulletinboardThreadCreate::class.java, started.intent).setup().get()
        create.findViewById<EditText>(R.id.edit_title).setText("新しい掲示")
        create.findViewById<EditText>(R.id.edit_article).setText("よろしくお願いします。")
        create.findViewById<View>(R.id.txt_create).performClick()
        await("the thread") { create.isFinishing }
        assertEquals(create.getString(R.string.s5230), ShadowToast.getTextOfLatestToast())
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals("新しい掲示", titles(board)[0])
        // With no target chosen, a single authority row of type comId is stored, with the company
        // id as both targetId and targetComID.
        assertEquals(listOf(listOf("comId", "00000001", "00000001")), backend.query("SELECT targetType, targetId, targetComID" +
                " FROM bulletinBoardAuthority au JOIN bulletinBoard t ON t.threadID = au.threadID WHERE t.threadName = '新しい掲示'", emptyList()))

        val board2 = board(openMain("suzuki", "suzuki-pass"))
        // the list shows what this device kept (yamada's) until the server's answers
        await("the colleague's threads") { texts(board2.listView, R.id.txt_unread_count).firstOrNull() == "1" }
        assertEquals("新しい掲示", titles(board2)[0])
        val row = rows(board2.listView)[0]
        assertEquals("よろしくお願いします。", row.findViewById<TextView>(R.id.txt_latest_articles).text.toString())
        assertEquals("山田 太郎", row.findViewById<TextView>(R.id.txt_emp_name).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.txt_unread_count).visibility)
        assertEquals("1", row.findViewById<TextView>(R.id.txt_unread_count).text.toString())
        // posted within a day, or long ago
        assertEquals(R.drawable.list_item_bulletinboard_24h, shadowOf(row.background).createdFromResId)
        assertEquals(R.drawable.list_item, shadowOf(rows(board2.listView).last().background).createdFromResId)
    }

    /**
     * Marking the second article read changes the counts from "1","1" to "1","2", and the backend
     * then holds two readers ordered by readDate.
     */
    @Test
    fun markingAnArticleReadCountsItAndNamesTheReaderAndTheScopeListsTheTargets() {
        val main = openMain("yamada", "yamada-pass")
        val board = board(main)
        val articles = openThread(main, board, "営業会議のお知らせ")
        val list = articles.findViewById<ListView>(R.id.list_bulletinboard_kakikomi)
        assertEquals(listOf("承知しました。資料を準備します。", "来週月曜10時から営業会議を行います。"), texts(list, R.id.txt_article))
        assertEquals(listOf("1", "1"), texts(list, R.id.txt_read_count))
        rows(list)[1].findViewById<View>(R.id.txt_read).performClick()
        await("the read count") { texts(list, R.id.txt_read_count) == listOf("1", "2") }
        assertEquals(listOf(listOf("1003"), listOf("1001")), backend.query("SELECT r.rgId FROM bulletinBoardArticleRead r" +
                " JOIN bulletinBoard t ON t.threadID = r.threadID WHERE t.threadName = '営業会議のお知らせ' AND r.articleID = 1 ORDER BY r.readDate", emptyList()))

        // The read area opens the readers screen, which lists both readers.
        rows(list)[1].findViewById<View>(R.id.layout_read).performClick()
        val readers = Robolectric.buildActivity(CtlReadList::class.java, shadowOf(articles).nextStartedActivity).setup().get()
        await("the readers") { texts(readers.findViewById(android.R.id.list), R.id.txt_select_emp_name) == listOf("田中 一郎", "山田 太郎") }

        // Opening the thread recorded exactly one access row for the board tab.
        assertEquals("1", backend.scalar("SELECT COUNT(*) FROM screenAccessTime WHERE rgId = '1001' AND tabID = 'lbtnBulletinBoard'"))

        articles.findViewById<View>(R.id.img_header_menu).performClick()
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        // The first entry of the header menu opens the scope screen, which lists the whole company
        // as the only target.
        menu.performItemClick(null, 0, 0)
        val scope = Robolectric.buildActivity(CtlScopeOfDisclosure::class.java, shadowOf(articles).nextStartedActivity).setup().get()
        await("the scope") { texts(scope.findViewById(android.R.id.list), R.id.txt_select_emp_name) == listOf("全社") }
        assertEquals(listOf("サンプル商事"), texts(scope.findViewById(android.R.id.list), R.id.txt_select_com_name))

        // back in the list, the thread has one unread article left
        articles.findViewById<View>(R.id.img_close).performClick()
        // The articles screen's own result is passed back to the main screen, which then shows one
        // unread article left in that thread.
        shadowOf(main).receiveResult(articles.intent, shadowOf(articles).resultCode, shadowOf(articles).resultIntent)
        await("the thread's unread count") { texts(board.listView, R.id.txt_unread_count).lastOrNull() == "1" }
    }

    /**
     * A missing title gives s5058 and a missing body gives s5082; the screen stays open, and the
     * thread count stays at the test data's 3.
     */
    @Test
    fun anEmptyTitleOrBodyIsRefused() {
        openMain("yamada", "yamada-pass")
        val create = Robolectric.buildActivity(CtlBulletinboardThreadCreate::class.java).setup().get()
        create.findViewById<EditText>(R.id.edit_article).setText("本文")
        create.findViewById<View>(R.id.txt_create).performClick()
        assertEquals(create.getString(R.string.s5058), ShadowToast.getTextOfLatestToast())
        create.findViewById<EditText>(R.id.edit_title).setText("題名")
        create.findViewById<EditText>(R.id.edit_article).setText("")
        create.findViewById<View>(R.id.txt_create).performClick()
        assertEquals(create.getString(R.string.s5082), ShadowToast.getTextOfLatestToast())
        assertFalse(create.isFinishing)
        assertEquals("3", backend.scalar("SELECT COUNT(*) FROM bulletinBoard"))
    }

    /**
     * A chosen person gives two rgId rows, while a chosen section gives one sectionId row; each
     * user then sees only the threads aimed at them.
     */
    @Test
    fun theAuthorIsAddedToChosenTargetsUnlessHeOrHisSectionIsAmongThem() {
        val main = openMain("yamada", "yamada-pass")
        createThread(main, "田中さんへ", "田中" to "田中 一郎")
        createThread(main, "営業部へ", "営業" to "営業部")
        assertEquals(listOf(listOf("rgId", "1001"), listOf("rgId", "1003")), targets("田中さんへ"))
        assertEquals(listOf(listOf("sectionId", "S00001")), targets("営業部へ"))

        val tanaka = board(openMain("tanaka", "tanaka-pass"))
        await("tanaka's threads") { titles(tanaka) == listOf("田中さんへ", "忘年会, 新年会の日程", "総務部の連絡", "営業会議のお知らせ") }
        val suzuki = board(openMain("suzuki", "suzuki-pass"))
        await("suzuki's threads") { titles(suzuki) == listOf("営業部へ", "忘年会, 新年会の日程", "営業会議のお知らせ") }
    }

    @Test
    fun scrollingToTheEndLoadsOlderThreads() {
        // Eleven threads, each with one article, are added with increasing update times, for 13
        // threads visible to this user in all.
        for (i in 1..11) {
            backend.update("INSERT INTO bulletinBoard (comID, rgId, threadName, registDate, updateDate, deleted)" +
                    " VALUES ('00000001', '1002', ?1, ?2, ?2, '0')", listOf("スレッド%02d".format(i), "2026/11/%02d 09:00:00".format(i)))
            backend.update("INSERT INTO bulletinBoardAuthority SELECT threadID, 'comId', '00000001', '00000001', 0 FROM bulletinBoard WHERE threadName = ?1",
                    listOf("スレッド%02d".format(i)))
            backend.update("INSERT INTO bulletinBoardArticle SELECT threadID, 1, '1002', '00000001', '本文', '', '', '', registDate, registDate, '0'" +
                    " FROM bulletinBoard WHERE threadName = ?1", listOf("スレッド%02d".format(i)))
        }
        val board = board(openMain("yamada", "yamada-pass"))
        // The first page holds 10 threads and ends at スレッド04, after the two threads from the test
        // data.
        await("the first page") { titles(board).size == 10 }
        assertEquals("スレッド04", titles(board).last())
        // Selecting the last row triggers the next page, which brings the remaining three for 13
        // in all.
        board.listView.setSelection(board.listView.count - 1)
        await("the next page") { titles(board).size == 13 }
        assertEquals(listOf("スレッド03", "スレッド02", "スレッド01"), titles(board).takeLast(3))
    }

    /**
     * The article is posted with a 64x48 picture and a s5021 toast. Its stored name ends with the
     * picked file's name, and the list then shows the same bytes as the backend's file.
     */
    @Test
    fun anArticleWithAPictureIsPostedAndServedBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = openMain("yamada", "yamada-pass")
        val articles = openThread(main, board(main), "営業会議のお知らせ")
        articles.findViewById<View>(R.id.btn_add_article).performClick()
        val started = shadowOf(articles).nextStartedActivityForResult
        val create = Robolectric.buildActivity(CtlBulletinboardArticleCreate::class.java, started.intent).setup().get()
        create.findViewById<EditText>(R.id.edit_article).setText("会場は会議室Aです。")
        pickPicture(create, "room.jpg")
        create.findViewById<View>(R.id.txt_create).performClick()
        await("the post") { create.isFinishing }
        assertEquals(create.getString(R.string.s5021), ShadowToast.getTextOfLatestToast())
        // articleID 3 follows the thread's two articles in the test data.
        val (article, imageName) = backend.query("SELECT a.article, a.imageName FROM bulletinBoardArticle a JOIN bulletinBoard t ON t.threadID = a.threadID" +
                " WHERE t.threadName = '営業会議のお知らせ' AND a.articleID = 3", emptyList())[0]
        assertEquals("会場は会議室Aです。", article)
        assertTrue(imageName!!.endsWith("_room.jpg"))

        shadowOf(articles).receiveResult(started.intent, Activity.RESULT_OK, null)
        val list = articles.findViewById<ListView>(R.id.list_bulletinboard_kakikomi)
        assertEquals("会場は会議室Aです。", texts(list, R.id.txt_article)[0])
        val image = rows(list)[0].findViewById<ImageView>(R.id.img_attached_image)
        assertEquals(View.VISIBLE, image.visibility)
        val stored = File(backend.files, "images18/BulletinBoardImage/Base/00000001/$imageName")
        assertTrue(URL(image.tag as String).readBytes().contentEquals(stored.readBytes()))
        await("the picture") { image.drawable is BitmapDrawable }
        // The width matches the 64-pixel source picture.
        assertEquals(64, (image.drawable as BitmapDrawable).bitmap.width)
        // A tap on the picture opens the enlarged view, passing the picture's URL as imageUrl.
        image.performClick()
        val enlarged = shadowOf(articles).nextStartedActivity
        assertEquals(CtlEnlargeImageView::class.java.name, enlarged.component!!.className)
        assertEquals(image.tag, enlarged.getStringExtra("imageUrl"))
    }

    /**
     * An empty article gives s5022 straight away; once the thread holds 1000 articles, one more
     * gets s5232 from the server, and the count stays at 1000.
     */
    @Test
    fun anEmptyArticleOrOneOverTheThreadsLimitIsRefused() {
        openMain("yamada", "yamada-pass")
        val threadId = backend.scalar("SELECT threadID FROM bulletinBoard WHERE threadName = '営業会議のお知らせ'")
        val create = Robolectric.buildActivity(CtlBulletinboardArticleCreate::class.java, Intent(context, CtlBulletinboardArticleCreate::class.java)
                .putExtra("ExtraKeyParams", arrayOf(threadId, "営業会議のお知らせ"))).setup().get()
        create.findViewById<View>(R.id.txt_create).performClick()
        assertEquals(create.getString(R.string.s5022), ShadowToast.getTextOfLatestToast())

        // The range 3 to 1000 adds 998 articles alongside articles 1 and 2, for 1000 in all.
        backend.update("INSERT INTO bulletinBoardArticle SELECT ?1, X, '1002', '00000001', '記事', '', '', '', '2026/11/01 09:00:00'," +
                " '2026/11/01 09:00:00', '0' FROM SYSTEM_RANGE(3, 1000)", listOf(threadId))
        create.findViewById<EditText>(R.id.edit_article).setText("もう一件")
        create.findViewById<View>(R.id.txt_create).performClick()
        await("the refusal") { ShadowToast.getTextOfLatestToast() == create.getString(R.string.s5232) }
        assertFalse(create.isFinishing)
        assertEquals("1000", backend.scalar("SELECT COUNT(*) FROM bulletinBoardArticle WHERE threadID = ?1", listOf(threadId)))
    }

    @Test
    fun aWordFindsTheArticlesItIsInAndAHitOpensTheArticle() {
        val main = openMain("yamada", "yamada-pass")
        // Submitting the query starts the search screen from the main screen.
        board(main).view!!.findViewById<SearchView>(R.id.searchView).setQuery("資料", true)
        val search = Robolectric.buildActivity(CtlBulletinboardSearchList::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = search.findViewById<ListView>(android.R.id.list)
        await("the hits") { texts(list, R.id.txt_article).isNotEmpty() }
        assertEquals(listOf("承知しました。資料を準備します。"), texts(list, R.id.txt_article))
        assertEquals(listOf("営業会議のお知らせ"), texts(list, R.id.txt_thread_title))
        // Tapping the single hit opens an article list that shows only that article, under its
        // thread's title.
        list.performItemClick(null, 0, 0)
        val article = Robolectric.buildActivity(CtlBulletinboardArticleList::class.java, shadowOf(search).nextStartedActivityForResult.intent).setup().get()
        val articles = article.findViewById<ListView>(R.id.list_bulletinboard_kakikomi)
        await("the article") { texts(articles, R.id.txt_article).isNotEmpty() }
        assertEquals(listOf("承知しました。資料を準備します。"), texts(articles, R.id.txt_article))
        assertEquals("営業会議のお知らせ", article.findViewById<TextView>(R.id.txt_thread_title).text.toString())
    }

    /**
     * A timeline row's read count goes from "0" to "1" after it is tapped, and the backend records
     * the reader. A tap on its title opens the thread with the whole title, including the comma.
     */
    @Test
    fun theTimelineMarksAnArticleReadAndOpensItWithItsWholeTitle() {
        val main = openMain("suzuki", "suzuki-pass")
        val potal = CtlPotalTest.potalOf(main)
        await("the timeline") { CtlPotalTest.contents(potal).contains("12月26日に忘年会を行います。") }
        val row = CtlPotalTest.row(potal, "12月26日に忘年会")
        assertEquals("0", row.findViewById<TextView>(R.id.txt_read_count).text.toString())
        row.findViewById<View>(R.id.txt_read).performClick()
        await("the read row") { CtlPotalTest.row(potal, "12月26日に忘年会").findViewById<TextView>(R.id.txt_read_count).text.toString() == "1" }
        assertEquals(listOf(listOf("1002")), backend.query("SELECT r.rgId FROM bulletinBoardArticleRead r JOIN bulletinBoard t" +
                " ON t.threadID = r.threadID WHERE t.threadName = '忘年会, 新年会の日程'", emptyList()))

        CtlPotalTest.row(potal, "12月26日に忘年会").findViewById<View>(R.id.txv_title).performClick()
        val article = Robolectric.buildActivity(CtlBulletinboardArticleList::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("忘年会, 新年会の日程", article.findViewById<TextView>(R.id.txt_thread_title).text.toString())
        val articles = article.findViewById<ListView>(R.id.list_bulletinboard_kakikomi)
        await("the article") { texts(articles, R.id.txt_article) == listOf("12月26日に忘年会を行います。") }
    }

    @Test
    fun articlesShownUnreadAreMarkedReadThreeSecondsLater() {
        val main = openMain("yamada", "yamada-pass")
        val articles = openThread(main, board(main), "営業会議のお知らせ")
        // Idling the main looper for three seconds lets the delayed read marking run, after which
        // both counts read "2".
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        val list = articles.findViewById<ListView>(R.id.list_bulletinboard_kakikomi)
        await("the read marks") { texts(list, R.id.txt_read_count) == listOf("2", "2") }
    }

    /** Creates a thread from the list's button for the candidate chosen (typed, name). */
    private fun createThread(main: CtlMain, title: String, target: Pair<String, String>) {
        // Adds a thread for the chosen candidate, with a fixed body, then returns RESULT_OK to the
        // main screen so the list reloads.
        board(main).view!!.findViewById<View>(R.id.btn_add_thread).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        val create = Robolectric.buildActivity(CtlBulletinboardThreadCreate::class.java, started.intent).setup().get()
        choose(create, target.first, target.second)
        create.findViewById<EditText>(R.id.edit_title).setText(title)
        create.findViewById<EditText>(R.id.edit_article).setText("本文です。")
        create.findViewById<View>(R.id.txt_create).performClick()
        await("the thread") { create.isFinishing }
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
    }

    /** Types into the targets and taps the candidate with that name. */
    private fun choose(activity: Activity, typed: String, name: String) {
        // Typing into the chips' text field fills the candidate list.
        activity.findViewById<ChipsView>(R.id.cv_contacts).editText.setText(typed)
        val rv = activity.findViewById<RecyclerView>(R.id.rv_contacts)
        val adapter = rv.adapter!!
        for (i in 0 until adapter.itemCount) {
            // Each holder is created and bound by hand for every item, so the check does not
            // depend on which children have been laid out.
            val holder = adapter.createViewHolder(rv, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }
            if (holder.itemView.findViewById<TextView>(R.id.txt_select_emp_name).text == name) return run { holder.itemView.performClick() }
        }
        // Reached only when no candidate had that name.
        fail("no candidate $name")
    }

    /**
     * The targets of the thread with that title, in authorityOrder.
     */
    private fun targets(title: String) = backend.query("SELECT targetType, targetId FROM bulletinBoardAuthority au JOIN bulletinBoard t" +
            " ON t.threadID = au.threadID WHERE t.threadName = ?1 ORDER BY au.authorityOrder", listOf(title))

    /** Picks a 64x48 JPEG, content://test.board/<name>, from the gallery. */
    private fun pickPicture(create: Activity, name: String) {
        // Registers the provider under test.board so that the content Uri below resolves to the
        // file written next.
        Robolectric.setupContentProvider(BulletinboardTestImages::class.java, "test.board")
        // The 64x48 JPEG is written where the provider's file() looks for it.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", File(create.cacheDir, "board/$name").apply { parentFile!!.mkdirs() })
        create.findViewById<View>(R.id.imb_select_image).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        shadowOf(create).receiveResult(shadowOf(create).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().setData(Uri.parse("content://test.board/$name")))
        // A BitmapDrawable in the preview shows that the picked picture was decoded.
        assertTrue(create.findViewById<ImageView>(R.id.img_preview_bulletinboard).drawable is BitmapDrawable)
    }

    /** Taps the thread with that title and opens its articles. */
    private fun openThread(main: CtlMain, board: CtlBulletinboardThreadList, title: String): CtlBulletinboardArticleList {
        // Waits for the title to appear, then taps its row by index.
        await("the threads") { titles(board).contains(title) }
        val index = titles(board).indexOf(title)
        board.listView.performItemClick(null, index, index.toLong())
        val articles = Robolectric.buildActivity(CtlBulletinboardArticleList::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        // Returns only after the articles screen has drawn at least one row.
        await("the articles") { rows(articles.findViewById(R.id.list_bulletinboard_kakikomi)).isNotEmpty() }
        return articles
    }
}
