// Stand-in for com.alamkanak.weekview.MonthLoader of the week-view library fork the app was built
// with (not served by any registry). This is a stand-in with the members the app uses.
package com.alamkanak.weekview

/** Asks its listener for a month's events and keeps them until [clear]. */
class MonthLoader(private val listener: MonthChangeListener) {

    interface MonthChangeListener {
        /** [newMonth] is 1-based (1 = January). */
        fun onMonthChange(newYear: Int, newMonth: Int): List<WeekViewEvent>
    }

    private val cache = HashMap<Int, List<WeekViewEvent>>()

    /** Events of the month, [month] 0-based as in Calendar.MONTH. */
    fun events(year: Int, month: Int): List<WeekViewEvent> =
        cache.getOrPut(year * 12 + month) { ArrayList(listener.onMonthChange(year, month + 1)) }

    fun clear() {
        cache.clear()
    }
}
