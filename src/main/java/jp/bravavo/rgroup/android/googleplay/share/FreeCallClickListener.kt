/*
 * Opens the stakeholder details screen in portal mode through the manager's shared intent, passing
 * the whole tag as the single parameter.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.view.View
import jp.bravavo.rgroup.android.googleplay.CtlMain

/**
 * 直通リスナー
 * @param adapter
 */
internal class FreeCallClickListener constructor(private val adapter: TimeLineManager.TimeLineAdapter): View.OnClickListener {

    override fun onClick(v: View) {

        val tag = v.tag.toString()
        adapter.manager.iStakeholderDetails.putExtra("ExtraKeyType", CtlMain.RgFunction.POTAL.text)
        // The tag is not split, so any commas stay inside the one entry.
        adapter.manager.iStakeholderDetails.putExtra("ExtraKeyParams", arrayOf<String?>(tag))

        RActivityManager.startActivity(adapter.manager._targetActivity, adapter.manager.iStakeholderDetails)
    }
}
