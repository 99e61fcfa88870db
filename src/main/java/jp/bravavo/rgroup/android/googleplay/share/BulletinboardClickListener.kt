package jp.bravavo.rgroup.android.googleplay.share

import android.view.View
import jp.bravavo.rgroup.android.googleplay.CtlMain

/**
 * 掲示板 クリックリスナー
 * @param adapter
 */
internal class BulletinboardClickListener constructor(private val adapter: TimeLineManager.TimeLineAdapter): View.OnClickListener {

    override fun onClick(v: View) {
        val tag: String = v.tag.toString()
        var params = tag.split(",", limit = 3).toTypedArray()
        adapter.manager.iBulletinboardArticleList.putExtra("ExtraKeyType", CtlMain.RgFunction.POTAL.text)
        adapter.manager.iBulletinboardArticleList.putExtra("ExtraKeyParams", params)
        // The tag holds "threadId,articleId,title"; the title is the rest after the second comma, so
        // a title with commas is kept whole. The shared intent is reused, so these extras overwrite
        // earlier ones.
        RActivityManager.startActivity(adapter.manager._targetActivity, adapter.manager.iBulletinboardArticleList)
    }
}
