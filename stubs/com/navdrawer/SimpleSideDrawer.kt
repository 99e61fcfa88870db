// Stand-in for com.navdrawer.SimpleSideDrawer of the side-drawer library the app was built with
// (not served by any registry). This is a small stand-in with the members the app uses: left and
// right panels laid over the activity's content, shown and hidden on request.
package com.navdrawer

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * Adds a hidden overlay to the activity's content view (so the activity's content view must be set
 * first). A panel shown slides nothing: it appears at its side over a dimmed content, and a tap on
 * the dimmed part closes it.
 */
class SimpleSideDrawer(activity: Activity) {

    private val overlay = FrameLayout(activity).apply {
        setBackgroundColor(Color.argb(0x66, 0, 0, 0))
        visibility = View.GONE
        isClickable = true
        setOnClickListener { close() }
    }
    // LinearLayouts, so that a panel's root may be given LinearLayout.LayoutParams (a width)
    private val left = panelHolder(activity, Gravity.START)
    private val right = panelHolder(activity, Gravity.END)

    init {
        overlay.addView(left, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        overlay.addView(right, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        activity.findViewById<ViewGroup>(android.R.id.content).addView(
            overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    /** Inflates [layoutId] as the left panel; its views are then found through the activity. */
    fun setLeftBehindContentView(layoutId: Int): View = setPanel(left, layoutId)

    fun setRightBehindContentView(layoutId: Int): View = setPanel(right, layoutId)

    fun toggleLeftDrawer() = toggle(left, right)

    fun toggleRightDrawer() = toggle(right, left)

    fun closeLeftSide() {
        if (left.visibility == View.VISIBLE) close()
    }

    fun closeRightSide() {
        if (right.visibility == View.VISIBLE) close()
    }

    private fun setPanel(holder: LinearLayout, layoutId: Int): View {
        holder.removeAllViews()
        View.inflate(holder.context, layoutId, holder)
        // taps on the panel stay there; taps beside it reach the overlay, which closes
        return holder.getChildAt(0).apply { isClickable = true }
    }

    private fun toggle(show: LinearLayout, other: LinearLayout) {
        if (overlay.visibility == View.VISIBLE && show.visibility == View.VISIBLE) {
            close()
            return
        }
        other.visibility = View.GONE
        show.visibility = View.VISIBLE
        overlay.visibility = View.VISIBLE
        overlay.bringToFront()
    }

    private fun close() {
        overlay.visibility = View.GONE
        left.visibility = View.GONE
        right.visibility = View.GONE
    }

    private fun panelHolder(activity: Activity, gravity: Int) = LinearLayout(activity).apply {
        this.gravity = gravity
        visibility = View.GONE
    }
}
