/*
 * Robolectric tests drive the chat screens against the backend database and a socket relay started
 * for each test, then check both what the lists draw and which rows the backend holds. Every
 * activity is opened through `open`, which records its controller so the screens can be paused
 * before the relay stops. Helpers read list contents by building each adapter view and keeping
 * those that contain a given view id. They move between screens by replaying the intent the
 * calling activity started, and they hand results back by hand. Conditions are awaited rather than
 * asserted at once, because backend replies and relay events arrive asynchronously. `Phone` acts
 * as a second member that writes to the backend and speaks to the relay directly.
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
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import chatrelay.ChatRelay
import com.doodle.android.chips.ChipsView
import io.socket.client.IO
import io.socket.client.Socket
import jp.bravavo.rgroup.android.googleplay.CtlMain.RgFunction
import jp.bravavo.rgroup.android.googleplay.model.MdlChatWrite
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.util.Collections
import javax.imageio.ImageIO

/** Chat: the groups tab, a conversation with the relay's live refresh, the members screen. */
@RunWith(RobolectricTestRunner::class)
class CtlChatTest : AppTest() {

    /**
     * Created anew before every test and stopped after it, so no room membership carries over
     * between tests.
     */
    lateinit var relay: ChatRelay
    /**
     * Controllers of every activity opened by `open`, in opening order; a test that takes
     * `screens.last()` gets the most recently opened screen.
     */
    private val screens = ArrayList<ActivityController<*>>()

    @Before
    fun startRelay() {
        // The relay listens on the port of the same URL the app and `Phone` connect to, so all of
        // them meet on this server.
        relay = ChatRelay(java.net.URL(BuildConfig.CHAT_URL).port)
    }

    /** Pauses the screens (which stops their sockets and 10-second timers), then the relay. */
    @After
    fun stopRelay() {
        // Order matters: the screens disconnect first, so the relay stops with no live clients.
        screens.forEach { it.pause() }
        relay.stop()
    }

    /**
     * `setup()` takes the activity through create, start and resume, so its loading and socket
     * connection begin before the caller gets it.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
            Robolectric.buildActivity(type, intent).setup().also { screens.add(it) }.get()

    /**
     * The `!!` makes a misspelled or missing group name fail at once instead of passing null into
     * a query.
     */
    private fun groupId(name: String) = backend.scalar("SELECT chatGroupId FROM chatGroup WHERE groupName = ?1", listOf(name))!!

    /**
     * Counts the connections in the room named by the group id; each open chat screen holds its
     * own connection, which is how the tests know a screen has joined or left.
     */
    private fun inRoom(groupId: String) = relay.server.getRoomOperations(groupId).clients.size

    /** The rows as the list draws them (a header left out). */
    private fun rows(list: ListView, id: Int): List<View> {
        // Before data has loaded there is no adapter, so the result is empty and any `await` built
        // on it keeps waiting.
        val adapter = list.adapter ?: return emptyList()
        // Each view is built fresh with no recycled view; filtering by id drops a header and any
        // row that lacks that view, so indexes here count matching rows only.
        return (0 until adapter.count).map { adapter.getView(it, null, list) }.filter { it.findViewById<View>(id) != null }
    }

    private fun texts(list: ListView, id: Int) = rows(list, id).map { it.findViewById<TextView>(id).text.toString() }

    private fun chatTab(main: CtlMain) = openTab(main, RgFunction.CHAT_GROUP.text) as CtlChatGroupList

    private fun names(groups: CtlChatGroupList) = texts(groups.listView, R.id.txt_chat_group_name)

    private fun messages(chat: CtlChatWrite) = texts(chat.findViewById(android.R.id.list), R.id.txt_write)

    private fun members(list: CtlChatMemberList) = texts(list.findViewById(android.R.id.list), R.id.txt_emp_name)

