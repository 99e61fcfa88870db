/*
 * Opens schedule details through the manager's shared intent, setting only the parameter extra
 * from the tag's comma-separated fields; no mode extra is set here.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.view.View

/**
 * スケジュールクリックリスナー
 * @param adapter
 */
internal class ScheduleClickListener constructor(private val adapter: TimeLineManager.TimeLineAdapter): View.OnClickListener {

    override fun onClick(v: View) {
        val params = v.tag.toString().split(",").toTypedArray()
        adapter.manager.iScheduleDetails.putExtra("ExtraKeyParams", params)
        RActivityManager.startActivity(adapter.manager._targetActivity, adapter.manager.iScheduleDetails)
    }
}
