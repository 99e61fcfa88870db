/*
 * Checks that pushes the backend records reach the recipient's phone as notifications, or as a
 * screen over the lock screen, and that these open the right content; the pushes come from a sent
 * mail, a chat message or a reported missed call. Each test first registers a token through
 * FCMService.onNewToken and then has another session produce the push row. deliver() then reads
 * the push table for that token and feeds every row to a newly created FCMService before draining
 * the main looper. Assertions read the NotificationManager shadow and open each notification's
 * content intent. The chat relay is started before each test and stopped after it, once every
 * screen opened through open() has been paused.
 */
package jp.bravavo.rgroup.android.googleplay

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import chatrelay.ChatRelay
import com.doodle.android.chips.ChipsView
import com.google.firebase.messaging.RemoteMessage
import jp.bravavo.rgroup.android.googleplay.CtlMain.RgFunction
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.NoticeManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Push notifications: the pushes the stand-in keeps, handed to FCMService as Firebase would. */
@RunWith(RobolectricTestRunner::class)
class PushTest : AppTest() {

    /**
     * Lives for one test only: it is created in startRelay on the port taken from
     * BuildConfig.CHAT_URL and stopped in stopRelay.
     */
    lateinit var relay: ChatRelay
    /**
     * Holds the controllers of screens opened through open(), so that stopRelay can pause them.
     * Screens built directly with Robolectric.buildActivity are not in this list.
     */
    private val screens = ArrayList<ActivityController<*>>()

    @Before
    fun startRelay() {
        // java.net.URL.port is -1 when the URL has no explicit port, so CHAT_URL has to name its
        // port.
        relay = ChatRelay(java.net.URL(BuildConfig.CHAT_URL).port)
    }

    @After
    fun stopRelay() {
        screens.forEach { it.pause() }
        relay.stop()
    }

    /**
     * setup() takes the activity through create, start and resume with the given intent. The
     * controller is kept so that the screen is paused after the test.
     */
    private fun <T : android.app.Activity> open(type: Class<T>, intent: Intent): T =
            Robolectric.buildActivity(type, intent).setup().also { screens.add(it) }.get()

    /**
     * The shadow is fetched again on every use. Its getNotification returns null for an id with
     * nothing posted, and the assertNull checks rely on that.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /**
     * Each call builds and creates a new FCMService, so deliver hands every push to a separate
     * instance.
     */
    private fun service() = Robolectric.buildService(FCMService::class.java).create().get()

    /** suzuki's phone, logged in, is given a token by Firebase */
    private fun suzukisPhoneGetsAToken() {
        // The login is stored before the token arrives. The token counts as registered only once
        // the empMaster row for rgId 1002 holds it, because the backend write is still pending
        // when onNewToken returns.
        storeLogin("suzuki", "suzuki-pass")
        service().onNewToken("token-suzuki")
        await("the token") { backend.scalar("SELECT pushToken FROM empMaster WHERE rgId = '1002'") == "token-suzuki" }
    }

    /** Hands the pushes kept for the token to FCMService, as Firebase delivers them to the phone holding it. */
    private fun deliver(token: String) {
        // Rows come in pushID order, so several pushes arrive in the order they were recorded.
        // Rows are read and never removed, so every call delivers all pushes for the token again;
        // the tests use this to redeliver the same push under new conditions.
        for (p in backend.query("SELECT message, time, tag, keys, number FROM push WHERE token = ?1 ORDER BY pushID", listOf(token))) {
            // RemoteMessage data holds only non-null strings, so a null column becomes an empty
            // string.
            service().onMessageReceived(RemoteMessage.Builder(token).setData(mapOf("message" to p[0], "time" to p[1],
                    "tag" to p[2], "keys" to p[3], "number" to p[4]).mapValues { it.value ?: "" }).build())
        }
        // Runs whatever onMessageReceived posted to the main thread, before the caller checks
        // notifications or started activities.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** The activity in front (ActivityManager's top task) */
    private fun inFront(type: Class<*>) =
            shadowOf(context.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo().apply {
                // Robolectric then reports a single running task whose top activity is type, and
                // that is what the app sees when it asks which activity is in front.
                topActivity = ComponentName(context, type)
            }))

