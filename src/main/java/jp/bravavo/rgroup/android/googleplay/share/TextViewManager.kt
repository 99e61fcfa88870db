/*
 * Renders HTML text into a TextView, keeping the HTML anchors clickable and also turning bare web
 * addresses, emails and phone numbers into links.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.widget.TextView

import androidx.core.text.HtmlCompat

object TextViewManager {

    /**
     * HTMLタグ対応で、URLをリンク可能にする
     *
     * @param textView タグを解釈してリンクがあった場合にクリック操作可能にするTextView
     * @param contents HTMLタグが含まれる文字列
     */
    @JvmStatic
    fun changeUrlLinkPossible(textView: TextView, contents: String?) {
        val original = HtmlCompat.fromHtml(contents!!, HtmlCompat.FROM_HTML_MODE_COMPACT)
        // Anchor spans are collected first because Linkify.addLinks removes existing URLSpans from
        // the spannable; the loop below puts them back at their original ranges.
        val spans = original.getSpans(0, original.length, URLSpan::class.java)
        val spannable = SpannableString(original)

        Linkify.addLinks(spannable, Linkify.ALL)
        for (span in spans) {
            val end = original.getSpanEnd(span)
            val start = original.getSpanStart(span)
            spannable.setSpan(span, start, end, 0)
        }

        textView.text = spannable
        // Without LinkMovementMethod the spans render, but taps do not open them.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
