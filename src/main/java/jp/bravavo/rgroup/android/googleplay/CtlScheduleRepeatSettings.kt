/*
 * Lets the user choose how a schedule entry repeats and returns that choice to the screen that
 * opened it. Setup reads a four-element string array from the launching intent: the type code, the
 * start date, the end date and seven weekday flags. It then selects the type and restores the
 * stored end date and weekday boxes. Tapping one of the five type rows resets the end date to a
 * default based on the start date and shows or hides the end-date and weekday rows. Tapping the
 * end date opens a date picker that receives the start date and the start plus a per-type number
 * of months. The header close button and the back key both put the repeat text, type code, end
 * date and weekday flags into the result and finish, using the shared _repeatType,
 * _repeat_start_date and _repeat_end_date state.
 */
package jp.bravavo.rgroup.android.googleplay

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import java.util.Calendar
import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.DatePickerDialogFragment
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

/**
 * 繰り返し設定
 */
class CtlScheduleRepeatSettings : CtlScheduleBase(), ControllerInterface, View.OnClickListener {

    /** Header : タイトル */
    private lateinit var txt_header_title: TextView
    /** 繰り返し : なし */
    private lateinit var layout_repeat_none: LinearLayout
    /**
     * Check-mark icons, one per type row; setRepeatScheduleType hides all five and then shows only
     * the selected one.
     */
    private lateinit var img_repeat_none: ImageView
    /** 繰り返し : 毎日 */
    private lateinit var layout_repeat_every_day: LinearLayout
    private lateinit var img_repeat_every_day: ImageView
    /** 繰り返し : 毎週 */
    private lateinit var layout_repeat_weekly: LinearLayout
    private lateinit var img_repeat_weekly: ImageView
    /** 繰り返し : 毎月 */
    private lateinit var layout_repeat_monthly: LinearLayout
    private lateinit var img_repeat_monthly: ImageView
    /** 繰り返し : 毎年 */
    private lateinit var layout_repeat_every_year: LinearLayout
    private lateinit var img_repeat_every_year: ImageView
    /** 繰り返し終了期限 */
    private lateinit var layout_repeat_date: LinearLayout
    /**
     * The start date is only displayed; it has no click listener, unlike the end date text.
     */
    private lateinit var txt_repeat_start_date: TextView
    private lateinit var txt_repeat_end_date: TextView
    private lateinit var view_repeat_date_line: View
    /**
     * The weekday row is made visible only for the weekly type "2", but its checkbox states are
     * read on every close.
     */
    private lateinit var layout_repeat_week: LinearLayout
    private lateinit var chk_repeat_week_mon: AppCompatCheckBox
    private lateinit var chk_repeat_week_tue: AppCompatCheckBox
    private lateinit var chk_repeat_week_wed: AppCompatCheckBox
    private lateinit var chk_repeat_week_thu: AppCompatCheckBox
    private lateinit var chk_repeat_week_fri: AppCompatCheckBox
    private lateinit var chk_repeat_week_sat: AppCompatCheckBox
    private lateinit var chk_repeat_week_sun: AppCompatCheckBox
    /** 変数 */
    private var _repeatType: String? = null
    /**
     * Set once from the intent in setVariables and never reassigned in this class; every end-date
     * calculation starts from it.
     */
    private var _repeat_start_date: Calendar? = null
    /**
     * Replaced on every type change by setRepeatScheduleType, and overwritten afterwards in
     * setVariables when the intent carries a stored end date.
     */
    private var _repeat_end_date: Calendar? = null

    /**
     * タイプ別の終了値
     */
    companion object {
        /** 毎日 */
        private const val REPEAT_EVERY_DAY_LIMIT = 3
        /**
         * Used as a number of days, not months: the daily default end date is the start date plus
         * 7 days.
         */
        private const val REPEAT_EVERY_DAY_DEFAULT = 7

        /** 毎週 */
        private const val REPEAT_WEEKLY_LIMIT = 6
        /**
         * 6 / 6 = 1, so the weekly default is one month after the start date.
         */
        private const val REPEAT_WEEKLY_DEFAULT = REPEAT_WEEKLY_LIMIT / 6

        /** 毎月 */
        private const val REPEAT_MONTHLY_LIMIT = 12
        /**
         * 12 / 2 = 6 months after the start date.
         */
        private const val REPEAT_MONTHLY_DEFAULT = REPEAT_MONTHLY_LIMIT / 2

        /** 毎年 */
        private const val REPEAT_EVERY_YEAR_LIMIT = 60
        /**
         * Equals the yearly month limit, so the yearly default end date sits at start plus 60
         * months, the same offset given to the picker.
         */
        private const val REPEAT_EVERY_YEAR_DEFAULT = REPEAT_EVERY_YEAR_LIMIT
    }

