// Stand-in for com.marcohc.robotocalendar.RobotoCalendarView of the calendar library fork the app
// was built with (not served by any registry). This is a small stand-in with the members the app
// uses: a month grid with arrows, a selected day, holiday colours and marked days.
package com.marcohc.robotocalendar

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RobotoCalendarView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    interface RobotoCalendarListener {
        fun onDayClick(daySelectedCalendar: Calendar)

        fun onDayLongClick(daySelectedCalendar: Calendar)

        fun onRightButtonClick()

        fun onLeftButtonClick()
    }

    private var current: Calendar = Calendar.getInstance()

    /** The shown month (and day within it); the object itself, as the arrows move it. */
    val calendar: Calendar
        get() = current

    private var listener: RobotoCalendarListener? = null
    private var firstDayOfWeek = Calendar.SUNDAY
    private var holidays: Set<String> = emptySet()
    private val marked = HashSet<String>()
    private var selectedDay: String? = null

    private val density = resources.displayMetrics.density
    private val title = TextView(context)
    private val weekdayCells = ArrayList<TextView>()
    private val dayCells = ArrayList<TextView>()

    init {
        orientation = VERTICAL
        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(arrow("\u25C0") { move(-1); listener?.onLeftButtonClick() })
        title.gravity = Gravity.CENTER
        title.setTypeface(title.typeface, Typeface.BOLD)
        header.addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        header.addView(arrow("\u25B6") { move(1); listener?.onRightButtonClick() })
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, (42 * density).toInt()))
        addView(row(weekdayCells))
        repeat(6) { addView(row(dayCells)) }
        dayCells.forEach { cell ->
            cell.setOnClickListener { (cell.tag as? Calendar)?.let { listener?.onDayClick(it.clone() as Calendar) } }
            cell.setOnLongClickListener {
                val day = cell.tag as? Calendar ?: return@setOnLongClickListener false
                listener?.onDayLongClick(day.clone() as Calendar)
                true
            }
        }
        update()
    }

    fun setRobotoCalendarListener(listener: RobotoCalendarListener?) {
        this.listener = listener
    }

    fun setCalendar(calendar: Calendar) {
        current = calendar.clone() as Calendar
        update()
    }

    /** [firstDayOfWeek] as Calendar.SUNDAY (1) or Calendar.MONDAY (2). */
    fun setFirstDayOfWeek(firstDayOfWeek: Int) {
        this.firstDayOfWeek = firstDayOfWeek
        update()
    }

    /** Days as "yyyy-MM-dd", shown in the Sunday colour. */
    fun setHolidayList(holidayList: List<String>) {
        holidays = HashSet(holidayList)
        update()
    }

    fun markDayAsSelectedDay(calendar: Calendar) {
        selectedDay = CalendarToString(calendar, DAY)
        update()
    }

    /** Puts a dot under the day, which has events. */
    fun markCircleImage1(calendar: Calendar) {
        marked.add(CalendarToString(calendar, DAY))
        update()
    }

    fun clearMarkCircleImage() {
        marked.clear()
        update()
    }

    fun setFocus() {
        isFocusableInTouchMode = true
        requestFocus()
    }

    private fun move(months: Int) {
        current.add(Calendar.MONTH, months)
        update()
    }

    private fun update() {
        title.text = CalendarToString(current, "yyyy/MM")
        val names = DateFormatSymbols.getInstance(Locale.getDefault()).shortWeekdays
        weekdayCells.forEachIndexed { i, cell ->
            val dayOfWeek = (firstDayOfWeek - 1 + i) % 7 + 1
            cell.text = names[dayOfWeek]
            cell.setTextColor(weekdayColor(dayOfWeek, false))
        }
        val day = (current.clone() as Calendar).apply { set(Calendar.DATE, 1) }
        day.add(Calendar.DATE, -((day[Calendar.DAY_OF_WEEK] - firstDayOfWeek + 7) % 7))
        val month = current[Calendar.MONTH]
        for (cell in dayCells) {
            val key = CalendarToString(day, DAY)
            val inMonth = day[Calendar.MONTH] == month
            cell.tag = if (inMonth) day.clone() else null
            cell.text = if (inMonth) day[Calendar.DATE].toString() else ""
            val selected = inMonth && key == selectedDay
            cell.setTextColor(if (selected) Color.WHITE else weekdayColor(day[Calendar.DAY_OF_WEEK], key in holidays))
            cell.background = if (selected) circle(SELECTED, 0) else null
            val dot = if (inMonth && key in marked) circle(if (selected) Color.WHITE else SELECTED, (5 * density).toInt()) else null
            cell.setCompoundDrawables(null, null, null, dot)
            day.add(Calendar.DATE, 1)
        }
    }

    private fun row(cells: MutableList<TextView>) = LinearLayout(context).apply {
        repeat(7) {
            val cell = TextView(context).apply {
                gravity = Gravity.CENTER
                val pad = (6 * density).toInt()
                setPadding(0, pad, 0, pad)
            }
            cells.add(cell)
            addView(cell, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    private fun arrow(text: String, onClick: () -> Unit) = TextView(context).apply {
        this.text = text
        val pad = (12 * density).toInt()
        setPadding(pad, 0, pad, 0)
        setOnClickListener { onClick() }
    }

    private fun circle(color: Int, size: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
        if (size > 0) setBounds(0, 0, size, size)
    }

    companion object {
        private const val DAY = "yyyy-MM-dd"
        private val SUNDAY = Color.rgb(0xE5, 0x39, 0x35)
        private val SATURDAY = Color.rgb(0x1E, 0x88, 0xE5)
        private val SELECTED = Color.rgb(0x42, 0x85, 0xF4)
        private val DEFAULT = Color.rgb(0x21, 0x21, 0x21)

        private fun weekdayColor(dayOfWeek: Int, holiday: Boolean) = when {
            holiday || dayOfWeek == Calendar.SUNDAY -> SUNDAY
            dayOfWeek == Calendar.SATURDAY -> SATURDAY
            else -> DEFAULT
        }

        /** Gives the text view the Sunday or Saturday colour when the day is one; else leaves it. */
        @JvmStatic
        fun setSunSatTextColor(calendar: Calendar?, textView: TextView?) {
            if (calendar == null || textView == null) return
            when (calendar[Calendar.DAY_OF_WEEK]) {
                Calendar.SUNDAY -> textView.setTextColor(SUNDAY)
                Calendar.SATURDAY -> textView.setTextColor(SATURDAY)
            }
        }

        @JvmStatic
        fun CalendarToString(calendar: Calendar?, format: String): String =
            if (calendar == null) "" else SimpleDateFormat(format, Locale.getDefault()).format(calendar.time)
    }
}
