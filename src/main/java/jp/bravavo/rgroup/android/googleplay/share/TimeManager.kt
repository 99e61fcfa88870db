/*
 * Parses fixed-layout date strings into Calendar values, shifts them by hours, days or months, and
 * formats results as text. Instance methods read year, month, day and time from fixed substring
 * offsets, change them with Calendar.set and Calendar.add, then format them back through
 * date2string or date2stringYmd. Companion functions build locale-aware labels from Android's
 * DateFormat and string resources. getDiffTimeString turns a minute count into a relative label,
 * or into a full date once the count reaches two days. No fields are held, so calls share no state
 * and need no order.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.Context
import android.text.format.DateFormat
import jp.bravavo.rgroup.android.googleplay.R
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * Has no properties or constructor arguments, so any instance behaves the same; the companion
 * functions need no instance at all.
 */
class TimeManager {
    /**
     * 文字列から時間に変換
     * 20140606 11:09:18もしくは2014/06/06 11:09:18
     * @param value yyyy/MM/dd HH:mm:ss
     * @return Calendar
     */
    fun stringToCalendar(value: String): Calendar {
        // 半角スペースで発行年月日と時刻を分ける。
        val aryTmp = value.split(" ".toRegex()).toTypedArray()
        var tmpDate = ""
        // An 8-character date part is taken as yyyyMMdd and given slashes, so "20140606" becomes
        // "2014/06/06"; the fixed offsets below then serve both input forms.
        tmpDate = if (aryTmp[0].length == 8) {
            aryTmp[0].substring(0, 4) + "/" + aryTmp[0].substring(4, 6) + "/" + aryTmp[0].substring(6, 8)
        } else {
            aryTmp[0]
        }
        // Stays 0 when there is no space-separated time part, which selects the midnight branch
        // below.
        var lenTime = 0
        if (aryTmp.size > 1) {
            lenTime = aryTmp[1].length
        }
        // 発行日付（年月日時間）の文字列をカレンダークラスに時間を設定する。
        val cal = Calendar.getInstance()
        // 可能な限りの制約をかける
        cal.isLenient = false
        // 年設定
        val year = tmpDate.substring(0, 4).toInt()
        // 月は0始まり
        val month = tmpDate.substring(5, 7).toInt()
        // Offsets 0–4, 5–7 and 8–10 need a slash-style date of at least 10 characters; shorter
        // input throws StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
        val day = tmpDate.substring(8, 10).toInt()
        // clear() zeroes every field, including seconds and milliseconds, so parts missing from
        // the string are not filled from the current time.
        cal.clear()
        // Sets year, month and day, with the month made 0-based: "06" becomes 5 for June.
        cal[year, month - 1] = day
        // Leniency is off, so an out-of-range value such as June 31 is not rejected here; it
        // throws IllegalArgumentException when a computed value is first read, for example through
        // cal.time.
        if (lenTime == 0) {
            cal[Calendar.HOUR_OF_DAY] = 0
            cal[Calendar.MINUTE] = 0
        } else {
            // Splits on runs of ':' or '.', so "11:09:18.250" gives hour 11, minute 9, second 18
            // and millisecond 250; missing trailing parts stay 0 from clear().
            val aryTime = Pattern.compile("[:\\.]+").split(aryTmp[1])
            if (aryTime.size > 0) {
                cal[Calendar.HOUR_OF_DAY] = aryTime[0].toInt()
            }
            if (aryTime.size > 1) {
                cal[Calendar.MINUTE] = aryTime[1].toInt()
            }
            if (aryTime.size > 2) {
                cal[Calendar.SECOND] = aryTime[2].toInt()
            }
            if (aryTime.size > 3) {
                cal[Calendar.MILLISECOND] = aryTime[3].toInt()
            }
        }
        return cal
    }

    /**
     * カレンダーを文字列に変換
     * @param cal Calendar
     * @return String yyyy/MM/dd HH:mm
     */
    fun date2string(cal: Calendar): String {
        // Formats in the default time zone and locale and drops seconds, so the output can be
        // parsed back by addHour.
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm")
        return sdf.format(cal.time)
    }

    fun date2stringYmd(cal: Calendar): String {
        val sdf = SimpleDateFormat("yyyyMMdd")
        return sdf.format(cal.time)
    }

