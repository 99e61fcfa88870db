/*
 * Opens the read-list screen for a bulletin board article, using the manager's shared read-list
 * intent with the clicked view's comma-separated tag as parameters.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.Context
import android.view.View
import jp.bravavo.rgroup.android.googleplay.CtlMain

/**
 * 掲示板記事読込クリックリスナー
 * @param adapter
 */
internal class BulletinboardArticleReadClickListener constructor(private val adapter: TimeLineManager.TimeLineAdapter): View.OnClickListener {

    override fun onClick(v: View) {
        adapter.manager.iReadList.putExtra(
            "ReadListExtraKeyFuncType",
            CtlMain.RgFunction.BULLETINBOARD_ARTICLE.text
        )
        // A tag with no comma gives a one-entry array.
        adapter.manager.iReadList.putExtra(
            "ReadListExtraKeyParams",
            v.tag.toString().split(",").toTypedArray()
        )
        RActivityManager.startActivityNoHistory(adapter.manager._targetActivity as Context?, adapter.manager.iReadList)
    }
}
