// Stand-in for com.alamkanak.weekview.DateTimeInterpreter of the week-view library fork the app was
// built with (not served by any registry). This is a stand-in with the members the app uses.
package com.alamkanak.weekview

import java.util.Calendar

/** Gives WeekView the texts (and day colour) of its header and time column. */
interface DateTimeInterpreter {
    fun interpretDate(date: Calendar): String

    fun interpretWeek(date: Calendar): String

    fun interpretWeekColor(calendar: Calendar): Int

    fun interpretTime(hour: Int): String
}
