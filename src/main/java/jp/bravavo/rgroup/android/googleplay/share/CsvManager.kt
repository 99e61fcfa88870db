/*
 * Joins strings into quoted comma-separated text. createCsvOfArray and createCsvCustom reuse
 * createCsv, while arrayToCsv builds its own form.
 */
package jp.bravavo.rgroup.android.googleplay.share

/**
 * stringbuilder管理クラス
 */
class CsvManager {
    /**
     * Each element is preceded by quote-comma-quote, and one closing quote ends the text, so
     * {"a","b"} gives ","a","b". Quotes inside elements are not doubled.
     */
    fun arrayToCsv(argumentArray: Array<String?>): String {
        val rtnText = StringBuilder()
        var i = 0
        val length = argumentArray.size
        while (i < length) {
            rtnText.append("\",\"")
            rtnText.append(argumentArray[i])
            ++i
        }
        rtnText.append("\"")
        return rtnText.toString()
    }

    fun createCsv(vararg args: String): String {
        val result = StringBuilder()
        var i = 0
        val length = args.size
        while (i < length) {
            if (i > 0) {
                result.append(",")
            }
            // Doubling inner quotes keeps a field's own quotes from closing it, so b"c becomes
            // "b""c".
            val replacedString = args[i].replace("\"", "\"\"")
            result.append("\"").append(replacedString).append("\"")
            ++i
        }
        return result.toString()
    }

    @JvmName("createCsvOfArray") fun createCsv(args: Array<String>): String = createCsv(*args)

    fun createCsvCustom(vararg args: String): String {
        val strs = createCsv(*args)
        // Drops only the leading quote, so ("a","b") gives a","b".
        return strs.substring(1, strs.length)
    }
}
