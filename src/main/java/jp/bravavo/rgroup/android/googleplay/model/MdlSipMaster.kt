/*
 * Holds server statements for SIP account data: one-parameter update and delete procedures, and a
 * query returning sipId, sipPassword and sipDomain from a two-parameter function.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * Sipモデル.
 * Sipアカウントの情報を管理する.
 */
interface MdlSipMaster : MdlBase {

    companion object {
        // [Sipマスタ]
        const val srvUpdateSipMaster = "EXECUTE [dbo].[update_sipMaster] @1 "
        const val srvGetSipInfo = "SELECT sipId " +
                "      ,sipPassword " +
                "      ,sipDomain " +
                " FROM [dbo].[Sip_GetSipMaster](@1, @2) "
        const val srvDeleteSipMaster =
            "EXECUTE [dbo].[delete_sipMaster] @1"
    }
}