    /**
     * If a notification has no EXTRA_TEXT, this returns the string "null" rather than throwing.
     */
    private fun text(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Returns the intent that the notification's content PendingIntent would start, so a test can
     * open that screen itself.
     */
    private fun target(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

    /** yamada writes a mail to suzuki on the mail tab and sends it; its mailID. */
    private fun mailFromYamadaToSuzuki(title: String): String {
        val main = openMain("yamada", "yamada-pass")
        openTab(main, RgFunction.MAIL_LIST.text).view!!.findViewById<View>(R.id.btn_mail_create).performClick()
        // Built from the intent that main asked to start for a result. This controller is not
        // added to screens, so it is not paused after the test.
        val create = Robolectric.buildActivity(CtlMailCreate::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        // Typing into the chips field is what lists matching employees in rv_contacts.
        create.findViewById<ChipsView>(R.id.cv_contacts).editText.setText("鈴木")
        val contacts = create.findViewById<RecyclerView>(R.id.rv_contacts)
        // A RecyclerView creates its rows only when laid out. Measuring it at exactly 1000 wide
        // and at most 2000 high, then laying it out at the measured height, gives childCount the
        // rows to search.
        contacts.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        contacts.layout(0, 0, 1000, contacts.measuredHeight)
        (0 until contacts.childCount).map { contacts.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.txt_select_emp_name).text.toString() == "鈴木 花子" }.performClick()
        create.findViewById<EditText>(R.id.edit_mail_title).setText(title)
        create.findViewById<EditText>(R.id.edit_contents).setText("本文です。")
        // Sends the mail. The push row is written asynchronously, so the next step waits for
        // exactly one row; this assumes the push table starts each test empty.
        create.findViewById<View>(R.id.txt_create).performClick()
        await("the mail's push") { backend.scalar("SELECT COUNT(*) FROM push") == "1" }
        // The !! fails the test if no mail has this title, so titles must be unique within a test.
        return backend.scalar("SELECT mailID FROM mail WHERE title = ?1", listOf(title))!!
    }

    private fun messages(chat: CtlChatWrite): List<String> {
        val list = chat.findViewById<ListView>(android.R.id.list)
        // The adapter is set only once the conversation is loaded. Until then the list counts as
        // empty, so an await keeps polling.
        val adapter = list.adapter ?: return emptyList()
        // Each row is inflated fresh from the adapter, and rows without txt_write are skipped.
        return (0 until adapter.count).mapNotNull { adapter.getView(it, null, list).findViewById<TextView>(R.id.txt_write)?.text?.toString() }
    }

    /** yamada opens 営業チーム (with suzuki) on the chat tab and sends a message; the group's id. */
    private fun chatFromYamadaToSuzuki(write: String): String {
        val main = openMain("yamada", "yamada-pass")
        val groups = openTab(main, RgFunction.CHAT_GROUP.text) as CtlChatGroupList
        // The adapter is read again on each call because it is null or replaced until the groups
        // arrive. A null adapter counts as no groups.
        fun names() = (0 until (groups.listView.adapter?.count ?: 0)).map {
            groups.listView.adapter.getView(it, null, groups.listView).findViewById<TextView>(R.id.txt_chat_group_name).text.toString()
        }
        await("the groups") { names().contains("営業チーム") }
        val index = names().indexOf("営業チーム")
        // The clicked row's position also serves as its id.
        groups.listView.performItemClick(groups.listView.adapter.getView(index, null, groups.listView), index, index.toLong())
        // Unlike CtlMailCreate, this screen is opened through open(), so it is paused after the
        // test.
        val chat = open(CtlChatWrite::class.java, shadowOf(main).nextStartedActivityForResult.intent)
        chat.findViewById<EditText>(R.id.edit_write).setText(write)
        chat.findViewById<View>(R.id.txt_send).performClick()
        await("the chat's push") { backend.scalar("SELECT COUNT(*) FROM push") == "1" }
        return backend.scalar("SELECT chatGroupId FROM chatGroup WHERE groupName = '営業チーム'")!!
    }

    @Test
    fun aSentMailLeavesAPushToTheRecipientsTokenWhoseNotificationOpensTheMail() {
        suzukisPhoneGetsAToken()
        val mailId = mailFromYamadaToSuzuki("週報")
        // the number: suzuki's unread mail, the seeded one and this
        assertEquals(listOf(listOf("1002", "token-suzuki", "山田 太郎 : 週報", "mail", "1001,$mailId", "2")),
                backend.query("SELECT rgIdTo, token, message, tag, keys, number FROM push", emptyList()))

        // suzuki's phone logs in (its login log carries the token) and receives the push
        openMain("suzuki", "suzuki-pass")
        // The phone's login must reach the backend with the token before the push is handed over.
        await("the login log") { backend.scalar("SELECT pushId FROM loginLog WHERE rgId = '1002'") == "token-suzuki" }
        deliver("token-suzuki")
        val notification = notifications.getNotification(NoticeManager.NoticeIdMail)
        assertEquals("山田 太郎 : 週報", text(notification))
        assertEquals(NoticeManager.NoticeMailChannel, notification.channelId)
        // Opening the notification's target shows the mail. Once its title has loaded, the mail
        // notification has been cancelled.
        val details = open(CtlMailDetails::class.java, target(notification))
        await("the mail") { details.findViewById<TextView>(R.id.txt_mail_title).text.toString() == "週報" }
        assertNull(notifications.getNotification(NoticeManager.NoticeIdMail))
    }

    @Test
    fun aChatPushOpensItsGroupAndPostsNoneForTheGroupOpenOnALitScreen() {
        suzukisPhoneGetsAToken()
        // The push keys are the sender 1001 and the group id. Its number is 1.
        val groupId = chatFromYamadaToSuzuki("了解しました")
        assertEquals(listOf(listOf("1002", "山田 太郎 : 了解しました", "chat", "1001,$groupId", "1")),
                backend.query("SELECT rgIdTo, message, tag, keys, number FROM push", emptyList()))

        // suzuki's phone, the app not running
        storeLogin("suzuki", "suzuki-pass")
        // storeLogin saves a login without showing a main screen, and the push then posts a chat
        // notification.
        deliver("token-suzuki")
        val notification = notifications.getNotification(NoticeManager.NoticeIdChat)
        assertEquals("山田 太郎 : 了解しました", text(notification))
        val chat = open(CtlChatWrite::class.java, target(notification))
        await("the conversation") { messages(chat).lastOrNull() == "了解しました" }
        // Opening the conversation cancels the chat notification, so the following deliveries
        // start with none posted.
        assertNull(notifications.getNotification(NoticeManager.NoticeIdChat))

        // the same group in front on a lit screen: none; with the screen off: one
        inFront(CtlChatWrite::class.java)
        // Delivers the same push row again, now with CtlChatWrite reported as the top task while
        // the screen is still interactive.
        deliver("token-suzuki")
        assertNull(notifications.getNotification(NoticeManager.NoticeIdChat))
        // Only the screen state changes here. Delivering the same row once more now posts the
        // notification.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        deliver("token-suzuki")
        assertEquals("山田 太郎 : 了解しました", text(notifications.getNotification(NoticeManager.NoticeIdChat)))
    }

    @Test
    fun withTheScreenOffAPushShowsTheSenderOverTheLockScreenAndShowOpensTheMail() {
        suzukisPhoneGetsAToken()
        val mailId = mailFromYamadaToSuzuki("週報")
        storeLogin("suzuki", "suzuki-pass")
        // With the screen off and the keyguard locked, the push is expected to start
        // CtlPushMessage over the lock screen.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        deliver("token-suzuki")
        // Read from the Application's shadow, which records the activity start made by the
        // service.
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals(CtlPushMessage::class.java.name, started.component!!.className)
        val push = open(CtlPushMessage::class.java, started)
        assertEquals("山田 太郎", push.findViewById<TextView>(R.id.txv_empname_push).text.toString())
        assertEquals("週報", push.findViewById<TextView>(R.id.txv_push_message).text.toString())
        // The unread count shown is 2, the same count the push row carries as its number.
        assertEquals("2", push.findViewById<TextView>(R.id.txv_push_unread).text.toString())

        push.findViewById<View>(R.id.btn_push_show).performClick()
        val show = shadowOf(push).nextStartedActivity
        assertEquals(CtlMailDetails::class.java.name, show.component!!.className)
        assertEquals(RgFunction.PUSH.text, show.getStringExtra("ExtraKeyType"))
        // The mail id is passed through the loginInfo preferences, not the intent. The empty
        // default makes a missing value fail the comparison.
        assertEquals(mailId, context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("mailIdPush", ""))
        assertTrue(push.isFinishing)
        assertNull(notifications.getNotification(NoticeManager.NoticeIdMail))
    }

    @Test
    fun aMissedCallPushOpensTheCallersProfileOnlyWithCallPermission() {
        suzukisPhoneGetsAToken()
        // yamada's phone gives up on a call to suzuki and pushes as PushManager.pushMissedNotification does
        HttpConnect().http2Push("1002", "山田 太郎 : 不着通知", "sipmissed", "1001")
        deliver("token-suzuki")
        // With USE_SIP and RECORD_AUDIO not yet granted, the missed-call push posts nothing.
        assertNull(notifications.getNotification(NoticeManager.NoticeIdMissed))

        shadowOf(context as Application).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO)
        // Redelivers the same row, now with both permissions granted.
        deliver("token-suzuki")
        val notification = notifications.getNotification(NoticeManager.NoticeIdMissed)
        assertEquals(NoticeManager.NoticeMissedChannel, notification.channelId)
        // The missed-call notification opens the caller's profile.
        val profile = open(CtlStakeholderDetails::class.java, target(notification))
        await("the caller's profile") { profile.findViewById<TextView>(R.id.txt_emp_name).text.toString() == "山田 太郎" }
    }
}
