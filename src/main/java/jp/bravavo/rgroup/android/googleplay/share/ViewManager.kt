/*
 * Collects every descendant of a ViewGroup whose tag equals a given string, searching depth-first.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.view.View
import android.view.ViewGroup

object ViewManager {

    @JvmStatic
    fun getViewsByTag(root: ViewGroup?, tag: String): ArrayList<View> {
        val views = arrayListOf<View>()
        if(root == null) return views
        val childCount = root.childCount
        for (i in 0 until childCount) {
            val child = root.getChildAt(i)
            if (child is ViewGroup) {
                // Recursion runs first, so matches nested inside a container come before the
                // container itself. The root is never checked.
                views.addAll(getViewsByTag(child, tag))
            }
            val tag0 = child.tag
            // The comparison uses equals, so only tags equal to the string match.
            if (tag0 != null && tag0 == tag) {
                views.add(child)
            }
        }
        return views
    }
}
