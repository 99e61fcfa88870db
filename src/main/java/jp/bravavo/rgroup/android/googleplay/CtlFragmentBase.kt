/*
 * Serves as a shared base for list fragments, holding the host activity, cursors, a database
 * handle, today's date parts and a reading-count list manager for subclasses. onCreate captures
 * the activity, loads local login ids, then builds three long-duration toasts. The toasts live in
 * the companion object, so every instance and subclass shares one set.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.database.Cursor
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.ListFragment
import java.util.Calendar
import jp.bravavo.rgroup.android.googleplay.share.ListViewAddReadingManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db

open class CtlFragmentBase : ListFragment() {
    @JvmField protected var _activity: Activity? = null
    @JvmField protected var _rootView: View? = null
    @JvmField protected var cursor: Cursor? = null
    protected var fasilitycursor: Cursor? = null
    @JvmField protected var ras_db: Ras_db? = null
    @JvmField protected var CTLNAME = ""
    @JvmField val CALENDAR: Calendar = Calendar.getInstance()
    /**
     * Read once from CALENDAR at construction; MONTH is zero-based, so January gives 0.
     */
    protected var YEAR = CALENDAR[Calendar.YEAR]
    protected var MONTH = CALENDAR[Calendar.MONTH]
    @JvmField protected var DAY = CALENDAR[Calendar.DATE]
    @JvmField var _listViewAddReadingManager = ListViewAddReadingManager(ListViewAddReadingManager.LISTVIEW_READING_COUNT)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _activity = activity

        // Relies on _activity being set just above, so onCreate must run after the fragment is
        // attached.
        LoginInfo.getLocalIds(_activity!!)

        setToast()
    }

    private fun setToast() {
        // Each new fragment overwrites these shared toasts with ones bound to its own activity.
        toastSend = Toast.makeText(_activity, getString(R.string.s5070), Toast.LENGTH_LONG)
        toastErr = Toast.makeText(_activity, getString(R.string.s5120), Toast.LENGTH_LONG)
        toastErrInternet = Toast.makeText(_activity, getString(R.string.s5014), Toast.LENGTH_LONG)
    }

    companion object {
        var toast: Toast? = null

        var toastOk: Toast? = null
        protected var toastNull: Toast? = null
        protected var toastToNull: Toast? = null
        protected var toastContentNull: Toast? = null
        var toastSend: Toast? = null
        var toastErr: Toast?=null
        @JvmField var toastErrInternet: Toast?=null
    }

}
