// Stand-in for com.alamkanak.weekview.WeekViewEvent of the week-view library fork the app was built
// with (not served by any registry). This is a stand-in with the members the app uses.
package com.alamkanak.weekview

import java.util.Calendar

/** One event drawn by WeekView, from [startTime] to [endTime]. */
class WeekViewEvent(
    id: Int,
    val name: String?,
    location: String?,
    val startTime: Calendar,
    val endTime: Calendar,
    val isAllDay: Boolean,
    organizerComId: String?,
    val scheduleId: String?,
    scheduleSkewerId: String?
) {
    var color: Int = 0
}
