/*
 * Tells a listener when the soft keyboard seems to open or close, judging only by how this frame
 * layout's height changes between two sizes.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * ソフトキーボードの表示・非表示を通知するレイアウト
 * (the layout shrinks by more than a quarter of its height when the keyboard shows)
 */
class DetectableKeyboardEventLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface KeyboardListener {
        fun onKeyboardShown()
        fun onKeyboardHidden()
    }

    private var keyboardListener: KeyboardListener? = null

    fun setKeyboardListener(listener: KeyboardListener?) {
        keyboardListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // An old height of 0 means the first layout pass, which is not treated as a keyboard
        // event.
        if (oldh == 0 || h == oldh) return
        // With oldh 1000 the limit is 750: a height of 700 counts as shown, 800 fires nothing, and
        // any growth counts as hidden.
        if (h < oldh - oldh / 4) keyboardListener?.onKeyboardShown() else if (h > oldh) keyboardListener?.onKeyboardHidden()
    }
}
