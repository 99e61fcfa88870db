/*
 * Collects schedule helpers for subclasses: it reads one personal schedule row from the local
 * database, turns repeat and start-notice codes into display text, and builds the argument arrays
 * used by the daily, weekly and monthly listing searches. The instance methods need the Activity
 * context from CtlActivityBase for getString and TimeManager date formatting. The companion
 * helpers are static and derive month bounds or a week start from a date string through
 * TimeManager and ConvertManager. The two week helpers depend on getCalendarWeekPosition, whose
 * result changes with CtlScheduleList.targetStartWeek, so that value must be set before they run.
 */
package jp.bravavo.rgroup.android.googleplay

import android.database.Cursor
import android.util.Log

import java.util.Calendar

import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

open class CtlScheduleBase : CtlActivityBase() {

    /**
     * スケジュール詳細取得
     *
     * @param ras_db データーベースインスタンス
     * @param rgId スケジュール保有者のID
     * @param scheduleId スケジュールID
     * @return スケジュール詳細
     */
    fun getScheduleDetails(ras_db: Ras_db, rgId: String, scheduleId: String): Cursor? {
        // Stays null if the query throws, so callers must handle a null Cursor as well as an empty
        // one; a returned Cursor belongs to the caller, who must close it.
        var c: Cursor? = null
        // Aliasing rgId to _id gives the cursor the _id column that Android's CursorAdapter
        // requires; only rows with deleted = '0' are read, and the two ? placeholders take rgId
        // then scheduleId, in that order.
        val query = (" SELECT "
                        + "         rgId AS _id "
                        + "        ,scheduleID "
                        + "         ,scheduleSkewerID "
                        + "         ,organizerID "
                        + "         ,organizerComId "
                        + "         ,organizerName "
                        + "         ,organizerProfileName "
                        + "         ,facilityID "
                        + "         ,facilityName "
                        + "         ,participants "
                        + "         ,participantsName "
                        + "         ,stampTime "
                        + "         ,startTime "
                        + "         ,endTime "
                        + "         ,allDay "
                        + "         ,dayAfterDay "
                        + "         ,title "
                        + "         ,contents "
                        + "         ,scheduleColorID "
                        + "         ,cookieSendMail "
                        + "         ,startNotice "
                        + "         ,startNoticeMinute "
                        + "         ,startNoticeTo "
                        + "         ,repeatSchedule "
                        + "         ,repeatStartDate "
                        + "         ,repeatEndDate "
                        + "         ,repeatLimitOn "
                        + "         ,repeatWeek "
                        + "         ,agreement "
                        + "         ,useSchedule "
                + "    FROM scheduleParsonal "
                + "   WHERE rgID = ? "
                + "     AND scheduleID = ? "
                + "    AND deleted = '0' "
                + "  ; ")

        try {
            c = ras_db.getReadableDatabase().rawQuery(query, arrayOf(rgId, scheduleId))
        } catch (e: Exception) {
            // The exception is logged under CTLNAME and swallowed, so the method returns null
            // instead of throwing.
            Log.e(CTLNAME, "##### DBのエクセプション発生 ##### e=$e")
        }


        return c;
    }

    /**
     * 繰り返し文言取得
     *
     * @param repeatType 繰り返しタイプ
     * @param repeatStartDate 繰り返し開始日
     * @param repeatEndDate 繰り返し終了日
     * @param repeatWeek 繰り返し曜日
     * @return 文言
     */
    protected fun getRepeatText(repeatType: String, repeatStartDate: Calendar?, repeatEndDate: Calendar?, repeatWeek: String): String {
        // Result is the type text, then ", start～end" for types other than "0" and "", then ",
        // weekdays" for type "2"; e.g. type "2" with week "0100010" ends in ", ・" followed by the
        // index-1 and index-5 day names joined by "・".
        var ret: String = ""

        // Both dates are formatted only when the type shows the range; types "0" and "" leave
        // them empty.
        var start : String =
                if ( repeatType == "0" || repeatType == "" ) "" else TimeManager.getDateWeekCountryFormat(this, repeatStartDate!!)
        // repeatEndDate!! (like repeatStartDate!! above) throws NullPointerException for any type
        // other than "0" or "", so callers must pass both dates in that case, including for
        // unknown type codes.
        var last : String =
                if ( repeatType == "0" || repeatType == "" ) "" else TimeManager.getDateWeekCountryFormat(this, repeatEndDate!!)

        // 繰り返しタイプ
        ret = getRepeatTypeText(repeatType)

        ret += if ( repeatType == "0" || repeatType == "" ) "" else (", " + start + "～" + last)

        // Only type "2" appends the weekday list, so repeatWeek is read only for that type and may
        // be anything for the others.
        if ( repeatType == "2" ) {
            // 毎週の場合は曜日指定も表示する
            ret += ", " + getRepeatWeekText(repeatWeek)
        }
        return ret;
    }

