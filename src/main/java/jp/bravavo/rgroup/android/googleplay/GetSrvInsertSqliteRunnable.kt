/*
 * Loads the month given by CtlScheduleList._calendarYyyymmdd on the running thread. It then posts
 * the reset of the three click flags and the calendar redraw to the handler, so both happen only
 * after the fetch returns.
 */
package jp.bravavo.rgroup.android.googleplay

import android.os.Handler

internal class GetSrvInsertSqliteRunnable(
    private val list: CtlScheduleList,
    private val handler: Handler
) : Runnable {

    override fun run() {
        list.getSrvScheduleMonth(CtlScheduleList._calendarYyyymmdd)
        handler.post {
            // 初回表示
            CtlScheduleList._firstShowView = false
            // 連続クリック禁止の解除
            CtlScheduleList._selectCalendar = false
            CtlScheduleList._calendarEvent = false
            // カレンダーVIEW Data 設定
            list.calendarShowViewData()
        }
    }
}