    /** Taps the group with that name and opens its conversation. */
    private fun openGroup(main: CtlMain, groups: CtlChatGroupList, name: String): CtlChatWrite {
        // Waits for the list to load; otherwise `indexOf` would return -1 and the click would go
        // to no row.
        await("the group $name") { names(groups).contains(name) }
        val index = names(groups).indexOf(name)
        // The position in the filtered names is used as the adapter position for the click.
        groups.listView.performItemClick(groups.listView.adapter.getView(index, null, groups.listView), index, index.toLong())
        // The tap starts the conversation for a result; its intent is replayed here because
        // Robolectric does not launch it.
        return open(CtlChatWrite::class.java, shadowOf(main).nextStartedActivityForResult.intent)
    }

    /** Taps the conversation's header and opens its members. */
    private fun openMembers(chat: CtlChatWrite, vararg expected: String): CtlChatMemberList {
        chat.findViewById<View>(R.id.layout_chat_group).performClick()
        val list = open(CtlChatMemberList::class.java, shadowOf(chat).nextStartedActivityForResult.intent)
        // Compares the exact order, so the test also checks how the members are sorted.
        await("the members") { members(list) == expected.toList() }
        return list
    }

    /** Adds the person with that name through the stakeholder picker. */
    private fun addMember(list: CtlChatMemberList, typed: String, name: String) {
        // The add button starts the picker for a result, which is picked up from the members
        // screen's shadow.
        list.findViewById<View>(R.id.btn_add_chat_member).performClick()
        val started = shadowOf(list).nextStartedActivityForResult
        val select = open(CtlSelectStakeholdersList::class.java, started.intent)
        // The search text goes into the chips field before the candidates are read.
        select.findViewById<ChipsView>(R.id.cv_contacts).editText.setText(typed)
        val rv = select.findViewById<RecyclerView>(R.id.rv_contacts)
        val adapter = rv.adapter!!
        // Each candidate holder is created and bound by hand, since the recycler is never laid out
        // here; the first whose name text matches exactly is taken. `fail` returns Nothing, so `?:
        // return fail(...)` satisfies the type.
        val holder = (0 until adapter.itemCount).map { i -> adapter.createViewHolder(rv, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) } }
                .firstOrNull { it.itemView.findViewById<TextView>(R.id.txt_select_emp_name).text == name } ?: return fail("no candidate $name")
        holder.itemView.performClick()
        // Closing the picker finishes it with its result and selection.
        select.findViewById<View>(R.id.img_close).performClick()
        // Robolectric does not deliver results on its own, so the picker's code and data are
        // passed back to the members screen here.
        shadowOf(list).receiveResult(started.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
    }

    /** Checks one's own row and taps the delete button. */
    private fun removeSelf(list: CtlChatMemberList) {
        // The row is found by the own name's index in `members`, then its check box is tapped to
        // mark it.
        rows(list.findViewById(android.R.id.list), R.id.img_check)[members(list).indexOf("山田 太郎")].findViewById<View>(R.id.img_check).performClick()
        // With a row checked, this same button deletes instead of adding.
        list.findViewById<View>(R.id.btn_add_chat_member).performClick()
    }

