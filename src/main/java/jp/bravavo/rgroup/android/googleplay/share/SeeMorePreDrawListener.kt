/*
 * Before the first draw, cuts text longer than maxLines lines inside the last allowed line, adds
 * an ellipsis and shows the see-more label, or else hides the label, then unregisters itself.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

/**
 * 続きを読む表示の描画前リスナー
 * @param content
 * @param maxLines
 * @param seeMore
 */
class SeeMorePreDrawListener constructor(
    private val content: TextView,
    private val maxLines: Int,
    private val seeMore: TextView
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {

        // 最大行数を超える場合は末尾を「...」に置き換える
        if (content.lineCount > maxLines) {
            val tmpTextStr = content.text


            // Needs maxLines of at least 2. Example: with maxLines 3 and lines ending at 20, 40
            // and 60, with a newline at 59, start1 is 40, end is 59 and start is 56, so 56 chars
            // plus "..." remain.
            val start1 = content.layout.getLineEnd(maxLines - 2)
            val end = if (tmpTextStr.subSequence(
                    content.layout.getLineEnd(maxLines - 2),
                    content.layout.getLineEnd(maxLines - 1)
                ).contains("\n")
            ) content.layout.getLineEnd(maxLines - 1) - 1 else content.layout.getLineEnd(maxLines - 1)


            var start = end
            if (end - start1 > 3) start = end - 3


            val modifiedText = tmpTextStr.subSequence(0, start)
            val builder = SpannableStringBuilder(modifiedText)
            builder.append("...")
            content.text = builder
            seeMore.visibility = View.VISIBLE
        } else {
            seeMore.visibility = View.GONE
        }
        content.viewTreeObserver.removeOnPreDrawListener(this)
        return true
    }

}
