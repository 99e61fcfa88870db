/*
 * Tells whether a string is null or empty; whitespace counts as text.
 */
package jp.bravavo.rgroup.android.googleplay.share

import kotlin.jvm.JvmStatic

object CheckManager {
    @JvmStatic
    fun isNullString(_string: String?): Boolean {
        return _string == null || _string == ""
    }
}
