/*
 * Exercises the app's SIP calling through SipManager: calls from a profile or from the staff
 * drawer, answering, rejecting, cancelling, calling a phone that is not yet registered, the first
 * start's permission answer, and the portal timeline of calls. A call goes from tapFreeCall to
 * ringSuzuki, which waits for the caller's RingingBack status, hands the process to the callee and
 * drains the main looper so that both call screens start. thenCallbacksOn then presses a button
 * while the SIP thread is held, so the callbacks it causes run only after the process belongs to
 * the chosen phone. Outcomes are checked on the screens, the notifications, the backend's sipLog
 * rows and its push rows. hangUp resets SipPhoneCallManager's static manager, call and status, and
 * the profiles opened in SipManager, before and after every test.
 */
package jp.bravavo.rgroup.android.googleplay

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.sip.SipAudioCall
import android.net.sip.SipManager
import android.net.sip.SipProfile
import android.net.sip.SipRegistrationListener
import android.os.Looper
import android.view.View
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.ListFragment
import jp.bravavo.rgroup.android.googleplay.CtlMain.RgFunction
import jp.bravavo.rgroup.android.googleplay.share.NoticeManager
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SipPhoneCallManager
import jp.bravavo.rgroup.android.googleplay.share.SipPhoneCallManager.SipStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Free SIP calls between yamada and suzuki. Both phones run in this one process: yamada's
 * through the app from his profile of suzuki, suzuki's as a second profile opened in the SIP
 * stand-in with the receiver the app registers. A phone's login preferences and
 * SipPhoneCallManager's call are one per device, so the test hands them to the phone that acts.
 */
@RunWith(RobolectricTestRunner::class)
class SipCallTest : AppTest() {

    /**
     * rgId is the login and backend id and sipId the SIP user name. uri is the key that SipManager
     * calls use for the profile, always on sip.sample.test: the domain openSuzukisPhone opens and
     * the permission test expects to find stored.
     */
    private class Phone(val rgId: String, val sipId: String, val name: String) {
        val uri get() = "sip:$sipId@sip.sample.test"
    }

    private val yamada = Phone("1001", "5001", "山田 太郎")
    private val suzuki = Phone("1002", "5002", "鈴木 花子")
    /**
     * Creates a new SipManager on every use. The tests open profiles through one instance and look
     * them up through the next.
     */
    private val sip get() = SipManager.newInstance(context)

    @Before
    fun lockScreen() {
        // the call screens show over the lock screen (Robolectric's unlocked keyguard would call
        // back the dismissal the screens ask for without a callback)
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    @Before
    @After
    fun hangUp() {
        // the stand-in's profiles and SipPhoneCallManager outlive a test, this class's and any
        // other's that opened a phone (PushTest, for one, leaves suzuki's registered)
        SipPhoneCallManager.call?.close()
        // Closes both phones' profiles whether or not this test opened them.
        for (p in listOf(yamada, suzuki)) sip.close(p.uri)
        // These are cleared after the call is closed, so the next test starts with no manager, no
        // call and an Idle status, the state that ringSuzuki waits to leave.
        SipPhoneCallManager.manager = null
        SipPhoneCallManager.call = null
        SipPhoneCallManager.callStatus = SipStatus.Idle
    }

    /**
     * Granted on the Application shadow, so permission checks made anywhere in the process see
     * both permissions.
     */
    private fun grantCallPermissions() =
            shadowOf(context as Application).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO)

    /** yamada's profile of [name], opened from the staff tab; opening it registers his phone. */
    private fun profileOf(name: String): CtlStakeholderDetails {
        val main = openMain("yamada", "yamada-pass")
        // The staff tab's fragment is a ListFragment whose list arrives from the server, hence the
        // wait for the name.
        val list = (openTab(main, RgFunction.STAKEHOLDER_LIST.text) as ListFragment).listView
        fun names() = (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.txt_stakeholder_emp_name).text.toString()
        }
        await("$name in the staff list") { names().contains(name) }
        val i = names().indexOf(name)
        // The click passes the adapter's own item id for the row.
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        // Built from the intent the main screen started and never tracked, so nothing pauses it
        // after the test.
        val profile = Robolectric.buildActivity(CtlStakeholderDetails::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // the free-call button is enabled before the profile has come; the SIP id a call dials comes with the name
        await("$name's profile") { profile.findViewById<TextView>(R.id.txt_emp_name).text.toString() == name }
        return profile
    }

