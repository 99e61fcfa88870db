/*
 * Refreshes the schedule screen after a calendar change, but only while the date this task carries
 * still matches the one on screen. In "day" or "week" mode it clears the event list, redraws, and
 * fetches the previous or next month on a new thread. In any other mode it empties the month grid
 * and rebuilds it. It shares fields of CtlScheduleList and CtlScheduleMonthList with the other
 * runnables.
 */
package jp.bravavo.rgroup.android.googleplay

import android.view.View
import android.view.ViewGroup

import java.util.Calendar

import jp.bravavo.rgroup.android.googleplay.share.ConvertManager

/**
 * ラップクラス
 * カレンダー
 */
internal class CalendarThreadRunnable(private val calendarThread: CtlScheduleList.calendarThread) : Runnable {
    override fun run() {
        // These three flags are cleared first, so they end up false even when a stale date makes
        // run return early below.
        CtlScheduleList._firstShowView = false
        CtlScheduleList._selectCalendar = false
        CtlScheduleList._calendarEvent = false

        // 日付が違うときは何もしない
        if (calendarThread.list._calendarView == "day" || 
            calendarThread.list._calendarView == "week") {
            val calendarDate = ConvertManager.CalendarToStringDate(
                CtlScheduleList.robotoCalendarView!!.calendar)
            // Skipped only when the dates differ and selectDate is still true; DayThreadRunnable
            // sets selectDate to false after its redraw.
            if (calendarThread.ymd != calendarDate && calendarThread.list.selectDate == true) return

            // イベントの初期化
            calendarThread.list.events.clear()
            calendarThread.list.showViewData()

            // 前月次月データの取得
            Thread {
                if (calendarThread.left) {
                    // マイナス
                    val calendar = CtlScheduleList.robotoCalendarView!!.calendar.clone() as Calendar
                    calendar[Calendar.DATE] = 1
                    calendar.add(Calendar.MONTH, -1)                                    // 前月
                    val mon = ConvertManager.CalendarToStringDate(calendar)             // 前月の日付指定

                    // 前月データの取得
                    calendarThread.list.getSrvScheduleMonth(mon)
                } else {
                    // プラス
                    val calendar = CtlScheduleList.robotoCalendarView!!.calendar.clone() as Calendar
                    calendar[Calendar.DATE] = 1
                    calendar.add(Calendar.MONTH, 1)                                     // 次月
                    val mon = ConvertManager.CalendarToStringDate(calendar)             // 次月の日付指定

                    // 次月データの取得
                    calendarThread.list.getSrvScheduleMonth(mon)
                }
            }.start()
        } else {
            // 日付が違うときは何もしない
            val cal = CtlScheduleMonthList.currentMonthCalendar!!
            val calendarDate = ConvertManager.CalendarToStringDate(cal)
            if (calendarThread.ymd != calendarDate) return

            // 月カレンダーの日単位の予定を消去
            for (monthSetScheduleCount in 1..42) {
                CtlScheduleMonthList.monthSetSchedule =
                    CtlScheduleMonthList._monthCalendarView!!.findViewWithTag<View>("monthSetSchedule$monthSetScheduleCount") as ViewGroup
                CtlScheduleMonthList.monthSetSchedule!!.removeAllViews()
            }
            calendarThread.list.showMonth()
            calendarThread.list.setOneDay()
            CtlScheduleList.ctlScheduleMonthList!!.updateView()
            CtlScheduleList._sizeCheck = false
        }
    }
}
