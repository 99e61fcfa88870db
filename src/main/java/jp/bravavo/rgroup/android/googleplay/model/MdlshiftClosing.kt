/*
 * Holds one SQL Server query calling the scalar function ShiftClosing_GetShiftOpenClose with
 * positional arguments @1 to @3; it returns one value.
 */
package jp.bravavo.rgroup.android.googleplay.model

interface MdlshiftClosing : MdlBase {

    companion object {

        // ----------------------------------------------------------------------------
        // シフトの締め状態を取得する。
        // ----------------------------------------------------------------------------
        const val srvGetShiftOpenClose =
            "SELECT [dbo].[ShiftClosing_GetShiftOpenClose](@1, @2, @3)"
    }
}
