/*
 * Redraws the schedule view for a tapped day while that day still matches
 * CtlScheduleList._targetShowMonth, then marks it on the calendar and clears selectDate. Any
 * Exception is caught and logged rather than thrown.
 */
package jp.bravavo.rgroup.android.googleplay

import android.util.Log

import jp.bravavo.rgroup.android.googleplay.share.ConvertManager

/**
 * ラップクラス
 * カレンダー
 */
internal class DayThreadRunnable(
    private val dayThread: CtlScheduleList.dayThread
) : Runnable {

    override fun run() {
        try {
            // 日付が違うときは何もしない
            var calendar = CtlScheduleList._targetShowMonth
            var calendarDate = ConvertManager.CalendarToStringDate(calendar)
            if (dayThread.ymd != calendarDate) {
                return
            }

            // イベントの初期化
            dayThread.list.events.clear()
            dayThread.list.showViewData()
            CtlScheduleList.robotoCalendarView!!.markDayAsSelectedDay(CtlScheduleList._targetShowMonth)
            // Clearing selectDate lets a later CalendarThreadRunnable proceed even when its date
            // differs.
            dayThread.list.selectDate = false
        } catch (e: Exception) {
            Log.e("CtlScheduleList", "##### エクセプション発生 dayThread  ##### e=$e")
        }
    }
}
