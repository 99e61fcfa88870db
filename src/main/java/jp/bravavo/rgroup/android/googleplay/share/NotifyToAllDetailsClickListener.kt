/*
 * Opens the read list for notice details through the manager's shared read-list intent, with the
 * clicked view's tag split on commas as parameters, and keeps it out of history.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.Context
import android.view.View
import jp.bravavo.rgroup.android.googleplay.CtlMain

/**
 * 連絡詳細クリックリスナー
 * @param adapter
 */
internal class NotifyToAllDetailsClickListener constructor(private val adapter: TimeLineManager.TimeLineAdapter): View.OnClickListener {

    override fun onClick(v: View) {

        adapter.manager.iReadList.putExtra("ReadListExtraKeyFuncType", CtlMain.RgFunction.NOTIFY_TO_ALL_DETAILS.text)
        adapter.manager.iReadList.putExtra("ReadListExtraKeyParams", v.tag.toString().split(",").toTypedArray())
        RActivityManager.startActivityNoHistory(adapter.manager._targetActivity as Context?, adapter.manager.iReadList)
    }
}
