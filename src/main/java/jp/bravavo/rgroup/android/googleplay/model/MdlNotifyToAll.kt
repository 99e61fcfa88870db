/*
 * Holds the server-side SQL for whole-company notifications: one detail read, one readers-list
 * read, and insert, mark-read and delete procedures, with no local-table statements. The detail
 * query pads with tab characters instead of spaces, which SQL treats alike. The readers query
 * returns the same six columns as MdlMail.srvGetMailReadersList but takes one parameter instead of
 * three.
 */
package jp.bravavo.rgroup.android.googleplay.model

interface MdlNotifyToAll : MdlBase {

    companion object {

        // 全体通知の詳細情報をセルサーバーから取得する時のSQL
        const val srvGetNotifyToAll: String =
                "SELECT\t\t\t\t\t\t\t\t\t\t\t [comId]\t\t\t\t\t\t" +
                ",[rgId]\t\t\t\t\t\t\t" +
                ",[empName]\t\t\t\t\t\t" +
                ",[profileImage]\t\t\t\t\t" +
                ",[registDate]\t\t\t\t\t" +
                ",[rgIdsReadCount]\t\t\t\t" +
                ",[message]\t\t\t\t\t\t" +
                ",[imgUrl1]\t\t\t" +
                "FROM [dbo].[NotifyToAll_GetNotifyToAllDetail](@1)\t"

        // 指定データの「READERS」欄を取得する
        const val srvGetNotifyToAllReadersList: String =
                " SELECT                       [rgId]                " +
                ",[comId]               " +
                ",[empName]             " +
                ",[comName]             " +
                ",[profileImage]        " +
                ",[looked]         " +
                "FROM [dbo].[NotifyToAll_GetReadersList](@1) "


        // 指定データをセリサーバーに登録する
        const val srvInsertNotifyToAll: String =
        "EXECUTE [dbo].[insert_notifyToAll] @1, @2, @3 "

        // 指定データのステータス（未読 ⇒ 既読）を変更する
        const val srvUpdateNotifyToAllRead: String =
                "EXECUTE [dbo].[update_notifyToAll_Read] @1, @2 "

        // 指定データをセリサーバー側に削除する
        const val srvDeleteNotifyToAll: String =
                "EXECUTE [dbo].[delete_notifyToAll] @1, @2 "

    }
}