    /**
     * 繰り返しタイプ取得
     *
     * @param repeatType 繰り返しタイプ
     * @return 文言
     */
    protected fun getRepeatTypeText(repeatType: String?): String {
        var ret: String = ""
        // Codes "1" to "4" each map to their own string; "0", "", null and any other value all
        // fall to the same default text.
        when (repeatType) {
            "1" -> ret = getString(R.string.s5175)
            "2" -> ret = getString(R.string.s5176)
            "3" -> ret = getString(R.string.s5177)
            "4" -> ret = getString(R.string.s5178)
            else -> ret = getString(R.string.s5252)
        }
        return ret;
    }

    /**
     * 繰り返し曜日取得
     *
     * @param week 繰り返し曜日
     * @return 文言
     */
    protected fun getRepeatWeekText(week: String): String {
        // week is read by position: indexes 0 to 6 each map to one fixed day-name resource, so it
        // needs at least seven characters or indexing throws StringIndexOutOfBoundsException; any
        // character other than '1' counts as off.
        var ret: String = ""

        // 各桁が '1' の曜日の名称を「・」区切りで連結する
        ret += if (week[0] == '1') getString(R.string.s5030) else ""
        // Each later day adds a leading "・", so when index 0 is not '1' the text starts with a
        // separator, e.g. "0010000" gives "・" plus the index-2 name; all zeros give an empty
        // string.
        ret += if (week[1] == '1') ("・" + getString(R.string.s5015)) else ""
        ret += if (week[2] == '1') ("・" + getString(R.string.s5053)) else ""
        ret += if (week[3] == '1') ("・" + getString(R.string.s5096)) else ""
        ret += if (week[4] == '1') ("・" + getString(R.string.s5024)) else ""
        ret += if (week[5] == '1') ("・" + getString(R.string.s5068)) else ""
        ret += if (week[6] == '1') ("・" + getString(R.string.s5072)) else ""

        return ret;
    }

    /**
     * 開始通知文言取得
     *
     * @param startNoticeMinute 通知分
     * @param startNoticeTo 通知先（自身のみ/予約対象者）
     * @return 文言
     */
    protected fun getStartNoticeText(startNoticeMinute: Int, startNoticeTo: String): String {
        var ret: String = ""
        // The values 15, 30, 60, 120, 180 and 1440 each pick their own text; 0 and every other
        // value share one text.
        when (startNoticeMinute) {
            15 -> ret = getString(R.string.s5189)
            30 -> ret = getString(R.string.s5190)
            60 -> ret = getString(R.string.s5191)
            120 -> ret = getString(R.string.s5192)
            180 -> ret = getString(R.string.s5193)
            1440 -> ret = getString(R.string.s5194)
            0 -> ret = getString(R.string.s5253)
            else -> ret = getString(R.string.s5253)
        }
        // 通知先
        ret += if (startNoticeMinute == 0) "" else (", " + (if (startNoticeTo == "participants") getString(R.string.s5196) else getString(R.string.s5195)))

        return ret;
    }

