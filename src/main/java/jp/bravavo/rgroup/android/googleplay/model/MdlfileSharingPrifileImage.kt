/*
 * Holds one SQL Server statement that runs the procedure upsert_fileSharingProfileImage with four
 * positional arguments: @1 rgId, @2 batchNo, @3 profileImage and @4 sq.
 */
package jp.bravavo.rgroup.android.googleplay.model

interface MdlfileSharingPrifileImage : MdlBase {

    companion object {

        // ----------------------------------------------------------------------------
        // fileSharingProfileImage
        // @1 rgId
        // @2 batchNo
        // @3 profileImage
        // @4 sq
        // ----------------------------------------------------------------------------
        const val srvUpsertFileSharingProfileImage =
            "EXECUTE [dbo].[upsert_fileSharingProfileImage] @1, @2, @3, @4 "

    }
}
