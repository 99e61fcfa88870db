/*
 * Checks CtlLogin's starts: the empty form, a typed login that fills the local database and opens
 * CtlMain, a refused password, an unreachable server, and a stored login that skips the form.
 * login() types the credentials into the form and taps the button. Results come from background
 * work, so they are polled through await before they are asserted.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.AlertDialog
import android.app.ProgressDialog
import android.widget.Button
import android.widget.EditText
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CtlLoginTest : AppTest() {

    /**
     * Opens Ras_db on each call and returns the row count of the query's cursor.
     */
    private fun rows(sql: String): Int = Ras_db(context).readableDatabase.rawQuery(sql, null).use { it.count }

    private fun login(id: String, password: String): CtlLogin {
        val activity = Robolectric.buildActivity(CtlLogin::class.java).setup().get()
        activity.findViewById<EditText>(R.id.login_id).setText(id)
        activity.findViewById<EditText>(R.id.login_pw).setText(password)
        activity.findViewById<Button>(R.id.login_button).performClick()
        return activity
    }

    @Test
    fun startsWithTheLoginFormWhenNothingIsStored() {
        val activity = Robolectric.buildActivity(CtlLogin::class.java).setup().get()
        assertNotNull(activity.findViewById(R.id.login_id))
        assertNotNull(activity.findViewById(R.id.login_pw))
        assertNotNull(activity.findViewById(R.id.login_button))
    }

    @Test
    fun seededUserLogsInAndTheLocalCopyIsFilled() {
        val activity = login("yamada", "yamada-pass")
        await("CtlMain") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(CtlMain::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The company, employee and tab control rows are copied from the seeded backend into the
        // local database.
        assertEquals(1, rows("SELECT * FROM comMaster WHERE comName = 'サンプル商事'"))
        assertEquals(3, rows("SELECT * FROM empMaster"))
        assertEquals(8, rows("SELECT * FROM byComTabControl"))
    }

    @Test
    fun wrongPasswordShowsTheFailureDialogAndNoServerTheInternetToast() {
        val activity = login("yamada", "wrong")
        // A ProgressDialog shows while the login runs, so this waits for a later dialog that is
        // not a ProgressDialog.
        await("the dialog") { ShadowDialog.getLatestDialog() !is ProgressDialog && ShadowDialog.getLatestDialog() != null }
        assertEquals(activity.getString(R.string.s5100), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message)
        assertNull(shadowOf(activity).peekNextStartedActivity())

        // With the backend stopped, the same login can no longer reach the server.
        backend.stop()
        login("yamada", "yamada-pass")
        await("the toast") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.s5014) }
        // Starts a new backend on the same port, so stopBackend after the test has a running one
        // to stop.
        backend = backend.javaClass.getConstructor(Int::class.java).newInstance(backend.port)
    }

    @Test
    fun storedLoginOpensTheMainScreenWithoutTheForm() {
        storeLogin("suzuki", "suzuki-pass")
        val activity = Robolectric.buildActivity(CtlLogin::class.java).setup().get()
        // No login_id view exists, because the form is never shown.
        assertNull(activity.findViewById(R.id.login_id))
        await("CtlMain") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(CtlMain::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
