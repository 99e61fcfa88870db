/*
 * Drives the staff screens: the directory tab, a staff profile and the staff drawer on the right
 * of the main screen. List rows are read by building adapter views, and the profile's timeline
 * skips the list's header and footer. A BitmapFactory shadow gives decodeFile a MIME type for the
 * photo test. Two gallery providers answer picks from the cache folder. Some tests change backend
 * tables after login to show that the screens fetch again and do not keep what they loaded at
 * login.
 */
package jp.bravavo.rgroup.android.googleplay

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import chatrelay.ChatRelay
import com.doodle.android.chips.ChipsView
import jp.bravavo.rgroup.android.googleplay.CtlMain.RgFunction
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholderManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import java.net.URL
import javax.imageio.ImageIO

/**
 * Robolectric's legacy graphics leave BitmapFactory.Options.outMimeType unset when decoding a file;
 * a device reads it from the file, as Robolectric's decodeStream does, so decodeFile goes through it.
 */
@Implements(BitmapFactory::class)
class StakeholderTestBitmapFactory : ShadowBitmapFactory() {
    companion object {
        @JvmStatic
        @Implementation(methodName = "decodeFile")
        fun decodeFileReadingItsType(pathName: String?, options: BitmapFactory.Options?): Bitmap? =
                if (pathName == null || !File(pathName).isFile) null else FileInputStream(pathName).use { BitmapFactory.decodeStream(it, null, options) }
    }
}

/** The staff directory tab, a staff profile and the right-hand staff drawer. */
@RunWith(RobolectricTestRunner::class)
class CtlStakeholderTest : AppTest() {

    /**
     * The directory tab is opened by its function text.
     */
    private fun directory(main: CtlMain) = openTab(main, RgFunction.STAKEHOLDER_LIST.text) as CtlStakeholderList

