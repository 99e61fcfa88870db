/*
 * Holds one server call that runs upsert_screen_accessTime with two positional arguments.
 */
package jp.bravavo.rgroup.android.googleplay.model

interface MdlTabUpdated : MdlBase{
    companion object {
        const val srvInsertTabUpdated = "EXECUTE [dbo].[upsert_screen_accessTime] @1, @2 "
    }
}