    /**
     * Created
     *
     * @param savedInstanceState Bundle?
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before findViews, because findViewById looks views up in it.
        setContentView(R.layout.schedule_repeat_settings)
        // Controller Name
        CTLNAME = "CtlScheduleRepeatSettings"

        setIntent()

        // 画面変数設定
        findViews()
        // Must run after findViews, because it writes into the lateinit views and would throw if
        // they were unassigned.
        setVariables()

        // SQLite保存
        getSrvInsertSqlite()
    }

    /**
     * Empty; the intent extras are read in setVariables instead.
     */
    override fun setIntent() {
    }

    /**
     * 画面部品変数設定
     */
    override fun findViews() {
        // Header : 閉じるボタン
        val img_close = findViewById<ImageView>(R.id.img_close)
        img_close.setOnClickListener(this)
        // Header : タイトル
        txt_header_title = findViewById(R.id.txt_header_title)
        // The title text comes from the string resource s5206.
        txt_header_title.text = getString(R.string.s5206)
        // 繰り返し : なし
        layout_repeat_none = findViewById(R.id.layout_repeat_none)
        layout_repeat_none.setOnClickListener(this)
        img_repeat_none = findViewById(R.id.img_repeat_none)
        // 繰り返し : 毎日
        layout_repeat_every_day = findViewById(R.id.layout_repeat_every_day)
        layout_repeat_every_day.setOnClickListener(this)
        img_repeat_every_day = findViewById(R.id.img_repeat_every_day)
        // 繰り返し : 毎週
        layout_repeat_weekly = findViewById(R.id.layout_repeat_weekly)
        layout_repeat_weekly.setOnClickListener(this)
        img_repeat_weekly = findViewById(R.id.img_repeat_weekly)
        // 繰り返し : 毎月
        layout_repeat_monthly = findViewById(R.id.layout_repeat_monthly)
        layout_repeat_monthly.setOnClickListener(this)
        img_repeat_monthly = findViewById(R.id.img_repeat_monthly)
        // 繰り返し : 毎年
        layout_repeat_every_year = findViewById(R.id.layout_repeat_every_year)
        layout_repeat_every_year.setOnClickListener(this)
        img_repeat_every_year = findViewById(R.id.img_repeat_every_year)
        // 繰り返し終了期限
        layout_repeat_date = findViewById(R.id.layout_repeat_date)
        txt_repeat_start_date = findViewById(R.id.txt_repeat_start_date)
        txt_repeat_end_date = findViewById(R.id.txt_repeat_end_date)
        // The only date control with a listener; onClick opens the picker for it.
        txt_repeat_end_date.setOnClickListener(this)
        view_repeat_date_line = findViewById(R.id.view_repeat_date_line)
        layout_repeat_week = findViewById(R.id.layout_repeat_week)
        chk_repeat_week_mon = findViewById(R.id.chk_repeat_week_mon)
        chk_repeat_week_tue = findViewById(R.id.chk_repeat_week_tue)
        chk_repeat_week_wed = findViewById(R.id.chk_repeat_week_wed)
        chk_repeat_week_thu = findViewById(R.id.chk_repeat_week_thu)
        chk_repeat_week_fri = findViewById(R.id.chk_repeat_week_fri)
        chk_repeat_week_sat = findViewById(R.id.chk_repeat_week_sat)
        chk_repeat_week_sun = findViewById(R.id.chk_repeat_week_sun)
    }

