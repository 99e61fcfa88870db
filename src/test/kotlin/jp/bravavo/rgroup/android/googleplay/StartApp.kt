/*
 * Logs in through the CtlLogin screen under Robolectric and prints what the user would see. The
 * credentials come from the login and password system properties, falling back to built-in
 * defaults. After the button click, the test waits until CtlLogin has started another activity. It
 * then builds CtlMain from that same intent and drains pending work. Finally it dumps the visible
 * texts of both screens.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not a test): starts the backend stand-in and the app from CtlLogin,
 * logs in with -Dlogin / -Dpassword and prints what the screen it reaches shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {

    @Test
    fun start() {
        val login = Robolectric.buildActivity(CtlLogin::class.java).setup().get()
        println("== CtlLogin\n" + texts(login))
        login.findViewById<EditText>(R.id.login_id)!!.setText(System.getProperty("login", "yamada"))
        login.findViewById<EditText>(R.id.login_pw)!!.setText(System.getProperty("password", "yamada-pass"))
        login.findViewById<Button>(R.id.login_button)!!.performClick()
        // Peek leaves the started intent queued, so the nextStartedActivity call below can still
        // take it.
        await("the main screen", 30) { shadowOf(login).peekNextStartedActivity() != null }
        // CtlMain receives exactly the intent CtlLogin started, along with any extras CtlLogin put
        // on it.
        val main = Robolectric.buildActivity(CtlMain::class.java, shadowOf(login).nextStartedActivity).setup().get()
        // Twenty rounds of sleeping 100 ms and idling the main looper, about 2 seconds in all, let
        // results posted from background threads reach the main thread before the screen is read.
        repeat(20) { Thread.sleep(100); shadowOf(android.os.Looper.getMainLooper()).idle() }
        println("== CtlMain: tabs " + main.functionNameList.joinToString(" | ") + "\n" + texts(main))
    }

    /**
     * Walks the view tree depth first and returns one indented line for each visible TextView that
     * has non-blank text, with its line breaks flattened to spaces.
     */
    private fun texts(activity: Activity): String {
        val out = StringBuilder()
        fun walk(v: View) {
            // A hidden parent ends the walk there, so its children are skipped even if they are
            // marked visible.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out.append("  ").append(v.text.toString().replace("\n", " ")).append('\n')
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out.toString()
    }
}