    /** suzuki's phone: her profile opened with the incoming-call receiver, as the app opens its own. */
    private fun openSuzukisPhone() {
        // Calls to the opened profile are delivered by broadcasting this explicit intent to
        // SipIncomingCallReceiver.
        val incoming = Intent(context, SipIncomingCallReceiver::class.java).setAction("android.SipDemo.INCOMING_CALL")
        sip.open(SipProfile.Builder(suzuki.sipId, "sip.sample.test").setPassword("sip5002-pass").build(),
                PendingIntent.getBroadcast(context, 0, incoming, 0), null)
    }

    /** Gives the process to [phone]: its login and the call its SipPhoneCallManager holds. */
    private fun handTo(phone: Phone, call: SipAudioCall?) {
        // commit() writes synchronously, so code that runs right after, SIP callbacks included,
        // reads this phone's login and not the previous one.
        context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit()
                .putString("rgId", phone.rgId).putString("sipId", phone.sipId).putString("empName", phone.name).commit()
        // Null means the phone holds no call, as suzuki's does before her receiver takes the ring.
        SipPhoneCallManager.call = call
    }

    /** Waits until yamada's phone can call suzuki from his profile of her and taps its free-call button. */
    private fun tapFreeCall(profile: CtlStakeholderDetails) {
        await("yamada's phone and the free-call button") {
            // Registration and the button's state can each lag behind the profile screen, so both
            // are polled together before the click.
            sip.isRegistered(yamada.uri) && profile.findViewById<View>(R.id.btn_free_call).isEnabled
        }
        profile.findViewById<View>(R.id.btn_free_call).performClick()
    }

