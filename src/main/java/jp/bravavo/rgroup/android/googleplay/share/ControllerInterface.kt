/*
 * Declares six no-argument methods for implementers; only getSrvInsertSqliteAdditionalReading
 * returns a value, an Int.
 */
package jp.bravavo.rgroup.android.googleplay.share

interface ControllerInterface {

    fun getSrvInsertSqlite()

    fun getSrvInsertSqliteAdditionalReading(): Int

    /*========================
     * SetMethod
    ========================*/
    fun setIntent()

    fun findViews()

    fun setVariables()

    fun contentsFromView()
}
