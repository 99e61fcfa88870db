/*
 * Opens the read list for a mail, passing the logged-in RgId and the first field of the clicked
 * view's tag as parameters.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.Context
import android.view.View
import jp.bravavo.rgroup.android.googleplay.CtlMain

/**
 * メール詳細クリックリスナー
 * @param adapter
 */
internal class MailDetailsClickListener constructor(private val adapter: TimeLineManager.TimeLineAdapter): View.OnClickListener {

    override fun onClick(v: View) {

        // Fields after the first comma are dropped, and a tag without a comma is used whole as the
        // id.
        val i = v.tag.toString().split(",").toTypedArray()
        val _params = arrayOf(
            LoginInfo.RgId
            ,i[0]
        )
        adapter.manager.iReadList.putExtra("ReadListExtraKeyFuncType", CtlMain.RgFunction.MAIL_DETAILS.text)
        adapter.manager.iReadList.putExtra("ReadListExtraKeyParams", _params)
        RActivityManager.startActivityNoHistory(adapter.manager._targetActivity as Context?, adapter.manager.iReadList)
    }
}