    /**
     * 画面チェックの後の初期設定変数
     */
    override fun setVariables() {
        // 既存データを復元
        val extra_params = intent.getStringArrayExtra("ExtraKeyParams")!!
        // 繰り返し種別
        var repeatType = extra_params[0]
        // An empty type string is treated as "0", the no-repeat type.
        if (repeatType == "") repeatType = "0"
        // 繰り返し開始
        _repeat_start_date = TimeManager().stringToCalendar(extra_params[1])
        // 繰り返し終了
        val repeatEndDate = extra_params[2]
        // 繰り返し曜日
        val repeatWeek = extra_params[3]

        // 既存入力データ設定
        // 繰り返し種別
        setRepeatScheduleType(repeatType)
        // 繰り返し開始
        txt_repeat_start_date.text = TimeManager.getDateWeekCountryFormat(this, _repeat_start_date!!)
        // 繰り返し終了
        if (repeatEndDate != "") {
            // This runs after setRepeatScheduleType on purpose, so the stored end date replaces
            // the default it just computed; if the stored value is empty, the computed default
            // stays.
            _repeat_end_date = TimeManager().stringToCalendar(repeatEndDate)
            txt_repeat_end_date.text = TimeManager.getDateWeekCountryFormat(this, _repeat_end_date!!)
        }
        // 繰り返し曜日
        if (repeatWeek != "") {
            // Index 0 to 6 map to Monday through Sunday, the same order createRepeatWeekValue
            // writes. A non-empty value shorter than seven characters would throw when indexed.
            if (repeatWeek[0] == '1') chk_repeat_week_mon.isChecked = true
            if (repeatWeek[1] == '1') chk_repeat_week_tue.isChecked = true
            if (repeatWeek[2] == '1') chk_repeat_week_wed.isChecked = true
            if (repeatWeek[3] == '1') chk_repeat_week_thu.isChecked = true
            if (repeatWeek[4] == '1') chk_repeat_week_fri.isChecked = true
            if (repeatWeek[5] == '1') chk_repeat_week_sat.isChecked = true
            if (repeatWeek[6] == '1') chk_repeat_week_sun.isChecked = true
        } else {
            // 曜日が存在しない場合は、始まりの曜日のみチェック
            setWeekCheck(_repeat_start_date!!)
        }
    }

    /**
     * 入力画面からUI変数へ
     */
    override fun contentsFromView() {
    }

    /**
     * SQLite保存
     */
    override fun getSrvInsertSqlite() {
    }

