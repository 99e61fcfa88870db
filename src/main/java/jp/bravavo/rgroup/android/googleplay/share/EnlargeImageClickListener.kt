/*
 * Opens the enlarged-image screen for the image URL fixed when the listener was built, so each
 * image needs its own listener.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.Intent
import android.view.View
import jp.bravavo.rgroup.android.googleplay.CtlEnlargeImageView

/**
 * 画像拡大リスナー
 * @param adapter
 * @param imageUrl
 */
internal class EnlargeImageClickListener constructor(
    private val adapter: TimeLineManager.TimeLineAdapter,
    private val imageUrl: String
): View.OnClickListener {

    override fun onClick(v: View) {
        val i = Intent(adapter.manager._context.applicationContext, CtlEnlargeImageView::class.java)
        i.putExtra("imageUrl", imageUrl)
        // No-history keeps the enlarged view out of the back stack once the user leaves it.
        i.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        adapter.manager._context.startActivity(i)
    }

}
