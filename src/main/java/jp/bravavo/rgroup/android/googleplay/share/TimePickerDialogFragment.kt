/*
 * Shows a 24-hour time picker seeded from a Calendar passed in by the caller. When a time is set,
 * it writes the hour and minute back into that same Calendar object, puts the formatted time in
 * the given TextView, and then notifies the registered Callbacks.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.TextView
import android.widget.TimePicker

import androidx.fragment.app.DialogFragment

import java.util.Calendar

/**
 * TimePickerダイアログを表示する
 * スケジュール登録時の時間タイムピッカー用
 */
class TimePickerDialogFragment(private val _textView: TextView? = null,
                               private val _calendar: Calendar? = null): DialogFragment(), TimePickerDialog.OnTimeSetListener {

    /** コールバック関数インターフェース */
    interface Callbacks {
        /** 時刻設定時の連動処理 */
        fun interlockTimePicker()
    }
    /**
     * Optional listener; while it is null, onTimeSet only updates the Calendar and the text.
     */
    private var _callbacks: Callbacks? = null

    /**
     * Callbackリスナの利用準備
     * @param cb 時刻設定時に呼び出すコールバック
     */
    fun setCallbacks(cb: Callbacks?) {
        _callbacks = cb
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system through the constructor without arguments: the text view, the
        // calendar and the callbacks are gone, so it closes.
        if (_calendar == null) {
            // With showsDialog false, DialogFragment builds no dialog, so the !! in onCreateDialog
            // is not reached on this path.
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // カレンダーの時・分
        val hourOfDay = _calendar!!.get(Calendar.HOUR_OF_DAY)
        val minute = _calendar.get(Calendar.MINUTE)
        // ダイアログの生成、戻す
        return TimePickerDialog(activity, this,  hourOfDay, minute, true)
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // Only hour and minute change, and the date, seconds and milliseconds stay: picking 14:05
        // on a Calendar holding 09:30:20 gives 14:05:20 on the same day.
        _calendar!!.set(Calendar.HOUR_OF_DAY, hourOfDay)
        _calendar.set(Calendar.MINUTE, minute)

        val time = _calendar.time
        // The !! throws if the fragment was built with a Calendar but no TextView.
        _textView!!.text = TimeManager.getTimeCountryFormat(context, time)

        // Called last, so the callback sees both the updated Calendar and the new text.
        _callbacks?.interlockTimePicker()
    }
}