    /**
     * 準備調査依頼追加のDB読後処理
     *
     * @return Int : 0
     */
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        // Always returns 0.
        return 0
    }

    /**
     * Click Event Listener
     *
     * @param v View
     */
    override fun onClick(v: View) {
        // Dispatches on the clicked view's id; each type row passes its code "0" to "4" to
        // setRepeatScheduleType.
        when (v.id) {
            // Header : 閉じるボタン
            R.id.img_close -> {
                // 閉じる
                returnResult()
            }
            // 繰り返し : なし
            R.id.layout_repeat_none -> setRepeatScheduleType("0")
            // 繰り返し : 毎日
            R.id.layout_repeat_every_day -> setRepeatScheduleType("1")
            // 繰り返し : 毎週
            R.id.layout_repeat_weekly -> setRepeatScheduleType("2")
            // 繰り返し : 毎月
            R.id.layout_repeat_monthly -> setRepeatScheduleType("3")
            // 繰り返し : 毎年
            R.id.layout_repeat_every_year -> setRepeatScheduleType("4")
            // 繰り返し終了期限
            R.id.txt_repeat_end_date -> {
                // 繰り返し終了日の限度計算
                val minRepeatDate = _repeat_start_date!!.clone() as Calendar
                // Adds a type-specific number of months to a clone of the start date, so the start
                // date is not changed. For example, type "2" gives the start plus 6 months. Type
                // "0" adds nothing, so the value equals the start date. _repeat_end_date is
                // non-null here because setVariables already ran setRepeatScheduleType.
                when (_repeatType) {
                    "1" -> minRepeatDate.add(Calendar.MONTH, REPEAT_EVERY_DAY_LIMIT)
                    "2" -> minRepeatDate.add(Calendar.MONTH, REPEAT_WEEKLY_LIMIT)
                    "3" -> minRepeatDate.add(Calendar.MONTH, REPEAT_MONTHLY_LIMIT)
                    "4" -> minRepeatDate.add(Calendar.MONTH, REPEAT_EVERY_YEAR_LIMIT)
                }
                // 日付
                val dp = DatePickerDialogFragment(
                    txt_repeat_end_date,
                    _repeat_end_date!!,
                    _repeat_start_date,
                    minRepeatDate
                )
                // Show Fragment
                dp.show(supportFragmentManager, null)
            }
        }
    }

    /**
     * 端末の「戻る」キーが押された時の処理
     *
     * @param keyCode Int
     * @param event KeyEvent
     * @return Boolean
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is handled the same as the close button and consumed by returning true. Other keys
        // return false without calling the superclass.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                returnResult()
                return true
            }
        }
        return false
    }

    /**
     * 入力数値により、繰り返し種別決定
     */
    private fun returnResult() {
        // Builds the seven-character weekday string from the current checkbox states.
        var repeat_week_value = createRepeatWeekValue()
        // If no weekday is checked, the start date's weekday is checked and the string is rebuilt,
        // so the result always has at least one '1'. For example, a Wednesday start gives
        // "0010000". This runs for every type, not only weekly.
        if (repeat_week_value == "0000000") {
            setWeekCheck(_repeat_start_date!!)
            repeat_week_value = createRepeatWeekValue()
        }
        // 表示用繰り返しテキストを生成
        val repeatText = getRepeatText(_repeatType!!, _repeat_start_date!!, _repeat_end_date!!, repeat_week_value)
        // 値の返却
        val data = Intent()
        // ResultKey1 holds the display text built by getRepeatText from the type, start date, end
        // date and weekday string.
        data.putExtra("ResultKey1", repeatText)
        data.putExtra("ResultKey2", _repeatType)
        // The end date is returned as a string produced by ConvertManager.CalendarToStringDate,
        // while the start date is not returned.
        data.putExtra("ResultKey3", ConvertManager.CalendarToStringDate(_repeat_end_date!!))
        data.putExtra("ResultKey4", repeat_week_value)
        // RESULT_OK is set on every exit path, including back, so the caller always receives the
        // current selection.
        this.setResult(RESULT_OK, data)
        finish()
    }

    /**
     * 繰り返し種別により設定と表示を実行
     * @param repeatType String
     */
    private fun setRepeatScheduleType(repeatType: String) {
        // なし
        img_repeat_none.visibility = View.INVISIBLE
        // 毎日
        img_repeat_every_day.visibility = View.INVISIBLE
        // 毎週
        img_repeat_weekly.visibility = View.INVISIBLE
        // 毎月
        img_repeat_monthly.visibility = View.INVISIBLE
        // 毎年
        img_repeat_every_year.visibility = View.INVISIBLE
        // 終了日
        layout_repeat_date.visibility = View.INVISIBLE
        // All type-dependent views are hidden first, so only the branch below decides what is
        // visible; type "0" leaves the end-date and weekday rows hidden.
        view_repeat_date_line.visibility = View.INVISIBLE
        // 曜日
        layout_repeat_week.visibility = View.INVISIBLE

        // 繰り返し終了日の年月日取得
        val repeat_end_date = Calendar.getInstance()
        // Copies only year, month and day from the start date into a new Calendar from
        // getInstance, so its time fields keep the current time and the start calendar is never
        // modified.
        repeat_end_date.set(
            _repeat_start_date!![Calendar.YEAR],
            _repeat_start_date!![Calendar.MONTH],
            _repeat_start_date!![Calendar.DAY_OF_MONTH]
        )

        // 繰り返し種別
        _repeatType = repeatType

        // Chooses the default end date from the start date. For a start on day 10 of a month: "1"
        // gives day 17, "2" gives day 10 one month later, "3" gives six months later and "4" gives
        // 60 months later. "0" leaves it equal to the start date.
        when (repeatType) {
            // 繰り返しなし
            "0" -> {
                // チェック
                img_repeat_none.visibility = View.VISIBLE
            }
            // 毎日
            "1" -> {
                // 日チェック
                img_repeat_every_day.visibility = View.VISIBLE
                // 終了日
                layout_repeat_date.visibility = View.VISIBLE
                // The daily default of 7 days is far below the 3-month offset that onClick gives
                // the picker for this type.
                view_repeat_date_line.visibility = View.VISIBLE
                // 開始日から、 7日後
                repeat_end_date!!.add(
                    Calendar.DAY_OF_MONTH,
                    REPEAT_EVERY_DAY_DEFAULT
                )
            }
            // 毎週
            "2" -> {
                // チェック
                img_repeat_weekly.visibility = View.VISIBLE
                // 終了日
                layout_repeat_date.visibility = View.VISIBLE
                // Weekly is the only type that also shows the weekday checkboxes.
                view_repeat_date_line.visibility = View.VISIBLE
                // 曜日
                layout_repeat_week.visibility = View.VISIBLE
                // 開始日から、 1ヶ月後
                repeat_end_date.add(
                    Calendar.MONTH,
                    REPEAT_WEEKLY_LIMIT / 6
                )
            }
            // 毎月
            "3" -> {
                // チェック
                img_repeat_monthly.visibility = View.VISIBLE
                // 終了日
                layout_repeat_date.visibility = View.VISIBLE
                // 12 / 2 gives a default end six months after the start date.
                view_repeat_date_line.visibility = View.VISIBLE
                // 開始日から、 6ヶ月後
                repeat_end_date.add(
                    Calendar.MONTH,
                    REPEAT_MONTHLY_LIMIT / 2
                )
            }
            // 毎年
            "4" -> {
                // チェック
                img_repeat_every_year.visibility = View.VISIBLE
                // 終了日
                layout_repeat_date.visibility = View.VISIBLE
                // Yearly adds 60 months, five years, matching REPEAT_EVERY_YEAR_DEFAULT.
                view_repeat_date_line.visibility = View.VISIBLE
                // 開始日から、 60ヶ月
                repeat_end_date.add(
                    Calendar.MONTH,
                    REPEAT_EVERY_YEAR_LIMIT
                )
            }
        }

        // フィールド変数の設定
        _repeat_end_date = repeat_end_date
        // 繰り返し終了
        val repeatEndDateStr = TimeManager.getDateWeekCountryFormat(this, repeat_end_date)

        // タイトル繰り返し終了
        txt_repeat_end_date.text = repeatEndDateStr
    }

    /**
     * 始まりの曜日のチェックを付ける
     *
     * @param cal Calendar
     */
    private fun setWeekCheck(cal: Calendar) {
        // Calendar.DAY_OF_WEEK values map to the matching checkbox. This only sets a check and
        // never clears the others, so any boxes already checked stay checked.
        when (cal[Calendar.DAY_OF_WEEK]) {
            // 日曜日
            Calendar.SUNDAY -> chk_repeat_week_sun.isChecked = true
            // 月曜日
            Calendar.MONDAY -> chk_repeat_week_mon.isChecked = true
            // 火曜日
            Calendar.TUESDAY -> chk_repeat_week_tue.isChecked = true
            // 水曜日
            Calendar.WEDNESDAY -> chk_repeat_week_wed.isChecked = true
            // 木曜日
            Calendar.THURSDAY -> chk_repeat_week_thu.isChecked = true
            // 金曜日
            Calendar.FRIDAY -> chk_repeat_week_fri.isChecked = true
            // 土曜日
            Calendar.SATURDAY -> chk_repeat_week_sat.isChecked = true
        }
    }

    /**
     * 繰り返し週文字列作成
     *
     * @return String
     */
    private fun createRepeatWeekValue(): String {
        // Appends one '1' or '0' per checkbox from Monday to Sunday. For example, Monday and
        // Friday checked gives "1000100", the same format setVariables parses.
        val repeat_week_value = StringBuilder()
        repeat_week_value.append(if (chk_repeat_week_mon.isChecked) "1" else "0")
        repeat_week_value.append(if (chk_repeat_week_tue.isChecked) "1" else "0")
        repeat_week_value.append(if (chk_repeat_week_wed.isChecked) "1" else "0")
        repeat_week_value.append(if (chk_repeat_week_thu.isChecked) "1" else "0")
        repeat_week_value.append(if (chk_repeat_week_fri.isChecked) "1" else "0")
        repeat_week_value.append(if (chk_repeat_week_sat.isChecked) "1" else "0")
        repeat_week_value.append(if (chk_repeat_week_sun.isChecked) "1" else "0")
        return repeat_week_value.toString()
    }
}