    /** Waits for that toast and then for what the screen does after it. */
    private fun awaitLastToast(text: String) {
        await(text) { ShadowToast.getTextOfLatestToast() == text }
        // After the toast, the sleep and the main-looper idle let the screen finish whatever
        // follows it; the final assertion makes sure no later toast replaced it.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    /** Stops the conversation's 10-second refresh, so that only the relay can refresh it. */
    private fun stopTimer(chat: CtlChatBase) = CtlChatBase::class.java.getDeclaredMethod("stopRefreshTimer").apply { isAccessible = true }.invoke(chat)

    /** Another member's phone: logged in to the backend, in the group's room of the relay. */
    private class Phone(loginId: String, password: String, val groupId: String) {
        // The login reply's second line is split on commas; field 0 is this member's rgId, and
        // fields 1, 3 and 4 are passed into every later `http2datas` call. The `!!` fails if login
        // returns null.
        val login = HttpConnect().http2login(loginId, password, "", "")!!.split("\n")[1].split(",")
        val rgId = login[0]
        // Synchronized because the socket callback adds on its own thread while the test thread
        // reads.
        val heard: MutableList<String> = Collections.synchronizedList(ArrayList())
        val socket: Socket = IO.socket(BuildConfig.CHAT_URL)

        init {
            // Records the sender rgId of every `serveremit` this phone receives.
            socket.on("serveremit") { heard.add((it[0] as JSONObject).getString("rgId")) }
            // On connecting it announces itself to the group, which puts it into the group's room.
            socket.on(Socket.EVENT_CONNECT) { emit("clientconnect") }
            socket.connect()
        }

        // Every event carries the group id and this phone's rgId.
        fun emit(event: String) = socket.emit(event, JSONObject().put("groupId", groupId).put("rgId", rgId))

        /** Sends one statement (a CSV line: the statement and its arguments) as the app does, then tells the relay. */
        fun send(vararg line: String) {
            // The statement is sent as one CSV line ending in a newline, with the login fields
            // above.
            val reply = HttpConnect().http2datas(login[1], login[3], login[4], CsvManager().createCsvCustom(*line) + "\n")
            assertEquals(HttpConnect.SrvSqlReturn.OK, HttpConnect().checkSqlResult(reply))
            // The relay is told only after the backend confirmed the write, so the refresh it
            // triggers finds the new row.
            emit("clientemit")
        }
    }

    @Test
    fun theChatTabListsTheGroupsWithTheirLastMessageAndUnreadState() {
        // Moving one member's messages to 08:05 today makes its group's last-message date show as
        // a time, while the other group's older date shows as a date.
        backend.update("UPDATE chatWrite SET registDate = FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy/MM/dd') || ' 08:05:00' WHERE rgId = '1003'", emptyList())
        val groups = chatTab(openMain("yamada", "yamada-pass"))
        await("the groups") { names(groups) == listOf("営業チーム", "田中 一郎") }
        val rows = rows(groups.listView, R.id.txt_chat_group_name)
        assertEquals(listOf("2", "2"), texts(groups.listView, R.id.txt_chat_member_count))
        assertEquals(listOf("明日の会議は10時からです。資料をお願いします。", "お疲れさまです"), texts(groups.listView, R.id.txt_last_write))
        assertEquals(listOf("12/1/26", "8:05 AM"), texts(groups.listView, R.id.txt_last_write_date))
        // The background drawable marks unread state: the first group's row has the notice
        // background, the second the plain one.
        assertEquals(listOf(R.drawable.list_item_notice, R.drawable.list_item), rows.map { shadowOf(it.background).createdFromResId })
    }

    @Test
    fun aMessageReachesTheOtherMembersOpenConversationThroughTheRelayAndIsSeen() {
        val main = openMain("yamada", "yamada-pass")
        val chat = openGroup(main, chatTab(main), "営業チーム")
        // With the 10-second timer stopped, every later update in this test must come through the
        // relay.
        stopTimer(chat)
        await("the messages") { messages(chat) == listOf("見積書を共有しました", "明日の会議は10時からです。\n資料をお願いします。") }
        assertEquals("12/1/26 10:00 AM", texts(chat.findViewById(android.R.id.list), R.id.txt_write_date).first())
        // Opening the conversation appends the viewer to the other member's seen list.
        assertEquals("1002,1001", backend.scalar("SELECT rgIdsSeen FROM chatWrite WHERE rgId = '1002'"))
        val groupId = groupId("営業チーム")
        assertEquals(groupId, context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("lastChatGroupId", ""))
        // Waiting for one client first means that a count of 2 can only come from the phone.
        await("yamada in the room") { inRoom(groupId) == 1 }
        val suzuki = Phone("suzuki", "suzuki-pass", groupId)
        await("suzuki in the room") { inRoom(groupId) == 2 }

        // The phone inserts with the same statement the app uses.
        suzuki.send(MdlChatWrite.srvInsertChatWrite, groupId, "1002", "営業チーム", "了解です", "", "", "")
        await("suzuki's message") { messages(chat).lastOrNull() == "了解です" }
        assertEquals("鈴木 花子", texts(chat.findViewById(android.R.id.list), R.id.txt_emp_name).last())

        chat.findViewById<EditText>(R.id.edit_write).setText("ありがとう\nございます")
        chat.findViewById<View>(R.id.txt_send).performClick()
        await("yamada's message") { messages(chat).lastOrNull() == "ありがとう\nございます" }
        assertEquals("", chat.findViewById<EditText>(R.id.edit_write).text.toString())
        // The newline is stored as `<br>`, and the sender alone starts the seen list.
        assertEquals(listOf(listOf("1001", "ありがとう<br>ございます", "1001")),
                backend.query("SELECT rgId, write, rgIdsSeen FROM chatWrite WHERE chatWriteId = (SELECT MAX(chatWriteId) FROM chatWrite)", emptyList()))
        // One push row goes to the other member; in its message the newline becomes a space.
        assertEquals(listOf(listOf("1002", "山田 太郎 : ありがとう ございます", "chat", "1001,$groupId")),
                backend.query("SELECT rgIdTo, message, tag, keys FROM push", emptyList()))
        await("the relay's serveremit on suzuki's phone") { suzuki.heard.contains("1001") }
        // With no one else having seen it, the seen count is hidden.
        assertEquals(View.GONE, rows(chat.findViewById(android.R.id.list), R.id.txt_seen_count).last().findViewById<View>(R.id.txt_seen_count).visibility)

        // Marking messages as seen from the phone must refresh the count through the relay alone.
        suzuki.send(MdlChatWrite.srvUpdateRgIdsSeen, "1002", groupId)
        await("the seen count") { texts(chat.findViewById(android.R.id.list), R.id.txt_seen_count).last() == "既読 1" }
        suzuki.socket.disconnect()

        // A message of only spaces and newlines is not stored: the count stays 4, the two loaded
        // messages plus the two sent in this test.
        chat.findViewById<EditText>(R.id.edit_write).setText(" \n ")
        chat.findViewById<View>(R.id.txt_send).performClick()
        // No visible change to await, so a fixed wait and an idle of the main looper stand in for
        // one.
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("4", backend.scalar("SELECT COUNT(*) FROM chatWrite WHERE chatGroupId = ?1", listOf(groupId)))
    }

    @Test
    fun aPickedImageIsUploadedAndShownInTheConversation() {
        // A 60x40 PNG goes into the cache folder, where `ChatImages` serves it from.
        ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", File(context.cacheDir, "photo.png"))
        // Registers the provider under the authority used in the picked URI below.
        Robolectric.setupContentProvider(ChatImages::class.java, "test.chat")
        shadowOf(context as Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = openMain("yamada", "yamada-pass")
        val chat = openGroup(main, chatTab(main), "営業チーム")
        chat.findViewById<View>(R.id.imb_select_image).performClick()
        // The second item of the source dialog starts a pick for a result, which is answered with
        // the provider's URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().setData(Uri.parse("content://test.chat/photo.png")))
        await("the image message") { rows(chat.findViewById(android.R.id.list), R.id.img_write_image).lastOrNull()?.findViewById<View>(R.id.img_write_image)?.visibility == View.VISIBLE }
        // The image message has empty text; `single()` fails unless exactly one such row exists.
        val (name, size) = backend.query("SELECT imageName, imageSize FROM chatWrite WHERE write = ''", emptyList()).single()
        val stored = File(backend.files, "images18/Chat/00000001/$name")
        // The recorded size must equal the bytes actually stored.
        assertEquals(stored.length().toString(), size)
        val image = rows(chat.findViewById(android.R.id.list), R.id.img_write_image).last().findViewById<ImageView>(R.id.img_write_image)
        // The image view's tag holds the URL it loads; fetching it must return the stored file.
        assertTrue(URL(image.tag as String).readBytes().contentEquals(stored.readBytes()))
    }

    /** The gallery's answer: one picked image from the cache folder. */
    class ChatImages : ContentProvider() {
        override fun onCreate() = true
        /**
         * One row whose display name is the URI's last segment, so the app reads "photo.png".
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
                MatrixCursor(arrayOf(MediaStore.Images.Media.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Opens the cache file of that name read-only; the URI carries no folder.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
                ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "image/png"
        /**
         * Writes are not supported; the app only reads from this provider.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun scrollingToTheTopLoadsOlderMessages() {
        val groupId = groupId("営業チーム")
        // Minutes 01 to 33 make each inserted message newer than the last and newer than the two
        // loaded ones.
        for (i in 1..33) {
            backend.update("INSERT INTO chatWrite (chatGroupId, rgId, groupName, write, rgIdsSeen, imageName, imageSize, imageType, registDate, updateDate, deleted)" +
                    " VALUES (?1, '1002', '営業チーム', ?2, '1002', '', '', '', ?3, ?3, '0')", listOf(groupId, "連絡$i", "2026/12/02 09:%02d:00".format(i)))
        }
        val main = openMain("yamada", "yamada-pass")
        val chat = openGroup(main, chatTab(main), "営業チーム")
        // The first page holds 30 of the 35 messages: the newest inserted ones, 4 through 33.
        await("the newest 30") { messages(chat).size == 30 }
        assertEquals(listOf("連絡4", "連絡33"), listOf(messages(chat).first(), messages(chat).last()))
        // Scrolling to the top triggers the load of the remaining 5: the two loaded messages and
        // inserted messages 1 to 3.
        chat.findViewById<ListView>(android.R.id.list).setSelection(0)
        await("the older messages") { messages(chat).size == 35 }
        assertEquals(listOf("見積書を共有しました", "明日の会議は10時からです。\n資料をお願いします。", "連絡1"), messages(chat).take(3))
    }

    @Test
    fun renamingAndAddingAMemberShowsThemTheGroupAndRemovingOneselfClosesTheConversation() {
        val main = openMain("yamada", "yamada-pass")
        val groups = chatTab(main)
        val chat = openGroup(main, groups, "営業チーム")
        val list = openMembers(chat, "山田 太郎", "鈴木 花子")
        val groupId = groupId("営業チーム")

        // Tapping the group name opens a dialog whose view is the edit field.
        list.findViewById<View>(R.id.txt_chat_group_name).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("営業二課")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Concatenating the modified flag and the name checks both in one query: "1" followed by
        // the new name.
        await("the new name") { backend.scalar("SELECT groupNameModified || groupName FROM chatGroup WHERE chatGroupId = ?1", listOf(groupId)) == "1営業二課" }
        await("the new name shown") { list.findViewById<TextView>(R.id.txt_chat_group_name).text == "営業二課" }

        addMember(list, "田中", "田中 一郎")
        await("the new member") { members(list) == listOf("山田 太郎", "鈴木 花子", "田中 一郎") }
        assertEquals(list.getString(R.string.s5259), ShadowToast.getTextOfLatestToast())
        assertEquals("3", list.findViewById<TextView>(R.id.txt_chat_member_count).text)

        // Removing oneself finishes the members screen with a result.
        removeSelf(list)
        await("the members screen closed") { list.isFinishing }
        assertEquals(list.getString(R.string.s5037), ShadowToast.getTextOfLatestToast())
        // The results are passed up by hand; the conversation finishes on the members screen's
        // result, and the main screen refreshes its list on the conversation's.
        shadowOf(chat).receiveResult(list.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        assertTrue(chat.isFinishing)
        shadowOf(main).receiveResult(chat.intent, shadowOf(chat).resultCode, shadowOf(chat).resultIntent)
        await("the group gone from the list") { names(groups) == listOf("田中 一郎") }

        // The first user's screens are paused and dropped so their sockets close before the other
        // user logs in.
        screens.forEach { it.pause() }
        screens.clear()
        val tanaka = chatTab(openMain("tanaka", "tanaka-pass"))
        // The added member sees the renamed group and their one-to-one chat.
        await("tanaka's groups") { names(tanaka) == listOf("営業二課", "山田 太郎") }
    }

    @Test
    fun addingSomeoneToAOneToOneChatOpensANewGroupAndKeepsThePair() {
        val main = openMain("yamada", "yamada-pass")
        val chat = openGroup(main, chatTab(main), "田中 一郎")
        val list = openMembers(chat, "山田 太郎", "田中 一郎")
        addMember(list, "鈴木", "鈴木 花子")
        // Adding to a one-to-one chat closes the members screen instead of growing the pair.
        await("the members screen closed") { list.isFinishing }
        shadowOf(chat).receiveResult(list.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        assertTrue(chat.isFinishing)
        // The new conversation is started without a result, so it is read from
        // `nextStartedActivity`.
        val newChat = open(CtlChatWrite::class.java, shadowOf(chat).nextStartedActivity)
        // The new group's name joins the names of the members other than the viewer.
        await("the new group") { newChat.findViewById<TextView>(R.id.txt_chat_group_name).text == "鈴木 花子、田中 一郎" }
        assertEquals("3", newChat.findViewById<TextView>(R.id.txt_chat_member_count).text)
        // Groups whose names were never changed, ordered by id: the original pair keeps its 2
        // members and the new group has 3.
        assertEquals(listOf(listOf("1", "2"), listOf("0", "3")), backend.query("SELECT g.groupType, COUNT(*) FROM chatGroup g" +
                " JOIN chatMember m ON m.chatGroupId = g.chatGroupId AND m.deleted = '0' WHERE g.groupNameModified = '0' GROUP BY g.chatGroupId, g.groupType ORDER BY g.chatGroupId", emptyList()))
    }

    @Test
    fun aServerFailureReportsNoSuccessAndKeepsTheMembersScreen() {
        // Any member row of this group that is marked deleted or carries rgId 1003 breaks the
        // constraint, so both removing oneself and adding that member fail on the backend.
        backend.update("ALTER TABLE chatMember ADD CONSTRAINT noChange CHECK (chatGroupId <> ${groupId("営業チーム")} OR (deleted = '0' AND rgId <> '1003'))", emptyList())
        val main = openMain("yamada", "yamada-pass")
        val chat = openGroup(main, chatTab(main), "営業チーム")
        val list = openMembers(chat, "山田 太郎", "鈴木 花子")
        removeSelf(list)
        awaitLastToast(list.getString(R.string.s5120))
        // On failure the members screen stays open.
        assertFalse(list.isFinishing)

        addMember(list, "田中", "田中 一郎")
        awaitLastToast(list.getString(R.string.s5261))
        // The failed addition leaves the list unchanged.
        assertEquals(listOf("山田 太郎", "鈴木 花子"), members(list))
    }

    @Test
    fun theMembersScreenRejoinsTheRelayAfterAPause() {
        val main = openMain("yamada", "yamada-pass")
        val chat = openGroup(main, chatTab(main), "営業チーム")
        val groupId = groupId("営業チーム")
        await("the conversation in the room") { inRoom(groupId) == 1 }
        val list = openMembers(chat, "山田 太郎", "鈴木 花子")
        await("the members screen in the room") { inRoom(groupId) == 2 }
        // The members screen was opened last, so its controller is the last one recorded.
        val controller = screens.last()
        controller.pause()
        // Pausing the members screen drops only its own connection; the conversation stays in the
        // room.
        await("the members screen gone") { inRoom(groupId) == 1 }
        controller.resume()
        await("the members screen back") { inRoom(groupId) == 2 }
        assertFalse(list.isFinishing)
    }
}
