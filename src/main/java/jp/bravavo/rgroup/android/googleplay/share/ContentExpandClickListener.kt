/*
 * Expands truncated content by lifting the line limit and restoring the text from the clicked
 * view's tag, since the shown text may be cut short, then hides the see-more label.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.view.View
import android.widget.TextView

/**
 * コンテンツ展開 クリックリスナー
 * @param content
 * @param seeMore
 */
internal class ContentExpandClickListener constructor(
    private val content: TextView,
    private val seeMore: TextView
): View.OnClickListener {

    override fun onClick(v: View) {
        content.setMaxLines(Int.MAX_VALUE)
        val contentStr = v.tag.toString()
        TextViewManager.changeUrlLinkPossible(content, contentStr)
        seeMore.visibility = View.GONE
    }

}
