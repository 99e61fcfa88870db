/*
 * Opens the notice screen for a result in portal or stakeholder-details mode, chosen by whether
 * the manager has a stakeholder RgId, with the tag's comma-separated fields as parameters.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.view.View
import jp.bravavo.rgroup.android.googleplay.CtlMain

/**
 * 連絡事項クリックリスナー
 * @param adapter
 */
internal class NotifyToAllClickListener constructor(private val adapter: TimeLineManager.TimeLineAdapter): View.OnClickListener {

    override fun onClick(v: View) {

        val params = v.tag.toString().split(",").toTypedArray()

        var function: CtlMain.RgFunction
        if(adapter.manager._stakeholderRgId.isEmpty()) {
            function = CtlMain.RgFunction.POTAL
        } else {
            function = CtlMain.RgFunction.STAKEHOLDER_DETAILS
        }
        adapter.manager.iNotifyToAll.putExtra("ExtraKeyType", function.text)
        adapter.manager.iNotifyToAll.putExtra("ExtraKeyParams", params)

        // The chosen function's id is the request code, so the result can be matched to the mode.
        RActivityManager.startActivityForResult(adapter.manager._targetActivity, adapter.manager.iNotifyToAll, function.id)
    }
}
