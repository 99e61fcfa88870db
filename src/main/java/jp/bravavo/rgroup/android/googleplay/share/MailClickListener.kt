/*
 * Opens mail details in portal mode through the manager's shared intent, passing the tag's
 * comma-separated fields.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.view.View
import jp.bravavo.rgroup.android.googleplay.CtlMain

/**
 * メールクリックリスナー
 * @param adapter
 */
internal class MailClickListener constructor(private val adapter: TimeLineManager.TimeLineAdapter): View.OnClickListener {

    override fun onClick(v: View) {

        val params = v.tag.toString().split(",").toTypedArray()
        adapter.manager.iMailDetails.putExtra("ExtraKeyType", CtlMain.RgFunction.POTAL.text)
        // Reusing the shared intent means these extras replace the values set by the previous
        // click.
        adapter.manager.iMailDetails.putExtra("ExtraKeyParams", params)
        RActivityManager.startActivity(adapter.manager._targetActivity, adapter.manager.iMailDetails)
    }
}
