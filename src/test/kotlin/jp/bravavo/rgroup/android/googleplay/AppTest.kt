package jp.bravavo.rgroup.android.googleplay

import android.content.Context
import android.os.Looper
import android.widget.GridLayout
import androidx.fragment.app.Fragment
import backend.Backend
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Tests that run the app against the backend stand-in, started on BuildConfig.SERVER_URL's port. */
abstract class AppTest {

    lateinit var backend: Backend
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        // The backend listens on the port in SERVER_URL, so the app's own requests reach it.
        backend = Backend(java.net.URL(BuildConfig.SERVER_URL).port)
    }

    @After
    fun stopBackend() {
        // Waiting first keeps background loads from calling a backend that has already stopped.
        awaitAppThreads()
        backend.stop()
    }

    /**
     * Idles the main looper until no other thread runs the app's code, so that no load this test
     * started posts into the next test. Threads alive by design (the chat relay's connection, a
     * coroutine pool's parked workers) are then outside the app's code and are not waited for.
     */
    private fun awaitAppThreads(seconds: Int = 20) {
        // A thread counts as busy while any frame on its stack is in jp.bravavo code; the test
        // thread itself is skipped.
        fun busy() = Thread.getAllStackTraces().any { (thread, frames) ->
            thread != Thread.currentThread() && frames.any { it.className.startsWith("jp.bravavo.") }
        }
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // Busy is checked before and after idling, because idling can run posts that start new
            // threads.
            val wasBusy = busy()
            shadowOf(Looper.getMainLooper()).idle()
            if (!wasBusy && !busy()) return
            // After the time limit the method returns silently; it does not fail the test.
            Thread.sleep(50)
        }
    }

    /** Idles the main looper until the condition holds (the app works on its own threads). */
    fun await(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        // Checked once more after the deadline, so a condition met at the last moment still
        // passes.
        assertTrue("timed out waiting for $what", condition())
    }

    /** Starts the app as a user who logged in before: CtlLogin's automatic login opens CtlMain. */
    fun openMain(loginId: String, password: String): CtlMain {
        storeLogin(loginId, password)
        val login = Robolectric.buildActivity(CtlLogin::class.java).setup().get()
        // The automatic login starts CtlMain from a background result, so the test waits for the
        // started intent.
        await("CtlMain") { shadowOf(login).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(CtlMain::class.java, shadowOf(login).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /** Taps the tab with that title and returns the fragment it shows. */
    fun openTab(main: CtlMain, title: String): Fragment {
        // A title not in functionNameList gives -1, and getChildAt(-1) returns null.
        val index = main.functionNameList.indexOf(title)
        main.findViewById<GridLayout>(R.id.grid_menu).getChildAt(index).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentById(R.id.main_container)!!
    }

    /** Logs in through the stand-in as the app does and stores what CtlLogin stores, as after an earlier login. */
    fun storeLogin(loginId: String, password: String) {
        // The reply's second line is split on commas; fields 0, 1, 3, 4 and 5 are stored and field
        // 2 is skipped.
        val reply = HttpConnect().http2login(loginId, password, "", "")!!.split("\n")[1].split(",")
        // commit() writes synchronously, so the values are stored before CtlLogin reads them.
        context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit()
                .putString("rgId", reply[0]).putString("comId", reply[1]).putString("clientId", reply[3])
                .putString("syncPassword", reply[4]).putString("sectionId", reply[5]).commit()
    }
}
