package jp.bravavo.rgroup.android.googleplay.model

/**
 * Holds only constants, so any class implementing MdlBase can also reach the shared server query
 * through this interface.
 */
interface MdlAuthMaster : MdlBase {

    companion object {
        //List of Logins SrvCalle[AuthorityScreenLevel_Z0
        const val AUTHSCREENLEVEL_Z0 =  "z0"


        //List of Logins Server
        const val srvGetAuthMaster =
            " SELECT [dbo].[Auth_GetAuthScreen](@1) "


    }
}