    /**
     * Reads the "yyyy/MM/dd HH:mm" layout at offsets 0, 5, 8, 11 and 14; "2014/06/06 23:30" with i
     * = 2 gives "2014/06/07 01:30", and a negative i moves back.
     */
    fun addHour(yyyymmddhhmm: String, i: Int): String {
        val year = yyyymmddhhmm.substring(0, 4).toInt()
        val month = yyyymmddhhmm.substring(5, 7).toInt() - 1
        val day = yyyymmddhhmm.substring(8, 10).toInt()
        val hour = yyyymmddhhmm.substring(11, 13).toInt()
        val minute = yyyymmddhhmm.substring(14, 16).toInt()
        // 年月日の設定(月は0から始める)
        val cal = Calendar.getInstance()
        // Sets year, month, day, hour of day and minute; seconds and milliseconds keep the current
        // time's values, which the output format hides.
        cal[year, month, day, hour] = minute
        // Adding hours carries into the date, so crossing midnight or a month end also changes the
        // day and month.
        cal.add(Calendar.HOUR, i)
        return date2string(cal)
    }

    /**
     * Reads yyyyMMdd; "20140131" with i = 1 rolls over to "20140201".
     */
    fun addDate(yyyymmdd: String, i: Int): String {
        val year = yyyymmdd.substring(0, 4).toInt()
        val month = yyyymmdd.substring(4, 6).toInt() - 1
        val day = yyyymmdd.substring(6, 8).toInt()
        // 年月日の設定(月は0から始める)
        val cal = Calendar.getInstance()
        // Sets time to 00:00 before adding days, so the result depends only on the date digits.
        cal[year, month, day, 0] = 0
        cal.add(Calendar.DATE, i)
        return date2stringYmd(cal)
    }

    /**
     * Reads yyyyMMdd and returns yyyyMMdd so that results can be chained.
     */
    fun addMonth(yyyymmdd: String, i: Int): String {
        val year = yyyymmdd.substring(0, 4).toInt()
        val month = yyyymmdd.substring(4, 6).toInt() - 1
        val day = yyyymmdd.substring(6, 8).toInt()
        // 年月日の設定(月は0から始める)
        val cal = Calendar.getInstance()
        cal[year, month, day, 0] = 0
        // Calendar.add pins the day to the target month's length: "20140131" plus one month gives
        // "20140228".
        cal.add(Calendar.MONTH, i)
        return date2stringYmd(cal)
    }

    /**
     * Ignores the day digits and returns the first of that month at 00:00; seconds and
     * milliseconds keep the current time's values.
     */
    fun getMonthFirstDate(yyyymmdd: String): Calendar {
        val year = yyyymmdd.substring(0, 4).toInt()
        val month = yyyymmdd.substring(4, 6).toInt() - 1
        val cal = Calendar.getInstance()
        cal[year, month, 1, 0] = 0
        return cal
    }

    //分を30分単位に切り捨てる(01:15 → 01:00)
    fun cutHalfTime(_timeMinute: String?): String? {
        if (_timeMinute == null)
            return null
        var time: String? = null
        // Expects "HH:mm", with the hour at offsets 0–2 and the minutes at 3–5.
        val hour = _timeMinute.substring(0, 2)
        val min = _timeMinute.substring(3, 5)
        val iMinute = Integer.valueOf(min)
        var minute = min
        // Only minutes strictly between the bounds change, so "01:45" becomes "01:30", while "00",
        // "30" and any value of 60 or more pass through unchanged.
        if (0 < iMinute && iMinute < 30) minute = "00" else if (30 < iMinute && iMinute < 60) minute = "30"
        time = "$hour:$minute"
        return time
    }

    /**
     * Pads each part to at least two digits: (2014, 6, 5) gives "20140605". The month is written
     * as given, with no 0-based adjustment.
     */
    fun intYyyymmddToString(_year: Int, _month: Int, _day: Int): String {
        var yyyymmdd = ""
        val year = String.format("%02d", _year)
        val month = String.format("%02d", _month)
        val day = String.format("%02d", _day)
        yyyymmdd = year + month + day
        return yyyymmdd
    }

