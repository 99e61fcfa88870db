/*
 * Supplies SQL Server query text for file-sharing mail notices. One string reads rows from the dbo
 * function Mail_GetFileSharingMailList with two numbered parameters, ordered by fileID, and the
 * other returns a single value from Mail_CheckFileSharingFileSize.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 *
 * ファイル共有 メール通知用モデル
 *
 */
interface MdlFileSharingMail: MdlBase {
    companion object {
        //fileSharingMail取得
        const val srvGetFileSharingMail  = "SELECT                        " +
                                            "[rgId]                  " +
                                            ",[comID]                 " +
                                            ",[fileID]                " +
                                            ",[fileName]              " +
                                            ",[fileSize]              " +
                                            ",[mimeType]              " +
                                            ",[registDate]            " +
                                            ",[updateDate]            " +
                                            ",[deleted]         " +
                                            "FROM [dbo].[Mail_GetFileSharingMailList](@1, @2) " +
                                            " ORDER BY fileID         "

        //fileSharingMail容量チェック
        const val srvCheckFileSharingFileSize   = "SELECT [dbo].[Mail_CheckFileSharingFileSize](@1, @2) "

    }

}
