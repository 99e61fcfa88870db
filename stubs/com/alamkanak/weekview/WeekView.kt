// Stand-in for com.alamkanak.weekview.WeekView of the week-view library fork the app was built with
// (not served by any registry). This is a small stand-in with the members the app uses: days as
// columns, hours as rows, events from the month loader drawn by time and clickable.
package com.alamkanak.weekview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class WeekView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface EventClickListener {
        fun onEventClick(event: WeekViewEvent, eventRect: RectF)
    }

    interface EventLongPressListener {
        fun onEventLongPress(event: WeekViewEvent, eventRect: RectF)
    }

    interface EmptyViewLongPressListener {
        fun onEmptyViewLongPress(time: Calendar)
    }

    var dateTimeInterpreter: DateTimeInterpreter = object : DateTimeInterpreter {
        override fun interpretDate(date: Calendar) = "${date[Calendar.MONTH] + 1}/${date[Calendar.DATE]}"
        override fun interpretWeek(date: Calendar) = ""
        override fun interpretWeekColor(calendar: Calendar) = Color.BLACK
        override fun interpretTime(hour: Int) = "$hour:00"
    }
        set(value) {
            field = value
            invalidate()
        }

    var numberOfVisibleDays: Int = 3
        set(value) {
            field = max(1, value)
            invalidate()
        }

    private var eventClickListener: EventClickListener? = null
    private var eventLongPressListener: EventLongPressListener? = null
    private var emptyViewLongPressListener: EmptyViewLongPressListener? = null
    private var monthLoader: MonthLoader? = null
    private var showFirstDayOfWeekFirst = false

    private val density = resources.displayMetrics.density
    private var allDayEventHeight = (24 * density).toInt()
    private val hourHeight = 50 * density
    private val lineHeight = 18 * density
    private val headerHeight get() = lineHeight * 2 + 6 * density
    private var timeColumnWidth = 0f
    private var firstVisibleDay: Calendar = dayStart(Calendar.getInstance())
    private var scrollHours = 0.0
    private val drawnEvents = ArrayList<Pair<RectF, WeekViewEvent>>()

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12 * density; color = Color.DKGRAY }
    private val linePaint = Paint().apply { color = Color.LTGRAY; strokeWidth = 1f }
    private val eventPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val eventTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12 * density; color = Color.WHITE }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            scrollHours += distanceY / hourHeight
            invalidate()
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (abs(velocityX) <= abs(velocityY)) return false
            firstVisibleDay.add(Calendar.DATE, if (velocityX < 0) numberOfVisibleDays else -numberOfVisibleDays)
            invalidate()
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val hit = eventAt(e.x, e.y) ?: return false
            eventClickListener?.onEventClick(hit.second, RectF(hit.first))
            performClick()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val hit = eventAt(e.x, e.y)
            if (hit != null) {
                eventLongPressListener?.onEventLongPress(hit.second, RectF(hit.first))
            } else {
                timeAt(e.x, e.y)?.let { emptyViewLongPressListener?.onEmptyViewLongPress(it) }
            }
        }
    })

    fun setOnEventClickListener(listener: EventClickListener?) {
        eventClickListener = listener
    }

    fun setEventLongPressListener(listener: EventLongPressListener?) {
        eventLongPressListener = listener
    }

    fun setEmptyViewLongPressListener(listener: EmptyViewLongPressListener?) {
        emptyViewLongPressListener = listener
    }

    fun setMonthChangeListener(listener: MonthLoader.MonthChangeListener?) {
        monthLoader = listener?.let { MonthLoader(it) }
        invalidate()
    }

    fun setAllDayEventHeight(height: Int) {
        allDayEventHeight = height
        invalidate()
    }

    /** true: goToDate shows the given date in the first column; false: in the middle one. */
    fun setShowFirstDayOfWeekFirst(show: Boolean) {
        showFirstDayOfWeekFirst = show
    }

    fun goToHour(hour: Double) {
        scrollHours = hour
        invalidate()
    }

    fun goToDate(date: Calendar?) {
        if (date == null) return
        firstVisibleDay = dayStart(date)
        if (!showFirstDayOfWeekFirst) firstVisibleDay.add(Calendar.DATE, -(numberOfVisibleDays / 2))
        invalidate()
    }

    /** An all-day event ending at 00:00 takes that day too. */
    private fun within(event: WeekViewEvent, from: Calendar, to: Calendar) =
        event.startTime < to && (event.endTime > from || event.isAllDay && event.endTime >= from)

    /** Drops the loaded events; the month loader is asked again on the next draw. */
    fun notifyDatasetChanged() {
        monthLoader?.clear()
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event) || super.onTouchEvent(event)

    override fun performClick(): Boolean = super.performClick()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val interpreter = dateTimeInterpreter
        timeColumnWidth = (0..23).maxOf { textPaint.measureText(interpreter.interpretTime(it)) } + 8 * density
        val gridTop = headerHeight + allDayEventHeight
        val maxScroll = max(0.0, 24 - (height - gridTop) / hourHeight.toDouble())
        scrollHours = scrollHours.coerceIn(0.0, maxScroll)
        val columnWidth = (width - timeColumnWidth) / numberOfVisibleDays
        val hourTop = gridTop - (scrollHours * hourHeight).toFloat()

        // hour rows and the time column
        canvas.save()
        canvas.clipRect(0f, gridTop, width.toFloat(), height.toFloat())
        for (hour in 0..23) {
            val y = hourTop + hour * hourHeight
            canvas.drawLine(timeColumnWidth, y, width.toFloat(), y, linePaint)
            canvas.drawText(interpreter.interpretTime(hour), 4 * density, y + textPaint.textSize, textPaint)
        }
        canvas.restore()

        drawnEvents.clear()
        val events = loadEvents()
        for (i in 0 until numberOfVisibleDays) {
            val day = (firstVisibleDay.clone() as Calendar).apply { add(Calendar.DATE, i) }
            val left = timeColumnWidth + i * columnWidth
            canvas.drawLine(left, 0f, left, height.toFloat(), linePaint)
            // header: weekday and date in the day's colour
            textPaint.color = interpreter.interpretWeekColor(day)
            canvas.drawText(interpreter.interpretWeek(day), left + 4 * density, lineHeight, textPaint)
            canvas.drawText(interpreter.interpretDate(day), left + 4 * density, lineHeight * 2, textPaint)
            textPaint.color = Color.DKGRAY

            val dayEnd = (day.clone() as Calendar).apply { add(Calendar.DATE, 1) }
            val ofDay = events.filter { within(it, day, dayEnd) }
            val allDay = ofDay.filter { it.isAllDay }
            allDay.forEachIndexed { n, e ->
                val w = columnWidth / allDay.size
                drawEvent(canvas, e, RectF(left + n * w, headerHeight, left + (n + 1) * w, gridTop), 0f, height.toFloat())
            }
            val timed = ofDay.filter { !it.isAllDay }.sortedBy { it.startTime.timeInMillis }
            for ((e, lane, lanes) in lanes(timed)) {
                val from = max(0L, e.startTime.timeInMillis - day.timeInMillis) / 3_600_000f
                val to = max(from + 0.25f, min(24 * 3_600_000L, e.endTime.timeInMillis - day.timeInMillis) / 3_600_000f)
                val w = columnWidth / lanes
                val rect = RectF(left + lane * w, hourTop + from * hourHeight, left + (lane + 1) * w, hourTop + to * hourHeight)
                drawEvent(canvas, e, rect, gridTop, height.toFloat())
            }
        }
        canvas.drawLine(0f, headerHeight, width.toFloat(), headerHeight, linePaint)
        canvas.drawLine(0f, gridTop, width.toFloat(), gridTop, linePaint)
    }

    private fun drawEvent(canvas: Canvas, event: WeekViewEvent, rect: RectF, clipTop: Float, clipBottom: Float) {
        val r = RectF(rect.left + 1, max(rect.top, clipTop) + 1, rect.right - 1, min(rect.bottom, clipBottom) - 1)
        if (r.height() <= 0 || r.width() <= 0) return
        eventPaint.color = if (event.color != 0) event.color else Color.rgb(0x59, 0xDB, 0xE0)
        canvas.drawRoundRect(r, 2 * density, 2 * density, eventPaint)
        canvas.save()
        canvas.clipRect(r)
        canvas.drawText(event.name ?: "", r.left + 2 * density, rect.top + eventTextPaint.textSize + 2 * density, eventTextPaint)
        canvas.restore()
        drawnEvents.add(r to event)
    }

    /** Each event with its lane and the number of lanes of its group of overlapping events. */
    private fun lanes(sorted: List<WeekViewEvent>): List<Triple<WeekViewEvent, Int, Int>> {
        val result = ArrayList<Triple<WeekViewEvent, Int, Int>>()
        var group = ArrayList<Pair<WeekViewEvent, Int>>()
        val laneEnds = ArrayList<Long>()
        fun flush() {
            group.forEach { (e, lane) -> result.add(Triple(e, lane, laneEnds.size)) }
            group = ArrayList()
            laneEnds.clear()
        }
        for (e in sorted) {
            if (laneEnds.isNotEmpty() && laneEnds.max() <= e.startTime.timeInMillis) flush()
            var lane = laneEnds.indexOfFirst { it <= e.startTime.timeInMillis }
            if (lane < 0) {
                lane = laneEnds.size
                laneEnds.add(0)
            }
            laneEnds[lane] = e.endTime.timeInMillis
            group.add(e to lane)
        }
        flush()
        return result
    }

    /** Events of the months the visible days fall in, and of the month before (events reaching in). */
    private fun loadEvents(): List<WeekViewEvent> {
        val loader = monthLoader ?: return emptyList()
        val months = LinkedHashSet<Pair<Int, Int>>()
        val day = (firstVisibleDay.clone() as Calendar).apply { add(Calendar.MONTH, -1) }
        months.add(day[Calendar.YEAR] to day[Calendar.MONTH])
        for (i in 0 until numberOfVisibleDays) {
            day.time = firstVisibleDay.time
            day.add(Calendar.DATE, i)
            months.add(day[Calendar.YEAR] to day[Calendar.MONTH])
        }
        val seen = HashSet<WeekViewEvent>()
        return months.flatMap { (y, m) -> loader.events(y, m) }.filter { seen.add(it) }
    }

    private fun eventAt(x: Float, y: Float): Pair<RectF, WeekViewEvent>? = drawnEvents.lastOrNull { it.first.contains(x, y) }

    private fun timeAt(x: Float, y: Float): Calendar? {
        val gridTop = headerHeight + allDayEventHeight
        if (x < timeColumnWidth || y < gridTop) return null
        val column = ((x - timeColumnWidth) / ((width - timeColumnWidth) / numberOfVisibleDays)).toInt()
        val minutes = ((scrollHours + (y - gridTop) / hourHeight) * 60).toInt()
        return (firstVisibleDay.clone() as Calendar).apply {
            add(Calendar.DATE, column)
            add(Calendar.MINUTE, minutes)
        }
    }

    private companion object {
        fun dayStart(date: Calendar): Calendar = (date.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }
}