    /**
     * Always gives a one-kanji weekday, whatever the device locale; getWeekFromCalendar is the
     * localized variant.
     */
    fun getWeekJpnFromCalendar(calScheduleDay: Calendar): String {
        val week = StringBuffer()
        when (calScheduleDay.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> week.append("日")
            Calendar.MONDAY -> week.append("月")
            Calendar.TUESDAY -> week.append("火")
            Calendar.WEDNESDAY -> week.append("水")
            Calendar.THURSDAY -> week.append("木")
            Calendar.FRIDAY -> week.append("金")
            Calendar.SATURDAY -> week.append("土")
        }
        return week.toString()
    }

    /**
     * Needs at least 8 characters; "20140606" becomes "2014/06/06".
     */
    fun addSlashyyyymmdd(_yyyymmdd: String): String {
        val yyyyString = _yyyymmdd.substring(0, 4)
        val mmomothString = _yyyymmdd.substring(4, 6)
        val dddothString = _yyyymmdd.substring(6, 8)
        return "$yyyyString/$mmomothString/$dddothString"
    }

    companion object {
        /**
         * 時間から文字列に変換.
         * @param date 時間
         * @param pattern フォーマット
         * @return String
         */
        fun dateToString(date: Date?, pattern: String?): String {
            // Uses the default locale; a null date throws NullPointerException from the !!.
            val sdf = SimpleDateFormat(pattern)
            return sdf.format(date!!)
        }

        fun getDateString(date: Date?): String {
            val sdf = SimpleDateFormat("yyyy/MM/dd")
            return sdf.format(date!!)
        }

        /**
         * Gives "m:ss" below an hour and "h:mm:ss" from an hour up: 3725 becomes "1:02:05" and 75
         * becomes "1:15". Non-numeric, zero or negative input gives "0:00".
         */
        @JvmStatic
        fun getTimeStringFromSecond(secValue: String): String {
            var totalTime = "00:00:00"
            var sec = 0
            try {
                sec = secValue.toInt()
            } catch (ex: Exception) {
                ex.printStackTrace()
                sec = 0
            }
            var hour = 0
            var minute = 0
            var second = 0
            if (sec > 0) {
                // Total whole minutes; hour and minute come from it, and second from the raw
                // total.
                val calcTime = sec / 60
                hour = calcTime / 60
                minute = calcTime % 60
                second = sec % 60
            }
            //時間
            totalTime = if (hour > 0) {
                "$hour:"
            } else {
                "$minute:"
            }
            //分
            totalTime += if (hour > 0) {
                String.format("%02d", minute) + ":"
            } else {
                String.format("%02d", second)
            }
            //秒
            totalTime += if (hour > 0) {
                String.format("%02d", second)
            } else {
                ""
            }
            return totalTime
        }

        /**
         * Any exception, such as a non-numeric diffMinute or an unparseable registDate, is caught
         * and gives an empty string.
         */
        @JvmStatic
        fun getDiffTimeString(context: Context, registDate: String?, diffMinute: String, isDateFormat: Boolean): String {
            var timeString: String = ""
            try {
                var diff = 0
                diff = diffMinute.toInt()

                // Thresholds: 2880 or more shows the localized date and time of registDate;
                // 1440–2879 shows "1" plus the day label; below that, whole hours or else minutes
                // are shown.
                if (diff >= 2880) {
                    //2日以上（２８８０分以上で２日ということとする）は日時を直接出す
                    val date2 = Date(registDate)
                    // Parses with the Date(String) constructor; a parse failure lands in the catch
                    // below.
                    timeString = getDateTimeCountryFormat(context, date2)
                    if (isDateFormat) {
                        //日付のみ切り出し。

                        val locale = Locale.getDefault()
                        val lang = locale.language
                        // For Korean, joins the first three space-separated tokens with no
                        // separator, or keeps only the first token if there are fewer. Other
                        // languages keep the text before the first space, which drops the time
                        // appended by getDateTimeCountryFormat.
                        if (lang == "ko") {
                            val splitString = timeString.split(" ".toRegex()).toTypedArray()
                            if (splitString.size > 2) {
                                timeString = splitString[0] + splitString[1] + splitString[2] //年 + 月 + 日
                            } else {
                                timeString = splitString[0]
                            }
                        } else {
                            timeString = timeString.split(" ".toRegex()).toTypedArray()[0]
                        }
                    }
                }
                //1440分以上は1日と表示
                else if (diff >= 1440) {
                    timeString = "1" + context.getString(R.string.s5111) //day
                } else {
                    //1時間以上は時間のみを出力する
                    var hourDiff = 0
                    var minuteDiff = 0
                    // A zero or negative diff leaves both values at 0, giving "0" plus the minute
                    // label.
                    if (diff > 0) {
                        hourDiff = diff / 60
                        minuteDiff = diff % 60 //分を算出
                    }
                    // 150 minutes gives hourDiff 2, so "2" plus the hour label; the leftover 30
                    // minutes are not shown.
                    timeString = if (hourDiff > 0) {
                        Integer.toString(hourDiff) + context.getString(R.string.s5110) //hour
                    } else {
                        Integer.toString(minuteDiff) + context.getString(R.string.s5109) //minute
                    }
                }
            } catch (ex: Exception) {
                timeString = ""
            }

            return timeString
        }

        /**
         * Compares the localized date strings of registDate and now: the same day shows only the
         * time, any other day only the date. Parse errors are not caught here.
         */
        @JvmStatic
        fun getDiffTimeStringOneDay(context: Context?, registDate: String?): String {
            val date2 = Date(registDate)
            //日付
            val dateCountryFormat = TimeManager.getDateCountryFormat(context, date2)
            //日付が同じ場合、「時間」にマッピングするようにする
            val dateNow = Date()
            val dateDiff = TimeManager.getDateCountryFormat(context, dateNow)
            var timefinal = ""
            if (dateCountryFormat != dateDiff) {
                timefinal = dateCountryFormat
            } else {
                timefinal = TimeManager.getTimeCountryFormat(context, date2)
            }
            return timefinal
        }

        /**
         * 国ごとのフォーマット日付時刻を返す
         * @param context Context
         * @param date Date
         * @return String format
         */
        @JvmStatic
        fun getDateTimeCountryFormat(context: Context?, date: Date?): String {
            // Joins the parts with a single space; getDiffTimeString splits on that space to keep
            // only the date.
            return getDateCountryFormat(context, date) + " " + getTimeCountryFormat(context, date)
        }

        /**
         * 国ごとのフォーマット日付と曜日を返す
         * @param context Context
         * @param cal Calendar
         * @return String format
         */
        @JvmStatic
        fun getDateWeekCountryFormat(context: Context, cal: Calendar): String {
            val date = cal.time
            // Appends the localized weekday in parentheses, followed by a trailing space.
            return getDateCountryFormat(context, date) + " (" + TimeManager.getWeekFromCalendar(context, cal) + ") "
        }

        /**
         * 国ごとのフォーマット日付・曜日・時刻を返す
         * @param context Context
         * @param cal Calendar
         * @return String format
         */
        @JvmStatic
        fun getDateWeekTimeCountryFormat(context: Context, cal: Calendar): String {
            val date = cal.time
            return getDateCountryFormat(context, date) + " (" + TimeManager.getWeekFromCalendar(context, cal) + ") " + getTimeCountryFormat(context, date)
        }

        /**
         * 国ごとのフォーマット日付を返す
         * @param context Context
         * @param date Date
         * @return String format
         */
        @JvmStatic
        fun getDateCountryFormat(context: Context?, date: Date?): String {
            // Android's DateFormat.getDateFormat follows the user's locale settings for the short
            // date.
            val df = DateFormat.getDateFormat(context)
            return df.format(date)
        }

        /**
         * 国ごとのフォーマット時間を返す
         * @param context Context
         * @param date Date
         * @return String format
         */
        @JvmStatic
        fun getTimeCountryFormat(context: Context?, date: Date?): String {
            // Android's DateFormat.getTimeFormat follows the device's 12- or 24-hour setting.
            val df = DateFormat.getTimeFormat(context)
            return df.format(date)
        }

        /**
         * Reads weekday names from string resources, so they follow the app's localization.
         */
        @JvmStatic
        fun getWeekFromCalendar(mContext: Context, calendarDay: Calendar): String {
            val week = StringBuffer()
            when (calendarDay.get(Calendar.DAY_OF_WEEK)) {
                Calendar.SUNDAY -> week.append(mContext.getString(R.string.s5072))
                Calendar.MONDAY -> week.append(mContext.getString(R.string.s5030))
                Calendar.TUESDAY -> week.append(mContext.getString(R.string.s5015))
                Calendar.WEDNESDAY -> week.append(mContext.getString(R.string.s5053))
                Calendar.THURSDAY -> week.append(mContext.getString(R.string.s5096))
                Calendar.FRIDAY -> week.append(mContext.getString(R.string.s5024))
                Calendar.SATURDAY -> week.append(mContext.getString(R.string.s5068))
            }

            return week.toString()
        }

        /**
         * Minutes from target up to now, positive when target is in the past; integer division
         * truncates toward zero.
         */
        fun getDiffTime(target: String?): Long {
            val now = Date()
            val exday = Date(target)
            return (now.time - exday.time) / (1000 * 60)
        }

        /**
         * 年と月情報の取得.
         * @param calendar カレンダー
         * @return String String型日付
         */
        @JvmStatic
        fun getYearMonth(calendar: Calendar): String {
            //月名の先頭を大文字にする
            var monthString = DateFormatSymbols(Locale.getDefault()).months[calendar.get(Calendar.MONTH)]

            // Upper-cases the first character in the default locale, so "january" becomes
            // "January".
            monthString = monthString.substring(0, 1).uppercase(Locale.getDefault()) + monthString.subSequence(1, monthString.length)


            var strYearMonth: String? = null
            val locale = Locale.getDefault()
            val lang = locale.language
            val cnt = locale.country
            // Japanese and Chinese put the year first followed by 年, and Korean uses 년; every
            // other language gives "Month Year", such as "June 2014".
            if (lang == "ja") {
                strYearMonth = String.format("%s年%s", calendar.get(Calendar.YEAR), monthString)
            } else if (lang == "zh" && cnt == "CN") {
                //中国(簡体字表記)
                strYearMonth = String.format("%s年%s", calendar.get(Calendar.YEAR), monthString)
            } else if (lang == "zh" && (cnt == "TW" || cnt == "HK")) {
                //台湾・香港(繁体字表記)
                strYearMonth = String.format("%s年%s", calendar.get(Calendar.YEAR), monthString)
            } else if (lang == "ko") {
                //韓国
                strYearMonth = String.format("%s년%s", calendar.get(Calendar.YEAR), monthString)
            } else {
                //英語その他
                strYearMonth = String.format("%s %s", monthString, calendar.get(Calendar.YEAR))
            }
            return strYearMonth
        }

        /**
         * 2つの日付の差を日数で返す.
         * @param date1 日付
         * @param date2 日付
         * @return Int 日数
         */
        @JvmStatic
        fun differenceDays(date1: Date, date2: Date): Int {
            // Counts whole 24-hour periods, truncated toward zero: 36 hours gives 1, and a date1
            // earlier than date2 gives a negative count.
            val diff = date1.time - date2.time
            return (diff / (1000 * 60 * 60 * 24)).toInt()
        }

        /**
         * A null Calendar gives null rather than throwing.
         */
        @JvmStatic
        fun parseCalToDate(cal: Calendar?): Date? = cal?.time

        /**
         * ユーザーが選択した月を象徴する数値を返す
         * @param strCal 選択された月のCalendarインスタンス
         * @return 月を表す数値
         */
        @JvmStatic
        fun showMonthNumber(strCal: Calendar?): Int {
            // Characters 5–7 of the "yyyy-MM-dd" text are the month digits, so June gives 6
            // (1-based, unlike Calendar.MONTH). A null argument throws NullPointerException from
            // the !!.
            val calString = ConvertManager.CalendarToString(strCal!!, "yyyy-MM-dd")
            return calString.substring(5, 7).toInt()
        }

        /**
         * 2つのCalendarインスタンスから、年月が同じかどうかを判断する
         * @param cal1 Calendarインスタンス
         * @param cal2 Calendarインスタンス
         * @return 同じならtrue 異なるならfalse
         */
        @JvmStatic
        fun isSameMonth(cal1: Calendar, cal2: Calendar): Boolean = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
    }
}