    /**
     * yamada's call rings suzuki's idle phone, whose receiver takes it; returns yamada's call, his
     * dialing screen and her incoming screen.
     */
    private fun ringSuzuki(): Triple<SipAudioCall, CtlSipPhoneCallDialing, CtlSipPhoneCallDialing> {
        // yamada's phone hears the ringing on the SIP thread; the ring reaches her receiver through the main looper
        val end = System.currentTimeMillis() + 15_000
        // Polls on the test thread every 20 ms for up to 15 seconds, which is long enough for the
        // 5-second retry of a call to an unregistered phone. The assertion then names the phone if
        // the status never came.
        while (SipPhoneCallManager.callStatus != SipStatus.RingingBack && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("yamada's phone", SipStatus.RingingBack, SipPhoneCallManager.callStatus)
        // Taken before handTo replaces SipPhoneCallManager.call with suzuki's null.
        val call = SipPhoneCallManager.call!!
        handTo(suzuki, null)
        // The status is shared with yamada's phone in this process, so it is reset for the ring to
        // find suzuki's phone idle.
        SipPhoneCallManager.callStatus = SipStatus.Idle
        // Draining the main looper delivers the ring broadcast to the receiver, which starts the
        // incoming screen.
        shadowOf(Looper.getMainLooper()).idle()
        // the most recent first: her incoming screen, then his dialing screen
        val incoming = screen(shadowOf(context as Application).nextStartedActivity)
        val dialing = screen(shadowOf(context as Application).nextStartedActivity)
        return Triple(call, dialing, incoming)
    }

    /**
     * Both call screens are CtlSipPhoneCallDialing, built from the started intents and never
     * tracked for pausing.
     */
    private fun screen(intent: Intent) = Robolectric.buildActivity(CtlSipPhoneCallDialing::class.java, intent).setup().get()

    /**
     * Runs [action] while the SIP thread waits, then lets the callbacks it caused run on [phone] holding [call]
     * and waits until they have run (a phone's next step must not meet its last call's callbacks still running).
     */
    private fun thenCallbacksOn(phone: Phone, call: SipAudioCall?, action: () -> Unit) {
        val hold = CountDownLatch(1)
        // Setting a listener makes the SIP thread report registration for yamada's profile. This
        // callback blocks that thread on hold for up to 20 seconds, so the callbacks the action
        // causes queue behind it.
        sip.setRegistrationListener(yamada.uri, object : SipRegistrationListener {
            override fun onRegistering(localProfileUri: String) {}
            override fun onRegistrationDone(localProfileUri: String, expiryTime: Long) { hold.await(20, TimeUnit.SECONDS) }
            override fun onRegistrationFailed(localProfileUri: String, errorCode: Int, errorMessage: String) {}
        })
        // The handover happens while the SIP thread is still held, so the queued callbacks see
        // this phone's login and call.
        try {
            action()
            handTo(phone, call)
        } finally {
            // Released in finally, so a failing action does not leave the SIP thread blocked for
            // the full 20 seconds.
            hold.countDown()
        }
        // the SIP thread runs its callbacks in order: this one comes after those the action caused
        val done = CountDownLatch(1)
        // This listener replaces the holding one. Its report is queued after the action's
        // callbacks, so its countdown, on success or on failure, means they have all run.
        sip.setRegistrationListener(yamada.uri, object : SipRegistrationListener {
            override fun onRegistering(localProfileUri: String) {}
            override fun onRegistrationDone(localProfileUri: String, expiryTime: Long) { done.countDown() }
            override fun onRegistrationFailed(localProfileUri: String, errorCode: Int, errorMessage: String) { done.countDown() }
        })
        await("the callbacks on the SIP thread") { done.count == 0L }
    }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /**
     * Returns [talkStatus, talkTime] rows in insertion order. talkTime stays null until a talk
     * ends, as in the Incoming and TalkingStart rows the tests expect.
     */
    private fun log(direction: String, rgId: String) =
            backend.query("SELECT talkStatus, talkTime FROM sipLog WHERE direction = ?1 AND rgId = ?2 ORDER BY sipLogId", listOf(direction, rgId))

    /**
     * Ordered by tag, so a sipcancel row always sorts before a sipmissed one, whatever order they
     * were inserted in.
     */
    private fun pushes() = backend.query("SELECT rgIdTo, message, tag, keys FROM push ORDER BY tag", emptyList())

    @Test
    fun yamadaCallsSuzukiWhoAnswersAndWhenHeEndsBothPhonesEndWithTheTalkTimeLogged() {
        grantCallPermissions()
        val profile = profileOf("鈴木 花子")
        openSuzukisPhone()
        tapFreeCall(profile)
        val (yamadasCall, dialing, incoming) = ringSuzuki()
        assertEquals("鈴木 花子", text(dialing, R.id.txv_empname_dialing))
        await("the caller on suzuki's incoming screen") { text(incoming, R.id.txv_empname_incoming) == "山田 太郎" }
        assertEquals(View.VISIBLE, incoming.findViewById<View>(R.id.btn_response_call_incoming).visibility)
        val notifications = context.getSystemService(NotificationManager::class.java)
        // While suzuki's phone rings, the ongoing-call notification is the only one posted.
        assertEquals(listOf(NoticeManager.NoticeIdCall), notifications.activeNotifications.map { it.id })
        // After ringSuzuki, the receiver has set SipPhoneCallManager.call to the call suzuki's
        // phone took.
        val suzukisCall = SipPhoneCallManager.call!!

        // suzuki answers. The callbacks her answer causes run on yamada's phone, holding his call.
        thenCallbacksOn(yamada, yamadasCall) { incoming.findViewById<View>(R.id.btn_response_call_incoming).performClick() }
        // The caller's screen switches to the talking-state text, and the incoming screen then
        // shows the same text.
        await("yamada's screen talking") { text(dialing, R.id.txv_callstate_incoming) == dialing.getString(R.string.s5140) }
        assertEquals("鈴木 花子", text(dialing, R.id.txv_empname_incoming))
        assertEquals(dialing.getString(R.string.s5140), text(incoming, R.id.txv_callstate_incoming))
        assertTrue(yamadasCall.isInCall && suzukisCall.isInCall)
        // Both sides log TalkingStart, with no talk time yet.
        await("both sides talking") { log("from", "1001") == listOf(listOf("TalkingStart", null)) && log("to", "1002") == listOf(listOf("TalkingStart", null)) }

        Thread.sleep(1100) // a second's talk
        // yamada hangs up from his screen. The resulting callbacks run on suzuki's phone, holding
        // her call, and end her side.
        thenCallbacksOn(suzuki, suzukisCall) { dialing.findViewById<View>(R.id.btn_end_call_incoming).performClick() }
        await("both phones' talk time") { log("from", "1001")[0][0] == "TalkingStop" && log("to", "1002")[0][0] == "TalkingStop" }
        // Hands the process back to yamada, now holding no call, while both screens finish.
        handTo(yamada, null)
        await("both screens closed") { dialing.isFinishing && incoming.isFinishing }
        assertFalse(yamadasCall.isInCall || suzukisCall.isInCall)
        assertTrue(notifications.activeNotifications.isEmpty())
        // talkTime is a whole number of seconds, so the 1.1 seconds slept give at least 1 on each
        // side.
        assertTrue(log("from", "1001")[0][1]!!.toInt() >= 1 && log("to", "1002")[0][1]!!.toInt() >= 1)
        assertEquals(SipStatus.Idle, SipPhoneCallManager.callStatus)
    }

    @Test
    fun aRejectedCallEndsUnansweredAndOneTheCallerGivesUpOnIsAMissedCallWithItsPushes() {
        grantCallPermissions()
        val profile = profileOf("鈴木 花子")
        openSuzukisPhone()
        tapFreeCall(profile)
        val (rejected, dialing, incoming) = ringSuzuki()
        // Her ring is logged as Incoming before she rejects it.
        await("suzuki's phone ringing") { log("to", "1002") == listOf(listOf("Incoming", null)) }
        // Rejected on suzuki's screen, with the callbacks running on yamada's phone.
        thenCallbacksOn(yamada, rejected) { incoming.findViewById<View>(R.id.btn_reject_call_incoming).performClick() }
        await("both screens closed") { dialing.isFinishing && incoming.isFinishing }
        // A rejection logs NoResponse for the caller and Reject for the callee, and records no
        // push.
        await("the log") { log("from", "1001") == listOf(listOf("NoResponse", null)) && log("to", "1002") == listOf(listOf("Reject", null)) }
        assertTrue(pushes().isEmpty())

        // The same profile screen places a second call, whose log rows follow the first at index
        // 1.
        tapFreeCall(profile)
        val (givenUp, dialing2, incoming2) = ringSuzuki()
        await("suzuki's phone ringing") { log("to", "1002").getOrNull(1) == listOf("Incoming", null) }
        // yamada's phone holds the call, so his end button cancels it before she answers.
        handTo(yamada, givenUp)
        dialing2.findViewById<View>(R.id.btn_callend).performClick()
        await("both screens closed") { dialing2.isFinishing && incoming2.isFinishing }
        await("the pushes") { pushes().size == 2 }
        // Sorted by tag, the sipcancel push with its empty message and keys comes before the
        // sipmissed push that names the caller, 1001.
        assertEquals(listOf(listOf("1002", "", "sipcancel", ""), listOf("1002", "山田 太郎 : 不着通知", "sipmissed", "1001")), pushes())
        await("the log") { log("from", "1001").getOrNull(1) == listOf("Cancel", null) && log("to", "1002").getOrNull(1) == listOf("Missed", null) }
    }

    @Test
    fun aCallToAPhoneNotRegisteredPushesItAndTheRetryRingsItOnceItRegisters() {
        grantCallPermissions()
        // suzuki's profile is not open yet, so the call cannot reach her phone and a sipcallstart
        // push is recorded instead.
        tapFreeCall(profileOf("鈴木 花子"))
        await("the call push") { pushes().isNotEmpty() }
        assertEquals(listOf(listOf("1002", "山田 太郎さんから着信があります", "sipcallstart", "1001")), pushes())

        // the push wakes suzuki's phone, which registers; yamada's phone calls again after 5 seconds
        openSuzukisPhone()
        // ringSuzuki's 15-second wait covers yamada's retry 5 seconds later.
        val (yamadasCall, dialing, incoming) = ringSuzuki()
        await("the caller on suzuki's incoming screen") { text(incoming, R.id.txv_empname_incoming) == "山田 太郎" }
        // Hands the process back to yamada with his call so that he can cancel it.
        handTo(yamada, yamadasCall)
        dialing.findViewById<View>(R.id.btn_callend).performClick()
        // Cancelling adds the sipcancel and sipmissed pushes to the sipcallstart one, three in
        // all. The retry leaves only one caller row, Cancel.
        await("both screens closed") { dialing.isFinishing && incoming.isFinishing }
        // the call again is the same call
        await("the log") { log("from", "1001") == listOf(listOf("Cancel", null)) && pushes().size == 3 }
    }

    @Test
    fun theFirstStartsPermissionAnswerDeletesTheSipAccountWhenDeniedAndGetsANewOneWhenGranted() {
        // The first start asks for USE_SIP and RECORD_AUDIO in one request, read back here from
        // the shadow.
        val main = openMain("yamada", "yamada-pass")
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        val denied = PackageManager.PERMISSION_DENIED
        // The request is answered directly with both permissions denied, standing for the user's
        // choice.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(denied, denied))
        val stored = context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
        // on the server, then on the phone (sipDomain is the last of the settings it clears)
        await("yamada's SIP account deleted") {
            backend.query("SELECT 1 FROM sipMaster WHERE rgId = '1001'", emptyList()).isEmpty() && stored.getString("sipDomain", null) == ""
        }
        // Denying also closes yamada's profile in SipManager.
        assertFalse(sip.isOpened(yamada.uri))

        grantCallPermissions()
        val granted = PackageManager.PERMISSION_GRANTED
        // Answers the same request code again, now granted, once the permissions really are
        // granted on the shadow.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(granted, granted))
        await("yamada's phone registered") { sip.isRegistered(yamada.uri) }
        // single() fails unless exactly one account row exists for rgId 1001.
        val account = backend.query("SELECT sipId, sipPassword, sipDomain FROM sipMaster WHERE rgId = '1001'", emptyList()).single()
        // The account is created anew, so its password differs from the fixture's. The sipId 5001
        // and the domain are kept, and the phone stores the same values.
        assertNotEquals("sip5001-pass", account[1])
        assertEquals(listOf("5001", account[1], "sip.sample.test"), listOf("sipId", "sipPassword", "sipDomain").map { stored.getString(it, "") })
    }

    @Test
    fun aCallFromTheStaffDrawerRingsAPhoneThatLooksUpACallerItDoesNotKnow() {
        // yamada's SIP settings, stored at an earlier start
        context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit().putString("sipId", "5001")
                .putString("sipPassword", "sip5001-pass").putString("sipDomain", "sip.sample.test").commit()
        grantCallPermissions()
        val main = openMain("yamada", "yamada-pass")
        openSuzukisPhone()
        // Opens the staff drawer. Its first adapter is kept so the test can notice when it is
        // replaced.
        main.findViewById<View>(R.id.img_stakeholderList).performClick()
        val drawer = main.findViewById<ListView>(R.id.list_side_stakeholder)
        val local = drawer.adapter
        // A new adapter means the server's staff list has arrived.
        await("the drawer's staff from the server and yamada's phone") { drawer.adapter !== local && sip.isRegistered(yamada.uri) }
        // Deletes yamada from the local employee table after the drawer has filled. The phone that
        // rings shares this database, so it must look the caller up.
        Ras_db(context).writableDatabase.use { it.execSQL("DELETE FROM empMaster WHERE rgId = '1001'") }
        fun row(i: Int) = drawer.adapter.getView(i, null, drawer)
        val names = (0 until drawer.adapter.count).map { row(it).findViewById<TextView>(R.id.txt_side_stakeholder_emp_name).text.toString() }
        // Starts the call from the call icon on suzuki's row.
        row(names.indexOf("鈴木 花子")).findViewById<View>(R.id.img_call_start).performClick()

        val (yamadasCall, dialing, incoming) = ringSuzuki()
        assertEquals("鈴木 花子", text(dialing, R.id.txv_empname_dialing))
        await("the caller on suzuki's incoming screen") { text(incoming, R.id.txv_empname_incoming) == "山田 太郎" }
        // The incoming screen stays open and the status is Incoming, so the unknown caller did not
        // end the ring.
        assertFalse(incoming.isFinishing)
        assertEquals(SipStatus.Incoming, SipPhoneCallManager.callStatus)
        thenCallbacksOn(yamada, yamadasCall) { incoming.findViewById<View>(R.id.btn_reject_call_incoming).performClick() }
        await("both screens closed") { dialing.isFinishing && incoming.isFinishing }
        await("the log") { log("from", "1001") == listOf(listOf("NoResponse", null)) }
    }

    @Test
    fun thePortalTimelineShowsOnesCallsEitherWayAndATapOpensTheOtherPersonsProfile() {
        // Inserts a call row dated minutesAgo minutes back, formatted as yyyy/MM/dd HH:mm:ss.
        // talkTime is null for a call that was never talked.
        fun sipLog(direction: String, rgId: String, sipId: String, peerSipId: String, status: String, talkTime: String?, minutesAgo: Int) =
                backend.update("INSERT INTO sipLog (direction, rgId, sipId, peerSipId, talkStatus, talkTime, registDate, updateDate)" +
                        " VALUES (?1, ?2, ?3, ?4, ?5, ?6, FORMATDATETIME(DATEADD('MINUTE', -?7, CURRENT_TIMESTAMP), 'yyyy/MM/dd HH:mm:ss'), '')",
                        listOf(direction, rgId, sipId, peerSipId, status, talkTime, minutesAgo.toString()))
        // yamada's calls are the from row and the Missed to row for 1001. The to row for 1002
        // belongs to suzuki and is not listed for him.
        sipLog("from", "1001", "5001", "5002", "TalkingStop", "65", 10)
        sipLog("to", "1002", "5002", "5001", "TalkingStop", "65", 10)
        sipLog("to", "1001", "5001", "5002", "Missed", null, 5)
        val potal = openMain("yamada", "yamada-pass").supportFragmentManager.findFragmentById(R.id.main_container) as CtlPotal
        // The list has header views, so its adapter wraps the real one. It is read afresh each
        // time because it is null or replaced until loaded.
        val adapter = { (potal.listView.adapter as? HeaderViewListAdapter)?.wrappedAdapter }
        fun calls() = (0 until (adapter()?.count ?: 0)).map { adapter()!!.getView(it, null, potal.listView) }
                .filter { it.findViewById<TextView>(R.id.txv_contenttype).text == potal.getString(R.string.s5135) }
        await("yamada's calls") { calls().size == 2 }
        // Newest first: the missed call from 5 minutes ago comes before the talk from 10 minutes
        // ago. Each title puts the caller first, so the missed incoming call reads suzuki, then
        // yamada.
        assertEquals(listOf("鈴木 花子  >  山田 太郎", "山田 太郎  >  鈴木 花子"), calls().map { it.findViewById<TextView>(R.id.txv_title).text.toString() })
        val contents = calls().map { it.findViewById<TextView>(R.id.txv_content).text.toString() }
        // talkTime 65 is shown as minutes and seconds: 65 = 1 × 60 + 5, so it reads [1:05].
        assertTrue(contents.toString(), contents[0].endsWith("  不着通知") && contents[1].endsWith("  通話終了 [1:05]"))

        // Tapping the missed call's content opens the other person's profile and passes rgId 1002
        // in ExtraKeyParams.
        calls()[0].findViewById<View>(R.id.txv_content).performClick()
        val profile = shadowOf(potal.requireActivity()).nextStartedActivity
        assertEquals(CtlStakeholderDetails::class.java.name, profile.component!!.className)
        assertEquals(listOf("1002"), profile.getStringArrayExtra("ExtraKeyParams")!!.toList())
    }
}
