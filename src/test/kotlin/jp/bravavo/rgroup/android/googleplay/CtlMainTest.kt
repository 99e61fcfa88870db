/*
 * Checks the main screen: the tabs a login gets, the update prompt and the two ways to log out.
 * Each test changes the backend or preferences before openMain, so the screen sees the change when
 * it loads. The version tests compare the appVersion row with the app. Logging out must finish
 * CtlMain, clear the saved rgId and open CtlLogin.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.AlertDialog
import android.content.Context
import android.widget.ListView
import android.widget.TextView
import jp.bravavo.rgroup.android.googleplay.CtlMain.RgFunction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CtlMainTest : AppTest() {

    @Test
    fun tabsFollowTheTabControlAndTheAuthority() {
        // Schedule (slot 2) denied, the shift row hidden
        backend.update("UPDATE comMaster SET authScreen = ?1", listOf("a1a1z0" + "a1".repeat(34)))
        backend.update("UPDATE byComTabControl SET visible = '0' WHERE tabID = 'lbtnShift'", emptyList())
        val main = openMain("yamada", "yamada-pass")
        // The expected list leaves out the denied Schedule tab and the hidden shift tab, and keeps
        // the rest in order.
        assertEquals(listOf(RgFunction.POTAL.text, RgFunction.BULLETINBOARD_THREAD.text, RgFunction.MAIL_LIST.text,
                RgFunction.FILESHARING_LIST.text, RgFunction.TIMECARD.text, RgFunction.CUSTOMER_LIST.text,
                RgFunction.STAKEHOLDER_LIST.text, RgFunction.SETTING.text, RgFunction.CHAT_GROUP.text), main.functionNameList)
        // The first tab shown is the portal.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_container) is CtlPotal)
        assertTrue(openTab(main, RgFunction.CUSTOMER_LIST.text) is CtlCustomerList)
        // The title bar follows the tab that is open.
        assertEquals(RgFunction.CUSTOMER_LIST.text, main.findViewById<TextView>(R.id.txt_main_title).text)
    }

    @Test
    fun aNewerServerVersionShowsTheUpdatePromptAndAnEqualOneDoesNot() {
        openMain("yamada", "yamada-pass")
        // The check is awaited through the loginLog row. The sleep and idle then let a late prompt
        // appear; with equal versions none does.
        await("the version check") { backend.query("SELECT 1 FROM loginLog", emptyList()).isNotEmpty() }
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog() as? AlertDialog)

        // A higher server version gives the s5264 prompt.
        backend.update("UPDATE appVersion SET version = '3.0.2'", emptyList())
        val main = openMain("yamada", "yamada-pass")
        await("the update prompt") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals(main.getString(R.string.s5264), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
    }

    @Test
    fun aForcedUpdateShowsAlthoughAnOptionalOneWasTurnedOff() {
        // The saved "notShow" turns off the optional prompt, but the forced one still opens with
        // the s5265 text.
        context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit().putString("newReleaseMessage", "notShow").commit()
        backend.update("UPDATE appVersion SET version = '3.0.3'", emptyList())
        val main = openMain("yamada", "yamada-pass")
        await("the forced update prompt") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertTrue(shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.startsWith(main.getString(R.string.s5265)))
    }

    @Test
    fun settingShowsTheUserAndLogsOut() {
        val main = openMain("suzuki", "suzuki-pass")
        val setting = openTab(main, RgFunction.SETTING.text) as CtlSetting
        assertEquals("鈴木 花子", setting.view!!.findViewById<TextView>(R.id.txt_login_emp_name).text)
        val list = setting.view!!.findViewById<ListView>(android.R.id.list)
        // Row 1 of the setting list is log out.
        list.performItemClick(list.getChildAt(1), 1, 1)
        assertLoggedOut(main)
    }

    @Test
    fun theLeftDrawerLogsOut() {
        val main = openMain("suzuki", "suzuki-pass")
        main.findViewById<android.view.View>(R.id.img_menuList).performClick()
        main.findViewById<android.view.View>(R.id.header_logout).performClick()
        assertLoggedOut(main)
    }

    /**
     * A logout finishes CtlMain and empties the saved rgId. It then starts CtlLogin, which must
     * build with its login field.
     */
    private fun assertLoggedOut(main: CtlMain) {
        assertTrue(main.isFinishing)
        assertEquals("", context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("rgId", ""))
        val next = shadowOf(main).nextStartedActivity
        assertEquals(CtlLogin::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(CtlLogin::class.java, next).setup().get()
        assertNotNull(login.findViewById(R.id.login_id))
    }
}
