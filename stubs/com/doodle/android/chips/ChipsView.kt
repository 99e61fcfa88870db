// Stand-in for com.doodle.android.chips.ChipsView of the chips library fork the app was built with
// (not served by any registry). This is a small stand-in with the members the app uses: chips for
// the added contacts, followed by an EditText, wrapped onto lines.
package com.doodle.android.chips

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.doodle.android.chips.model.Contact
import kotlin.math.max

class ChipsView(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    interface ChipsListener {
        fun onChipAdded(chip: Chip)

        fun onChipDeleted(chip: Chip)

        fun onTextChanged(text: CharSequence)
    }

    /** One added contact; [view] shows its label, and a tap on it removes the chip. */
    inner class Chip internal constructor(label: String, contact: Contact) {
        @get:JvmName("contact")
        val contact: Contact = contact

        fun getContact(): Contact = contact

        internal val view: TextView = TextView(context).apply {
            text = label
            setTextColor(Color.BLACK)
            val pad = (8 * density).toInt()
            setPadding(pad, pad / 2, pad, pad / 2)
            background = GradientDrawable().apply {
                cornerRadius = 12 * density
                setColor(Color.rgb(0xE0, 0xE0, 0xE0))
            }
            setOnClickListener { removeChip(this@Chip) }
        }
    }

    private val density = resources.displayMetrics.density
    private val chipList = ArrayList<Chip>()
    private var listener: ChipsListener? = null

    val editText: EditText = EditText(context).apply {
        background = null
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        minWidth = (60 * density).toInt()
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                listener?.onTextChanged(s)
            }
            override fun afterTextChanged(s: Editable) {}
        })
        // delete on an empty field removes the last chip
        setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN && text.isEmpty() && chipList.isNotEmpty()) {
                removeChip(chipList.last())
                true
            } else {
                false
            }
        }
    }

    /** The chips in the order they were added. */
    @get:JvmName("chips")
    val chips: List<Chip>
        get() = ArrayList(chipList)

    fun getChips(): List<Chip> = chips

    init {
        addView(editText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setChipsListener(listener: ChipsListener?) {
        this.listener = listener
    }

    /** Adds a chip for [contact], clears the typed text and tells the listener. */
    fun addChip(displayName: String, avatarUri: Uri?, contact: Contact) {
        val chip = Chip(displayName, contact)
        chipList.add(chip)
        addView(chip.view, childCount - 1)
        editText.text.clear()
        listener?.onChipAdded(chip)
    }

    /** Adds a chip without telling the listener; setSetting shows the chips so added. */
    fun setChip(displayName: String, avatarUri: Uri?, contact: Contact) {
        chipList.add(Chip(displayName, contact))
    }

    /** Shows every chip added so far, before the EditText. */
    fun setSetting() {
        for (chip in chipList) {
            if (chip.view.parent == null) addView(chip.view, childCount - 1)
        }
        requestLayout()
    }

    private fun removeChip(chip: Chip) {
        if (!chipList.remove(chip)) return
        removeView(chip.view)
        listener?.onChipDeleted(chip)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec).let {
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else it
        } - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var lineHeight = 0
        var widest = 0
        forEachChild { child ->
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += lineHeight + gap
                lineHeight = 0
            }
            x += child.measuredWidth + gap
            widest = max(widest, x - gap)
            lineHeight = max(lineHeight, child.measuredHeight)
        }
        setMeasuredDimension(
            resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(y + lineHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var lineHeight = 0
        forEachChild { child ->
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += lineHeight + gap
                lineHeight = 0
            }
            // the EditText takes the rest of its line
            val w = if (child === editText) max(child.measuredWidth, maxWidth - x) else child.measuredWidth
            child.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + w, paddingTop + y + child.measuredHeight)
            x += w + gap
            lineHeight = max(lineHeight, child.measuredHeight)
        }
    }

    private val gap get() = (4 * density).toInt()

    private inline fun forEachChild(block: (View) -> Unit) {
        for (i in 0 until childCount) getChildAt(i).takeIf { it.visibility != View.GONE }?.let(block)
    }
}