    /**
     * Stateless helpers whose arrays are positional: moving an element changes which value each
     * caller receives in that slot.
     */
    companion object {
        /**
         * 月別関連施設一覧の検索時に使用
         *
         * @param scheduleRgId 施設ID
         * @param scheduleYyyymmdd 表示対象年月
         * @return 検索対象の範囲
         */
        fun getFacilitySelectMonthArgument(scheduleRgId: String?, scheduleYyyymmdd: String): Array<String?> {

            //表示対象のカレンダー取得
            val calendar = TimeManager().stringToCalendar(scheduleYyyymmdd)
            // 月初日を取得→カレンダーから日時文字列へ
            val smonth = calendar.get(Calendar.YEAR).toString() + "-" + ConvertManager.zeroPadding(calendar.get(Calendar.MONTH) + 1, 2) + "-01"
            // 月末日を取得→カレンダーから日時文字列へ
            val lmonth = calendar.get(Calendar.YEAR).toString() + "-" + ConvertManager.zeroPadding(calendar.get(Calendar.MONTH) + 1, 2) + "-" + calendar.getActualMaximum(Calendar.DATE)

            // Five slots: company ID, rgId, first day, last day, first day again; for a date in a
            // 30-day month the day parts are "01" and "30". The month is zero-padded to two
            // digits, while the last day needs no padding because getActualMaximum gives 28 to 31.
            return arrayOf(LoginInfo.ComId, scheduleRgId, smonth, lmonth, smonth)
        }

        /**
         * 月別施設一覧・週別施設一覧の検索時に使用
         *
         * @param scheduleRgId 施設ID
         * @param scheduleYyyymmdd 表示対象年月
         * @return 検索対象の範囲
         */
        fun getFacilityMonthArgument(scheduleRgId: String?, scheduleYyyymmdd: String): Array<String?> {

            //表示対象のカレンダー取得
            val calendar = TimeManager().stringToCalendar(scheduleYyyymmdd)
            // 月初日を取得→カレンダーから日時文字列へ
            val smonth = calendar.get(Calendar.YEAR).toString() + "-" + ConvertManager.zeroPadding(calendar.get(Calendar.MONTH) + 1, 2) + "-01"
            // 月末日を取得→カレンダーから日時文字列へ
            val lmonth = calendar.get(Calendar.YEAR).toString() + "-" + ConvertManager.zeroPadding(calendar.get(Calendar.MONTH) + 1, 2) + "-" + calendar.getActualMaximum(Calendar.DATE)

            // Same bounds as getFacilitySelectMonthArgument, but slots three and four hold the
            // last day then the first day, the reverse order.
            return arrayOf(LoginInfo.ComId, scheduleRgId, lmonth, smonth, smonth)
        }

        /**
         * 日別施設一覧・月別施設一覧・週別施設一覧で使用
         *
         * @param scheduleRgId 施設ID
         * @param scheduleYyyymmdd 基準となる年月日
         * @return 検索対象の範囲
         */
        fun getFacilityDayArgument(scheduleRgId: String?, scheduleYyyymmdd: String?): Array<String?> {
            //年月日の取得
            val syyyymmdd = scheduleYyyymmdd
            // Start and end are the same string passed through unchanged, including null; it is
            // neither parsed nor normalised here.
            val lyyyymmdd = scheduleYyyymmdd

            // Same five-slot layout as the facility month helpers, with the given day as every
            // date bound.
            return arrayOf(LoginInfo.ComId, scheduleRgId, syyyymmdd, lyyyymmdd, syyyymmdd)
        }

        /**
         * 月別個人スケジュールの取得
         *
         * @param scheduleRgId 個人スケジュール保有者のID
         * @param scheduleYyyymmdd 表示対象年月
         * @return 検索対象の範囲
         */
        fun getScheduleSelectMonthArgument(scheduleRgId: String?, scheduleYyyymmdd: String): Array<String?> {

            //表示対象のカレンダー取得
            val calendar = TimeManager().stringToCalendar(scheduleYyyymmdd)
            // 月初日を取得→カレンダーから日時文字列へ
            val smonth = calendar.get(Calendar.YEAR).toString() + "-" + ConvertManager.zeroPadding(calendar.get(Calendar.MONTH) + 1, 2) + "-01"
            // 月末日を取得→カレンダーから日時文字列へ
            val lmonth = calendar.get(Calendar.YEAR).toString() + "-" + ConvertManager.zeroPadding(calendar.get(Calendar.MONTH) + 1, 2) + "-" + calendar.getActualMaximum(Calendar.DATE)

            // Personal variant without the company ID, so four slots: rgId, first day, last day,
            // first day.
            return arrayOf(scheduleRgId, smonth, lmonth, smonth)
        }

        /**
         * 週別個人スケジュールの取得
         *
         * @param scheduleRgId 個人スケジュール保有者のID
         * @param scheduleYyyymmdd 表示対象年月日
         * @return 検索対象の範囲
         */
        fun getScheduleWeekArgument(scheduleRgId: String?, scheduleYyyymmdd: String): Array<String?> {

            //表示対象のカレンダー取得
            val calendar = TimeManager().stringToCalendar(scheduleYyyymmdd)
            val today = Calendar.getInstance()
            // Works on a clone so the parsed calendar keeps its date; add() rolls month and year
            // back when the week began in the previous month.
            val cl = calendar.clone() as Calendar
            // Position of the date in its displayed week (1 = first column); moving back
            // position−1 days reaches the week's first day, e.g. with a Monday start a Wednesday
            // gives 3, so cl moves back 2 days.
            val setDate = getCalendarWeekPosition(calendar)
            var mainteDay: Int = 1
            if (setDate != 1) {
                // 週の先頭日まで戻す
                mainteDay = -(setDate - 1)
                cl.add(Calendar.DATE, mainteDay)
            }
            // 週初日を取得→カレンダーから日時文字列へ
            val sweek = cl.get(Calendar.YEAR).toString() + "-" + ConvertManager.zeroPadding(cl.get(Calendar.MONTH) + 1, 2) + "-" + ConvertManager.zeroPadding(cl.get(Calendar.DATE), 2)

            // All three date slots hold the week's first day; the week's last day is not computed
            // here.
            return arrayOf(scheduleRgId, sweek, sweek, sweek)
        }

        /**
         * 週別施設一覧で使用
         *
         * @param scheduleRgId 施設ID
         * @param scheduleYyyymmdd 表示対象年月日
         * @return 検索対象の範囲
         */
        fun getFacilityWeekArgument(scheduleRgId: String?, scheduleYyyymmdd: String): Array<String?> {

            //表示対象のカレンダー取得
            val calendar = TimeManager().stringToCalendar(scheduleYyyymmdd)
            val today = Calendar.getInstance()
            val cl = calendar.clone() as Calendar
            val setDate = getCalendarWeekPosition(calendar)
            var mainteDay: Int = 1
            if (setDate != 1) {
                // 週の先頭日まで戻す
                mainteDay = -(setDate - 1)
                cl.add(Calendar.DATE, mainteDay)
            }
            // 週初日を取得→カレンダーから日時文字列へ
            val sweek = cl.get(Calendar.YEAR).toString() + "-" + ConvertManager.zeroPadding(cl.get(Calendar.MONTH) + 1, 2) + "-" + ConvertManager.zeroPadding(cl.get(Calendar.DATE), 2)

            // Facility form of getScheduleWeekArgument, with the company ID added first and the
            // same week-start calculation.
            return arrayOf(LoginInfo.ComId, scheduleRgId, sweek, sweek, sweek)
        }

        /**
         * 月別個人スケジュールの取得
         *
         * @param scheduleRgId 個人スケジュール保有者のID
         * @param scheduleYyyymmdd 表示対象年月
         * @return 検索対象の範囲
         */
        fun getScheduleMonthArgument(scheduleRgId: String?, scheduleYyyymmdd: String): Array<String?> {

            //表示対象のカレンダー取得
            val calendar = TimeManager().stringToCalendar(scheduleYyyymmdd)
            // 月初日を取得→カレンダーから日時文字列へ
            val smonth = calendar.get(Calendar.YEAR).toString() + "-" + ConvertManager.zeroPadding(calendar.get(Calendar.MONTH) + 1, 2) + "-01"
            // 月末日を取得→カレンダーから日時文字列へ
            val lmonth = calendar.get(Calendar.YEAR).toString() + "-" + ConvertManager.zeroPadding(calendar.get(Calendar.MONTH) + 1, 2) + "-" + calendar.getActualMaximum(Calendar.DATE)

            // Slots two and three hold the last day then the first day, the reverse of
            // getScheduleSelectMonthArgument.
            return arrayOf(scheduleRgId, lmonth, smonth, smonth)
        }

        /**
         * 基準となる日付の曜日を取得
         * @param cal 基準日のカレンダーdata
         * @return 曜日の位置(*画面の設定に関連)
         */
        fun getCalendarWeekPosition(cal: Calendar): Int {
            //DAY_OF_WEEKは1が日曜日
            val w = cal.get(Calendar.DAY_OF_WEEK)
            var ww: Int = 0
            // targetStartWeek == 1 keeps Calendar's numbering, Sunday = 1 to Saturday = 7; any
            // other value makes Monday = 1 and Sunday = 7, so the result is always 1 to 7.
            if (CtlScheduleList.targetStartWeek == 1) {
                ww = w
            } else {
                // Sunday (w = 1) wraps to 7 and every other day drops by one, e.g. Monday 2
                // becomes 1.
                ww = if (w == 1) 7 else w - 1
            }
            return ww
        }

        /**
         * 日別個人スケジュールの取得
         *
         * @param scheduleRgId 個人スケジュール保有者のID
         * @param scheduleYyyymmdd 表示対象年月
         * @return 検索対象の範囲
         */
        fun getScheduleDayArgument(scheduleRgId: String?, scheduleYyyymmdd: String?): Array<String?> {
            //年月日の取得
            val syyyymmdd = scheduleYyyymmdd
            val lyyyymmdd = scheduleYyyymmdd

            // Four slots: rgId, then the given day as start, end and start again.
            return arrayOf(scheduleRgId, syyyymmdd, lyyyymmdd, syyyymmdd)
        }
    }
}