    /**
     * Gives an empty list while the adapter is still unset, so await can keep polling.
     */
    private fun rows(list: ListView): List<View> {
        val adapter = list.adapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getView(it, null, list) }
    }

    /**
     * mapNotNull drops rows that lack the given view.
     */
    private fun texts(list: ListView, id: Int) = rows(list).mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

    private fun names(directory: CtlStakeholderList) = texts(directory.listView, R.id.txt_stakeholder_emp_name)

    /** Taps the directory's row with that name and opens the profile it starts. */
    private fun openProfile(main: CtlMain, directory: CtlStakeholderList, name: String): CtlStakeholderDetails {
        // The tap uses the row index as its id. The profile must be started with the directory's
        // function id as its request code.
        await("$name in the directory") { names(directory).contains(name) }
        val index = names(directory).indexOf(name)
        directory.listView.performItemClick(directory.listView.adapter.getView(index, null, directory.listView), index, index.toLong())
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(RgFunction.STAKEHOLDER_LIST.id, started.requestCode)
        return Robolectric.buildActivity(CtlStakeholderDetails::class.java, started.intent).setup().get()
    }

    /** The profile's timeline rows (its header and footer left out). */
    private fun timeline(profile: CtlStakeholderDetails): List<String> {
        // The list wraps its adapter to add a header and a footer. The wrapped adapter counts only
        // timeline rows and may be null before the first load.
        val adapter = (profile.list!!.adapter as HeaderViewListAdapter).wrappedAdapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getView(it, null, profile.list).findViewById<TextView>(R.id.txv_content).text.toString() }
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The drawer's rows for what is typed into its search. */
    private fun drawerSearch(main: CtlMain, typed: String): List<View> {
        // The rows are read right after typing, so the drawer's filter applies at once.
        main.findViewById<EditText>(R.id.edit_search).setText(typed)
        return rows(main.findViewById(R.id.list_side_stakeholder))
    }

    private fun drawerNames(rows: List<View>) = rows.map { it.findViewById<TextView>(R.id.txt_side_stakeholder_emp_name).text.toString() }

    @Test
    fun theDirectoryListsTheStaffASearchByKanaNarrowsItAndARowOpensTheProfile() {
        val main = openMain("yamada", "yamada-pass")
        val directory = directory(main)
        // The directory lists 1002, then 1003.
        await("the staff") { names(directory) == listOf("鈴木 花子", "田中 一郎") }
        assertEquals(listOf("営業部", "総務部"), texts(directory.listView, R.id.txt_stakeholder_section_name))
        assertEquals(listOf("サンプル商事", "サンプル商事"), texts(directory.listView, R.id.txt_stakeholder_com_name))

        // The query is not submitted. The filter matches on the kana reading as it is typed.
        main.findViewById<SearchView>(R.id.search_view_stakeholder).setQuery("タナカ", false)
        assertEquals(listOf("田中 一郎"), names(directory))

        val profile = openProfile(main, directory, "田中 一郎")
        await("the profile") { text(profile, R.id.txt_emp_name) == "田中 一郎" }
        assertEquals(listOf("サンプル商事", "総務部", "主任"),
                listOf(text(profile, R.id.txt_com_name), text(profile, R.id.txt_section_name), text(profile, R.id.txt_position_name)))
    }

    @Test
    fun bothListsRankColleaguesByRecommendCounts() {
        // A recommend count of 5 from 1001 to 1003 puts 1003 ahead of 1002.
        backend.update("INSERT INTO recommendData VALUES ('1001', '1003', 5, '0')", emptyList())
        val main = openMain("yamada", "yamada-pass")
        // The counts reach the app's local database after login. The lists are only checked once
        // the row is there.
        await("the recommend counts") { Ras_db(context).readableDatabase.rawQuery("SELECT 1 FROM recommendData", null).use { it.count == 1 } }
        val directory = directory(main)
        await("the ranked directory") { names(directory) == listOf("田中 一郎", "鈴木 花子") }
        main.findViewById<View>(R.id.img_stakeholderList).performClick()
        // The drawer ranks the same way. An empty search shows everyone.
        assertEquals(listOf("田中 一郎", "鈴木 花子"), drawerNames(drawerSearch(main, "")))
    }

    @Test
    fun aProfileShowsThePersonsTimelineTheirPhoneNumbersAndWritesThemMail() {
        val main = openMain("yamada", "yamada-pass")
        // the portal's rows stay in the local timeline: a notice after them shows the profile's own fetch
        await("the portal") { (main.supportFragmentManager.findFragmentById(R.id.main_container) as CtlPotal).listView.adapter?.isEmpty == false }
        // This notice by 1002 is added after the portal loaded. It can only appear if the profile
        // fetches its own timeline.
        backend.update("INSERT INTO notifyToAll (comID, rgId, message, imgUrl1, registDate, updateDate, deleted)" +
                " VALUES ('00000001', '1002', '新しいお知らせ', '', '2026/12/13 09:00:00', '2026/12/13 09:00:00', '0')", emptyList())
        val profile = openProfile(main, directory(main), "鈴木 花子")
        await("suzuki's timeline") { timeline(profile).contains("新しいお知らせ") }
        // Only 1002's posts appear, newest first.
        assertEquals(listOf("新しいお知らせ", "明日の朝礼は9時からです。\n全員参加してください。"),
                timeline(profile).filter { it.startsWith("新しい") || it.startsWith("明日の朝礼") })
        // Posts by other users are left out.
        assertTrue(timeline(profile).none { it.startsWith("年末年始") || it.startsWith("会議室A") })
        // On someone else's profile the camera icon is hidden.
        assertEquals(View.INVISIBLE, profile.findViewById<View>(R.id.img_camera).visibility)

        // the phone numbers come with the profile, which may come after the timeline
        await("suzuki's profile") { text(profile, R.id.txt_emp_name) == "鈴木 花子" }
        // The call button offers the company and mobile numbers.
        profile.findViewById<View>(R.id.btn_chargeable_call).performClick()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("会社電話\n03-0000-1002", "携帯電話\n090-0000-1002"), dialog.items.map { it.toString() })
        // Item 1, the mobile number, opens the dialer with that number.
        dialog.clickOnItem(1)
        val dial = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:090-0000-1002", dial.dataString)

        // The mail button opens CtlMailCreate with type "target" and the person's rgId.
        profile.findViewById<View>(R.id.btn_mail).performClick()
        val mail = shadowOf(profile).nextStartedActivity
        assertEquals(CtlMailCreate::class.java.name, mail.component!!.className)
        assertEquals("target", mail.getStringExtra("ExtraKeyType"))
        assertArrayEquals(arrayOf("1002"), mail.getStringArrayExtra("ExtraKeyParams"))
    }

    @Test
    fun theProfilesTimelineLoadsTheNextPageAtItsEnd() {
        // Twelve notices are added, notice i at minute i, so there is more than one page.
        for (i in 1..12) {
            backend.update("INSERT INTO notifyToAll (comID, rgId, message, imgUrl1, registDate, updateDate, deleted)" +
                    " VALUES ('00000001', '1002', ?1, '', ?2, ?2, '0')", listOf("連絡$i", "2026/12/12 10:%02d:00".format(i)))
        }
        val main = openMain("yamada", "yamada-pass")
        val profile = openProfile(main, directory(main), "鈴木 花子")
        // the footer's spinner shows once the profile's own first page has come (the portal's rows may show before)
        await("the first page") { profile.findViewById<View>(R.id.prg_circle).visibility == View.VISIBLE }
        // The first page holds the ten newest.
        assertEquals((12 downTo 3).map { "連絡$it" }, timeline(profile))
        // Selecting the last row scrolls to the end, which fetches the next page.
        profile.list!!.setSelection(profile.list!!.count - 1)
        await("the next page") { timeline(profile).size > 10 }
        // The next page goes on from the two oldest added notices to the older seeded post.
        assertEquals(listOf("連絡2", "連絡1", "明日の朝礼は9時からです。\n全員参加してください。"), timeline(profile).subList(10, 13))
    }

    @Test
    fun aPushOpensTheSendersProfileAndAProfileWithoutAnIdCloses() {
        val main = openMain("yamada", "yamada-pass")
        // With type PUSH, the profile takes its rgId from the saved stakeholderRgIdPush.
        context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit().putString("stakeholderRgIdPush", "1003").commit()
        val pushed = Robolectric.buildActivity(CtlStakeholderDetails::class.java,
                Intent(main, CtlStakeholderDetails::class.java).putExtra("ExtraKeyType", RgFunction.PUSH.text)).setup().get()
        await("the sender's profile") { text(pushed, R.id.txt_emp_name) == "田中 一郎" }

        // An empty id makes the profile close at once.
        val empty = Robolectric.buildActivity(CtlStakeholderDetails::class.java,
                Intent(main, CtlStakeholderDetails::class.java).putExtra("ExtraKeyParams", arrayOf(""))).setup().get()
        assertTrue(empty.isFinishing)
    }

    @Test
    @Config(shadows = [StakeholderTestBitmapFactory::class])
    fun changingOnesOwnPhotoServesTheNewImageAndClearingItRemovesIt() {
        // A 60 by 40 PNG is written to the cache folder, where PickedImages serves it.
        ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", File(context.cacheDir, "me.png"))
        Robolectric.setupContentProvider(PickedImages::class.java, "test.staff")
        shadowOf(context as Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = openMain("yamada", "yamada-pass")
        val setting = openTab(main, RgFunction.SETTING.text)
        // Tapping one's own entry in the setting tab opens one's own profile.
        setting.view!!.findViewById<View>(R.id.layout_login_emp).performClick()
        val profile = Robolectric.buildActivity(CtlStakeholderDetails::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        await("the own profile") { text(profile, R.id.txt_emp_name) == "山田 太郎" }
        // The camera icon shows only on one's own profile.
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.img_camera).visibility)

        // The photo menu's item 1 picks an image from the gallery.
        profile.findViewById<View>(R.id.img_profile).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val picker = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.staff/me.png")))
        // The upload changes profileImage from empty to the new file name.
        await("the new photo on the server") { backend.scalar("SELECT profileImage FROM empMaster WHERE rgId = '1001'") != "" }
        val name = backend.scalar("SELECT profileImage FROM empMaster WHERE rgId = '1001'")!!
        val stored = File(backend.files, "images18/ProfileImage/ExtraLarge/00000001/$name")
        assertTrue(stored.isFile)
        // The image path served over HTTP gives the same bytes as the stored file.
        assertTrue(URL(HttpConnect.ProfileImagePath + "/00000001/" + name).readBytes().contentEquals(stored.readBytes()))
        // the picked photo, scaled to 180 by 180 (the default image is 48 by 48)
        await("the new photo shown") { (profile.findViewById<ImageView>(R.id.img_profile).drawable as? BitmapDrawable)?.bitmap?.width == 180 }
        // The new name is also saved in the loginInfo preferences.
        assertEquals(name, context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("profileImage", null))

        profile.findViewById<View>(R.id.img_profile).performClick()
        // Item 2 clears the photo. The server empties profileImage, and the profile falls back to
        // img_man01.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        await("the photo cleared on the server") { backend.scalar("SELECT profileImage FROM empMaster WHERE rgId = '1001'") == "" }
        await("the default image") { shadowOf(profile.findViewById<ImageView>(R.id.img_profile).drawable).createdFromResId == R.drawable.img_man01 }
        // Clearing the photo leaves the profile open.
        assertFalse(profile.isFinishing)
    }

    /** The gallery's answer: one picked image from the cache folder. */
    class PickedImages : ContentProvider() {
        override fun onCreate() = true
        /**
         * A query answers one row whose display name is the Uri's last segment.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
                MatrixCursor(arrayOf(MediaStore.Images.Media.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Opens that cache file read only.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
                ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "image/png"
        /**
         * Writes are not supported: insert gives null, and delete and update change nothing.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun theDrawersSearchFindsAColleagueAndItsChatIconOpensTheirOneToOneChat() {
        val main = openMain("yamada", "yamada-pass")
        // The icon opens the staff drawer.
        main.findViewById<View>(R.id.img_stakeholderList).performClick()
        val found = drawerSearch(main, "スズキ")
        assertEquals(listOf("鈴木 花子"), drawerNames(found))
        // The empty view hides while there are matches.
        assertEquals(View.GONE, main.findViewById<View>(android.R.id.empty).visibility)

        // Empties the queue of started activities, so the next one read is the chat.
        while (shadowOf(main).nextStartedActivityForResult != null) Unit // the SIP permission request of CtlMain
        // The chat icon is tapped twice. Both taps must start CtlChatWrite with the drawer's
        // function id as the request code.
        val chats = (1..2).map {
            drawerSearch(main, "スズキ").single().findViewById<View>(R.id.img_chat_start).performClick()
            await("the chat") { shadowOf(main).peekNextStartedActivityForResult() != null }
            val started = shadowOf(main).nextStartedActivityForResult
            assertEquals(CtlChatWrite::class.java.name, started.intent.component!!.className)
            assertEquals(RgFunction.SIDE_STAKEHOLDER_LIST.id, started.requestCode)
            started.intent
        }
        val ids = chats.map { it.getStringArrayExtra("ExtraKeyParams")!!.single() }
        // The second tap reuses the group the first one made instead of creating another.
        assertEquals(ids[0], ids[1])
        // The group is of type "1", with 1001 and 1002 as its only members.
        assertEquals(listOf(listOf("1", "1001"), listOf("1", "1002")), backend.query("SELECT g.groupType, m.rgId FROM chatGroup g" +
                " JOIN chatMember m ON m.chatGroupId = g.chatGroupId AND m.deleted = '0' WHERE g.chatGroupId = ?1 ORDER BY m.rgId", listOf(ids[0])))
        // A relay listens on the chat URL's port so CtlChatWrite can connect. The finally block
        // pauses the chat and stops the relay even when the wait fails.
        val relay = ChatRelay(URL(BuildConfig.CHAT_URL).port)
        val chat = Robolectric.buildActivity(CtlChatWrite::class.java, chats[1]).setup()
        try {
            await("the 1:1 chat") { chat.get().findViewById<TextView>(R.id.txt_chat_group_name).text == "鈴木 花子" }
        } finally {
            chat.pause()
            relay.stop()
        }

        // A search with no match empties the list and shows the empty view.
        assertEquals(listOf<String>(), drawerNames(drawerSearch(main, "該当なし")))
        assertEquals(View.VISIBLE, main.findViewById<View>(android.R.id.empty).visibility)
    }

    @Test
    fun theDrawerRedrawsWithColleaguesTheServerGainedSinceLogin() {
        val main = openMain("yamada", "yamada-pass")
        // After login, 1004 is inserted as a copy of 1003's row with its own login, name, reading
        // and address.
        backend.update("INSERT INTO empMaster SELECT '1004', comID, 'sato', 'sato-pass', '佐藤 次郎', 'サトウ ジロウ', mailAddressDisplay, 'sato@sample.test'," +
                " mailAddressMobile, phoneNoCom, phoneNoComMobile, phoneNoHome, phoneNoHomeMobile, sectionID, positionID, authID, accessTime, studiedAt," +
                " birth, empAddressEasy, birthPlace, '', '', positionName, selfIntroduction, registDate, updateDate, deleted, NULL, NULL" +
                " FROM empMaster WHERE rgId = '1003'", emptyList())
        // Opening the drawer fetches again, so the new colleague shows up.
        main.findViewById<View>(R.id.img_stakeholderList).performClick()
        await("the new colleague") { drawerNames(rows(main.findViewById(R.id.list_side_stakeholder))).contains("佐藤 次郎") }
    }

    @Test
    fun aServerRefusingTheOneToOneChatShowsTheNetworkErrorAndOpensNothing() {
        // This check makes every chatMember row for 1002 outside the team fail, so creating the
        // one-to-one chat fails on the server.
        val team = backend.scalar("SELECT chatGroupId FROM chatGroup WHERE groupName = '営業チーム'")!!
        backend.update("ALTER TABLE chatMember ADD CONSTRAINT onlyTheTeam CHECK (rgId <> '1002' OR chatGroupId = $team)", emptyList())
        val main = openMain("yamada", "yamada-pass")
        main.findViewById<View>(R.id.img_stakeholderList).performClick()
        while (shadowOf(main).nextStartedActivityForResult != null) Unit // the SIP permission request of CtlMain
        drawerSearch(main, "スズキ").single().findViewById<View>(R.id.img_chat_start).performClick()
        // The failure shows the s5014 toast.
        await("the error") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.s5014) }
        // The sleep and idle let any late start happen, but no chat is opened.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(main).nextStartedActivityForResult)
        // No chat membership for 1002 was left outside the team.
        assertEquals("0", backend.scalar("SELECT COUNT(*) FROM chatMember WHERE rgId = '1002' AND chatGroupId <> ?1", listOf(team)))
    }

    @Test
    fun aMembersListWithANamelessEntryStillShowsTheOthers() {
        // 1002's name is emptied.
        backend.update("UPDATE empMaster SET empName = '' WHERE rgId = '1002'", emptyList())
        openMain("yamada", "yamada-pass")
        // Both rgIds become target entries for the members screen.
        val members = TargetStakeholderManager.convertRgIdsToTargetStakeholderList(context, "1002,1003")
        val intent = Intent(context, CtlSelectMembersList::class.java)
                .putExtra("ExtraKeyType", RgFunction.FILESHARING_LIST.text)
                .putExtra("ExtraKeyParams", arrayOf("メンバー", "1001", "1"))
                .putExtra(CtlSelectStakeholdersList.EXTRA_KEY_VALUES, members)
        val select = Robolectric.buildActivity(CtlSelectMembersList::class.java, intent).setup().get()
        // The nameless entry gets no chip, and 1003 still does.
        assertEquals(listOf("田中 一郎"), select.findViewById<ChipsView>(R.id.cv_contacts).chips.map { it.contact.empName })
    }
}
