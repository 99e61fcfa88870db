package jp.bravavo.rgroup.android.googleplay.share

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.jvm.JvmStatic

/**
 * Native文字列加工クラス
 */
object ConvertManager {

    private const val BYTE_KILO = 1024L

    fun changeLineBreak(text: String): String {
        return text.replace("\n".toRegex(), "<br />")
    }

    /**
     * 文字列にタグが有った場合削除を行う
     * @param str
     * @return
     */
    @JvmStatic
    fun htmlTagRemover(str: String): String {
        return str.replace("<.+?>".toRegex(), "")
    }

    /*
        下記HTMLエンコード・デコード
    */
// エンコード対象文字
    private val htmlEncChar = charArrayOf('&', '"', '<', '>')
    // エンコード後変換文字
    private val htmlEncStr: Array<String> = arrayOf("&amp;", "&quot;", "&lt;", "&gt;")

    /**
     * StringクラスのHTMLエンコード処理
     *
     * @param  strIn 入力文字列
     * @return strOut HTMLエンコード済み文字列
     */
    @JvmStatic
    fun htmlEncode(strIn: String?): String? {
        if (strIn == null) {
            return null
        }
        // StringBuffer使用
        val strBuff = StringBuffer(strIn)

        // エンコード対象文字分、ループ
        for (i in htmlEncChar.indices) {
            var fromPos = 0
            // Searching resumes after the inserted entity, so the '&' it adds is never matched
            // again.
            var len = strBuff.toString().indexOf(htmlEncChar[i], fromPos)
            while (len != -1) {
                strBuff.setCharAt(len, htmlEncStr[i][0])
                strBuff.insert(len + 1, htmlEncStr[i].substring(1))
                fromPos = len + htmlEncStr[i].length
                len = strBuff.toString().indexOf(htmlEncChar[i], fromPos)
            }
        }
        return strBuff.toString()
    }

    /**
     * StringクラスのHTMLデコード処理
     *
     * @param  str 入力文字列
     * @return str HTMLデコード済み文字列
     */
    @JvmStatic
    fun htmlDecode(str: String?): String? {

        // 一致したレスポンスが存在しない場合は終了
        if (str == null) {
            return str
        }
        // 置換
        val _newStr = str.replace("&#39;".toRegex(), "'")
        val _newStr1 = _newStr.replace("&quot;".toRegex(), "\"")
        val _newStr2 = _newStr1.replace("&gt;".toRegex(), ">")
        val _newStr3 = _newStr2.replace("&lt;".toRegex(), "<")
        // "&amp;" is replaced last so "&amp;lt;" decodes to "&lt;" and not to "<".
        return _newStr3.replace("&amp;".toRegex(), "&")
    }

    /**
     * 数値文字参照を文字に変換
     */
    @JvmStatic
    fun decode(str: String?): String {
        val p: Pattern = Pattern.compile("&#(\\d+);|&#([\\da-fA-F]+);")
        val m: Matcher = p.matcher(str)
        val sb = StringBuffer()


        while (m.find()) {
            // Plain decimal is always taken by the first group, so the second only catches
            // references with hex letters, such as "&#1F;"; code points above 0xFFFF are cut to
            // one char.
            val ch = (if (m.group(1) != null) m.group(1).toInt().toChar() else m.group(2).toInt(16).toChar())
            // The character is quoted, as appendReplacement would read a decoded '$' or '\' as a
            // group reference or escape.
            m.appendReplacement(sb, Matcher.quoteReplacement(ch.toString()))
        }

        m.appendTail(sb)
        return sb.toString()
    }

    /**
     * calendarからString(yyyy-MM-dd)に変換
     * @param calendar
     * @return
     */
    @JvmStatic
    fun CalendarToStringDate(calendar: Calendar): String {
        return CalendarToString(calendar, "yyyy-MM-dd")
    }

    /**
     * calendarから指定フォーマットに変換
     * @param calendar
     * @return
     */
    @JvmStatic
    fun CalendarToString(calendar: Calendar, pattern: String?): String {
        // Uses the device's default locale and time zone.
        val sdf = SimpleDateFormat(pattern)
        return sdf.format(calendar.getTime())
    }

    /**
     * pixelからdipに変換
     *
     * @param context
     * @param pixelValue
     * @return
     */
    @JvmStatic
    fun convertPixelToDip(context: Context, pixelValue: Int): Float {
        // densityを取得

        val density: Float = context.resources.displayMetrics.density

        return pixelValue / density
    }

    /**
     * dipからpixelに変換
     *
     * @param context
     * @param dpValue
     * @return
     */
    @JvmStatic
    fun convertDipToPixel(context: Context, dpValue: Float): Int {
        // densityを取得
        val density: Float = context.resources.displayMetrics.density
        // Truncates toward zero; 1.5dp at density 1.5 gives 2, but 1dp at 1.5 gives 1.
        return (dpValue * density).toInt()
    }

    /**
     * ゼロパディング
     * @param value
     * @param num
     * @return
     */
    @JvmStatic
    fun zeroPadding(value: Int, num: Int): String {
        // A value with more digits than num is not cut; a negative value keeps its sign within the
        // width.
        return String.format("%0" + num + "d", value)
    }

    @JvmStatic
    @Throws(NumberFormatException::class)
    fun toLong(value: String): Long {

        var ret: Long = 0

        // nativeでの数値型変換
        try {
            ret = value.toLong()
        } catch (e: Exception) {
            throw NumberFormatException()
        }
        return ret
    }

    /**
     * Rounds up, so 1 byte gives 1.0 and 1025 bytes give 2.0.
     */
    fun ConvertByteToKbCeiling(value: Long): Double {
        return Math.ceil(value.toDouble() / BYTE_KILO)
    }

    @JvmStatic
    fun ConvertByteToMbCeiling(value: Long): Double {
        return value.toDouble() / BYTE_KILO / BYTE_KILO
    }
}
