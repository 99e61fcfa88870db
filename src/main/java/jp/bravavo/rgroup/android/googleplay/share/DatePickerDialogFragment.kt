/*
 * Shows a date picker seeded from a caller's Calendar, optionally bounded by minimum and maximum
 * dates. On selection it writes the chosen date back into that same Calendar, shows it in the
 * given TextView through TimeManager, and notifies the registered callback. Callers must build it
 * with a view and a calendar, and may call setCallbacks before it is shown.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * Dates come in through constructor arguments, which are lost if the system recreates the
 * fragment: a recreated one closes at once.
 */
open class DatePickerDialogFragment : DialogFragment, DatePickerDialog.OnDateSetListener {
    interface Callbacks {
        fun interlockDatePiker()
    }

    /**
     * Optional; when it is null, a date selection only updates the calendar and the text.
     */
    private var _callbacks: Callbacks? = null
    private lateinit var _textView: TextView
    private lateinit var _calendar: Calendar
    private var _minDate: Calendar? = null
    private var _maxDate: Calendar? = null

    /*========================
     * SetListener
    ========================*/
    fun setCallbacks(cb: Callbacks?) {
        _callbacks = cb
    }

    /** The system's constructor, when it recreates the fragment. */
    constructor() : super()

    constructor(view: TextView, calendar: Calendar) : super() {
        _textView = view
        _calendar = calendar
    }

    constructor(view: TextView, calendar: Calendar, minDate: Calendar?, maxDate: Calendar?) : super() {
        _textView = view
        _calendar = calendar
        _minDate = minDate
        _maxDate = maxDate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system: the text view, the calendar and the callbacks are gone.
        if (!::_calendar.isInitialized) {
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so no offset is needed.
        val year = _calendar[Calendar.YEAR]
        val month = _calendar[Calendar.MONTH]
        val day = _calendar[Calendar.DAY_OF_MONTH]

        val dialog: DatePickerDialog =
            DatePickerDialog(activity!!, this, year, month, day)
        if (_minDate != null) {
            // Bounds are epoch milliseconds read once at dialog creation, so later changes to
            // those Calendars do not reach the picker.
            dialog.datePicker.minDate = _minDate!!.time.time
        }
        if (_maxDate != null) {
            dialog.datePicker.maxDate = _maxDate!!.time.time
        }
        return dialog
    }

    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Changes the caller's own Calendar object, so the caller sees the picked date without any
        // return value.
        _calendar.set(year, monthOfYear, dayOfMonth)
        val date =
            TimeManager.getDateWeekCountryFormat(context!!, _calendar)
        _textView.text = date
        if (_callbacks != null) {
            _callbacks!!.interlockDatePiker()
        }
    }
}
